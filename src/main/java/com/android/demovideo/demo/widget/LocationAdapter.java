/*
 * Binds a list of region items to rows of the location list, reusing inflated rows through a
 * holder kept in each row's tag. Each row shows an item's first-word label and name, and shows the
 * select icon only for items whose enabled flag is set.
 */
package com.android.demovideo.demo.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.demovideo.R;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends BaseAdapter {

    /**
     * Caches the three child views of one row so that a recycled row skips the findViewById
     * lookups.
     */
    private static final class ViewHolder {
        TextView firstWordText;
        TextView nameText;
        ImageView selectIcon;
    }

    private List<RegionItem> items = new ArrayList<>();
    private Context context = null;
    private LayoutInflater inflater;

    public LocationAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public void setItems(List<RegionItem> items) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list appear
        // after the next notifyDataSetChanged.
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        // Out-of-range positions yield null instead of throwing.
        if (index < 0 || index >= items.size()) { return null; }
        return items.get(index);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null convertView means no row is available to recycle, so a new one is inflated and
        // its holder is stored as the tag; otherwise the holder is read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_location, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.firstWordText = (TextView) convertView.findViewById(R.id.text_first_word);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.icon_select);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (position < 0 || position >= items.size()) { return null; }
        viewHolder.firstWordText.setText(items.get(position).firstWord);
        viewHolder.nameText.setText(items.get(position).name);
        if (items.get(position).enabled) {
            viewHolder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so names stay aligned whether or not a row is
            // selected.
            viewHolder.selectIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
