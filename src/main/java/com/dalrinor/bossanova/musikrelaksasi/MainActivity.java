/*
 * Each row's title and the screen it opens are paired by index: onCreate resolves TITLES into the
 * row texts, and onItemClick builds a class name from SCREENS at the tapped position, so both
 * arrays must list the screens in the same order.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the audio screens by title and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Simple class names of the screens; the full name is the app's package name plus a dot plus
     * the entry.
     */
    static final String[] SCREENS = {"Audio359358", "Audio359403", "Audio359407", "Audio359470",
            "Audio359536", "Audio359560", "Audio359583", "Audio359779"};

    private static final int[] TITLES = {R.string.Audio359358_activity_title, R.string.Audio359403_activity_title,
            R.string.Audio359407_activity_title, R.string.Audio359470_activity_title,
            R.string.Audio359536_activity_title, R.string.Audio359560_activity_title,
            R.string.Audio359583_activity_title, R.string.Audio359779_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles are resolved once, when the activity is created, so the list has exactly
        // TITLES.length rows.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, position 0 opens packageName + ".Audio359358"; this works only while the
        // application package matches the Java package of the screens.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
