/*
 * Shows one user's profile inside a fragment, loading it from a server request and falling back to
 * the copy kept in the local database. onViewCreated reads the stored "uc" value and the "un" and
 * "pf" arguments, then calls update(), which is also the single entry point for every later
 * refresh (retry, name taps, timer ends, ad close, gift credit). update() shows the spinner and
 * starts AsyncData, whose onPostExecute saves the response through DBHelper, reads the user back
 * and fills the views, wiring buttons that open other fragments, dialogs, countdowns and a
 * rewarded video ad. The loading flag, userCodeO and friendStatus are shared between these
 * callbacks, and the Friend task sends friend actions for the shown user.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;
import org.json.JSONObject;

public class User extends Fragment {
    /**
     * Root view kept from onViewCreated; the task and click callbacks look up child views through
     * it long after creation.
     */
    private View view;
    private AVLoadingIndicatorView progressBar;
    private Button retry;
    private RelativeLayout watchAdvertise;
    private String userName;
    /**
     * Read from preferences with a null default; sent as "uc" in both requests and passed to the
     * DBHelper lookups and coin credits.
     */
    private String userCode;
    /**
     * Set only after a user record is read back from DBHelper, so every handler that sends it is
     * wired after it has a value; Friend sends it as "uco".
     */
    private String userCodeO;
    /**
     * Comes from the "pf" argument with "0" as default and only affects the photo call in
     * onPostExecute.
     */
    private String photoFlag;
    /**
     * "-2" keeps the friend button hidden; it is replaced from "frst" only after a server response
     * is stored, so an offline load keeps the last value this fragment saw.
     */
    private String friendStatus = "-2";
    /**
     * Stays null until an own profile with no wait and a positive "wac" is rendered; the ad row's
     * click handler checks for null before showing.
     */
    private RewardedVideoAd rewardedVideoAd = null;
    /**
     * Latest task started by update(), kept so onDestroy can cancel it.
     */
    private AsyncData asyncData = null;
    /**
     * Guards update() against overlapping loads; cleared on every finishing path of onPostExecute
     * except the forced-update redirect, after which further update() calls are ignored.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        try {
            // Missing key yields null, which is then sent as the "uc" parameter.
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            Bundle arguments = getArguments();
            // Absent arguments or keys fall back to an empty name and to photo flag "0".
            userName = arguments != null && arguments.containsKey("un") ? arguments.getString("un") : "";
            photoFlag = arguments != null && arguments.containsKey("pf") ? arguments.getString("pf") : "0";
            progressBar = view.findViewById(R.id.pb);
            retry = view.findViewById(R.id.re);
            // Retry goes through update(), so taps while a load runs are ignored.
            retry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    update();
                }
            });
            update();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            View toastView = toast.getView();
            toastView.setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background request, and AsyncTask then calls onCancelled
        // instead of onPostExecute, so no views are touched after destruction.
        if (asyncData != null) {
            asyncData.cancel(true);
        }
    }

    /**
     * Only one load at a time: a call while loading is true does nothing, including calls from
     * timers and listeners.
     */
    private void update() {
        if (!loading) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            // The Handler binds to the calling thread's looper, so the task is started on the main
            // thread 100 ms after the spinner is shown.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // a screen destroyed within the delay starts no task
                    if (!isAdded()) return;
                    // Stored in the field before execute so onDestroy can cancel the running
                    // instance.
                    asyncData = new AsyncData();
                    asyncData.execute();
                }
            }, 100);
        }
    }

    /**
     * Background step fills content with the raw response; the main-thread step builds the screen
     * from it and from the local database.
     */
    private class AsyncData extends AsyncTask<String, String, String> {
        /**
         * Stays empty when offline or when the request throws, which sends onPostExecute straight
         * to the stored copy of the user.
         */
        private String content = "";
        @Override
        protected String doInBackground(String... p) {
            try {
                // Offline skips the request entirely but still returns "1"; the empty content is
                // what marks the missing response.
                if (Network.isOnline(getContext())) {
                    JSONArray dataRequest = new JSONArray();
                    // Putting at index length() appends, so parameters go out in the order on, uc,
                    // un.
                    dataRequest.put(dataRequest.length(), Network.addParameter("on", "2"));
                    dataRequest.put(dataRequest.length(), Network.addParameter("uc", userCode));
                    dataRequest.put(dataRequest.length(), Network.addParameter("un", userName));
                    // Trimmed so a bare "0" reply with surrounding whitespace still matches the
                    // no-data check.
                    content = Network.get(getContext(), "http://203.0.113.10/android08/user.jsp", dataRequest).trim();
                }
                return "1";
            } catch (Exception e) {
                // An exception leaves content empty, so the screen is built from the database copy
                // as in the offline case.
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Guards the case where the task was cancelled while its result was being
                // delivered.
                if (isCancelled()) {
                    return;
                }
                // An empty reply or the literal "0" skips parsing and storing; the local record is
                // used as it is.
                if (!Util.isNull(content) && !content.equals("0")) {
                    JSONObject jsonObject = new JSONObject(content);
                    PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    String version = pInfo.versionName;
                    // Forced update: when the server's "vna" differs from the installed
                    // versionName and "fup" is "1", the Update fragment replaces the container.
                    // Example: "vna" "2.1", installed "2.0", "fup" "1" redirects; "fup" "0"
                    // continues normally. The return leaves the spinner up and loading true.
                    if (!jsonObject.getString("vna").equals(version) && jsonObject.getString("fup").equals("1")) {
                        Update nextFrag= new Update();
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, nextFrag).addToBackStack(null).commit();
                        return;
                    }
                    // Edits are collected here and written once at commit; the failure return
                    // below skips commit, so values put before it are dropped.
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).edit();
                    // Only when "me" is "1" are "gic", "git", "wac" and "wat" copied to
                    // preferences; the gift and ad handlers later read them from there.
                    if (jsonObject.getString("me").equals("1")) {
                        editor.putString("gic", jsonObject.getString("gic"));
                        editor.putString("git", jsonObject.getString("git"));
                        editor.putString("wac", jsonObject.getString("wac"));
                        editor.putString("wat", jsonObject.getString("wat"));
                    }
                    // Any result other than "1" counts as a failed save and shows retry without
                    // reading the record.
                    String addEditResult = new DBHelper(getContext()).addEditUser(jsonObject);
                    if (!addEditResult.equals("1")) {
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                        return;
                    }
                    // Taken only after a successful save; a missing "frst" key throws and ends in
                    // the retry state.
                    friendStatus = jsonObject.getString("frst");
                    // Each of these five keys is set from "da" only while it is still empty by
                    // Util.isNull, so the first response's value is kept and later responses never
                    // overwrite it.
                    if (Util.isNull(getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("pa_mo", null))) {
                        editor.putString("pa_mo", jsonObject.getString("da"));
                    }
                    if (Util.isNull(getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("it_mo", null))) {
                        editor.putString("it_mo", jsonObject.getString("da"));
                    }
                    if (Util.isNull(getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("lo_cr", null))) {
                        editor.putString("lo_cr", jsonObject.getString("da"));
                    }
                    if (Util.isNull(getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("ch_da", null))) {
                        editor.putString("ch_da", jsonObject.getString("da"));
                    }
                    if (Util.isNull(getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("lo_da", null))) {
                        editor.putString("lo_da", jsonObject.getString("da"));
                    }
                    // commit() writes synchronously before the stored record is read below.
                    editor.commit();
                }
                // Reached for both fresh and offline loads; the screen always shows what DBHelper
                // holds, not the raw response.
                JSONObject user = new DBHelper(getContext()).getUser(userCode, userName);
                // With no usable record, the retry button explains the cause: a network message
                // when offline, the general retry text otherwise.
                if (user == null || !user.has("uc")) {
                    if (!Network.isOnline(getContext())) {
                        retry.setText(R.string.errorNetwork);
                        retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                        return;
                    }
                    retry.setText(R.string.retry);
                    retry.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    return;
                }
                // Overwrites the requested name with the stored one, so later refreshes and the
                // friend list use it.
                userName = user.getString("un");
                userCodeO = user.getString("uc");
                // Font is loaded from assets on every load and shared by all the labels below.
                Typeface Tidesans = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
                // Full profile only when "me" is "1" or "lo" is "0"; any other record shows the
                // "rll" panel whose button simply reloads.
                if (user.getString("me").equals("1") || user.getString("lo").equals("0")) {
                    RelativeLayout rl = view.findViewById(R.id.rlu);
                    rl.setVisibility(View.VISIBLE);
                    TextView una = view.findViewById(R.id.una);
                    una.setText(user.getString("una"));
                    una.setTypeface(Tidesans, Typeface.BOLD);
                    // Tapping the name reloads the profile.
                    una.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            update();
                        }
                    });
                    TextView un = view.findViewById(R.id.un);
                    // Handle is shown only when "un" differs from "uc", e.g. "un" "sam" with "uc"
                    // "u42" shows "@sam"; equal values hide it.
                    if (!user.getString("un").equals(user.getString("uc"))) {
                        un.setText("@" + user.getString("un"));
                        un.setTypeface(Tidesans);
                        un.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                update();
                            }
                        });
                        un.setVisibility(View.VISIBLE);
                    } else {
                        un.setVisibility(View.GONE);
                    }
                    ImageView photo = view.findViewById(R.id.ph);
                    // The fifth argument is "0" only when "me" is not "0" and photoFlag is not
                    // "1": "me" "1" with "pf" "0" gives "0", while "me" "0" or "pf" "1" gives "1".
                    Util.viewUserPhoto(getContext(), user.getString("uc"), user.getString("ph"), photo, ((!user.getString("me").equals("0") && !photoFlag.equals("1")) ? "0" : "1"), "0");
                    ImageView loi = view.findViewById(R.id.loi);
                    // In this branch "lo" is "1" only for an own profile, since other users reach
                    // it only with "lo" "0".
                    if (user.getString("lo").equals("1")) {
                        loi.setVisibility(View.VISIBLE);
                    } else {
                        loi.setVisibility(View.GONE);
                    }
                    // The "co" row appears only on the own profile.
                    if (user.getString("me").equals("1")) {
                        RelativeLayout cop = view.findViewById(R.id.cop);
                        cop.setVisibility(View.VISIBLE);
                        TextView co = view.findViewById(R.id.co);
                        co.setText(user.getString("co"));
                        co.setTypeface(Tidesans, Typeface.BOLD);
                    }
                    TextView le = view.findViewById(R.id.le);
                    le.setText(getResources().getString(R.string.level) + ": " + user.getString("le"));
                    le.setTypeface(Tidesans, Typeface.BOLD);
                    TextView ext = view.findViewById(R.id.ext);
                    // Plain text form of the progress, e.g. "ex" 40 and "nlex" 100 show "40 /
                    // 100".
                    ext.setText(user.getString("ex") + " / " + user.getString("nlex"));
                    ext.setTypeface(Tidesans, Typeface.BOLD);
                    ProgressBar ex = view.findViewById(R.id.ex);
                    // The max comes first: progress is clamped to the max it meets.
                    ex.setMax(user.getInt("nlex"));
                    // With max 100 and progress 40 the bar is 40 percent full; getInt throws on
                    // non-numeric values and the whole load ends in retry.
                    ex.setProgress(user.getInt("ex"));
                    final RelativeLayout gop = view.findViewById(R.id.gop);
                    // A count above zero shows the row and opens the pack list dialog with ra "1";
                    // zero or negative hides it. getLong throws on non-numeric text, failing the
                    // load.
                    if (user.getLong("go") > 0) {
                        TextView go = view.findViewById(R.id.go);
                        go.setText(user.getString("go"));
                        go.setTypeface(Tidesans, Typeface.BOLD);
                        gop.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v) {
                                try {
                                    Bundle dataPass = new Bundle();
                                    dataPass.putString("uc", userCodeO);
                                    dataPass.putString("ra", "1");
                                    UserPackListDialogFragment dialogFragment = new UserPackListDialogFragment();
                                    dialogFragment.setArguments(dataPass);
                                    // Shown through the activity's fragment manager under a fixed
                                    // tag, so it survives this fragment's view being replaced.
                                    dialogFragment.show(getActivity().getSupportFragmentManager(), "UserPackListDialogFragment");
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                    View toastView = toast.getView();
                                    toastView.setBackgroundResource(R.drawable.toast);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });
                        gop.setVisibility(View.VISIBLE);
                    } else {
                        gop.setVisibility(View.GONE);
                    }
                    final RelativeLayout sip = view.findViewById(R.id.sip);
                    // Same pattern as the row above, opening the dialog with ra "2".
                    if (user.getLong("si") > 0) {
                        TextView si = view.findViewById(R.id.si);
                        si.setText(user.getString("si"));
                        si.setTypeface(Tidesans, Typeface.BOLD);
                        sip.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v) {
                                try {
                                    Bundle dataPass = new Bundle();
                                    dataPass.putString("uc", userCodeO);
                                    dataPass.putString("ra", "2");
                                    UserPackListDialogFragment dialogFragment = new UserPackListDialogFragment();
                                    dialogFragment.setArguments(dataPass);
                                    dialogFragment.show(getActivity().getSupportFragmentManager(), "UserPackListDialogFragment");
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                    View toastView = toast.getView();
                                    toastView.setBackgroundResource(R.drawable.toast);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });
                        sip.setVisibility(View.VISIBLE);
                    } else {
                        sip.setVisibility(View.GONE);
                    }
                    final RelativeLayout brp = view.findViewById(R.id.brp);
                    // Same pattern again, opening the dialog with ra "3".
                    if (user.getLong("br") > 0) {
                        TextView br = view.findViewById(R.id.br);
                        br.setText(user.getString("br"));
                        br.setTypeface(Tidesans, Typeface.BOLD);
                        brp.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v) {
                                try {
                                    Bundle dataPass = new Bundle();
                                    dataPass.putString("uc", userCodeO);
                                    dataPass.putString("ra", "3");
                                    UserPackListDialogFragment dialogFragment = new UserPackListDialogFragment();
                                    dialogFragment.setArguments(dataPass);
                                    dialogFragment.show(getActivity().getSupportFragmentManager(), "UserPackListDialogFragment");
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                    View toastView = toast.getView();
                                    toastView.setBackgroundResource(R.drawable.toast);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });
                        brp.setVisibility(View.VISIBLE);
                    } else {
                        brp.setVisibility(View.GONE);
                    }
                    // Gift and ad rows exist only on the own profile.
                    if (user.getString("me").equals("1")) {
                        RelativeLayout gip = view.findViewById(R.id.gip);
                        gip.setVisibility(View.VISIBLE);
                        TextView gi = view.findViewById(R.id.gi);
                        gi.setTypeface(Tidesans, Typeface.BOLD);
                        long gt;
                        long n;
                        try {
                            // Both times use one date pattern; if either parse fails, both are
                            // read as raw long numbers instead. Using the server's "n" as now
                            // keeps the wait independent of the device clock.
                            gt = Util.parseDate(user.getString("gt"), "MMMM dd, yyyy HH:mm:ss").getTime();
                            n = Util.parseDate(user.getString("n"), "MMMM dd, yyyy HH:mm:ss").getTime();
                        } catch (Exception e) {
                            gt = user.getLong("gt");
                            n = user.getLong("n");
                        }
                        // Milliseconds left, e.g. "gt" 10:00:00 and "n" 09:58:30 give 90000, a
                        // 00:01:30 countdown.
                        long gtdiff = gt - n;
                        if (gtdiff > 0) {
                            // Clears any tap action left from an earlier load while the countdown
                            // runs.
                            gip.setOnClickListener(null);
                            // Ticks once per second; each tick formats the remaining time, e.g.
                            // 3725000 ms is 3725 s, shown as 01:02:05. Hours are not wrapped, so
                            // 90000 s shows 25:00:00.
                            new CountDownTimer(gtdiff, 1000) {
                                public void onTick(long ms) {
                                    try {
                                        long seconds = ms / 1000;
                                        long hours = seconds / 3600;
                                        long minutes = (seconds % 3600) / 60;
                                        long sec = seconds % 60;
                                        String timerText = String.format("%02d:%02d:%02d", hours, minutes, sec);
                                        TextView gi = view.findViewById(R.id.gi);
                                        gi.setText(timerText);
                                    } catch (Exception e) {
                                        //do no thing
                                    }
                                }
                                public void onFinish() {
                                    // At zero the profile reloads so the new state comes from the
                                    // server.
                                    update();
                                }
                            }.start();
                        } else {
                            // Read from preferences with "0" as default; Long.parseLong throws on
                            // non-numeric text, which ends the load in retry.
                            final String gic = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("gic", "0");
                            // With zero or no amount the row stays visible but has no tap action.
                            if (!Util.isNull(gic) && Long.parseLong(gic) > 0) {
                                gi.setText("+" + gic);
                                gip.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        final RelativeLayout gip = view.findViewById(R.id.gip);
                                        // Disabled during the database call so a second tap cannot
                                        // credit twice; re-enabled afterwards whatever the result.
                                        gip.setEnabled(false);
                                        final TextView gi = view.findViewById(R.id.gi);
                                        try {
                                            String git = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("git", "0");
                                            // "1" reloads the profile, "2" starts MainActivity,
                                            // any other result shows retry text on the row.
                                            String addGiftResult = new DBHelper(getContext()).addGiftCoin(userCode, gic, git);
                                            switch (addGiftResult) {
                                                case "1":
                                                    update();
                                                    break;
                                                case "2":
                                                    Intent intent = new Intent(getContext(), MainActivity.class);
                                                    startActivity(intent);
                                                    break;
                                                default:
                                                    gi.setText(getResources().getString(R.string.retry));
                                                    break;
                                            }
                                        } catch (Exception e) {
                                            gi.setText(getResources().getString(R.string.retry));
                                        }
                                        gip.setEnabled(true);
                                    }
                                });
                            }
                        }
                        // Kept in a field because the ad listener's load callback shows this row.
                        watchAdvertise = view.findViewById(R.id.wap);
                        TextView wa = view.findViewById(R.id.wa);
                        wa.setTypeface(Tidesans, Typeface.BOLD);
                        long wt;
                        long n2;
                        try {
                            // Same parsing and raw-number fallback as the gift times, again
                            // measured against the server's "n".
                            wt = Util.parseDate(user.getString("wt"), "MMMM dd, yyyy HH:mm:ss").getTime();
                            n2 = Util.parseDate(user.getString("n"), "MMMM dd, yyyy HH:mm:ss").getTime();
                        } catch (Exception e) {
                            wt = user.getLong("wt");
                            n2 = user.getLong("n");
                        }
                        long wtdiff = wt - n2;
                        // During the wait the row is visible with a countdown and no tap action;
                        // otherwise it is made visible only once an ad has loaded.
                        if (wtdiff > 0) {
                            watchAdvertise.setOnClickListener(null);
                            watchAdvertise.setVisibility(View.VISIBLE);
                            new CountDownTimer(wtdiff, 1000) {
                                public void onTick(long ms) {
                                    try {
                                        long seconds = ms / 1000;
                                        long hours = seconds / 3600;
                                        long minutes = (seconds % 3600) / 60;
                                        long sec = seconds % 60;
                                        String timerText = String.format("%02d:%02d:%02d", hours, minutes, sec);
                                        TextView wa = view.findViewById(R.id.wa);
                                        wa.setText(timerText);
                                    } catch (Exception e) {
                                        //do no thing
                                    }
                                }
                                // At zero the profile reloads, which may then start an ad load.
                                public void onFinish() {
                                    update();
                                }
                            }.start();
                        } else {
                            final String wac = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("wac", "0");
                            if (!Util.isNull(wac) && Long.parseLong(wac) > 0) {
                                wa.setText("+" + wac);
                                // A tap shows the ad only if an instance exists; a failure shows
                                // the error toast.
                                watchAdvertise.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        try {
                                            if (rewardedVideoAd != null) {
                                                rewardedVideoAd.show();
                                            }
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                            View toastView = toast.getView();
                                            toastView.setBackgroundResource(R.drawable.toast);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    }
                                });
                                // The listener is set before loadAd so the load and reward events
                                // reach it.
                                rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getContext());
                                rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                                    public void onRewardedVideoAdClosed() {
                                        // Closing the ad reloads the profile, whether or not a
                                        // reward was credited.
                                        update();
                                    }

                                    public void onRewardedVideoAdFailedToLoad(int errorCode) {
                                    }

                                    public void onRewardedVideoAdLeftApplication() {
                                    }

                                    public void onRewardedVideoAdLoaded() {
                                        // The ad row appears only after an ad is ready to show.
                                        watchAdvertise.setVisibility(View.VISIBLE);
                                    }

                                    public void onRewardedVideoAdOpened() {
                                    }

                                    // The reward is credited through DBHelper with the stored
                                    // "wac" and "wat" values, using the same result codes as the
                                    // gift credit.
                                    public void onRewarded(RewardItem reward) {
                                        final TextView wa = view.findViewById(R.id.wa);
                                        try {
                                            String wat = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("wat", "0");
                                            String addWatchAdvertiseResult = new DBHelper(getContext()).addWatchAdvertiseCoin(userCode, wac, wat);
                                            switch (addWatchAdvertiseResult) {
                                                case "1":
                                                    update();
                                                    break;
                                                case "2":
                                                    Intent intent = new Intent(getContext(), MainActivity.class);
                                                    startActivity(intent);
                                                    break;
                                                default:
                                                    wa.setText(getResources().getString(R.string.retry));
                                                    break;
                                            }
                                        } catch (Exception e) {
                                            wa.setText(getResources().getString(R.string.retry));
                                        }
                                    }

                                    public void onRewardedVideoStarted() {
                                    }

                                    public void onRewardedVideoCompleted() {
                                    }
                                });
                                AdRequest adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.ad_app_id)).build();
                                // Loading runs asynchronously; its outcome arrives only through
                                // the listener above.
                                rewardedVideoAd.loadAd(getResources().getString(R.string.ad_rewardedVideo), adRequest);
                            }
                        }
                    }
                    // The friend count is shown on the own profile or when the server reported
                    // friendStatus "1"; it is tappable only for a count above zero.
                    if (user.getString("me").equals("1") || friendStatus.equals("1")) {
                        TextView frc = view.findViewById(R.id.frc);
                        frc.setText(user.getString("frc") + " " + getResources().getString(R.string.friends));
                        frc.setTypeface(Tidesans, Typeface.BOLD);
                        if (user.getInt("frc") > 0) {
                            frc.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        Bundle dataPass = new Bundle();
                                        dataPass.putString("uc", userCodeO);
                                        dataPass.putString("un", userName);
                                        FriendList nextFrag = new FriendList();
                                        nextFrag.setArguments(dataPass);
                                        // Opens the friend list with the stored code and name,
                                        // replacing this fragment and keeping it on the back
                                        // stack.
                                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, nextFrag).addToBackStack(null).commit();
                                    } catch (Exception e) {
                                        Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                        View toastView = toast.getView();
                                        toastView.setBackgroundResource(R.drawable.toast);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                            });
                        }
                        frc.setVisibility(View.VISIBLE);
                    }
                    final Button fr = view.findViewById(R.id.fr);
                    // "-2" hides the button; "-1" offers a request, "0" and "1" are shown without
                    // a tap action. Any other value leaves the text and listener as they were but
                    // still shows the button.
                    if (!friendStatus.equals("-2")) {
                        switch (friendStatus) {
                            case "-1":
                                fr.setText(getResources().getString(R.string.addAsFriend));
                                fr.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Disabled before anything else; re-enabled when offline
                                        // or on error here, otherwise by the Friend task when it
                                        // finishes.
                                        fr.setEnabled(false);
                                        try {
                                            if (!Network.isOnline(getContext())) {
                                                Toast toast = Toast.makeText(getContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                                                View toastView = toast.getView();
                                                toastView.setBackgroundResource(R.drawable.toast);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                                fr.setEnabled(true);
                                                return;
                                            }
                                            // Passes no dialog: with on "1" the Friend task never
                                            // dismisses one.
                                            Friend asyncFriend = new Friend("1", null);
                                            asyncFriend.execute();
                                        } catch (Exception e) {
                                            fr.setText(getResources().getString(R.string.retry));
                                            fr.setEnabled(true);
                                        }
                                    }
                                });
                                break;
                            case "0":
                                fr.setText(getResources().getString(R.string.requested));
                                fr.setOnClickListener(null);
                                break;
                            case "1":
                                fr.setText(getResources().getString(R.string.friend));
                                fr.setOnClickListener(null);
                                break;
                        }
                        fr.setTypeface(Tidesans, Typeface.BOLD);
                        // Re-enabled on every render so a reload always leaves the button usable.
                        fr.setEnabled(true);
                        fr.setVisibility(View.VISIBLE);
                    } else {
                        fr.setVisibility(View.GONE);
                    }
                    // Own profile gets the pack list button and, only when "ty" is 0, the connect
                    // button; other profiles get the challenge button instead.
                    if (user.getString("me").equals("1")) {
                        Button pl = view.findViewById(R.id.pl);
                        pl.setTypeface(Tidesans, Typeface.BOLD);
                        pl.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    PackListTab nextFrag= new PackListTab();
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, nextFrag).addToBackStack(null).commit();
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                    View toastView = toast.getView();
                                    toastView.setBackgroundResource(R.drawable.toast);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });
                        Button con = view.findViewById(R.id.con);
                        con.setTypeface(Tidesans, Typeface.BOLD);
                        if (user.getInt("ty") == 0) {
                            con.setOnClickListener(new View.OnClickListener(){
                                public void onClick(View v) {
                                    try {
                                        Intent intent = new Intent(getContext(), Connect.class);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                        View toastView = toast.getView();
                                        toastView.setBackgroundResource(R.drawable.toast);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                            });
                            con.setVisibility(View.VISIBLE);
                        } else {
                            con.setVisibility(View.GONE);
                        }
                    } else {
                        Button ch = view.findViewById(R.id.ch);
                        ch.setTypeface(Tidesans, Typeface.BOLD);
                        ch.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    Bundle dataPass = new Bundle();
                                    dataPass.putString("uc", userCodeO);
                                    // The challenge list receives the shown user's code as "uc".
                                    ChallengePackList nextFrag = new ChallengePackList();
                                    nextFrag.setArguments(dataPass);
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, nextFrag).addToBackStack(null).commit();
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                                    View toastView = toast.getView();
                                    toastView.setBackgroundResource(R.drawable.toast);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });
                        ch.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Panel for records that fail the check above; its button reloads.
                    RelativeLayout rl = view.findViewById(R.id.rll);
                    rl.setVisibility(View.VISIBLE);
                    Button pro = view.findViewById(R.id.pro);
                    pro.setTypeface(Tidesans, Typeface.BOLD);
                    pro.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            update();
                        }
                    });
                }
                // Reached only when rendering finished without an exception.
                retry.setVisibility(View.GONE);
            } catch (Exception e) {
                retry.setText(R.string.retry);
                retry.setVisibility(View.VISIBLE);
            }
            // Runs for both success and caught failure, so the spinner is hidden and update() can
            // run again.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }
    }

    /**
     * Sends one friend action for the shown user; "on" selects the action and "dialog" is
     * dismissed only for on "2".
     */
    private class Friend extends AsyncTask<String, String, String> {
        private String content = "";
        private String on;
        private DialogInterface dialog;
        public Friend(String on, DialogInterface dialog) {
            this.on = on;
            this.dialog = dialog;
        }
        @Override
        protected String doInBackground(String... p) {
            try {
                JSONArray dataRequest = new JSONArray();
                // Parameters go out in the order on, uc, uco; uco is the shown user's code
                // captured by the last load.
                dataRequest.put(dataRequest.length(), Network.addParameter("on", on));
                dataRequest.put(dataRequest.length(), Network.addParameter("uc", userCode));
                dataRequest.put(dataRequest.length(), Network.addParameter("uco", userCodeO));
                // Only a trimmed reply of exactly "1" counts as success; an exception leaves
                // content empty, which shows retry.
                content = Network.get(getContext(), "http://203.0.113.10/android08/friend.jsp", dataRequest).trim();
                return "1";
            } catch (Exception e) {
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Looked up before the try so the catch and the final re-enable can use it.
            final Button fr = view.findViewById(R.id.fr);
            try {
                if (isCancelled()) {
                    return;
                }
                if (content.equals("1")) {
                    // Success with on "1" shows the requested text, any other action shows
                    // unfriended; the listener is removed so it cannot be sent again.
                    fr.setText(getResources().getString(on.equals("1") ? R.string.requested : R.string.unfriended));
                    fr.setOnClickListener(null);
                } else {
                    fr.setText(getResources().getString(R.string.retry));
                }
            } catch (Exception e) {
                fr.setText(getResources().getString(R.string.retry));
            }
            // Always re-enabled, undoing the disable done by the click handler.
            fr.setEnabled(true);
            // Only the "2" action closes the dialog handed to the constructor.
            if (on.equals("2")) {
                dialog.dismiss();
            }
        }
    }
}
