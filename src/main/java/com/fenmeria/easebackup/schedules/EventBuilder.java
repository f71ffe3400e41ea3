package com.fenmeria.easebackup.schedules;

import com.fenmeria.easebackup.cloud.CloudProvider;
import com.fenmeria.easebackup.data.DataType;

/**
 * Collects an event's values; EventFactory.create turns what build returns into the event of its
 * object and scope. Unset values stay null.
 */
public class EventBuilder {

    ActionType actionType;
    BackupScope scope;
    EventObject eventObject;
    CloudProvider cloudProvider;
    String packageName;
    String appName;
    DataType dataType;

    public EventBuilder setActionType(ActionType actionType) {
        this.actionType = actionType;
        return this;
    }

    public EventBuilder setScope(BackupScope scope) {
        this.scope = scope;
        return this;
    }

    public EventBuilder setEventObject(EventObject eventObject) {
        this.eventObject = eventObject;
        return this;
    }

    public EventBuilder setCloudProvider(CloudProvider cloudProvider) {
        this.cloudProvider = cloudProvider;
        return this;
    }

    public EventBuilder setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public EventBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public EventBuilder setDataType(DataType dataType) {
        this.dataType = dataType;
        return this;
    }

    /**
     * The builder itself is the spec that EventFactory.create reads.
     */
    public EventBuilder build() {
        return this;
    }
}
