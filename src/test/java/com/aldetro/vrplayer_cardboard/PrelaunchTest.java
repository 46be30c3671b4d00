/*
 * Runs VrPrelaunchDownloader against the server at server_path and against a port where nothing
 * answers, then checks content.cfg, the thumbnails in internal files and the menu. Most tests go
 * through Host.start, which runs the update the activity starts itself. runAgainst repeats an
 * update on an existing activity with any server path. Both wait for the background work and the
 * main-thread results before asserting.
 */
package com.aldetro.vrplayer_cardboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

/** The prelaunch content update, started by MainActivityLauncher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PrelaunchTest {

    /**
     * Port 1 on the loopback address, where no connection succeeds.
     */
    private static final String SERVER_DOWN = "http://127.0.0.1:1/";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private void runAgainst(MainActivityLauncher activity, String serverPath) throws Exception {
        // Uses the same config file name as the app, so the result replaces what the menu reads.
        VrPrelaunchDownloader downloader = new VrPrelaunchDownloader(activity, serverPath, "content.cfg");
        downloader.execute();
        Host.finish(downloader);
    }

    private JSONObject contentCfg() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(context.getFileStreamPath("content.cfg").toPath()), "UTF-8"));
    }

    private byte[] onServer(String name) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/content", name));
    }

    private byte[] onDevice(String name) throws Exception {
        return Files.readAllBytes(context.getFileStreamPath(name).toPath());
    }

    @Test
    public void firstRunWritesTheContentAndEveryThumbnail() throws Exception {
        MainActivityLauncher activity = Host.start();

        // The preload bar reaches 100 once the update ends.
        assertEquals(100, activity.preloadProgressBar.getProgress());
        JSONObject cfg = contentCfg();
        assertEquals(2, cfg.getLong("version"));
        assertEquals("false", cfg.getString("force_update"));
        assertEquals("1.0", cfg.getString("min_app_version"));
        // The stored config keeps the (n) marker; only the menu strips it.
        assertEquals("city night_low(n)", cfg.getJSONArray("content").getJSONObject(1).getString("video_name"));
        for (String prefix : Arrays.asList("beach", "city night", "forest")) {
            assertArrayEquals(onServer(prefix + "_thumbnail.png"), onDevice(prefix + "_thumbnail.png"));
        }
        // The temporary file is removed once the update completes.
        assertFalse(context.getFileStreamPath("temp.cfg").exists());
    }

    @Test
    public void newerServerVersionReplacesTheContentRefreshesMarkedThumbnailsAndDropsOldOnes() throws Exception {
        // Seeds an older version 1 listing city night and an entry named old.
        Files.write(context.getFileStreamPath("content.cfg").toPath(), ("{\"version\": 1, \"content\": ["
                + "{\"video_name\": \"city night_low\", \"sphere_type\": \"1\"},"
                + "{\"video_name\": \"old_low\", \"sphere_type\": \"0\"}]}").getBytes("UTF-8"));
        // Stale bytes that the newer version must replace, since the server marks city night with
        // (n).
        Files.write(context.getFileStreamPath("city night_thumbnail.png").toPath(), "stale".getBytes());
        Files.write(context.getFileStreamPath("old_thumbnail.png").toPath(), "old".getBytes());

        Host.start();

        assertEquals(2, contentCfg().getLong("version"));
        assertArrayEquals(onServer("city night_thumbnail.png"), onDevice("city night_thumbnail.png"));
        assertArrayEquals(onServer("beach_thumbnail.png"), onDevice("beach_thumbnail.png"));
        // old is no longer listed, so its thumbnail is removed.
        assertFalse(context.getFileStreamPath("old_thumbnail.png").exists());
    }

    @Test
    public void sameVersionFetchesOnlyMissingThumbnails() throws Exception {
        MainActivityLauncher activity = Host.start();
        // One thumbnail goes missing and one is changed locally before an update at the same
        // version.
        assertTrue(context.getFileStreamPath("forest_thumbnail.png").delete());
        Files.write(context.getFileStreamPath("city night_thumbnail.png").toPath(), "kept".getBytes());

        runAgainst(activity, activity.getString(R.string.server_path));

        assertArrayEquals(onServer("forest_thumbnail.png"), onDevice("forest_thumbnail.png"));
        // An existing thumbnail is kept as it is when the version is unchanged.
        assertArrayEquals("kept".getBytes(), onDevice("city night_thumbnail.png"));
    }

    @Test
    public void withTheServerDownTheExistingContentServesAndWithoutItTheMenuIsEmpty() throws Exception {
        MainActivityLauncher activity = Host.start();
        String cfg = contentCfg().toString();

        runAgainst(activity, SERVER_DOWN);
        // With the server down, the existing content.cfg is left byte for byte and the menu still
        // lists it.
        assertEquals(cfg, contentCfg().toString());
        assertEquals(Arrays.asList("beach", "city night", "forest"), Host.menuEntries(activity));

        assertTrue(context.getFileStreamPath("content.cfg").delete());
        runAgainst(activity, SERVER_DOWN);
        // Without content.cfg and without a server, readContent falls back to an empty array and
        // the menu is empty.
        assertEquals(Collections.emptyList(), Host.menuEntries(activity));
    }

    @Test
    public void recreatedActivityKeepsTheRunningDownloader() throws Exception {
        ActivityController<MainActivityLauncher> controller =
                Robolectric.buildActivity(MainActivityLauncher.class).setup();
        // Taken before recreate, which calls onRetainNonConfigurationInstance on the old activity
        // and onCreate on a new one.
        VrPrelaunchDownloader downloader = controller.get().prelaunchDownloader;

        controller.recreate();
        Host.finish(downloader);

        // The new activity holds the same task, and the menu appears once that task ends.
        assertSame(downloader, controller.get().prelaunchDownloader);
        assertEquals(Arrays.asList("beach", "city night", "forest"), Host.menuEntries(controller.get()));
    }
}
