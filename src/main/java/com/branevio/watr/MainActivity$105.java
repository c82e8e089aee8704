package com.branevio.watr;

import android.view.View;

class MainActivity$105 implements android.view.View.OnClickListener {
        final MainActivity activity;

        MainActivity$105(MainActivity mainActivity) {
            this.activity = mainActivity;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            // Calls newPlaylist with null. What null means is decided there.
            this.activity.newPlaylist(null);
        }
    }
