package com.branevio.watr;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for playlist rows, showing the name and track count. Every element must be a
 * MainActivity.Pl.Row or getView throws ClassCastException.
 */
class MainActivity$106 extends BaseAdapter {
        final MainActivity activity;
        final List rows;

        MainActivity$106(MainActivity mainActivity, List list) {
            this.activity = mainActivity;
            this.rows = list;
        }

        @Override // android.widget.Adapter
        public int getCount() {
            return this.rows.size();
        }

        @Override // android.widget.Adapter
        public Object getItem(int position) {
            return this.rows.get(position);
        }

        @Override // android.widget.Adapter
        public long getItemId(int position) {
            // The position is used as the id, so ids shift whenever the list changes.
            return position;
        }

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, and a new card is built on every call.
            LinearLayout layout = new LinearLayout(this.activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(this.activity.dp(16.0f), this.activity.dp(12.0f), this.activity.dp(16.0f), this.activity.dp(12.0f));
            GradientDrawable bg = new GradientDrawable();
            // -1 is opaque white.
            bg.setColor(-1);
            bg.setCornerRadius(this.activity.dp(14.0f));
            layout.setBackground(bg);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(this.activity.dp(12.0f), this.activity.dp(4.0f), this.activity.dp(12.0f), this.activity.dp(4.0f));
            layout.setLayoutParams(lp);
            MainActivity.Pl.Row r = (MainActivity.Pl.Row) this.rows.get(position);
            TextView name = new TextView(this.activity);
            name.setText("🎵 " + r.name);
            name.setTextSize(16.0f);
            name.setTextColor(-14800357);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(name);
            TextView count = new TextView(this.activity);
            count.setText(r.ids.size() + " مقطع");
            count.setTextSize(12.0f);
            count.setTextColor(-11571398);
            layout.addView(count);
            return layout;
        }
    }
