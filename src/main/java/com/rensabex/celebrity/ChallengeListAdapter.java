/*
 * Draws each row of a list of two-player challenges and handles the actions a row offers. Each
 * time getView binds a row, it first copies the current user's score and status from the local
 * database into that row's shared ChallengeListItem. It then fills the row's cached views: names,
 * photos, status icons, pack, level, coin, countdown and two buttons. When the current user has
 * not started and time remains, the buttons offer reject and accept; otherwise they show each
 * side's score. Name, photo and pack clicks swap the fragment in R.id.fl through the shared
 * FragmentManager, and a confirmed reject updates both the item and the row's views in place.
 */
package com.rensabex.celebrity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ChallengeListAdapter extends ArrayAdapter<ChallengeListItem> {
    /**
     * Used to inflate a row layout only when the list has no recycled view to hand over.
     */
    private LayoutInflater layoutInflater;
    /**
     * Shared by profile and pack navigation and by the accept dialog, so every screen opened from
     * a row goes through the host's manager.
     */
    private FragmentManager fragmentManager;
    /**
     * Loaded once here and reused for every text and button, rather than read from assets on each
     * bind.
     */
    private Typeface typeface;
    /**
     * Code of the current user; comparing it with userCode1 or userCode2 decides which side of a
     * challenge is "mine" for scores, buttons and the row background.
     */
    private String userCode;
    /**
     * The same list handed to super, so status and score changes made on its items show up on the
     * next getView for that position.
     */
    private ArrayList<ChallengeListItem> arrayList;

    public ChallengeListAdapter(Context context, FragmentManager fragmentManager, String userCode, ArrayList<ChallengeListItem> arrayList) {
        super(context, R.layout.challenge_list_item, arrayList);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragmentManager = fragmentManager;
        this.userCode = userCode;
        this.arrayList = arrayList;
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
    }

    /**
     * Recycles views with a ViewHolder stored as the view's tag, so findViewById runs only once
     * per inflated row.
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.challenge_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.relativeLayout = view.findViewById(R.id.rl);
            viewHolder.name1 = view.findViewById(R.id.una1);
            viewHolder.photo1 = view.findViewById(R.id.ph1);
            viewHolder.status1 = view.findViewById(R.id.st1);
            viewHolder.name2 = view.findViewById(R.id.una2);
            viewHolder.photo2 = view.findViewById(R.id.ph2);
            viewHolder.status2 = view.findViewById(R.id.st2);
            viewHolder.packName = view.findViewById(R.id.pna);
            viewHolder.level = view.findViewById(R.id.le);
            viewHolder.deadline = view.findViewById(R.id.dl);
            viewHolder.cost = view.findViewById(R.id.co);
            viewHolder.button1 = view.findViewById(R.id.bu1);
            viewHolder.button2 = view.findViewById(R.id.bu2);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

//get trueCount and status of the current user from the local database
        try {
            // A lookup runs on every bind, so scores stay current while scrolling. If the stored
            // record has "muid", its "tco" and "st" overwrite the side matching userCode: side 1
            // when userCode equals userCode1, side 2 otherwise. Any failure is swallowed and the
            // item keeps its previous values.
            DBHelper dbHelper = new DBHelper(getContext());
            JSONObject jsonObject = dbHelper.getMatchUserForChallenge(arrayList.get(position).getMatchId());
            if ((jsonObject != null) && (jsonObject.has("muid"))) {
                if (userCode.equals(arrayList.get(position).getUserCode1())) {
                    arrayList.get(position).setTrueCount1(jsonObject.getString("tco"));
                    arrayList.get(position).setStatus1(jsonObject.getString("st"));
                } else {
                    arrayList.get(position).setTrueCount2(jsonObject.getString("tco"));
                    arrayList.get(position).setStatus2(jsonObject.getString("st"));
                }
            }
        } catch (Exception e) {
        }

//load and show name1
        viewHolder.name1.setText(arrayList.get(position).getName1());
        viewHolder.name1.setTypeface(typeface);
//show arrayList.get(position).userName1's profile by user click on name1
        viewHolder.name1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewUser(arrayList.get(position).getUserName1());
            }
        });
//load and show photo1
        Util.viewUserPhoto(getContext(), arrayList.get(position).getUserCode1(), arrayList.get(position).getPhoto1(), viewHolder.photo1, "0","0");
//show arrayList.get(position).userName1's profile by user click on photo1
        viewHolder.photo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewUser(arrayList.get(position).getUserName1());
            }
        });
//load and show status1
        int status1;
        // The status string must parse as an integer. End and EndWithMiss both show a checked box,
        // Reject shows a crossed box, and any other value, such as not started, shows an empty
        // box.
        switch (Integer.parseInt(arrayList.get(position).getStatus1())) {
            case DBHelper.matchUserStatusEnd:
            case DBHelper.matchUserStatusEndWithMiss:
                status1 = R.drawable.checkbox_checked_v1;
                break;
            case DBHelper.matchUserStatusReject:
                status1 = R.drawable.checkbox_notchecked_v1;
                break;
            default:
                status1 = R.drawable.checkbox_empty_v1;
        }
        viewHolder.status1.setImageResource(status1);

//load and show name2
        viewHolder.name2.setText(arrayList.get(position).getName2());
        viewHolder.name2.setTypeface(typeface);
//show arrayList.get(position).userName2's profile by user click on name2
        viewHolder.name2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewUser(arrayList.get(position).getUserName2());
            }
        });
//load and show photo2
        Util.viewUserPhoto(getContext(), arrayList.get(position).getUserCode2(), arrayList.get(position).getPhoto2(), viewHolder.photo2,"0","0");
//show arrayList.get(position).userName2's profile by user click on photo2
        viewHolder.photo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewUser(arrayList.get(position).getUserName2());
            }
        });
//load and show status2
        int status2;
        // Same mapping as side 1, applied to side 2's status.
        switch (Integer.parseInt(arrayList.get(position).getStatus2())) {
            case DBHelper.matchUserStatusEnd:
            case DBHelper.matchUserStatusEndWithMiss:
                status2 = R.drawable.checkbox_checked_v1;
                break;
            case DBHelper.matchUserStatusReject:
                status2 = R.drawable.checkbox_notchecked_v1;
                break;
            default:
                status2 = R.drawable.checkbox_empty_v1;
        }
        viewHolder.status2.setImageResource(status2);

//show packName
        viewHolder.packName.setText(arrayList.get(position).getPackName());
        viewHolder.packName.setTypeface(typeface);
//show packPage by user click on packName
        viewHolder.packName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pack page gets the opponent's code: userCode2 when the current user is side
                // 1, otherwise userCode1.
                viewPack(arrayList.get(position).getPackCode(), arrayList.get(position).getLevel(), userCode.equals(arrayList.get(position).getUserCode1()) ?
                        arrayList.get(position).getUserCode2() : arrayList.get(position).getUserCode1());
            }
        });

//show level
        int level;
        // Any level value other than matchLevelEasy is shown as hard.
        if (Integer.parseInt(arrayList.get(position).getLevel()) == DBHelper.matchLevelEasy) {
            level = R.string.easy;
        } else {
            level = R.string.hard;
        }
        viewHolder.level.setText(getContext().getResources().getString(level));
        viewHolder.level.setTypeface(typeface, Typeface.BOLD);

//show coin
        viewHolder.cost.setText(arrayList.get(position).getCoin());
        viewHolder.cost.setTypeface(typeface, Typeface.BOLD);

//show remaining time
        if (arrayList.get(position).getDeadline() > 0
                && (Integer.parseInt(arrayList.get(position).getStatus1()) == DBHelper.matchUserStatusNotStarted || Integer.parseInt(arrayList.get(position).getStatus2()) == DBHelper.matchUserStatusNotStarted)) {
            // The deadline is treated as milliseconds and shown as hours, minutes and seconds. For
            // example, 3725000 becomes 3725 seconds and prints 01:02:05. Hours are not wrapped, so
            // 100 hours prints 100. The countdown shows only while the deadline is positive and at
            // least one side has not started.
            long deadlineLong = arrayList.get(position).getDeadline() / 1000;
            String deadline = String.format("%02d:%02d:%02d",
                    deadlineLong / 3600, (deadlineLong % 3600) / 60, (deadlineLong % 60));
            viewHolder.deadline.setText(deadline);
            viewHolder.deadline.setVisibility(View.VISIBLE);
        } else {
            viewHolder.deadline.setVisibility(View.GONE);
        }

//show button1 and button2 (reject & accept, or trueCounts)
        viewHolder.button1.setTypeface(typeface, Typeface.BOLD);
        viewHolder.button2.setTypeface(typeface, Typeface.BOLD);
        // Reject and accept are offered only when time remains and the current user's own side is
        // still NotStarted. A waiting opponent alone does not bring up the buttons.
        if (arrayList.get(position).getDeadline() > 0
                && ((userCode.equals(arrayList.get(position).getUserCode1()) && Integer.parseInt(arrayList.get(position).getStatus1()) == DBHelper.matchUserStatusNotStarted) || (userCode.equals(arrayList.get(position).getUserCode2()) && Integer.parseInt(arrayList.get(position).getStatus2()) == DBHelper.matchUserStatusNotStarted))) {
            viewHolder.button1.setText(getContext().getResources().getString(R.string.reject));
//reject challenge
            final ViewHolder holder = viewHolder;
            viewHolder.button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling stops a second dialog from opening before the first is answered.
                    // Every exit path enables the button again: offline, after any response, on
                    // cancel, and when the dialog itself fails.
                    holder.button1.setEnabled(false);
                    try {
                        new AlertDialog.Builder(getContext())
                                .setMessage(getContext().getResources().getString(R.string.rejectMessage))
                                .setPositiveButton(getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            if (!Network.isOnline(getContext())) {
                                                Toast toast = Toast.makeText(getContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                                                toast.getView().setBackgroundResource(R.drawable.toast);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                                holder.button1.setEnabled(true);
                                                return;
                                            } else {
                                                JSONArray jsonArray = new JSONArray();
                                                // Each parameter is put at the current length, so
                                                // the three are appended in order.
                                                jsonArray.put(jsonArray.length(), Network.addParameter("on", "3"));
                                                jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                                                jsonArray.put(jsonArray.length(), Network.addParameter("mid", arrayList.get(position).getMatchId()));
                                                // The reply is trimmed before it is matched, so
                                                // surrounding whitespace does not push a valid reply
                                                // into the retry case.
                                                String response = Network.get(getContext(), "http://203.0.113.10/android08/challenge.jsp", jsonArray).trim();
                                                switch (response) {
                                                    // Writing Reject into the item's status keeps later
                                                    // binds consistent. The current user's button shows
                                                    // "-", the other shows the opponent's score, and
                                                    // both listeners are removed so the row cannot be
                                                    // rejected twice.
                                                    case "1"://challenge rejected: change status & update listView
                                                        if (userCode.equals(arrayList.get(position).getUserCode1())) {
                                                            arrayList.get(position).setStatus1(Integer.toString(DBHelper.matchUserStatusReject));
                                                            holder.button1.setText("-");
                                                            holder.status1.setImageResource(R.drawable.checkbox_notchecked_v1);
                                                            holder.button2.setText(arrayList.get(position).getTrueCount2());
                                                        } else {
                                                            arrayList.get(position).setStatus2(Integer.toString(DBHelper.matchUserStatusReject));
                                                            holder.button1.setText(arrayList.get(position).getTrueCount1());
                                                            holder.button2.setText("-");
                                                            holder.status2.setImageResource(R.drawable.checkbox_notchecked_v1);
                                                        }
                                                        holder.button1.setOnClickListener(null);
                                                        holder.button2.setOnClickListener(null);
                                                        break;
                                                    // This reply opens MainActivity, leaving the row as
                                                    // it is apart from enabling the button again.
                                                    case "2"://load main page
                                                        Intent intent = new Intent(getContext(), MainActivity.class);
                                                        getContext().startActivity(intent);
                                                        break;
                                                    // Any other reply only changes the label to retry,
                                                    // and the reject listener stays, so pressing again
                                                    // repeats the request.
                                                    default:
                                                        holder.button1.setText(getContext().getResources().getString(R.string.retry));
                                                }
                                            }
                                        } catch (Exception e) {
                                            holder.button1.setText(getContext().getResources().getString(R.string.retry));
                                        }
                                        // Runs after every response branch and after a caught
                                        // exception; only the offline path returns before it.
                                        holder.button1.setEnabled(true);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        holder.button1.setEnabled(true);
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        holder.button1.setEnabled(true);
                    }
                }
            });
//responseMatch dialog
            viewHolder.button2.setText(getContext().getResources().getString(R.string.accept));
            viewHolder.button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The match's fields go to the accept dialog under short keys, and the
                        // dialog receives them through setArguments.
                        Bundle bundle = new Bundle();
                        bundle.putString("mid", arrayList.get(position).getMatchId());
                        bundle.putString("pc", arrayList.get(position).getPackCode());
                        bundle.putString("le", arrayList.get(position).getLevel());
                        bundle.putString("cov", arrayList.get(position).getCoin());
                        bundle.putString("pis", arrayList.get(position).getPackItems());
                        bundle.putString("co", arrayList.get(position).getCount());
                        bundle.putString("it", arrayList.get(position).getItemTime());
                        bundle.putString("tt", arrayList.get(position).getTotalTime());
                        bundle.putString("op", arrayList.get(position).getOption());
                        ChallengeResponseMatchDialogFragment challengeResponseMatchDialogFragment = new ChallengeResponseMatchDialogFragment();
                        challengeResponseMatchDialogFragment.setArguments(bundle);
                        challengeResponseMatchDialogFragment.show(fragmentManager, "ChallengeResponseMatchDialogFragment");
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
        } else {
            // Side 1's score is shown unless that side rejected, and only when side 1 is the
            // current user or has finished; otherwise "-" is shown. For example, an opponent still
            // NotStarted shows "-", which keeps their partial count hidden.
            viewHolder.button1.setText(Integer.parseInt(arrayList.get(position).getStatus1()) != DBHelper.matchUserStatusReject && (userCode.equals(arrayList.get(position).getUserCode1()) || Integer.parseInt(arrayList.get(position).getStatus1()) == DBHelper.matchUserStatusEnd || Integer.parseInt(arrayList.get(position).getStatus1()) == DBHelper.matchUserStatusEndWithMiss) ? arrayList.get(position).getTrueCount1() : "-");
            // Cleared because a recycled view may still carry reject or accept listeners from
            // another row.
            viewHolder.button1.setOnClickListener(null);
            // Same rule for side 2, using side 2's status, code and score.
            viewHolder.button2.setText(Integer.parseInt(arrayList.get(position).getStatus2()) != DBHelper.matchUserStatusReject && (userCode.equals(arrayList.get(position).getUserCode2()) || Integer.parseInt(arrayList.get(position).getStatus2()) == DBHelper.matchUserStatusEnd || Integer.parseInt(arrayList.get(position).getStatus2()) == DBHelper.matchUserStatusEndWithMiss) ? arrayList.get(position).getTrueCount2() : "-");
            viewHolder.button2.setOnClickListener(null);
        }
//set row background by match result (win, draw, loss)
        if ((Integer.parseInt(arrayList.get(position).getStatus1()) == DBHelper.matchUserStatusEnd || Integer.parseInt(arrayList.get(position).getStatus1()) == DBHelper.matchUserStatusEndWithMiss)
                && (Integer.parseInt(arrayList.get(position).getStatus2()) == DBHelper.matchUserStatusEnd || Integer.parseInt(arrayList.get(position).getStatus2()) == DBHelper.matchUserStatusEndWithMiss)) {
            // Runs only when both sides have finished. The scores are compared from the current
            // user's side: a higher own count gives border_bottom_2, equal counts give
            // border_bottom_3, and everything else gives border_bottom_4. If userCode matches
            // neither side, only the equal-count check can apply.
            if ((userCode.equals(arrayList.get(position).getUserCode1()) && (Integer.parseInt(arrayList.get(position).getTrueCount1()) > Integer.parseInt(arrayList.get(position).getTrueCount2())))
                    || (userCode.equals(arrayList.get(position).getUserCode2()) && (Integer.parseInt(arrayList.get(position).getTrueCount2()) > Integer.parseInt(arrayList.get(position).getTrueCount1())))) {
                viewHolder.relativeLayout.setBackgroundResource(R.drawable.border_bottom_2);
            } else if (Integer.parseInt(arrayList.get(position).getTrueCount1()) == Integer.parseInt(arrayList.get(position).getTrueCount2())) {
                viewHolder.relativeLayout.setBackgroundResource(R.drawable.border_bottom_3);
            } else {
                viewHolder.relativeLayout.setBackgroundResource(R.drawable.border_bottom_4);
            }
        } else {
            // Any unfinished, pending or rejected challenge gets the neutral background.
            viewHolder.relativeLayout.setBackgroundResource(R.drawable.border_bottom_1);
        }
        return view;
    }

//viewUser page
    private void viewUser(String userName) {
        // Swaps the User fragment into R.id.fl, passing the user name under "un". Adding the
        // transaction to the back stack lets Back return to this list. Any failure shows an error
        // toast instead.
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

//view pack page
    private void viewPack(String packCode, String level, String userCode) {
        // Opens the Pack fragment the same way, with the pack, the level and the code passed by
        // the caller, which is the opponent's code.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("uc", userCode);
            bundle.putString("pc", packCode);
            bundle.putString("le", level);
            Pack pack = new Pack();
            pack.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.fl, pack).addToBackStack(null).commit();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Holds the row's views, found once when the row is inflated and kept in the view's tag for
     * reuse.
     */
    static class ViewHolder {
        public RelativeLayout relativeLayout;
        public TextView name1;
        public ImageView status1;
        public ImageView photo1;
        public TextView name2;
        public ImageView status2;
        public ImageView photo2;

        public TextView packName;
        public TextView level;
        public TextView deadline;
        public TextView cost;

        public Button button1;
        public Button button2;
    }
}
