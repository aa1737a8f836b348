/*
 * Provides shared network helpers: connectivity checks through ConnectivityManager, and a blocking
 * form POST built from a JSONArray of name/value objects. Callers build the array with
 * addParameter, which uses keys "n" and "v", and get reads those same keys back. get reuses one
 * lazily created OkHttpClient. It turns any failure or unsuccessful reply into an empty string, so
 * callers test the result instead of catching exceptions.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Network {

    /**
     * Created on first use and then shared by every request so connections are pooled; the
     * synchronized getter keeps two threads from each creating one.
     */
    private static OkHttpClient okHttpClient;

    public static synchronized OkHttpClient getOkHttpClient(Context context)
    {
        if (okHttpClient == null)
        {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    public static boolean isOnline(Context context)
    {
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // With no active network the result is null, which counts as offline; an exception
            // also gives false.
            return networkInfo != null && networkInfo.isConnected();
        }
        catch (Exception e) { return false; }
    }

    public static boolean isOnlineAndWifi(Context context)
    {
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // True only for a connected active network of Wi-Fi type, so mobile data gives false.
            return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        catch (Exception e) { return false; }
    }

    //a parameter of get: a null value is left out of the request
    public static JSONObject addParameter(String name, String value) throws JSONException
    {
        // Example: addParameter("uc", null) leaves out "v", because JSONObject.put with a null
        // value removes the key. get then sees isNull("v") as true and skips the pair.
        return new JSONObject().put("n", name).put("v", value);
    }

    //posts the parameters form-encoded and returns the body, or "" when the request fails
    public static String get(Context context, String url, JSONArray parameters)
    {
        try
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            FormBody.Builder form = new FormBody.Builder();
            for (int i = 0; i < parameters.length(); i++)
            {
                JSONObject parameter = parameters.getJSONObject(i);
                if (!parameter.isNull("v"))
                {
                    // A parameter without "n" throws here, and the whole call then returns "".
                    form.add(parameter.getString("n"), parameter.getString("v"));
                }
            }
            Request request = new Request.Builder().url(url).post(form.build()).build();
            Response response = getOkHttpClient(context).newCall(request).execute();
            try
            {
                // The body is read before finally closes the response; a non-2xx status gives ""
                // just as a network error does.
                return response.isSuccessful() ? response.body().string() : "";
            }
            finally { response.close(); }
        }
        catch (Exception e) { return ""; }
    }
}
