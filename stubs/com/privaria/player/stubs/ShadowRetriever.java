/*
 * Stand-in for the phone's MediaMetadataRetriever, whose Robolectric shadow has no embedded
 * pictures: getEmbeddedPicture returns the cover art stored in the file's own tag.
 */
package com.privaria.player.stubs;

import android.media.MediaMetadataRetriever;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@Implements(MediaMetadataRetriever.class)
public class ShadowRetriever extends ShadowMediaMetadataRetriever {

    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        this.path = path;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() throws Exception {
        Artwork artwork = AudioFileIO.read(new File(path)).getTag().getFirstArtwork();
        return artwork == null ? null : artwork.getBinaryData();
    }
}
