// Stand-in for Okta's AppAuth wrapper (not served by any registry): the sign-in service, here an
// account book of one account that is signed out until a test or the start example signs one in:
//   OktaAppAuth.signIn(context, email, accessToken)   // accessToken from BackendStandIn.accessTokenFor(email)
// init() answers onSuccess; login() sends the success PendingIntent when an account is signed in,
// else the failure one; getUserInfo() answers {"email": ...}; clearSession() signs out.
// There is one instance per Application (a new one when another Application asks).
package com.okta.appauth.android;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;
import org.json.JSONObject;

public class OktaAppAuth {

    private static OktaAppAuth instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String email;
    private String accessToken;

    private OktaAppAuth(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized OktaAppAuth getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new OktaAppAuth(appContext);
        }
        return instance;
    }

    /** Signs the account in, as if its owner had passed the sign-in pages. */
    public static void signIn(Context context, String email, String accessToken) {
        OktaAppAuth auth = getInstance(context);
        auth.email = email;
        auth.accessToken = accessToken;
    }

    public void init(Context context, final OktaAuthListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    public boolean isUserLoggedIn() {
        return accessToken != null;
    }

    public Tokens getTokens() {
        return new Tokens(accessToken);
    }

    public void login(Context context, PendingIntent completionIntent, PendingIntent cancelIntent) {
        try {
            (isUserLoggedIn() ? completionIntent : cancelIntent).send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    public void getUserInfo(final OktaAuthActionCallback<JSONObject> callback) {
        final String signedIn = email;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (signedIn == null) {
                    callback.onFailure(401, new IllegalStateException("No account is signed in"));
                    return;
                }
                try {
                    callback.onSuccess(new JSONObject().put("email", signedIn));
                } catch (JSONException e) {
                    callback.onFailure(500, e);
                }
            }
        });
    }

    public void clearSession() {
        email = null;
        accessToken = null;
    }

    public void dispose() {
    }

    public static class Tokens {
        private final String accessToken;

        Tokens(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    public interface OktaAuthListener {
        void onSuccess();

        void onTokenFailure(AuthorizationException ex);
    }

    public interface OktaAuthActionCallback<T> {
        void onSuccess(T response);

        void onTokenFailure(AuthorizationException ex);

        void onFailure(int httpResponseCode, Exception ex);
    }
}
