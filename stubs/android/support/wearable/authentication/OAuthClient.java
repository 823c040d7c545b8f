// Stand-in for the Wearable Support Library's OAuthClient (com.google.android.support:wearable), a
// sign-in service no registry serves. Where the phone would open the authorization page, this requests
// the authorization Uri over HTTP without following redirects and hands the redirect's location back
// as the response; any failure is reported as an authorization error.
package android.support.wearable.authentication;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

public class OAuthClient {
    private static final int ERROR_PHONE_UNAVAILABLE = 1;

    public abstract static class Callback {
        public abstract void onAuthorizationResponse(Uri requestUrl, Uri responseUrl);

        public abstract void onAuthorizationError(int errorCode);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mDestroyed = false;

    public static OAuthClient create(Context context) {
        return new OAuthClient();
    }

    public void sendAuthorizationRequest(final Uri requestUrl, final Callback callback) {
        new Thread(() -> {
            String location = null;
            try {
                // A browser sends the spaces of a query as %20.
                URL url = new URL(requestUrl.toString().replace(" ", "%20"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() / 100 == 3) {
                    location = connection.getHeaderField("Location");
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String redirect = location;
            mHandler.post(() -> {
                if (mDestroyed) {
                    return;
                }
                if (redirect != null) {
                    callback.onAuthorizationResponse(requestUrl, Uri.parse(redirect));
                } else {
                    callback.onAuthorizationError(ERROR_PHONE_UNAVAILABLE);
                }
            });
        }).start();
    }

    public void destroy() {
        mDestroyed = true;
    }
}
