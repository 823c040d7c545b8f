/*
 * Links the watch app to a remote training log through OAuth and uploads workout files to it.
 * LogIn opens the authorization page through the Wear OAuthClient, keeps the returned code, and
 * trades it for an access token on a background thread. Init restores both values from default
 * shared preferences and retries that trade when only the code was kept. All state lives in static
 * fields shared by the UI thread and worker threads, and Save writes it back after each change.
 * Upload needs a token and sends a gzip-inflated file as multipart form data; LogOut revokes the
 * token and clears both values.
 */
package org.ralverex.sportygo.wear.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.wearable.authentication.OAuthClient;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.ralverex.sportygo.R;

public class FinalSurge {
    /**
     * Client credentials from Init, sent with every token request; the id also goes out as a
     * header on uploads.
     */
    private static String mId = null;
    private static String mSecret = null;
    /**
     * Authorization code from the last LogIn response, stored as finalsurge_code; a token can only
     * be requested while it is non-empty.
     */
    private static String mCode = null;
    /**
     * Access token; hasToken on it gates Upload and LogOut and sets the stored on/off preference.
     */
    private static String mToken = null;
    /**
     * Kept to at most one live client: LogIn and Done destroy the old one before dropping the
     * reference.
     */
    private static OAuthClient mOAuthClient = null;
    /**
     * Set only by LogIn; its summary switches to the log-out text once a token request completes.
     */
    private static Preference mPreference = null;
    private static final String FINALSURGE_TOKEN = "https://log.finalsurge.com/oauth/token";
    private static final String FINALSURGE_DEAUTHORIZE = "https://log.finalsurge.com/oauth/deauthorize";
    private static final String FINALSURGE_API_FILE = "https://log.finalsurge.com/api/v1/uploads";
    private static final String FINALSURGE_AUTHORIZE = "https://log.finalsurge.com/oauth/authorize";
    private static final String TAG = "FinalSurge";

    /**
     * Called after a successful upload with the upload time in seconds, the same value sent as the
     * workout id.
     */
    public interface Listener {
        void onFinalSurgeUploaded(long time);
    }

    public static void Init(Context ctx, String id, String secret) {
        mId = id;
        mSecret = secret;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (sharedPref != null) {
            // Keys are read only when present, so a missing key leaves the field as it was.
            if (sharedPref.contains("finalsurge_code")) {
                mCode = sharedPref.getString("finalsurge_code", null);
            }
            if (sharedPref.contains("finalsurge_token")) {
                mToken = sharedPref.getString("finalsurge_token", null);
            }
        }

        // A code without a token means an earlier exchange never finished, so it is retried here
        // in the background.
        if (hasCode() && !hasToken()) {
            RequestOrRefreshToken(ctx);
        }
    }

    /**
     * The field is nulled after destroy, so a second call does nothing.
     */
    public static void Done() {
        if (mOAuthClient != null) {
            mOAuthClient.destroy();
            mOAuthClient = null;
        }
    }

    private static void Save(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("finalsurge_code", mCode);
            editor.putString("finalsurge_token", mToken);
            // This flag follows hasToken: false after LogOut clears the token, true once a token
            // is stored.
            editor.putBoolean(ctx.getString(R.string.pref_store_finalsurge), hasToken());
            editor.apply();
        }
    }

    public static void LogIn(final Context ctx, Preference preference) {
        mPreference = preference;

        // The state value ends with the current time in milliseconds, so each request carries a
        // different state.
        String finalSurgeURL = FINALSURGE_AUTHORIZE + "?client-id=" + mId + "&response-type=code&redirect-uri=https://www.android.com/wear/3p_auth/org.ralverex.sportygo&state=SportyGo" + System.currentTimeMillis();

        // A client from an earlier attempt is destroyed first so only one request is pending.
        if (mOAuthClient != null) {
            mOAuthClient.destroy();
            mOAuthClient = null;
        }

        mOAuthClient = OAuthClient.create(ctx);
        mOAuthClient.sendAuthorizationRequest(
                Uri.parse(finalSurgeURL),
                new OAuthClient.Callback() {
                    @Override
                    public void onAuthorizationResponse(Uri requestUrl, Uri responseUrl) {
                        // Only the code query parameter is kept; it is saved before the exchange
                        // so Init can retry if the exchange is lost.
                        if (responseUrl != null) {
                            mCode = responseUrl.getQueryParameter("code");
                            Save(ctx);
                            RequestOrRefreshToken(ctx);
                        }
                    }

                    @Override
                    public void onAuthorizationError(int errorCode) {
                        // Errors are only logged; code and token stay unchanged.
                        Log.w(TAG, "authentication error: " + errorCode);
                    }
                });
    }

    private static boolean hasCode() {
        // An empty string counts as missing, the same as in hasToken.
        return (mCode != null) && (mCode.length() > 0);
    }

    public static boolean hasToken() { return (mToken != null) && (mToken.length() > 0); }

    /**
     * Runs on the worker thread started by RequestOrRefreshToken and blocks on network I/O: posts
     * id, secret and code as a form, reads the whole reply into one string and takes access_token
     * from its JSON.
     */
    private static void _RequestOrRefreshToken(Context context) {
        try {
            StringBuilder parameters = new StringBuilder();
            // Values are URL-encoded in UTF-8 so characters such as & or = inside them cannot
            // split the form fields.
            parameters.append("client-id").append("=").append(URLEncoder.encode(mId, "UTF-8"));
            parameters.append("&").append("client-secret").append("=").append(URLEncoder.encode(mSecret, "UTF-8"));
            parameters.append("&").append("code").append("=").append(URLEncoder.encode(mCode, "UTF-8"));

            HttpsURLConnection connection = (HttpsURLConnection) new URL(FINALSURGE_TOKEN).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                BufferedWriter writer = new BufferedWriter(osw);
                writer.write(parameters.toString());
                writer.flush();

                // Closing the writer chain ends the request body before the response is read.
                writer.close();
                osw.close();
                os.close();

                connection.connect();

                // getInputStream throws on an HTTP error status, which skips the parse, the
                // summary change and Save below.
                InputStream is = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader buffer = new BufferedReader(isr);
                StringBuilder builder = new StringBuilder();
                // A read failure keeps the lines gathered so far and still goes on to parse them.
                try {
                    String line = buffer.readLine();
                    while (line != null) {
                        builder.append(line);
                        line = buffer.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                buffer.close();
                isr.close();
                is.close();

                try {
                    // A missing access_token or a malformed body is only printed, and mToken keeps
                    // its earlier value.
                    JSONObject response = new JSONObject(builder.toString());
                    mToken = response.getString("access_token");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The preference is a UI object, so its summary is changed on the main looper
                // rather than this worker thread.
                if (mPreference != null) {
                    new Handler(Looper.getMainLooper()).post(() ->
                            mPreference.setSummary(context.getString(R.string.summary_log_out))
                    );
                }

                // Runs whether or not parsing found a token, writing whatever mToken now holds.
                Save(context);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Releases the connection on every path through the inner try.
                connection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the exchange on a background-priority thread, and only when a code exists.
     */
    private static void RequestOrRefreshToken(Context context) {
        if (hasCode()) {
            new Thread() {
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    _RequestOrRefreshToken(context);
                }
            }.start();
        }
    }

    /**
     * Does nothing without a token; otherwise code and token are cleared and saved after the
     * revoke attempt even if it fails.
     */
    public static void LogOut(Context ctx) {
        if (hasToken()) {
            new Thread() {
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    String urlString = FINALSURGE_DEAUTHORIZE + "?token=" + mToken;

                    try {
                        HttpsURLConnection connection = (HttpsURLConnection) new URL(urlString).openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mCode = null;
                    mToken = null;
                    Save(ctx);
                }
            }.start();
        }
    }

    /**
     * Toasts must be shown from the main looper, and the callers here run on worker threads.
     */
    private static void Message(Context ctx, String text) {
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
        );
    }

    /**
     * A missing or empty file gets the file-missing toast; with no token the call returns without
     * any message. Otherwise the work runs on a background thread.
     */
    static void Upload(Context ctx, File file, String type, Listener listener) {
        if (file.exists() && file.length() > 0) {
            if (hasToken()) {
                new Thread() {
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        try {
                            String fileName = file.getName();
                            // Drops the last extension, so run.fit.gz becomes run.fit; a name with
                            // no dot makes substring throw and the outer catch ends the upload
                            // without a toast.
                            String fileNameBase = fileName.substring(0, fileName.lastIndexOf("."));
                            // Seconds since the epoch cast to int; sent as the workout-id value
                            // and passed to the listener.
                            int uploadTime = (int) (System.currentTimeMillis() / 1000L);
                            String attachmentName = "file";
                            String crlf = "\r\n";
                            String twoHyphens = "--";
                            // Each part starts with two hyphens and this boundary, matching the
                            // boundary announced in the Content-Type header.
                            String boundary = "foo_bar_baz";

                            HttpsURLConnection connection = (HttpsURLConnection) new URL(FINALSURGE_API_FILE).openConnection();
                            try {
                                connection.setRequestMethod("POST");
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setUseCaches(false);
                                connection.setRequestProperty("Authorization", "Bearer " + mToken);
                                connection.setRequestProperty("client-id", mId);
                                connection.setRequestProperty("Connection", "Keep-Alive");
                                connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                                // Request properties must be set before connect, since a connected
                                // connection rejects further changes.
                                connection.connect();

                                DataOutputStream output = new DataOutputStream(connection.getOutputStream());

                                // The stored file is read as gzip data and inflated fully into
                                // memory, so the server receives the uncompressed bytes.
                                FileInputStream fileStream = new FileInputStream(file);
                                GZIPInputStream gzipStream = new GZIPInputStream(fileStream, 1024);
                                ByteArrayOutputStream builder = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];
                                int length = gzipStream.read(buffer);
                                while (length != -1) {
                                    builder.write(buffer, 0, length);
                                    length = gzipStream.read(buffer);
                                }
                                fileStream.close();
                                gzipStream.close();

                                byte[] data = builder.toByteArray();

                                // First part: the workout-id form field.
                                output.writeBytes(twoHyphens + boundary + crlf);
                                output.writeBytes("Content-Disposition: form-data; name=\"workout-id\"" + crlf);
                                // this is the important crlf.
                                output.writeBytes(crlf);
                                // The value follows the blank line that ends the part headers,
                                // then a CRLF before the next boundary.
                                output.writeBytes(uploadTime + crlf);

                                // send the file
                                output.writeBytes(twoHyphens + boundary + crlf);
                                // Second part: the inflated data under field name file, named
                                // without its last extension.
                                output.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + fileNameBase + "\"" + crlf);
                                output.writeBytes("Content-Type: application/octet" + crlf);
                                // Counts the inflated bytes, not the size of the file on disk.
                                output.writeBytes("Content-Length: " + data.length + crlf);
                                // this is the important crlf 2
                                output.writeBytes(crlf);
                                output.write(data);
                                // this is the important crlf
                                output.writeBytes(crlf);
                                // The closing boundary ends with two extra hyphens, marking that
                                // no parts follow.
                                output.writeBytes(twoHyphens + boundary + twoHyphens);
                                output.close();

                                // Reading the status waits for the server's reply to the body
                                // written above.
                                int responseCode = connection.getResponseCode();

                                // Any status below 300 counts as success and is the only case that
                                // reaches the listener; anything else gets the failure toast.
                                if (responseCode < 300) {
                                    Message(ctx, ctx.getString(R.string.toast_finalsurge_upload_succeeded));
                                    if (listener != null) {
                                        listener.onFinalSurgeUploaded(uploadTime);
                                    }
                                } else {
                                    Message(ctx, ctx.getString(R.string.toast_finalsurge_upload_failed));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Disconnects whether the request succeeded or threw.
                                connection.disconnect();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        } else {
            // Only this branch toasts; a missing token above stays silent.
            Message(ctx, ctx.getString(R.string.toast_file_missing));
        }
    }
}
