/*
 * Shows one two-player challenge chosen by the "mid" argument. It fetches the match as JSON from
 * the server, overlays the current player's locally stored progress, and fills in both players,
 * the pack, the level, a deadline countdown and two action buttons. Control runs from
 * onViewCreated to update, then to AsyncData.doInBackground and onPostExecute; the retry button
 * and the end of the countdown both go back through update to reload. The fields loading,
 * asyncData, jsonObject, user1 and user2 are shared between these steps and the click handlers.
 * While time remains and the current player has not started, the buttons offer reject and accept;
 * otherwise they show scores.
 */
package com.rensabex.celebrity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for a single challenge; it needs a "mid" argument, and it navigates by replacing the
 * host activity's R.id.fl container.
 */
public class Challenge extends Fragment {

    /**
     * userCode identifies the player on this device and is compared with each entry's "uc" to tell
     * which of the two entries is the current player; matchId is the match sent in the load
     * request.
     */
    private String userCode, matchId;
    /**
     * Kept so onDestroy can cancel the request still in flight; replaced on every reload.
     */
    private AsyncData asyncData = null;
    private AVLoadingIndicatorView progressBar;
    private Button retry, button1, button2;
    /**
     * True from the start of update until onPostExecute finishes or fails, so repeated retry taps
     * or timer ends start no second request while one runs.
     */
    private boolean loading = false;
    /**
     * Parsed reply of the most recent load; the click handlers read it when tapped, so they always
     * act on the latest data.
     */
    private JSONObject jsonObject;
    /**
     * Entries 0 and 1 of the reply's "us" array; they are changed in place by the local override
     * and by a successful reject.
     */
    private JSONObject user1;
    private JSONObject user2;
    /**
     * Root view kept so onPostExecute and the countdown timer can look up views after
     * onViewCreated returns.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        return layoutInflater.inflate(R.layout.challenge, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stored before update runs, since onPostExecute and the timer depend on it.
        this.view = view;

        try {
            // userCode stays null if nothing was stored under "uc".
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE);
            userCode = sharedPreferences.getString("uc", null);

            Bundle bundle = getArguments();
            // A missing argument bundle throws here and lands in the catch below, showing the
            // error toast with no load started.
            matchId = bundle.getString("mid");

            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");

            Button back = view.findViewById(R.id.bu);
            back.setTypeface(typeface, Typeface.BOLD);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ChallengePackList challengePackList = new ChallengePackList();
                        // Replaces the content of R.id.fl with the pack list instead of popping
                        // the back stack; the transaction is added to the back stack so back
                        // returns here.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, challengePackList).addToBackStack(null).commit();
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                }
            });

            button1 = view.findViewById(R.id.bu1);
            button2 = view.findViewById(R.id.bu2);

            progressBar = view.findViewById(R.id.pb);

            retry = view.findViewById(R.id.re);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    update();
                }
            });

            // First load; every view it touches is bound above, so this call has to come last.
            update();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the views are
        // not touched after the fragment is gone; the isCancelled check in onPostExecute guards
        // the same case.
        if (asyncData != null) {
            asyncData.cancel(true);
        }
    }

    private void update() {
        // Guard against overlapping loads; the flag is cleared only at the end of onPostExecute or
        // in its early returns.
        if (!loading) {
            loading = true;

            // Progress is shown and retry hidden at once, before the delayed start below.
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);

            // update always runs on the main thread, so this Handler posts to the main looper and
            // the task is created and started there about 100 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Assigned before execute so onDestroy cancels this exact task.
                    asyncData = new Challenge.AsyncData();
                    asyncData.execute();
                }
            }, 100);
        }
    }

    /**
     * Loads the match off the main thread and renders it on the main thread; as an inner class it
     * reads and writes the fragment's fields directly.
     */
    private class AsyncData extends AsyncTask <String, String, String> {

        /**
         * Stays empty when offline or when the request throws, which onPostExecute treats as a
         * failed load.
         */
        private String content = "";

        @Override
        protected String doInBackground(String... strings) {
            try {
                //check connection
                if (Network.isOnline(getContext())) {
                    JSONArray jsonArray = new JSONArray();
                    // Each parameter is put at the current length, so they are appended in the
                    // order "on", "uc", "mid".
                    jsonArray.put(jsonArray.length(), Network.addParameter("on", "5"));
                    jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                    jsonArray.put(jsonArray.length(), Network.addParameter("mid", matchId));

                    //get
                    content = Network.get(getContext(), "http://203.0.113.10/android08/challenge.jsp", jsonArray).trim();
                }
            } catch (Exception e) {
                return "0";
            }

            return "1";
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                //проверяем был ли отменен поток
                if (isCancelled()) {
                    return;
                }

                // Any non-empty reply other than "0" is parsed as the match; an empty or "0" reply
                // goes to the failure branch below.
                if (!Util.isNull(content) && !content.equals("0")) {

                    jsonObject = new JSONObject(content);
                    // Both entries must exist; an array with fewer than two throws and ends in the
                    // retry state of the outer catch.
                    user1 = jsonObject.getJSONArray("us").getJSONObject(0);
                    user2 = jsonObject.getJSONArray("us").getJSONObject(1);

                    Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");

                    //override the current user's values with the ones stored in the local db
                    DBHelper dbHelper = new DBHelper(getContext());
                    JSONObject matchUser = dbHelper.getMatchUserForChallenge(jsonObject.getString("mid"));
                    if (matchUser != null) {
                        if (matchUser.has("muid")) {
                            // The stored "tco" and "st" replace the server's values for the
                            // current player only; if userCode is not user1's "uc", the values go
                            // to user2 with no further check. This runs before any rendering, so
                            // all later status and score checks see the local values.
                            if (userCode.equals(user1.getString("uc"))) {
                                user1.put("tco", matchUser.getString("tco"));
                                user1.put("st", matchUser.getString("st"));
                            } else {
                                user2.put("tco", matchUser.getString("tco"));
                                user2.put("st", matchUser.getString("st"));
                            }
                        }
                    }

                    //user1
                    TextView una = view.findViewById(R.id.una1);
                    una.setText(user1.getString("una"));
                    una.setTypeface(typeface, Typeface.BOLD);
                    una.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                viewUser(user1.getString("un"));
                            } catch (Exception e) {}
                        }
                    });
                    ImageView ph = view.findViewById(R.id.ph1);
                    // Photo loading is handed to Util with the player's "uc" and "ph"; the two "0"
                    // arguments are passed as they stand.
                    Util.viewUserPhoto(getContext(), user1.getString("uc"), user1.getString("ph"), ph, "0", "0");
                    ph.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                viewUser(user1.getString("un"));
                            } catch (Exception e) {}
                        }
                    });
                    // Example: st equal to matchUserStatusEnd or matchUserStatusEndWithMiss shows
                    // a checked box, matchUserStatusReject an unchecked box, and any other value,
                    // including not started, an empty box. A non-numeric "st" throws and ends in
                    // the retry state.
                    int st = 0;
                    switch (Integer.parseInt(user1.getString("st"))) {
                        case DBHelper.matchUserStatusEnd:
                            st = R.drawable.checkbox_checked_v1;
                            break;
                        case DBHelper.matchUserStatusEndWithMiss:
                            st = R.drawable.checkbox_checked_v1;
                            break;
                        case DBHelper.matchUserStatusReject:
                            st = R.drawable.checkbox_notchecked_v1;
                            break;
                        default:
                            st = R.drawable.checkbox_empty_v1;
                            break;
                    }
                    ((ImageView) view.findViewById(R.id.st1)).setImageResource(st);

                    //user2
                    TextView una2 = view.findViewById(R.id.una2);
                    una2.setText(user2.getString("una"));
                    una2.setTypeface(typeface, Typeface.BOLD);
                    una2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                viewUser(user2.getString("un"));
                            } catch (Exception e) {}
                        }
                    });
                    ImageView ph2 = view.findViewById(R.id.ph2);
                    Util.viewUserPhoto(getContext(), user2.getString("uc"), user2.getString("ph"), ph2, "0", "0");
                    ph2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                viewUser(user2.getString("un"));
                            } catch (Exception e) {}
                        }
                    });
                    // Same status-to-icon mapping as for user1.
                    int st2 = 0;
                    switch (Integer.parseInt(user2.getString("st"))) {
                        case DBHelper.matchUserStatusEnd:
                            st2 = R.drawable.checkbox_checked_v1;
                            break;
                        case DBHelper.matchUserStatusEndWithMiss:
                            st2 = R.drawable.checkbox_checked_v1;
                            break;
                        case DBHelper.matchUserStatusReject:
                            st2 = R.drawable.checkbox_notchecked_v1;
                            break;
                        default:
                            st2 = R.drawable.checkbox_empty_v1;
                            break;
                    }
                    ((ImageView) view.findViewById(R.id.st2)).setImageResource(st2);

                    //pack
                    TextView pna = view.findViewById(R.id.pna);
                    pna.setText(jsonObject.getString("pna"));
                    pna.setTypeface(typeface, Typeface.BOLD);
                    pna.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Opens the pack with the opponent's "uc": if the current player
                                // is user1 it passes user2's, otherwise user1's.
                                viewPack(jsonObject.getString("pc"), jsonObject.getString("le"), ((userCode.equals(user1.getString("uc"))) ? user2 : user1).getString("uc"));
                            } catch (Exception e) {}
                        }
                    });

                    //level
                    TextView le = view.findViewById(R.id.le);
                    // Only the exact matchLevelEasy value shows easy; every other level value
                    // shows hard.
                    le.setText((Integer.parseInt(jsonObject.getString("le")) == DBHelper.matchLevelEasy) ? getContext().getResources().getString(R.string.easy) : getContext().getResources().getString(R.string.hard));
                    le.setTypeface(typeface, Typeface.BOLD);

                    //cov
                    TextView co = view.findViewById(R.id.co);
                    co.setText(jsonObject.getString("cov"));
                    co.setTypeface(typeface, Typeface.BOLD);

                    //dl
                    TextView dl = view.findViewById(R.id.dl);
                    // The countdown appears only while dl is positive and at least one of the two
                    // players is still not started; dl is used as the milliseconds left for the
                    // timer.
                    if (jsonObject.getLong("dl") > 0 && (Integer.parseInt(user1.getString("st")) == DBHelper.matchUserStatusNotStarted || Integer.parseInt(user2.getString("st")) == DBHelper.matchUserStatusNotStarted)) {
                        // A new timer is started on every load where the condition holds.
                        final CountDownTimer countDownTimer =
                        new CountDownTimer(jsonObject.getLong("dl"), 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                try {
                                    // hh:mm:ss, hours are not wrapped at 24
                                    long seconds = millisUntilFinished / 1000;
                                    String timeLeft = String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);

                                    // Looked up again on each tick through the stored root view.
                                    TextView dl = view.findViewById(R.id.dl);
                                    dl.setText(timeLeft);
                                } catch (Exception e) {}
                            }

                            @Override
                            public void onFinish() {
                                // Reloads when the deadline passes so statuses and buttons reflect
                                // the new state; update does nothing if a load is already running.
                                update();
                            }
                        };
                        countDownTimer.start();

                        dl.setVisibility(View.VISIBLE);
                    } else {
                        dl.setVisibility(View.GONE);
                    }

                    //button1
                    button1.setTypeface(typeface, Typeface.BOLD);

                    //button2
                    button2.setTypeface(typeface, Typeface.BOLD);

                    // Reject and accept are offered only when time remains and the current
                    // player's own entry is still not started; the opponent's status does not
                    // matter here.
                    if (
                            (jsonObject.getLong("dl") > 0 && userCode.equals(user1.getString("uc")) && Integer.parseInt(user1.getString("st")) == DBHelper.matchUserStatusNotStarted) ||
                            (jsonObject.getLong("dl") > 0 && userCode.equals(user2.getString("uc")) && Integer.parseInt(user2.getString("st")) == DBHelper.matchUserStatusNotStarted)
                       ) {
                        button1.setText(getContext().getResources().getString(R.string.reject));
                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Disabled until the dialog closes so a second tap cannot open
                                // another dialog; every path below enables it again.
                                button1.setEnabled(false);

                                try {
                                    //reject challenge
                                    new android.app.AlertDialog.Builder(getContext())
                                            .setMessage(getContext().getResources().getString(R.string.rejectMessage))
                                            .setPositiveButton(getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        //check connection
                                                        if (!Network.isOnline(getContext())) {
                                                            Toast toast = Toast.makeText(getContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                                                            toast.getView().setBackgroundResource(R.drawable.toast);
                                                            toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                                                            toast.show();
                                                            button1.setEnabled(true);
                                                            return;
                                                        }

                                                        JSONArray jsonArray = new JSONArray();
                                                        jsonArray.put(jsonArray.length(), Network.addParameter("on", "3"));
                                                        jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                                                        jsonArray.put(jsonArray.length(), Network.addParameter("mid", jsonObject.getString("mid")));

                                                        // The trimmed reply chooses the branch: "1" updates
                                                        // the view in place, "2" starts MainActivity, and
                                                        // anything else turns button1 into a retry label.
                                                        String content = Network.get(getContext(), "http://203.0.113.10/android08/challenge.jsp", jsonArray).trim();

                                                        switch (content) {
                                                            case "1":
                                                                //обновляем строку
                                                                if (userCode.equals(user1.getString("uc"))) {
                                                                    user1.put("st", Integer.toString(DBHelper.matchUserStatusReject));
                                                                    button1.setText("-");
                                                                    ((ImageView) view.findViewById(R.id.st1)).setImageResource(R.drawable.checkbox_notchecked_v1);

                                                                    button2.setText(user2.getString("tco"));
                                                                } else {
                                                                    user2.put("st", Integer.toString(DBHelper.matchUserStatusReject));
                                                                    button1.setText(user1.getString("tco"));
                                                                    button2.setText("-");
                                                                    ((ImageView) view.findViewById(R.id.st2)).setImageResource(R.drawable.checkbox_notchecked_v1);
                                                                }
                                                                button1.setOnClickListener(null);
                                                                button2.setOnClickListener(null);
                                                                break;
                                                            case "2":
                                                                //выходим, заново стартуем
                                                                Intent intent = new Intent(getContext(), MainActivity.class);
                                                                getContext().startActivity(intent);
                                                                break;
                                                            default:
                                                                // button1 keeps its reject listener, so tapping it
                                                                // again reopens the confirmation.
                                                                button1.setText(getContext().getResources().getString(R.string.retry));
                                                                break;
                                                        }
                                                    } catch (Exception e) {
                                                        // A failed request or a missing field ends the same
                                                        // way as an unknown reply.
                                                        button1.setText(getContext().getResources().getString(R.string.retry));
                                                    }

                                                    // Runs after every outcome except the offline return
                                                    // above, which re-enables the button itself.
                                                    button1.setEnabled(true);
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    button1.setEnabled(true);
                                                    dialog.cancel();
                                                }
                                            }).show();
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                    toast.getView().setBackgroundResource(R.drawable.toast);
                                    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                    button1.setEnabled(true);
                                }
                            }
                        });

                        // Accept leaves the status unchanged here; it only opens the response
                        // dialog with the match data.
                        button2.setText(getContext().getResources().getString(R.string.accept));
                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    //playChallenge
                                    Bundle bundle = new Bundle();
                                    // All nine keys must be present in the reply; any missing one
                                    // throws and shows the error toast instead of opening the
                                    // dialog.
                                    bundle.putString("mid", jsonObject.getString("mid"));
                                    bundle.putString("pc", jsonObject.getString("pc"));
                                    bundle.putString("le", jsonObject.getString("le"));
                                    bundle.putString("cov", jsonObject.getString("cov"));
                                    bundle.putString("pis", jsonObject.getString("pis"));
                                    bundle.putString("co", jsonObject.getString("co"));
                                    bundle.putString("it", jsonObject.getString("it"));
                                    bundle.putString("tt", jsonObject.getString("tt"));
                                    bundle.putString("op", jsonObject.getString("op"));

                                    ChallengeResponseMatchDialogFragment challengeResponseMatchDialogFragment = new ChallengeResponseMatchDialogFragment();
                                    challengeResponseMatchDialogFragment.setArguments(bundle);
                                    challengeResponseMatchDialogFragment.show(getActivity().getSupportFragmentManager(), "ChallengeResponseMatchDialogFragment");
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                    toast.getView().setBackgroundResource(R.drawable.toast);
                                    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                }
                            }
                        });
                    } else {
                        // Outside the reject/accept state, a player's button shows their "tco"
                        // only if they have not rejected and are either the current player or
                        // finished; otherwise it shows "-". Example: an opponent still playing
                        // shows "-", while the current player sees their own score.
                        button1.setText((Integer.parseInt(user1.getString("st")) != DBHelper.matchUserStatusReject && (userCode.equals(user1.getString("uc")) || Integer.parseInt(user1.getString("st")) == DBHelper.matchUserStatusEnd || Integer.parseInt(user1.getString("st")) == DBHelper.matchUserStatusEndWithMiss)) ? user1.getString("tco") : "-");
                        // Listeners are cleared because a button may still hold the reject or
                        // accept handler from an earlier load.
                        button1.setOnClickListener(null);
                        button2.setText((Integer.parseInt(user2.getString("st")) != DBHelper.matchUserStatusReject && (userCode.equals(user2.getString("uc")) || Integer.parseInt(user2.getString("st")) == DBHelper.matchUserStatusEnd || Integer.parseInt(user2.getString("st")) == DBHelper.matchUserStatusEndWithMiss)) ? user2.getString("tco") : "-");
                        button2.setOnClickListener(null);
                    }

                    //color
                    RelativeLayout rl = view.findViewById(R.id.rl);
                    // The background reflects the outcome only when both players have finished,
                    // with or without miss; otherwise border_bottom_1 is used.
                    if ((Integer.parseInt(user1.getString("st")) == DBHelper.matchUserStatusEnd || Integer.parseInt(user1.getString("st")) == DBHelper.matchUserStatusEndWithMiss) && (Integer.parseInt(user2.getString("st")) == DBHelper.matchUserStatusEnd || Integer.parseInt(user2.getString("st")) == DBHelper.matchUserStatusEndWithMiss)) {
                        // Example: the current player is user1 with "tco" 7 against 5, giving
                        // border_bottom_2; 5 against 5 gives border_bottom_3; 5 against 7 gives
                        // border_bottom_4.
                        if (
                                (userCode.equals(user1.getString("uc")) && Integer.parseInt(user1.getString("tco")) > Integer.parseInt(user2.getString("tco"))) ||
                                (userCode.equals(user2.getString("uc")) && Integer.parseInt(user2.getString("tco")) > Integer.parseInt(user1.getString("tco")))
                           ) {
                            rl.setBackgroundResource(R.drawable.border_bottom_2);
                        } else {
                            if (Integer.parseInt(user1.getString("tco")) == Integer.parseInt(user2.getString("tco"))) {
                                rl.setBackgroundResource(R.drawable.border_bottom_3);
                            } else {
                                rl.setBackgroundResource(R.drawable.border_bottom_4);
                            }
                        }
                    } else {
                        rl.setBackgroundResource(R.drawable.border_bottom_1);
                    }

                    // The match layout is made visible only after every step above succeeded.
                    rl.setVisibility(View.VISIBLE);

                    retry.setVisibility(View.GONE);
                } else {
                    //получить данные не удалось
                    if (!Network.isOnline(getContext())) {
                        //NETWORK
                        retry.setText(R.string.errorNetwork);
                        retry.setVisibility(View.VISIBLE);

                        progressBar.setVisibility(View.GONE);
                        loading = false;
                        return;
                    } else {
                        //data not found
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                        return;
                    }
                }
            } catch (Exception e) {
                // A parse or lookup error keeps whatever views were filled so far and falls
                // through to hide the progress bar and clear loading.
                retry.setText(R.string.retry);
                retry.setVisibility(View.VISIBLE);
            }

            progressBar.setVisibility(View.GONE);
            loading = false;
        }

        /**
         * Opens the User fragment for the given "un" in R.id.fl and adds it to the back stack so
         * back returns to this challenge.
         */
        private void viewUser(String un) {

            try {
                Bundle bundle = new Bundle();
                bundle.putString("un", un);

                User user = new User();
                user.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, user).addToBackStack(null).commit();
            } catch (Exception e) {
                Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundResource(R.drawable.toast);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }

        /**
         * Opens the Pack fragment with the given "uc", "pc" and "le", replacing R.id.fl and adding
         * it to the back stack so back returns to this challenge.
         */
        private void viewPack(String pc, String le, String uc) {

            try {
                Bundle bundle = new Bundle();
                bundle.putString("uc", uc);
                bundle.putString("pc", pc);
                bundle.putString("le", le);

                Pack pack = new Pack();
                pack.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, pack).addToBackStack(null).commit();
            } catch (Exception e) {
                Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundResource(R.drawable.toast);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
    }
}
