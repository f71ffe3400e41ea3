/*
 * Launcher backup record that hands almost all of its state to an inner AppBackupRecord. That
 * inner record is built from the given launcher and the home launcher found on the device. The
 * files, XML, label, date, size and corruption checks all come from the inner record.
 * setBackupDate and setExtraInfo write to both this object and the inner record. A restore builds
 * a LauncherRestoreIntent from the inner record's app info and files.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.data.RestoreIntent;
import com.fenmeria.easebackup.data.RestoreIntent.LauncherRestoreIntent;
import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;

public class LauncherHistory extends TypedHistory {

    private AppBackupRecord store;

    public LauncherHistory(Context context, AppInfo homeLauncher) {
        super(context);

        // The device's home launcher is looked up once, here, and is not looked up again later.
        store = new AppBackupRecord(context, homeLauncher, SystemUtils.findHomeLauncherApp(context));
    }

    @Override
    public void addFile(BackupFileInfo file) {
        store.addFile(file);
    }

    @Override
    public void addBackupFile(File file) {
        store.addBackupFile(file);
    }

    @Override
    public List<BackupFileInfo> getFiles() {
        return store.getFiles();
    }

    @Override
    public Element toElement() {
        // The XML is the inner record's element alone. The inherited toElement is not called.
        return store.toElement();
    }

    @Override
    public DataType getDataType() {
        return DataType.LAUNCHER;
    }

    @Override
    public RestoreIntent createRestoreIntent() {
        // The app info comes from the inner record.
        AppInfo homeLauncher = store.getAppInfo();
        LauncherRestoreIntent rsIntent = new LauncherRestoreIntent(homeLauncher);
        rsIntent.setFiles(getFiles());
        return rsIntent;
    }

    @Override
    public String formatLabel(boolean concise) {
        return store.formatLabel(concise);
    }

    @Override
    public void deleteFiles() {
        store.deleteFiles();
    }

    @Override
    public void clearFiles() {
        store.clearFiles();
    }

    @Override
    public void setBackupDate(Date backupDate) {
        // The date is stored in both objects, but getDate reads only the inner copy.
        super.setBackupDate(backupDate);
        store.setBackupDate(backupDate);
    }

    @Override
    public void setExtraInfo(DeviceInfo extraInfo) {
        super.setExtraInfo(extraInfo);
        store.setExtraInfo(extraInfo);
    }

    @Override
    public Date getDate() {
        return store.getDate();
    }

    @Override
    public boolean hasCorruptedFile() {
        return store.hasCorruptedFile();
    }

    @Override
    public long getTotalSize(boolean physical) {
        return store.getTotalSize(physical);
    }

}
