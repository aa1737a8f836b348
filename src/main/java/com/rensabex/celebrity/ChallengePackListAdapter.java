/*
 * Binds each pack to a grid cell showing its name, its image and an easy button, plus a hard
 * button for packs with a count of 50 or more. Both buttons open the same kind of target for their
 * level. If the userCodeO given at construction is non-empty, as judged by Util.isNull, they show
 * a ChallengeMatchDialogFragment. Otherwise they put a ChallengeUserList fragment into the R.id.fl
 * container and add that change to the back stack. The list passed in is the ArrayAdapter's
 * backing store, so getView sees the fragment's clear and addAll through arrayList.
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

class ChallengePackListAdapter extends ArrayAdapter<ChallengePackListItem> {
    private LayoutInflater layoutInflater;
    private Typeface typeface;
    private String userCodeO;
    /**
     * The same object handed to super, so position lookups here follow the adapter's clear and
     * addAll.
     */
    private ArrayList<ChallengePackListItem> arrayList;
    private FragmentManager fragmentManager;

    public ChallengePackListAdapter(Context context, FragmentManager fragmentManager, String userCodeO, ArrayList<ChallengePackListItem> arrayList) {
        super(context, R.layout.challenge_pack_list_item, arrayList);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragmentManager = fragmentManager;
        this.userCodeO = userCodeO;
        this.arrayList = arrayList;
        // The font is loaded once per adapter rather than once per cell.
        this.typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new cell is inflated and its views are cached in a ViewHolder tag; a recycled cell
        // reuses them, so every view state below must be set again on each call.
        if(view == null) {
            view = layoutInflater.inflate(R.layout.challenge_pack_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.name = view.findViewById(R.id.na);
            viewHolder.image = view.findViewById(R.id.im);
            viewHolder.easy = view.findViewById(R.id.bu_ea);
            viewHolder.hard = view.findViewById(R.id.bu_ha);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.name.setText(arrayList.get(position).getName());
        viewHolder.name.setTypeface(typeface, Typeface.BOLD);
        // Image loading goes through Util.viewImage250 with the "pc" key, the pack code and the
        // image value.
        Util.viewImage250(getContext(), "pc", arrayList.get(position).getPackCode(), arrayList.get(position).getImage(), viewHolder.image);
        viewHolder.easy.setTypeface(typeface, Typeface.BOLD);
        // Listeners are reattached on each bind so that a recycled cell acts on the current
        // position.
        viewHolder.easy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // pc and le are passed in both branches; uc goes only to the dialog.
                    if(Util.isNull(userCodeO) == false) {
                        Bundle bundle = new Bundle();
                        bundle.putString("pc", arrayList.get(position).getPackCode());
                        bundle.putString("le", Integer.toString(DBHelper.matchLevelEasy));
                        bundle.putString("uc", userCodeO);
                        ChallengeMatchDialogFragment dialog = new ChallengeMatchDialogFragment();
                        dialog.setArguments(bundle);
                        dialog.show(fragmentManager, "ChallengeMatchDialogFragment");
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("pc", arrayList.get(position).getPackCode());
                        bundle.putString("le", Integer.toString(DBHelper.matchLevelEasy));
                        ChallengeUserList challengeUserList = new ChallengeUserList();
                        challengeUserList.setArguments(bundle);
                        fragmentManager.beginTransaction().replace(R.id.fl, challengeUserList).addToBackStack(null).commit();
                    }
                } catch(Exception e) {
                    Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                    toast.getView().setBackgroundResource(R.drawable.toast);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        // count is the co string from the JSON; "50" shows the hard button and "49" hides it.
        if(Integer.parseInt(arrayList.get(position).getCount()) >= 50) {
            viewHolder.hard.setTypeface(typeface, Typeface.BOLD);
            viewHolder.hard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if(Util.isNull(userCodeO) == false) {
                            Bundle bundle = new Bundle();
                            bundle.putString("pc", arrayList.get(position).getPackCode());
                            bundle.putString("le", Integer.toString(DBHelper.matchLevelHard));
                            bundle.putString("uc", userCodeO);
                            ChallengeMatchDialogFragment dialog = new ChallengeMatchDialogFragment();
                            dialog.setArguments(bundle);
                            dialog.show(fragmentManager, "ChallengeMatchDialogFragment");
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("pc", arrayList.get(position).getPackCode());
                            bundle.putString("le", Integer.toString(DBHelper.matchLevelHard));
                            ChallengeUserList challengeUserList = new ChallengeUserList();
                            challengeUserList.setArguments(bundle);
                            fragmentManager.beginTransaction().replace(R.id.fl, challengeUserList).addToBackStack(null).commit();
                        }
                    } catch(Exception e) {
                        Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
            viewHolder.hard.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly because a recycled cell may have shown it for an earlier pack.
            viewHolder.hard.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Cached child views of one cell, kept in the cell's tag.
     */
    static class ViewHolder {
        public TextView name;
        public ImageView image;
        public Button easy;
        public Button hard;
    }
}
