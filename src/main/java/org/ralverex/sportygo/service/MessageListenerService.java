/*
 * Receives Wearable messages carrying a DataMap and turns them into log entries, optional speech,
 * or a file written to the public Downloads folder. onMessageReceived acts only when the map has a
 * log string. When a file byte array is attached, that string is used as the file name and
 * replaced by a status text from storeData; otherwise the speakout flag decides whether it is
 * spoken. Either way the resulting text is added to the log view.
 */
package org.ralverex.sportygo.service;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.ralverex.sportygo.log.LogFragment;

public class MessageListenerService extends WearableListenerService {

    private static final String ARG_LOG_MESSAGE = "log";
    private static final String ARG_SPEAK_OUT = "speakout";
    private static final String ARG_LOG_FILE = "file";

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Writes data to Downloads under fileName and returns the text to log: the plain file name
     * when data is null or the file already exists, a success line with the byte count when
     * written, or a failure line on an I/O error. For example "run.gpx" with 2048 bytes yields
     * "Download\nrun.gpx 2048bytes".
     */
    private String storeData(String fileName, byte[] data) {
        String result = fileName;
        if (data != null) {
            File file = null;
            try {
                File downloads =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                file = new File(downloads, fileName);
                // Comparing canonical paths rejects names like "../x" that resolve outside
                // Downloads; the separator suffix stops a sibling folder whose name merely begins
                // with the same text from passing.
                String basePath = downloads.getCanonicalPath();
                if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                    throw new IOException("File name outside of downloads: " + fileName);
                }
                // createNewFile returns false for an existing file, so an existing file is never
                // overwritten and nothing is written.
                if (file.createNewFile()) {
                    FileOutputStream oStream = new FileOutputStream(file);
                    oStream.write(data);
                    oStream.flush();
                    oStream.close();
                    // Registers the new file with the media scanner so it appears in the system
                    // media index.
                    MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null, null);
                    result = "Download\n" + fileName + " " + data.length + "bytes";
                    Log.e("Sporty Go App", result);
                }
            } catch (IOException e) {
                Log.e("Sporty Go App", "Error writing file " + fileName);
                result = "Download failed\n" + file.getAbsolutePath() + " " + data.length + "bytes";
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        // The payload must be a serialized DataMap; the path is only logged and does not choose
        // the handling.
        DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());
        Log.i("Sporty Go App", "Received log message: " + path + " - " + dataMap.keySet());

        if (dataMap.containsKey(ARG_LOG_MESSAGE)) {
            String message = dataMap.getString(ARG_LOG_MESSAGE);

            // An attached file takes precedence, and speakout is not read in that case.
            if (dataMap.containsKey(ARG_LOG_FILE)) {
                byte[] data = dataMap.getByteArray(ARG_LOG_FILE);
                if (data != null) {
                    Log.i("Sporty Go App", "Store data: " + data.length + " bytes");
                    try {
                        message = storeData(message, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A missing speakout defaults to false, so plain log messages stay silent;
                // Speaker.speak also does nothing unless the engine was initialized elsewhere.
                boolean speakOut = dataMap.getBoolean(ARG_SPEAK_OUT, false);
                if (speakOut) {
                    try {
                        Speaker.speak(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Each step has its own catch, so a failure while storing or speaking still lets the
            // message reach the log.
            try {
                LogFragment.log(this, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
