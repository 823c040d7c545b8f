/*
 * Links a wear app to a Strava account through OAuth and uploads recorded activity files to it,
 * keeping all account state in static fields shared by every caller. Init must run first: it
 * stores the client id and secret and reloads the saved code, tokens and expiry from the default
 * SharedPreferences. LogIn sends the authorization request through OAuthClient, and its callback
 * saves the returned code and exchanges it for tokens on a background thread. Upload runs on its
 * own thread, refreshes an expired token in line, posts a multipart form and reports the new
 * upload id through Listener. LogOut revokes access and clears the saved state, and Done releases
 * the OAuth client.
 */
package org.ralverex.sportygo.wear.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.wearable.authentication.OAuthClient;
import android.util.JsonReader;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.ralverex.sportygo.R;

/**
 * All members are static, so one account and one set of tokens serve the whole process; the fields
 * are written by the worker threads that this class starts.
 */
public class Strava {
    private static final String TAG = "Strava";

    /**
     * Called on the upload worker thread, not the main thread, and only when a nonzero id was
     * parsed from the upload response.
     */
    public interface Listener {
        void onStravaUploaded(long id);
    }

    private static String mId;
    private static String mSecret;
    /**
     * Authorization code from the OAuth redirect; it is kept after tokens are obtained because
     * hasCode gates every token request, including refreshes.
     */
    private static String mCode;
    private static String mToken;
    private static String mTokenType;
    private static String mRefreshToken;
    /**
     * Expiry in milliseconds since the epoch, converted from the seconds in the token response;
     * the default 0 makes isExpired report true.
     */
    private static long mTokenExpireDate;
    /**
     * Set by LogIn so that a successful token response can change its summary.
     */
    private static Preference mPreference;
    /**
     * At most one client is held; LogIn destroys the previous one before creating a new one, and
     * Done releases it.
     */
    private static OAuthClient mOAuthClient;

    /**
     * Each key is read only when present, so a missing key leaves the field with whatever value it
     * already had.
     */
    public static void Init(Context ctx, String id, String secret) {
        mId = id;
        mSecret = secret;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (null != pref) {
            if (pref.contains("strava_code")) {
                mCode = pref.getString("strava_code",null);
            }
            if (pref.contains("strava_token")) {
                mToken = pref.getString("strava_token",null);
            }
            if (pref.contains("strava_type")) {
                mTokenType = pref.getString("strava_type",null);
            }
            if (pref.contains("strava_refresh")) {
                mRefreshToken = pref.getString("strava_refresh",null);
            }
            if (pref.contains("strava_expire")) {
                mTokenExpireDate = pref.getLong("strava_expire",0);
            }
        }
        // Covers a code that was saved but never turned into a token, for example when the
        // exchange started by LogIn failed; without this the user would stay logged out until they
        // signed in again.
        if (hasCode() && !hasToken()) {
            RequestOrRefreshToken(ctx);
        }
    }

    /**
     * Nulls the field after destroying it, so a second call does nothing.
     */
    public static void Done() {
        if (null != mOAuthClient) {
            mOAuthClient.destroy();
            mOAuthClient = null;
        }
    }

    /**
     * Writes all five values on every call; Android's editor treats a null string as a removal, so
     * after LogOut the keys disappear and Init leaves the fields null.
     */
    private static void Save(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("strava_code", mCode);
            editor.putString("strava_token", mToken);
            editor.putString("strava_type", mTokenType);
            editor.putString("strava_refresh", mRefreshToken);
            editor.putLong("strava_expire", mTokenExpireDate);
            // Mirrors the logged-in state into the app's Strava setting, so the setting turns off
            // when no token remains.
            editor.putBoolean(ctx.getString(R.string.pref_store_strava), hasToken());
            // apply commits in memory at once and writes to disk asynchronously, so this can be
            // called from worker threads without blocking them.
            editor.apply();
        }
    }

    /**
     * The preference is remembered before the request so that the token exchange, which finishes
     * later, can update its summary.
     */
    public static void LogIn(final Context ctx, Preference preference) {
        mPreference = preference;
        if (null != mOAuthClient) {
            mOAuthClient.destroy();
            mOAuthClient = null;
        }
        // The state value carries the current time, so each request sends a different state.
        String request = "https://www.strava.com/oauth/authorize"
                + "?client_id=" + mId
                + "&scope=activity:write"
                + "&approval_prompt=force"
                + "&response_type=code"
                + "&redirect_uri=https://www.android.com/wear/3p_auth/org.ralverex.sportygo"
                + "&state=SportyGo" + System.currentTimeMillis();
        mOAuthClient = OAuthClient.create(ctx);
        mOAuthClient.sendAuthorizationRequest(Uri.parse(request), new OAuthClient.Callback() {
            @Override
            public void onAuthorizationResponse(Uri requestUri, Uri responseUri) {
                // Handle successful response.
                if (null != responseUri) {
                    // If the redirect has no code parameter this stores null, hasCode becomes
                    // false and the following exchange does nothing.
                    mCode = responseUri.getQueryParameter("code");
                    // The code is persisted before the exchange, so Init can retry it if the
                    // exchange does not finish.
                    Save(ctx);
                    RequestOrRefreshToken(ctx);
                }
            }

            // Failures are only logged; any previously stored code and tokens stay as they were.
            @Override
            public void onAuthorizationError(int errorCode) {
                // Authorization failed.
                Log.w(TAG, "authentication error: " + errorCode);
            }
        });
    }

    /**
     * The three checks treat null and the empty string the same way, as absent.
     */
    private static boolean hasCode() { return null != mCode && mCode.length() > 0; }
    private static boolean hasRefreshToken() { return null != mRefreshToken && mRefreshToken.length() > 0; }
    public static boolean hasToken() { return null != mToken && mToken.length() > 0; }
    
    /**
     * Compares wall-clock milliseconds; an expires_at of 1000 seconds becomes 1000000 ms and is
     * expired once the clock reaches that value.
     */
    private static boolean isExpired() {
        long now = System.currentTimeMillis();
        return now >= mTokenExpireDate;
    }

    /**
     * Blocking network call, so it runs only on worker threads: the one started by
     * RequestOrRefreshToken, or Upload's own thread. It uses the refresh grant when a refresh
     * token is stored and otherwise exchanges the authorization code.
     */
    private static void _RequestOrRefreshToken(final Context ctx) {
        String data;
        if (hasRefreshToken()) {
            data = "client_id=" + mId
                    + "&client_secret=" + mSecret
                    + "&refresh_token=" + mRefreshToken
                    + "&grant_type=refresh_token";
        } else {
            data = "code=" + mCode
                    + "&client_id=" + mId
                    + "&client_secret=" + mSecret
                    + "&grant_type=authorization_code";
        }
        // The outer try catches URL and connection-opening errors; the inner one guarantees
        // disconnect once a connection exists.
        try {
            URL url = new URL("https://www.strava.com/oauth/token");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                writer.write(data);
                writer.flush();
                writer.close();
                out.close();
                connection.connect();
                
                // HttpURLConnection throws from getInputStream for HTTP error statuses, which
                // jumps to the catch below and leaves the stored tokens and preferences untouched.
                JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // Only four fields are kept; skipValue skips any other value, nested objects
                    // included, and a field absent from the response keeps its old value.
                    switch (key) {
                        case "token_type":
                            mTokenType = reader.nextString();
                            break;
                        case "expires_at":
                            // The response gives seconds; multiplying by 1000 matches
                            // System.currentTimeMillis, so 1700 seconds becomes 1700000 ms.
                            mTokenExpireDate = reader.nextLong() * 1000;
                            break;
                        case "refresh_token":
                            mRefreshToken = reader.nextString();
                            break;
                        case "access_token":
                            mToken = reader.nextString();
                            break;
                        default:
                            reader.skipValue();
                    }
                }
                reader.close();
                // Preference views must be changed on the main thread, so the summary update is
                // posted to the main looper instead of run here.
                if (null != mPreference) {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(() -> mPreference.setSummary(ctx.getString(R.string.summary_log_out)));
                }
                // Saving happens only after the whole response has been parsed, so a parse error
                // leaves the previous values on disk.
                Save(ctx);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a code, even when a refresh token exists; otherwise the request runs on
     * a new low-priority thread so callers such as the OAuth callback never block.
     */
    private static void RequestOrRefreshToken(final Context ctx) {
        if (hasCode()) {
            new Thread() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    _RequestOrRefreshToken(ctx);
                }
            }.start();
        }
    }

    /**
     * Does nothing when no token is held. The revoke request is sent on a background thread and
     * its response is never read.
     */
    public static void LogOut(final Context ctx) {
        if (hasToken()) {
            new Thread() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    String request = "https://www.strava.com/oauth/deauthorize?access_token=" + mToken;
                    try {
                        URL url = new URL(request);
                        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Clearing follows the try block, so local state is reset and saved even when
                    // the revoke request throws.
                    mCode = null;
                    mToken = null;
                    mTokenType = null;
                    mRefreshToken = null;
                    mTokenExpireDate = 0;
                    Save(ctx);
                }
            }.start();
        }
    }

    /**
     * Toasts must be shown from the main looper; posting lets the worker threads report to the
     * user.
     */
    static private void Message(Context ctx, String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Package-private. A missing or empty file produces a toast. Without a token the method
     * returns with no message and never calls the callback.
     */
    static void Upload(final Context ctx, final File file, final String type, final Listener callback) {
        if (!file.exists() || file.length() <= 0) {
            Message(ctx, ctx.getString(R.string.toast_file_missing));
        } else {
            if (hasToken()) {
                new Thread() {
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        // The refresh runs in line on this thread before the URL is built, so the
                        // token read below is the refreshed one when the refresh succeeded, and
                        // the old one when it failed.
                        if (isExpired()) {
                            _RequestOrRefreshToken(ctx);
                        }
                        // The boundary string must match the Content-Type header and every
                        // separator written below; the part layout is boundary line, headers,
                        // blank line, value.
                        final String BOUNDARY =  "foo_bar_baz";
                        final String TWO_HYPHENS = "--";
                        final String LINE_END = "\r\n";
                        final String TYPE = "application/octet";
                        String request = "https://www.strava.com/api/v3/uploads?access_token=" + mToken;
                        String name = file.getName();
                        // Drops the text after the last dot, so "ride.tcx.gz" is sent with the
                        // filename "ride.tcx".
                        name = name.substring(0, name.lastIndexOf("."));
                        HttpsURLConnection connection = null;
                        try {
                            DataOutputStream outputStream;
                            connection = (HttpsURLConnection) new URL(request).openConnection();
                            try {
                                connection.setRequestMethod("POST");
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setUseCaches(false);
                                connection.setRequestProperty("Connection", "Keep-Alive");
                                connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                                // The request method and headers are set before connecting, since
                                // they cannot be changed once the connection is open.
                                connection.connect();

                                outputStream = new DataOutputStream(connection.getOutputStream());

                                // Maps the app's type to an activity type plus a trainer flag:
                                // "Treadmill" gives run with trainer 1, "Hiking" gives hike with
                                // trainer 0, and any unlisted type gives workout with trainer 0.
                                // The initial "ride" is replaced in every branch.
                                String indoor = "0";
                                String sport = "ride";
                                if ("Running".equals(type)) {
                                    sport = "run";
                                } else if ("Cycling".equals(type)) {
                                    sport = "ride";
                                } else if ("Hiking".equals(type)) {
                                    sport = "hike";
                                } else if ("Walking".equals(type)) {
                                    sport = "walk";
                                } else if ("Swimming".equals(type)) {
                                    sport = "swim";
                                } else if ("Alpine Ski".equals(type)) {
                                    sport = "alpineski";
                                } else if ("Nordic Ski".equals(type)) {
                                    sport = "nordicski";
                                } else if ("Snowboard".equals(type)) {
                                    sport = "snowboard";
                                } else if ("Rowing".equals(type)) {
                                    sport = "rowing";
                                } else if ("Indoor".equals(type)) {
                                    sport = "workout";
                                    indoor = "1";
                                } else if ("Treadmill".equals(type)) {
                                    sport = "run";
                                    indoor = "1";
                                } else if ("Spinbike".equals(type)) {
                                    sport = "ride";
                                    indoor = "1";
                                } else {
                                    sport = "workout";
                                }

                                // The whole file is read into memory with a single read sized by
                                // available(); length is the byte count that read returned.
                                FileInputStream fileInputStream = new FileInputStream(file);
                                byte[] data = new byte[fileInputStream.available()];
                                int length = fileInputStream.read(data);
                                fileInputStream.close();

                                // data type
                                outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
                                outputStream.writeBytes("Content-Disposition: form-data; name=\"data_type\"" + LINE_END);
                                outputStream.writeBytes(LINE_END);
                                // The format is always declared as gzipped TCX, whatever the file
                                // holds.
                                outputStream.writeBytes("tcx.gz" + LINE_END);

                                // activity type
                                outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
                                outputStream.writeBytes("Content-Disposition: form-data; name=\"activity_type\"" + LINE_END);
                                outputStream.writeBytes(LINE_END);
                                outputStream.writeBytes(sport + LINE_END);

                                // trainer
                                outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
                                outputStream.writeBytes("Content-Disposition: form-data; name=\"trainer\"" + LINE_END);
                                outputStream.writeBytes(LINE_END);
                                outputStream.writeBytes(indoor + LINE_END);

                                // description
                                outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
                                outputStream.writeBytes("Content-Disposition: form-data; name=\"description\"" + LINE_END);
                                outputStream.writeBytes(LINE_END);
                                // Built from the raw type string, so "Running" becomes "Running
                                // with Sporty Go!".
                                outputStream.writeBytes(type + " with Sporty Go!" + LINE_END);

                                // this part is about the file
                                outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
                                outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"" + LINE_END);
                                outputStream.writeBytes("Content-Type: " + TYPE + LINE_END);
                                // Uses the byte count returned by the read rather than the file
                                // size.
                                outputStream.writeBytes("Content-Length: " + length + LINE_END);
                                outputStream.writeBytes(LINE_END);

                                // send file
                                outputStream.write(data);
                                // The line break ends the file part before the closing boundary,
                                // which carries two hyphens on both sides.
                                outputStream.writeBytes(LINE_END);

                                // closing multipart form data
                                outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS);
                                outputStream.close();

                                // get data
                                int responseCode = connection.getResponseCode();
                                // Statuses of 400 and above are read from the error stream,
                                // because getInputStream would throw and the body would be lost.
                                InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                                InputStreamReader reader = new InputStreamReader(inputStream);
                                BufferedReader bufferedReader = new BufferedReader(reader);
                                StringBuilder response = new StringBuilder();
                                String string;
                                try {
                                    // Lines are joined without separators, which keeps JSON intact
                                    // since its line breaks are only whitespace.
                                    while (null != (string = bufferedReader.readLine())) {
                                        response.append(string);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                bufferedReader.close();
                                reader.close();
                                inputStream.close();

                                // Stays 0 when the body is not JSON or has no numeric id, since
                                // getLong throws in both cases.
                                long id = 0;
                                try {
                                    id = new JSONObject(response.toString()).getLong("id");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // On success the callback runs before the toast. A failure with
                                // status 400 shows no message; other failures, such as a 500 with
                                // no id, show the failure toast.
                                if (0 != id) {
                                    if (null != callback) {
                                        callback.onStravaUploaded(id);
                                    }
                                    Message(ctx, ctx.getString(R.string.toast_strava_upload_succeeded));
                                } else if (responseCode != 400) {
                                    Message(ctx, ctx.getString(R.string.toast_strava_upload_failed));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs after any outcome of the request, including exceptions
                                // thrown while writing or reading.
                                connection.disconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }
}
