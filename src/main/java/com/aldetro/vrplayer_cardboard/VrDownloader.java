/*
 * Runs a resumable HTTP download on a background thread and reports the outcome to a callback on
 * the UI thread. execute takes the source URL and the destination path. download asks the server
 * for bytes starting at the existing file's length, checks free space, then streams the body to
 * the file. While streaming it updates the progress bar and obeys pause and cancel flags set from
 * other threads. The float progress also serves as an outcome code: -1 before any data, 0 for an
 * unknown length, 0 to 100 as a percent, -2 for a connection failure and -3 for too little space;
 * onPostExecute picks the callback from it.
 */
package com.aldetro.vrplayer_cardboard;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.ProgressBar;

import com.aldetro.vrplayer.MixpanelProperties;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/***
    Responsible for downloading a video file from the web to local device.
 */
public class VrDownloader extends AsyncTask<String,Float,Integer>{

    private static final String TAG = "VrDownloader";
    private ProgressBar progress_bar = null;
    private VrDownloaderCallback activity;
    /**
     * Reset to -1 by onPreExecute, set on the worker thread by updateProgress and the failure
     * paths, then read by onPostExecute to choose the callback.
     */
    public float progress= -1.0f;
    /**
     * Both flags are volatile because requestCancel, pause and unpause set them from another
     * thread while the download loop polls them.
     */
    private volatile boolean request_cancel = false;
    private volatile boolean pause_download = false;
    /**
     * Static, so a client set through any instance serves every downloader and both
     * sendAnalyticsEvent overloads; while it is null, events are dropped.
     */
    public static MixpanelAPI mixpanel;

    /**
     * Label sent as "Movie" in every analytics event and passed to each callback; it is separate
     * from the destination path given to execute.
     */
    private String video_path = "";
    private static boolean enableMixpanelEvents = MixpanelProperties.ENABLE_MIXPANEL_EVENTS;

    // Constructor
    public VrDownloader(VrDownloaderCallback act, ProgressBar bar, String videopath) {
        progress_bar = bar;
        activity = act;
        video_path = videopath;
    }

    /**
       MixPanel analytic related
     */
    public static void sendAnalyticsEvent(String eventName, String jsonProperties) {
        // A string that does not parse as JSON is logged and its event is dropped, so the payloads
        // built below must stay valid JSON.
        if (enableMixpanelEvents) {
            JSONObject props = null;
            try {
                props = new JSONObject(jsonProperties);
            }
            catch (JSONException e) {
                Log.d(TAG, "Error: Parsing JSON Code-A!");
                e.printStackTrace();
            }
            if (props!=null){
                sendAnalyticsEvent(eventName, props);
            }
        }
    }
    public static void sendAnalyticsEvent(String eventName, JSONObject properties) {
        if (enableMixpanelEvents) {
            if (mixpanel != null) {
                mixpanel.track(eventName, properties);
                // flush asks the client to send queued events now instead of later.
                mixpanel.flush();
            }
        }
    }

    /**
     * Replaces the callback target on a running task; null is allowed, and every use below checks
     * for null first.
     */
    public void setActivity(VrDownloaderCallback selectionActivity) {
        activity = selectionActivity;
    }

    public void setProgressBar(ProgressBar bar) {
        progress_bar = bar;
    }

    /**
     * Writes the static field, so the change is seen by every instance.
     */
    public void setMixPanelObj(MixpanelAPI mixpanelObj) {
        mixpanel = mixpanelObj;
    }

    // interface to communicate back to main  Activity
    public interface VrDownloaderCallback {
        /**
         * Each method receives the video_path label from the constructor, not the destination file
         * path.
         */
        public void setDownloadDone(String movie_filepath);
        public void setDownloadFailedNoSpace(String movie_filepath);
        public void setDownloadFailedNoConnection(String movie_filepath);
    }

    /**
     * Runs on the UI thread before doInBackground and clears any cancel requested before the task
     * started.
     */
    protected void onPreExecute() {
        progress = -1.0f;
        Log.d(TAG, "pre exceute ");
        if (progress_bar != null) {
            progress_bar.setProgress(0);
        }
        request_cancel = false;
    }

    /**
     * Expects s[0] as the source URL and s[1] as the destination path; the result is always 0,
     * since outcomes travel through progress instead.
     */
    protected Integer doInBackground(String... s) {
        Log.d(TAG, "do in background " + s[0]);
        download(s[0], s[1]);
        return 0;
    }

    protected void onProgressUpdate(Float p) {
    }

    /**
     * Runs on the UI thread after download returns. A cancelled run without a failure code reaches
     * no callback, because its progress is -1, 0 or a percent, never -2 or -3.
     */
    protected void onPostExecute(Integer result) {
        // The failure codes -2 and -3 skip this and go to the checks below.
        if (!request_cancel && progress > -2.0f) {
            // -1 is kept. Otherwise progress is forced to 100.
            progress = (progress < 0) ? progress : 100.0f;
            Log.d(TAG, "post execute " + result + " | " + progress);
            if (progress_bar != null) {
                progress_bar.setProgress(100);
            }
            // Analytic tracking
            String jsonMovieAndSrc = "{\"Movie\":"+JSONObject.quote(video_path)
                    +", \"Source\":"+JSONObject.quote(movieSrc)+"}";
            // JSONObject.quote wraps and escapes each value, so names containing quotes or
            // backslashes still give parseable JSON.
            sendAnalyticsEvent("Download Movie Completed", jsonMovieAndSrc);
            if (activity!=null) {
                activity.setDownloadDone(video_path);
            }
        }
        if (progress == -2.0f) { // unable to connect
            if (progress_bar != null) {
                progress_bar.setProgress(0);
            }
            if (activity!=null) {
                activity.setDownloadFailedNoConnection(video_path);
            }
        } else if (progress == -3.0f) { // no space
            if (progress_bar != null) {
                progress_bar.setProgress(0);
            }
            if (activity!=null) {
                activity.setDownloadFailedNoSpace(video_path);
            }
        }
        request_cancel = false;
    }

    // download parameters
    private final int buffer_size = 2*1024;
    /**
     * Milliseconds between checks of the pause flag, about 59 checks a second.
     */
    private final int sleep_time = 17;
    /**
     * Set in download on the worker thread and read by onPostExecute for the completion event.
     */
    private String  movieSrc = "";

    /**
     * Runs on the worker thread. Failures do not throw: they set progress to -2 or -3, send an
     * Error event and return.
     */
    private void download(String src, String dst) {
        movieSrc = src;
        try {
            URL url = new URL(src);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            long downloadedSize = 0;

            File file = new File(dst);
            // Analytic tracking for download
            String jsonMovieAndSrc = "{\"Movie\":"+JSONObject.quote(video_path)+", \"Source\":"+JSONObject.quote(src)+"}";
            // An existing file at dst counts as a partial download; its length becomes the
            // requested start offset, so a 500-byte file asks for bytes=500-.
            if(file.exists()) {
                downloadedSize = file.length();
                sendAnalyticsEvent("Resume Download Movie", jsonMovieAndSrc);
                // to resume
                urlConnection.setRequestProperty("Range", "bytes=" + file.length() +"-");
            } else {
                sendAnalyticsEvent("Download Movie", jsonMovieAndSrc);
                // to start from scratch
                urlConnection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
            }
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.connect();
            String connectionField = urlConnection.getHeaderField("content-range");
            if (urlConnection!=null) {
                if (connectionField != null) {
                    // Content-Range has the form "bytes start-end/total". Cutting six characters
                    // and splitting on '-' yields start, so "bytes 500-1499/1500" gives 500 and
                    // the local offset follows the server's.
                    downloadedSize = Long.valueOf(connectionField.substring("bytes=".length()).split("-")[0]);
                } else {
                    // No Content-Range: the server sends the whole file, written from the start.
                    downloadedSize = 0;
                }
            }
            // This counts only the bytes still to come in this response, so the full size is this
            // value plus the offset: 1000 remaining after offset 500 gives 1500.
            long remainingContentLength = urlConnection.getContentLength();
            // An unknown length, as in a chunked response, is read to the end of the stream with
            // progress at 0 (the bar stays at onPreExecute's 0), as no percent is known;
            // onPostExecute then sets 100.
            if (remainingContentLength == -1) {
                progress = 0.0f;
            }
            // If no-space, then abort the download
            long totalSize = remainingContentLength+downloadedSize;
            // With an unknown length the total becomes the offset minus one, so only the bytes
            // already on disk are weighed.
            if (!hasEnoughSpace(totalSize)) {
                progress = -3.0f;
                // Analytic tracking for failed download
                String jsonError = "{\"Download\":\"Not Enough Space\", \"Movie\":"+JSONObject.quote(video_path)
                        +", \"Source\":"+JSONObject.quote(src)+"}";
                sendAnalyticsEvent("Error", jsonError);
                return;
            }
            // Reading starts only after the space check, so a rejected download leaves dst as it
            // was.
            BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream(), 1024*1024*2);

            FileOutputStream fileOutput;
            // Offset 0 truncates dst and writes from the start, which also covers a server that
            // ignored Range for an existing file; any other offset appends after the bytes already
            // there.
            if (downloadedSize==0) {
                fileOutput = new FileOutputStream(file);
            } else {
                fileOutput = new FileOutputStream(file, true); // append
            }
            byte[] buffer = new byte[1024*1024*2];

            int bufferLength = 0;
            // Clears a pause requested before this run began.
            pause_download = false;
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                if (remainingContentLength != -1) {
                    updateProgress(downloadedSize, totalSize);
                }

                // Cancel takes effect only between reads; a read already blocked on the network
                // finishes first.
                if (request_cancel )  {
                    break;
                }

                stats(bufferLength);
                // While paused, the connection stays open and the thread polls every sleep_time ms
                // until unpause or cancel. An interrupt ends only this wait; the next chunk is
                // read and the wait starts again.
                while (pause_download && !request_cancel) {
                    try {
                        Thread.sleep(sleep_time);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            fileOutput.close();
            inputStream.close();

            // Cancel deletes the whole file, including bytes kept from an earlier run, so the next
            // attempt starts from offset 0.
            if (request_cancel) {
                // download cancelled, discard the partial file
                if (progress_bar != null) {
                    progress_bar.setProgress(0);
                }
                file.delete();
                return;
            }

        } catch (MalformedURLException e) {
            // MalformedURLException is an IOException, so it must be caught first; both end as -2,
            // which onPostExecute reports as no connection.
            e.printStackTrace();
            progress = -2.0f;
            // Analytic tracking for failed download
            String jsonError = "{\"Download\":\"Unable To Connect To Server\", \"Movie\":"+JSONObject.quote(video_path)
                    +", \"Source\":"+JSONObject.quote(src)+"}";
            sendAnalyticsEvent("Error", jsonError);
        } catch (IOException e) {
            e.printStackTrace();
            // Analytic tracking for failed download
            String jsonError = "{\"Download\":\"Unable To Connect To Server\", \"Movie\":"+JSONObject.quote(video_path)
                    +", \"Source\":"+JSONObject.quote(src)+"}";
            sendAnalyticsEvent("Error", jsonError);
            progress = -2.0f;
        }
    }

    /**
     * Maps bytes written so far to a percent of the full size, so 750 of 1500 gives 50.0;
     * publishProgress queues the float for the UI thread.
     */
    private void updateProgress(long cur, long max) {
        float p  = (((float)cur/max) * 100.0f);
        publishProgress(p);
        // The cast truncates, so 99.9 shows as 99 until onPostExecute sets 100.
        int v = (int)p;
        if (progress_bar != null) {
            progress_bar.setProgress(v);
        }
        progress = p;
    }

    /**
     * Only sets the flag. download notices it between reads and deletes the file, and
     * onPostExecute then skips the completion callback.
     */
    public void requestCancel() {
        request_cancel = true;
    }

    /**
     * Static, so the timing and the average are shared by every VrDownloader and carry over
     * between downloads.
     */
    private static boolean stats_init = false;

    private static long prev_time = 0, curr_time = 0;
    private static float avg_speedkb = 0.0f;

    /**
     * Takes each chunk's speed as KB over the seconds since the previous call and moves the
     * running average 1% toward it; the very first call assumes 10 s. A 2048 KB chunk 0.5 s after
     * the last one gives 4096 KB/s and moves an average of 1000 to 1030.96.
     */
    private float stats(int buff_read_size) {
        long duration = 10000000000L; // 10 seconds in nanosecodns
        if (stats_init) {
            curr_time = System.nanoTime();
            duration = curr_time - prev_time;
            prev_time = curr_time;
        } else {
            prev_time = System.nanoTime();
            stats_init = true;
        }

        float speedkb = (buff_read_size / 1024.0f) / (duration / 1000000000.0f);
        avg_speedkb = avg_speedkb * 0.99f +  0.01f * speedkb;
        float avg_speedmb = avg_speedkb / 1024.0f;

        Log.d(TAG, "download speed: " + avg_speedmb + " MB/s | progress: " + progress +"%" );

        return avg_speedkb;
    }

    public static long getAvailableSpaceInBytes() {
        final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both counts are widened to long before multiplying, so a large volume does not overflow
        // int.
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    /**
     * Requires more than twice the size: 1500 bytes needs at least 3001 free, and exactly 3000
     * fails.
     */
    private boolean hasEnoughSpace(long filesizeInBytes) {
        long availSpace = getAvailableSpaceInBytes();
        Log.d(TAG, "download size (" + (filesizeInBytes/1024) + ")  available space ("+(availSpace/1024)+")");
        // Add a 2x buffer in regards of storage size
        filesizeInBytes  *= 2;
        if (filesizeInBytes < availSpace) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes effect after the chunk being read; unpause or requestCancel releases the wait.
     */
    public void pause() {
        pause_download = true;
    }
    public void unpause() {
        pause_download = false;
    }
}
