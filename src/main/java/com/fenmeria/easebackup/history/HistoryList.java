/*
 * Holds the backup records of one kind together with the XML file they are stored in, and builds a
 * document whose root element is named by getRecordName. Records are created on the first add.
 * Removing a record by date deletes its backup files, except files that another record still
 * lists. saveTo writes the document into a directory and then points backupFile at the written
 * file. discardFile deletes that file. Subclasses give the file name and may change the root
 * element.
 */
package com.fenmeria.easebackup.history;

import android.text.TextUtils;

import com.fenmeria.easebackup.data.Selectable;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class HistoryList implements Selectable, XmlConvertible {

    /**
     * Stays null until the first addRecord, which is why the readers below check for empty first.
     */
    private List<HistoryRecord> records;

    private BackupFileInfo backupFile;

    private boolean sortEnabled = true;

    public void addRecord(HistoryRecord record) {
        if (records == null) {
            records = new ArrayList<HistoryRecord>();
        }
        records.add(record);
    }

    public void addRecords(Collection<HistoryRecord> records) {
        if (SystemUtils.isCollectionEmpty(records)) {
            return;
        }
        for (HistoryRecord record : records) {
            addRecord(record);
        }
    }

    /**
     * Returns the list itself, or null if nothing was ever added. Changes made through it change
     * this list.
     */
    public List<HistoryRecord> getRecords() {
        return records;
    }

    /**
     * Removes only the first record whose date equals the given one. Later records with the same
     * date stay in the list.
     */
    public boolean removeRecord(Date date) {
        if (date == null) {
            return false;
        }
        if (SystemUtils.isCollectionEmpty(records)) {
            return false;
        }
        Iterator<HistoryRecord> iter = records.iterator();
        HistoryRecord current;
        while (iter.hasNext()) {
            current = iter.next();
            if (date.equals(current.getDate())) {
                deleteFilesOf(current);
                iter.remove();
                return true;
            }
        }
        return false;
    }

    private void deleteFilesOf(HistoryRecord record) {
        List<BackupFileInfo> files = record.getFiles();
        if (SystemUtils.isCollectionEmpty(files)) {
            return;
        }
        // Files that any other record also lists are kept. For example, if records A and B both
        // list f1 and only A lists f2, removing A deletes f2 and keeps f1. Matching relies on
        // BackupFileInfo's equals and hashCode.
        Set<BackupFileInfo> filesForRetain = collectFilesExcept(record);
        for (BackupFileInfo file : files) {
            if (filesForRetain.contains(file)) {
                continue;
            }
            file.delete();
        }
    }

    private Set<BackupFileInfo> collectFilesExcept(HistoryRecord record) {
        Set<BackupFileInfo> files = new HashSet<BackupFileInfo>();
        List<BackupFileInfo> recordFiles;
        for (HistoryRecord current : records) {
            // The target is skipped by equals. A different record that equals it is therefore left
            // out of the kept set as well.
            if (record.equals(current)) {
                continue;
            }
            recordFiles = current.getFiles();
            if (recordFiles != null) {
                files.addAll(recordFiles);
            }
        }
        return files;
    }

    /**
     * Each date removes at most one record. Dates that match no record are skipped.
     */
    public void removeRecords(Collection<Date> dates) {
        if (SystemUtils.isCollectionEmpty(dates)) {
            return;
        }
        for (Date date : dates) {
            removeRecord(date);
        }
    }

    /**
     * Deletes this list's own XML file and forgets the reference. The records and their backup
     * files are left alone.
     */
    public void discardFile() {
        if (backupFile == null) {
            return;
        }
        backupFile.delete();
        backupFile = null;
    }

    public HistoryRecord getRecord(int position) {
        // Returns null for an empty list. On a non-empty list, a position out of range throws from
        // List.get.
        return getRecordCount() < 1 ? null : records.get(position);
    }

    public int getRecordCount() {
        return SystemUtils.isCollectionEmpty(records) ? 0 : records.size();
    }

    @Override
    public String toString() {
        return getLabel(null);
    }

    public void setFile(File file) {
        // Replaces any earlier file reference without deleting the earlier file.
        backupFile = new BackupFile(file);
    }

    public void saveTo(File dir) throws IOException {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            throw new IllegalArgumentException("invalid dir");
        }
        // An empty list writes nothing and leaves backupFile as it was.
        if (getRecordCount() < 1) {
            return;
        }
        String fileName = getFileName();
        File saveTo = new File(dir, fileName);
        // Passing true lets createRootElement build the root for the file differently from the
        // root that toElement builds.
        Document document = DocumentHelper.createDocument(buildElement(true));
        SystemUtils.writeXml(document, saveTo);
        // backupFile is updated only after writeXml returns. If writing throws, the old reference
        // stays.
        setFile(saveTo);
    }

    public abstract String getFileName();

    public boolean hasValidFile() {
        return backupFile != null && backupFile.isValid();
    }

    /**
     * The base version ignores forFile and only checks that the subclass gives a root name.
     */
    protected Element createRootElement(boolean forFile) {
        String rootName = getRecordName();
        if (TextUtils.isEmpty(rootName)) {
            throw new IllegalStateException("invalid name");
        }
        return DocumentHelper.createElement(rootName);
    }

    private Element buildElement(boolean forFile) {
        Element element = createRootElement(forFile);
        if (!SystemUtils.isCollectionEmpty(records)) {
            for (HistoryRecord record : records) {
                element.add(record.toElement());
            }
        }
        return element;
    }

    @Override
    public Element toElement() {
        return buildElement(false);
    }

    /**
     * Sorts newest date first. Records without a date go before all dated ones.
     */
    public void sort() {
        if (getRecordCount() < 1) {
            return;
        }
        Collections.sort(records, new NewestFirstComparator());
    }

}
