/*
 * Keeps one timestamp per key in a private SharedPreferences file. A key is either a package name
 * or a DataType's toString(), and both kinds share the same key space. Dates are stored as epoch
 * milliseconds from Date.getTime(), and a negative stored value counts as absent and is erased on
 * read. Writers are synchronized on the single shared instance, but readers are not, and every
 * write uses commit(), whose result is ignored.
 */
package com.fenmeria.easebackup.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenmeria.easebackup.data.DataType;

import java.util.Date;

public class BackupInfoCache {

    /**
     * Created lazily on the first getInstance call; it holds no data itself, since all values live
     * in the preferences file.
     */
    private static BackupInfoCache instance = null;
    
    private BackupInfoCache() {
    }

    public static synchronized BackupInfoCache getInstance() {
        if (instance == null) {
            instance = new BackupInfoCache();
        }
        return instance;
    }
    
    /**
     * Every method opens the file through here, so package-keyed and type-keyed dates sit in one
     * file, private to the app.
     */
    private SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences("backup_info_cache_prefs", Context.MODE_PRIVATE);
    }
    
    /**
     * Returns null for a null or empty name, a missing key, or a key that holds a non-long value.
     */
    public Date getDate(Context context, String packageName) {
        Date result = null;
        if(TextUtils.isEmpty(packageName)) {
            return result;
        }
        SharedPreferences prefs = getPrefs(context);
        if(prefs != null) {
            long time;
            try {
                // A missing key yields the -1 default, and getLong throws ClassCastException when
                // the key holds another type; that exception is caught above and null is returned.
                time = prefs.getLong(packageName, -1);
            } catch (Exception e) {
                return result;
            }
            // Example: a missing key gives -1, so remove runs (it has no effect on a missing key)
            // and null is returned, while a stored 0 gives a Date at the epoch.
            if(time < 0) {
                prefs.edit().remove(packageName).commit();
            } else {
                result = new Date(time);
            }
        }
        return result;
    }
    
    /**
     * Same steps as the package version, but the key is type.toString(), so a package name equal
     * to that string would read the same entry.
     */
    public Date getDate(Context context, DataType type) {
        Date result = null;
        if(type == null) {
            return result;
        }
        SharedPreferences prefs = getPrefs(context);
        if(prefs != null) {
            long time;
            try{
                time = prefs.getLong(type.toString(), -1);
            }catch(Exception e) {
                return result;
            }
            if(time < 0) {
                prefs.edit().remove(type.toString()).commit();
            } else {
                result = new Date(time);
            }
        }
        return result;
    }
    
     
    /**
     * Overwrites any earlier value; a null context, an empty name or a null date is ignored
     * silently.
     */
    public synchronized void putDate(Context context, String packageName, Date date) {
        if(context == null || TextUtils.isEmpty(packageName) || date == null) {
            return;
        }
        SharedPreferences prefs = getPrefs(context);
        if(prefs != null) {
            // The boolean from commit only reaches an empty branch, so a failed write is never
            // reported to the caller.
            if(prefs.edit().putLong(packageName, date.getTime()).commit()) {
                // save successfully
            }
        }
    }
    
    public synchronized void putDate(Context context, DataType type, Date date) {
        if(context == null || type == null || date == null) {
            return;
        }
        SharedPreferences prefs = getPrefs(context);
        if(prefs != null) {
            if(prefs.edit().putLong(type.toString(), date.getTime()).commit()) {
                // save successfully
            }
        }
    }
    
    public synchronized void removeDate(Context context, DataType type) {
        if(context == null || type == null) {
            return;
        }
        SharedPreferences prefs = getPrefs(context);
        if(prefs != null) {
            if(prefs.edit().remove(type.toString()).commit()) {
                // save successfully
            }
        }
    }
    
    /**
     * Only null is rejected here, so unlike putDate an empty name still reaches remove.
     */
    public synchronized void removeDate(Context context, String packageName) {
        if(context == null || packageName == null) {
            return;
        }
        SharedPreferences prefs = getPrefs(context);
        if(prefs != null) {
            if(prefs.edit().remove(packageName).commit()) {
                // save successfully
            }
        }
    }
    
    /**
     * Erases every stored date, package-keyed and type-keyed alike, because both share this file.
     */
    public synchronized void clearDates(Context context) {
        SharedPreferences prefs = getPrefs(context);
        if(prefs != null) {
            prefs.edit().clear().commit();
        }
    }
    
}
