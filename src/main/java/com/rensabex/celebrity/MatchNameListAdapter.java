/*
 * Adapts the answer choices of a match into rows, each showing one choice's name in one shared
 * font. Rows are recycled through a ViewHolder stored in the row's tag, so lookups run only when a
 * row is first inflated.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The answer choices of a match item; Match reads each row's TextView na back to mark the answer.
 */
class MatchNameListAdapter extends ArrayAdapter<MatchNameListItem> {

    /**
     * Cached in each row's tag so findViewById on na runs once per inflated row, not on every
     * bind.
     */
    static class ViewHolder {
        public TextView name;
    }

    private LayoutInflater layoutInflater;
    private ArrayList<MatchNameListItem> arrayList;
    private Typeface tidesans;

    public MatchNameListAdapter(Context context, ArrayList<MatchNameListItem> items) {
        super(context, R.layout.match_name_list_item, items);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrayList = items;
        // The font is loaded once per adapter and reused for every row, instead of being read from
        // assets on each getView call.
        tidesans = Typeface.createFromAsset(getContext().getAssets(), "fonts/Tidesans-500Dudette.TTF");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        ViewHolder viewHolder = null;

        if (view == null) {
            // A fresh row is inflated with no parent; the tag set below lets later calls that pass
            // this view as convertView skip inflation.
            view = layoutInflater.inflate(R.layout.match_name_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.name = view.findViewById(R.id.na);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The text and font are set on every call, because a recycled row still holds the values
        // of the item it last showed.
        viewHolder.name.setText(arrayList.get(position).getName());
        viewHolder.name.setTypeface(tidesans);

        return view;
    }

}
