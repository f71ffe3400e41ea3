/*
 * Stand-in for Box's Android library (com.box.boxandroidlibv2, box-android-library-v2, not served).
 */
package com.box.boxandroidlibv2;

import android.os.Parcel;
import android.os.Parcelable;

import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.BoxConfigBuilder;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The real BoxClient of boxjavalibv2, parcelable so that OAuthActivity can return it. With the
 * system property easebackup.cloud.port set, it talks to a Box server on that port of this
 * machine's loopback address instead of Box's own addresses.
 */
public class BoxAndroidClient extends BoxClient implements Parcelable {
    private final String clientId;
    private final String clientSecret;

    public BoxAndroidClient(String clientId, String clientSecret) {
        super(clientId, clientSecret, config());
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    private static IBoxConfig config() {
        BoxConfigBuilder builder = new BoxConfigBuilder();
        String port = System.getProperty("easebackup.cloud.port");
        // With the property set, this stub sends all four endpoints (API, upload, download and
        // OAuth) over plain http instead of Box's https addresses. A port value that is not a
        // number makes the constructor throw NumberFormatException.
        if (port != null) {
            String authority = InetAddress.getLoopbackAddress().getHostAddress() + ":" + Integer.parseInt(port);
            builder.apiUrlScheme("http");
            builder.apiUrlAuthority(authority);
            builder.setUploadUrlScheme("http");
            builder.setUploadUrlAuthority(authority);
            builder.setDownloadUrlScheme("http");
            builder.setDownloadUrlAuthority(authority);
            builder.setAuthUrlScheme("http");
            builder.setOAuthUrlAuthority(authority);
        }
        return builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the client id and secret and the token fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clientId);
        dest.writeString(clientSecret);
        Map<String, Object> token = new HashMap<String, Object>();
        try {
            BoxOAuthToken auth = (BoxOAuthToken) getAuthData();
            if (auth != null) {
                token.put(BoxOAuthToken.FIELD_ACCESS_TOKEN, auth.getAccessToken());
                token.put(BoxOAuthToken.FIELD_REFRESH_TOKEN, auth.getRefreshToken());
                token.put(BoxOAuthToken.FIELD_TOKEN_TYPE, auth.getTokenType());
                token.put(BoxOAuthToken.FIELD_EXPIRES_IN, auth.getExpiresIn());
            }
        } catch (AuthFatalFailureException e) {
        }
        dest.writeMap(token);
    }

    public static final Parcelable.Creator<BoxAndroidClient> CREATOR = new Parcelable.Creator<BoxAndroidClient>() {

        @Override
        public BoxAndroidClient createFromParcel(Parcel source) {
            BoxAndroidClient client = new BoxAndroidClient(source.readString(), source.readString());
            Map<String, Object> token = new HashMap<String, Object>();
            source.readMap(token, BoxAndroidClient.class.getClassLoader());
            if (!token.isEmpty()) {
                client.authenticate(new BoxOAuthToken(token));
            }
            return client;
        }

        @Override
        public BoxAndroidClient[] newArray(int size) {
            return new BoxAndroidClient[size];
        }
    };
}
