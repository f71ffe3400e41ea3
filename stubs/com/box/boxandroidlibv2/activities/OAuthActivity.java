/*
 * Stand-in for Box's Android library (com.box.boxandroidlibv2, box-android-library-v2, not served).
 */
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxjavalibv2.dao.BoxOAuthToken;

/**
 * Box's sign-in screen, as a plain sign-in with no web page: the app is granted at once, and
 * the authorization code is traded for a token at the Box OAuth server on a worker thread. The
 * result carries the signed-in client as "boxAndroidClient"; a failed trade cancels.
 */
public class OAuthActivity extends Activity {

    public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret,
            boolean allowShowRedirect) {
        Intent intent = new Intent(context, OAuthActivity.class);
        intent.putExtra("client_id", clientId);
        intent.putExtra("client_secret", clientSecret);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String clientId = getIntent().getStringExtra("client_id");
        final String clientSecret = getIntent().getStringExtra("client_secret");
        new Thread(new Runnable() {

            @Override
            public void run() {
                BoxAndroidClient client = new BoxAndroidClient(clientId, clientSecret);
                Intent result = null;
                try {
                    BoxOAuthToken token = client.getOAuthManager().createOAuth("granted", clientId, clientSecret, null);
                    client.authenticate(token);
                    result = new Intent().putExtra("boxAndroidClient", client);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finishWith(result);
            }
        }).start();
    }

    private void finishWith(final Intent result) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setResult(result != null ? RESULT_OK : RESULT_CANCELED, result);
                finish();
            }
        });
    }
}
