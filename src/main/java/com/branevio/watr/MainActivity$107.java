package com.branevio.watr;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

class MainActivity$107 implements android.widget.AdapterView.OnItemClickListener {
        final MainActivity activity;
        final List rows;

        MainActivity$107(MainActivity mainActivity, List list) {
            this.activity = mainActivity;
            this.rows = list;
        }

        @Override // android.widget.AdapterView.OnItemClickListener
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The position indexes the same list given to the adapter. Both must share one list,
            // or the wrong playlist opens.
            this.activity.showPlaylist((MainActivity.Pl.Row) this.rows.get(position));
        }
    }
