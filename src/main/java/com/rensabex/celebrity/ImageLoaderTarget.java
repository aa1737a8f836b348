/*
 * Listens for completed image loads and then saves an image with Util.saveImage, using the prefix,
 * code and image given to the constructor, not the bitmap or URI passed to the callback. On
 * completion it starts a new thread, which starts SaveImageTask; the task's background step makes
 * the save and returns "1" or "0", a result nothing reads.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageLoaderTarget extends SimpleImageLoadingListener
{
    private Context context;
    private String prefix = "";
    private String code = "";
    private String image = "";

    public ImageLoaderTarget(Context context, String prefix, String code, String image)
    {
        this.context = context;
        this.prefix = prefix;
        this.code = code;
        this.image = image;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                new SaveImageTask().execute();
            }
        }).start();
    }

    private class SaveImageTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... arg0)
        {
            // "0" remains when saveImage throws; the exception is swallowed, so a failed save has
            // no visible effect.
            String result = "0";
            try
            {
                Util.saveImage(context, prefix, code, image, "0");
                result = "1";
            } catch (Exception e)
            {
            }
            return result;
        }
    }
}
