/*
 * Checks the menu built from the prelaunch update and both outcomes of a tap: playing a file that
 * already exists, and downloading one that does not.
 */
package com.aldetro.vrplayer_cardboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** The main menu, generated once the prelaunch update is done. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void menuListsTheServersContentAndATapPlaysACompleteVideoOrDownloadsIt() throws Exception {
        MainActivityLauncher activity = Host.start();

        // Names are the video names up to their first '_'.
        assertEquals(Arrays.asList("beach", "city night", "forest"), Host.menuEntries(activity));
        ViewGroup entries = activity.findViewById(R.id.menu_entries);
        assertNotNull(((ImageView) entries.getChildAt(1).findViewById(R.id.entry_thumbnail)).getDrawable());

        File complete = new File(activity.getExternalFilesDir(null), "city night_low.mp4");
        // An empty file is enough, since playOrDownload only checks that the .mp4 exists.
        complete.createNewFile();
        entries.getChildAt(1).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VrPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(complete.getPath(), player.getStringExtra(VrPlayerActivity.EXTRA_VIDEO_PATH));
        // city night's sphere_type is passed on as an int extra; the default -1 would show a
        // missing extra.
        assertEquals(1, player.getIntExtra(VrPlayerActivity.EXTRA_SPHERE_TYPE, -1));

        entries.getChildAt(2).performClick();
        // forest has no file, so its tap starts no activity but does start a download.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(activity.videoDownloader);
        // Lets the started download end before the test finishes.
        Host.finish(activity.videoDownloader);
    }
}
