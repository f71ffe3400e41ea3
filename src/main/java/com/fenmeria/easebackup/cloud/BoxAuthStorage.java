/*
 * Persists the Box OAuth token in a private SharedPreferences file named box_auth_prefs, which the
 * Box client reads and writes through the IAuthSecureStorage interface. saveAuth stores four token
 * fields, getAuth rebuilds a BoxOAuthToken from all stored keys, and clearPrefs wipes the file on
 * logout. Each call reads the owner's context, so the owner's context must be non-null when any of
 * these methods runs.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.authorization.IAuthSecureStorage;
import com.box.boxjavalibv2.dao.IAuthData;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

class BoxAuthStorage implements IAuthSecureStorage {

	final BoxCloudService owner;
	
	BoxAuthStorage(BoxCloudService owner) {
		this.owner = owner;
	}
	
	public void clearPrefs(){
		SharedPreferences prefs = owner.context.getSharedPreferences("box_auth_prefs",
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.clear().commit();
	};

	@Override
	public void saveAuth(IAuthData auth) {
		BoxOAuthToken boxToken = (BoxOAuthToken) auth;

		// A null token is ignored, and the values stored earlier stay in place.
		if (boxToken != null) {
			SharedPreferences prefs = owner.context.getSharedPreferences("box_auth_prefs",
					Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putString("access_token", boxToken.getAccessToken());
			editor.putString("refresh_token", boxToken.getRefreshToken());
			editor.putString("token_type", boxToken.getTokenType());
			editor.putInt("expires_in", boxToken.getExpiresIn());
			editor.commit();
		}
	}

	@Override
	public IAuthData getAuth() {
		SharedPreferences prefs = owner.context.getSharedPreferences("box_auth_prefs",
				Context.MODE_PRIVATE);
		BoxOAuthToken token = null;
		Map<String, ?> prefsMap = prefs.getAll();
		// An empty file returns null, which initClient reads as meaning no saved auth.
		if (prefsMap != null && prefsMap.size() > 0) {
			// Every stored key goes into the map given to BoxOAuthToken, whatever its type;
			// expires_in comes back as an Integer and the three strings as Strings.
			Map<String, Object> objMap = new HashMap<String, Object>();
			for (Entry<String, ?> entry : prefsMap.entrySet()) {
				objMap.put(entry.getKey(), entry.getValue());
			}
			token = new BoxOAuthToken(objMap);
		}
		return token;
	}
}
