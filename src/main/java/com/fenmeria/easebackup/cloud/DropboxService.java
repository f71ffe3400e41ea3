/*
 * Connects the app to one Dropbox account under app-folder access and runs file operations for
 * that account. A token pair and the account id and name persist in the dropbox_account_pref
 * preferences; createSession loads them and builds an authenticated session when a token pair
 * exists. login starts Dropbox sign-in, and authorize, called afterwards, finishes it, stores the
 * token, and fetches and saves the account. logout unlinks, clears the preferences and nulls api
 * and context, so initSession, which login calls, must run before any further calls. The delete
 * and query methods turn Dropbox exceptions into CloudResult error codes, and the factory methods
 * hand this service to the upload and download tasks.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session.AccessType;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.ResultCode;

import java.io.File;
import java.util.Iterator;

public class DropboxService implements CloudService {
    /**
     * App-folder access limits the session to the app's own folder, so a path such as "/" refers
     * to that folder.
     */
    private static final AccessType accessType = AccessType.APP_FOLDER;
    private String accessKey;
    private String accessSecret;
    private CloudAccount account;
    /**
     * Application context, which the tasks also use to build their results; resetState sets it to
     * null.
     */
    Context context;
    /**
     * Package-visible so the upload and download tasks call the API through it; it is null after
     * resetState.
     */
    DropboxAPI<AndroidAuthSession> api;

    public DropboxService(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context cannot be null!");
        // Only the application context is kept, so the service holds no reference to the caller's
        // activity.
        this.context = context.getApplicationContext();
        this.api = new DropboxAPI<>((AndroidAuthSession) createSession());
    }

    /**
     * Reads the saved credentials into the fields as a side effect. It builds a session carrying
     * the token pair only when both key and secret are non-empty; otherwise the session stays
     * unauthenticated until login.
     */
    private AbstractSession createSession() {
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        loadAccount(context);
        AndroidAuthSession session;
        if (TextUtils.isEmpty(this.accessKey) || TextUtils.isEmpty(this.accessSecret))
            session = new AndroidAuthSession(appKeyPair, accessType);
        else {
            AccessTokenPair accessTokenPair = new AccessTokenPair(this.accessKey, this.accessSecret);
            session = new AndroidAuthSession(appKeyPair, accessType, accessTokenPair);
        }
        return session;
    }

    public void initSession(Context context) {
        // Recreates context and API only after resetState has cleared api; while api exists, the
        // call does nothing.
        if (this.api == null) {
            this.context = context.getApplicationContext();
            this.api = new DropboxAPI<>((AndroidAuthSession) createSession());
        }
    }

    @Override
    public boolean login(Context context) {
        initSession(context);
        // startAuthentication launches the Dropbox sign-in activity; the flow completes later in
        // authorize.
        this.api.getSession().startAuthentication(context);
        return true;
    }

    @Override
    public CloudResult authorize(Context context, Intent data) {
        AndroidAuthSession session = this.api.getSession();
        CloudResult result;
        // A sign-in that did not succeed is reported as the service being unavailable, with the
        // provider's display name in the message.
        if (!session.authenticationSuccessful()) {
            result = new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_SERVER_UNAVAILABLE).setMessage(context.getString(R.string.cloud_service_unavliable, CloudProvider.DROPBOX.getDisplayName(context))).build();
        } else {
            try {
                // finishAuthentication stores the token pair in the session, and the lines below
                // read it from there.
                session.finishAuthentication();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_SERVER_UNAVAILABLE).setMessage(context.getString(R.string.cloud_service_unavliable, CloudProvider.DROPBOX.getDisplayName(context))).build();
            }
            // The fields are set before the fetch, but saveAccount writes them out only when the
            // fetch finishes. On failure the fetch's error result is returned and nothing is
            // saved.
            AccessTokenPair accessPair = session.getAccessTokenPair();
            this.accessKey = accessPair.key;
            this.accessSecret = accessPair.secret;
            result = fetchAccountInfo();
            if ((result != null) && (result.getResultCode() == ResultCode.FINISHED)) {
                // saveAccount later reads this account's id as a Long.
                this.account = ((CloudAccount) result.getData());
                saveAccount(this.context, this.account);
                result = new CloudResultBuilder(context).setResultCode(ResultCode.FINISHED).setData(this.account).build();
            }
        }
        return result;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean isLoginPending() {
        // The sign-in comes back through onResume and authorize, not through an activity result.
        return true;
    }

    @Override
    public boolean supportsSync() {
        return true;
    }

    @Override
    public boolean isLoggedIn() {
        boolean loggedIn = false;
        // Needs both token halves plus an account with a positive id and a name. For example,
        // loadAccount with nothing saved builds uid -1 and a null name, which fails this check.
        if ((this.accessKey != null) && (this.accessSecret != null) && (isValidAccount(this.account)))
            loggedIn = true;
        return loggedIn;
    }

    public void saveAccount(Context context, CloudAccount account) {
        if (account != null) {
            // Unboxes the id as a Long, so the account must carry a Long id.
            long uid = (Long) account.getId();
            SharedPreferences.Editor editor = context.getSharedPreferences("dropbox_account_pref", Context.MODE_PRIVATE).edit();
            editor.putString("access_key", this.accessKey);
            editor.putString("access_secret", this.accessSecret);
            editor.putString("account_name", account.getName());
            editor.putLong("account_uid", uid);
            // commit writes synchronously and returns after the preferences are stored.
            editor.commit();
        }
    }

    public void loadAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dropbox_account_pref", Context.MODE_PRIVATE);
        // Missing keys give null token halves, uid -1 and a null name; the account object is
        // created either way.
        this.accessKey = prefs.getString("access_key", null);
        this.accessSecret = prefs.getString("access_secret", null);
        long uid = prefs.getLong("account_uid", -1L);
        String name = prefs.getString("account_name", null);
        this.account = new DropboxAccountInfo(uid, name);
    }

    public void clearAccount(Context context) {
        // Does nothing when account is null, for example after resetState or an earlier clear.
        if (this.account != null) {
            context.getSharedPreferences("dropbox_account_pref", Context.MODE_PRIVATE).edit().clear().commit();
            this.accessKey = null;
            this.accessSecret = null;
            this.account = null;
        }
    }

    @Override
    public void logout(Context context) {
        // Order matters here: unlink needs api and clearAccount needs the account still set, and
        // resetState clears both afterwards.
        this.api.getSession().unlink();
        clearAccount(context);
        resetState();
    }

    /**
     * Makes a blocking request on the calling thread. An errorCode of zero means success, and each
     * exception family maps to its own code with a fixed message resource.
     */
    public CloudResult fetchAccountInfo() {
        DropboxAccountInfo accountInfo = null;
        int errorCode = 0;
        try {
            accountInfo = new DropboxAccountInfo(this.api.accountInfo());
        } catch (DropboxUnlinkedException e) {
            errorCode = CloudResult.ERROR_UNLINKED;
        } catch (DropboxIOException e) {
            errorCode = CloudResult.ERROR_NETWORK;
        } catch (DropboxParseException e) {
            errorCode = CloudResult.ERROR_PARSE;
        } catch (DropboxServerException e) {
            errorCode = CloudResult.ERROR_UNKNOWN;
        } catch (DropboxException e) {
            errorCode = CloudResult.ERROR_UNKNOWN;
        } catch (Exception e) {
            errorCode = CloudResult.ERROR_UNKNOWN;
        }
        CloudResult result;
        if (errorCode != 0)
            result = new CloudResultBuilder(this.context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setMessageRes(R.string.failed_to_get_account_info).setErrorCode(errorCode).build();
        else
            result = new CloudResultBuilder(this.context).setResultCode(ResultCode.FINISHED).setData(accountInfo).build();
        return result;
    }

    @Override
    public CloudAccount getAccount() {
        if (isValidAccount(this.account))
            return this.account;
        return null;
    }

    private boolean isValidAccount(CloudAccount account) {
        // Unboxes getId as a Long; the uid -1 from empty preferences fails the positive check.
        if ((account != null) && ((Long) account.getId() > 0L) && (account.getName() != null))
            return true;
        return false;
    }

    /**
     * Afterwards api and context are null. Only initSession or login restores them, and every
     * other method that uses api needs it set.
     */
    public void resetState() {
        this.accessKey = null;
        this.accessSecret = null;
        this.account = null;
        this.context = null;
        this.api = null;
    }

    @Override
    public CloudResult deleteFile(String path) {
        // Starts as the unknown code and drops to 0 only when delete returns, so a plain
        // DropboxException or any other exception keeps the unknown code.
        int errorCode = CloudResult.ERROR_UNKNOWN;
        String message = null;
        try {
            this.api.delete(path);
            errorCode = 0;
        } catch (DropboxUnlinkedException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_UNLINKED;
        } catch (DropboxIOException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_NETWORK;
        } catch (DropboxParseException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_PARSE;
        } catch (DropboxServerException e) {
            e.printStackTrace();
            // Only 404 gets its own code; other statuses keep the generic code. The message
            // prefers the user error and falls back to the error.
            if (e.error == 404)
                errorCode = CloudResult.ERROR_NOT_FOUND;

            if (e.body.userError != null)
                message = e.body.userError;
            else
                message = e.body.error;
        } catch (DropboxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        CloudResult result;
        // Any code left set yields an error result, carrying the server's message when one was
        // read.
        if (errorCode > 0) {
            result = new CloudResultBuilder(this.context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(errorCode).setMessage(message).build();
            return result;
        } else {
            result = new CloudResultBuilder(this.context).setResultCode(ResultCode.FINISHED).build();
            return result;
        }
    }

    @Override
    public ActionTask createUploadTask(File localFile, String name, String folderPath, boolean overwrite) {
        // Passes this service so the task can reach api and context.
        return new DropboxUploadTask(this, localFile, name, folderPath, overwrite);
    }

    @Override
    public ActionTask createDownloadTask(String remotePath, File localFile, Object extra) {
        return new DropboxDownloadTask(this, remotePath, localFile);
    }

    @Override
    public CloudResult queryItem(String path) {
        int errorCode = CloudResult.ERROR_UNKNOWN;
        String message = null;
        // A null path is rejected before any request is made.
        if (path == null)
            throw new IllegalArgumentException("invalid path");
        DropboxEntry entry;
        try {
            DropboxAPI.Entry metadata = this.api.metadata(path, 0, null, true, null);
            entry = new DropboxEntry(metadata, this.api);
            errorCode = 0;
        } catch (DropboxUnlinkedException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_UNLINKED;
            entry = null;
        } catch (DropboxServerException e) {
            e.printStackTrace();
            if (e.error == 404)
                errorCode = CloudResult.ERROR_NOT_FOUND;
            else
                errorCode = CloudResult.ERROR_UNKNOWN;
            if (e.body.userError != null)
                message = e.body.userError;
            else
                message = e.body.error;
            entry = null;
        } catch (DropboxIOException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_NETWORK;
            entry = null;
        } catch (Exception e) {
            e.printStackTrace();
            entry = null;
        }
        CloudResult result;
        // Success is judged by whether an entry exists, not by errorCode.
        if (entry != null)
            result = new CloudResultBuilder(this.context).setResultCode(ResultCode.FINISHED).setData(entry).build();
        else
            result = new CloudResultBuilder(this.context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(errorCode).setMessage(message).build();
        return result;
    }

    @Override
    public String getRootPath() {
        // File.separator is "/" on Android, which under app-folder access is the app's folder.
        return File.separator;
    }

    @Override
    public CloudProvider getCloudProvider() {
        return CloudProvider.DROPBOX;
    }

    /**
     * Lists the root with its children, then deletes each child in turn through deleteFile.
     */
    @Override
    public CloudResult deleteAllBackups() {
        // Set to zero after a successful listing; any caught failure leaves a code set, and an
        // error is returned before anything is deleted.
        int errorCode = CloudResult.ERROR_UNKNOWN;
        String message = null;
        DropboxAPI.Entry root = null;
        CloudResult result;
        try {
            // The listing asks for children, so contents holds the top-level entries.
            root = this.api.metadata("/", 0, null, true, null);
            errorCode = 0;
        } catch (DropboxUnlinkedException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_UNLINKED;
            message = null;
        } catch (DropboxServerException e) {
            e.printStackTrace();
            if (e.error == 404)
                errorCode = CloudResult.ERROR_NOT_FOUND;
            else
                errorCode = CloudResult.ERROR_UNKNOWN;
            if (e.body.userError != null)
                message = e.body.userError;
            else
                message = e.body.error;
        } catch (DropboxIOException e) {
            e.printStackTrace();
            message = null;
            errorCode = CloudResult.ERROR_NETWORK;
        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }
        if (errorCode > 0) {
            result = new CloudResultBuilder(this.context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(errorCode).setMessage(message).build();
        } else {
            // result holds the outcome of the last child processed; it stays null only when there
            // are no children, and that case counts as finished.
            result = null;
            if (root != null) {
                Iterator<DropboxAPI.Entry> iterator = root.contents.iterator();
                // Stops at the first child entry whose call does not finish
                while (iterator.hasNext()) {
                    DropboxAPI.Entry child = iterator.next();
                    // For example, with three children where the second delete fails, the second
                    // child's error is returned and the third child is not touched.
                    result = deleteFile(child.path);
                    if (result.getResultCode() != ResultCode.FINISHED)
                        break;
                }
            }
            if (result == null)
                result = new CloudResultBuilder(this.context).setResultCode(ResultCode.FINISHED).build();
        }
        return result;
    }
}
