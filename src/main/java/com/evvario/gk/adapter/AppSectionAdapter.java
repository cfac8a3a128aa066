/*
 * Feeds three fixed sections (shared preferences, databases, files) to a HeaderListView from a map
 * keyed by folder name. Each tapped row goes to a callback as (section, row). swapFiles replaces
 * the map and makes the list redraw.
 */
package com.evvario.gk.adapter;

import android.content.Context;

import com.applidium.headerlistview.HeaderListView;
import com.evvario.gk.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppSectionAdapter extends HeaderListView.SectionAdapter {

    // In the order that AppActivity's clickCallback reads the sections
    private static final String[] SECTIONS = {Utils.SHARED_PREFS, Utils.DATABASES, Utils.FILES};

    private Map<String, List<?>> files;
    private ClickCallback clickCallback;

    public interface ClickCallback {
        void click(int section, int row);
    }

    public AppSectionAdapter(Context context, Map<String, List<?>> files) {
        this.files = files;
    }

    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    public void swapFiles(Map<String, List<?>> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int sectionCount() {
        return SECTIONS.length;
    }

    @Override
    public String header(int section) {
        return SECTIONS[section];
    }

    @Override
    public List<?> rows(int section) {
        List<?> rows = files.get(SECTIONS[section]);
        // A missing key gives an empty section, whose header row is still shown.
        return rows == null ? Collections.emptyList() : rows;
    }

    @Override
    public void rowClicked(int section, int row) {
        // setClickCallback must have been called before a row can be tapped; with no callback this
        // throws NullPointerException.
        clickCallback.click(section, row);
    }
}
