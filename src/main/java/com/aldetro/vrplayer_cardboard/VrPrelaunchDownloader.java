/*
 * Runs on a background thread to keep a local content manifest and its thumbnail images current
 * with a server. It downloads the server manifest to temp.cfg and compares its "version" with the
 * one in content.cfg. When the server copy is newer, or no content.cfg exists, it rewrites
 * content.cfg with only the current resolution's entries, downloads missing thumbnails and deletes
 * images the manifest no longer names. Otherwise it only fetches thumbnails missing for the
 * entries already in content.cfg. The shared progress and keys fields carry state between these
 * steps, and progress is pushed to the activity's progress bar until it reaches 100.
 */
package com.aldetro.vrplayer_cardboard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class asynchronously downloads data to update the application.
 */
public class VrPrelaunchDownloader extends AsyncTask<String, Float, Integer> {
    /**
     * Progress percentage shown by the activity's preload bar; the background steps move it
     * through 15, 25, 35 and per-video increments, and every path ends by setting it to 100.
     */
    public int progress = -1;

    private static final String TAG = "VrSimpleDownloader";


    /**
     * Each download lands in a ".part" name first, and changePartFileToComplete drops the suffix
     * once it is complete, e.g. "content.cfg.part" becomes "content.cfg".
     */
    private static final String app_CFG_File_PART = "content.cfg.part";
    private static final String app_CFG_File      = "content.cfg";
    private static final String temp_CFG_File_PART= "temp.cfg.part";
    private static final String temp_CFG_File     = "temp.cfg";
    /**
     * Static, so it is shared by all instances; it names the top-level manifest key (for example
     * "low") whose array is copied into content.cfg as "content".
     */
    static private String contentResolution = "low";
    /**
     * Set of video_name values to process; it is null until a pass starts and is recreated at the
     * start of each pass, and the HashSet collapses duplicate names.
     */
    private Set<String> keys;
    private String serverpath;
    private String cfgFileOnServer;
    private MainActivityLauncher activity;
    /**
     * 1048576 bytes is 2^20; it sizes both the BufferedInputStream and the read buffer in the
     * download loop.
     */
    private final  int buffer_size = 1048576;  // 1 MB file chunk




    /**
     * callingActivity must be non-null, because the resolution is read from it right away.
     */
    public VrPrelaunchDownloader(MainActivityLauncher callingActivity, String serverPath, String ServerSideAppCFGFile) {
        keys = null;
        activity = callingActivity;
        serverpath = serverPath;
        cfgFileOnServer = ServerSideAppCFGFile;
        progress = 0;
        contentResolution = activity.getContentResolution();
    }

    /**
     * Re-reads the resolution as well, since the new activity may report a different one.
     */
    public void setCallingActivity(MainActivityLauncher callingActivity) {
        activity = callingActivity;
        contentResolution = activity.getContentResolution();
    }


    @Override
    protected void onPreExecute(){
        // Runs on the main thread before doInBackground and resets progress for this run.
        progress = 0;
    }



    /**
     * Gets version number of file
     */
    private long getVersionNumberFromConfig(Context ctx, String cfgFile){
        // Stays 0 when the file can't be read or has no "version" key, so a missing version never
        // compares as newer than another missing one.
        long versionNumber = 0;

        try {
            boolean versionFound = false;

            InputStream input = ctx.openFileInput(cfgFile);
            JsonReader reader = new JsonReader(new InputStreamReader(input,"UTF-8"));

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (!versionFound && (name.equals("version"))) {
                    versionFound = true;
                    versionNumber = reader.nextLong();
                }
                else {
                    reader.skipValue();
                }

                // Stops at the first "version", leaving the rest of the object unread before the
                // reader is closed.
                if(versionFound)
                    break;
            }

            reader.close();
            input.close();


        } catch (IOException e) {
            Log.e("message: ",e.getMessage());
        }

        return versionNumber;
    }


    /**
     * Copies one content object field by field and collects its video name into keys; every value
     * must be a JSON string, because nextString is used for all of them.
     */
    private void writeContentElements(Context ctx, JsonReader reader, JsonWriter writer) throws IOException {
        reader.beginObject();
        writer.beginObject();
        while (reader.hasNext()) {
            String contentName    = reader.nextName();
            String contentElement = reader.nextString();

            // The value is written before the "(n)" marker is cut off, so content.cfg keeps the
            // marker and only the entry in keys is stripped.
            writer.name(contentName).value(contentElement);

            if(contentName.equals("video_name")) {
                // A "(n)" marker asks for the old thumbnail to be replaced: for "clip_hd(n)" the
                // name becomes "clip_hd", prefix "clip", and "clip_thumbnail.png" is deleted so
                // that step 4 downloads it again.
                int ovewriteIndicator = contentElement.indexOf("(n)");
                boolean removeOldFiles = ovewriteIndicator != -1;

                if(removeOldFiles){
                    // content element without file overwrite indicator
                    contentElement = contentElement.substring(0,ovewriteIndicator);

                    // The name needs a '_' before the marker; without one, indexOf returns -1 and
                    // substring throws.
                    String shortenedVidName = contentElement.substring(0,contentElement.indexOf('_'));
                    String  thumbnailName = shortenedVidName+"_thumbnail.png";
                    File thumbnailfile = ctx.getFileStreamPath(thumbnailName);
                    if(thumbnailfile.exists()){
                        ctx.deleteFile(thumbnailName);
                    }
                }

                keys.add(contentElement);
            }
        }
        reader.endObject();
        writer.endObject();
    }



    private void updateConfigFileOnDisk(Context ctx, InputStream input, OutputStream output) throws IOException {
        // The stream arguments are replaced here, so the caller's own variables stay null.
        input  = ctx.openFileInput(temp_CFG_File);
        output = ctx.openFileOutput(app_CFG_File_PART, Context.MODE_PRIVATE);

        JsonReader reader = new JsonReader(new InputStreamReader(input,"UTF-8"));
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(output,"UTF-8"));
        writer.setIndent("    ");

        // Keeps only version, force_update, min_app_version and the array under the current
        // resolution key, which is renamed "content"; with resolution "high", the "high" array
        // becomes "content" and a "low" array is skipped.
        reader.beginObject();
        writer.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("version")){
                long versionNumber = reader.nextLong();
                writer.name("version").value(versionNumber);
            }
            else if (name.equals("force_update")){
                String forceUpdateString = reader.nextString();
                writer.name("force_update").value(forceUpdateString);
            }
            else if (name.equals("min_app_version")){
                String versionNumberString = reader.nextString();
                writer.name("min_app_version").value(versionNumberString);
            }
            else if (name.equals(contentResolution)) {
                writer.name("content");
                reader.beginArray();
                writer.beginArray();
                while (reader.hasNext()) {
                    writeContentElements(ctx,reader,writer);
                }
                reader.endArray();
                writer.endArray();
            }
            else{
                reader.skipValue();
            }
        }
        reader.endObject();
        writer.endObject();
        reader.close();
        writer.close();
        input.close();
        output.close();
    }

    /**
     * Reads the saved content.cfg and adds every video_name in its "content" array to keys; a
     * missing file throws IOException to the caller.
     */
    private void buildContentList(Context ctx) throws IOException {
        InputStream input = ctx.openFileInput(app_CFG_File);
        JsonReader reader = new JsonReader(new InputStreamReader(input,"UTF-8"));

        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("content")){
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String contentName    = reader.nextName();
                        String contentElement = reader.nextString();
                        if(contentName.equals("video_name")){
                            keys.add(contentElement);
                        }
                    }
                    reader.endObject();
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        reader.close();
        input.close();
    }


    /**
     * Does nothing if the part file is absent; the name is cut at the first ".part", so
     * "a_thumbnail.png.part" becomes "a_thumbnail.png".
     */
    private void changePartFileToComplete(Context ctx, String partFilename){
        File partFile = ctx.getFileStreamPath(partFilename);
        if(partFile.exists()){
            int partIndex = partFilename.indexOf(".part");
            String nonPartFilename = partFilename.substring(0,partIndex);
            File nonPartFile = ctx.getFileStreamPath(nonPartFilename);
            partFile.renameTo(nonPartFile);
        }
    }

    /**
     * @param ctx
     * @param app_config_exists
     * @return boolean indicating whether or not the update was successfully initiated
     */
    private boolean updateAppDataOnDisk(Context ctx, boolean app_config_exists){
        InputStream input = null;
        OutputStream output = null;
        boolean updateSucessful = true;
        // A fresh set, so names from an earlier pass are not reused.
        keys = new HashSet<String>();

        try {
            // step 1: create content.cfg.part
            updateConfigFileOnDisk(ctx,input,output);

            // step 2: rename content.cfg.part -> content.cfg
            if(app_config_exists) {
                // The old content.cfg is deleted only after the new part file has been fully
                // written, so a failure in step 1 leaves the old manifest in place.
                ctx.deleteFile(app_CFG_File);
            }
            changePartFileToComplete(ctx, app_CFG_File_PART);

            // step 3: build a list of images only to keep
            progress += 5;	updateProgressOnMainThread();
            // Lists image files before any downloads, so thumbnails fetched in step 4 are never in
            // the removal set.
            File files = ctx.getFilesDir();
            File paths[] = files.listFiles();

            Set<String> namesOfImgFilesOnDiskToRemove = new HashSet<String>();
            for(File path: paths){
                String filename = path.getName();
                // Matches ".png" or ".astc" anywhere in the name; only names of the form
                // X_thumbnail.png are ever taken out of the set later, so every ".astc" file and
                // every other png is deleted in step 5.
                if((filename.indexOf(".png") != -1) || (filename.indexOf(".astc") != -1)) {
                    namesOfImgFilesOnDiskToRemove.add(filename);
                }
            }
            progress += 5;	updateProgressOnMainThread();

            // step 4: download any new thumbnails
            int num_vids = keys.size();
            int vid_process_count	 = 0;
            // Progress is 35 here when called from doInBackground (25 plus two steps of 5); with 5
            // videos, 65/5 gives 13 each and ends at 100, while with 3 videos it gives 21 each and
            // ends at 98. With no videos the division yields Infinity and the cast gives
            // Integer.MAX_VALUE, but the loop never runs.
            int progressionRate = (int)((float)(100 - progress)/num_vids);
            Iterator<String> iterator = keys.iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();

                String shortenedVidName = key.substring(0,key.indexOf('_'));
                String  thumbnailName = shortenedVidName+"_thumbnail.png";
                File thumbnailfile = ctx.getFileStreamPath(thumbnailName);


                if(!thumbnailfile.exists()) {
                    // URLEncoder encodes a space as '+', which is turned into %20 here; a literal
                    // '+' is already encoded as %2B, so it is not changed.
                    String urlEncodedFilename = URLEncoder.encode(thumbnailName, "UTF-8").replace("+", "%20");
                    // A failed download is not renamed, so no completed thumbnail appears under
                    // that name.
                    if(downloadDataFromServerToInternalMemory(activity, serverpath + urlEncodedFilename, thumbnailName + ".part")){
                        changePartFileToComplete(ctx,thumbnailName+".part");
                    }
                }
                else{
                    // this image exists as expected so don't remove it
                    namesOfImgFilesOnDiskToRemove.remove(thumbnailName);
                }

                vid_process_count++;
                progress += progressionRate;
                updateProgressOnMainThread();
            }

            // step 5: Remove all image files that are no longer in the manifest file
            Iterator<String> cleanupIterator = namesOfImgFilesOnDiskToRemove.iterator();
            while(cleanupIterator.hasNext()) {
                String fileName = cleanupIterator.next();
                ctx.deleteFile(fileName);
            }


            // remove temp file from disk
            ctx.deleteFile(temp_CFG_File);
        } catch (IOException e1) {
            // Returning false makes doInBackground delete content.cfg.part.
            e1.printStackTrace();
            updateSucessful = false;
        }finally{
            /* set the progress to 100 so main tread can transition out of preloading */
            progress = 100;
            updateProgressOnMainThread();

            if(input != null){
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(output != null){
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return updateSucessful;
    }



    @Override
    protected Integer doInBackground(String... s) {
        boolean checkForMissingFiles = false;

        // step 1 - download the content manifest file from the server to local memory
        String cfgFileAddressOnServer = serverpath + cfgFileOnServer;
        Context ctx = activity;
        // If encoding throws, the raw file name is used as it is.
        String urlEncodedFileName = cfgFileOnServer;
        try {
            // URLEncoder was not percent encoding spaces, so replace any '+' characters with a "%20" string
            urlEncodedFileName =  URLEncoder.encode(cfgFileOnServer, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean download_status = downloadDataFromServerToInternalMemory(ctx,serverpath+urlEncodedFileName,temp_CFG_File_PART);


        if (download_status) {

            // step 2 - turn the downloaded part file into the temporary config file
            progress = 15;updateProgressOnMainThread();
            // Turns temp.cfg.part into temp.cfg, which is the file that getVersionNumberFromConfig
            // and updateConfigFileOnDisk read.
            changePartFileToComplete(ctx,temp_CFG_File_PART);
            progress = 25;updateProgressOnMainThread();

            // step 3 - compare versions between old content file and the downloaded CFG file
            File file = ctx.getFileStreamPath(app_CFG_File);
            boolean appFileExists = file.exists();
            if(appFileExists) {
                long serVerCFGVersion = getVersionNumberFromConfig(ctx,temp_CFG_File);
                long appVerCFGVersion = getVersionNumberFromConfig(ctx,app_CFG_File);

                // step 4 - if new version is > app version, update data on the disk accordingly
                if (serVerCFGVersion > appVerCFGVersion) {
                    Log.d(TAG, "app version updated from: " + appVerCFGVersion + " to " + serVerCFGVersion);

                    boolean updateSuccess = updateAppDataOnDisk(ctx,appFileExists);

                    // step 5 - if something went wrong during update then remove the old .part file
                    if(!updateSuccess){
                        ctx.deleteFile(app_CFG_File_PART);
                    }
                } else {
                    ctx.deleteFile(temp_CFG_File);
                    checkForMissingFiles = true;
                }
            }
            else{
                // With no local manifest, the server copy is installed whatever its version.
                boolean updateSuccess = updateAppDataOnDisk(ctx,appFileExists);

                // step 5 - if something went wrong during update then remove the old .part file
                if(!updateSuccess){
                    ctx.deleteFile(app_CFG_File_PART);
                }
            }
        } else {
            // error downloading content file from the server so just remove .part file from disk
            File tempPartFile = ctx.getFileStreamPath(temp_CFG_File_PART);

            // Removes whatever partial manifest the failed download left behind.
            if(tempPartFile.exists()) {
                ctx.deleteFile(temp_CFG_File_PART);
            }
            checkForMissingFiles = true;
        }


        // This pass only adds thumbnails and never deletes files; if content.cfg is missing,
        // buildContentList throws and the catch still ends progress at 100.
        if(checkForMissingFiles) {
            try {
                keys = new HashSet<String>();
                buildContentList(ctx);

                Iterator<String> iterator = keys.iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    String shortenedVidName = key.substring(0,key.indexOf('_'));
                    String  thumbnailName = shortenedVidName+"_thumbnail.png";

                    File thumbnailfile = ctx.getFileStreamPath(thumbnailName);

                    if(!thumbnailfile.exists()) {
                        String urlEncodedFilename = URLEncoder.encode(thumbnailName, "UTF-8").replace("+", "%20");
                        if(downloadDataFromServerToInternalMemory(activity, serverpath + urlEncodedFilename, thumbnailName + ".part")){
                            changePartFileToComplete(ctx,thumbnailName+".part");
                        }
                    }
                }
                progress = 100;
                updateProgressOnMainThread();
            } catch (IOException e1) {
                e1.printStackTrace();
                progress = 100;
                updateProgressOnMainThread();
            }finally{
                /* set the progress to 100 so main tread can transition out of preloading */
                progress = 100;
                updateProgressOnMainThread();
            }
        }else{
            progress = 100;
            updateProgressOnMainThread();
        }

        // onPostExecute ignores this value.
        return 0;
    }


    /**
     * Progress reaches the UI through updateProgressOnMainThread rather than publishProgress,
     * which this class never calls.
     */
    protected void onProgressUpdate(Float prog){}


    /**
     * The Runnable reads progress when it runs, not when it is posted, so the bar may show a later
     * value than the one set just before the call.
     */
    private void updateProgressOnMainThread(){
        if (activity != null) {
            activity.runOnUiThread(new Runnable(){
                public void run(){
                    activity.setPreloadProgressBar(progress);
                }
            });
        }
    }


	/* A method called after the process reports completion in order to notify the main activity */
    @Override
    protected void onPostExecute(final Integer result) {
        // onPostExecute already runs on the main thread, so runOnUiThread runs the menu build
        // immediately instead of queuing it.
        if (activity != null) {
            activity.runOnUiThread(new Runnable(){
                public void run(){
                    activity.generateMainMenuScreenLayout();
                }
            });
        }
    }



    /**
     * dataName is the full URL. The response body overwrites the private file downloadedName. Any
     * IOException, including one from getInputStream on an HTTP error status, returns false.
     */
    private boolean downloadDataFromServerToInternalMemory(Context ctx, String dataName, String downloadedName) {
        boolean success;

        try {
            success = true;
            URL url = new URL(dataName);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // A plain GET with no request body.
            urlConnection.setDoOutput(false);
            urlConnection.connect();

            InputStream connectionStream = urlConnection.getInputStream();
            BufferedInputStream inputStream = new BufferedInputStream(connectionStream,buffer_size);
            FileOutputStream fileOutput = ctx.openFileOutput(downloadedName, Context.MODE_PRIVATE);

            byte[] buffer = new byte[buffer_size];
            int bufferLength = 0;
            // read returns -1 at end of stream, which ends the loop; a non-empty buffer never
            // yields 0.
            while ((bufferLength = inputStream.read(buffer)) > 0)
                fileOutput.write(buffer, 0, bufferLength);

            fileOutput.close();
            inputStream.close();
        } catch (MalformedURLException e) {
            success = false;
        } catch (IOException e) {
            success = false;
        }

        return success;
    }
}
