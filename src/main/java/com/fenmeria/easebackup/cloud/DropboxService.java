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

/**
 * Dropbox-backed CloudService. Credentials live both in fields and in the "dropbox_account_pref"
 * preferences. isLoggedIn needs both tokens to be non-null and an account with a positive id and a
 * non-null name.
 */
public class DropboxService implements CloudService {
    private static final AccessType accessType = AccessType.APP_FOLDER;
    private String accessKey;
    private String accessSecret;
    private CloudAccount account;
    Context context;
    DropboxAPI<AndroidAuthSession> api;

    public DropboxService(Context paramContext) {
        if (paramContext == null)
            throw new IllegalArgumentException("context cannot be null!");
        // Keeps the application context so the service does not hold on to the caller's activity.
        this.context = paramContext.getApplicationContext();
        this.api = new DropboxAPI<>((AndroidAuthSession) createSession());
    }

    /**
     * The session gets a token pair only when both stored halves are non-empty. Otherwise it is
     * built from the app key pair alone and needs a login.
     */
    private AbstractSession createSession() {
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        // This must run before the emptiness check below, because it overwrites accessKey,
        // accessSecret and account from preferences.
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

    /**
     * The session is rebuilt only after resetState has cleared api. While api exists, this call
     * does nothing and the context argument is ignored.
     */
    public void initSession(Context paramContext) {
        if (this.api == null) {
            this.context = paramContext.getApplicationContext();
            this.api = new DropboxAPI<>((AndroidAuthSession) createSession());
        }
    }

    @Override
    public boolean login(Context paramContext) {
        initSession(paramContext);
        // Always returns true, whatever this call does.
        this.api.getSession().startAuthentication(paramContext);
        return true;
    }

    @Override
    public CloudResult authorize(Context paramContext, Intent paramIntent) {
        AndroidAuthSession session = this.api.getSession();
        CloudResult localCloudResult;
        // The failed check and an IllegalStateException from the call below give the same error
        // code and the same "service unavailable" message.
        if (!session.authenticationSuccessful()) {
            localCloudResult = new CloudResultBuilder(paramContext).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(16776971).setMessage(paramContext.getString(R.string.cloud_service_unavliable, new Object[]{CloudProvider.DROPBOX.getDisplayName(paramContext)})).build();
        } else {
            try {
                session.finishAuthentication();
            } catch (IllegalStateException localIllegalStateException) {
                localIllegalStateException.printStackTrace();
                return new CloudResultBuilder(paramContext).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(16776971).setMessage(paramContext.getString(R.string.cloud_service_unavliable, new Object[]{CloudProvider.DROPBOX.getDisplayName(paramContext)})).build();
            }
            // The tokens go into the fields before fetchAccountInfo, because saveAccount writes
            // this.accessKey and this.accessSecret, not values passed to it.
            AccessTokenPair accessPair = session.getAccessTokenPair();
            this.accessKey = accessPair.key;
            this.accessSecret = accessPair.secret;
            localCloudResult = fetchAccountInfo();
            // Only a FINISHED fetch replaces account and saves it. A failed fetch is returned
            // unchanged, and the tokens set above stay only in memory.
            if ((localCloudResult != null) && (localCloudResult.getResultCode() == ResultCode.FINISHED)) {
                this.account = ((CloudAccount) localCloudResult.getData());
                saveAccount(this.context, this.account);
                localCloudResult = new CloudResultBuilder(paramContext).setResultCode(ResultCode.FINISHED).setData(this.account).build();
            }
        }
        return localCloudResult;
    }

    @Override
    public boolean onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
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
        boolean bool = false;
        // Tokens are checked only against null, not against empty strings.
        if ((this.accessKey != null) && (this.accessSecret != null) && (isValidAccount(this.account)))
            bool = true;
        return bool;
    }

    /**
     * Does nothing for a null account. The id must be a Long, or the cast throws
     * ClassCastException. commit() writes the preferences synchronously.
     */
    public void saveAccount(Context paramContext, CloudAccount paramCloudAccount) {
        if (paramCloudAccount != null) {
            long l = ((Long) paramCloudAccount.getId()).longValue();
            SharedPreferences.Editor localEditor = paramContext.getSharedPreferences("dropbox_account_pref", 0).edit();
            localEditor.putString("access_key", this.accessKey);
            localEditor.putString("access_secret", this.accessSecret);
            localEditor.putString("account_name", paramCloudAccount.getName());
            localEditor.putLong("account_uid", l);
            localEditor.commit();
        }
    }

    /**
     * Always replaces account. With nothing stored it becomes id -1 and a null name, which
     * isValidAccount rejects, so getAccount then returns null.
     */
    public void loadAccount(Context paramContext) {
        SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("dropbox_account_pref", 0);
        this.accessKey = localSharedPreferences.getString("access_key", null);
        this.accessSecret = localSharedPreferences.getString("access_secret", null);
        long l = localSharedPreferences.getLong("account_uid", -1L);
        String str = localSharedPreferences.getString("account_name", null);
        this.account = new DropboxAccountInfo(l, str);
    }

    /**
     * Skipped when account is null; in that case the preferences and tokens stay as they are.
     */
    public void clearAccount(Context paramContext) {
        if (this.account != null) {
            paramContext.getSharedPreferences("dropbox_account_pref", 0).edit().clear().commit();
            this.accessKey = null;
            this.accessSecret = null;
            this.account = null;
        }
    }

    @Override
    public void logout(Context paramContext) {
        // clearAccount must come before resetState, since resetState nulls account and
        // clearAccount would then skip the preferences. Afterwards api is null until initSession
        // runs, which login does.
        this.api.getSession().unlink();
        clearAccount(paramContext);
        resetState();
    }

    /**
     * Each exception type maps to its own error code, and 0 means success. The last three branches
     * share one code.
     */
    public CloudResult fetchAccountInfo() {
        DropboxAccountInfo localDropboxAccountInfo = null;
        int i = 0;
        try {
            localDropboxAccountInfo = new DropboxAccountInfo(this.api.accountInfo());
        } catch (DropboxUnlinkedException localj) {
            i = 16776967;
        } catch (DropboxIOException localc) {
            i = 16776961;
        } catch (DropboxParseException locale) {
            i = 16776965;
        } catch (DropboxServerException localh) {
            i = 16777215;
        } catch (DropboxException locala) {
            i = 16777215;
        } catch (Exception localException) {
            i = 16777215;
        }
        CloudResult localCloudResult;
        if (i != 0)
            localCloudResult = new CloudResultBuilder(this.context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setMessageRes(R.string.failed_to_get_account_info).setErrorCode(i).build();
        else
            localCloudResult = new CloudResultBuilder(this.context).setResultCode(ResultCode.FINISHED).setData(localDropboxAccountInfo).build();
        return localCloudResult;
    }

    @Override
    public CloudAccount getAccount() {
        if (isValidAccount(this.account))
            return this.account;
        return null;
    }

    /**
     * The id must be a Long greater than zero. AccountInfo's String id would throw
     * ClassCastException at this cast.
     */
    private boolean isValidAccount(CloudAccount paramCloudAccount) {
        if ((paramCloudAccount != null) && (((Long) paramCloudAccount.getId()).longValue() > 0L) && (paramCloudAccount.getName() != null))
            return true;
        return false;
    }

    /**
     * Also drops context and api, so nothing but login, through initSession, works until a new
     * session exists.
     */
    public void resetState() {
        this.accessKey = null;
        this.accessSecret = null;
        this.account = null;
        this.context = null;
        this.api = null;
    }

    @Override
    public CloudResult deleteFile(String paramString) {
        // Starts at the generic code, and only a completed call sets it to 0. Branches that assign
        // no code keep the generic one.
        int i = 16777215;
        String str = null;
        try {
            this.api.delete(paramString);
            i = 0;
        } catch (DropboxUnlinkedException localj) {
            localj.printStackTrace();
            i = 16776967;
        } catch (DropboxIOException localc) {
            localc.printStackTrace();
            i = 16776961;
        } catch (DropboxParseException locale) {
            locale.printStackTrace();
            i = 16776965;
        } catch (DropboxServerException localh) {
            localh.printStackTrace();
            // Only 404 gets its own code; other statuses keep the generic code. The message
            // prefers the user error and falls back to the error.
            if (localh.error == 404)
                i = 16776970;

            if (localh.body.userError != null)
                str = localh.body.userError;
            else
                str = localh.body.error;
        } catch (DropboxException locala) {
            locala.printStackTrace();
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        CloudResult localCloudResult;
        // Every error code used here is positive, so any non-zero code means failure.
        if (i > 0) {
            localCloudResult = new CloudResultBuilder(this.context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(i).setMessage(str).build();
            return localCloudResult;
        } else {
            localCloudResult = new CloudResultBuilder(this.context).setResultCode(ResultCode.FINISHED).build();
            return localCloudResult;
        }
    }

    @Override
    public ActionTask createUploadTask(File paramFile, String paramString1, String paramString2, boolean paramBoolean) {
        return new DropboxUploadTask(this, paramFile, paramString1, paramString2, paramBoolean);
    }

    @Override
    public ActionTask createDownloadTask(String paramString, File paramFile, Object paramObject) {
        return new DropboxDownloadTask(this, paramString, paramFile);
    }

    @Override
    public CloudResult queryItem(String paramString) {
        int i = 16777215;
        String str = null;
        // Only null is rejected; any other string goes straight to the API.
        if (paramString == null)
            throw new IllegalArgumentException("invalid path");
        DropboxEntry localDropboxEntry;
        try {
            DropboxAPI.Entry localg = this.api.metadata(paramString, 0, null, true, null);
            localDropboxEntry = new DropboxEntry(localg, this.api);
            i = 0;
        } catch (DropboxUnlinkedException localj) {
            localj.printStackTrace();
            i = 16776967;
            localDropboxEntry = null;
        } catch (DropboxServerException localh) {
            localh.printStackTrace();
            if (localh.error == 404)
                i = 16776970;
            else
                i = 16777215;
            if (localh.body.userError != null)
                str = localh.body.userError;
            else
                str = localh.body.error;
            localDropboxEntry = null;
        } catch (DropboxIOException localc) {
            localc.printStackTrace();
            i = 16776961;
            localDropboxEntry = null;
        } catch (Exception localException) {
            localException.printStackTrace();
            localDropboxEntry = null;
        }
        CloudResult localCloudResult;
        // Success is judged by whether an entry exists, not by i.
        if (localDropboxEntry != null)
            localCloudResult = new CloudResultBuilder(this.context).setResultCode(ResultCode.FINISHED).setData(localDropboxEntry).build();
        else
            localCloudResult = new CloudResultBuilder(this.context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(i).setMessage(str).build();
        return localCloudResult;
    }

    @Override
    public String getRootPath() {
        // This is the local platform separator, which is "/" on Android.
        return File.separator;
    }

    @Override
    public CloudProvider getCloudProvider() {
        return CloudProvider.DROPBOX;
    }

    @Override
    public CloudResult deleteAllBackups() {
        int i = 16777215;
        String str = null;
        DropboxAPI.Entry localg = null;
        CloudResult localCloudResult1;
        try {
            localg = this.api.metadata("/", 0, null, true, null);
            i = 0;
        } catch (DropboxUnlinkedException localj) {
            localj.printStackTrace();
            i = 16776967;
            str = null;
        } catch (DropboxServerException localh) {
            localh.printStackTrace();
            if (localh.error == 404)
                i = 16776970;
            else
                i = 16777215;
            if (localh.body.userError != null)
                str = localh.body.userError;
            else
                str = localh.body.error;
        } catch (DropboxIOException localc) {
            localc.printStackTrace();
            str = null;
            i = 16776961;
        } catch (Exception localException) {
            localException.printStackTrace();
            str = null;
        }
        if (i > 0) {
            localCloudResult1 = new CloudResultBuilder(this.context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(i).setMessage(str).build();
        } else {
            localCloudResult1 = null;
            if (localg != null) {
                Iterator<DropboxAPI.Entry> localIterator = localg.contents.iterator();
                // Stops at the first child entry whose call does not finish
                while (localIterator.hasNext()) {
                    DropboxAPI.Entry localg1 = localIterator.next();
                    CloudResult localCloudResult2 = deleteFile(localg1.path);
                    localCloudResult1 = localCloudResult2;
                    ResultCode localResultCode = localCloudResult1.getResultCode();
                    if (localResultCode != ResultCode.FINISHED)
                        break;
                }
            }
            // Still null when the root listing has no children or returned null.
            if (localCloudResult1 == null)
                localCloudResult1 = new CloudResultBuilder(this.context).setResultCode(ResultCode.FINISHED).build();
        }
        return localCloudResult1;
    }
}
