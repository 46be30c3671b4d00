/*
 * Drives downloads from the menu through Host, then reads the events that the Mixpanel library
 * stored in its own SQLite database instead of mocking the library. The library writes that
 * database on its own schedule, so queuedEvents polls it until the expected number of app events
 * appear. Each test then checks their order and properties.
 */
package com.aldetro.vrplayer_cardboard;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.ViewGroup;

import com.aldetro.vrplayer.MixpanelProperties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A download's analytics events, queued by the real Mixpanel library. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The events that the app has queued in Mixpanel's database (not the library's own, which carry
     * another token), waiting up to ten seconds for count.
     */
    private static List<JSONObject> queuedEvents(File database, int count) throws Exception {
        // Polls every 100 ms for at most 100 tries, about ten seconds. It returns whatever it has
        // even when short, so the size assertion reports the shortfall.
        List<JSONObject> events = new ArrayList<>();
        for (int tries = 0; tries < 100 && events.size() < count; tries++) {
            Thread.sleep(100);
            // Each try rereads the whole table, so no row is counted twice.
            events.clear();
            if (!database.exists()) {
                // Until the database file exists there is nothing to read; the try still counts
                // toward the limit.
                continue;
            }
            SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = db.rawQuery("SELECT data FROM events ORDER BY _id", null)) {
                while (cursor.moveToNext()) {
                    JSONObject event = new JSONObject(cursor.getString(0));
                    // Only events carrying the app's token are kept.
                    if (MixpanelProperties.MIXPANEL_TOKEN.equals(event.getJSONObject("properties").getString("token"))) {
                        events.add(event);
                    }
                }
            }
            db.close();
        }
        return events;
    }

    @Test
    public void downloadFromTheMenuTracksItsEventsWithTheirProperties() throws Exception {
        // With no beach_low.mp4 present, tapping the first entry starts a download.
        MainActivityLauncher activity = Host.start();

        ((ViewGroup) activity.findViewById(R.id.menu_entries)).getChildAt(0).performClick();
        Host.finish(activity.videoDownloader);

        // Both events name the .part path as Movie and the encoded server URL as Source.
        String part = new File(activity.getExternalFilesDir(null), "beach_low.mp4.part").getPath();
        List<JSONObject> events = queuedEvents(activity.getDatabasePath("mixpanel"), 2);
        assertEquals(2, events.size());
        assertEquals("Download Movie", events.get(0).getString("event"));
        assertEquals("Download Movie Completed", events.get(1).getString("event"));
        for (JSONObject event : events) {
            JSONObject properties = event.getJSONObject("properties");
            assertEquals(part, properties.getString("Movie"));
            assertEquals("http://127.0.0.1:8089/beach_low.mp4", properties.getString("Source"));
        }
    }

    @Test
    public void aFailedDownloadTracksItsErrorAndNoCompletion() throws Exception {
        MainActivityLauncher activity = Host.start();
        ViewGroup entries = activity.findViewById(R.id.menu_entries);

        // A single free block of external storage makes the first download fail for lack of space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1, 1);
        entries.getChildAt(0).performClick();
        Host.finish(activity.videoDownloader);
        // A download that succeeds afterwards, so that all the failure's events are queued.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000);
        entries.getChildAt(0).performClick();
        Host.finish(activity.videoDownloader);

        List<String> names = new ArrayList<>();
        // Expected order: the failed attempt's start and error, then the retry's start and
        // completion. subList ignores any later events.
        for (JSONObject event : queuedEvents(activity.getDatabasePath("mixpanel"), 4)) {
            names.add(event.getString("event"));
        }
        assertEquals(Arrays.asList("Download Movie", "Error", "Download Movie", "Download Movie Completed"),
                names.subList(0, 4));
    }
}
