/*
 * Loads card and set-logo bitmaps from bundled assets, and card images from a remote ImageSource
 * backed by the FileCache. Asset loads try the configured language folder and then the English
 * one, subsampling when a target size is given. Remote loads try the configured language code and
 * then the default language; a fetched image that decodes is written to its cache entry and marked
 * Ready, so later loads read it from disk. loadAsync runs a remote load on an AsyncTask,
 * cancelling the previous one, and reports through AssetCallback. init must run first, since it
 * sets the asset manager, language, host and placeholders.
 */
package com.galnemex.tcgbase;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ImageLoader {

    // types

    class LoadTask extends AsyncTask<LoadRequest, LoadRequest, LoadRequest> {

        @Override
        protected LoadRequest doInBackground(LoadRequest... tasks) {
            return loadAll(tasks);
        }

        /**
         * loadAll returns null, so this final step notifies no callback; each request is reported
         * from onProgressUpdate instead.
         */
        @Override
        protected void onPostExecute(LoadRequest result) {
            deliverResult(result);
        }

        @Override
        protected void onProgressUpdate(LoadRequest... values) {
            deliverProgress(values);
        }

        /**
         * Maps a finished request to one onResult call: Canceled with no bitmap when the task was
         * cancelled, otherwise Success when a bitmap was loaded and Failed when it stayed null.
         */
        private void notifyCallback(LoadRequest result) {

            if (result != null && result.callback != null) {

                if (isCancelled()) {
                    result.callback.onResult(AssetCallback.AssetResult.Canceled, null);
                } else {
                    if (result.bitmap != null) {
                        result.callback.onResult(AssetCallback.AssetResult.Success, result.bitmap);
                    }
                    else {
                        result.callback.onResult(AssetCallback.AssetResult.Failed, null);
                    }
                }
            }
        }

        protected void deliverResult(LoadRequest result) {
            super.onPostExecute(result);
            notifyCallback(result);
        }

        protected void deliverProgress(LoadRequest... values) {
            super.onProgressUpdate(values);

            for (LoadRequest value : values) {
                notifyCallback(value);
            }
        }

        protected LoadRequest loadAll(LoadRequest... tasks) {

            // Runs on the worker thread; each request is published as soon as it finishes, so a
            // task with several requests reports each one without waiting for the rest.
            for (LoadRequest task : tasks) {

                AppConfig.getInstance().getLanguageCode();

                Bitmap bitmap = ImageLoader.this.loadRemoteImage(task.path);
                if (bitmap != null) {
                    task.bitmap = bitmap;
                }

                publishProgress(task);
            }

            return null;
        }
    }

    public interface AssetCallback {

        void onStart();

        void onResult(AssetResult result, Bitmap bitmap);

        enum AssetResult {
            Success,
            Canceled,
            Failed
        }
    }

    /**
     * Remote image host: fetch gives the named file's bytes, or null when it fails or is missing.
     */
    public interface ImageSource {

        boolean isAvailable();

        ByteArrayOutputStream fetch(String name);
    }

    /**
     * One load job: the remote image name, the bitmap filled in by the worker (left null on
     * failure) and the callback to notify.
     */
    class LoadRequest {

        String path;
        Bitmap bitmap;
        AssetCallback callback;
    }

    // data

    private static final String[] EXTENSIONS = {".jpg", ".webp"};

    private Context context;
    private AssetManager assets;
    private String language;
    private Bitmap noCardImage;
    private Bitmap noLogoImage;

    /**
     * Remote source used by loadCachedImage; while it is null or unavailable, only Ready cache
     * files can be returned.
     */
    ImageSource host = null;
    private static final ImageLoader instance = new ImageLoader();
    /**
     * Only the latest task is tracked; loadAsync cancels it before starting another.
     */
    private LoadTask loadTask = null;

    // methods

    public static ImageLoader getInstance() {
        return instance;
    }

    public void init(Context context, ImageSource host) {
                
        this.host = host;
        this.context = context;
        assets = this.context.getResources().getAssets();
        language = AppConfig.getInstance().getLanguage();

        // The card placeholder is what loadCard returns when no asset matches.
        noCardImage = decodeAsset("no_card.png", AppConfig.getInstance().getImageSize());
        noLogoImage = decodeAsset("no_logo.png", AppConfig.getInstance().getGroupSize());
    }

    /**
     * Returns null when the asset cannot be opened or decoding throws. With no target size, or
     * both dimensions zero or below, the full image is decoded; otherwise bounds are read first
     * and the image is decoded again with a sample size.
     */
    private Bitmap decodeAsset(String path, Point desiredSize) {

        Bitmap bitmap = null;

        try {

            // The whole path is lowercased, so assets must be stored under lowercase names:
            // "images_ENG/X.jpg" is opened as "images_eng/x.jpg".
            path = path.toLowerCase(Locale.ROOT);

            InputStream stream = assets.open(path);
            if (stream == null) {
                return null;
            }

            try {
                System.gc();        // hint for GC to clean local object

                if (desiredSize == null || (desiredSize.x <= 0 && desiredSize.y <= 0)) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
                else {

                    // decode image size only
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(stream, null, options);
                    // The bounds pass consumed the stream, so it is rewound before the real
                    // decode.
                    stream.reset();

                    int width = options.outWidth;
                    int height = options.outHeight;
                    int scale = 0;

                    // scale by width
                    if (desiredSize.x > 0) {
                        // The rounded ratio goes through MathUtils.nextPowerOfTwo and is halved;
                        // e.g. a 1000-pixel wide image with a 250-pixel target gives a rounded
                        // ratio of 4 before that step. The larger of the width and height results
                        // wins.
                        int scaleX = MathUtils.nextPowerOfTwo(Math.round((float) width / (float) desiredSize.x));
                        scale = Math.max(scale, scaleX / 2);
                    }

                    // scale by height
                    if (desiredSize.y > 0) {
                        int scaleY = MathUtils.nextPowerOfTwo(Math.round((float) height / (float) desiredSize.y));
                        scale = Math.max(scale, scaleY / 2);
                    }

                    options.inJustDecodeBounds = false;
                    // A sample size of 0 or 1 makes BitmapFactory decode at full size.
                    options.inSampleSize = scale;

                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                }
            }
            catch (Throwable e) {
                bitmap = null;
            }
            finally {
                stream.close();
            }
        }
        catch (IOException ioException) {
            Log.e("ImageLoader", String.format("Failed to load bitmap from '%s'", path));
            return null;
        }

        return bitmap;
    }

    /**
     * Tries images_<language>/<setId>.jpg, then .webp, then both under images_eng, and returns the
     * placeholder when all fail. With highQuality the decode is subsampled toward the configured
     * image size; without it the asset is decoded at full size.
     */
    public Bitmap loadCard(String setId, boolean highQuality) {

        if (setId == null) {
            return null;
        }

        // try local language version first
        Bitmap bitmap = null;
        for (String extension : EXTENSIONS) {
            bitmap = decodeAsset("images_" + language + "/" + setId + extension, highQuality ? AppConfig.getInstance().getImageSize() : null);
            if (bitmap != null) {
                break;
            }
        }

        // fallback to english
        if (bitmap == null) {
            for (String extension : EXTENSIONS) {
                bitmap = decodeAsset("images_eng/" + setId + extension, highQuality ? AppConfig.getInstance().getImageSize() : null);
                if (bitmap != null) {
                    break;
                }
            }
        }

        return bitmap != null ? bitmap : noCardImage;
    }

    /**
     * Same language-then-English order for one PNG per set, but with no placeholder: returns null
     * when neither file decodes.
     */
    public Bitmap loadLogo(String setId, boolean highQuality) {

        Bitmap bitmap = decodeAsset("logo/" + setId + "_" + language + ".png", highQuality ? AppConfig.getInstance().getGroupSize() : null);
        if (bitmap == null) {
            bitmap = decodeAsset("logo/" + setId + "_eng.png", highQuality ? AppConfig.getInstance().getGroupSize() : null);
        }

        return bitmap;
    }

    /**
     * The cache key is the name alone while the remote file name adds the language, so one entry
     * serves every language: a Ready entry is decoded from disk whichever language is asked for.
     */
    private Bitmap loadCachedImage(String name, String language) {

        String filename = name + '_' + language + ".png";

        // check file
        FileCache.CacheEntry entry = FileCache.getInstance().getOrCreate(name);
        // Only Ready entries are read from disk; a fresh or Picked entry, or none when no cache
        // file could be made, falls through to a remote fetch.
        if (entry != null && entry.getState() == FileCache.CacheState.eCacheStateReady) {

            try {
                System.gc();        // hint for GC to clean local object

                return BitmapFactory.decodeFile(entry.getFile().getAbsolutePath());
            }
            catch (Throwable e) {
                return null;
            }
        }

        // check service
        if (host != null && host.isAvailable()) {

            Bitmap result = null;

            ByteArrayOutputStream buffer = host.fetch(filename);
            if (buffer != null) {

                // resulting bitmap
                try {
                    System.gc();        // hint for GC to clean local object
                    // buffer.size() bounds the decode to the bytes the host wrote.
                    result = BitmapFactory.decodeByteArray(buffer.toByteArray(), 0, buffer.size());
                }
                catch (Throwable ex) {
                    result = null;
                }

                // preserve stream to cache file; data that does not decode is not kept
                if (result != null && entry != null && entry.getFile() != null) {
                    try (FileOutputStream output = new FileOutputStream(entry.getFile())) {
                        output.write(buffer.toByteArray(), 0, buffer.size());
                        // A new entry is Picked after getOrCreate and Picked may move to Ready, so
                        // later calls read this file instead of fetching.
                        entry.setState(FileCache.CacheState.eCacheStateReady);
                    }
                    catch (Throwable e) {
                        Log.e("ImageLoader", String.format("Failed to write inti cache file: %s", e.toString()));
                    }
                }
                else {
                    Log.w("ImageLoader", "Failed to save HQ image in cache");
                }

                try {
                    buffer.close();
                }
                catch (Throwable ex) {
                    Log.w("ImageLoader", "Failed to close stream");
                }

                return result;
            }
            else {
                if ("release".compareTo("staging") != 0) {
                    Debug.log("ImageLoader::getHQCardForLang() Can't find file: '%s'", filename);
                }
            }
        }

        return null;
    }

    /**
     * Looks up without creating, refreshing lastAccess; the file is returned in any state, so it
     * may hold no data unless the entry is Ready.
     */
    public File getCachedFile(String name) {

        FileCache.CacheEntry entry = FileCache.getInstance().get(name);
        if (entry != null) {
            return entry.getFile();
        }

        return null;
    }

    /**
     * Example: with code "fra" and default "eng", "card_fra.png" is fetched first and
     * "card_eng.png" only if that yields null; codes equal ignoring case are tried once.
     */
    public Bitmap loadRemoteImage(String name) {

        String language = AppConfig.getInstance().getLanguageCode();
        String defaultLanguage = AppConfig.getInstance().getDefaultLanguage();

        // try high quality card language version
        Bitmap bitmap = loadCachedImage(name, language);

        // fallback to default language version
        if (bitmap == null) {
            if (language.compareToIgnoreCase(defaultLanguage) != 0) {
                bitmap = loadCachedImage(name, defaultLanguage);
            }
        }

        if (bitmap == null) {
            Log.w("Main", String.format("Failed to load image '%s' from remote storage", name));
        }

        return bitmap;
    }

    /**
     * onStart runs on the caller's thread before the task starts; the result arrives later through
     * onResult. Any earlier task is cancelled with interruption allowed.
     */
    public void loadAsync(String path, ImageLoader.AssetCallback callback) {

        LoadRequest newData = new LoadRequest();
        newData.callback = callback;
        newData.path = path;
        newData.bitmap = null;

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new LoadTask();
        callback.onStart();
        loadTask.execute(newData);
    }
}
