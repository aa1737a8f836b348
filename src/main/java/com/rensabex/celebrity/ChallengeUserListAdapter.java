/*
 * Binds the fetched user items to grid cells built from challenge_user_list_item, reusing cells
 * through a ViewHolder kept in each view's tag. Each cell shows the name in a bold asset font and
 * the photo through Util.viewUserPhoto. Its button opens a ChallengeMatchDialogFragment with the
 * pack code, the level and that row's user code. The list given to the constructor is the same one
 * handed to ArrayAdapter, so the fragment's clear and addAll change what getView reads.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

class ChallengeUserListAdapter extends ArrayAdapter<ChallengeUserListItem> {

    private ArrayList<ChallengeUserListItem> arrayList;
    private LayoutInflater layoutInflater;
    private Typeface typeface;
    private FragmentManager fragmentManager;
    private String packCode;
    private String level;

    public ChallengeUserListAdapter(Context context, FragmentManager fragmentManagerNew, String packCodeNew, String levelNew, ArrayList<ChallengeUserListItem> arrayListNew) {

        super(context, R.layout.user_list_item, arrayListNew);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fragmentManager = fragmentManagerNew;
        packCode = packCodeNew;
        level = levelNew;
        arrayList = arrayListNew;

        // The font is loaded once for the adapter and reused by every cell.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.challenge_user_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(R.id.una);
            viewHolder.photo = convertView.findViewById(R.id.ph);
            viewHolder.button = convertView.findViewById(R.id.bu);

            convertView.setTag(viewHolder);
        }
        else {
            // A recycled cell keeps its holder, and all three views are rebound below, so no text
            // or photo is left over from the cell's previous row.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // name
        viewHolder.name.setText(arrayList.get(position).getName());
        viewHolder.name.setTypeface(typeface, Typeface.BOLD);

        // photo
        Util.viewUserPhoto(getContext(), arrayList.get(position).getUserCode(), arrayList.get(position).getPhoto(), viewHolder.photo);

        // button
        viewHolder.button.setTypeface(typeface, Typeface.BOLD);
        // A new listener is set on each bind, replacing the one from the cell's previous row so
        // the click uses this position.
        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    Bundle bundle = new Bundle();
                    bundle.putString("pc", packCode);
                    bundle.putString("le", level);
                    // The dialog receives the fragment's "pc" and "le" values plus the tapped
                    // row's user code as "uc".
                    bundle.putString("uc", arrayList.get(position).getUserCode());

                    ChallengeMatchDialogFragment dialogFragment = new ChallengeMatchDialogFragment();
                    dialogFragment.setArguments(bundle);

                    dialogFragment.show(fragmentManager, "ChallengeMatchDialogFragment");
                }
                catch (Exception e) {
                    // If the dialog cannot be shown, for example when building or showing it
                    // throws, only the generic error toast appears.
                    Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                    toast.getView().setBackgroundResource(R.drawable.toast);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        return convertView;
    }

    /**
     * Caches the three child views of a cell so that rebinding does not repeat the findViewById
     * lookups.
     */
    static class ViewHolder {
        public TextView name;
        public ImageView photo;
        public Button button;
    }
}
