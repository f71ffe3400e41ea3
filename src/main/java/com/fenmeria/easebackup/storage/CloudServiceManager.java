/*
 * Keeps one manager bound to the application context and, through it, creates each provider's
 * cloud service on first request and caches it in an EnumMap, so later getService calls for that
 * provider return the same object. Both methods are synchronized, so two threads cannot create two
 * services for one provider on the same manager.
 */
package com.fenmeria.easebackup.storage;

import android.content.Context;

import com.fenmeria.easebackup.cloud.BoxCloudService;
import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.cloud.CloudService;
import com.fenmeria.easebackup.cloud.DropboxService;
import com.fenmeria.easebackup.cloud.GoogleDriveService;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds one service per cloud provider for the application, each created at its first use.
 */
public class CloudServiceManager {
    private static CloudServiceManager instance;

    private final Context context;
    private final Map<CloudProvider, CloudService> services = new EnumMap<CloudProvider, CloudService>(CloudProvider.class);

    private CloudServiceManager(Context context) {
        this.context = context;
    }

    public static synchronized CloudServiceManager getInstance(Context context) {
        // Callers may pass any context, such as an activity; taking the application context here
        // means callers in one process compare equal below and the singleton holds no activity.
        Context appContext = context.getApplicationContext();
        // A new application (a restarted process) gets new services.
        if (instance == null || instance.context != appContext) {
            instance = new CloudServiceManager(appContext);
        }
        return instance;
    }

    /**
     * Returns null for a null provider.
     */
    public synchronized CloudService getService(CloudProvider provider) {
        if (provider == null) {
            return null;
        }
        // A replaced manager starts with an empty map, so services built by an earlier manager are
        // never reused.
        CloudService service = services.get(provider);
        if (service == null) {
            switch (provider) {
            case DROPBOX:
                service = new DropboxService(context);
                break;
            case GOOGLE_DRIVE:
                service = new GoogleDriveService(context);
                break;
            case BOX:
                service = new BoxCloudService(context);
                break;
            }
            services.put(provider, service);
        }
        return service;
    }
}
