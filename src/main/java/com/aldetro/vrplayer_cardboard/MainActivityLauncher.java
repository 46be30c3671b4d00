/*
 * Runs the app's two screens in one activity. onCreate shows the preload layout and starts a
 * VrPrelaunchDownloader. generateMainMenuScreenLayout later swaps in a menu built from the
 * content.cfg that sits in internal storage. A tap on an entry either starts VrPlayerActivity on a
 * finished .mp4 in external files, or starts a VrDownloader that writes a .part file, which
 * setDownloadDone renames once progress reaches 100. Both tasks are held in fields that are handed
 * across configuration changes, so callbacks, the back key and pause or resume reach whichever
 * task is still running.
 */
package com.aldetro.vrplayer_cardboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.vrplayer.MixpanelProperties;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * The program's start: shows the preload screen while VrPrelaunchDownloader updates the content,
 * then the main menu, from which videos are downloaded with VrDownloader and played.
 */
public class MainActivityLauncher extends Activity implements VrDownloader.VrDownloaderCallback {

    private static final String TAG = "MainActivityLauncher";

    /**
     * Slot 0 of the retained array; the tests read it directly to wait for the update.
     */
    VrPrelaunchDownloader prelaunchDownloader;
    /**
     * Null until the first download starts, then the most recent one, finished or not; slot 1 of
     * the retained array.
     */
    VrDownloader videoDownloader;
    ProgressBar preloadProgressBar;
    /**
     * Null on the preload screen; assigned only when the menu layout exists.
     */
    private ProgressBar downloadProgressBar;
    private MixpanelAPI mixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mixpanel = MixpanelAPI.getInstance(this, MixpanelProperties.MIXPANEL_TOKEN, false);
        setContentView(R.layout.preload);
        preloadProgressBar = (ProgressBar) findViewById(R.id.preload_progress_bar);

        // A recreated activity (rotation) takes over the running tasks instead of starting others.
        Object[] retained = (Object[]) getLastNonConfigurationInstance();
        // First creation: start the content update; the menu is built only after it ends.
        if (retained == null) {
            prelaunchDownloader = new VrPrelaunchDownloader(this, getString(R.string.server_path),
                    getString(R.string.config_file_name));
            prelaunchDownloader.execute();
            return;
        }
        // The indices match the array built in onRetainNonConfigurationInstance.
        prelaunchDownloader = (VrPrelaunchDownloader) retained[0];
        prelaunchDownloader.setCallingActivity(this);
        videoDownloader = (VrDownloader) retained[1];
        if (videoDownloader != null) {
            videoDownloader.setActivity(this);
        }
        // A task that has already ended will not call back again, so the recreated activity builds
        // its menu itself; while the task still runs, the menu is left to it.
        if (prelaunchDownloader.getStatus() == AsyncTask.Status.FINISHED) {
            generateMainMenuScreenLayout();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Slot 0 holds the prelaunch task and slot 1 the video task, which may be null; onCreate
        // reads them by these positions.
        return new Object[] {prelaunchDownloader, videoDownloader};
    }

    public String getContentResolution() {
        return getString(R.string.content_resolution);
    }

    public void setPreloadProgressBar(int progress) {
        preloadProgressBar.setProgress(progress);
    }

    /**
     * Replaces the preload screen by one entry per element of content.cfg's "content" array.
     */
    public void generateMainMenuScreenLayout() {
        setContentView(R.layout.main_menu);
        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress_bar);
        // The new layout inflates a fresh bar, so a download that survived recreation must be
        // pointed at it or its progress would go to a detached view.
        if (videoDownloader != null) {
            videoDownloader.setProgressBar(downloadProgressBar);
        }
        LinearLayout entries = (LinearLayout) findViewById(R.id.menu_entries);
        JSONArray content = readContent();
        for (int i = 0; i < content.length(); i++) {
            JSONObject element = content.optJSONObject(i);
            // The refresh marker "(n)" is no part of the video's file name.
            final String video = element.optString("video_name").replace("(n)", "");
            // A missing sphere_type counts as 0; a value that is not an integer makes parseInt
            // throw and stops building the menu.
            final int sphereType = Integer.parseInt(element.optString("sphere_type", "0"));
            // The shown name is everything before the first '_'. For "city night_low(n)", video is
            // "city night_low", prefix is "city night" and the thumbnail is "city
            // night_thumbnail.png". A name without '_' gives index -1 and substring throws.
            String prefix = video.substring(0, video.indexOf('_'));

            View entry = getLayoutInflater().inflate(R.layout.menu_entry, entries, false);
            ((TextView) entry.findViewById(R.id.entry_name)).setText(prefix);
            // Thumbnails live in internal files; if one is missing, decodeFile returns null and
            // the entry shows no image.
            File thumbnail = getFileStreamPath(prefix + "_thumbnail.png");
            ((ImageView) entry.findViewById(R.id.entry_thumbnail))
                    .setImageBitmap(BitmapFactory.decodeFile(thumbnail.getPath()));
            entry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    playOrDownload(video, sphereType);
                }
            });
            entries.addView(entry);
        }
    }

    /**
     * content.cfg's "content" array, empty when there is no content.cfg.
     */
    private JSONArray readContent() {
        try {
            // A missing file and a document without a "content" array both land in the catch.
            byte[] cfg = Files.readAllBytes(getFileStreamPath("content.cfg").toPath());
            return new JSONObject(new String(cfg, "UTF-8")).getJSONArray("content");
        } catch (IOException | JSONException e) {
            Log.d(TAG, "no content: " + e);
            // An empty array yields an empty menu rather than an error.
            return new JSONArray();
        }
    }

    private void playOrDownload(String video, int sphereType) {
        // Only a finished download has this name; an unfinished one ends in .part, so it never
        // counts as playable.
        File movie = new File(getExternalFilesDir(null), video + ".mp4");
        if (movie.exists()) {
            Intent intent = new Intent(this, VrPlayerActivity.class);
            intent.putExtra(VrPlayerActivity.EXTRA_VIDEO_PATH, movie.getPath());
            intent.putExtra(VrPlayerActivity.EXTRA_SPHERE_TYPE, sphereType);
            startActivity(intent);
            return;
        }
        // A tap while a download is pending or running is ignored, so a tap never starts a second
        // download over the first.
        if (isDownloading()) {
            return;
        }
        String url;
        try {
            // Encoded as VrPrelaunchDownloader encodes file names.
            url = getString(R.string.server_path)
                    + URLEncoder.encode(video, "UTF-8").replace("+", "%20") + ".mp4";
        } catch (IOException e) {
            // UTF-8 is always supported by Java, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        // The task writes to the .part path, given both to its constructor and as its target;
        // setDownloadDone strips the suffix.
        String partPath = movie.getPath() + ".part";
        videoDownloader = new VrDownloader(this, downloadProgressBar, partPath);
        videoDownloader.setMixPanelObj(mixpanel);
        videoDownloader.execute(url, partPath);
    }

    private boolean isDownloading() {
        // PENDING and RUNNING count; FINISHED or never created does not.
        return videoDownloader != null && videoDownloader.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Called after every run that was not cancelled; progress is 100 only when it succeeded.
     */
    public void setDownloadDone(String movie_filepath) {
        // Example: ".../beach_low.mp4.part" loses its last five characters and becomes
        // ".../beach_low.mp4", which playOrDownload then finds. Below 100 this method leaves the
        // file alone.
        if (videoDownloader.progress == 100.0f) {
            File partFile = new File(movie_filepath);
            partFile.renameTo(new File(movie_filepath.substring(0,
                    movie_filepath.length() - ".part".length())));
        }
    }

    public void setDownloadFailedNoSpace(String movie_filepath) {
        Toast.makeText(this, R.string.download_failed_no_space, Toast.LENGTH_LONG).show();
    }

    public void setDownloadFailedNoConnection(String movie_filepath) {
        Toast.makeText(this, R.string.download_failed_no_connection, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // During a download, back cancels it and keeps the activity open; only without one does it
        // leave.
        if (isDownloading()) {
            videoDownloader.requestCancel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoDownloader != null) {
            // The download is held while the activity is not in the foreground and resumed in
            // onResume.
            videoDownloader.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoDownloader != null) {
            videoDownloader.unpause();
        }
    }
}
