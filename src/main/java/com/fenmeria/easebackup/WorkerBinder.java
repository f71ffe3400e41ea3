package com.fenmeria.easebackup;

import android.os.Binder;

/**
 * Local binder of WorkerService: hands the service itself to the bound screen.
 */
public class WorkerBinder extends Binder {
    private final WorkerService service;

    WorkerBinder(WorkerService service) {
        this.service = service;
    }

    public WorkerService getService() {
        return service;
    }
}
