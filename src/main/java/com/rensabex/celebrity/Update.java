/*
 * Shows a full-screen screen that sends the user to this app's store listing. It clears the
 * container margins, hides the bottom view and makes back close the app. The listing opens
 * automatically after 5 seconds and also when the button is tapped. Each launch tries the market
 * scheme first and falls back to the web listing when no app handles it; any other failure shows a
 * centered error toast.
 */
package com.rensabex.celebrity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

public class Update extends Fragment
{
  public View onCreateView(LayoutInflater layoutInflater,ViewGroup container,Bundle savedInstanceState)
  {
    return layoutInflater.inflate(R.layout.update,container,false);
  }

  public void onViewCreated(View view,Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    try
    {
      // Assumes the activity's fl view sits in a CoordinatorLayout; otherwise the cast throws, the
      // outer catch shows the error toast, and all setup below is skipped.
      FrameLayout frameLayout=getActivity().findViewById(R.id.fl);
      CoordinatorLayout.LayoutParams layoutParams=(CoordinatorLayout.LayoutParams)frameLayout.getLayoutParams();
      layoutParams.setMargins(0,0,0,0);
      frameLayout.setLayoutParams(layoutParams);
      getActivity().findViewById(R.id.bs).setVisibility(View.GONE);

      // The root view must be focusable and focused to receive the back key through its key
      // listener.
      view.setFocusableInTouchMode(true);
      view.requestFocus();
      view.setOnKeyListener(new View.OnKeyListener()
      {
        public boolean onKey(View view,int keyCode,KeyEvent keyEvent)
        {
          // Only ACTION_UP is handled, so one press acts once even though both down and up are
          // delivered; the task is moved to the back and the activity is finished.
          if(keyEvent.getAction()==KeyEvent.ACTION_UP)
          {
            if(keyCode==KeyEvent.KEYCODE_BACK)
            {
              getActivity().moveTaskToBack(true);
              getActivity().finish();
              return true;
            }
            return false;
          }
          return false;
        }
      });
      // Opens the store page automatically after a short delay, unless back has closed the app by then
      new Handler().postDelayed(new Runnable()
      {
        public void run()
        {
          // After the 5-second delay the fragment may no longer be attached, in which case
          // getContext would be null, so the launch is skipped.
          if(!isAdded()) return;
          try
          {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getContext().getPackageName())));
          }
          catch(android.content.ActivityNotFoundException e)
          {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+getContext().getPackageName())));
          }
          catch(Exception e)
          {
            Toast toast=Toast.makeText(getContext(),R.string.error,Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
          }
        }
      },5000);
      // The font is loaded from assets each time the view is created.
      Typeface appFont=Typeface.createFromAsset(getContext().getAssets(),"fonts/Tidesans-500Dudette.TTF");
      Button button=view.findViewById(R.id.bu);
      button.setTypeface(appFont,Typeface.BOLD);
      button.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          try
          {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getContext().getPackageName())));
          }
          catch(android.content.ActivityNotFoundException e)
          {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+getContext().getPackageName())));
          }
          catch(Exception e)
          {
            Toast toast=Toast.makeText(getContext(),R.string.error,Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
          }
        }
      });
    }
    catch(Exception e)
    {
      Toast toast=Toast.makeText(getContext(),R.string.error,Toast.LENGTH_SHORT);
      toast.getView().setBackgroundResource(R.drawable.toast);
      toast.setGravity(Gravity.CENTER,0,0);
      toast.show();
    }
  }
}
