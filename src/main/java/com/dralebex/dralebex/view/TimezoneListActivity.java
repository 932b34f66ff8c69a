/*
 * Shows the time zones declared in the timezone XML resource and returns the one the user taps.
 * onCreate sets up the list and its adapter, then initData parses each timezone element into
 * timeZones and notifies the adapter. onItemClick turns the chosen entry's zone id into a
 * java.util.TimeZone and returns it as the "TimeZone" extra with RESULT_OK.
 */
package com.dralebex.dralebex.view;

import app.model.TimeZoneVo;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dralebex.dralebex.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Timezone list interface
 */
public class TimezoneListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private TextView tvTitle;
    private ListView lvTimezone;
    private TimezoneAdapter adapter;
    private List<TimeZoneVo> timeZones = new ArrayList<>();
    private String TAG = "TimezoneListActivity>>";

    private void initEvent() {
        lvTimezone.setOnItemClickListener(this);
    }

    public void onBack(View view) {
        finish();
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        lvTimezone = (ListView) findViewById(R.id.lv_timezone);
        adapter = new TimezoneAdapter();
        lvTimezone.setAdapter(adapter);
        tvTitle.setText(R.string.time_zone_setting);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timezone_list);
        // initView must run first, because initData notifies the adapter that initView creates.
        initView();
        initData();
        initEvent();
    }

    /**
     * Walks the parser's events until END_DOCUMENT and uses only "timezone" start tags that have
     * at least two attributes. A parse or I/O error stops the walk and keeps the entries read so
     * far; the parser is closed in every case.
     */
    private void initData() {
        timeZones.clear();
        XmlResourceParser parser = getResources().getXml(R.xml.timezone);
        try {
            while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                parser.getEventType();
                if (parser.getEventType() == XmlResourceParser.START_TAG && "timezone".equals(parser.getName()) && parser.getAttributeCount() >= 2) {
                    // Attributes are read by position, not by name: the first is the zone id and
                    // the second is the offset text, which is shown exactly as written.
                    String zoneID = parser.getAttributeValue(0);
                    String offset = parser.getAttributeValue(1);
                    // TimeZone.getTimeZone returns GMT for an id it does not recognise, so such an
                    // entry gets a raw offset of 0.
                    int rawOffset = TimeZone.getTimeZone(parser.getAttributeValue(0)).getRawOffset();
                    timeZones.add(new TimeZoneVo(zoneID, offset, rawOffset));
                }
                parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // A TimeZone is Serializable, so it can go directly into the result extra; the caller
        // reads it under the "TimeZone" key.
        intent.putExtra("TimeZone", TimeZone.getTimeZone(timeZones.get(position).getZoneId()));
        setResult(RESULT_OK, intent);
        finish();
    }

    private class TimezoneAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return timeZones.size();
        }

        @Override
        public Object getItem(int position) {
            return timeZones.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This is the same holder pattern as elsewhere: a new holder and view only when none
            // can be reused, otherwise the holder stored in the view's tag.
            TimezoneViewHolder viewHolder = new TimezoneViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(TimezoneListActivity.this).inflate(R.layout.layout_item_timezone, null);
                viewHolder.setNameView((TextView) convertView.findViewById(R.id.tv_timezone_name));
                viewHolder.setOffsetView((TextView) convertView.findViewById(R.id.tv_offset));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (TimezoneViewHolder) convertView.getTag();
            }
            String timezoneName = timeZones.get(position).getName();
            String offset = timeZones.get(position).getOffset();
            viewHolder.getNameView().setText(timezoneName);
            viewHolder.getOffsetView().setText(offset);
            return convertView;
        }

        private class TimezoneViewHolder {
            private TextView nameView;
            private TextView offsetView;

            public TextView getNameView() {
                return nameView;
            }

            public void setNameView(TextView nameView) {
                this.nameView = nameView;
            }

            public TextView getOffsetView() {
                return offsetView;
            }

            public void setOffsetView(TextView offsetView) {
                this.offsetView = offsetView;
            }
        }
    }
}
