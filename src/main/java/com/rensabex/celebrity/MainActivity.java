/*
 * Launch screen that either opens Drawer directly or first registers the device. update waits 500
 * ms, then opens Drawer if a user code is stored. Otherwise, when online, it runs AsyncData, which
 * sends a device id and stores the returned user code before opening Drawer with the extra "in"
 * set to "1". The loading flag, progress bar and retry button keep to one attempt at a time. Every
 * path that does not leave the screen ends by hiding the progress bar and clearing loading.
 */
package com.rensabex.celebrity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity {
    private AVLoadingIndicatorView progressBar;
    private Button retry;
    /**
     * Kept so that onDestroy can cancel a registration still in progress.
     */
    private AsyncData asyncData = null;
    /**
     * Set by update and cleared when an attempt ends without leaving the screen. Retry taps made
     * while it is set are ignored.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //set layout
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        try
        {
            //fullscreen/nostatusbar
            Window window = getWindow();
            if(window != null)
            {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            //find views
            progressBar = findViewById(R.id.pb);
            retry = findViewById(R.id.re);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    update();
                }
            });

            // The first attempt starts as soon as the views are wired.
            update();
        }
        catch(Exception ex)
        {
            // A setup failure only shows this toast. If the retry listener was not set by then, no
            // attempt is started.
            Toast toast = Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(asyncData != null)
        {
            asyncData.cancel(true);
        }
    }

    private void update()
    {
        if(loading == false)
        {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            // The Runnable runs on the UI thread after 500 ms, so it can touch the views directly.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // Called before every attempt, whichever branch follows.
                        Util.setRandom();

                        // A stored, non-empty user code means the device is already registered, so
                        // no request is made.
                        if(Util.isNull(getSharedPreferences("tocoopcelebrity", MODE_PRIVATE).getString("uc", null)) == false)
                        {
                            //already registered: launch
                            Intent intent = new Intent(getApplicationContext(), Drawer.class);
                            startActivity(intent);
                            // finish removes the launch screen, so back from Drawer does not
                            // return here.
                            finish();
                        }
                        else
                        {
                            //network
                            if(Network.isOnline(getApplicationContext()) == false)
                            {
                                retry.setText(R.string.errorNetwork);
                                retry.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                loading = false;
                            }
                            else
                            {
                                //background data: its end hides the progress and clears loading
                                asyncData = new AsyncData();
                                asyncData.execute();
                                // The return skips the reset below. The task's onPostExecute hides
                                // the progress bar and clears loading instead.
                                return;
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        // The progress bar is still hidden and loading cleared below, so retry
                        // works again.
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            }, 500);
        }
    }

    private class AsyncData extends AsyncTask<String, String, String>
    {
        /**
         * Stays "" when no request is made or the request throws, which onPostExecute treats as a
         * failure.
         */
        private String content = "";

        @Override
        protected String doInBackground(String... params) {
            try
            {
                String deviceId = DeviceIdGenerator.getDeviceId(getApplicationContext());
                // Without a device id no request is sent, and the empty content leads to the retry
                // button.
                if(Util.isNull(deviceId) == false)
                {
                    //request
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(jsonArray.length(), Network.addParameter("on", "1"));
                    // The id is sent after passing through Util.increment, not in the form
                    // DeviceIdGenerator returned.
                    jsonArray.put(jsonArray.length(), Network.addParameter("did", Util.increment(deviceId)));
                    content = Network.get(getApplicationContext(), "http://203.0.113.10/android08/user.jsp", jsonArray).trim();
                }

                return "1";
            }
            catch(Exception ex){}
            // The result is not used; onPostExecute looks only at content.
            return "0";
        }

        @Override
        protected void onPostExecute(String result) {
            try
            {
                // "" and "0" both mean registration failed. Any other response is taken as the new
                // user code.
                switch(content)
                {
                    case "":
                    case "0":
                        retry.setText(R.string.retry);
                        retry.setVisibility(View.VISIBLE);
                        break;

                    default:
                        //the response is the new user code
                        if(getSharedPreferences("tocoopcelebrity", MODE_PRIVATE).edit().putString("uc", content).commit() == true)
                        {
                            new DBHelper(getApplicationContext()).deleteUser(content);
                            //launch
                            Intent intent = new Intent(getApplicationContext(), Drawer.class);
                            // The "in" extra is set only after a fresh registration; the launch
                            // for an already stored code sends no extra.
                            intent.putExtra("in", "1");
                            startActivity(intent);
                            finish();
                        }
                        else
                        {
                            retry.setText(R.string.retry);
                            retry.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
            catch(Exception ex)
            {
                retry.setText(R.string.retry);
                retry.setVisibility(View.VISIBLE);
            }
            // Also runs on the launch path, just before the finished activity is removed.
            progressBar.setVisibility(View.GONE);
            loading = false;
        }
    }
}
