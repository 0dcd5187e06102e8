/*
 * Lets the user pick a province, then a city, then a zone from lists that arrive as JSON arrays,
 * and reports each pick through a listener. The dialog tracks the current level from 1 to 3;
 * picking a province or city clears the lower lists, moves to the next level and calls the
 * listener, and the next list arrives through setCities or setZones. Each setter sorts its list,
 * blanks repeated first-word labels so that only the first row of each group shows one, and shows
 * the list only when its level is current. The three header texts switch back to an earlier level,
 * but they ignore clicks while the loading overlay is shown.
 */
package com.android.demovideo.demo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.R;
import com.android.demovideo.demo.JsonUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class LocationChoseDialog extends AlertDialog implements AdapterView.OnItemClickListener {

    public interface LocationListener {
        public void onProvinceSelected(String province);
        public void onCitySelected(String city);
        public void onZoneSelected(String zone);
        public void onCancelled();
    }

    /**
     * Uses a collator for the Chinese locale, so names within a group sort in that locale's order
     * rather than by raw char values.
     */
    private static Collator collator = Collator.getInstance(Locale.CHINA);
    static Comparator<RegionItem> nameComparator = new Comparator<RegionItem>() {
        public int compareRegion(RegionItem first, RegionItem second) {
            // Items order first by the char value of the first character of firstWord, then by
            // name; for example, every item starting with B comes before every item starting with
            // C, and two B items are ordered by the collator.
            if (first.firstWord.charAt(0) - second.firstWord.charAt(0) != 0) {
                return first.firstWord.charAt(0) - second.firstWord.charAt(0);
            }
            return collator.compare(first.name, second.name);
        }

        @Override
        public int compare(RegionItem o1, RegionItem o2) {
            return compareRegion(o1, o2);
        }
    };

    private RelativeLayout locationLayout;
    private TextView provinceText, cityText, zoneText;
    private LocationAdapter adapter;
    private ListView listView;
    private RelativeLayout loadingLayout;

    /**
     * This is the list that the adapter shows and that clicks index into. It holds the same item
     * objects as the province, city or zone list, so enabled flags set through it also change
     * those lists.
     */
    private List<RegionItem> items = new ArrayList<>();

    private List<RegionItem> provinces = new ArrayList<>();
    private List<RegionItem> cities = new ArrayList<>();
    private List<RegionItem> zones = new ArrayList<>();

    /**
     * Holds the current level: 1 for provinces, 2 for cities, 3 for zones. It matches the level
     * each setter gives its RegionItems and decides which setter refreshes the visible list.
     */
    private int level = 1;
    /**
     * Scroll positions of the last pick at each level, restored when the user returns to that
     * level through its header text.
     */
    private int provincePosition = 0, cityPosition = 0, zonePosition = 0;

    /**
     * While true, the header texts ignore clicks; the flag also keeps showLoading and hideLoading
     * from repeating.
     */
    private boolean loadingShown = false;
    private LocationListener listener = null;

    public LocationChoseDialog(Context context) {
        super(context);
        adapter = new LocationAdapter(context);
        // Cancelling, by the back key or by a touch outside, reports onCancelled to the listener
        // when one is set.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
        setCanceledOnTouchOutside(true);
    }

    public void showLoading() {
        // loadingLayout is bound in onCreate, so a call made before the dialog is created does
        // nothing.
        if (loadingLayout != null && !loadingShown) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingShown = true;
        }
    }

    public void selectItem(int position) {
        // Marks only the item at position as enabled and clears all the others, which the adapter
        // draws as the single visible select icon; a position out of range clears every item.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).enabled = position == i;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_location_chose);

        locationLayout = (RelativeLayout) findViewById(R.id.dialog_location);

        provinceText = (TextView) findViewById(R.id.text_province);
        provinceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A level can be reopened only if its header has non-blank text and loading is not
                // shown; the list is then rebuilt from provinces.
                if (!loadingShown && !provinceText.getText().toString().trim().equals("")) {
                    provinceText.setTextColor(Color.parseColor("#415FFF"));
                    cityText.setTextColor(Color.BLACK);
                    zoneText.setTextColor(Color.BLACK);
                    level = 1;
                    items.clear();
                    items.addAll(provinces);
                    adapter.setItems(items);
                    // Restores the scroll to the province that was last picked.
                    listView.setSelection(provincePosition);
                }
            }
        });

        cityText = (TextView) findViewById(R.id.text_city);
        cityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the province header, here switching back to the city list.
                if (!loadingShown && !cityText.getText().toString().trim().equals("")) {
                    provinceText.setTextColor(Color.BLACK);
                    cityText.setTextColor(Color.parseColor("#415FFF"));
                    zoneText.setTextColor(Color.BLACK);
                    level = 2;
                    items.clear();
                    items.addAll(cities);
                    adapter.setItems(items);
                    listView.setSelection(cityPosition);
                }
            }
        });

        zoneText = (TextView) findViewById(R.id.text_zone);
        zoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule again for the zone list; the zone header is emptied after a new
                // province pick, so this click is refused until a city is chosen.
                if (!loadingShown && !zoneText.getText().toString().trim().equals("")) {
                    provinceText.setTextColor(Color.BLACK);
                    cityText.setTextColor(Color.BLACK);
                    zoneText.setTextColor(Color.parseColor("#415FFF"));
                    level = 3;
                    items.clear();
                    items.addAll(zones);
                    adapter.setItems(items);
                    listView.setSelection(zonePosition);
                }
            }
        });

        // The list view is created only here, so setters called before the dialog is created fill
        // the lists but skip the scroll reset.
        listView = (ListView) findViewById(R.id.location_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
    }

    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

    public void setProvinces(JSONArray locations) {
        provinces.clear();
        for (int i = 0; i < locations.length(); i++) {
            // Each JSON element becomes a level-1 item; onItemClick picks its branch from that
            // level.
            provinces.add(new RegionItem(JsonUtil.getJSONObjectAt(locations, i), 1));
        }
        Collections.sort(provinces, nameComparator);

        // Blanks firstWord on each item that repeats the previous item's label, leaving the label
        // only on the first row of each group; for example, sorted labels A, A, B become A, "", B.
        // This relies on the sort above placing items with the same first character next to each
        // other.
        String first = "";
        for (int i = 0; i < provinces.size(); i++) {
            if (first.equals(provinces.get(i).firstWord)) {
                provinces.get(i).firstWord = "";
            } else {
                first = provinces.get(i).firstWord;
            }
        }
        // The list is shown only while the dialog is at province level, so data arriving while
        // another level is shown does not replace it.
        if (level == 1) {
            items.clear();
            items.addAll(provinces);
            adapter.setItems(items);
            if (listView != null) {
                listView.setSelection(0);
            }
        }
    }

    public void hideLoading() {
        if (loadingLayout != null && loadingShown) {
            loadingLayout.setVisibility(View.GONE);
            loadingShown = false;
        }
    }

    /**
     * Follows the same steps as setProvinces for level-2 items; the list is shown only while level
     * is 2, which onItemClick sets after a province pick.
     */
    public void setCities(JSONArray locations) {
        cities.clear();
        for (int i = 0; i < locations.length(); i++) {
            cities.add(new RegionItem(JsonUtil.getJSONObjectAt(locations, i), 2));
        }
        Collections.sort(cities, nameComparator);

        String first = "";
        for (int i = 0; i < cities.size(); i++) {
            if (first.equals(cities.get(i).firstWord)) {
                cities.get(i).firstWord = "";
            } else {
                first = cities.get(i).firstWord;
            }
        }
        if (level == 2) {
            items.clear();
            items.addAll(cities);
            adapter.setItems(items);
            if (listView != null) {
                listView.setSelection(0);
            }
        }
    }

    /**
     * Follows the same steps for level-3 items, shown only while level is 3, which is set after a
     * city pick.
     */
    public void setZones(JSONArray locations) {
        zones.clear();
        for (int i = 0; i < locations.length(); i++) {
            zones.add(new RegionItem(JsonUtil.getJSONObjectAt(locations, i), 3));
        }
        Collections.sort(zones, nameComparator);

        String first = "";
        for (int i = 0; i < zones.size(); i++) {
            if (first.equals(zones.get(i).firstWord)) {
                zones.get(i).firstWord = "";
            } else {
                first = zones.get(i).firstWord;
            }
        }
        if (level == 3) {
            items.clear();
            items.addAll(zones);
            adapter.setItems(items);
            if (listView != null) {
                listView.setSelection(0);
            }
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DemoVideoHelper.logInfo("LocationChoseDialog", "onItemClick position = " + position);
        // Positions outside items are ignored.
        if (position < 0 || position >= items.size()) { return; }

        // The branch follows the clicked item's own level, not the level field.
        switch (items.get(position).level) {
            case 3:
                zonePosition = position;
                zoneText.setText(items.get(position).name);
                provinceText.setTextColor(Color.BLACK);
                cityText.setTextColor(Color.BLACK);
                zoneText.setTextColor(Color.BLACK);
                // Marks the picked zone in place, and notifyDataSetChanged redraws the select icon
                // before the dialog closes.
                selectItem(position);
                adapter.notifyDataSetChanged();
                locationLayout.setVisibility(View.VISIBLE);
                // The dialog is dismissed only when a listener is set; without one it stays open
                // on the zone list.
                if (listener != null) {
                    listener.onZoneSelected(items.get(position).name);
                    this.dismiss();
                }
                break;
            case 2:
                cityPosition = position;
                cityText.setText(items.get(position).name);
                // The zone header gets placeholder text and the highlight color, which marks zones
                // as the next level to fill.
                zoneText.setText("未选择");
                provinceText.setTextColor(Color.BLACK);
                cityText.setTextColor(Color.BLACK);
                zoneText.setTextColor(Color.parseColor("#415FFF"));
                selectItem(position);

                // The adapter now shows the emptied zones list directly until setZones rebuilds
                // items from the new zones.
                zones.clear();
                adapter.setItems(zones);
                adapter.notifyDataSetChanged();
                locationLayout.setVisibility(View.VISIBLE);
                // Set before the listener call, so a setZones made from within onCitySelected
                // already sees level 3 and shows its list.
                level = 3;
                if (listener != null) {
                    listener.onCitySelected(items.get(position).name);
                }
                break;
            case 1:
                provincePosition = position;
                provinceText.setText(items.get(position).name);
                cityText.setText("未选择");
                // The zone header is emptied rather than given placeholder text, so its click
                // handler refuses it until a city is picked.
                zoneText.setText("");
                provinceText.setTextColor(Color.BLACK);
                cityText.setTextColor(Color.parseColor("#415FFF"));
                zoneText.setTextColor(Color.BLACK);
                selectItem(position);

                // Both lower lists are cleared, since a new province makes the earlier city and
                // zone data stale; the adapter shows the empty cities list until setCities refills
                // it.
                cities.clear();
                zones.clear();
                adapter.setItems(cities);
                adapter.notifyDataSetChanged();
                locationLayout.setVisibility(View.VISIBLE);
                // Set before the listener call for the same reason as level 3, so setCities from
                // within onProvinceSelected shows its list.
                level = 2;
                if (listener != null) {
                    listener.onProvinceSelected(items.get(position).name);
                }
                break;
        }
    }
}
