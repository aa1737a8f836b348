/*
 * Times the download of a fixed image and records in a static flag whether the connection looks
 * slow. doInBackground only enqueues an asynchronous OkHttp call and returns at once, so the flag
 * is updated later on OkHttp's callback thread. isSlow() reads whatever the last finished
 * measurement left, which is false before any measurement completes. A failed call or a
 * non-success response sets the flag without timing.
 */
package com.rensabex.celebrity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkSpeed extends AsyncTask<String, String, String> {

    private long startTime;
    /**
     * Static, so every instance writes the same flag and the last callback to finish wins.
     */
    private static boolean isSlow;
    private int bandwidth_poor = 150;
    private int bandwidth_average = 550;
    private int bandwidth_good = 2000;

    public static boolean isSlow(){ return isSlow; }
    protected String doInBackground(String... urls) {
        try {
            // Sets a permit-all StrictMode policy on the task's worker thread.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder().url("http://203.0.113.10/android08/image.png").build();
            // Recorded just before enqueueing and read by the callback, so elapsed time includes
            // connection setup as well as the body download.
            startTime = System.currentTimeMillis();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    isSlow=true;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if(!response.isSuccessful()){
                        isSlow=true;
                        response.close();
                        return;
                    }
                    // The whole body is read into memory so the timing covers the full download;
                    // the collected bytes are not used afterwards.
                    byte[] buffer = new byte[1024];
                    InputStream inputStream=response.body().byteStream();
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        int read;
                        while ((read = inputStream.read(buffer)) != -1) {
                            byteArrayOutputStream.write(buffer, 0, read);
                        }
                    } finally {
                        inputStream.close();
                    }
                    // Estimate speed from the elapsed download time and flag the connection as slow at or below the poor threshold
                    long timeEnd=System.currentTimeMillis();
                    double timeTaken = Math.floor(timeEnd - startTime);
                    timeTaken = timeTaken / 1000.0;
                    // The rate is 1024 divided by the seconds taken, whatever the number of bytes
                    // read: 2000 ms gives 512, above 150, so not slow; 8000 ms gives 128, so slow.
                    double speedKbps = 1024.0 / timeTaken;
                    speedKbps = (int)Math.round(speedKbps);
                    if (speedKbps <= bandwidth_poor) {
                        isSlow = true;
                    } else {
                        isSlow = false;
                    }
                }
            });
            // Returned before the download finishes, so this result says only that the call was
            // enqueued.
            return "1";
        } catch (Exception e) {
            // Only failures while building or enqueueing the request reach here, leaving isSlow
            // unchanged.
            return "0";
        }
    }
}
