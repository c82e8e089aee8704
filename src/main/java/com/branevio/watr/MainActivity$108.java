package com.branevio.watr;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

class MainActivity$108 implements android.widget.AdapterView.OnItemLongClickListener {
        final MainActivity activity;
        final List rows;

        MainActivity$108(MainActivity mainActivity, List list) {
            this.activity = mainActivity;
            this.rows = list;
        }

        @Override // android.widget.AdapterView.OnItemLongClickListener
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            this.activity.confirmDeletePlaylist((MainActivity.Pl.Row) this.rows.get(position));
            // Returning true consumes the long press, so the normal click does not also open the
            // playlist.
            return true;
        }
    }
