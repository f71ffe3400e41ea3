/*
 * Implements CloudService for Box. It holds a BoxClient, the logged-in account and a cache from
 * backup paths to Box items, and maps paths under EaseBackup/ onto Box folders and files. Login
 * either refreshes stored tokens on a worker thread through AuthTask or opens the Box OAuth
 * screen, whose result arrives in onActivityResult and is completed by authorize. Path lookups
 * resolve each parent recursively, starting from a top-level EaseBackup folder found by search,
 * and cache every resolved path. Box SDK exceptions become CloudResult error codes and messages
 * instead of being thrown, and logout nulls client, context and storage until the next login
 * rebuilds them.
 */
package com.fenmeria.easebackup.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.authorization.OAuthDataController.OAuthTokenState;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.dao.BoxUser;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderDeleteRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.boxjavalibv2.resourcemanagers.BoxFoldersManageImpl;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.exceptions.BoxSDKException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.action.ActionTask;
import com.fenmeria.easebackup.action.ResultCode;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.ProgressDialog;

public class BoxCloudService implements CloudService {

	/**
	 * Holds the application context rather than the caller's context; it is null after reset until
	 * ensureInitialized restores it.
	 */
	Context context;
	private CloudAccount account;

	/**
	 * Set by initClient when storage holds a token; login uses it to choose between a background
	 * token refresh and the OAuth screen.
	 */
	private boolean hasSavedAuth = false;
	/**
	 * Maps a backup path such as EaseBackup/sms to its resolved Box item; findItem and
	 * createBackupFolder fill it, and deletes and reset empty it.
	 */
	private Map<String, BoxItem> itemCache = new HashMap<String, BoxItem>();

	private BoxAuthStorage authStorage;
	/**
	 * Replaced by the client returned from the OAuth activity in onActivityResult.
	 */
	BoxClient client;

	public BoxCloudService(Context context) {
		// A null context throws IllegalArgumentException; otherwise the client is built at once
		// from any saved token.
		if (context == null)
			throw new IllegalArgumentException();
		this.context = context.getApplicationContext();
		this.authStorage = new BoxAuthStorage(this);
		initClient(this.context);
	}

	/**
	 * Refreshes the stored OAuth token and, if that succeeds, loads the
	 * current user into a {@link BoxAccount}. Performs network requests, so
	 * it must not run on the UI thread.
	 * 
	 * @return true if authentication succeeds
	 */
	final boolean authenticate() {
		if (client != null) {
			try {
				client.getOAuthDataController().refresh();
				// The refreshed token is saved before the user request, so a successful refresh is
				// kept even if loading the user then fails.
				client.saveAuth(authStorage);
				BoxUser user = client.getUsersManager().getCurrentUser(
						new BoxDefaultRequestObject());
				if (user != null) {
					this.account = new BoxAccount(user);
					return true;
				}
			} catch (Exception e) {
				// Any failure, like a null user, ends in false, which makes AuthTask open the
				// OAuth screen instead.
				e.printStackTrace();
			}

		}
		return false;
	}

	private void startOAuthActivity(Activity owner) {
		Intent oauthIntent = OAuthActivity.createOAuthActivityIntent(owner,
				"YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", false);
		// request code of the Box OAuth activity, checked in onActivityResult
		owner.startActivityForResult(oauthIntent, 34049);
	}

	@Override
	public boolean login(Context context) {
		// Rebuilds the state that logout cleared before hasSavedAuth is read, so the flag matches
		// the current token storage.
		ensureInitialized(context);
		if (hasSavedAuth) {
			ProgressDialog loading = new ProgressDialog(context);
			loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loading.setMessage(context.getString(R.string.wait_a_moment));
			// The dialog cannot be cancelled; AuthTask dismisses it in its finally block, whatever
			// the outcome.
			loading.setCancelable(false);
			loading.show();
			// authenticate makes network calls, so it runs on a new thread, and the outcome
			// reaches the activity through AuthTask rather than through the return value.
			new Thread(new AuthTask(this, context, loading)).start();
		} else {
			// Here context must be an Activity, or the cast throws ClassCastException.
			startOAuthActivity((Activity) context);
		}
		// true only means login has started; completion is reported later, through AuthTask or
		// onActivityResult and authorize.
		return true;
	}

    @Override
    public CloudResult authorize(Context context, Intent callbackIntent) {
        CloudResult result = null;
        // With no client there is nothing to authorize, so an auth error is returned without any
        // network access.
        if (client == null) {
            result = new CloudResultBuilder(context)
                    .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                    .setErrorCode(CloudResult.ERROR_AUTH)
                    .setMessage(context.getString(R.string.cloud_service_unavliable, CloudProvider.BOX.getDisplayName(context)))
                    .build();
        } else {
            try {
                OAuthTokenState state = client.getAuthState();
                // An AVAILABLE token is used as it is; a null or any other state is refreshed
                // first.
                if ((state == null) || (state != OAuthTokenState.AVAILABLE)) {
                    client.getOAuthDataController().refresh();
                }
                client.saveAuth(authStorage);
                BoxUser user = client.getUsersManager().getCurrentUser(new BoxDefaultRequestObject());
                if (user == null) {
                    // A null user is thrown so that it takes the same server-unavailable path as
                    // any failed request.
                    throw new Exception();
                }
                account = new BoxAccount(user);
            } catch (Exception e) {
                e.printStackTrace();
                return new CloudResultBuilder(context)
                        .setResultCode(ResultCode.EXCEPTION_OCCURRED)
                        .setErrorCode(CloudResult.ERROR_SERVER_UNAVAILABLE)
                        .setMessage(context.getString(R.string.cloud_service_unavliable, CloudProvider.BOX.getDisplayName(context)))
                        .build();
            }
            // On success the BoxAccount is carried as the result data.
            result = new CloudResultBuilder(this.context).setResultCode(ResultCode.FINISHED).setData(account).build();
        }
        return result;
    }

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		// Any result with the request code used by startOAuthActivity and AuthTask counts as
		// handled, even a cancel, which leaves the current client in place.
		if (requestCode == 34049) {
			handled = true;
			if (resultCode == Activity.RESULT_OK) {
				// The OAuth activity returns an authenticated client in the boxAndroidClient
				// extra; authorize has to run afterwards to load the account.
				client = (BoxClient) data
						.getParcelableExtra("boxAndroidClient");
			}
		}
		return handled;
	}

	/**
	 * Restores context, token storage and client after logout cleared them, so login can run
	 * again on the same instance.
	 */
	private void ensureInitialized(Context context) {
		// Only a null context, as reset leaves it, triggers the rebuild; otherwise the existing
		// client and storage are kept.
		if (this.context == null) {
			this.context = context.getApplicationContext();
			this.authStorage = new BoxAuthStorage(this);
			initClient(this.context);
		}
	}

	@Override
	public boolean isLoggedIn() {
		// All three must hold, and account is set only after authenticate or authorize succeeds.
		return client != null && client.getAuthState() == OAuthTokenState.AVAILABLE
				&& account != null;
	}

	/**
	 * authStorage must already be set, because the new client loads its tokens from it; both the
	 * constructor and ensureInitialized create the storage first.
	 */
	public void initClient(Context context) {
		client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID",
				"YOUR_BOX_CLIENT_SECRET");
		// Loads any tokens saved by BoxAuthStorage. hasSavedAuth decides whether login can
		// skip the OAuth screen.
		client.authenticateFromSecureStorage(authStorage);
		hasSavedAuth = authStorage.getAuth() != null;
	}

	@Override
	public void logout(Context context) {
		// Tokens are cleared before reset nulls authStorage; in the other order clearStoredAuth
		// would find no storage and the tokens would stay on disk.
		clearStoredAuth(context);
		reset();
	}

	public void clearStoredAuth(Context context) {
		if (authStorage != null) {
			authStorage.clearPrefs();
		}
	};

	@Override
	public String getRootPath() {
		// The root has no parent in java.io.File terms, so findItem and createBackupFolder both
		// resolve it as the top-level EaseBackup folder.
		return "EaseBackup" + File.separator;
	}

	@Override
	public CloudProvider getCloudProvider() {
		return CloudProvider.BOX;
	}

	/**
	 * Leaves client, context and authStorage null. Most methods need them until login restores
	 * them.
	 */
	public void reset() {
		this.client = null;
		this.account = null;
		this.authStorage = null;
		this.context = null;
		clearCache();
	}

	private BoxItem getCachedItem(String path) {
		// A null or empty cache returns null, which findItem treats as a miss.
		if (itemCache == null || itemCache.isEmpty()) {
			return null;
		}
		return itemCache.get(path);
	}

	private void cacheItem(BoxItem item, String path) {
		// Empty paths are never cached.
		if (!TextUtils.isEmpty(path)) {
			if (itemCache == null) {
				itemCache = new HashMap<String, BoxItem>();
			}
			itemCache.put(path, item);
		}
	}

	/**
	 * Removes every key that starts with path, e.g. evicting EaseBackup/sms also removes
	 * EaseBackup/sms/a.bak.
	 */
	private void evictCache(String path) {
		if (itemCache != null) {
			Iterator<String> iterator = itemCache.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (key != null && key.startsWith(path)) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * A path with no parent, or with the root as parent, resolves to the EaseBackup folder from
	 * findBackupFolder; a deeper path first resolves its parent recursively, then looks up its own
	 * name inside that folder. For EaseBackup/sms/a.bak this finds EaseBackup, then sms within it,
	 * then a.bak, and each level is cached by its own call. A miss at any level throws
	 * ItemNotFoundException.
	 */
	final BoxItem findItem(String path) throws ItemNotFoundException,
			BoxSDKException {
		BoxItem item = getCachedItem(path);
		if (item == null) {
			File file = new File(path);
			item = null;
			if (file.getParent() == null
					|| TextUtils
							.equals(file.getParent(), File.separator)) {
				item = findBackupFolder();
			} else {
				BoxItem parentItem = findItem(file.getParent());
				if (parentItem != null) {
					item = findFileInFolder(file.getName(), parentItem.getId());
				}
			}

			if (item == null) {
				throw new ItemNotFoundException();
			}
			cacheItem(item, path);
		}
		return item;
	}

	private BoxItem findFileInFolder(String name, String parentId)
			throws BoxSDKException, ItemNotFoundException {

		// Only the first page of up to 1000 children is fetched, so a child beyond it is reported
		// as not found; the parent field is requested because the match below reads it.
		BoxPagingRequestObject requestObject = BoxPagingRequestObject.pagingRequestObject(1000, 0);
		requestObject.getRequestExtras().addField("parent")
				.addField("item_status")
				.addField("size")
				.addField("modified_at")
				.addField("etag").addField("name")
				.addField("id").addField("sha1")
				.addField("version_number");
		BoxCollection bc = client.getFoldersManager().getFolderItems(parentId,
				requestObject);
		if (bc != null) {
			ArrayList<BoxTypedObject> entries = bc.getEntries();
			if (!SystemUtils.isCollectionEmpty(entries)) {
				for (BoxTypedObject typeObj : entries) {
					BoxItem item = (BoxItem) typeObj;
					BoxFolder folder = item.getParent();
					// Both name and parent id must match, and the first match is returned, file or
					// folder alike.
					if (TextUtils.equals(name, item.getName())
							&& TextUtils.equals(folder.getId(), parentId)) {
						return item;
					}
				}
			}
		}
		throw new ItemNotFoundException();
	}

	/**
	 * Search can return matches anywhere in the account, so only a folder named exactly EaseBackup
	 * whose parent is the root is accepted.
	 */
	private BoxFolder findBackupFolder() throws BoxSDKException,
			ItemNotFoundException {
		String keywords = "EaseBackup";
		BoxCollection results = client.getSearchManager().search(keywords, null);
		if (results == null
				|| SystemUtils.isCollectionEmpty(results.getEntries())) {
			throw new ItemNotFoundException();
		}
		List<BoxFolder> folders = BoxFoldersManageImpl.getFolders(results);
		if (!SystemUtils.isCollectionEmpty(folders)) {
			for (BoxFolder folder : folders) {
				if (TextUtils
						.equals("EaseBackup", folder.getName())) {
					BoxFolder parent = folder.getParent();
					// "0" is the id of the Box root folder
					if (parent != null
							&& TextUtils.equals(parent.getId(), "0")) {
						return folder;
					}
				}
			}
		}
		throw new ItemNotFoundException();
	}

	public void clearCache() {
		if (itemCache != null) {
			itemCache.clear();
		}
	}

	/**
	 * Creates the folders from the top down: for EaseBackup/sms it handles EaseBackup under the
	 * root first, then sms inside it. Existing folders are reused through getOrCreateFolder, and a
	 * failing ancestor's result is returned unchanged.
	 */
	public CloudResult createBackupFolder(String dirPath) {
		BoxFolder folder = null;
		int errorCode = CloudResult.ERROR_UNKNOWN;
		String message = null;
		BoxFolder parentFolder = null;

		File file = new File(dirPath);
		String parentDirPath = file.getParent();
		if (parentDirPath != null
				&& !TextUtils.equals(parentDirPath, File.separator)) {
			CloudResult result = createBackupFolder(parentDirPath);
			// The parent folder comes back wrapped in a BoxCloudItem as the result data.
			if (result.getResultCode() == ResultCode.FINISHED && result.getData() != null) {
				parentFolder = (BoxFolder) ((BoxCloudItem) result.getData()).getItem();
			} else {
				return result;
			}
		}

		String dirName = file.getName();
		try {
			// With no parent folder the directory is top-level and goes under the root, id 0.
			if (parentFolder == null) {
				folder = getOrCreateFolder(dirName, "0");
			} else {
				folder = getOrCreateFolder(dirName, parentFolder.getId());
			}
			// -1 marks success; a caught exception leaves an error code for the errorCode > 0 test
			// below.
			errorCode = -1;
		} catch (AuthFatalFailureException e) {
			errorCode = CloudResult.ERROR_AUTH;
			message = context.getString(R.string.auth_failed);
		} catch (BoxRestException e) {
			e.printStackTrace();
			if (e.getCause() instanceof UnknownHostException) {
				errorCode = CloudResult.ERROR_NETWORK;
				message = context.getString(R.string.error_network_exception);
			} else {
				message = context.getString(R.string.error_unknown);
			}
		} catch (BoxServerException e) {
			e.printStackTrace();
			errorCode = CloudResult.ERROR_SERVER_UNAVAILABLE;
			message = context.getString(R.string.error_connect_server_failed);
		} catch (BoxSDKException e) {
			e.printStackTrace();
			message = context.getString(R.string.error_unknown);
		}

		if (errorCode > 0) {
			return new CloudResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(errorCode).setMessage(message)
					.build();
		}

		// The found or created folder is cached under dirPath, so a later findItem on it skips the
		// network.
		cacheItem(folder, dirPath);
		return new CloudResultBuilder(context).setResultCode(ResultCode.FINISHED)
				.setData(new BoxCloudItem(folder, client)).build();
	}

	/**
	 * Reuses an existing child folder with that name; otherwise creates a new folder under
	 * parentFolderId, which Box refuses while a file holds the name.
	 */
	private BoxFolder getOrCreateFolder(String dirName, String parentFolderId)
			throws BoxSDKException {
		BoxFolder folder = null;
		try {
			BoxItem item = findFileInFolder(dirName, parentFolderId);
			if (item instanceof BoxFolder) {
				return (BoxFolder) item;
			}
		} catch (ItemNotFoundException e) {
		}
		// Reached when no child has that name or the match is a file.
		folder = client.getFoldersManager().createFolder(
				BoxFolderRequestObject.createFolderRequestObject(dirName,
						parentFolderId));
		return folder;
	}

	@Override
	public CloudResult deleteFile(String path) {
		int errorCode = CloudResult.ERROR_UNKNOWN;
		String message = null;
		try {
			BoxItem item = findItem(path);
			if (item instanceof BoxFolder) {
				// Folders are deleted with the flag set to true so that their contents go too.
				client.getFoldersManager().deleteFolder(item.getId(),
						BoxFolderDeleteRequestObject.deleteFolderRequestObject(true));
			} else if (item instanceof BoxFile) {
				client.getFilesManager().deleteFile(item.getId(),
						new BoxDefaultRequestObject());
			}
			// The path and everything cached under it are evicted only after the delete call
			// returns.
			evictCache(path);
			errorCode = -1;
		} catch (AuthFatalFailureException e) {
			errorCode = CloudResult.ERROR_AUTH;
			message = context.getString(R.string.auth_failed);
		} catch (BoxRestException e) {
			e.printStackTrace();
			if (e.getCause() instanceof UnknownHostException) {
				errorCode = CloudResult.ERROR_NETWORK;
				message = context.getString(R.string.error_network_exception);
			} else {
				message = context.getString(R.string.error_unknown);
			}
		} catch (BoxServerException e) {
			e.printStackTrace();
			errorCode = CloudResult.ERROR_SERVER_UNAVAILABLE;
			message = context.getString(R.string.error_connect_server_failed);
		} catch (BoxSDKException e) {
			e.printStackTrace();
			message = context.getString(R.string.error_unknown);
		} catch (ItemNotFoundException e) {
			// A missing item yields ERROR_NOT_FOUND without a message.
			errorCode = CloudResult.ERROR_NOT_FOUND;
		}

		if (errorCode > 0) {
			return new CloudResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(errorCode).setMessage(message)
					.build();
		}

		return new CloudResultBuilder(context).setResultCode(ResultCode.FINISHED).build();
	}

	@Override
	public CloudResult deleteAllBackups() {
		// Deleting the EaseBackup root removes every backup; the cache is cleared only on success,
		// since a failure may leave items in place.
		CloudResult result = deleteFile(getRootPath());
		if (result.getResultCode() == ResultCode.FINISHED) {
			clearCache();
		}
		return result;
	}

	@Override
	public CloudResult queryItem(String path) {
		BoxItem item = null;
		int errorCode = CloudResult.ERROR_UNKNOWN;
		String message = null;
		try {
			// Success wraps the item with the client in a BoxCloudItem; exceptions map to codes
			// the same way as in deleteFile.
			item = findItem(path);
			errorCode = -1;
			message = null;
		} catch (AuthFatalFailureException e) {
			errorCode = CloudResult.ERROR_AUTH;
			message = context.getString(R.string.auth_failed);
		} catch (BoxRestException e) {
			e.printStackTrace();
			if (e.getCause() instanceof UnknownHostException) {
				errorCode = CloudResult.ERROR_NETWORK;
				message = context.getString(R.string.error_network_exception);
			} else {
				message = context.getString(R.string.error_unknown);
			}
		} catch (BoxServerException e) {
			e.printStackTrace();
			errorCode = CloudResult.ERROR_SERVER_UNAVAILABLE;
			message = context.getString(R.string.error_connect_server_failed);
		} catch (BoxSDKException e) {
			e.printStackTrace();
			message = context.getString(R.string.error_unknown);
		} catch (ItemNotFoundException e) {
			errorCode = CloudResult.ERROR_NOT_FOUND;
		}

		if (errorCode > 0) {
			return new CloudResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(errorCode).setMessage(message)
					.build();
		}

		return new CloudResultBuilder(context).setResultCode(ResultCode.FINISHED)
				.setData(new BoxCloudItem(item, client)).build();
	}

	/**
	 * The failed result of a Box request made by the upload and download tasks, with the codes
	 * and messages of the service's own requests.
	 */
	CloudResult errorResult(Exception e) {
		e.printStackTrace();
		int errorCode = CloudResult.ERROR_UNKNOWN;
		String message = context.getString(R.string.error_unknown);
		if (e instanceof ItemNotFoundException) {
			errorCode = CloudResult.ERROR_NOT_FOUND;
			message = context.getString(R.string.error_file_not_found);
		} else if (e instanceof AuthFatalFailureException) {
			errorCode = CloudResult.ERROR_AUTH;
			message = context.getString(R.string.auth_failed);
		} else if (e instanceof BoxRestException && e.getCause() instanceof UnknownHostException) {
			errorCode = CloudResult.ERROR_NETWORK;
			message = context.getString(R.string.error_network_exception);
		} else if (e instanceof BoxServerException) {
			errorCode = CloudResult.ERROR_SERVER_UNAVAILABLE;
			message = context.getString(R.string.error_connect_server_failed);
		}
		return new CloudResultBuilder(context)
				.setResultCode(ResultCode.EXCEPTION_OCCURRED).setErrorCode(errorCode).setMessage(message)
				.build();
	}

	@Override
	public CloudAccount getAccount() {
		// Null until authenticate or authorize succeeds, and again after reset.
		return account;
	}

    @Override
    public boolean isLoginPending() {
        // The OAuth screen answers through onActivityResult.
        return false;
    }

    @Override
    public boolean supportsSync() {
        // Returning false means ViewCloudPagerAdapter builds no backup-list page for Box.
        return false;
    }

    @Override
    public ActionTask createUploadTask(File localFile, String name, String folderPath, boolean overwrite) {
        return new BoxUploadTask(this, localFile, name, folderPath, overwrite);
    }

    @Override
    public ActionTask createDownloadTask(String remotePath, File localFile, Object extra) {
        // extra is not used for Box.
        return new BoxDownloadTask(this, remotePath, localFile);
    }
}
