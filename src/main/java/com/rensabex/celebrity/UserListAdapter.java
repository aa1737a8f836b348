/*
 * Binds UserListItem rows, each with a name, a photo and an action button that reflects the
 * friendship status. Tapping the name or photo opens a User fragment for that user name. The
 * button sends a friend request (operation "1") or, after confirmation, an unfriend (operation
 * "2"), with the own "uc" and the row's "uco". Only a "1" reply changes the item's status in the
 * shared list and the button text; anything else shows retry. Row views are recycled through a
 * ViewHolder stored as the view's tag.
 */
package com.rensabex.celebrity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.json.JSONArray;

class UserListAdapter extends ArrayAdapter<UserListItem>
{
  private LayoutInflater layoutInflater;
  private FragmentManager fragmentManager;
  private Typeface typeface;
  /**
   * This is the same list handed to the ArrayAdapter, so status changes written here are what
   * later bindings read.
   */
  private ArrayList<UserListItem> arrayList;

  public UserListAdapter(Context context,FragmentManager fragmentManager,ArrayList<UserListItem> arrayList)
  {
    super(context,R.layout.user_list_item,arrayList);
    this.layoutInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.fragmentManager=fragmentManager;
    this.arrayList=arrayList;
    // Loaded once per adapter and shared by every row.
    this.typeface=Typeface.createFromAsset(this.getContext().getAssets(),"fonts/Tidesans-500Dudette.TTF");
  }

  /**
   * A recycled view keeps whatever text, listener, visibility and enabled state the last row gave
   * it, so every binding sets all of them again.
   */
  public View getView(final int position,View view,ViewGroup viewGroup)
  {
    final ViewHolder viewHolder;
    if(view==null)
    {
      view=layoutInflater.inflate(R.layout.user_list_item,null);
      viewHolder=new ViewHolder();
      viewHolder.name=view.findViewById(R.id.una);
      viewHolder.photo=view.findViewById(R.id.ph);
      viewHolder.button=view.findViewById(R.id.bu);
      view.setTag(viewHolder);
    }
    else viewHolder=(ViewHolder)view.getTag();

    // The listeners capture the final position and read the list only at click time.
    viewHolder.name.setText(this.arrayList.get(position).getName());
    viewHolder.name.setTypeface(this.typeface);
    viewHolder.name.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        viewUser(arrayList.get(position).getUserName());
      }
    });

    Util.viewUserPhoto(UserListAdapter.this.getContext(),this.arrayList.get(position).getUserCode(),this.arrayList.get(position).getPhoto(),viewHolder.photo);
    viewHolder.photo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        viewUser(arrayList.get(position).getUserName());
      }
    });

    // Status "-2" hides the button; "-1" can send a request, "0" is pending, "1" is a friend
    if(!this.arrayList.get(position).getStatus().equals("-2"))
    {
      switch(this.arrayList.get(position).getStatus())
      {
        case "-1":
          viewHolder.button.setText(UserListAdapter.this.getContext().getResources().getString(R.string.addAsFriend));
          viewHolder.button.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              // The button stays disabled while the request runs, blocking a second tap, and is
              // enabled again whatever the outcome.
              viewHolder.button.setEnabled(false);
              try
              {
                // When offline no request is sent; the button is re-enabled and keeps its
                // listener, so the user can tap again.
                if(!Network.isOnline(UserListAdapter.this.getContext()))
                {
                  Toast toast=Toast.makeText(UserListAdapter.this.getContext(),R.string.errorNetwork,Toast.LENGTH_SHORT);
                  toast.getView().setBackgroundResource(R.drawable.toast);
                  toast.setGravity(Gravity.CENTER,0,0);
                  toast.show();
                  viewHolder.button.setEnabled(true);
                  return;
                }
                String userCode=UserListAdapter.this.getContext().getSharedPreferences("tocoopcelebrity",Context.MODE_PRIVATE).getString("uc",null);
                JSONArray jsonArray=new JSONArray();
                jsonArray.put(jsonArray.length(),Network.addParameter("on","1"));
                jsonArray.put(jsonArray.length(),Network.addParameter("uc",userCode));
                // "uco" is the row's user code, the target of the request.
                jsonArray.put(jsonArray.length(),Network.addParameter("uco",UserListAdapter.this.arrayList.get(position).getUserCode()));
                String result=Network.get(UserListAdapter.this.getContext(),"http://203.0.113.10/android08/friend.jsp",jsonArray).trim();
                // Any reply but "1", or an exception, shows retry while keeping this listener, so
                // a new tap resends the request.
                if(result.equals("1"))
                {
                  // the row keeps its new state when the list binds it again
                  UserListAdapter.this.arrayList.get(position).setStatus("0");
                  // Removing the listener makes the "requested" button inert, as in the pending
                  // case.
                  viewHolder.button.setText(UserListAdapter.this.getContext().getResources().getString(R.string.requested));
                  viewHolder.button.setOnClickListener(null);
                }
                else viewHolder.button.setText(UserListAdapter.this.getContext().getResources().getString(R.string.retry));
              }
              catch(Exception e)
              {
                viewHolder.button.setText(UserListAdapter.this.getContext().getResources().getString(R.string.retry));
              }
              viewHolder.button.setEnabled(true);
            }
          });
          break;
        case "0":
          viewHolder.button.setText(UserListAdapter.this.getContext().getResources().getString(R.string.requested));
          viewHolder.button.setOnClickListener(null);
          break;
        case "1":
          viewHolder.button.setText(UserListAdapter.this.getContext().getResources().getString(R.string.unfriend));
          viewHolder.button.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              // Disabled until the dialog is answered; both dialog buttons re-enable it.
              viewHolder.button.setEnabled(false);
              try
              {
                new AlertDialog.Builder(UserListAdapter.this.getContext()).setMessage(UserListAdapter.this.getContext().getResources().getString(R.string.unfriendMessage)).setPositiveButton(UserListAdapter.this.getContext().getResources().getString(R.string.yes),new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog,int which)
                  {
                    try
                    {
                      // When offline the dialog closes without sending anything.
                      if(!Network.isOnline(UserListAdapter.this.getContext()))
                      {
                        Toast toast=Toast.makeText(UserListAdapter.this.getContext(),R.string.errorNetwork,Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                        viewHolder.button.setEnabled(true);
                        dialog.dismiss();
                        return;
                      }
                      String userCode=UserListAdapter.this.getContext().getSharedPreferences("tocoopcelebrity",Context.MODE_PRIVATE).getString("uc",null);
                      JSONArray jsonArray=new JSONArray();
                      jsonArray.put(jsonArray.length(),Network.addParameter("on","2"));
                      jsonArray.put(jsonArray.length(),Network.addParameter("uc",userCode));
                      jsonArray.put(jsonArray.length(),Network.addParameter("uco",UserListAdapter.this.arrayList.get(position).getUserCode()));
                      String result=Network.get(UserListAdapter.this.getContext(),"http://203.0.113.10/android08/friend.jsp",jsonArray).trim();
                      if(result.equals("1"))
                      {
                        // Status "-1" makes the next binding of this row show the add-as-friend
                        // button, while the current button reads unfriended and does nothing.
                        UserListAdapter.this.arrayList.get(position).setStatus("-1");
                        viewHolder.button.setText(UserListAdapter.this.getContext().getResources().getString(R.string.unfriended));
                        viewHolder.button.setOnClickListener(null);
                      }
                      else viewHolder.button.setText(UserListAdapter.this.getContext().getResources().getString(R.string.retry));
                    }
                    catch(Exception e)
                    {
                      viewHolder.button.setText(UserListAdapter.this.getContext().getResources().getString(R.string.retry));
                    }
                    viewHolder.button.setEnabled(true);
                    dialog.dismiss();
                  }
                }).setNegativeButton(UserListAdapter.this.getContext().getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog,int which)
                  {
                    viewHolder.button.setEnabled(true);
                    dialog.cancel();
                  }
                }).show();
              }
              catch(Exception e)
              {
                // If building or showing the dialog fails, the button shows retry and is enabled
                // again.
                viewHolder.button.setText(UserListAdapter.this.getContext().getResources().getString(R.string.retry));
                viewHolder.button.setEnabled(true);
              }
            }
          });
          break;
      }
      // These resets undo a recycled view that a "-2" row hid or that a request left disabled.
      viewHolder.button.setTypeface(this.typeface,Typeface.BOLD);
      viewHolder.button.setEnabled(true);
      viewHolder.button.setVisibility(View.VISIBLE);
    }
    else viewHolder.button.setVisibility(View.GONE);
    return view;
  }

  /**
   * Replaces the fl container with a User fragment that gets the user name under "un", and adds
   * the change to the back stack so back returns to the list. A failure shows the error toast.
   */
  private void viewUser(String userName)
  {
    try
    {
      Bundle bundle=new Bundle();
      bundle.putString("un",userName);
      User user=new User();
      user.setArguments(bundle);
      this.fragmentManager.beginTransaction().replace(R.id.fl,user).addToBackStack(null).commit();
    }
    catch(Exception e)
    {
      Toast toast=Toast.makeText(UserListAdapter.this.getContext(),R.string.error,Toast.LENGTH_SHORT);
      toast.getView().setBackgroundResource(R.drawable.toast);
      toast.setGravity(Gravity.CENTER,0,0);
      toast.show();
    }
  }

  /**
   * Holds the row's views, looked up once at inflation, so rebinding avoids findViewById.
   */
  static class ViewHolder
  {
    public TextView name;
    public Button button;
    public ImageView photo;
  }
}
