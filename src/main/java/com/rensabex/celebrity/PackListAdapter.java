/*
 * Binds PackListItem rows to grid cells: name, image, play button, optional easy and hard rank
 * labels and, on type "4" rows, a clear-cache button. Tapping the name, image or play button goes
 * through viewPack, which opens a Pack fragment for that row. Views are cached in a ViewHolder on
 * each recycled cell, so every bound property is reset on each getView call and no state carries
 * over from an earlier row. The list passed to the constructor also backs the ArrayAdapter, so
 * clear and addAll from PackList show up directly in the index reads here.
 */
package com.rensabex.celebrity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackListAdapter extends ArrayAdapter<PackListItem> {
    private LayoutInflater layoutInflater;
    private FragmentManager fragmentManager;
    /**
     * This is the same list object handed to super, so it always reflects the adapter's current
     * rows.
     */
    private ArrayList<PackListItem> arrayList;
    private Typeface typeface;

    public PackListAdapter(Context context, FragmentManager fragmentManager, ArrayList<PackListItem> arrayList) {
        super(context, R.layout.pack_list_item, arrayList);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragmentManager = fragmentManager;
        this.arrayList = arrayList;
        // The font is loaded once per adapter rather than once per cell.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.pack_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.relativeLayout = view.findViewById(R.id.rl);
            viewHolder.name = view.findViewById(R.id.na);
            viewHolder.image = view.findViewById(R.id.im);
            viewHolder.play = view.findViewById(R.id.pl);
            viewHolder.rank = view.findViewById(R.id.ra);
            viewHolder.rankEasy = view.findViewById(R.id.ra_ea);
            viewHolder.rankHard = view.findViewById(R.id.ra_ha);
            viewHolder.clearCache = view.findViewById(R.id.cc);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // A reused row may have been hidden by clearing its pack's cache.
        viewHolder.relativeLayout.setVisibility(View.VISIBLE);

        viewHolder.name.setText(arrayList.get(position).getName());
        viewHolder.name.setTypeface(typeface);
        // Listeners are rebuilt on every bind, so they capture the position the cell now shows.
        viewHolder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPack(arrayList.get(position).getType(), arrayList.get(position).getUserCodeO(), arrayList.get(position).getPackCode(), arrayList.get(position).getLevel());
            }
        });

        Util.viewImage250(getContext(), "pc", arrayList.get(position).getPackCode(), arrayList.get(position).getImage(), viewHolder.image);
        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPack(arrayList.get(position).getType(), arrayList.get(position).getUserCodeO(), arrayList.get(position).getPackCode(), arrayList.get(position).getLevel());
            }
        });

        viewHolder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPack(arrayList.get(position).getType(), arrayList.get(position).getUserCodeO(), arrayList.get(position).getPackCode(), arrayList.get(position).getLevel());
            }
        });

        // Resets the rank area to hidden, with empty text and no end margin. It becomes visible
        // again below only if a matching rank entry is found.
        viewHolder.rank.setVisibility(View.GONE);
        viewHolder.rankEasy.setText("");
        viewHolder.rankEasy.setTypeface(typeface);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(0);
        viewHolder.rankEasy.setLayoutParams(layoutParams);

        // The easy label is considered only when the type is not "5", the row's level is empty or
        // equals DBHelper.matchLevelEasy, and the easy rank JSON is not empty.
        if (!arrayList.get(position).getType().equals("5") && (Util.isNull(arrayList.get(position).getLevel()) ||
                Integer.parseInt(arrayList.get(position).getLevel()) == DBHelper.matchLevelEasy) && !Util.isNull(arrayList.get(position).getUserRanksEasy())) {
            try {
                JSONArray jsonArray = new JSONArray(arrayList.get(position).getUserRanksEasy());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // An entry counts when its "ty" is "1" and the viewer's code equals the row's
                    // owner code, or its "ty" is "2" and the two codes differ. A null viewer code
                    // throws here, and the catch hides the label.
                    if (jsonObject.has("ty") && ((arrayList.get(position).getUserCode().equals(arrayList.get(position).getUserCodeO()) &&
                            jsonObject.getString("ty").equals("1")) || (!arrayList.get(position).getUserCode().equals(arrayList.get(position).getUserCodeO()) &&
                            jsonObject.getString("ty").equals("2")))) {
                        // A counted entry is shown if no rank filter is set, if its "ra" equals
                        // the filter, or if "ra" is above 3 and below the filter. With filter
                        // "10", entries 3, 10 and 7 give: 3 fails, while 10 and 7 pass. Each pass
                        // overwrites the text, so the last passing entry wins.
                        if (Util.isNull(arrayList.get(position).getRank()) || jsonObject.getString("ra").equals(arrayList.get(position).getRank()) ||
                                (jsonObject.getInt("ra") > 3 && jsonObject.getInt("ra") < Integer.parseInt(arrayList.get(position).getRank()))) {
                            viewHolder.rankEasy.setText(getContext().getResources().getString(R.string.easy) + " " + jsonObject.getString("ra"));
                            // The end margin of 20 appears only when an easy rank is shown,
                            // spacing it from the hard label.
                            layoutParams.setMarginEnd(20);
                            viewHolder.rankEasy.setLayoutParams(layoutParams);
                            viewHolder.rankEasy.setVisibility(View.VISIBLE);
                            viewHolder.rank.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                // Malformed rank JSON hides only this label, and the rest of the cell still binds.
                viewHolder.rankEasy.setVisibility(View.GONE);
            }
        } else {
            viewHolder.rankEasy.setVisibility(View.GONE);
        }

        viewHolder.rankHard.setText("");
        viewHolder.rankHard.setTypeface(typeface);
        // Same rules as the easy label, but the level must be empty or equal
        // DBHelper.matchLevelHard and the hard rank JSON is read.
        if (!arrayList.get(position).getType().equals("5") && (Util.isNull(arrayList.get(position).getLevel()) ||
                Integer.parseInt(arrayList.get(position).getLevel()) == DBHelper.matchLevelHard) && !Util.isNull(arrayList.get(position).getUserRanksHard())) {
            try {
                JSONArray jsonArray = new JSONArray(arrayList.get(position).getUserRanksHard());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has("ty") && ((arrayList.get(position).getUserCode().equals(arrayList.get(position).getUserCodeO()) &&
                            jsonObject.getString("ty").equals("1")) || (!arrayList.get(position).getUserCode().equals(arrayList.get(position).getUserCodeO()) &&
                            jsonObject.getString("ty").equals("2")))) {
                        if (Util.isNull(arrayList.get(position).getRank()) || jsonObject.getString("ra").equals(arrayList.get(position).getRank()) ||
                                (jsonObject.getInt("ra") > 3 && jsonObject.getInt("ra") < Integer.parseInt(arrayList.get(position).getRank()))) {
                            viewHolder.rankHard.setText(getContext().getResources().getString(R.string.hard) + " " + jsonObject.getString("ra"));
                            viewHolder.rankHard.setVisibility(View.VISIBLE);
                            viewHolder.rank.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                viewHolder.rankHard.setVisibility(View.GONE);
            }
        } else {
            viewHolder.rankHard.setVisibility(View.GONE);
        }

        // The clear-cache button appears only on type "4" rows, and never on the three fixed pack
        // codes listed here.
        if (arrayList.get(position).getType().equals("4") && !arrayList.get(position).getPackCode().equals("842073") && !arrayList.get(position).getPackCode().equals("713931") &&
                !arrayList.get(position).getPackCode().equals("542892")) {
            viewHolder.clearCache.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled until the dialog resolves, which blocks repeat taps. Every path
                    // re-enables it except a successful clear.
                    viewHolder.clearCache.setEnabled(false);

                    try {
                        new AlertDialog.Builder(getContext()).setMessage(getContext().getResources().getString(R.string.clearCacheMessage)).setPositiveButton(getContext().getResources().
                                getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // DBHelper.clearCache signals success with "1". Any other
                                    // string is treated as an error.
                                    String result = new DBHelper(getContext()).clearCache(getContext(), arrayList.get(position).getPackCode());
                                    switch (result) {
                                        case "1":
                                            Toast toast = Toast.makeText(PackListAdapter.this.getContext(), R.string.successClearCache, Toast.LENGTH_LONG);
                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();

                                            // INVISIBLE keeps the cell's space so the grid does
                                            // not shift. The item itself stays in the adapter's
                                            // list.
                                            viewHolder.relativeLayout.setVisibility(View.INVISIBLE);

                                            break;
                                        default:
                                            Toast toast1 = Toast.makeText(PackListAdapter.this.getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            toast1.getView().setBackgroundResource(R.drawable.toast);
                                            toast1.setGravity(Gravity.CENTER, 0, 0);
                                            toast1.show();
                                            viewHolder.clearCache.setEnabled(true);
                                            break;
                                    }
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(PackListAdapter.this.getContext(), R.string.error, Toast.LENGTH_SHORT);
                                    toast.getView().setBackgroundResource(R.drawable.toast);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    viewHolder.clearCache.setEnabled(true);
                                }

                                dialog.dismiss();
                            }
                        }).setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                viewHolder.clearCache.setEnabled(true);

                                dialog.cancel();
                            }
                        }).show();
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(PackListAdapter.this.getContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        viewHolder.clearCache.setEnabled(true);
                    }
                }
            });
            // Re-enabled on each bind because a recycled cell may still be disabled from an
            // earlier row's dialog.
            viewHolder.clearCache.setEnabled(true);
            viewHolder.clearCache.setVisibility(View.VISIBLE);
        } else {
            viewHolder.clearCache.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Opens the Pack screen in R.id.fl and adds it to the back stack, so Back returns to this
     * list. The bundle carries the owner code as "uc", the pack code as "pc" and the level as
     * "le". For type "5" rows the dialog found by tag is then dismissed. If no fragment has that
     * tag, the call throws after the transaction is already committed, and only the error toast
     * shows.
     */
    private void viewPack(final String type, final String userCodeO, final String packCode, final String level) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("uc", userCodeO);
            bundle.putString("pc", packCode);
            bundle.putString("le", level);

            Pack pack = new Pack();
            pack.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.fl, pack).addToBackStack(null).commit();

            if (type.equals("5")) {
                ((DialogFragment) fragmentManager.findFragmentByTag("UserPackListDialogFragment")).dismiss();
            }
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Views looked up once per inflated cell and kept in its tag, so recycled cells skip
     * findViewById.
     */
    static class ViewHolder {
        public RelativeLayout relativeLayout;
        public TextView name;
        public ImageView image;
        public ImageView play;
        public RelativeLayout rank;
        public TextView rankEasy;
        public TextView rankHard;
        public ImageView clearCache;
    }
}
