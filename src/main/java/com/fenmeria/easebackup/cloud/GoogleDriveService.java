/*
 * Connects the app to Google Drive by mapping slash-separated paths such as "EaseBackup/a/b.zip"
 * to Drive files. Each segment is looked up by title under its parent's id, and every resolved
 * path is cached. Login is split across calls. login opens the account picker (request 33793) when
 * no account is chosen, and onActivityResult records the choice. A later login then starts
 * SignInTask on a new thread, which fills accessToken and drive; authorize does the same work
 * synchronously. isLoggedIn needs token, drive and account together, and deleteFile and queryItem
 * check it first. logout and reset null this state out, and ensureInitialized, called from login,
 * rebuilds context and credential.
 */
package com.fenmeria.easebackup.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.Drive.Files;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class GoogleDriveService implements CloudService {
    /**
     * Set from the stored name in initCredential, from the picker result, or by authorize; cleared
     * when a token cannot be obtained.
     */
    CloudAccount account;
    /**
     * Stays null until a token has been fetched; DriveDownloadTask reads its request factory.
     */
    Drive drive;
    /**
     * Application context; null after reset until ensureInitialized restores it.
     */
    Context context;
    String accessToken;
    /**
     * Carries the selected account name used for every token request; null after logout or reset.
     */
    GoogleAccountCredential credential;
    /**
     * Keyed by the path string as passed in, so "a/b" and "a/b/" are different keys.
     */
    private Map<String, File> fileCache = new HashMap<String, File>();
    private String rootFolderName;

    public GoogleDriveService(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // Keeps the application context so the field outlives the caller's Activity;
        // initCredential still receives the original context.
        this.context = context.getApplicationContext();
        this.rootFolderName = "EaseBackup";
        initCredential(context);
    }

    Drive buildDrive(GoogleAccountCredential credential) {
        // The credential is the request initializer, so each Drive request is authorized for the
        // selected account.
        Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
        // With the system property easebackup.cloud.port set, Drive is a server on that port of
        // this machine's loopback address.
        String port = System.getProperty("easebackup.cloud.port");
        if (port != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, so only a
            // number reaches the URL.
            builder.setRootUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + Integer.parseInt(port) + "/");
        }
        return builder.build();
    }

    /**
     * Restores context and credential after reset or logout cleared them, so login can run again
     * on the same instance.
     */
    private void ensureInitialized(Context ctx) {
        if (this.context == null) {
            this.context = ctx.getApplicationContext();
        }
        if (this.credential == null) {
            initCredential(ctx);
        }
    }

    @Override
    public boolean login(Context context) {
        ensureInitialized(context);
        if (credential.getSelectedAccount() == null) {
            try {
                // 33793: account picker request
                ((Activity) context).startActivityForResult(credential.newChooseAccountIntent(), 33793);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.google_play_not_found, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            // The dialog cannot be cancelled, and SignInTask dismisses it in its finally block
            // whatever the outcome.
            ProgressDialog waitingDlg = new ProgressDialog(context);
            waitingDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            waitingDlg.setMessage(context.getString(R.string.wait_a_moment));
            waitingDlg.setCancelable(false);
            waitingDlg.show();
            new Thread(new SignInTask(this, context, waitingDlg)).start();
        }
        return true;
    }

    @Override
    public CloudResult authorize(Context context, Intent data) {
        try {
            // A token failure leaves drive untouched and clears account, so isLoggedIn stays
            // false.
            accessToken = credential.getToken();
        } catch (Exception e) {
            account = null;
            return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_SERVER_UNAVAILABLE)
                    .setMessage(context.getString(R.string.cloud_service_unavliable, CloudProvider.GOOGLE_DRIVE.getDisplayName(context))).build();
        }
        drive = buildDrive(credential);
        Account selectedAccount = credential.getSelectedAccount();
        // Only a selected account replaces and saves account; without one, an account loaded
        // earlier by initCredential or onActivityResult is kept.
        if (selectedAccount != null) {
            account = new AccountInfo(selectedAccount);
            saveAccount(context, account);
        }
        if (account == null) {
            account = null;
            return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_SERVER_UNAVAILABLE)
                    .setMessage(context.getString(R.string.cloud_service_unavliable, CloudProvider.GOOGLE_DRIVE.getDisplayName(context))).build();
        }
        return new CloudResultBuilder(context).setResultCode(ResultCode.FINISHED).setData(account).build();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for both request codes this service starts, whether or not the user
        // completed them; any other code returns false.
        switch (requestCode) {
        case 33793:
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    // With a name selected, the next login takes the SignInTask branch instead of
                    // the picker.
                    credential.setSelectedAccountName(accountName);
                    account = new AccountInfo(credential.getSelectedAccount());
                }
            }
            return true;
        case 33794:
            // Authorization recovery was not granted
            if (resultCode != Activity.RESULT_OK && credential != null) {
                // Clearing the selection sends the next login back to the account picker.
                credential.setSelectedAccountName(null);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoginPending() {
        // The account picker and the consent screen answer through onActivityResult.
        return false;
    }

    @Override
    public boolean supportsSync() {
        return false;
    }

    @Override
    public boolean isLoggedIn() {
        // A token without drive, or a drive that authorize built while account stayed null, still
        // counts as logged out.
        return !TextUtils.isEmpty(accessToken) && drive != null && account != null;
    }

    /**
     * Stores only the account name under "account_name", which initCredential reads back; a null
     * account writes nothing.
     */
    public void saveAccount(Context context, CloudAccount account) {
        if (account != null) {
            SharedPreferences pref = context.getSharedPreferences("google_drive_account_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("account_name", account.getName());
            editor.commit();
        }
    }

    public void initCredential(Context context) {
        // Requests the full Drive scope, then preselects the stored account only if the device
        // still has one with that name. Otherwise nothing is selected and login shows the picker.
        credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(DriveScopes.DRIVE));
        SharedPreferences pref = context.getSharedPreferences("google_drive_account_pref", Context.MODE_PRIVATE);
        String accountName = pref.getString("account_name", null);
        GoogleAccountManager manager = new GoogleAccountManager(context);
        Account account = manager.getAccountByName(accountName);
        // A stored name with no matching device account leaves this.account as it was.
        if (account != null) {
            credential.setSelectedAccountName(accountName);
            this.account = new AccountInfo(account);
        }
    }

    @Override
    public void logout(Context context) {
        // Afterwards context and credential are null, so login, through ensureInitialized, must
        // run before the credential exists again.
        clearAccount(context);
        reset();
    }

    public void clearAccount(Context context) {
        SharedPreferences pref = context.getSharedPreferences("google_drive_account_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Clears the whole preference file, not just the name key; reset handles drive and the
        // cache.
        editor.clear();
        editor.commit();
        accessToken = null;
        account = null;
        credential = null;
    }

    /**
     * Ensures a remote folder exists for every part of the given path, creating parents first.
     */
    public CloudResult createFolderPath(String filePath) {
        java.io.File sourceFile = new java.io.File(filePath);
        String msg = null;
        File folder = null;
        int errorCode = -1;
        File remoteParentFolder = null;
        // Parent folders are handled first by recursion, so each level is found or created under
        // the level above it; a name with no parent is looked up with no parent filter. A parent's
        // failure result is returned unchanged.
        String parent = sourceFile.getParent();
        if (parent != null) {
            CloudResult result = createFolderPath(parent);
            if (result != null && result.getResultCode() == ResultCode.FINISHED && result.getData() != null) {
                remoteParentFolder = ((DriveFileEntry) result.getData()).getFile();
            } else {
                return result;
            }
        }
        try {
            // For "EaseBackup/apps/game", recursion first finds or creates "EaseBackup" with no
            // parent filter, then "apps" inside it, then "game" inside "apps".
            folder = remoteParentFolder != null ? findOrCreateFolder(sourceFile.getName(), remoteParentFolder.getId()) : findOrCreateFolder(
                    sourceFile.getName(), null);
        } catch (UserRecoverableAuthIOException e) {
            e.printStackTrace();
            msg = context.getString(R.string.auth_failed);
            errorCode = CloudResult.ERROR_AUTH;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = CloudResult.ERROR_UNKNOWN;
        }
        // errorCode stays -1 on success, so any positive value marks a failure; a plain IOException
        // carries no detail message.
        if (errorCode > 0) {
            return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(errorCode).setMessage(msg).build();
        }
        // The key is File.getPath(), which drops a trailing separator, so "EaseBackup/" is cached
        // as "EaseBackup".
        cacheFile(folder, sourceFile.getPath());
        return new CloudResultBuilder(context).setResultCode(ResultCode.FINISHED).setData(new DriveFileEntry(folder)).build();
    }

    @Override
    public CloudResult deleteFile(String path) {
        if (!isLoggedIn()) {
            return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_AUTH).build();
        }
        File file;
        try {
            // A missing item surfaces here as the resolver's CloudException code, before any
            // delete request.
            file = resolveFile(path);
        } catch (UserRecoverableAuthIOException e) {
            return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_AUTH).build();
        } catch (CloudException ae) {
            return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(ae.getErrorCode()).setMessage(ae.getMessage()).build();
        }
        // Starts at ERROR_UNKNOWN and drops to -1 only after the delete succeeds. A 404 becomes
        // ERROR_NOT_FOUND, and any other exception reports unknown.
        int errorCode = CloudResult.ERROR_UNKNOWN;
        try {
            drive.files().delete(file.getId()).execute();
            // Removes every cached key that starts with this path, so deleting "EaseBackup/a" also
            // drops "EaseBackup/a/b.zip".
            evictCache(path);
            errorCode = -1;
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 404) {
                errorCode = CloudResult.ERROR_NOT_FOUND;
            }
        } catch (IOException e) {
        }
        if (errorCode > 0) {
            return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(errorCode).build();
        } else {
            return new CloudResultBuilder(context).setResultCode(ResultCode.FINISHED).build();
        }
    }

    @Override
    public CloudResult queryItem(String path) {
        if (!isLoggedIn()) {
            return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_AUTH).build();
        }
        File file;
        try {
            file = resolveFile(path);
        } catch (UserRecoverableAuthIOException e) {
            return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(CloudResult.ERROR_AUTH).build();
        } catch (CloudException ae) {
            return new CloudResultBuilder(context).setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(ae.getErrorCode()).setMessage(ae.getMessage()).build();
        }
        return new CloudResultBuilder(context).setResultCode(ResultCode.FINISHED).setData(new DriveFileEntry(file)).build();
    }

    @Override
    public CloudAccount getAccount() {
        return account;
    }

    @Override
    public ActionTask createUploadTask(java.io.File localFile, String name, String folderPath, boolean overwrite) {
        return new DriveUploadAction(this, localFile, name, folderPath, overwrite);
    }

    @Override
    public ActionTask createDownloadTask(String path, java.io.File destinationFile, Object callback) {
        return new DriveDownloadTask(this, path, destinationFile);
    }

    @Override
    public String getRootPath() {
        // Returns "EaseBackup/", which deleteAllBackups passes straight to deleteFile.
        return rootFolderName + java.io.File.separator;
    }

    @Override
    public CloudProvider getCloudProvider() {
        return CloudProvider.GOOGLE_DRIVE;
    }

    @Override
    public CloudResult deleteAllBackups() {
        CloudResult result = deleteFile(getRootPath());
        if (result != null && result.getResultCode() == ResultCode.FINISHED) {
            // Every cached path lies under the deleted root, so the whole cache is dropped,
            // including keys the prefix eviction would miss.
            clearCache();
        }
        return result;
    }

    /**
     * Drops all session state and the cache; only login can rebuild the instance afterwards.
     */
    public void reset() {
        context = null;
        accessToken = null;
        drive = null;
        credential = null;
        account = null;
        clearCache();
    }

    /**
     * Resolves the parent path recursively, then searches the last name under the parent's id,
     * caching each level under its own path. For "EaseBackup/a/b.zip" it resolves "EaseBackup",
     * then "a" in it, then "b.zip" in "a". A missing segment throws ItemNotFoundException from
     * findLatestFile.
     */
    File resolveFile(String path) throws UserRecoverableAuthIOException, ItemNotFoundException, NetworkException {
        File result = getCachedFile(path);
        if (result == null) {
            java.io.File localFile = new java.io.File(path);
            // A path with no parent, or directly under "/", is searched without a parent filter,
            // so it matches that title anywhere in the Drive.
            if (localFile.getParent() == null || TextUtils.equals(localFile.getParent(), java.io.File.separator)) {
                result = findLatestFile(localFile.getName(), null);
                if (result != null) {
                    cacheFile(result, path);
                }
            } else {
                File parentFile = null;
                parentFile = resolveFile(localFile.getParent());
                if (parentFile != null) {
                    result = findLatestFile(localFile.getName(), parentFile.getId());
                    if (result != null) {
                        cacheFile(result, path);
                    }
                } else {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Lists all non-trashed items with this title, under the parent if one is given, and returns
     * the most recently modified. It makes up to three attempts on ordinary I/O failures, and an
     * empty result throws ItemNotFoundException.
     */
    private File findLatestFile(String fileName, String parentId) throws UserRecoverableAuthIOException, ItemNotFoundException, NetworkException {
        List<File> remoteFiles = null;
        int retriedTimes = 0;
        while (true) {
            try {
                remoteFiles = fetchAllPages(withTitleQuery(drive.files().list(), fileName, parentId));
                break;
            } catch (UnknownHostException e) {
                throw new NetworkException();
            } catch (UserRecoverableAuthIOException e) {
                // Auth errors pass through so callers can report ERROR_AUTH.
                throw e;
            } catch (IOException e) {
                retriedTimes++;
                if (retriedTimes >= 3) {
                    throw new NetworkException();
                }
                remoteFiles = null;
                if (retriedTimes >= 3) {
                    break;
                }
            }
        }
        if (SystemUtils.isCollectionEmpty(remoteFiles)) {
            throw new ItemNotFoundException();
        }
        File result = null;
        // The first item is the starting candidate; a pair where either date is missing is
        // skipped. For dates 5, 9 and 7 the result is the item dated 9.
        for (File f : remoteFiles) {
            if (result == null) {
                result = f;
            } else {
                DateTime fDate = f.getModifiedDate();
                DateTime resultDate = result.getModifiedDate();
                if (fDate == null || resultDate == null) {
                    continue;
                }
                if (fDate.getValue() > resultDate.getValue()) {
                    result = f;
                }
            }
        }
        return result;
    }

    private File getCachedFile(String path) {
        if (fileCache == null || fileCache.isEmpty()) {
            return null;
        }
        File result = fileCache.get(path);
        return result;
    }

    /**
     * A null or empty path is ignored; a repeated path replaces the earlier file.
     */
    void cacheFile(File target, String path) {
        if (TextUtils.isEmpty(path))
            return;
        if (fileCache == null) {
            fileCache = new HashMap<String, File>();
        }
        fileCache.put(path, target);
    }

    private void evictCache(String path) {
        if (fileCache != null) {
            // Removes keys through the iterator, because removing from the key set inside the loop
            // would throw ConcurrentModificationException.
            Iterator<String> it = fileCache.keySet().iterator();
            while (it.hasNext()) {
                String existedPath = it.next();
                if (existedPath != null && existedPath.startsWith(path)) {
                    it.remove();
                }
            }
        }
    }

    public void clearCache() {
        if (fileCache != null) {
            fileCache.clear();
        }
    }

    /**
     * Returns the first non-trashed folder of this name under the parent, as listed, or inserts a
     * new one. A null or empty parentId gives the new folder no parent.
     */
    private File findOrCreateFolder(String folderName, String parentId) throws UserRecoverableAuthIOException, IOException {
        List<File> remoteFiles = null;
        Drive.Files files = drive.files();
        remoteFiles = fetchAllPages(withFolderQuery(files.list(), folderName, parentId, true));
        if (!SystemUtils.isCollectionEmpty(remoteFiles)) {
            return remoteFiles.get(0);
        }
        File body = new File();
        body.setTitle(folderName);
        body.setMimeType("application/vnd.google-apps.folder");
        if (!TextUtils.isEmpty(parentId)) {
            body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        }
        File folder = files.insert(body).execute();
        return folder;
    }

    /**
     * Reuses one request, moving its page token forward, until a response has no next token. Items
     * from every page are gathered, and null is returned instead of an empty list.
     */
    private List<File> fetchAllPages(Files.List request) throws UserRecoverableAuthIOException, IOException {
        List<File> result = new ArrayList<File>();
        do {
            FileList files = request.execute();
            if (!SystemUtils.isCollectionEmpty(files.getItems())) {
                result.addAll(files.getItems());
            }
            // A null or empty next token ends the loop after this page.
            request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        return !SystemUtils.isCollectionEmpty(result) ? result : null;
    }

    private Files.List withTitleQuery(Files.List request, String title, String parentId) {
        // Escape backslashes and quotes so the title cannot break out of the query literal
        String escapedTitle = title == null ? null : title.replace("\\", "\\\\").replace("'", "\\'");
        StringBuilder query = new StringBuilder();
        // With title "a'b" and parent id P, the query reads: title = 'a\'b' and trashed = false
        // and 'P' in parents.
        query.append("title = ").append("'").append(escapedTitle).append("'");
        query.append(" and ");
        query.append("trashed = false");
        if (parentId != null) {
            query.append(" and ").append("'").append(parentId).append("'").append(" in parents");
        }
        return request.setQ(query.toString());
    }

    private Files.List withFolderQuery(Files.List request, String folderName, String parentId, boolean isFolder) {
        // Builds on the title query and appends a mime-type clause: true keeps only folders, false
        // only non-folders.
        request = withTitleQuery(request, folderName, parentId);
        StringBuilder query = new StringBuilder(request.getQ());
        if (isFolder) {
            query.append(" and ").append("mimeType = ").append("'application/vnd.google-apps.folder'");
        } else {
            query.append(" and ").append("mimeType != ").append("'application/vnd.google-apps.folder'");
        }
        return request.setQ(query.toString());
    }

}
