/*
 * Shows a song's name, folder, artist, album and date in a frameless bottom sheet dialog. The five
 * strings come from the constructor and are written into the layout's text views in onCreateView.
 * They also travel through saved state as one five-element array under the key "song", so the
 * order written in onSaveInstanceState must match the indexes read back.
 */
package com.privaria.player;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SongInfoBottomSheet extends BottomSheetDialogFragment {

    String songName, songPath, songArtist, songAlbum, songDate;

    // The framework recreates the sheet through this one, after a rotation for example, and
    // onCreateView then takes the fields back from the saved state.
    public SongInfoBottomSheet() {
    }

    public SongInfoBottomSheet(String songName, String songPath, String songArtist, String songAlbum, String songDate) {
        this.songName = songName;
        this.songPath = songPath;
        this.songArtist = songArtist;
        this.songAlbum = songAlbum;
        this.songDate = songDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style is set before the superclass builds the dialog, so the frameless theme applies
        // to it.
        setStyle(STYLE_NO_FRAME, R.style.BottomSheetTheme);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.song_info_sheet, container, false);
        // Only a recreated sheet has saved state; a new sheet keeps the values from its
        // constructor.
        if (savedInstanceState != null) {
            String[] fields = savedInstanceState.getStringArray("song");
            songName = fields[0];
            songPath = fields[1];
            songArtist = fields[2];
            songAlbum = fields[3];
            songDate = fields[4];
        }

        TextView nameText = view.findViewById(R.id.songInfoSheet_nameTxtView);
        TextView pathText = view.findViewById(R.id.songInfoSheet_pathTxtView);
        TextView artistText = view.findViewById(R.id.songInfoSheet_artistTxtView);
        TextView albumText = view.findViewById(R.id.songInfoSheet_albumTxtView);
        TextView dateText = view.findViewById(R.id.songInfoSheet_dateTxtView);

        nameText.setText(songName);
        pathText.setText(songPath);
        artistText.setText(songArtist);
        albumText.setText(songAlbum);
        dateText.setText(songDate);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("song", new String[]{songName, songPath, songArtist, songAlbum, songDate});
    }
}
