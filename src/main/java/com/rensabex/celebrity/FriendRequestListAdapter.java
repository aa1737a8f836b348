/*
 * Binds friend request items to reusable list rows and sends the user's accept or reject choice to
 * the server. Tapping the name or photo opens a User screen for that person. Rows whose item
 * status is "0" show accept and reject buttons. A successful click writes a new status back into
 * the shared item list, so the next bind of that row hides both buttons. ViewHolder keeps each
 * row's looked-up views in the row's tag, so recycled rows skip the findViewById lookups. Each
 * request runs inside its click listener, which waits for Network.get to return before it updates
 * the button.
 */
package com.rensabex.celebrity;

import android.content.Context;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import org.json.JSONArray;

class FriendRequestListAdapter extends ArrayAdapter<FriendRequestListItem>
{
    private LayoutInflater layoutInflater;
    private Typeface typeface;
    private FragmentManager fragmentManager;
    /**
     * This is the same list instance handed to the ArrayAdapter constructor, so the position
     * passed to getView indexes it and status changes made through it are what the adapter holds.
     */
    private ArrayList<FriendRequestListItem> arrayList;

    public FriendRequestListAdapter(Context context, FragmentManager fragmentManager, ArrayList<FriendRequestListItem> values)
    {
        super(context, R.layout.friend_request_list_item, values);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragmentManager = fragmentManager;
        this.arrayList = values;
        // The typeface is loaded once per adapter and shared by every row and button, not loaded
        // again on each bind.
        this.typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        // A null convertView means the list has no recycled row to offer, so a row is inflated and
        // its four views are looked up once.
        if (convertView == null)
        {
            convertView = this.layoutInflater.inflate(R.layout.friend_request_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(R.id.una);
            viewHolder.photo = convertView.findViewById(R.id.ph);
            viewHolder.accept = convertView.findViewById(R.id.bu_ac);
            viewHolder.reject = convertView.findViewById(R.id.bu_re);
            // The holder is stored as the row's tag so that a recycled row gets the same four
            // views back from getTag.
            convertView.setTag(viewHolder);
        } else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every bind resets text, listeners and visibility because a recycled row may still show
        // another position's state.
        viewHolder.name.setText(this.arrayList.get(position).getName());
        viewHolder.name.setTypeface(this.typeface, Typeface.BOLD);
        // The listener keeps the bound position and reads the item's user name when clicked.
        viewHolder.name.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                viewUser(FriendRequestListAdapter.this.arrayList.get(position).getUserName());
            }
        });
        Util.viewUserPhoto(getContext(), this.arrayList.get(position).getUserCode(), this.arrayList.get(position).getPhoto(), viewHolder.photo);
        viewHolder.photo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                viewUser(FriendRequestListAdapter.this.arrayList.get(position).getUserName());
            }
        });
        // Only status "0" shows the buttons; any other value, including the "1" written after a
        // successful click, hides both. getStatus must not return null or equals throws here.
        if (this.arrayList.get(position).getStatus().equals("0"))
        {
            viewHolder.accept.setText(getContext().getResources().getString(R.string.accept));
            viewHolder.accept.setTypeface(this.typeface, Typeface.BOLD);
            viewHolder.accept.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The button stays disabled while the request runs and is enabled again on
                    // every path, the offline one included, before the handler returns.
                    viewHolder.accept.setEnabled(false);
                    try
                    {
                        if (Network.isOnline(getContext()))
                        {
                            // The current user's code comes from the "uc" preference and is null
                            // if it was never stored; it is passed on unchanged.
                            String userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
                            JSONArray jsonArray = new JSONArray();
                            // "on" is "1" for accept here and "2" for reject; "uc" is the current
                            // user and "uco" the listed item's user code.
                            jsonArray.put(jsonArray.length(), Network.addParameter("on", "1"));
                            jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                            jsonArray.put(jsonArray.length(), Network.addParameter("uco", arrayList.get(position).getUserCode()));
                            // Only a reply that trims to "1" counts as success, so " 1\n" succeeds
                            // while "0", an empty reply or any other text leaves the button
                            // showing retry.
                            if (Network.get(getContext(), "http://203.0.113.10/android08/friend.jsp", jsonArray).trim().equals("1"))
                            {
                                viewHolder.accept.setText(getContext().getResources().getString(R.string.accepted));
                                // Clearing the listener stops the accepted button from sending
                                // again, and hiding reject leaves only the result on the row.
                                viewHolder.accept.setOnClickListener(null);
                                viewHolder.reject.setVisibility(View.GONE);
                                // The status is written back into the list item, so when this row
                                // is rebound after scrolling it is no longer "0" and both buttons
                                // are hidden.
                                arrayList.get(position).setStatus("1");
                            } else
                            {
                                // The listener is kept, so tapping the retry label sends the same
                                // request again.
                                viewHolder.accept.setText(getContext().getResources().getString(R.string.retry));
                            }
                        } else
                        {
                            // When offline, the button is enabled again and the handler returns
                            // early, leaving its label unchanged.
                            Toast toast = Toast.makeText(getContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                            toast.getView().setBackgroundResource(R.drawable.toast);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            viewHolder.accept.setEnabled(true);
                            return;
                        }
                    } catch (Exception e)
                    {
                        // Any exception from the request turns the label into retry, and the
                        // handler then falls through to enable the button again.
                        viewHolder.accept.setText(getContext().getResources().getString(R.string.retry));
                    }
                    viewHolder.accept.setEnabled(true);
                }
            });
            // Visibility is set again because a recycled row may have had this button hidden after
            // an earlier reject or for a non-"0" item.
            viewHolder.accept.setVisibility(View.VISIBLE);
            viewHolder.reject.setText(getContext().getResources().getString(R.string.reject));
            viewHolder.reject.setTypeface(this.typeface, Typeface.BOLD);
            viewHolder.reject.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // This mirrors the accept handler step for step, with operation "2" and the
                    // roles of the two buttons swapped.
                    viewHolder.reject.setEnabled(false);
                    try
                    {
                        if (Network.isOnline(getContext()))
                        {
                            String userCode = getContext().getSharedPreferences("tocoopcelebrity", Context.MODE_PRIVATE).getString("uc", null);
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(jsonArray.length(), Network.addParameter("on", "2"));
                            jsonArray.put(jsonArray.length(), Network.addParameter("uc", userCode));
                            jsonArray.put(jsonArray.length(), Network.addParameter("uco", arrayList.get(position).getUserCode()));
                            if (Network.get(getContext(), "http://203.0.113.10/android08/friend.jsp", jsonArray).trim().equals("1"))
                            {
                                viewHolder.reject.setText(getContext().getResources().getString(R.string.rejected));
                                viewHolder.reject.setOnClickListener(null);
                                viewHolder.accept.setVisibility(View.GONE);
                                // A successful reject also stores status "1", so a rebound row
                                // hides both buttons just as after an accept.
                                arrayList.get(position).setStatus("1");
                            } else
                            {
                                viewHolder.reject.setText(getContext().getResources().getString(R.string.retry));
                            }
                        } else
                        {
                            Toast toast = Toast.makeText(getContext(), R.string.errorNetwork, Toast.LENGTH_SHORT);
                            toast.getView().setBackgroundResource(R.drawable.toast);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            viewHolder.reject.setEnabled(true);
                            return;
                        }
                    } catch (Exception e)
                    {
                        viewHolder.reject.setText(getContext().getResources().getString(R.string.retry));
                    }
                    viewHolder.reject.setEnabled(true);
                }
            });
            // Set again for recycled rows whose reject button was hidden by an earlier accept or
            // by a non-"0" item.
            viewHolder.reject.setVisibility(View.VISIBLE);
        } else
        {
            // Both buttons are hidden explicitly because a recycled row may have shown them for an
            // item that was still "0".
            viewHolder.accept.setVisibility(View.GONE);
            viewHolder.reject.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds one row's four views; it is created once per inflated row and reused through the row's
     * tag.
     */
    static class ViewHolder
    {
        public TextView name;
        public ImageView photo;
        public Button accept;
        public Button reject;
    }

    /**
     * Passes the user name under "un" to a new User fragment, which replaces the content of
     * R.id.fl with a back stack entry so back returns to this list. A failed transaction, such as
     * a commit after state has been saved, is caught and shown as an error toast.
     */
    private void viewUser(String userName)
    {
        try
        {
            Bundle bundle = new Bundle();
            bundle.putString("un", userName);
            Fragment fragment = new User();
            fragment.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.fl, fragment).addToBackStack(null).commit();
        } catch (Exception e)
        {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
