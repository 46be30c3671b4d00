package com.aldetro.vrplayer_cardboard;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Android host's part, which Robolectric leaves to its caller: free storage, the media
 * player's files, and running the background work and the main looper.
 */
final class Host {

    /**
     * Gives external storage 4 GB free and lets the media player open any file, then starts the
     * program and runs its prelaunch update until the main menu shows.
     */
    static MainActivityLauncher start() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        MainActivityLauncher activity = Robolectric.buildActivity(MainActivityLauncher.class).setup().get();
        finish(activity.prelaunchDownloader);
        return activity;
    }

    /** Waits for the task's background work, then runs what it left for the main thread. */
    static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names that the main menu shows, in order. */
    static List<String> menuEntries(MainActivityLauncher activity) {
        ViewGroup entries = activity.findViewById(R.id.menu_entries);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++) {
            names.add(((TextView) entries.getChildAt(i).findViewById(R.id.entry_name)).getText().toString());
        }
        return names;
    }
}
