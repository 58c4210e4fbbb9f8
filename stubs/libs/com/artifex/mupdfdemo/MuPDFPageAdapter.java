/*
 * Stand-in for MuPDFPageAdapter of the MuPDF Android viewer (com.artifex.mupdfdemo), which no
 * Maven repository serves. Written from the app's calls. It renders no PDF: it offers one plain
 * white page view per page of the core, labelled with the page number.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MuPDFPageAdapter extends BaseAdapter {

    private final Context context;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView page = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        page.setBackgroundColor(Color.WHITE);
        page.setTextColor(Color.GRAY);
        page.setGravity(Gravity.CENTER);
        page.setText("Page " + (position + 1) + " / " + getCount());
        return page;
    }
}
