/*
 * Binds LogListItem rows for the log grid and turns taps into screen changes. Each tap replaces
 * the R.id.fl container through the given FragmentManager and adds a back-stack entry. getView
 * reuses row views through a ViewHolder tag, sets the background from the read flag, shows the
 * user photo or a drawable chosen by log type, and sets the body text in the asset typeface. The
 * list passed in is the ArrayAdapter's backing list, so LogList's clear and addAll calls are what
 * getView reads through arrayList.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

class LogListAdapter extends ArrayAdapter<LogListItem>
{
    private LayoutInflater layoutInflater;
    private FragmentManager fragmentManager;
    /**
     * The same list object given to super, which is read by position in getView and the click
     * handlers.
     */
    private ArrayList<LogListItem> arrayList;
    private Typeface typeface;

    public LogListAdapter(Context context, FragmentManager fragmentManager, ArrayList<LogListItem> arrayList) {
        super(context, R.layout.log_list_item, arrayList);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragmentManager = fragmentManager;
        this.arrayList = arrayList;

        //views
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        // A new row is inflated only when there is no view to reuse. Its views are looked up once
        // and kept in the tag.
        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.log_list_item, null);
            viewHolder = new ViewHolder();

            //find views
            viewHolder.relativeLayout = convertView.findViewById(R.id.rl);
            //profile picture
            viewHolder.photo = convertView.findViewById(R.id.ph);
            //body
            viewHolder.body = convertView.findViewById(R.id.bo);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //background color: lighter for unread logs
        viewHolder.relativeLayout.setBackgroundColor(Color.parseColor(arrayList.get(position).getRead().equals("0") ? "#444444" : "#222222"));
        //onclick: open the item the log refers to
        viewHolder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(arrayList.get(position).getType())
                {
                    // Medal-loss logs open the pack given by typeId and subTypeId.
                    case DBHelper.logTypeMedalLoseGold:
                    case DBHelper.logTypeMedalLoseSilver:
                    case DBHelper.logTypeMedalLoseBronze:
                        viewPack(arrayList.get(position).getTypeId(), arrayList.get(position).getSubTypeId());
                        break;

                    // All challenge logs open the challenge whose id is in typeId.
                    case DBHelper.logTypeChallengeInvite:
                    case DBHelper.logTypeChallengeAccept:
                    case DBHelper.logTypeChallengeReject:
                    case DBHelper.logTypeChallengeBurnt:
                        viewChallenge(arrayList.get(position).getTypeId());
                        break;

                    case DBHelper.logTypeFriendRequest:
                        viewFriendRequest();
                        break;
                }
            }
        });
        //profile picture
        if(Util.isNull(arrayList.get(position).getPhoto()) == false) {
            Util.viewUserPhoto(getContext(), arrayList.get(position).getUserCode(), arrayList.get(position).getPhoto(), viewHolder.photo);
            viewHolder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewUser(arrayList.get(position).getUserName());
                }
            });
        }
        else
        {
            // Without a photo, the image comes from the medal type, with a default image for every
            // other type.
            switch(arrayList.get(position).getType())
            {
                case DBHelper.logTypeMedalLoseGold:
                    viewHolder.photo.setImageResource(R.drawable.gold_v1);
                    break;
                case DBHelper.logTypeMedalLoseSilver:
                    viewHolder.photo.setImageResource(R.drawable.silver_v1);
                    break;
                case DBHelper.logTypeMedalLoseBronze:
                    viewHolder.photo.setImageResource(R.drawable.bronze_v1);
                    break;
                default:
                    viewHolder.photo.setImageResource(R.drawable.rensabex_v1);
                    break;
            }
            // Clears any photo listener left over from a reused row that had a photo.
            viewHolder.photo.setOnClickListener(null);
        }
        //body
        viewHolder.body.setText(arrayList.get(position).getBody());
        viewHolder.body.setTypeface(typeface);
        return convertView;
    }

    /**
     * Opens the User screen for user name un. The back-stack entry lets back return to the log
     * list. Any failure, such as a commit after state has been saved, which throws
     * IllegalStateException, only shows the error toast.
     */
    private void viewUser(String un)
    {
        try
        {
            Bundle bundle = new Bundle();
            bundle.putString("un", un);
            User user = new User();
            user.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.fl, user).addToBackStack(null).commit();
        }
        catch(Exception ex)
        {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Opens the Pack screen with pc and le taken from the log's typeId and subTypeId.
     */
    private void viewPack(String pc, String le)
    {
        try
        {
            Bundle bundle = new Bundle();
            bundle.putString("pc", pc);
            bundle.putString("le", le);
            Pack pack = new Pack();
            pack.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.fl, pack).addToBackStack(null).commit();
        }
        catch(Exception ex)
        {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Opens the Challenge screen with the challenge id mid.
     */
    private void viewChallenge(String mid)
    {
        try
        {
            Bundle bundle = new Bundle();
            bundle.putString("mid", mid);
            Challenge challenge = new Challenge();
            challenge.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.fl, challenge).addToBackStack(null).commit();
        }
        catch(Exception ex)
        {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Opens FriendListTab with no arguments.
     */
    private void viewFriendRequest()
    {
        try
        {
            FriendListTab friendListTab = new FriendListTab();
            fragmentManager.beginTransaction().replace(R.id.fl, friendListTab).addToBackStack(null).commit();
        }
        catch(Exception ex)
        {
            Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
            toast.getView().setBackgroundResource(R.drawable.toast);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Caches one row's views so that reused rows skip findViewById.
     */
    static class ViewHolder
    {
        //views
        public RelativeLayout relativeLayout;
        public ImageView photo;
        public TextView body;
    }
}
