/*
 * Shows a dialog where the user picks a stake for a challenge match against another user on one
 * pack and level, and starts that match once the pack and its items are available locally.
 * onViewCreated reads the stored user code and the arguments, wires the views, then calls update.
 * update runs 100 ms later on the main thread and reads the user, the pack and the level info from
 * DBHelper. It then either fetches the pack record (GetPack), downloads the pack's items
 * (DownloadPack), or shows the cost and prize rows and enables Start. Both tasks lead back into
 * update, and Start passes the chosen stake to DBHelper.addMatch and acts on the returned code.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengeMatchDialogFragment extends DialogFragment {
    // Variables
    private View view;
    private CircularProgressBar circularProgressBar;
    /**
     * Non-null from the start of an item download until its onPostExecute runs. Cancel uses it to
     * stop the download instead of closing the dialog, and update uses it to avoid starting a
     * second download.
     */
    private DownloadPack downloadPack = null;
    private RelativeLayout costRelativeLayout, prizeRelativeLayout, progressBarRelativeLayout;
    private Spinner cost;
    private TextView prize, progressBarText;
    private AVLoadingIndicatorView progressBar;
    private Button retry, start;
    private JSONObject pack;
    /**
     * userCode is the current user from shared preferences. userCodeO, packCode and level come
     * from the dialog arguments under the keys uc, pc and le.
     */
    private String userCode, userCodeO, packCode, level;
    /**
     * Set while an update check is waiting on the handler. Further update calls do nothing until
     * the check clears it, so the onResume call that follows onViewCreated does nothing while the
     * first check is still pending.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.challenge_match_add, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        try {
            userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
            Bundle bundle = getArguments();
            packCode = bundle.getString("pc");
            level = bundle.getString("le");
            userCodeO = bundle.getString("uc");
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
            Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");

            // Account text
            TextView accountText = view.findViewById(R.id.ma_act);
            accountText.setTypeface(typeFace);

            // Cost
            costRelativeLayout = view.findViewById(R.id.ma_cop);
            TextView costText = view.findViewById(R.id.ma_cot);
            costText.setTypeface(typeFace);
            // The stake choices offered. The spinner shows them as strings, and the prize handler
            // parses the selected one as a long.
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(0, "50");
            arrayList.add(1, "100");
            arrayList.add(2, "200");
            arrayList.add(3, "500");
            arrayList.add(4, "1000");
            arrayList.add(5, "2000");
            arrayList.add(6, "5000");
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, arrayList);
            cost = view.findViewById(R.id.ma_co);
            cost.setAdapter(arrayAdapter);
            cost.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // The prize is twice the stake: selecting 500 shows 1000. Parsing as a long
                    // keeps the doubled value exact for every listed stake.
                    String prizeCoins = Long.toString(Long.parseLong(cost.getSelectedItem().toString()) * 2);
                    prize.setText(prizeCoins);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // Prize
            prizeRelativeLayout = view.findViewById(R.id.ma_prp);
            TextView prizeText = view.findViewById(R.id.ma_prt);
            prizeText.setTypeface(typeFace);
            prize = view.findViewById(R.id.ma_pr);
            prize.setTypeface(typeFace);

            // Progressbar
            progressBarRelativeLayout = view.findViewById(R.id.ma_pbp);
            circularProgressBar = view.findViewById(R.id.ma_cpb);
            progressBarText = view.findViewById(R.id.ma_pbt);

            // Cancel
            Button cancel = view.findViewById(R.id.ma_ca);
            cancel.setTypeface(typeFace, Typeface.BOLD);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // While items are downloading, Cancel stops the task, and the task's
                    // onCancelled then closes the dialog. Otherwise Cancel closes the dialog
                    // directly.
                    if (downloadPack != null)
                        downloadPack.cancel(true);
                    else
                        dismiss();
                }
            });

            // Start
            start = view.findViewById(R.id.ma_sg);
            // Start stays disabled until update, or a finished download, shows the cost and prize
            // rows.
            start.setEnabled(false);
            start.setTypeface(typeFace, Typeface.BOLD);
            start.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Disabled during the call so a second tap cannot add a second match. It is
                    // enabled again at the end whatever the outcome.
                    start.setEnabled(false);
                    try {
                        // addMatch gets the stake as a trimmed string and returns a code. 0 offers
                        // a retry, 2 opens MainActivity and closes the dialog, 3 opens CoinList
                        // with the challenge type, and any other value is used as the new match
                        // code.
                        String matchCode = new DBHelper(getContext()).addMatch(userCode, Integer.toString(DBHelper.matchTypeChallenge), packCode, level, userCodeO, cost.getSelectedItem().toString().trim());
                        switch (matchCode) {
                            case "0":
                                start.setText(getResources().getString(R.string.retry));
                                break;
                            case "2":
                                Intent intent = new Intent(getContext(), MainActivity.class);
                                startActivity(intent);
                                dismiss();
                                break;
                            case "3":
                                intent = new Intent(getContext(), CoinList.class);
                                intent.putExtra("ty", Integer.toString(DBHelper.matchTypeChallenge));
                                startActivity(intent);
                                break;
                            default:
                                Bundle bundle = new Bundle();
                                bundle.putString("mc", matchCode);
                                Match match = new Match();
                                match.setArguments(bundle);
                                // The match screen replaces the content of R.id.fl and is added to
                                // the back stack under Match, so Back leaves it.
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, match).addToBackStack("Match").commit();
                                dismiss();
                                break;
                        }
                    } catch (Exception e) {
                        start.setText(getResources().getString(R.string.retry));
                    }
                    start.setEnabled(true);
                }
            });

            // Progressbar
            progressBar = view.findViewById(R.id.ma_pb);

            // Retry
            retry = view.findViewById(R.id.ma_re);
            retry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    update();
                }
            });

            // Update
            update();
        } catch (Exception e) {
            // Any failure while reading the arguments or wiring the views, for example when there
            // are no arguments, shows a centred error toast and closes the dialog.
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            dismiss();
        }
    }

    public void onResume() {
        super.onResume();
        // Rechecks the user, pack and level each time the dialog comes back to the front, for
        // example after CoinList.
        update();
    }

    private void update() {
        if (!loading) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            // The check runs on the main thread after 100 ms, so it can change views directly. The
            // DBHelper reads also happen on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
                        JSONObject user = new DBHelper(getContext()).getUser(userCode);
                        // A missing user, or one without uc, closes the dialog with no message.
                        if (user != null && user.has("uc")) {
                            // Coins
                            TextView userCoins = view.findViewById(R.id.ma_ac);
                            userCoins.setText(Util.format(user.getLong("co")));
                            userCoins.setTypeface(typeFace, Typeface.BOLD);

                            // Pack
                            pack = new DBHelper(getContext()).getPack(packCode);
                            if (pack == null || !pack.has("pc")) {
                                if (Network.isOnline(getContext())) {
                                    retry.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.VISIBLE);
                                    // loading is cleared before GetPack starts so that its
                                    // onPostExecute can call update again. The early return skips
                                    // the shared tail that would hide the progress bar.
                                    loading = false;
                                    new GetPack().execute();
                                    // Keep the progress bar visible while the pack is fetched
                                    return;
                                } else {
                                    retry.setText(R.string.errorNetwork);
                                    retry.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    loading = false;
                                }
                            } else {
                                // Level Info
                                JSONObject levelInfo = new DBHelper(getContext()).getLevelInfo(Integer.toString(DBHelper.matchTypeChallenge), level, user.getString("le"));
                                if (levelInfo != null) {
                                    // When the level's co is greater than the pack's co, only
                                    // Retry is shown and the pack panel stays hidden.
                                    if (levelInfo.getInt("co") > pack.getInt("co")) {
                                        retry.setText(R.string.retry);
                                        retry.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        loading = false;
                                    } else {
                                        // Items are downloaded when the pack's lco is below the
                                        // level's cora (or cora is 0) and lco is also below the
                                        // pack's co. Example: lco 10, cora 20, co 40 starts a
                                        // download. lco 40, cora 0, co 40 does not, because lco is
                                        // not below co.
                                        if ((pack.getInt("lco") < levelInfo.getInt("cora") || levelInfo.getInt("cora") == 0) && pack.getInt("lco") < pack.getInt("co")) {
                                            if (Network.isOnline(getContext())) {
                                                // A download still running when the dialog resumes is left to finish.
                                                if (downloadPack == null) {
                                                    // The level's cora is passed as the count range and
                                                    // is sent in the request as co.
                                                    downloadPack = new DownloadPack(packCode, levelInfo.getString("cora"));
                                                    downloadPack.execute(new String[0]);
                                                }
                                            } else {
                                                retry.setText(R.string.errorNetwork);
                                                retry.setVisibility(View.VISIBLE);
                                                progressBar.setVisibility(View.GONE);
                                                loading = false;
                                            }
                                        } else {
                                            // Nothing needs downloading, so the stake and prize
                                            // rows appear and Start becomes usable.
                                            costRelativeLayout.setVisibility(View.VISIBLE);
                                            prizeRelativeLayout.setVisibility(View.VISIBLE);
                                            start.setEnabled(true);
                                        }

                                        // Name
                                        TextView name = view.findViewById(R.id.ma_na);
                                        name.setText(pack.getString("na"));
                                        name.setTypeface(typeFace);

                                        // Image
                                        ImageView imageView = view.findViewById(R.id.ma_im);
                                        Util.viewImage250(getContext(), "pc", pack.getString("pc"), pack.getString("im"), imageView);

                                        // Show
                                        view.findViewById(R.id.ma_rl).setVisibility(View.VISIBLE);
                                        retry.setVisibility(View.GONE);
                                    }
                                } else {
                                    retry.setText(R.string.retry);
                                    retry.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    loading = false;
                                }
                            }
                        } else {
                            dismiss();
                            return;
                        }
                    } catch (Exception e) {
                        // Any exception in the check, including one from DBHelper or a missing
                        // JSON key, leaves Retry visible. The shared tail below then hides the
                        // spinner and clears loading.
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            }, 100);
        }
    }

    private class DownloadPack extends AsyncTask<String, Integer, String> {
        /**
         * count starts at -1 and is pre-incremented for each saved item, so after the last of
         * totalCount items it equals totalCount - 1. With 4 items, progress reads 0, 25, 50, 75.
         */
        private int count = -1, totalCount;
        private String packCode, countRange;

        public DownloadPack(String packCode, String countRange) {
            this.packCode = packCode;
            this.countRange = countRange;
        }

        protected void onPreExecute() {
            // The ring starts at 1 and keeps that value until the first item reports progress.
            circularProgressBar.setProgress(1);
            progressBarText.setText(getResources().getString(R.string.loadingWait));
            progressBarRelativeLayout.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... params) {
            try {
                if (Network.isOnline(getContext())) {
                    JSONArray parameters = new JSONArray();
                    parameters.put(parameters.length(), Network.addParameter("on", "3"));
                    parameters.put(parameters.length(), Network.addParameter("uc", userCode));
                    parameters.put(parameters.length(), Network.addParameter("pc", packCode));
                    parameters.put(parameters.length(), Network.addParameter("co", countRange));
                    // The request sends on 3 with the user, the pack and the count range. An empty
                    // reply or 0 cancels the task, which then closes the dialog.
                    String packItems = Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp", parameters).trim();
                    if (Util.isNull(packItems) || packItems.equals("0"))
                        cancel(true);
                    else {
                        JSONArray jsonArray = new JSONArray(packItems);
                        totalCount = jsonArray.length();
                        for (int i = 0; i < totalCount; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Try saving the image up to three times
                            int loopCount = 0;
                            // Each image is tried up to three times. The third failure cancels the
                            // task and leaves the retry loop, and the isCancelled check below then
                            // stops the item loop.
                            while (!Util.saveImage(getContext(), "ic", jsonObject.getString("ic"), jsonObject.getString("im"), "0").equals("1")) {
                                loopCount++;
                                if (loopCount == 3)
                                    cancel(true);
                                if (loopCount >= 3)
                                    break;
                            }

                            if (isCancelled())
                                break;
                            else {
                                publishProgress(++count * 100 / totalCount);
                            }
                        }

                        // Items are stored only when the loop ran to the end, because after a
                        // break count is below totalCount - 1. For an empty array, count stays -1
                        // and equals totalCount - 1, so addPackItems gets the empty list. A result
                        // other than 1 cancels the task.
                        if (count == totalCount - 1) {
                            if (!new DBHelper(getContext()).addPackItems(packCode, jsonArray).equals("1"))
                                cancel(true);
                        }
                    }
                } else
                    cancel(true);
            } catch (Exception ignored) {
                // An exception cancels the task. AsyncTask then runs onCancelled instead of
                // onPostExecute, so the dialog closes.
                cancel(true);
                return "0";
            }
            return "1";
        }

        protected void onProgressUpdate(Integer... values) {
            // values[0] is the percentage computed from count and totalCount in doInBackground.
            circularProgressBar.setProgress(values[0]);
            progressBarText.setText(getResources().getString(R.string.loading));
        }

        protected void onCancelled() {
            // Runs in place of onPostExecute after any cancel, whether from the Cancel button, a
            // bad reply, a failed image or a failed store, and closes the dialog.
            dismiss();
        }

        protected void onPostExecute(String result) {
            // Clearing downloadPack lets Cancel close the dialog again and lets update start
            // another download if one is needed. update then re-reads the pack and level, so the
            // download condition is checked against the stored data.
            downloadPack = null;
            progressBarRelativeLayout.setVisibility(View.GONE);
            costRelativeLayout.setVisibility(View.VISIBLE);
            prizeRelativeLayout.setVisibility(View.VISIBLE);
            start.setEnabled(true);
            update();
        }
    }

    private class GetPack extends AsyncTask<String, String, String> {
        /**
         * Holds the trimmed reply. onPostExecute reads this instead of the result string, so a
         * failed request leaves it empty and leads to Retry.
         */
        String content = "";

        protected String doInBackground(String... params) {
            try {
                JSONArray parameters = new JSONArray();
                // The request sends on 2 with the user and the pack to get the single pack record.
                parameters.put(parameters.length(), Network.addParameter("on", "2"));
                parameters.put(parameters.length(), Network.addParameter("uc", userCode));
                parameters.put(parameters.length(), Network.addParameter("pc", packCode));
                content = Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp", parameters).trim();
            } catch (Exception ignored) {
                return "0";
            }
            return "1";
        }

        protected void onPostExecute(String result) {
            try {
                if (Util.isNull(content) || content.equals("0")) {
                    retry.setText(R.string.retry);
                    retry.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                } else {
                    // The reply is parsed as one pack object and stored through addPacks inside a
                    // one-element array. If that returns 1, update runs again and now finds the
                    // pack locally.
                    pack = new JSONObject(content);
                    if (new DBHelper(getContext()).addPacks(new JSONArray().put(0, pack)).equals("1"))
                        update();
                    else {
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            } catch (Exception e) {
                // Bad JSON or a DBHelper failure ends the same way as an empty reply: Retry is
                // shown and loading is cleared so that Retry can call update again.
                retry.setText(R.string.retry);
                retry.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loading = false;
            }
        }
    }
}
