/*
 * Reads the display name and file path of each external audio row through one content query and
 * keeps them in two lists aligned by index. Only the names are bound to the list view. The click
 * handler maps the tapped position back into the path list, so both lists must keep the same
 * length and order.
 */
package com.privaria.player;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Song list: every external audio row by name. A tap opens PlaySong with that row's path and the
 * paths of all listed rows, in list order.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        String[] PROJECTION = new String[]{
                MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.DATA
        };
        // No sort order is passed, so the list order is whatever order the provider returns, and
        // the path list handed to PlaySong keeps that same order.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                null, null, null);
        // Columns are read by index, so 0 and 1 must match the PROJECTION order: name first, then
        // path.
        while(cursor.moveToNext()){
            names.add(cursor.getString(0));
            paths.add(cursor.getString(1));
        }
        cursor.close();

        ListView listView = findViewById(R.id.main_songsListView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, PlaySong.class);
            intent.putExtra("path", paths.get(position));
            intent.putStringArrayListExtra("paths_arr", paths);
            startActivity(intent);
        });
    }
}
