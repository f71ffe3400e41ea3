package com.fenmeria.easebackup.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.box.boxandroidlibv2.activities.OAuthActivity;

import org.holoeverywhere.app.ProgressDialog;

/**
 * Started by BoxCloudService.login on a new thread. context must be an Activity that
 * implements CloudCallback. onLoginComplete and startActivityForResult are called on this worker
 * thread.
 */
class AuthTask implements Runnable{
	final BoxCloudService service;
	final Context context;
	final ProgressDialog dialog;
	
	AuthTask(BoxCloudService service, Context context, ProgressDialog dialog) {
		this.service = service;
		this.context = context;
		this.dialog = dialog;
	}

	@Override
	public void run() {
			try {
				if (service.authenticate()) {
					((CloudCallback) context).onLoginComplete(service);
				} else {
					Intent oauthIntent = OAuthActivity
							.createOAuthActivityIntent((Activity) context,
									"YOUR_BOX_CLIENT_ID",
									"YOUR_BOX_CLIENT_SECRET", false);
					((Activity) context).startActivityForResult(oauthIntent, 34049);
				}
			} finally {
				// Dismissed in finally, so the spinner closes even if authenticate or the activity
				// launch throws.
				dialog.dismiss();
			}
	}
};
