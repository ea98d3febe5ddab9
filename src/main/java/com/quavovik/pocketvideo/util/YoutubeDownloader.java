/*
 * Downloads a YouTube video as MP4 into a new file of the current project and reports progress and
 * results to a DownloadListener. A public quality method calls download, which starts a worker
 * thread. The thread fetches get_video_info, parses it as a query string and picks an MP4 stream
 * from url_encoded_fmt_stream_map, starting at the requested quality and falling back to lower
 * ones. downloadFile then streams that URL to disk. Listener callbacks are posted to the main
 * looper.
 */
package com.quavovik.pocketvideo.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quavovik.pocketvideo.model.ProjectManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class YoutubeDownloader {

  public interface DownloadListener {
    public void onError(String message);
    public void onProgress( int percent );
    public void onComplete(String filename);
  }

  /**
   * Reset to zero at each file download; posted onProgress runnables read this field when they
   * run, not when they were posted.
   */
  private long bytesDownloaded = 0;

  private DownloadListener listener;

  public YoutubeDownloader( DownloadListener l) {
    listener = l;
  }

  private void download( final String videoId, final int videoQuality ) {
    final String url = DensityUtils.serverUrl(String.format("https://www.youtube.com/get_video_info?video_id=%s", videoId));

    Runnable taskChecker = new Runnable() {
      private String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();
        String line;
        try {
          while ((line = reader.readLine()) != null) {
            builder.append(line);
          }
        } catch( IOException e ) {
          Log.e("YoutubeDownloader", "IOException", e);
        }
        return builder.toString();
      }

      // Does nothing without a listener; otherwise posts onError to the main thread so the
      // callback runs on the UI thread.
      private void notifyError( final String message ) {
        if (listener != null) {
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.onError(message);
            }
          });
        }
      }

      // Splits on & and then on =, decoding both sides as UTF-8. Pairs without = are dropped, and
      // a repeated key keeps its last value. For a=b=c only b is kept, because the third piece is
      // ignored.
      private android.support.v4.util.ArrayMap<String, String> parseQuery( String query) {
        android.support.v4.util.ArrayMap<String, String> result = new android.support.v4.util.ArrayMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
          String[] pairValues = pair.split("=");
          if (pairValues != null && pairValues.length >= 2) {
            String key;
            String value;
            try {
              key = URLDecoder.decode(pairValues[0], "UTF-8");
              value = URLDecoder.decode(pairValues[1], "UTF-8");
              result.put(key, value);
            } catch( UnsupportedEncodingException e ) {
              Log.e("YoutubeDownloader", "Unable to decode the string", e);
            }
          }
        }
        return result;
      }

      private void downloadFile(String url) throws MalformedURLException, IOException {
        URL downloadUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
        connection.setRequestProperty("User-Agent",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.102 Safari/537.36");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestMethod("GET");
        connection.setDoOutput(false);
        
        int responseCode = connection.getResponseCode();
        final int contentLength = connection.getContentLength();
        if (responseCode == 200) {
          // The output file is created only after a 200 response, through the current project from
          // ProjectManager.
          final File outFile = ProjectManager.getInstance().getCurrentProject().createVideoFile();
          InputStream is = connection.getInputStream();
          OutputStream os = new FileOutputStream(outFile);
          
          byte[] buffer = new byte[4096];
          int read;
          bytesDownloaded = 0;
          // Each read of up to 4096 bytes posts a progress callback. For example, 2,048,000 of
          // 4,096,000 bytes gives 2048000*100/4096000 = 50 percent; the multiply is done in long
          // before the int cast.
          while( ( read = is.read(buffer)) != -1) {
            bytesDownloaded += read;
            if (listener != null) {
              Handler handler = new Handler(Looper.getMainLooper());
              handler.post(new Runnable() {
                @Override
                public void run() {
                  listener.onProgress((int)(bytesDownloaded*100/contentLength));
                }
              });
            }
            os.write(buffer, 0, read);
          }
          os.flush();
          os.close();
          
          // onComplete is posted only after the file is flushed and closed, so the listener
          // receives the path of a finished file.
          if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
              @Override
              public void run() {
                listener.onComplete(outFile.getPath());
              }
            });
          }

        } else {
          notifyError("Error opening the file");
        }
      }

      @Override
      public void run() {
        try {
          URL requestUrl = new URL(url);
          HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
          int responseCode = connection.getResponseCode();
          // The body is read before the status check, so an error status makes getInputStream
          // throw IOException, which is reported below as NetworkError.
          String response = readStream(connection.getInputStream());
          if (responseCode == 200) {
            android.support.v4.util.ArrayMap<String, String> params = parseQuery(response);
            // Without url_encoded_fmt_stream_map the video is reported as not downloadable and no
            // stream search happens.
            if (!params.containsKey("url_encoded_fmt_stream_map")) {
              Analytics.getInstance().logDownloadFailure(videoId, "NotAllowded");
              notifyError("This video is not allowed for download.");
              return;
            }

            // The stream map is a comma-separated list, and each entry is itself a query string
            // with type, quality and url.
            String[] streams = params.get("url_encoded_fmt_stream_map").split(",");
            // Try the requested quality first, then fall back to lower ones
            for (int i = videoQuality; i >= 0; i--) {
              String desiredQuality;
              // Index 2 maps to hd720, 1 to medium and 0 to small. downloadHighQuality starts at
              // 2, so it tries hd720, then medium, then small.
              switch (i) {
                case 2:
                  desiredQuality = "hd720";
                  break;

                case 1:
                  desiredQuality = "medium";
                  break;

                case 0:
                  desiredQuality = "small";
                  break;

                default:
                  desiredQuality = "medium";
                break;
              }

              for (String encodedStream: streams) {
                android.support.v4.util.ArrayMap<String, String> streamParameters = parseQuery(encodedStream);
                String type = streamParameters.get("type");
                String quality = streamParameters.get("quality");
                String streamUrl = streamParameters.get("url");
                // Only the MIME part before ; is compared, so a type with codec parameters still
                // matches. The first stream with that type and quality is downloaded and ends the
                // search.
                if (type != null && type.split(";")[0].equals("video/mp4") && desiredQuality.equals(quality)) {
                  downloadFile(streamUrl);
                  return;
                }
              }
            }
          }

          // Reached when no quality level yields an MP4 stream, and also when the status was not
          // 200 and no exception was thrown.
          Analytics.getInstance().logDownloadFailure(videoId, "StreamNotFound");
          notifyError("Could not find MP4 stream");

        } catch( MalformedURLException e ) {
          Log.e("YoutubeDownloader", "Malformed Exception", e);
          Analytics.getInstance().logDownloadFailure(videoId, "Malformed Exception");
          notifyError(e.getLocalizedMessage());
        } catch( IOException e ) {
          Log.e("YoutubeDownloader", "IOException", e);
          Analytics.getInstance().logDownloadFailure(videoId, "NetworkError");
          notifyError(e.getLocalizedMessage());
        }
      }
    };
    new Thread(taskChecker).start();
  }

  public void downloadHighQuality(String videoId) {
    download(videoId, 2);
  }

  public void downloadMediumQuality(String videoId) {
    download(videoId, 1);
  }
}
