// Stand-in for the HeaderListView library (no registry here serves it): a list of sections,
// each under a header row, that hands a tapped row to its adapter as (section, row).
package com.applidium.headerlistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class HeaderListView extends ListView {

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SectionAdapter adapter = (SectionAdapter) getAdapter();
                int[] place = adapter.locate(position);
                if (place[1] >= 0) {
                    adapter.rowClicked(place[0], place[1]);
                }
            }
        });
    }

    public abstract static class SectionAdapter extends BaseAdapter {

        public abstract int sectionCount();

        public abstract String header(int section);

        public abstract List<?> rows(int section);

        public abstract void rowClicked(int section, int row);

        // {section, row} of a list position; row -1 is the section's header
        int[] locate(int position) {
            for (int section = 0; section < sectionCount(); section++) {
                int size = rows(section).size();
                if (position <= size) {
                    return new int[]{section, position - 1};
                }
                position -= size + 1;
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getCount() {
            int count = 0;
            for (int section = 0; section < sectionCount(); section++) {
                count += 1 + rows(section).size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            int[] place = locate(position);
            return place[1] < 0 ? header(place[0]) : rows(place[0]).get(place[1]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setText(String.valueOf(getItem(position)));
            // Headers here are ordinary rows that scroll away with the list, whereas the library
            // keeps the current section's header pinned at the top.
            if (locate(position)[1] < 0) {
                view.setBackgroundColor(Color.LTGRAY);
            }
            return view;
        }
    }
}
