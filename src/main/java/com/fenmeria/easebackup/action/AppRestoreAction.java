/*
 * Restores one backed-up app in up to two steps picked by a mode bitmask: the APK is installed,
 * through pm with root or else through an install activity, and then the data archive is unpacked
 * as root into the app's data directory, handed to the app's uid and followed by any placed files.
 * The shared field result keeps the failure of the step that failed and becomes the task's result,
 * or a FINISHED result is built when no step set it. The non-root install blocks on this object's
 * monitor until installFinished is set or cancel() calls notifyAll.
 */
package com.fenmeria.easebackup.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.fenmeria.easebackup.EaseBackupApplication;
import com.fenmeria.easebackup.R;
import com.fenmeria.easebackup.storage.BackupManager;
import com.fenmeria.easebackup.history.BackupFile;
import com.fenmeria.easebackup.util.CommandResult;
import com.fenmeria.easebackup.util.FileUtils;
import com.fenmeria.easebackup.util.SystemUtils;
import com.superuser.shell.ShellHelper;

import java.io.File;
import java.util.List;

/**
 * 用户还原应用程序(包括数据)
 *
 */
public class AppRestoreAction extends RestoreAction {
	/**
	 * One mode-1 progress reused for every publish: 0 at start, then 50 before the data step when
	 * an APK was installed in this run.
	 */
	private Progress progress;
	/**
	 * Set by the helper methods at the point they fail; execute returns it as is, so each path
	 * that returns false must set it first.
	 */
	private ActionResult result;
	
	/**
	 * Bit 0x01 asks for the APK and 0x02 for the data: encodeRestoreMode(true, true) gives 0x03,
	 * and (false, true) gives 0x02, for which hasApkFlag is false and hasDataFlag true.
	 */
	public static int encodeRestoreMode(boolean apkFlag, boolean dataFlag) {
		int mode = 0;
		if (apkFlag) {
			mode |= 0x01;
		}
		if (dataFlag) {
			mode |= 0x02;
		}
		return mode;
	}
	
	public static boolean hasApkFlag(int mode) {
		return (mode & 0x01) != 0x00;
	}
	
	public static boolean hasDataFlag(int mode) {
		return (mode & 0x02) != 0x00;
	}

	@Override
	protected ActionResult execute(Context context, Bundle arguments) {
		progress = new Progress(1).setMax(100).setProgress(0);
		publishProgress(progress);
        BackupFile apk = arguments.getParcelable("extra_apk_file");
        BackupFile data = arguments.getParcelable("extra_data_file");
        packageName = arguments.getString("extra_package_name");
        // A missing mode reads as 0x00, so neither step runs and the result falls through to the
        // FINISHED default below.
        int mode = arguments.getInt("extra_restore_mode", 0x00);
        boolean privateFlag = arguments.getBoolean("extra_private_flag", false);
        if (hasApkFlag(mode)) {
	        progress.setMessage(context.getString(R.string.restoring_apk));
	        publishProgress(progress);
	        if(!restoreApk(context, apk, privateFlag)) {
	        	return result;
	        }
        }
        if (hasDataFlag(mode)) {
	        // Cancellation is checked only between the two steps; an install already under way is
	        // not stopped by this check.
	        if (isCancelled()) {
	        	this.result = new ActionResultBuilder(context)
	        		.setResultCode(ResultCode.CANCELLED)
	        		.setTitleRes(R.string.action_cancelled)
	        		.setMessageRes(R.string.cancel_restoring_app_data)
	        		.build();
	        	return result;
	        }
	        progress.setProgress(hasApkFlag(mode) ? 50 : 0);
	        progress.setMessage(context.getString(R.string.restoring_app_data));
	        publishProgress(progress);
	        // Failures here reach the caller through the result field rather than the return
	        // value, and a set result also stops the FINISHED default below.
	        restoreAppData(context, data);
	        // Placed files are copied even after a data failure; their own failure is recorded
	        // only when no earlier step set result.
	        restorePlacedFiles(context, arguments.<BackupFile>getParcelableArrayList("extra_placed_files"));
        }
        
        if (result == null) {
        	this.result = new ActionResultBuilder(context)
	            .setResultCode(ResultCode.FINISHED)
	            .setTitleRes(R.string.restore_action_finished)
	            .build();
        }
        return result;
	}
	
	private boolean restoreApk(Context context, BackupFile apk, boolean privateFlag) {
        boolean succeed = true;
        if (apk == null || !apk.exists()) {
        	this.result = new ActionResultBuilder(context)
	        	.setResultCode(ResultCode.EXCEPTION_OCCURRED)
	        	.setTitleRes(R.string.failed_to_restore_app)
	        	.setMessageRes(R.string.apk_file_not_found)
	        	.build();
        	succeed = false;
        } else if (((EaseBackupApplication)context.getApplicationContext()).hasRootAccess(true)) {
        	succeed = runPmInstall(context, apk, privateFlag);
        } else {
        	succeed = installApk(context, apk);
        	if (!succeed) {
	        	this.result = new ActionResultBuilder(context)
		        	.setResultCode(ResultCode.CANCELLED)
		        	.setTitleRes(R.string.action_cancelled)
		        	.build();
        	}
        }
        return succeed;
	}
	
	/**
	 * Package-visible; installApk waits on installFinished under this object's lock and returns
	 * installSucceeded, and this class never sets either to true, so code holding this task must
	 * set them and notify.
	 */
	String packageName;
	boolean installSucceeded = false;
	boolean installFinished = false;
	
	private boolean installApk(Context context, BackupFile apk) {
    	//注册监听事件       
        IntentFilter packageFilter = new IntentFilter();
        // ADDED and REPLACED cover both a fresh install and an update; package broadcasts carry a
        // package: data Uri, so the filter needs that scheme to match them.
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addDataScheme("package");
    	PackageReceiver packageReceiver = new PackageReceiver(this);
    	InstallReceiver installReceiver = new InstallReceiver(this);

        IntentFilter installFilter = new IntentFilter();
        installFilter.addAction("easebackup.action.package_install_cancelled");
        installFilter.addAction("easebackup.action.package_install_finished");    		        
        
	    context.registerReceiver(packageReceiver, packageFilter);
	    // the install broadcasts are the app's own; Android 14 refuses them without the flag (API 33+)
	    if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.TIRAMISU) {
	        context.registerReceiver(installReceiver, installFilter, Context.RECEIVER_NOT_EXPORTED);
	    } else {
	        context.registerReceiver(installReceiver, installFilter);
	    }
        
    	//发起安装请求
    	Intent intent = new Intent("easebackup.action.install_package");
    	intent.setData(Uri.fromFile(apk.getFile()));
    	intent.addCategory(Intent.CATEGORY_DEFAULT);  
    	if (!(context instanceof Activity)) {
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	}
    	context.startActivity(intent); 
    	//等待安装结束
		synchronized (this) {
			// The loop recheck guards against spurious wakeups; an interrupt ends the wait without
			// setting installFinished, and installSucceeded is returned as it stands.
			while(!installFinished && !isCancelled()) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		try {
			context.unregisterReceiver(packageReceiver);
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			context.unregisterReceiver(installReceiver);
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			Thread.sleep(2000L);
		} catch (InterruptedException e) {}
		return installSucceeded;
	}
	
	/**
	 * A cancel also ends the wait for the installer's result.
	 */
	@Override
	public void cancel(boolean cancelled) {
		super.cancel(cancelled);
		synchronized (this) {
			this.notifyAll();
		}
	}

	private boolean runPmInstall(Context context, BackupFile apk, boolean privateFlag) {
        boolean succeed = false;
        StringBuilder sb = new StringBuilder();
        // From Ice Cream Sandwich on, this process's LD_LIBRARY_PATH is put in front of pm; with
        // privateFlag set the command reads LD_LIBRARY_PATH=<value> pm install -r -l <absolute apk
        // path>.
        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        sb.append("LD_LIBRARY_PATH=").append(System.getenv("LD_LIBRARY_PATH"))
	        	.append(" pm install -r ");
        } else {
        	sb.append(" pm install -r ");
        }

        if (privateFlag) {
             sb.append("-l ");
        }
        sb.append(apk.getFile().getAbsolutePath());
        String command = sb.toString();
        
        //执行命令
        String result = SystemUtils.runNativeCommand(command, 120000);
        if (result == null) {
        	this.result = new ActionResultBuilder(context)
    			.setResultCode(ResultCode.EXCEPTION_OCCURRED)
    			.setTitleRes(R.string.failed_to_restore_app)
    			.setMessageRes(R.string.unknown_exception)
    			.build();
        } else if (!result.toLowerCase().contains("success")) {
        	this.result = new ActionResultBuilder(context)
	        	.setResultCode(ResultCode.EXCEPTION_OCCURRED)
				.setTitleRes(R.string.failed_to_restore_app)
				.setMessage(result.trim())
				.build();
        } else {
            succeed = true;
        }
        
        return succeed;
	}
	
	private boolean restoreAppData(Context context, BackupFile data) {
        boolean succeed = true;
		// The data step needs the archive present, root, and the package already installed, since
		// the target directory and uid come from its PackageInfo.
		if (data != null && data.exists()) {
			if(!((EaseBackupApplication)context.getApplicationContext()).hasRootAccess(true)) {
        		result = new ActionResultBuilder(context)
	    			.setResultCode(ResultCode.EXCEPTION_OCCURRED)
	    			.setTitleRes(R.string.failed_to_restore_app_data)
	    			.setMessageRes(R.string.root_access_denied)
	    			.build();
				succeed = false;
			} else {
				PackageManager pm = context.getPackageManager();
				PackageInfo pi;
                File dir;
				int uid;
				try {
					pi = pm.getPackageInfo(packageName, 0);
                    dir = new File(pi.applicationInfo.dataDir);
                    uid = pi.applicationInfo.uid;
				} catch (PackageManager.NameNotFoundException e) {
					result = new ActionResultBuilder(context)
		    			.setResultCode(ResultCode.EXCEPTION_OCCURRED)
		    			.setTitleRes(R.string.failed_to_restore_app_data)
		    			.setMessageRes(R.string.app_uninstalled)
		    			.build();
					return false;
				}
				// The app is stopped before its files are overwritten; this branch fails only when
				// a running process cannot be killed.
				if (ShellHelper.isProcessRunning(packageName) && !ShellHelper.killProcess(packageName)) {
					succeed = false;
					this.result = new ActionResultBuilder(context)
		                .setResultCode(ResultCode.EXCEPTION_OCCURRED)
		                .setTitleRes(R.string.failed_to_restore_app_data)
		                .setMessageRes(R.string.failed_to_kill_process)
		                .build();
				} else if (!extractData(context, data.getFile(), dir.getParent())) {
					succeed = false;
					this.result = new ActionResultBuilder(context)
				    	.setResultCode(ResultCode.EXCEPTION_OCCURRED)
				    	.setTitleRes(R.string.failed_to_restore_app_data)
				    	.build();
				} else {
					// A .zip copy is opened up to mode 770 before ownership is set, and that chmod
					// outcome does not decide success; tar extraction skips this step.
					if (data.getFileName().endsWith(".zip")) {
						chmodRecursive(context, dir);
                    }
					// Ownership goes to the app's uid as both user and group: uid 10123 with data
					// dir /data/data/pkg runs chown -R 10123:10123 /data/data/pkg.
					if (!chownRecursive(context, dir, uid)) {
						succeed = false;
                        this.result =  new ActionResultBuilder(context)
		    				.setResultCode(ResultCode.EXCEPTION_OCCURRED)
		    				.setTitleRes(R.string.failed_to_restore_app_data)
		    				.build();
                    } else {
                    	succeed = true;
                    }
				}
			}
		} else {
            this.result = new ActionResultBuilder(context)
	    		.setResultCode(ResultCode.EXCEPTION_OCCURRED)
	    		.setTitleRes(R.string.failed_to_restore_app_data)
	    		.setMessageRes(R.string.app_data_file_not_found)
	    		.build();
            succeed = false;
		}
		return succeed;
	}

	/**
	 * Copies each file back, with root, to the place it was backed up from (the launcher's widget
	 * file), as the backup copied it out.
	 */
	private void restorePlacedFiles(Context context, List<BackupFile> files) {
		if (files == null) {
			return;
		}
		for (BackupFile file : files) {
			String place = new File(file.getOriginalDir(), file.getOriginalName()).getPath();
			// Each file is copied as root even after an earlier one fails, so one bad file does
			// not stop the rest.
			if (!SystemUtils.copyWithBusybox(context, file.getFile().getAbsolutePath(), place, true) && result == null) {
				result = new ActionResultBuilder(context)
					.setResultCode(ResultCode.EXCEPTION_OCCURRED)
					.setTitleRes(R.string.restore_action_failed)
					.build();
			}
		}
	}

	/**
	 * dstDir is the parent of the app's data dir, e.g. /data/data for /data/data/pkg. A .tar is
	 * unpacked with -C /, so its stored paths set where files land; any other file is copied into
	 * the cache dir, copied from there as root to dstDir, and the temporary copy is deleted even
	 * if that copy throws.
	 */
	private boolean extractData(Context context, File dataFile, String dstDir) {
		boolean succeed = false;
		if (dataFile.getName().endsWith(".tar")) {
			succeed =  SystemUtils.extractTarArchive(
					context, 
					dataFile.getAbsolutePath(),
					"-C / ",
					60000,
					true);
		} else {
			BackupManager backupManager = BackupManager.getInstance(context);
			File cacheDir = backupManager.getDefaultCacheDir();
			if(cacheDir != null && cacheDir.exists()) {
				File temp = FileUtils.copyInto(dataFile, cacheDir);
				if(temp != null && temp.exists()) {
					try {
						succeed = SystemUtils.copyWithBusybox(context, temp.getAbsolutePath(), dstDir, true);
					} finally {
						SystemUtils.deleteRecursively(temp);
					}
				}
			}
		}
		return succeed;
	}
	
	private boolean chownRecursive(Context context, File file, int uid) {
		CommandResult result = runCommand(
				context, 
				"chown", 
				"-R " + uid + ":" + uid + " " + file.getAbsolutePath(),
				10000, 
				true);
		if (result != null) {
			return result.getExitCode() == 0;
		}
		return false;
	}
	
	private boolean chmodRecursive(Context context, File file) {
		CommandResult result = runCommand(
				context, 
				"chmod", 
				"-R 770 " + file.getAbsolutePath(),
				10000, 
				true);
		if (result != null) {
			return result.getExitCode() == 0;
		}
		return false;
	}
	
	/**
	 * Tries the device's own busybox when it has the util, and falls back to the bundled one when
	 * that is absent, returns null or exits non-zero; a null from both counts as failure to the
	 * callers.
	 */
	private CommandResult runCommand(
			Context context, 
			String util,
			String arguments,
			int timeout,
			boolean root) {
		CommandResult result = null;
		if (SystemUtils.isNativeBusyboxAvailable() && SystemUtils.isUtilAvailable(util)) {
			result = SystemUtils.execNativeBusybox(
					context,
					util,
					arguments,
					timeout,
					root);
		}
		if (result == null || result.getExitCode() != 0) {
			result = SystemUtils.execBuiltinBusybox(
					context,
					util,
					arguments,
					timeout,
					root);
		}
		return result;
	}
}
