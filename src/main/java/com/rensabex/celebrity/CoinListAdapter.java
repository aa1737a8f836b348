/*
 * Turns CoinListItem entries into list rows: each row's background drawable is picked from the
 * item's sku, and its two labels show the coin count and the price. getView follows the holder
 * pattern, so a row view is inflated and searched once, then reused with its child views stored in
 * its tag. The adapter keeps the same list it hands to ArrayAdapter, so getView reads the same
 * rows the base class counts.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

class CoinListAdapter extends ArrayAdapter<CoinListItem> {

    private LayoutInflater layoutInflater;
    private ArrayList<CoinListItem> arrayList;
    /**
     * Loaded once from the app assets in the constructor and shared by every row, instead of once
     * per getView call.
     */
    private Typeface tidesans;

    public CoinListAdapter(Context context, ArrayList<CoinListItem> arrayList) {
        super(context, R.layout.coin_list_item, arrayList);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrayList = arrayList;
        tidesans = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
    }

    static class ViewHolder {
        public RelativeLayout relativeLayout;
        public TextView coin;
        public TextView amount;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only a null view is inflated; a recycled view already carries the ViewHolder set as its
        // tag in the first branch.
        ViewHolder viewHolder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.coin_list_item, null);
            viewHolder = new ViewHolder();

            viewHolder.relativeLayout = view.findViewById(R.id.rl);
            viewHolder.coin = view.findViewById(R.id.co);
            viewHolder.amount = view.findViewById(R.id.am);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Each known sku from coin_1 to coin_6 selects the drawable of the same name; any other
        // sku sets no background here.
        switch (arrayList.get(position).getSku()) {
            case "coin_1":
                viewHolder.relativeLayout.setBackground(getContext().getResources().getDrawable(R.drawable.coin_1));
                break;
            case "coin_2":
                viewHolder.relativeLayout.setBackground(getContext().getResources().getDrawable(R.drawable.coin_2));
                break;
            case "coin_3":
                viewHolder.relativeLayout.setBackground(getContext().getResources().getDrawable(R.drawable.coin_3));
                break;
            case "coin_4":
                viewHolder.relativeLayout.setBackground(getContext().getResources().getDrawable(R.drawable.coin_4));
                break;
            case "coin_5":
                viewHolder.relativeLayout.setBackground(getContext().getResources().getDrawable(R.drawable.coin_5));
                break;
            case "coin_6":
                viewHolder.relativeLayout.setBackground(getContext().getResources().getDrawable(R.drawable.coin_6));
                break;
        }

        // The char '+' joined with a String gives a String, so a coin of "100" shows as "+100".
        String coin = '+' + arrayList.get(position).getCoin();
        viewHolder.coin.setText(coin);
        viewHolder.coin.setTypeface(tidesans, Typeface.BOLD);

        // Currency and amount are joined with no separator, so "$" and "0.99" show as "$0.99".
        String amount = arrayList.get(position).getCurrency() + arrayList.get(position).getAmount();
        viewHolder.amount.setText(amount);
        viewHolder.amount.setTypeface(tidesans, Typeface.BOLD);

        return view;
    }
}
