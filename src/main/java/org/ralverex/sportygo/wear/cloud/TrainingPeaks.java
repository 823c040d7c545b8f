/*
 * Connects the app to a training-log web service through OAuth on a Wear device, uploads finished
 * workout files to it and reads planned workouts from it. The client id, secret, authorization
 * code and tokens live in static fields that Save copies to default shared preferences, and Init
 * copies them back. Init must run first because the id and secret come only from it. LogIn runs
 * the Wear OAuth flow, stores the returned code, then exchanges it for tokens. Upload and
 * ReadWorkouts each start a background thread that first renews an expired token on that same
 * thread, then makes its request. Feedback reaches the UI only through posts to the main looper.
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
import android.util.Base64;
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ralverex.sportygo.R;

public class TrainingPeaks {
    private static final String TAG = "TrainingPeaks";
    /**
     * Preference whose summary is set to the log-out text after each token request; it is set only
     * by LogIn and stays set for later requests.
     */
    private static Preference mPreference = null;
    private static final String TRAININGPEAKS_AUTHORIZE = "https://oauth.trainingpeaks.com/oauth/authorize";
    private static final String TRAININGPEAKS_TOKEN = "https://oauth.trainingpeaks.com/oauth/token";
    private static final String TRAININGPEAKS_REVOKE = "https://oauth.trainingpeaks.com/oauth/deauthorize";
    private static final String TRAININGPEAKS_API_FILE = "https://api.trainingpeaks.com/v3/file";
    private static final String SANDBOX = "";

    /**
     * Wear OAuth client kept from LogIn until Done, or until the next LogIn destroys it before
     * making a new one.
     */
    private static OAuthClient mOAuthClient = null;

    /**
     * Client id and secret, set by Init and sent in the authorize URL and in every token request.
     */
    private static String mId = null;
    private static String mSecret = null;

    /**
     * Authorization code from the OAuth redirect; RequestOrRefreshToken starts a token request
     * only while this is non-empty.
     */
    private static String mCode = null;
    private static String mRefreshToken = null;
    private static String mToken = null;
    private static String mTokenType = null;
    /**
     * Token expiry in epoch milliseconds; the default 0 makes isExpired report true.
     */
    private static long mTokenExpireDate = 0;

    /**
     * Loads each stored value only when its key exists, so an absent key keeps the static value it
     * had before. A stored token leads to reading planned workouts, which renews the token first
     * if it has expired. Otherwise a stored code leads to a token request. With neither, nothing
     * happens until LogIn.
     */
    public static void Init(Context ctx, String id, String secret) {
        mId = id;
        mSecret = secret;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (settings != null) {
            if (settings.contains("trainingpeaks_code"))
                mCode = settings.getString("trainingpeaks_code", null);
            if (settings.contains("trainingpeaks_token"))
                mToken = settings.getString("trainingpeaks_token", null);
            if (settings.contains("trainingpeaks_type"))
                mTokenType = settings.getString("trainingpeaks_type", null);
            if (settings.contains("trainingpeaks_refresh"))
                mRefreshToken = settings.getString("trainingpeaks_refresh", null);
            if (settings.contains("trainingpeaks_expire"))
                mTokenExpireDate = settings.getLong("trainingpeaks_expire", 0);
        }

        // The token is checked before the code, so a stored code is exchanged only when no token
        // is held.
        if (hasToken())
            ReadWorkouts(ctx);
        else
        if (hasCode())
            RequestOrRefreshToken(ctx);
    }

    /**
     * The field is set to null, so a second call finds nothing to destroy.
     */
    public static void Done() {
        if (mOAuthClient != null) {
            mOAuthClient.destroy();
            mOAuthClient = null;
        }
    }

    /**
     * Writes all five credential values in one editor. It also stores hasToken() under the app's
     * store-to-service preference, so that setting follows the login state. A null string removes
     * its key, so after LogOut Init's contains checks fail. apply() writes asynchronously.
     */
    private static void Save(Context ctx) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("trainingpeaks_code", mCode);
            editor.putString("trainingpeaks_token", mToken);
            editor.putString("trainingpeaks_type", mTokenType);
            editor.putString("trainingpeaks_refresh", mRefreshToken);
            editor.putLong("trainingpeaks_expire", mTokenExpireDate);

            editor.putBoolean(ctx.getString(R.string.pref_store_trainingpeaks), hasToken());

            editor.apply();
        }
    }

    /**
     * The redirect URI here must match the one sent in the authorization-code token request. The
     * state is a fixed prefix plus the current milliseconds, so each request carries a different
     * state.
     */
    public static void LogIn(Context ctx, Preference preference) {
        mPreference = preference;
        String uri = TRAININGPEAKS_AUTHORIZE+"?client_id="+mId+"&scope=file:write athlete:profile workouts:wod&response_type=code&redirect_uri=https://www.android.com/wear/3p_auth/org.ralverex.sportygo&state=SportyGo"+System.currentTimeMillis();

        // Destroying an earlier client first means at most one authorization request is pending.
        if (mOAuthClient != null) {
            mOAuthClient.destroy();
            mOAuthClient = null;
        }
        mOAuthClient = OAuthClient.create(ctx);
        mOAuthClient.sendAuthorizationRequest(
                Uri.parse(uri),
                new OAuthClient.Callback() {
                    @Override
                    public void onAuthorizationResponse(Uri requestUrl, Uri responseUrl) {
                        // `responseUrl` contains the user's authorization code.
                        if (responseUrl == null)
                            return;

                        // If the redirect has no code parameter, mCode becomes null; hasCode is
                        // then false, and the token request below does nothing.
                        mCode = responseUrl.getQueryParameter("code");
                        // Saving before the token request keeps the code even if the exchange
                        // fails.
                        Save(ctx);
                        RequestOrRefreshToken(ctx);
                    }

                    @Override
                    public void onAuthorizationError(int errorCode) {
                        // Errors are only logged, and the stored credentials stay unchanged.
                        Log.w(TAG, "authentication error: "+errorCode);
                    }
                });
    }

    private static boolean hasCode() {
        return mCode != null && mCode.length() > 0;
    }

    private static boolean hasRefreshToken() {
        return mRefreshToken != null && mRefreshToken.length() > 0;
    }

    public static boolean hasToken() {
        return mToken != null && mToken.length() > 0;
    }

    /**
     * There is no safety margin: a token counts as valid up to the exact stored millisecond.
     */
    private static boolean isExpired() {
        return System.currentTimeMillis() >= mTokenExpireDate;
    }

    /**
     * Runs synchronously, so callers run it on a worker thread. It uses the refresh grant when a
     * refresh token is held, and otherwise the authorization-code grant. With no refresh token,
     * mCode must be non-null for URLEncoder.encode; RequestOrRefreshToken checks this through
     * hasCode, but the Upload and ReadWorkouts paths do not. It sends the form body, joins the
     * response lines into one string, parses the tokens, updates the summary and saves.
     */
    private static void _RequestOrRefreshToken(Context ctx) {
        try {
            String postData = hasRefreshToken()?
                    "client_id="+mId+"&client_secret="+mSecret+"&refresh_token="+mRefreshToken+"&grant_type=refresh_token":
                    "code="+URLEncoder.encode(mCode, "UTF-8")+"&redirect_uri=https://www.android.com/wear/3p_auth/org.ralverex.sportygo&client_id="+mId+"&client_secret="+mSecret+"&grant_type=authorization_code";
            StringBuilder sb = new StringBuilder();

            HttpsURLConnection connection = (HttpsURLConnection) new URL(TRAININGPEAKS_TOKEN).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Closing the outermost writer also closes the streams it wraps, and the form body
                // is fully written before the response is read.
                BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
                OutputStreamWriter out = new OutputStreamWriter(bos, StandardCharsets.UTF_8);
                BufferedWriter writer = new BufferedWriter(out);
                writer.write(postData);
                writer.flush();
                writer.close();
                out.close();
                bos.close();

                connection.connect();

                // getInputStream throws for an HTTP error status. That jumps to the catch below,
                // which skips parsing, the summary update and Save.
                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;
                try {
                    while((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                reader.close();
                inputStreamReader.close();
                inputStream.close();

                try {
                    JSONObject obj = new JSONObject(sb.toString());

                    // refresh_token is read first, so a response without it throws before any
                    // field changes and the old credentials stay.
                    mRefreshToken = obj.getString("refresh_token");
                    mToken = obj.getString("access_token");
                    mTokenType = obj.getString("token_type");
                    // expires_in is checked second, so it wins when both fields are present. For
                    // example, expires_in 3600 gives now plus 3,600,000 ms.
                    if (obj.has("expires_at"))
                        mTokenExpireDate = obj.getLong("expires_at")*1000;
                    if (obj.has("expires_in"))
                        mTokenExpireDate = System.currentTimeMillis()+obj.getLong("expires_in")*1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The view is changed only on the main thread, so the summary update is posted
                // there. It is posted even when parsing failed.
                if (mPreference != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> mPreference.setSummary(ctx.getString(R.string.summary_log_out)));
                }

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
     * Requires a stored code even when a refresh token alone would be enough for a refresh grant.
     */
    private static void RequestOrRefreshToken(Context context) {
        if (hasCode())
            new Thread() {
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    _RequestOrRefreshToken(context);
                }
            }.start();
    }

    /**
     * Does nothing without a token. The worker sends the token as a query parameter to the revoke
     * endpoint and does not read the response code.
     */
    public static void LogOut(Context ctx) {
        if (hasToken())
            new Thread() {
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    String uri = TRAININGPEAKS_REVOKE + "?token="+mToken;

                    try {
                        HttpsURLConnection connection = (HttpsURLConnection) new URL(uri).openConnection();
                        connection.setRequestMethod("GET");

                        connection.connect();

                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Local credentials are cleared even when the revoke request threw. Save then
                    // stores hasToken() as false, which turns off the store preference.
                    mCode = null;
                    mToken = null;
                    mTokenType = null;
                    mRefreshToken = null;
                    mTokenExpireDate = 0;
                    Save(ctx);
                }
            }.start();
    }

    /**
     * Posting to the main looper lets worker threads show toasts.
     */
    private static void Message(Context ctx, String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Called on the upload worker thread, once for each entry in the upload response.
     */
    public interface Listener {
        void onTrainingPeaksUploaded(long workout_id);
    }
    /**
     * A missing or empty file shows a toast and returns. Without a token, the method returns
     * without any message. Otherwise a worker renews an expired token, then posts the file,
     * base64-encoded, inside a hand-built JSON body.
     */
    static void Upload(Context ctx, File file, String type, Listener listener) {
        if (!file.exists() || file.length() <= 0)
        {
            Message(ctx, ctx.getString(R.string.toast_file_missing));
            return;
        }

        if (!hasToken())
            return;

        new Thread() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // The renewal runs on this same thread before the Authorization header is built,
                // so the header uses the new token.
                if (isExpired())
                    _RequestOrRefreshToken(ctx);

                String lineEnd = "\r\n";

                DataOutputStream dos;
                FileInputStream fileInputStream;

                long workout_id = 0;

                try {
                    HttpsURLConnection connection = (HttpsURLConnection) new URL(TRAININGPEAKS_API_FILE).openConnection();
                    try {
                        connection.setRequestMethod("POST");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setRequestProperty("Authorization", mTokenType+" "+mToken);
                        connection.setRequestProperty("Content-Type","application/json; charset=UTF-8");

                        OutputStream out = connection.getOutputStream();
                        dos = new DataOutputStream(out);
                        fileInputStream = new FileInputStream(file);
                        // available() gives the size of the local file, and the whole file is read
                        // with a single call.
                        byte[] data = new byte[fileInputStream.available()];
                        int fill = fileInputStream.read(data);
                        fileInputStream.close();
                        // If nothing was read, no JSON body is written, but the request is still
                        // sent.
                        if (fill > 0) {
                            // Maps the app's activity type to the service's sport code, and any
                            // unlisted type becomes "other". For example, "Treadmill" gives "run"
                            // and "Snowboard" gives "xc-ski".
                            String sport = "other";
                            if ("Running".equals(type)) sport = "run";
                            else if ("Cycling".equals(type)) sport = "bike";
                            else if ("Hiking".equals(type) || "Walking".equals(type)) sport = "walk";
                            else if ("Swimming".equals(type)) sport = "swim";
                            else if ("Spinbike".equals(type)) sport = "bike";
                            else if ("Treadmill".equals(type)) sport = "run";
                            else if ("Nordic Ski".equals(type) || "Alpine Ski".equals(type) || "Snowboard".equals(type)) sport = "xc-ski";
                            else if ("Rowing".equals(type)) sport = "rowing";

                            dos.writeBytes(lineEnd);
                            dos.writeBytes("{"+lineEnd);
                            dos.writeBytes("\"UploadClient\":\"Sporty Go");
                            dos.writeBytes("\","+lineEnd);
                            dos.writeBytes("\"Filename\":\"" + file.getName());
                            dos.writeBytes("\","+lineEnd);
                            // NO_WRAP keeps the base64 text on one line, so no line breaks appear
                            // inside the JSON string value.
                            dos.writeBytes("\"Data\":\"" + Base64.encodeToString(data, Base64.NO_WRAP));
                            dos.writeBytes("\","+lineEnd);
                            dos.writeBytes("\"Type\":\"" + sport);
                            dos.writeBytes("\""+lineEnd);
                            dos.writeBytes("}"+lineEnd);
                        }
                        dos.close();
                        out.close();

                        connection.connect();
                        int responseCode = connection.getResponseCode();
                        StringBuilder sb = new StringBuilder();

                        // For a status of 400 or higher the error stream is read, because
                        // getInputStream would throw.
                        InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        String line;
                        try {
                            while((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        reader.close();
                        inputStreamReader.close();
                        inputStream.close();

                        try {
                            // The body is expected to be a JSON array of objects with an Id. An
                            // error body that is not an array fails to parse, which leaves
                            // workout_id at 0.
                            JSONArray array = new JSONArray(sb.toString());
                            for (int i=0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                workout_id = obj.getLong("Id");
                                if (listener != null)
                                    listener.onTrainingPeaksUploaded(workout_id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Any non-zero Id counts as success. A 422 response shows no toast, and
                        // any other failure shows the failure toast. For example, [{"Id":5}] gives
                        // the success toast.
                        if (workout_id != 0)
                            Message(ctx, ctx.getString(R.string.toast_trainingpeaks_upload_succeeded));
                        else if (responseCode != 422)
                            Message(ctx, ctx.getString(R.string.toast_trainingpeaks_upload_failed));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * After renewing an expired token, it asks for planned workouts covering two days from today.
     * It keeps the Id of the last entry returned and, if that Id is non-zero, requests that
     * workout's file.
     */
    private static void ReadWorkouts(Context ctx) {
        if (!hasToken())
            return;

        new Thread() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                if (isExpired())
                    _RequestOrRefreshToken(ctx);

                try {
                    // Locale.ENGLISH keeps the digits ASCII whatever the device locale, while the
                    // date itself is the device's local date.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date date = Calendar.getInstance().getTime();
                    String dateString = format.format(date);
                    String uri = "https://api."+SANDBOX+"trainingpeaks.com/v2/workouts/wod/"+dateString+"?numberOfDays=2&includeDescription=false";
                    int responseCode;
                    StringBuilder sb = new StringBuilder();
                    long workout_id = 0;

                    HttpsURLConnection connection = (HttpsURLConnection) new URL(uri).openConnection();
                    try {
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("Authorization", mTokenType+" "+mToken);

                        connection.connect();
                        responseCode = connection.getResponseCode();

                        // Only responses below 400 are read, and error statuses end the thread
                        // without any message.
                        if (responseCode < 400) {
                            InputStream inputStream = connection.getInputStream();
                            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                            BufferedReader reader = new BufferedReader(inputStreamReader);
                            String line;
                            try {
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            reader.close();
                            inputStreamReader.close();
                            inputStream.close();

                            try {
                                JSONArray array = new JSONArray(sb.toString());
                                for (int i=0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    // Each pass overwrites workout_id, so only the last listed
                                    // workout is fetched.
                                    workout_id = obj.getLong("Id");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (workout_id != 0)
                                _ReadWorkout(workout_id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Runs synchronously on the ReadWorkouts worker thread. It requests the JSON form of one
     * planned workout's file, using the current token type and token, and reads the whole body
     * into sb.
     */
    private static void _ReadWorkout(long workout_id) {
        try {
            String uri = "https://api."+SANDBOX+"trainingpeaks.com/v2/workouts/wod/file/"+workout_id+"/?format=json";
            StringBuilder sb = new StringBuilder();

            HttpsURLConnection connection = (HttpsURLConnection) new URL(uri).openConnection();
            try {
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", mTokenType+" "+mToken);

                connection.connect();

                // An HTTP error status makes getInputStream throw, which lands in the catch below
                // and then disconnects.
                InputStream inputStream = connection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;
                try {
                    while((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                reader.close();
                inputStreamReader.close();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
