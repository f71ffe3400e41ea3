/*
 * Finishes Google Drive login on the worker thread that GoogleDriveService.login starts. It
 * fetches a token, builds the Drive client, stores the account name and reports to the context as
 * a CloudCallback. When consent is needed, it starts the recovery activity with request 33794,
 * whose result returns through onActivityResult; other failures clear the service's account. The
 * context must be both an Activity and a CloudCallback, and the spinner is dismissed in every
 * case.
 */
package com.fenmeria.easebackup.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.fenmeria.easebackup.util.SystemUtils;

import org.holoeverywhere.app.ProgressDialog;

class SignInTask implements Runnable {
    final ProgressDialog progressDialog;
    final GoogleDriveService service;
    final Context context;

    SignInTask(GoogleDriveService service, Context context, ProgressDialog progressDialog) {
        this.service = service;
        this.context = context;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            service.accessToken = service.credential.getToken();
            service.drive = service.buildDrive(service.credential);
            service.saveAccount(service.context, service.account);
            ((CloudCallback) context).onLoginComplete(service);
        } catch (final UserRecoverableAuthException e) {
            final Intent recoveryIntent = e.getIntent();
            // 33794: authorization recovery request
            ((Activity) context).startActivityForResult(recoveryIntent, 33794);
        } catch (final GoogleAuthException e) {
            EasyTracker.getTracker().sendException(SystemUtils.stackTraceToString(e), false);
            service.account = null;
        } catch (final Exception e) {
            service.account = null;
        } finally {
            progressDialog.dismiss();
        }
    }
}
