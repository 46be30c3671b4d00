/*
 * Exercises MainActivityLauncher's download path against the server at server_path and a local
 * HttpServer. The tests check file contents, the .part rename, progress and toasts. Each test
 * starts the app through Host so the menu exists, runs a download to its end with Host.finish, and
 * only then asserts.
 */
package com.aldetro.vrplayer_cardboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Downloading a video from the main menu with VrDownloader. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private MainActivityLauncher activity;
    private File movie;
    private File part;
    private byte[] onServer;

    @Before
    public void setUp() throws Exception {
        activity = Host.start();
        movie = new File(activity.getExternalFilesDir(null), "city night_low.mp4");
        part = new File(movie.getPath() + ".part");
        // The bytes every successful download must reproduce exactly.
        onServer = Files.readAllBytes(Paths.get("stubs/content/city night_low.mp4"));
    }

    private void tapCityNight() {
        ((ViewGroup) activity.findViewById(R.id.menu_entries)).getChildAt(1).performClick();
    }

    /** Downloads city night's part file from url, as a tap starts it, and waits for the end. */
    private void downloadFrom(String url) throws Exception {
        // Builds the task as playOrDownload does, but with any URL and no progress bar, so tests
        // can aim it at other servers.
        activity.videoDownloader = new VrDownloader(activity, null, part.getPath());
        activity.videoDownloader.execute(url, part.getPath());
        Host.finish(activity.videoDownloader);
    }

    @Test
    public void tapDownloadsTheWholeVideoAndRenamesThePartFile() throws Exception {
        tapCityNight();
        Host.finish(activity.videoDownloader);

        assertArrayEquals(onServer, Files.readAllBytes(movie.toPath()));
        assertFalse(part.exists());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.download_progress_bar)).getProgress());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void partFileIsResumedFromItsLength() throws Exception {
        // A 1000-byte prefix is already on disk; the result must still equal the whole file, with
        // no byte written twice.
        Files.write(part.toPath(), Arrays.copyOf(onServer, 1000));

        tapCityNight();
        Host.finish(activity.videoDownloader);

        assertArrayEquals(onServer, Files.readAllBytes(movie.toPath()));
    }

    @Test
    public void noConnectionShowsItsToast() throws Exception {
        downloadFrom("http://127.0.0.1:1/city%20night_low.mp4"); // a server that does not answer

        // The unreachable port yields the no-connection toast and no finished file.
        assertEquals(activity.getString(R.string.download_failed_no_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(movie.exists());
    }

    @Test
    public void aServerThatIgnoresRangeAndSendsNoLengthGivesTheWholeVideo() throws Exception {
        // This server answers every request with the full body and status 200, so the existing
        // 1000-byte prefix must not stay in front of it.
        Files.write(part.toPath(), Arrays.copyOf(onServer, 1000));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked, with no Content-Range
            exchange.getResponseBody().write(onServer);
            exchange.close();
        });
        server.start();
        try {
            downloadFrom("http://127.0.0.1:" + server.getAddress().getPort() + "/city%20night_low.mp4");
        } finally {
            // Stopped in finally so a failing download does not leave the server bound for later
            // tests.
            server.stop(0);
        }

        assertArrayEquals(onServer, Files.readAllBytes(movie.toPath()));
    }

    @Test
    public void noSpaceShowsItsToast() throws Exception {
        // One free block, against the plenty that Host.start registers, so the size check fails
        // before any video is finished.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1, 1);

        tapCityNight();
        Host.finish(activity.videoDownloader);

        assertEquals(activity.getString(R.string.download_failed_no_space), ShadowToast.getTextOfLatestToast());
        assertFalse(movie.exists());
    }

    @Test
    public void backCancelsTheDownloadAndDeletesThePartFile() throws Exception {
        tapCityNight();
        // Back during the download cancels it rather than finishing the activity.
        activity.onBackPressed();
        Host.finish(activity.videoDownloader);

        assertFalse(part.exists());
        assertFalse(movie.exists());
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }
}
