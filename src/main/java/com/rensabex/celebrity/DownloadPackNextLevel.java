/*
 * Started service that, for the level passed in the "le" extra, fetches one pack's items and
 * images and stores them through DBHelper. onStartCommand hands the level to an AsyncData task.
 * Its doInBackground calls update() up to three times until it returns "1", and onPostExecute
 * stops the service. update() picks a pack code from the level and checks the stored pack and
 * level info. It then loads item data from a raw resource for level 1 or from the network
 * otherwise, saves every image, and only then adds the items.
 */
package com.rensabex.celebrity;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadPackNextLevel extends Service {

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The level is read as a string from the "le" extra, and the work runs off the main thread in
     * AsyncData.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Bundle bundle = intent.getExtras();
            new AsyncData(bundle.getString("le")).execute();
        } catch (Exception e) {
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private class AsyncData extends AsyncTask<String, String, String> {

        private String level = "";

        public AsyncData(String level) {
            this.level = level;
        }

        @Override
        protected String doInBackground(String... params) {
            // update() turns every failure into "0" rather than throwing, so this loop retries up
            // to three times and stops early on the first "1".
            for (int i = 0; i < 3; i++) {
                try {
                    if (update().equals("1"))
                        break;
                } catch (Exception e) {
                    return "0";
                }
            }

            return "1";
        }

        // one download a start: the service ends with it
        @Override
        protected void onPostExecute(String result) {
            stopSelf();
        }

        /**
         * Returns "1" when the pack already holds enough items or when the download and save both
         * succeed, and "0" otherwise; every exception ends as "0".
         */
        private String update() {
            try {

                String packCode = "";

                // Level 1 uses a fixed pack code; other levels look the code up in the "pcs" JSON
                // array stored in preferences.
                if (level.equals("1")) {
                    packCode = "713931";
                } else {
                    JSONArray pcs = new JSONArray(getSharedPreferences("tocoopcelebrity", MODE_PRIVATE).getString("pcs", "[]"));
                    // Integer arithmetic gives (level-1)/500*20 plus (level-1)%20: level 2 gives
                    // 0+1=1, level 21 gives 0+0=0, level 501 gives 20+0=20. An index past the
                    // array's end leaves packCode empty.
                    int packIndex = (Integer.parseInt(level) - 1) / 500 * 20 + ((Integer.parseInt(level) - 1) % 20);

                    if (packIndex < pcs.length())
                        packCode = pcs.getString(packIndex);
                }

                JSONObject pack = new DBHelper(DownloadPackNextLevel.this.getApplicationContext()).getPack(packCode);

                // Without a stored pack holding "pc", nothing is downloaded and the method falls
                // through to the final "0".
                if(pack != null && pack.has("pc")) {

                    JSONObject levelInfo = new DBHelper(DownloadPackNextLevel.this.getApplicationContext()).getLevelInfo(Integer.toString(DBHelper.matchTypeLevel), level, "");

                    if (levelInfo != null && levelInfo.getInt("co") <= pack.getInt("co")) {

                        // Returns success without downloading when the pack's "lco" already
                        // reaches the level's "cora" or the pack's own "co".
                        if (pack.getInt("lco") >= levelInfo.getInt("cora") || pack.getInt("lco") >= pack.getInt("co"))
                            return "1";

                        String data = "";

                        // Level 1 needs no network, because its data and images come from bundled
                        // raw resources.
                        if (level.equals("1")) {
                            data = Util.readFromRaw(DownloadPackNextLevel.this.getApplicationContext(), R.raw.data_713931);
                        } else {

                            if (!Network.isOnline(DownloadPackNextLevel.this.getApplicationContext()))
                                return "0";

                            String userCode = getSharedPreferences("tocoopcelebrity", MODE_PRIVATE).getString("uc", null);

                            JSONArray parameters = new JSONArray();
                            parameters.put(parameters.length(), Network.addParameter("on", "3"));
                            parameters.put(parameters.length(), Network.addParameter("uc", userCode));
                            parameters.put(parameters.length(), Network.addParameter("pc", packCode));
                            // The level's "cora" value is sent under the "co" parameter.
                            parameters.put(parameters.length(), Network.addParameter("co", levelInfo.getString("cora")));

                            data = Network.get(DownloadPackNextLevel.this.getApplicationContext(), "http://203.0.113.10/android08/pack.jsp", parameters).trim();

                        }

                        if (Util.isNull(data) || data.equals("0"))
                            return "0";

                        JSONArray items = new JSONArray(data);
                        // Counts saved items starting from -1; with 5 items all saved it ends at
                        // 4, which equals length-1. An empty array leaves it at -1, which also
                        // matches, so empty data still reaches addPackItems.
                        int lastSavedIndex = -1;

                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            boolean saved = false;

                            // each image gets up to three attempts
                            for (int a = 0; a < 3; a++) {
                                if (level.equals("1")) {
                                    // The raw image is found by the resource name "ic_" plus the
                                    // item's "ic" value.
                                    if (Util.saveImageFromRaw(DownloadPackNextLevel.this.getApplicationContext(), "ic", item.getString("ic"), item.getString("im"),
                                            getResources().getIdentifier("ic_" + item.getString("ic"),
                                                    "raw", DownloadPackNextLevel.this.getApplicationContext().getPackageName())).equals("1")) {
                                        saved = true;
                                        break;
                                    }
                                } else {
                                    if (Util.saveImage(DownloadPackNextLevel.this.getApplicationContext(),
                                            "ic", item.getString("ic"), item.getString("im"), "0").equals("1")) {
                                        saved = true;
                                        break;
                                    }
                                }
                            }

                            // Stops at the first item whose three attempts all failed, so later
                            // items are not tried and the check below returns "0".
                            if (!saved)
                                break;

                            lastSavedIndex++;
                        }

                        if (lastSavedIndex != items.length() - 1)
                            return "0";

                        // Items are stored only after every image has been saved.
                        String resultPack = new DBHelper(DownloadPackNextLevel.this.getApplicationContext()).addPackItems(packCode, items);

                        if (!resultPack.equals("1"))
                            return "0";

                        return "1";
                    }
                }

            } catch (Exception e) {
                return "0";
            }

            // Reached when the pack is missing or lacks "pc", or when the level info is null or
            // its "co" exceeds the pack's.
            return "0";
        }

    }

}
