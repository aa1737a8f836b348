/*
 * Shows a dialog in which the player answers a match challenge. It reads the player code from
 * preferences and the challenge details from the arguments. update() then checks the player, the
 * pack and the level, using GetPack to fetch the pack record or DownloadPack to fetch its items
 * and images before start is enabled. Both tasks call update() again when they succeed, so
 * update() alone decides what the dialog shows. The loading flag keeps two update() passes from
 * overlapping, and downloadPack prevents a second download and tells the cancel button what to do.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengeResponseMatchDialogFragment extends DialogFragment {
    private View view;
    private String userCode;
    private String matchId;
    private String packCode;
    private String level;
    private String coin;
    private String packItems;
    private String count;
    private String itemTime;
    private String totalTime;
    private String option;
    /**
     * Set either by update() from the local store or by GetPack from the server reply, and read by
     * update() for the name, image and item counts.
     */
    private JSONObject pack;
    private CircularProgressBar circularProgressBar;
    private RelativeLayout costRelativeLayout;
    private RelativeLayout prizeRelativeLayout;
    private RelativeLayout progressBarRelativeLayout;
    private TextView progressBarText;
    private AVLoadingIndicatorView progressBar;
    private Button retry;
    private Button start;
    /**
     * Non-null only while a download task exists; onPostExecute resets it to null, and the cancel
     * button uses it to choose between cancelling the task and dismissing.
     */
    private DownloadPack downloadPack = null;
    /**
     * True from the start of an update() pass until that pass ends or hands over to GetPack;
     * update() calls made while it is set do nothing.
     */
    private boolean loading = false;

    public ChallengeResponseMatchDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.challenge_response_match_add, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        super.onViewCreated(v, state);
        view = v;

        try {
            // Read from the app's private preferences; update() uses it to look up the player, and
            // both tasks send it with each request.
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            // A missing argument bundle or a missing view throws inside this try, and the catch
            // below shows an error toast and closes the dialog.
            Bundle b = getArguments();
            matchId = b.getString("mid");
            packCode = b.getString("pc");
            level = b.getString("le");
            coin = b.getString("cov");
            packItems = b.getString("pis");
            count = b.getString("co");
            itemTime = b.getString("it");
            totalTime = b.getString("tt");
            option = b.getString("op");

            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

            Typeface tideSans500DudetteTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
            TextView ma_act = v.findViewById(R.id.ma_act);
            ma_act.setTypeface(tideSans500DudetteTypeface);
            costRelativeLayout = v.findViewById(R.id.ma_cop);
            TextView ma_cot = v.findViewById(R.id.ma_cot);
            ma_cot.setTypeface(tideSans500DudetteTypeface);
            TextView ma_co = v.findViewById(R.id.ma_co);
            ma_co.setText(coin);
            ma_co.setTypeface(tideSans500DudetteTypeface);
            prizeRelativeLayout = v.findViewById(R.id.ma_prp);
            TextView ma_prt = v.findViewById(R.id.ma_prt);
            ma_prt.setTypeface(tideSans500DudetteTypeface);
            TextView ma_pr = v.findViewById(R.id.ma_pr);
            // The prize shown is twice the stake, so a coin argument of 50 displays 100; parseLong
            // throws on a non-numeric value, which also ends in the error toast.
            long prize = Long.parseLong(coin) * 2;
            ma_pr.setText(Long.toString(prize));
            ma_pr.setTypeface(tideSans500DudetteTypeface);
            progressBarRelativeLayout = v.findViewById(R.id.ma_pbp);
            circularProgressBar = v.findViewById(R.id.ma_cpb);
            progressBarText = v.findViewById(R.id.ma_pbt);

            Button ma_ca = v.findViewById(R.id.ma_ca);
            ma_ca.setTypeface(tideSans500DudetteTypeface, Typeface.BOLD);
            ma_ca.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling a running download makes the task's onCancelled dismiss the
                    // dialog, so both branches end by closing it.
                    if (downloadPack != null) {
                        downloadPack.cancel(true);
                    } else {
                        dismiss();
                    }
                }
            });

            start = v.findViewById(R.id.ma_sg);
            // Stays disabled until update() finds all pack items stored locally or DownloadPack
            // finishes.
            start.setEnabled(false);
            start.setTypeface(tideSans500DudetteTypeface, Typeface.BOLD);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled while the response is recorded so a second tap cannot add it twice;
                    // it is enabled again after the switch, whatever the outcome.
                    start.setEnabled(false);

                    try {
                        String response = new DBHelper(getContext()).addMatchChallengeResponse(userCode, matchId,
                                packCode, level, coin, packItems, count, itemTime, totalTime, option);

                        // The result string chooses the route. "0" keeps the dialog open with a
                        // retry label, "2" returns to MainActivity, and "3" opens CoinList for the
                        // challenge match type without closing. Any other value is taken as a
                        // match code and passed to the Match fragment under "mc".
                        switch (response) {
                            case "0":
                                start.setText(getResources().getString(R.string.retry));
                                break;
                            case "2":
                                Intent mainActivity = new Intent(getContext(), MainActivity.class);
                                startActivity(mainActivity);
                                dismiss();
                                break;
                            case "3":
                                Intent coinList = new Intent(getContext(), CoinList.class);
                                coinList.putExtra("ty", Integer.toString(DBHelper.matchTypeChallenge));
                                startActivity(coinList);
                                break;
                            default:
                                Bundle bundle = new Bundle();
                                bundle.putString("mc", response);

                                Match match = new Match();
                                match.setArguments(bundle);

                                // Added to the back stack, so pressing back leaves the match and
                                // returns to what the fl container showed before.
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, match).addToBackStack("Match").commit();
                                dismiss();
                        }
                    } catch (Exception e) {
                        start.setText(getResources().getString(R.string.retry));
                    }

                    start.setEnabled(true);
                }
            });

            progressBar = v.findViewById(R.id.ma_pb);

            retry = v.findViewById(R.id.ma_re);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    update();
                }
            });

            // onResume calls update() right after this; while this first pass is still pending,
            // the loading flag turns that second call into a no-op.
            update();
        } catch (Exception e) {
            // The toast gets the app's toast background and is centred before the dialog closes.
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks the player and pack again whenever the dialog returns to the foreground, for
        // example after CoinList closes.
        update();
    }

    private void update() {
        if (!loading) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);

            // The work is posted on a main-thread Handler with a 100 ms delay. Each path that
            // leaves the dialog open clears loading, so the retry button and later calls can run
            // again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        TextView ma_na;
                        ImageView ma_im;
                        Typeface tideSans500DudetteTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
                        // A player record without "uc" counts as no player and closes the dialog.
                        JSONObject gamer = new DBHelper(getContext()).getUser(userCode);


                        if (gamer != null && gamer.has("uc")) {
                            TextView ma_ac = view.findViewById(R.id.ma_ac);
                            // Shows the player's current coin balance, formatted by Util.
                            ma_ac.setText(Util.format(gamer.getLong("co")));
                            ma_ac.setTypeface(tideSans500DudetteTypeface, Typeface.BOLD);

                            pack = new DBHelper(getContext()).getPack(packCode);

                            if (pack != null && pack.has("pc")) {
                                JSONObject levelRange = new DBHelper(getContext()).getLevelInfo(Integer.toString(DBHelper.matchTypeChallenge), level, gamer.getString("le"));

                                // Level info is looked up for the challenge match type, the
                                // challenge's level and the player's own level. The pack must hold
                                // at least the "co" count it returns: a required 10 passes against
                                // a pack "co" of 12 and fails against 8, which offers retry.
                                if (levelRange != null && levelRange.getInt("co") <= pack.getInt("co")) {
                                    // The challenge's items come from the challenger's pool, which may be larger than
                                    // this player's, so a pack not wholly stored is loaded whole (pool "0").
                                    if (pack.getInt("lco") < pack.getInt("co")) {
                                        // A pack with "co" 20 and "lco" 12 needs a download, which
                                        // only starts online; with "lco" 20 the else branch
                                        // enables start at once.
                                        if (Network.isOnline(getContext())) {
                                            // A download still running when the dialog resumes is left to finish.
                                            if (downloadPack == null) {
                                                downloadPack = new DownloadPack(packCode, "0");
                                                downloadPack.execute();
                                            }
                                        } else {
                                            // Offline, the network error is shown and the pass
                                            // ends without showing the pack details.
                                            retry.setText(R.string.errorNetwork);
                                            retry.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);
                                            loading = false;

                                            return;
                                        }
                                    } else {
                                        // Every item is stored already, so cost and prize become
                                        // visible and start can be pressed.
                                        costRelativeLayout.setVisibility(View.VISIBLE);
                                        prizeRelativeLayout.setVisibility(View.VISIBLE);
                                        start.setEnabled(true);
                                    }

                                    // Reached both while a download is running and after it, so
                                    // the pack name and image appear during loading as well.
                                    ma_na = view.findViewById(R.id.ma_na);
                                    ma_na.setText(pack.getString("na"));
                                    ma_na.setTypeface(tideSans500DudetteTypeface);
                                    ma_im = view.findViewById(R.id.ma_im);
                                    Util.viewImage250(getContext(), "pc", pack.getString("pc"), pack.getString("im"), ma_im);
                                    view.findViewById(R.id.ma_rl).setVisibility(View.VISIBLE);
                                    retry.setVisibility(View.GONE);
                                } else {
                                    // Either no level info was found or the pack is too small for
                                    // it; retry reruns the whole pass.
                                    retry.setText(R.string.retry);
                                    retry.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    loading = false;

                                    return;
                                }
                            } else {
                                // No usable local pack, so GetPack fetches it online, stores it
                                // and calls update() again.
                                if (Network.isOnline(getContext())) {
                                    retry.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.VISIBLE);
                                    // Cleared before GetPack starts because GetPack's success path
                                    // calls update(), which the guard would otherwise ignore;
                                    // GetPack's failure paths clear it again.
                                    loading = false;

                                    new GetPack().execute();
                                } else {
                                    retry.setText(R.string.errorNetwork);
                                    retry.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    loading = false;
                                }

                                return;
                            }
                        } else {
                            // With no stored player nothing can be shown, so the dialog closes.
                            dismiss();

                            return;
                        }
                    } catch (Exception e) {
                        // Any JSON or lookup error leaves a retry button; the lines below then
                        // hide the spinner and clear loading.
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                    }

                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            }, 100);
        }
    }

    /**
     * Downloads the pack's items, saves each item's image, then stores the item list through
     * DBHelper. Any failure cancels the task. A cancelled AsyncTask runs onCancelled instead of
     * onPostExecute, so a failure closes the dialog, while success enables start and reruns
     * update().
     */
    private class DownloadPack extends AsyncTask<String, Integer, String> {
        private String packCode;
        private String countRange;
        /**
         * Starts at -1 and goes up by one after each saved image, so it equals the index of the
         * last saved item; every item is saved exactly when it reaches totalCount - 1.
         */
        private int count = -1;
        private int totalCount;

        public DownloadPack(String pc, String cora) {
            packCode = pc;
            countRange = cora;
        }

        @Override
        protected void onPreExecute() {
            // Progress starts at a small non-zero value, and the wait text shows until the first
            // item is saved.
            circularProgressBar.setProgress(1);
            progressBarText.setText(getResources().getString(R.string.loadingWait));
            progressBarRelativeLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                if (Network.isOnline(getContext())) {
                    JSONArray jsonArrayParameters = new JSONArray();
                    jsonArrayParameters.put(jsonArrayParameters.length(), Network.addParameter("on", "3"));
                    jsonArrayParameters.put(jsonArrayParameters.length(), Network.addParameter("uc", userCode));
                    jsonArrayParameters.put(jsonArrayParameters.length(), Network.addParameter("pc", packCode));
                    jsonArrayParameters.put(jsonArrayParameters.length(), Network.addParameter("co", countRange));
                    // The request names the player, the pack and the count range given to the
                    // constructor; the reply is trimmed before it is checked.
                    String response = Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp", jsonArrayParameters).trim();

                    // A "0" reply is treated as no items and cancels the task.
                    if (!Util.isNull(response) && !response.equals("0")) {
                        JSONObject jsonObjectItem;
                        String result;
                        int attempts;
                        JSONArray jsonArrayItems = new JSONArray(response);
                        totalCount = jsonArrayItems.length();

                        for (int i = 0; i < totalCount; i++) {
                            jsonObjectItem = jsonArrayItems.getJSONObject(i);
                            attempts = 0;

                            // Up to three attempts per image; the task is cancelled after the third failure
                            do {
                                result = Util.saveImage(getContext(), "ic", jsonObjectItem.getString("ic"), jsonObjectItem.getString("im"), "0");

                                if (result.equals("1")) {
                                    break;
                                }

                                // Tracing a failing image: the first and second failures loop
                                // again, and the third sets attempts to 3, cancels the task and
                                // leaves the loop. The isCancelled check then stops the outer
                                // loop.
                                if (++attempts == 3) {
                                    cancel(true);
                                }
                            } while (attempts < 3);

                            // Also ends the loop when the cancel button has cancelled the task
                            // from the UI thread.
                            if (isCancelled()) {
                                break;
                            }

                            count++;
                            // Computes the percentage in integer arithmetic; with 4 items, the
                            // third saved one sets count to 2 and publishes 50.
                            publishProgress((count * 100) / totalCount);
                        }

                        // Items are written to the database only when no image failed. With an
                        // empty array count stays -1, which equals totalCount - 1, so an empty
                        // list still goes to addPackItems.
                        if (count == totalCount - 1) {
                            result = new DBHelper(getContext()).addPackItems(packCode, jsonArrayItems);

                            if (!result.equals("1")) {
                                cancel(true);
                            }
                        }
                    } else {
                        cancel(true);
                    }
                } else {
                    cancel(true);
                }

                // Returned even after cancel(true), but a cancelled task's result never reaches
                // onPostExecute.
                return "1";
            } catch (Exception e) {
                cancel(true);
            }

            return "0";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            circularProgressBar.setProgress(progress[0]);
            // After the first progress report, the text switches from the wait message to the
            // loading message.
            progressBarText.setText(getResources().getString(R.string.loading));
        }

        @Override
        protected void onCancelled() {
            // Any failure or user cancel ends here and closes the dialog.
            dismiss();
        }

        @Override
        protected void onPostExecute(String r) {
            // Cleared first so that the update() below sees no running download and, with all
            // items now stored, takes the path that enables start.
            downloadPack = null;
            progressBarRelativeLayout.setVisibility(View.GONE);
            costRelativeLayout.setVisibility(View.VISIBLE);
            prizeRelativeLayout.setVisibility(View.VISIBLE);
            start.setEnabled(true);
            update();
        }
    }

    /**
     * Fetches one pack's record from the server, stores it through DBHelper and reruns update(),
     * which then finds the pack locally.
     */
    private class GetPack extends AsyncTask<String, String, String> {
        private String content = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONArray jsonArrayParameters = new JSONArray();
                jsonArrayParameters.put(jsonArrayParameters.length(), Network.addParameter("on", "2"));
                jsonArrayParameters.put(jsonArrayParameters.length(), Network.addParameter("uc", userCode));
                jsonArrayParameters.put(jsonArrayParameters.length(), Network.addParameter("pc", packCode));
                // Kept in a field because onPostExecute reads it; the task's return value is not
                // used.
                content = Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp", jsonArrayParameters).trim();

                return "1";
            } catch (Exception e) {
            }

            return "0";
        }

        @Override
        protected void onPostExecute(String r) {
            try {
                // A "0" reply counts as no pack and shows retry.
                if (!Util.isNull(content) && !content.equals("0")) {
                    pack = new JSONObject(content);
                    // The pack is wrapped in a one-element array for addPacks; any result other
                    // than "1" shows retry instead of rerunning update().
                    String response = new DBHelper(getContext()).addPacks(new JSONArray().put(0, pack));

                    if (!response.equals("1")) {
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    } else {
                        update();
                    }
                } else {
                    retry.setText(R.string.retry);
                    retry.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            } catch (Exception e) {
                retry.setText(R.string.retry);
                retry.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loading = false;
            }
        }
    }
}
