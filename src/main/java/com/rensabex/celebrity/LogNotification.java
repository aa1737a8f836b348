/*
 * Service that does one check for new logs each time it is started and posts a system notification
 * for every entry the server returns. onStartCommand starts the task; doInBackground sends on=2
 * with the user code and the stored "lo_cr" time. onPostExecute parses the entries, posts
 * notifications, stores the last entry's cr as the new "lo_cr" and stops the service. No request
 * is sent until "lo_cr" has been stored, which LogList does when its first page holds a newer log.
 */
package com.rensabex.celebrity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogNotification extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // execute is called here on the main thread, as AsyncTask requires. The work finishes
            // later in onPostExecute.
            new AsyncData().execute();
        }
        catch(Exception ex)
        {

        }

        // Returns Service's default start mode. The service stays alive until onPostExecute calls
        // stopSelf.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class AsyncData extends AsyncTask<String, String, String>
    {
        /**
         * content stays "" unless a response arrives, so onPostExecute posts nothing when offline
         * or when "lo_cr" is unset.
         */
        private String content = "", userCode, logCreated;

        @Override
        protected String doInBackground(String... strings)
        {
            try
            {
                //network
                if(Network.isOnline(getApplicationContext()))
                {
                    userCode = getSharedPreferences("tocoopcelebrity", MODE_PRIVATE).getString("uc", null);
                    //created time of the last notified log
                    logCreated = getSharedPreferences("tocoopcelebrity", MODE_PRIVATE).getString("lo_cr", null);
                    // With no stored "lo_cr", no request is sent and content stays empty.
                    if(Util.isNull(logCreated) == false)
                    {
                        //request
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(jsonArray.length(), Network.addParameter("on", "2"));
                        jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                        jsonArray.put(jsonArray.length(), Network.addParameter("cr", logCreated));
                        content = Network.get(getApplicationContext(), "http://203.0.113.10/android08/log.jsp", jsonArray).trim();
                    }
                }

                return "1";
            }
            catch(Exception ex)
            {
                // The result is not used; onPostExecute depends only on content.
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String data)
        {
            try
            {
                // An empty or "0" response posts no notifications.
                if(Util.isNull(content) == false && content.equals("0") == false)
                {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    JSONArray jsonArray = new JSONArray(content);
                    JSONObject jsonObject;
                    int i;
                    for(i = 0;i < jsonArray.length();i++)
                    {
                        jsonObject = jsonArray.getJSONObject(i);

                        Intent intent = new Intent(LogNotification.this, Drawer.class);

                        // The notification id is the index within this response. Example: a run
                        // posting 3 entries uses ids 0 to 2; a later run posting 1 entry replaces
                        // id 0 and leaves ids 1 and 2 showing.
                        notificationManager.notify(i, new NotificationCompat.Builder(LogNotification.this)
                                .setAutoCancel(true)
                                .setDefaults(NotificationCompat.DEFAULT_ALL)
                                .setContentIntent(PendingIntent.getActivity(LogNotification.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                                .setWhen(System.currentTimeMillis())
                                .setSmallIcon(R.drawable.rensabex_v1)
                                .setTicker(getResources().getString(R.string.app_name) + " - " + jsonObject.getString("tyt"))
                                .setContentTitle(getResources().getString(R.string.app_name) + " - " + jsonObject.getString("tyt"))
                                .setContentText(jsonObject.getString("bo"))
                                .build());

                        //remember the last notified log
                        if(i == (jsonArray.length() - 1))
                        {
                            // Only the last entry's cr is stored, so the next check sends that
                            // time. If parsing fails partway, the notifications already posted
                            // stay and "lo_cr" is left unchanged.
                            getSharedPreferences("tocoopcelebrity", MODE_PRIVATE).edit().putString("lo_cr", jsonObject.getString("cr")).commit();
                        }
                    }
                }
            }
            catch(Exception ex)
            {
            }
            //one check a start: the service ends with it
            stopSelf();
        }
    }
}
