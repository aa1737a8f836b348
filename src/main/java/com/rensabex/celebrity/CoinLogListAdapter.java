/*
 * Renders CoinLogListItem entries as rows of type, amount and date, each shaded by the item's
 * method. It keeps the same list it gives ArrayAdapter, so the clear and addAll calls made by
 * CoinLogList change what getView reads. Rows use the holder pattern: a view is inflated once and
 * its child views are kept in its tag for reuse.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

class CoinLogListAdapter extends ArrayAdapter<CoinLogListItem> {

    private LayoutInflater layoutInflater;
    private ArrayList<CoinLogListItem> arrayList;
    private Typeface tidesans;

    public CoinLogListAdapter(Context context, ArrayList<CoinLogListItem> arrayList) {
        super(context, R.layout.coin_log_list_item, arrayList);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrayList = arrayList;
        // One font loaded in the constructor serves all three labels of every row.
        tidesans = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
    }

    static class ViewHolder {
        public RelativeLayout relativeLayout;
        public TextView type;
        public TextView amount;
        public TextView date;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.coin_log_list_item, null);
            viewHolder = new ViewHolder();

            viewHolder.relativeLayout = view.findViewById(R.id.rl);
            viewHolder.type = view.findViewById(R.id.ty);
            viewHolder.amount = view.findViewById(R.id.am);
            viewHolder.date = view.findViewById(R.id.da);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Every row sets its colour, so a reused view never keeps the shade of its previous item:
        // method "0" gives #222222 and any other value gives #444444.
        viewHolder.relativeLayout.setBackgroundColor(Color.parseColor(arrayList.get(position).getMethod().equals("0") ? "#222222" : "#444444"));
        viewHolder.type.setText(arrayList.get(position).getType());
        viewHolder.type.setTypeface(tidesans);
        viewHolder.amount.setText(arrayList.get(position).getAmount());
        viewHolder.amount.setTypeface(tidesans);
        viewHolder.date.setText(arrayList.get(position).getDate());
        viewHolder.date.setTypeface(tidesans);

        return view;
    }
}
