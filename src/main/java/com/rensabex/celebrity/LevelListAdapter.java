/*
 * Renders each LevelListItem as a grid cell that shows the level number in a bold custom font.
 * Items with status "1" show their score as a rating and open LevelMatchDialogFragment with that
 * level when tapped. Other items show an image and do nothing when tapped. ArrayAdapter keeps the
 * list handed to its constructor as its own backing list, so the clear and addAll calls from
 * LevelList change the same list that getView reads through arrayList.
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
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

class LevelListAdapter extends ArrayAdapter<LevelListItem>
{
    /**
     * Caches one cell's child views and is attached to the cell with setTag, so recycled cells
     * skip findViewById.
     */
    static class ViewHolder
    {
        public RelativeLayout relativeLayout;
        public TextView level;
        public ImageView image;
        public RatingBar score;
    }

    private LayoutInflater layoutInflater;
    private FragmentManager fragmentManager;
    private Typeface typeface;
    private ArrayList<LevelListItem> arrayList;

    public LevelListAdapter(Context context, FragmentManager fragmentManager, ArrayList<LevelListItem> arrayList)
    {
        super(context, R.layout.level_list_item, arrayList);
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragmentManager = fragmentManager;
        this.arrayList = arrayList;
        // The font is loaded once per adapter instead of once per cell.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
    }

    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        ViewHolder viewHolder;
        // A null view means a new cell is inflated; otherwise the recycled cell's holder is reused
        // and all its state must be set again below.
        if(view == null)
        {
            view = layoutInflater.inflate(R.layout.level_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.relativeLayout = view.findViewById(R.id.rl);
            viewHolder.level = view.findViewById(R.id.le);
            viewHolder.image = view.findViewById(R.id.im);
            viewHolder.score = view.findViewById(R.id.sc);
            view.setTag(viewHolder);
        }
        else viewHolder = (ViewHolder)view.getTag();
        viewHolder.level.setText(arrayList.get(position).getLevel());
        viewHolder.level.setTypeface(typeface, Typeface.BOLD);
        // Both branches set the listener and both visibilities, because a recycled cell may still
        // carry another item's state; the null listener in the else branch clears a stale click.
        if(arrayList.get(position).getStatus().equals("1"))
        {
            viewHolder.relativeLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        Bundle bundle = new Bundle();
                        // Reads the list at click time using the captured position, and passes the
                        // level as "le".
                        bundle.putString("le", arrayList.get(position).getLevel());
                        LevelMatchDialogFragment levelMatchDialogFragment = new LevelMatchDialogFragment();
                        levelMatchDialogFragment.setArguments(bundle);
                        levelMatchDialogFragment.show(fragmentManager, "LevelMatchDialogFragment");
                    }
                    catch(Exception exception)
                    {
                        Toast toast = Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT);
                        toast.getView().setBackgroundResource(R.drawable.toast);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                }
            });
            viewHolder.image.setVisibility(View.GONE);
            // The score text must be numeric; for example "2.5" becomes 2.5 on the rating bar.
            viewHolder.score.setRating((float)Double.parseDouble(arrayList.get(position).getScore()));
            viewHolder.score.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.relativeLayout.setOnClickListener(null);
            viewHolder.image.setVisibility(View.VISIBLE);
            viewHolder.score.setVisibility(View.GONE);
        }
        return(view);
    }
}
