/*
 * Binds each AvatarListItem to a grid cell that shows its picture through Util.viewImage, reusing
 * cell views through a ViewHolder stored in the view's tag.
 */
package com.rensabex.celebrity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

class AvatarListAdapter extends ArrayAdapter<AvatarListItem> {

    static class ViewHolder {
        public ImageView avatar;
    }

    private LayoutInflater layoutInflater;
    /**
     * This is the same list given to ArrayAdapter, so items added through addAll are read here by
     * position.
     */
    private ArrayList<AvatarListItem> arrayList;

    public AvatarListAdapter(Context context, ArrayList<AvatarListItem> items) {
        super(context, R.layout.avatar_list_item, items);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.arrayList = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        ViewHolder viewHolder = null;

        if (view == null) {
            view = layoutInflater.inflate(R.layout.avatar_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.avatar = view.findViewById(R.id.av);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        String url = arrayList.get(position).getAvatar();
        // The cache key is the sex code, a dash and the file name without its extension: sex "2"
        // with "/x/abc.png" gives "2-abc". The path's last dot must come after its last slash, or
        // substring throws.
        Util.viewImage(getContext(), "av", arrayList.get(position).getSex() + "-" + url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".")), url, viewHolder.avatar);

        return view;
    }

}
