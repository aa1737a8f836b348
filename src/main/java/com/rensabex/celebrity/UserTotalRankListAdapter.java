/*
 * Binds ranking rows to grid cells, reusing each cell's views through a ViewHolder stored in its
 * tag. Each bind picks a background from the row's type and fills the name, the photo and the
 * gold, silver and bronze texts. It also makes taps on the name and photo open that user's User
 * screen through the fragment manager passed in. The list given to the constructor is the one the
 * fragment fills through clear and addAll, so getView reads rows from it by position.
 */
package com.rensabex.celebrity;

import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

class UserTotalRankListAdapter extends ArrayAdapter<UserTotalRankListItem> {

    private LayoutInflater layoutInflater;
    private FragmentManager fragmentManager;
    /**
     * The same list object is handed to super, so changes made through ArrayAdapter methods show
     * up here.
     */
    private ArrayList<UserTotalRankListItem> arrayList;
    private Typeface typeface;

    public UserTotalRankListAdapter(@NonNull Context context, FragmentManager fragmentManager, @NonNull ArrayList<UserTotalRankListItem> arrayList) {
        super(context, R.layout.user_total_rank_list_item, arrayList);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragmentManager = fragmentManager;
        this.arrayList = arrayList;
        // Loaded once per adapter and applied to every text view on each bind.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        final ViewHolder viewHolder;
        if (view == null) {
            // Only a fresh cell is inflated and has its views looked up; a recycled cell brings
            // its holder from the tag.
            view = layoutInflater.inflate(R.layout.user_total_rank_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.relativeLayout = view.findViewById(R.id.rl);
            viewHolder.name = view.findViewById(R.id.una);
            viewHolder.photo = view.findViewById(R.id.ph);
            viewHolder.gold = view.findViewById(R.id.go);
            viewHolder.silver = view.findViewById(R.id.si);
            viewHolder.bronze = view.findViewById(R.id.br);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        int background;
        // Types "1" and "2" get round_14, and any other value, including an empty or null type,
        // gets round_13. The background is set on every bind so a recycled cell never keeps the
        // previous row's background.
        if (!Util.isNull(arrayList.get(position).getType())) {
            switch (arrayList.get(position).getType()) {
                case "1":
                case "2":
                    background = R.drawable.round_14;
                    break;
                default:
                    background = R.drawable.round_13;
                    break;
            }
        } else {
            background = R.drawable.round_13;
        }
        viewHolder.relativeLayout.setBackgroundResource(background);
        viewHolder.name.setText(arrayList.get(position).getName());
        viewHolder.name.setTypeface(typeface);
        // Listeners are replaced on each bind so a recycled cell opens the user of the row it now
        // shows.
        viewHolder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewUser(arrayList.get(position).getUserName());
            }
        });
        Util.viewUserPhoto(getContext(), arrayList.get(position).getUserCode(), arrayList.get(position).getPhoto(), viewHolder.photo);
        viewHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewUser(arrayList.get(position).getUserName());
            }
        });
        viewHolder.gold.setText(arrayList.get(position).getGold());
        viewHolder.gold.setTypeface(typeface);
        viewHolder.silver.setText(arrayList.get(position).getSilver());
        viewHolder.silver.setTypeface(typeface);
        viewHolder.bronze.setText(arrayList.get(position).getBronze());
        viewHolder.bronze.setTypeface(typeface);
        return view;
    }

    /**
     * Opens a new User fragment with the user name under "un" and replaces the content of
     * container fl with it. The change goes on the back stack, so back returns to the list. Any
     * failure shows an error toast.
     */
    private void viewUser(String userName) {
        try {
            final Bundle bundle = new Bundle();
            bundle.putString("un", userName);
            final User user = new User();
            user.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.fl, user).addToBackStack(null).commit();
        } catch (Exception e) {
            final Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    static class ViewHolder {
        public RelativeLayout relativeLayout;
        public TextView name;
        public ImageView photo;
        public TextView gold;
        public TextView silver;
        public TextView bronze;
    }
}
