/*
 * Serves as the single entry point for backup history. Most BackupHistory calls pass straight to a
 * BackupRecordStore, and the manager adds broadcasts after successful changes, icon loading with a
 * history fallback, an installed-package filter and backup directory lookup. The constructor wires
 * the store to StorageManager: when the store is a BackupHistoryQuery, it is registered as a
 * storage listener, handed every known volume and then given the current one. Deletions and date
 * changes that succeed are followed by an IntentFactory Intent sent with sendBroadcast. The
 * directory getters ask StorageManager for a volume on each call and return null when none fits.
 */
package com.fenmeria.easebackup.storage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.history.TypedHistory;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The backup manager is a singleton proxy to a BackupRecordStore
 */
public class BackupManager implements NameMatcher, BackupHistory {

    /**
     * Built once; the context passed to any later getInstance call is ignored.
     */
    private static BackupManager instance = null;

    private Context context;
    private BackupHistory delegate;
    private AppIconHelper iconLoader;

    private BackupManager(Context context) {
        // The field holds the application context, while the store and StorageManager below
        // receive the context exactly as passed.
        this.context = context.getApplicationContext();
        delegate = new BackupRecordStore(context);

        // Initialized here, before any method that builds broadcast intents can run.
        IntentFactory.init(this.context);
        
        // The storage wiring happens only when the store also implements BackupHistoryQuery;
        // otherwise it never learns of any volume.
        if(delegate instanceof BackupHistoryQuery) {
            BackupHistoryQuery store = (BackupHistoryQuery) delegate;
            StorageManager proxy = StorageManager.getInstance(context);
            // install as a listener first
            proxy.addListener(store);
            Collection<StorageVolume> list = proxy.getStorages();
            if(!SystemUtils.isCollectionEmpty(list)) {
                for(StorageVolume storage : list) {
                    store.addStorage(storage);
                }
            }
            // Set last, after every volume StorageManager reported has been added to the store.
            store.setCurrentStorage(proxy.getCurrentStorage());
        }
        iconLoader = AppIconHelper.getInstance();
    }
    
    public static synchronized BackupManager getInstance(Context context) {
        if(instance == null) {
            instance = new BackupManager(context);
        }
        return instance;
    }

    @Override
    public boolean matches(String packageName) {
        // Returns false while setInstalledPackages has never been given a non-empty list.
        return SystemUtils.isCollectionEmpty(packageNames) ? false : packageNames.contains(packageName);
    }

    /**
     * Names of installed packages, null until the first non-empty setInstalledPackages call.
     */
    private Set<String> packageNames;
    /**
     * A null or empty list leaves the previous set untouched; otherwise the set is cleared and
     * refilled, and it is created on the first package.
     */
    public void setInstalledPackages(List<PackageInfo> packages) {
        if(!SystemUtils.isCollectionEmpty(packages)) {
            if(packageNames != null) {
                packageNames.clear();
            }
            for(PackageInfo pack : packages) {
                if(packageNames == null) {
                    packageNames = new HashSet<String>();
                }
                packageNames.add(pack.packageName);
            }
        }
    }
    
    @Override
    public boolean hasApps() {
        return delegate.hasApps();
    }

    @Override
    public boolean hasOtherEntries() {
        return delegate.hasOtherEntries();
    }

    @Override
    public Drawable getAppIcon(String packageName) {
        // The live icon from AppIconHelper wins, and the icon stored in the history is used only
        // when the loader returns null.
        AppIconKey key = AppIconHelper.keyFor(packageName);
        Drawable icon = iconLoader.loadIcon(context, key);
        if(icon == null) {
            icon = getFallbackIcon(packageName);
        }
        return icon;
    }

    public Drawable getFallbackIcon(String packageName) {
        // fall back to the icon stored in the history
        return delegate.getAppIcon(packageName);
    }

    @Override
    public List<HistoryRecord> getEntries(String packageName) {
        return delegate.getEntries(packageName);
    }

    @Override
    public List<HistoryList> getApps() {
        return delegate.getApps();
    }

    @Override
    public List<HistoryList> getOtherEntries() {
        return delegate.getOtherEntries();
    }

    @Override
    public List<HistoryRecord> getEntriesByType(DataType type) {
        return delegate.getEntriesByType(type);
    }

    @Override
    public Set<Date> getDatesByType(DataType type) {
        return delegate.getDatesByType(type);
    }

    @Override
    public Set<Date> getDatesForPackage(String packageName) {
        return delegate.getDatesForPackage(packageName);
    }

    @Override
    public HistoryRecord getLatestEntry(String packageName) {
        return delegate.getLatestEntry(packageName);
    }

    @Override
    public HistoryRecord getLatestEntryByType(DataType type) {
        return delegate.getLatestEntryByType(type);
    }

    @Override
    public Set<String> getPackageNames() {
        return delegate.getPackageNames();
    }

    @Override
    public Set<DataType> getEntryTypes() {
        return delegate.getEntryTypes();
    }

    @Override
    public boolean hasApp(String packageName) {
        return delegate.hasApp(packageName);
    }

    @Override
    public boolean hasEntryType(DataType type) {
        return delegate.hasEntryType(type);
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    /**
     * Broadcasts only when the delegate returns true; a HistoryException from the delegate
     * propagates with no broadcast.
     */
    @Override
    public boolean deleteEntry(HistoryRecord record, boolean deleteFile) throws HistoryException {
        boolean bResult = delegate.deleteEntry(record, deleteFile);
        if(bResult) {
            Intent intent = null;
            if(record instanceof AppBackupRecord) {
                AppBackupRecord entry = (AppBackupRecord) record;
                String packageName = entry.getAppInfo().getPackageName();
                intent = IntentFactory.createPackageIntent(context, packageName, record.getDate());
            } else {
                // Any record that is not an AppBackupRecord is cast to TypedHistory, so another
                // record type throws ClassCastException after the delegate has already returned
                // true.
                TypedHistory entry = (TypedHistory) record;
                DataType type = entry.getDataType();
                intent = IntentFactory.createTypeIntent(context, type, record.getDate());
            }
            if(intent != null) {
                context.sendBroadcast(intent);
            }
        }
        return bResult;
    }

    private void broadcastDates(String packageName, Collection<Date> dates) {
        // The dates are copied into an ArrayList for the factory, and a null collection throws
        // NullPointerException here.
        Intent intent = IntentFactory.createPackageDatesIntent(context, packageName, new ArrayList<Date>(dates));
        if(intent != null) {
            context.sendBroadcast(intent);
        }
    }
    
    private void broadcastDates(DataType type, Collection<Date> dates) {
        Intent intent = IntentFactory.createTypeDatesIntent(context, type, new ArrayList<Date>(dates));
        if(intent != null) {
            context.sendBroadcast(intent);
        }
    }
    
    @Override
    public boolean addDate(String packageName, Date date) {
        boolean bResult = delegate.addDate(packageName, date);
        if(bResult) {
            // The broadcast carries a one-element list with only the added date, not the package's
            // full set.
            broadcastDates(packageName, Arrays.asList(date));
        }
        return bResult;
    }

    @Override
    public void setDates(String packageName, Set<Date> dates) {
        delegate.setDates(packageName, dates);
        // Unlike addDate, this broadcasts every time, and it sends the whole new set.
        broadcastDates(packageName, dates);
    }

    @Override
    public boolean addDateForType(DataType type, Date date) {
        boolean bResult = delegate.addDateForType(type, date);
        if(bResult) {
            broadcastDates(type, Arrays.asList(date));
        }
        return bResult;
    }

    @Override
    public void setDatesForType(DataType type, Set<Date> dates) {
        delegate.setDatesForType(type, dates);
        broadcastDates(type, dates);
    }
    
    /**
     * Returns the current volume's root itself, with no EaseBackup folder, and only while that
     * volume is available and writable.
     */
    public File getPrimaryDir() {
        File result = null;
        StorageManager proxy = StorageManager.getInstance(context);
        StorageVolume storage = proxy.getCurrentStorage();
        if(storage != null && storage.isAvailable() && storage.isWritable()) {
            result = storage.getDirectory();
        }
        return result;
    }
    
    /**
     * Example: a volume directory /x gives /x/EaseBackup. Only availability is required, not
     * writability, and the mkdirs result is ignored, so the returned File may not exist.
     */
    public File getStorageDir(StorageType type) {
        File result = null;
        StorageManager proxy = StorageManager.getInstance(context);
        StorageVolume storage = proxy.getStorageByType(type);
        if(storage != null && storage.isAvailable()) {
            File dir = storage.getDirectory();
            result = new File(dir, "EaseBackup");
            if(!result.exists()) {
                result.mkdirs();
            }
        }
        return result;
    }
    
    /**
     * Resolves through getStorageDir using the current volume's type, so this result, unlike
     * getPrimaryDir, gets the EaseBackup folder and mkdirs.
     */
    public File getDefaultDir() {
        File result = null;
        StorageManager proxy = StorageManager.getInstance(context);
        StorageVolume storage = proxy.getCurrentStorage();
        if(storage != null) {
            result = getStorageDir(storage.getStorageType());
        }
        return result;
    }
    
    public File getPrimaryExternalDir() {
        File result = null;
        StorageManager proxy = StorageManager.getInstance(context);
        StorageVolume storage = proxy.getStorageByType(StorageType.PRIMARY);
        if(storage != null && storage.isAvailable()) {
            // Builds from the path string of the PRIMARY volume, not from getDirectory, and casts
            // on the assumption that this lookup returns a PrimaryStorageVolume.
            String path = ((PrimaryStorageVolume) storage).getPath();
            if(!TextUtils.isEmpty(path)) {
                result = new File(path, "EaseBackup");
                if(!result.exists()) {
                    result.mkdirs();
                }
            }
        }
        
        // Unlike getStorageDir, this returns null when the folder is still missing after mkdirs.
        if(result != null && !result.exists()){
            result = null;
        }
        
        return result;
    }
    
    /**
     * Example: /x/EaseBackup/cache; null whenever getStorageDir gives null.
     */
    public File getCacheDir(StorageType type) {
        File result = null;
        File storage = getStorageDir(type);
        if(storage != null) {
            result = new File(storage, "cache");
            if(!result.exists()) {
                result.mkdirs();
            }
        }
        return result;
    }
    
    public File getDefaultCacheDir() {
        File result = null;
        StorageManager proxy = StorageManager.getInstance(context);
        StorageVolume storage = proxy.getCurrentStorage();
        if(storage != null) {
            result = getCacheDir(storage.getStorageType());
        }
        return result;
    }
    
    @Override
    public String getFileName() {
        return delegate.getFileName();
    }
}
