/*
 * Background task that saves a copy of a GIF's image into a target directory under a freshly
 * generated file name. It first looks the URL up in Fresco's main disk cache and copies that file
 * if present; otherwise it streams the URL into the new file. Either way it records a local path
 * in the item's fallbackUrl. On the main thread the result is handed to the listener: the item on
 * success, null on failure.
 */
package com.quavovik.pocketvideo.download;

import android.os.AsyncTask;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.quavovik.pocketvideo.model.GifSettings;
import com.quavovik.pocketvideo.util.DensityUtils;
import com.quavovik.pocketvideo.util.FileNameUtils;
import com.quavovik.pocketvideo.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<GifSettings, Void, Boolean> {

    public interface DownloadListener {
        public void onDownloadComplete(GifSettings item);
    }

    /**
     * Cleared after the first delivery, so the listener is notified at most once.
     */
    private DownloadListener listener;
    private GifSettings item;

    private File targetDir;

    public ImageDownloadTask(File targetDir) {
        this.targetDir = targetDir;
    }

    /**
     * Returns the file behind the URL's entry in Fresco's main disk cache, or null when it is not
     * cached. Needs Fresco to be initialized, as the application class does at startup, and casts
     * each cached resource to a file-backed one.
     */
    private File getCachedFile(String imageUrl) {
        ImageRequest request = ImageRequest.fromUri(imageUrl);
        CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(request, null);
        BinaryResource mm = ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
        if (mm == null) {
            return null;
        }

        FileBinaryResource rr = (FileBinaryResource)mm;

        return rr.getFile();
    }

    @Override
    protected Boolean doInBackground(GifSettings... params) {

        // Only the first argument is used; executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        this.item = params[0];
        String imageUrl = this.item.url;
        File resultFile = getCachedFile(imageUrl);

        boolean succeeded = false;

        if (! targetDir.exists()) {
            targetDir.mkdirs();
        }

        String extension = FileNameUtils.getExtension(imageUrl);

        // The base name comes from generateId and the extension is taken from the URL, so the copy
        // keeps the URL's extension.
        String newFileName = DensityUtils.generateId() + "." + extension;
        File file = new File(targetDir, newFileName);

        // if the image is not already in the fresco cache, download it manually
        if (resultFile == null) {
            int count;
            try {
                URL url = new URL(imageUrl);
                InputStream input = url.openStream();
                OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
                byte data[] = new byte[2048];


                boolean cancelled = false;
                // Cancellation is checked after each 2048-byte chunk is written, so a cancelled
                // download stops within one buffer.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    if (this.isCancelled()) {
                        cancelled = true;
                        break;
                    }
                }

                output.flush();
                output.close();
                input.close();

                // A cancelled download leaves a partial file, so it is removed and the task
                // reports failure.
                if (cancelled) {
                    file.delete();
                }
                else {
                    resultFile = file;
                    this.item.fallbackUrl = resultFile.getAbsolutePath();
                    succeeded = true;
                }


            } catch (MalformedURLException e) {
                Logger.errorWithThrowable(this, "MalformedURLException", e);
            } catch (IOException e) {
                Logger.errorWithThrowable(this, "IOException", e);
            }

        }
        else {
            // Here fallbackUrl points at the Fresco cache file itself, while the download branch
            // points it at the new copy.
            this.item.fallbackUrl = resultFile.getAbsolutePath();

            // copy the cached image into the target directory
            try {
                DensityUtils.copy(resultFile, file);
                succeeded = true;
            } catch (IOException e) {
                // A failed copy removes any partial target file and leaves succeeded false, though
                // fallbackUrl has already been set.
                if (file.exists()) {
                    file.delete();
                }
            }

        }

        return new Boolean(succeeded);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the main thread through onPostExecute; after a cancel AsyncTask calls onCancelled
     * instead, so the listener is not told.
     */
    protected void deliverResult(Boolean succeeded) {
        super.onPostExecute(succeeded);

        if (this.listener != null) {

            if (succeeded) {
                this.listener.onDownloadComplete(this.item);
            }
            else
            {
                this.listener.onDownloadComplete(null);
            }

            this.listener = null;
        }
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        deliverResult(succeeded);
    }

}
