/*
 * Binds UserRankListItem rows to the user_rank_list_item layout for UserRankList's grid, caching a
 * view holder in each row's tag so recycled rows skip the view lookups. Every text uses one
 * typeface loaded from assets in the constructor. Tapping a row's name or photo replaces the
 * R.id.fl container in the given FragmentManager with a User fragment for that row's user name and
 * adds the change to the back stack.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

class UserRankListAdapter extends ArrayAdapter<UserRankListItem> {
    private LayoutInflater layoutInflater;
    private FragmentManager fragmentManager;
    /**
     * The same list is handed to ArrayAdapter, so items added through addAll are visible here by
     * position.
     */
    private ArrayList<UserRankListItem> arrayList;
    private Typeface typeface;

    public UserRankListAdapter(Context context, FragmentManager fragmentManager, ArrayList<UserRankListItem> arrayList) {
        super(context, R.layout.user_rank_list_item, arrayList);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragmentManager = fragmentManager;
        this.arrayList = arrayList;
        // Loaded once per adapter; a missing font asset makes the constructor throw.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        UserRankListAdapter.ViewHolder viewHolder = null;
        // New rows are inflated and their holder stored in the tag; recycled rows reuse the stored
        // holder.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.user_rank_list_item, null);
            viewHolder = new UserRankListAdapter.ViewHolder();
            viewHolder.relativeLayout = view.findViewById(R.id.rl);
            viewHolder.rank = view.findViewById(R.id.ra);
            viewHolder.name = view.findViewById(R.id.una);
            viewHolder.photo = view.findViewById(R.id.ph);
            viewHolder.trueCount = view.findViewById(R.id.tco);
            viewHolder.time = view.findViewById(R.id.ti);
            view.setTag(viewHolder);
        } else {
            viewHolder = (UserRankListAdapter.ViewHolder) view.getTag();
        }
        // rows of type "1" or "2" get a lighter background
        String bg = "#222222";
        // A type that Util.isNull reports as empty keeps the default dark background, and only "1"
        // or "2" change it.
        if (!Util.isNull(arrayList.get(position).getType())) {
            switch (arrayList.get(position).getType()) {
                case "1":
                    bg = "#444444";
                    break;
                case "2":
                    bg = "#444444";
                    break;
            }
        }
        viewHolder.relativeLayout.setBackgroundColor(Color.parseColor(bg));
        viewHolder.rank.setText(arrayList.get(position).getRank());
        viewHolder.rank.setTypeface(typeface);
        viewHolder.name.setText(arrayList.get(position).getName());
        viewHolder.name.setTypeface(typeface);
        // Listeners are created on every bind and capture the current position, so a recycled row
        // opens the user it now shows.
        viewHolder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewUser(arrayList.get(position).getUserName());
            }
        });
        // The photo is loaded through Util from the row's user code and photo value into the
        // recycled ImageView.
        Util.viewUserPhoto(getContext(), arrayList.get(position).getUserCode(), arrayList.get(position).getPhoto(), viewHolder.photo);
        viewHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewUser(arrayList.get(position).getUserName());
            }
        });
        viewHolder.trueCount.setText(arrayList.get(position).getTrueCount());
        viewHolder.trueCount.setTypeface(typeface, Typeface.BOLD);
        viewHolder.time.setText(arrayList.get(position).getTime());
        viewHolder.time.setTypeface(typeface);
        return view;
    }

    /**
     * Opens the user's profile by replacing the R.id.fl container; the back stack entry lets back
     * return to the ranking.
     */
    private void viewUser(String userName) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("un", userName);
            User user = new User();
            user.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.fl, user).addToBackStack(null).commit();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Holds the row's views once found, so getView only sets their content.
     */
    static class ViewHolder {
        public RelativeLayout relativeLayout;
        public TextView rank;
        public TextView name;
        public ImageView photo;
        public TextView trueCount;
        public TextView time;
    }
}
