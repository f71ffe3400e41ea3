package com.fenmeria.easebackup.storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the launcher icons of installed apps from the package manager and keeps the most recent
 * ones in memory.
 */
public class AppIconHelper {

    private static AppIconHelper instance = null;

    private LruCache<AppIconKey, Drawable> cache = new LruCache<AppIconKey, Drawable>(128);

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private Handler handler = new Handler(Looper.getMainLooper());

    private AppIconHelper() {
    }

    public static synchronized AppIconHelper getInstance() {
        if (instance == null) {
            instance = new AppIconHelper();
        }
        return instance;
    }

    public static AppIconKey keyFor(String packageName) {
        return new AppIconKey(packageName);
    }

    /**
     * The system's default app icon.
     */
    public static Drawable getDefaultIcon(Context context) {
        return context.getPackageManager().getDefaultActivityIcon();
    }

    /**
     * Loads on the calling thread. Null when the app is not installed.
     */
    public Drawable loadIcon(Context context, AppIconKey key) {
        Drawable icon = cache.get(key);
        if (icon == null) {
            try {
                icon = context.getPackageManager().getApplicationIcon(key.packageName);
                cache.put(key, icon);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return icon;
    }

    /**
     * Returns the cached icon, or else defaultIcon at once and loads the icon in the background.
     * The listener is called on the main thread once it has loaded; not at all when the app is not
     * installed.
     */
    public Drawable loadIcon(Context context, final AppIconKey key, Drawable defaultIcon, final IconLoadListener listener) {
        Drawable icon = cache.get(key);
        if (icon != null) {
            return icon;
        }
        final Context appContext = context.getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable loaded = loadIcon(appContext, key);
                if (loaded != null && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIconLoaded(loaded);
                        }
                    });
                }
            }
        });
        return defaultIcon;
    }

}
