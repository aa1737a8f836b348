/*
 * Shows a dialog for starting a level match and only enables its start button once the pack and
 * enough of its items are stored locally. update() does most of the work: it runs from
 * onViewCreated, onResume, the retry button and the end of each background task. When the pack
 * code list is missing it runs ListPackCodes, when the pack is missing it runs GetPack, and when
 * too few items are stored it runs DownloadPack; each task calls update() again when it succeeds.
 * The loading flag and the downloadPack field are shared state that stop these steps from
 * overlapping. Pressing start records a match through DBHelper and opens a screen chosen by the
 * returned code.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * LEVEL MATCH-ADD DIALOG
 * In this level match info is displayed.
 *
 * If pack info is not found in local database, it will call web service
 * to get pack info and save pack info in local database.
 *
 * If pack items are not found in local database, it will DOWNLOAD PACK ITEMS from web service
 * and save item images in local files and pack items in local database.
 *
 * START button click to START GAME.
 */

public class LevelMatchDialogFragment extends DialogFragment {
    /**
     * Read from the "uc" preference in onViewCreated and sent with every network request and
     * database lookup.
     */
    private String userCode;
    /**
     * Empty when the arguments carry no "pc"; update() then picks a code from the stored "pcs"
     * list using the level number.
     */
    private String packCode;
    /**
     * Kept as a string but parsed as an integer for the pack index and the next-level download, so
     * a value that is not a number ends in the error path.
     */
    private String level;
    /**
     * Set by update() from the database or by GetPack from the server response; update() reads its
     * "co", "lco", "na", "pc" and "im" fields.
     */
    private JSONObject pack;
    private AVLoadingIndicatorView progressBar;
    private RelativeLayout progressBarRelativeLayout;
    private RelativeLayout costRelativeLayout;
    private TextView progressBarText;
    private CircularProgressBar circularProgressBar;
    private TextView cost;
    private Button start;
    private Button retry;
    private View view;
    /**
     * Non-null only while a DownloadPack is running. The cancel button uses it to choose between
     * cancelling and dismissing, and update() uses it to avoid starting a second download.
     */
    private DownloadPack downloadPack = null;
    /**
     * True while an update() run is queued or in progress, so a second call made before the
     * delayed runnable finishes does nothing.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.level_match_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so the delayed runnable in update() can look up views after this method returns.
        this.view = view;
        try {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE);
            userCode = sharedPreferences.getString("uc", null);
            Bundle bundle = getArguments();
            // A missing "pc" key leaves packCode empty rather than null, so update() resolves it
            // from the level.
            if (bundle.containsKey("pc")) {
                packCode = bundle.getString("pc");
            } else {
                packCode = "";
            }
            level = bundle.getString("le");

            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

            Typeface tideTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");

            TextView justText = view.findViewById(R.id.ma_act);
            justText.setTypeface(tideTypeFace);

            costRelativeLayout = view.findViewById(R.id.ma_cop);
            justText = view.findViewById(R.id.ma_cot);
            justText.setTypeface(tideTypeFace);
            cost = view.findViewById(R.id.ma_co);
            // The cost shown here is also the amount that the start button passes to addMatch,
            // because that handler reads it back from this TextView.
            cost.setText(getEntranceCoin());
            cost.setTypeface(tideTypeFace);

            justText = view.findViewById(R.id.ma_let);
            justText.setTypeface(tideTypeFace);
            TextView text = view.findViewById(R.id.ma_le);
            text.setText(level);
            text.setTypeface(tideTypeFace, Typeface.BOLD);

            progressBarRelativeLayout = view.findViewById(R.id.ma_pbp);
            circularProgressBar = view.findViewById(R.id.ma_cpb);
            progressBarText = view.findViewById(R.id.ma_pbt);

            Button cancel = view.findViewById(R.id.ma_ca);
            cancel.setTypeface(tideTypeFace, Typeface.BOLD);
            // While a download runs, cancelling the task ends in onCancelled, which dismisses the
            // dialog; otherwise the dialog is dismissed directly.
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (downloadPack != null) {
                        downloadPack.cancel(true);
                    } else {
                        dismiss();
                    }
                }
            });
            start = view.findViewById(R.id.ma_sg);
            // Stays disabled until update() confirms enough items are stored or DownloadPack
            // finishes.
            start.setEnabled(false);
            start.setTypeface(tideTypeFace, Typeface.BOLD);
            start.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Disabled during the call so repeated taps cannot add several matches.
                    start.setEnabled(false);
                    try {
                        String result = new DBHelper(LevelMatchDialogFragment.this.getContext()).addMatch(userCode, Integer.toString(DBHelper.matchTypeLevel), packCode, level, "", cost.getText().toString().trim());
                        // addMatch returns a status code or a match code: "0" turns the button
                        // into a retry, "2" opens MainActivity, "3" opens CoinList for the level
                        // match type, and any other string is passed to the Match fragment as its
                        // "mc" argument.
                        switch (result) {
                            case "0":
                                start.setText(getResources().getString(R.string.retry));
                                break;
                            case "2":
                                Intent mainIntent = new Intent(getContext(), MainActivity.class);
                                startActivity(mainIntent);
                                dismiss();
                                break;
                            case "3":
                                Intent coinIntent = new Intent(getContext(), CoinList.class);
                                coinIntent.putExtra("ty", Integer.toString(DBHelper.matchTypeLevel));
                                startActivity(coinIntent);
                                break;
                            default:
                                Bundle bundle = new Bundle();
                                bundle.putString("mc", result);
                                Match match = new Match();
                                match.setArguments(bundle);
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fl, match).addToBackStack("Match").commit();
                                dismiss();
                                break;
                        }
                    } catch (Exception e) {
                        start.setText(getResources().getString(R.string.retry));
                    }
                    // Re-enabled on every path, including after the error and retry cases.
                    start.setEnabled(true);
                }
            });

            progressBar = view.findViewById(R.id.ma_pb);
            retry = view.findViewById(R.id.ma_re);
            retry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    update();
                }
            });
            // onResume also calls update() right after this, but the loading flag set here stops
            // that second call while this run's runnable is still pending.
            update();

            //download next level pack
            Intent intent = new Intent(getContext(), DownloadPackNextLevel.class);
            // Prefetches the following level's pack in a service, for example "le" = "8" when
            // level is "7".
            intent.putExtra("le", Integer.toString(Integer.parseInt(level) + 1));
            getContext().startService(intent);
        } catch (Exception e) {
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
        // Refreshes the coins and pack state each time the dialog returns to the foreground, for
        // example after CoinList.
        update();
    }

    /**
     * Work runs in a runnable posted 100 ms later on this thread's looper, with the progress bar
     * shown in the meantime. Each early exit hides the spinner, shows retry and clears loading,
     * except when it hands off to a task.
     */
    private void update() {
        if (!loading) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        final Typeface tideTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
                        final JSONObject json = new DBHelper(getContext()).getUser(userCode);
                        // If no user record with "uc" is found, the dialog is dismissed instead of
                        // showing an error.
                        if (json != null && json.has("uc")) {
                            TextView userCoins = view.findViewById(R.id.ma_ac);
                            userCoins.setText(Util.format(json.getLong("co")));
                            userCoins.setTypeface(tideTypeFace, Typeface.BOLD);
                            if (Util.isNull(packCode)) {
                                SharedPreferences sharedPreferences = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE);
                                JSONArray packCodes = new JSONArray(sharedPreferences.getString("pcs", "[]"));
                                // With no stored code list, ListPackCodes fetches one. loading is
                                // cleared first so the update() call made when that task ends is
                                // not ignored.
                                if (packCodes.length() == 0) {
                                    if(!Network.isOnline(getContext())){
                                        retry.setText(R.string.errorNetwork);
                                        retry.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        loading = false;
                                        return;
                                    }
                                    retry.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.VISIBLE);
                                    loading = false;
                                    new ListPackCodes().execute();
                                    return;
                                }
                                // Levels map to positions in the code list in blocks of 500 levels
                                // and cycles of 20. For example, level 25 gives (24/500)*20 +
                                // 24%20 = 4, and level 521 gives 20 + 0 = 20. An index past the
                                // end of the list leaves packCode unchanged.
                                int packIndex = ((Integer.parseInt(level) - 1) / 500) * 20
                                        + (Integer.parseInt(level) - 1) % 20;
                                if (packIndex < packCodes.length()) {
                                    packCode = packCodes.getString(packIndex);
                                }
                            }
                            pack = new DBHelper(getContext()).getPack(packCode);
                            // When the pack is not stored locally, GetPack fetches and saves it,
                            // then calls update() again, which will find it here.
                            if (pack == null || !pack.has("pc")) {
                                if(!Network.isOnline(getContext())){
                                    retry.setText(R.string.errorNetwork);
                                    retry.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    loading = false;
                                    return;
                                }
                                retry.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                loading = false;
                                new GetPack().execute();
                                return;
                            }
                            JSONObject levelInfo = new DBHelper(getContext()).getLevelInfo(Integer.toString(DBHelper.matchTypeLevel), level, "");
                            // Shows retry without downloading when there is no level info or when
                            // the level's "co" is above the pack's "co".
                            if (levelInfo == null || levelInfo.getInt("co") > pack.getInt("co")) {
                                retry.setText(R.string.retry);
                                retry.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                loading = false;
                                return;
                            }
                            // Start is allowed when level "1" has a nonzero "lco", or when "lco"
                            // reaches either the level's "cora" or the pack's "co". For example,
                            // lco 30 with cora 25 enables start; lco 10 with cora 25 and co 40
                            // downloads items instead.
                            if ((level.equals("1") && pack.getInt("lco") != 0)
                                    || pack.getInt("lco") >= levelInfo.getInt("cora")
                                    || pack.getInt("lco") >= pack.getInt("co")) {
                                costRelativeLayout.setVisibility(View.VISIBLE);
                                start.setEnabled(true);
                            } else {
                                if(!Network.isOnline(getContext())){
                                    retry.setText(R.string.errorNetwork);
                                    retry.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    loading = false;
                                    return;
                                }
                                // A download still running when the dialog resumes is left to finish.
                                if (downloadPack == null) {
                                    // The level's "cora" value is sent to the server as the "co"
                                    // parameter that limits which items are downloaded.
                                    downloadPack = new DownloadPack(packCode, levelInfo.getString("cora"));
                                    downloadPack.execute();
                                }
                            }
                            TextView name = view.findViewById(R.id.ma_na);
                            name.setText(pack.getString("na"));
                            name.setTypeface(tideTypeFace);
                            ImageView image = view.findViewById(R.id.ma_im);
                            // The pack name and image are filled in on both branches, including
                            // while a download is still running.
                            Util.viewImage250(getContext(), "pc", pack.getString("pc"), pack.getString("im"), image);
                            view.findViewById(R.id.ma_rl).setVisibility(View.VISIBLE);
                            retry.setVisibility(View.GONE);
                        } else {
                            dismiss();
                            return;
                        }
                    } catch (Exception e) {
                        // Any parse or lookup error here only offers retry; the code below then
                        // clears the spinner and the loading flag.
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
     * Fetches a single pack from the server and saves it through addPacks. A failed request leaves
     * content empty, so onPostExecute reaches the same retry path as a "0" reply.
     */
    private class GetPack extends AsyncTask<String, String, String>
    {
        private String content = "";

        @Override
        protected String doInBackground(String... params){
            try
            {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsonArray.length(), Network.addParameter("on", "2"));
                jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                jsonArray.put(jsonArray.length(), Network.addParameter("pc", packCode));
                content = Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp", jsonArray).trim();
                return "1";
            }
            catch (Exception e){
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String result){
            try{
                if (Util.isNull(content) || content.equals("0")) {
                    retry.setText(R.string.retry);
                    retry.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    return;
                }
                pack = new JSONObject(content);
                // Wraps the pack in a one-element array; only a "1" result counts as saved, and
                // update() then loads the pack from the database.
                result = new DBHelper(getContext()).addPacks(new JSONArray().put(0, pack));
                if(!result.equals("1")){
                    retry.setText(R.string.retry);
                    retry.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    return;
                }
                update();
            }
            catch (Exception e){
                retry.setText(R.string.retry);
                retry.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loading = false;
            }
        }
    }

    /**
     * Fetches the list of pack codes and stores the raw reply under "pcs". update() later parses
     * it as a JSONArray, so a reply that is not an array leads to the retry button there.
     */
    private class ListPackCodes extends AsyncTask<String, String, String>
    {
        private String content = "";

        @Override
        protected String doInBackground(String... params){
            try{
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsonArray.length(), Network.addParameter("on", "13"));
                jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                content = Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp", jsonArray).trim();
                return "1";
            }
            catch (Exception e){
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String response){
            try{
                if (Util.isNull(content) || content.equals("0")) {
                    retry.setText(R.string.retry);
                    retry.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    return;
                }
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("pcs", content);
                // commit() writes synchronously, so update() called on the next line reads the new
                // list.
                editor.commit();
                update();
            }
            catch (Exception e){
                retry.setText(R.string.retry);
                retry.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loading = false;
            }
        }
    }

    /**
     * Downloads a pack's items, saves each item image to a file, and then stores all items with
     * addPackItems. Every failure goes through cancel(true), so onCancelled dismisses the dialog
     * and onPostExecute does not run.
     */
    private class DownloadPack extends AsyncTask<String, Integer, String> {
        /**
         * Holds the index of the last saved item. Starting at -1 makes count == totalCount - 1
         * exactly when every item was saved; an empty item list also meets this with -1.
         */
        private int count = -1;
        private int totalCount;
        private String countRange;
        private String packCode;

        public DownloadPack(String packCode, String countRange) {
            this.packCode = packCode;
            this.countRange = countRange;
        }

        @Override
        protected void onPreExecute(){
            // Starts at 1 so the ring is visibly nonempty before the first item finishes.
            circularProgressBar.setProgress(1);
            progressBarText.setText(getResources().getString(R.string.loadingWait));
            progressBarRelativeLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                if(!Network.isOnline(getContext())){
                    cancel(true);
                    return "1";
                }
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsonArray.length(), Network.addParameter("on", "3"));
                jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                jsonArray.put(jsonArray.length(), Network.addParameter("pc", packCode));
                jsonArray.put(jsonArray.length(), Network.addParameter("co", countRange));
                String content = Network.get(getContext(), "http://203.0.113.10/android08/pack.jsp", jsonArray).trim();
                if (Util.isNull(content) || content.equals("0")) {
                    cancel(true);
                    return "1";
                }
                JSONArray items = new JSONArray(content);
                totalCount = items.length();
                // Progress is count * 100 / totalCount. With 40 items, the first saved image
                // reports 0 and the last reports 97, because count stops at 39.
                for (int i = 0; i < totalCount; i += 1) {
                    JSONObject json = items.getJSONObject(i);
                    int attempts = 0;
                    // try each image up to three times before giving up
                    while(true) {
                        String result = Util.saveImage(getContext(), "ic", json.getString("ic"), json.getString("im"), "0");
                        if (result.equals("1")) {
                            break;
                        }
                        attempts += 1;
                        if (attempts == 3) {
                            cancel(true);
                        }
                        if (attempts >= 3) {
                            break;
                        }
                    }
                    if (isCancelled()) {
                        break;
                    }
                    count++;
                    publishProgress(count * 100 / totalCount);
                }
                // Items are stored in the database only after every image is saved, so a partial
                // download leaves the database unchanged.
                if (count == totalCount - 1) {
                    String result = new DBHelper(getContext()).addPackItems(packCode, items);
                    if(!result.equals("1")){
                        cancel(true);
                    }
                }
                return "1";
            } catch (Exception e) {
                cancel(true);
                return "0";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values){
            circularProgressBar.setProgress(values[0]);
            progressBarText.setText(getResources().getString(R.string.loading));
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute whenever cancel(true) was called, both for a user
            // cancel and for a failed download, so either one closes the dialog.
            dismiss();
        }

        @Override
        protected void onPostExecute(String result){
            // Clearing this lets a later update() start a new download and makes the cancel button
            // dismiss directly again.
            downloadPack = null;
            progressBarRelativeLayout.setVisibility(View.GONE);
            costRelativeLayout.setVisibility(View.VISIBLE);
            start.setEnabled(true);
            // Rerunning update() refreshes the coins and rechecks "lco" against the newly stored
            // items.
            update();
        }
    }

    /**
     * Always returns a fixed "20", which is shown as the cost and, through the cost view, passed
     * to addMatch.
     */
    private static String getEntranceCoin() {
        return "20";
    }
}
