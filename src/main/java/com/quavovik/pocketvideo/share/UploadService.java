/*
 * Uploads video files on the IntentService's worker thread, handling one intent at a time. An
 * intent with command 0 and upload type TYPE_CCHANNEL stores the serialized video file, type and
 * token in fields, then performUpload posts the file as multipart form data with the video's meta
 * info as extra text fields. The outcome goes out as an upload-state broadcast carrying the video
 * id, 0 for success or 1 for failure, and the upload type. The fields must be set before the
 * upload starts because broadcastUploadState reads them back.
 */
package com.quavovik.pocketvideo.share;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.quavovik.pocketvideo.model.DPVideoFile;
import com.quavovik.pocketvideo.util.DensityUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class UploadService extends IntentService {

    /**
     * The no-argument constructor is what the system uses to create the service; the name labels
     * its worker thread.
     */
    public UploadService() {
        super("UploadService");
    }

    public UploadService(String name) {
        super(name);
    }

    /**
     * performUpload calls this synchronously on the same worker thread, once per upload.
     */
    public static abstract interface UploadCallback
    {
        void onUploadFinished(boolean finished);
    }

    /**
     * Written by onHandleIntent before each upload and read by performUpload and
     * broadcastUploadState.
     */
    private DPVideoFile videoFile;
    private int uploadType;
    private String cchanToken;

    private void uploadToCchan() {
        // Start upload
        performUpload(new UploadCallback() {
            @Override
            public void onUploadFinished(boolean finished) {
                if (finished) {
                     Log.d("UploadService", "C CHANNEL Upload Finished");
                } else {
                    Log.d("UploadService", "C CHANNEL Upload Failed");
                }
                // State 0 means success and 1 means failure.
                broadcastUploadState(finished ? 0 : 1);
            }
        });
    }

    private void clearState() {
    }

    //notify listeners of the upload state
    private void broadcastUploadState(int status) {
        Intent uploadStateChangedIntent = new Intent();
        uploadStateChangedIntent.setAction("com.quavovik.pocketvideo.UPLOAD_STATE_CHANGED_ACTION");
        // Receivers can match the broadcast to a video by its mID.
        uploadStateChangedIntent.putExtra("videoFileId", this.videoFile.mID);
        uploadStateChangedIntent.putExtra("state", status);
        uploadStateChangedIntent.putExtra("type", this.uploadType);
        getBaseContext().sendBroadcast(uploadStateChangedIntent);
    }

    private void performUpload(final UploadCallback callback) {
        boolean success = false;
        try
        {
            URL url = new URL(DensityUtils.serverUrl("https://userupload.cchan.tv/recvapp/up/"));
            String basicAuth = DensityUtils.encodeBasicAuth("YOUR_USERNAME", "YOUR_PASSWORD");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "Basic " + basicAuth);
            connection.setRequestProperty("X-CChan-Token", cchanToken);

            connection.setRequestProperty("X-CChan-Language", DensityUtils.getLanguage());
            // Seconds since the epoch: 1234567 ms becomes "1234".
            connection.setRequestProperty("X-CChan-Ts", String.valueOf(System.currentTimeMillis() / 1000));

            File file = videoFile.getCChannelFile();
            // Without a file no body is sent and success stays false, so the callback reports
            // failure.
            if (file != null) {
                writeMultipartBody(connection, "clipfile", "clipfile.MOV", "video/quicktime", file, videoFile.mMetaInfo);
                Log.d("UploadService", "C CHANNEL Responce:" + connection.getResponseCode());
                // Reading the response code sends the request; only 200 counts as success.
                success = connection.getResponseCode() == 200;
            }
            connection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
           e.printStackTrace();
        }
        // Reached on every path, including the caught exceptions, so the callback runs exactly
        // once.
        callback.onUploadFinished(success);
    }

    public static void writeMultipartBody(HttpURLConnection conn, String nameFile, String filename, String mimeType, File file, Map<String, String> params)
            throws IOException {
        // A random UUID in the boundary makes it unlikely to occur inside the file bytes.
        String boundary = "*****" + UUID.randomUUID().toString() + "*****";

        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

        String attachmentName = nameFile;
        String attachmentFileName = filename;
        String crlf = "\r\n";
        String twoHyphens = "--";

        outputStream.writeBytes(twoHyphens + boundary + crlf);
        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"" + crlf);
        outputStream.writeBytes("Content-Type:" + mimeType + crlf);
        outputStream.writeBytes("Content-Transfer-Encoding: binary" + crlf);
        outputStream.writeBytes(crlf);

        FileInputStream fileInputStream = new FileInputStream(file);
        // The buffer is the smaller of available() and 3 MiB: a 10 MiB file gets a 3 MiB buffer
        // and reads of 3, 3, 3 and 1 MiB. Once available() reaches 0, bufferLength is 0, read
        // returns 0 and the loop ends, and an empty file writes no bytes at all.
        int bufferSize = 3 * 1024 * 1024;
        int available = fileInputStream.available();
        int bufferLength = Math.min(available, bufferSize);
        byte[] buffer = new byte[bufferLength];
        int bytesRead = 0;
        while ( (bytesRead = fileInputStream.read(buffer, 0, bufferLength)) > 0) {
            outputStream.write(buffer, 0, bytesRead);
            available = fileInputStream.available();
            bufferLength = Math.min(available, bufferSize);
        }

        outputStream.writeBytes(crlf);

        // Each map entry becomes a text/plain part whose value is written as UTF-8.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            outputStream.writeBytes(twoHyphens + boundary + crlf);
            outputStream.writeBytes("Content-Disposition: form-data; name=" + '"' + entry.getKey() + '"' + crlf);
            outputStream.writeBytes("Content-Type: text/plain" + crlf);
            outputStream.writeBytes(crlf);
            outputStream.write(entry.getValue().getBytes("UTF-8"));
            outputStream.writeBytes(crlf);
        }
        // The boundary followed by two hyphens closes the multipart body.
        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
        outputStream.flush();
        outputStream.close();
    }

    //executed on a background thread
    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without a "command" extra defaults to 0 and starts an upload.
        int command = intent.getIntExtra("command", 0);
        final DPVideoFile videoFile = (DPVideoFile)intent.getSerializableExtra("videoFile");
        final int uploadType = intent.getIntExtra("uploadType", DPVideoFile.TYPE_NONE);
        if (command == 0) {
            // begin uploading
            this.videoFile = videoFile;
            this.uploadType = uploadType;
            // Any other upload type stores the fields but sends nothing and broadcasts nothing.
            if (this.uploadType == DPVideoFile.TYPE_CCHANNEL) {
                String cchanToken = intent.getStringExtra("cchantoken");
                this.cchanToken = cchanToken;
                uploadToCchan();
                return;
            }
        } else if (command == 0) {
            if (!this.videoFile.mID.equals(videoFile.mID)) return;
            if (uploadType != DPVideoFile.TYPE_CCHANNEL) return;
            clearState();
        }
    }
}
