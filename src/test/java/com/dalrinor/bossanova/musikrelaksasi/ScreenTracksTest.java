package com.dalrinor.bossanova.musikrelaksasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each screen's shipped tracks: a list that goes through its manager, of assets a player can open. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTracksTest {

    private int array(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    @Test
    public void everyScreenHasAnExpandableListOfOpenableAssetTracks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String screen : MainActivity.SCREENS) {
            int files = array(screen + "_track_files");
            assertTrue(screen, Playlist.isExpandable(app, array(screen + "_track_types"), files));
            Playlist playlist = new Playlist.PlaylistExpander(app).withResources(app, files, array(screen + "_track_titles"),
                    array(screen + "_track_descriptions"), array(screen + "_track_types")).build();
            assertEquals(screen, app.getResources().getStringArray(files).length, playlist.size());
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                assertTrue(item.isAsset() && !item.type.isLiveStream());
                app.getAssets().openFd(screen + "/playlist_827291_495624_" + screen.substring(5) + "/" + item.uri).close();
            }
        }
    }
}
