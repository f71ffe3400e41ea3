package com.fenmeria.easebackup;

import android.os.Bundle;

import org.holoeverywhere.app.Activity;

/**
 * The launcher: hosts the app's screens, starting with the local restore screen.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
    }
}
