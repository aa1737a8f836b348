/*
 * Fills each row of a match result list with an item image and a result checkbox icon taken from
 * MatchResultListItem objects. Rows are recycled through convertView, with a ViewHolder stored in
 * the row's tag, so findViewById runs only when a new row is inflated.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

class MatchResultListAdapter extends ArrayAdapter<MatchResultListItem> {

    private ArrayList<MatchResultListItem> arrayList;
    private LayoutInflater layoutInflater;

    public MatchResultListAdapter(Context context, ArrayList<MatchResultListItem> arrayList) {
        super(context, R.layout.match_result_list_item, arrayList);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrayList=arrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.match_result_list_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.image = convertView.findViewById(R.id.im);
            viewHolder.result = convertView.findViewById(R.id.re);
            convertView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Rows without an item code show a bundled drawable through ImageLoader instead of a
        // server image.
        if(!Util.isNull(arrayList.get(position).getItemCode())) {
            Util.viewImage250(getContext(), "ic", arrayList.get(position).getItemCode(), arrayList.get(position).getImage(), holder.image);
        }
        else{
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.image_answer, holder.image);
        }
        // The empty checkbox is the default for a null result and for any value other than "1"
        // (checked) or "2" (not checked).
        int resultImage= R.drawable.checkbox_empty_v1;
        if(!Util.isNull(arrayList.get(position).getResult())) {
            switch (arrayList.get(position).getResult()) {
                case "1":
                    resultImage = R.drawable.checkbox_checked_v1;
                    break;
                case "2":
                    resultImage = R.drawable.checkbox_notchecked_v1;
                    break;
            }
        }
        // Set on every call so a recycled row never keeps the previous row's icon.
        holder.result.setImageResource(resultImage);
        return convertView;
    }
    static class ViewHolder {
        public ImageView image;
        public ImageView result;
    }
}
