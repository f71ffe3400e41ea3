/*
 * Keeps the backup history found in each registered storage volume's EaseBackup/BackupHistory.xml
 * and answers queries by merging what every volume holds. Each query walks the storages set and
 * gets a parsed dom4j Document through loadDocument, which caches one per volume behind a soft
 * reference. It then selects elements under the BackupHistory root by XPath and turns them into
 * HistoryList objects, using AppHistoryReader for APP elements and HistoryXmlReader for the other
 * type tags. Record removal edits the cached Document, rewrites the file through saveEntry, copies
 * it to a .bak file, evicts the cache entry and refreshes the dates kept in BackupInfoCache.
 * deleteEntry instead hands a record to BackupHistoryWriter, which merges it into the current
 * storage's file.
 */
package com.fenmeria.easebackup.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.AppHistory;
import com.fenmeria.easebackup.history.AppHistoryReader;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.history.HistoryXmlReader;
import com.fenmeria.easebackup.history.TypedHistory;
import com.fenmeria.easebackup.util.EncodedStreams;
import com.fenmeria.easebackup.util.SystemUtils;

/**
 * 该类将所有储存中的xml读取到内存中。
 * 保存记录时依赖BackupHistoryWriter写入xml文件
 */
public class BackupHistoryManager implements BackupHistory, BackupHistoryQuery {

    /**
     * Maps each DataType to the element name used for it directly under the BackupHistory root.
     * getTypeTag and the XPath builders read it, and the tag for CALL_LOG is "Call", not the enum
     * name. A DataType absent here gets a null tag, which makes type lookups return null or false.
     */
    public static Map<DataType, String> entryTypeNames = new HashMap<DataType, String>();

    static {
        entryTypeNames.put(DataType.APP, "APP");
        entryTypeNames.put(DataType.CONTACTS, "Contacts");
        entryTypeNames.put(DataType.SMS, "SMS");
        entryTypeNames.put(DataType.MMS, "MMS");
        entryTypeNames.put(DataType.CALL_LOG, "Call");
        entryTypeNames.put(DataType.BOOKMARK, "Bookmark");
        entryTypeNames.put(DataType.USER_WORD, "UserWord");
        entryTypeNames.put(DataType.RINGTONE, "Ringtone");
        entryTypeNames.put(DataType.WALLPAPER, "Wallpaper");
        entryTypeNames.put(DataType.WIFI, "WiFi");
        entryTypeNames.put(DataType.LAUNCHER, "Launcher");
    }

    /**
     * Inverse of entryTypeNames, used by getEntryTypes to turn element names back into DataType
     * values. A new type must be added to both maps with the same string, or lookups in one
     * direction miss it.
     */
    public static Map<String, DataType> entryTypesByName = new HashMap<String, DataType>();

    static {
        entryTypesByName.put("APP", DataType.APP);
        entryTypesByName.put("Contacts", DataType.CONTACTS);
        entryTypesByName.put("SMS", DataType.SMS);
        entryTypesByName.put("MMS", DataType.MMS);
        entryTypesByName.put("Call", DataType.CALL_LOG);
        entryTypesByName.put("Bookmark", DataType.BOOKMARK);
        entryTypesByName.put("UserWord", DataType.USER_WORD);
        entryTypesByName.put("Ringtone", DataType.RINGTONE);
        entryTypesByName.put("Wallpaper", DataType.WALLPAPER);
        entryTypesByName.put("WiFi", DataType.WIFI);
        entryTypesByName.put("Launcher", DataType.LAUNCHER);
    }

    /**
     * Volume that deleteEntry writes to, set by setCurrentStorage and possibly null, in which case
     * deleteEntry throws HistoryException. Queries and the date-removal methods ignore it and use
     * all storages.
     */
    private StorageVolume currentStorage;

    /**
     * Parsed history file per volume, with the map created lazily on the first successful read.
     * Soft references let the runtime drop a Document under memory pressure, and loadDocument then
     * re-reads the file. Entries are removed by evictDocument after each rewrite so the next read
     * sees the new file.
     */
    private Map<StorageVolume, SoftReference<Document>> documentCache;

    /**
     * Volumes whose history is merged into every query. HashSet iteration order is unspecified, so
     * when several volumes match, which one is read first is not fixed.
     */
    private Set<StorageVolume> storages = new HashSet<StorageVolume>();

    private Context context;

    public BackupHistoryManager(Context context) {
        // The application context is kept so the manager can outlive the caller's component; it
        // serves icon resources, the readers and BackupInfoCache.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getFileName() {
        return "BackupHistory.xml";
    }

    /**
     * Gives the volume's cached Document while its soft reference still holds one, otherwise
     * parses EaseBackup/BackupHistory.xml under the volume's directory. A missing or unparsable
     * file yields null and nothing is cached, so the next call tries the file again. Synchronized
     * so two threads filling the cache do not race on the lazily created map.
     */
    private synchronized Document loadDocument(StorageVolume storage) {
        boolean shouldRead = documentCache == null || !documentCache.containsKey(storage);
        if (!shouldRead) {
            SoftReference<Document> reference = null;
            if (documentCache != null) {
                reference = documentCache.get(storage);
            }
            // A key present with a cleared reference falls through to a re-read, and the new
            // reference then replaces the stale one.
            if (reference != null && reference.get() != null) {
                return reference.get();
            }

        }

        File dir = storage.getDirectory();
        File easebackupDir = new File(dir, "EaseBackup");
        File file = new File(easebackupDir, "BackupHistory.xml");
        Document doc = readDocument(file);

        if (doc != null) {
            if (documentCache == null) {
                documentCache = new HashMap<StorageVolume, SoftReference<Document>>();
            }
            documentCache.put(storage, new SoftReference<Document>(doc));

        }
        return doc;

    }

    /**
     * Clears and drops the volume's cached Document so the following loadDocument reparses the
     * file; a volume with no entry is left alone.
     */
    private void evictDocument(StorageVolume storage) {
        if (documentCache != null && documentCache.containsKey(storage)) {
            SoftReference<Document> reference = documentCache.get(storage);
            if (reference != null) {
                reference.clear();
                documentCache.remove(storage);
            }
        }
    }

    /**
     * Takes the icon from the first volume whose APP element for the package has a non-empty icon
     * attribute that decodes to a Bitmap. Volumes where decoding gives null are skipped, and null
     * comes back when no volume succeeds.
     */
    @Override
    public Drawable getAppIcon(String packageName) {
        for (StorageVolume storage : storages) {
            Document doc = loadDocument(storage);
            if (doc == null) {
                continue;
            }
            List<Element> elems = selectAppNodes(doc, packageName);
            if (SystemUtils.isCollectionEmpty(elems)) {
                continue;
            }
            // Only the first matching APP element per volume is looked at.
            Element app = elems.get(0);
            String image = app.attributeValue("icon");
            if (TextUtils.isEmpty(image)) {
                continue;
            }
            // The attribute holds Base64 image data, decoded by SystemUtils.base64ToBitmap.
            Bitmap bitmap = SystemUtils.base64ToBitmap(image);
            if (bitmap != null) {
                return new BitmapDrawable(this.context.getResources(), bitmap);
            }
        }
        return null;
    }
    @Override
    /**
     * 从所有第二级仓库中找到packageName对应的backupRecord并返回
     */
    public List<HistoryRecord> getEntries(String packageName) {
        HistoryList list = findApp(packageName);
        return list != null ? list.getRecords() : null;
    }

    @Override
    /**
     * 从所有第二级仓库中读取所有应用的历史记录，并按packageName合并后返回
     */
    public List<HistoryList> getApps() {
        // Keyed by package name so the same app found on two volumes becomes one HistoryList: the
        // first list found is kept, and later ones add their records to it.
        Map<String, HistoryList> histories = new HashMap<String, HistoryList>();

        for (StorageVolume storage : this.storages) {
            Document doc = loadDocument(storage);
            if (doc == null) {
                continue;
            }
            // Load App
            List<Element> elems = doc.selectNodes("//" + "APP");
            // elems comes from //APP, which matches APP elements at any depth, while the other
            // queries here look only at direct children of /BackupHistory.
            if (!SystemUtils.isCollectionEmpty(elems)) {
                File dir = storage.getDirectory();
                File easebackupDir = new File(dir, "EaseBackup");
                for (Element elem : elems) {
                    AppHistoryReader reader = new AppHistoryReader(context);

                    HistoryList appHistory = reader.parse(elem, easebackupDir);
                    // The package name is the merge key, so the parse result is used as an
                    // AppHistory.
                    String packageName = ((AppHistory) appHistory).getPackageName();

                    HistoryList existingHistory = histories.get(packageName);
                    if (existingHistory != null) {
                        existingHistory.addRecords(appHistory.getRecords());
                    } else {
                        histories.put(packageName, appHistory);
                    }
                }
            }

        }

        // null rather than an empty list when no volume has any APP element.
        return histories.size() > 0 ? new ArrayList<HistoryList>(histories.values()) : null;
    }

    @Override
    /**
     * 从所有第二级仓库中找到所有3级仓库中的数据并返回
     */
    public List<HistoryList> getOtherEntries() {
        // One merged HistoryList per DataType across all volumes, with the same first-list-wins
        // merge as getApps.
        Map<DataType, HistoryList> histories = new HashMap<DataType, HistoryList>();

        String xpath;
        StringBuilder sb = new StringBuilder();
        sb.append("/").append("BackupHistory");
        sb.append("/*[name()!='").append("APP").append("']");
        xpath = sb.toString();

        for (StorageVolume storage : this.storages) {
            Document doc = loadDocument(storage);
            if (doc == null) {
                continue;
            }
            List<Element> elems = doc.selectNodes(xpath);
            if (!SystemUtils.isCollectionEmpty(elems)) {
                File dir = storage.getDirectory();
                File easebackupDir = new File(dir, "EaseBackup");
                for (Element elem : elems) {
                    HistoryXmlReader reader = new HistoryXmlReader(context);
                    HistoryList typeHistory = reader.parse(elem, easebackupDir);
                    // An element name the reader does not know gives no list.
                    if (typeHistory == null) {
                        continue;
                    }
                    DataType entryType = typeHistory.getEntryType();

                    HistoryList existingEntry = histories.get(entryType);
                    if (existingEntry != null) {
                        existingEntry.addRecords(typeHistory.getRecords());
                    } else {
                        histories.put(entryType, typeHistory);
                    }
                }
            }
        }

        // null instead of an empty list when no type entry is found.
        return histories.size() > 0 ? new ArrayList<HistoryList>(histories.values()) : null;
    }

    @Override
    public List<HistoryRecord> getEntriesByType(DataType entryType) {
        // findEntry goes through selectTypeNodes, so DataType.APP throws IllegalArgumentException
        // instead of giving app records.
        HistoryList list = findEntry(entryType);
        return list != null ? list.getRecords() : null;
    }

    @Override
    public Set<Date> getDatesByType(DataType entryType) {
        // Stays null until a record is seen, so callers get null rather than an empty set when
        // nothing matches.
        Set<Date> dates = null;
        HistoryList list = findEntry(entryType);
        if (list != null && list.getRecordCount() > 0) {
            for (HistoryRecord record : list.getRecords()) {
                Date date = record.getDate();
                if (dates == null) {
                    dates = new HashSet<Date>();
                }
                // Records from different volumes with equal dates collapse into one set element.
                dates.add(date);
            }
        }
        return dates;
    }

    @Override
    public Set<Date> getDatesForPackage(String packageName) {
        Set<Date> dates = null;
        // Same collection as getDatesByType, over the app's merged history.
        HistoryList list = findApp(packageName);
        if (list != null && list.getRecordCount() > 0) {
            for (HistoryRecord record : list.getRecords()) {
                Date date = record.getDate();
                if (dates == null) {
                    dates = new HashSet<Date>();
                }
                dates.add(date);
            }
        }
        return dates;
    }

    /**
     * 从多个储存中按某个方式合并成最终结果，并返回该结果
     */
    public HistoryList findApp(String packageName) {
        HistoryList existing = null;
        for (StorageVolume storage : this.storages) {
            Document doc = loadDocument(storage);
            if (doc == null) {
                continue;
            }
            File dir = storage.getDirectory();
            File easebackupDir = new File(dir, "EaseBackup");
            // loadAppEntry parses only the first APP element for the package on this volume, and
            // gives null when the volume's EaseBackup folder is missing.
            HistoryList record = loadAppEntry(context, doc, packageName, easebackupDir);
            if (record != null) {
                if (existing != null) {
                    // Records of later volumes are appended to the list from the first volume that
                    // had the package, and that list object is what callers receive.
                    existing.addRecords(record.getRecords());
                } else {
                    existing = record;
                }
            }
        }
        return existing;
    }

    /**
     * Type counterpart of findApp: merges the first element with the type's tag from each volume
     * into one HistoryList. A DataType with no tag gives null from every volume, and DataType.APP
     * throws IllegalArgumentException from selectTypeNodes.
     */
    private HistoryList findEntry(DataType entryType) {
        HistoryList existing = null;
        for (StorageVolume storage : this.storages) {
            Document doc = loadDocument(storage);
            if (doc == null) {
                continue;
            }
            File dir = storage.getDirectory();
            File easebackupDir = new File(dir, "EaseBackup");

            HistoryList record = loadTypeEntry(context, doc, entryType, easebackupDir);
            if (record != null) {
                if (existing != null) {
                    existing.addRecords(record.getRecords());
                } else {
                    existing = record;
                }
            }
        }
        return existing;
    }

    @Override
    /**
     * 查找packageName对应的所有backupRecord,排序后返回第一个backupRecord
     */
    public HistoryRecord getLatestEntry(String packageName) {

        HistoryList record = findApp(packageName);
        if (record == null) {
            return null;
        }

        // Records from every volume are merged before sorting, so the pick is made across all
        // storages; the result is whatever sort leaves at index 0.
        record.sort();

        return record.getRecord(0);
    }

    @Override
    public HistoryRecord getLatestEntryByType(DataType entryType) {
        // Same as getLatestEntry for a non-app type; DataType.APP throws through findEntry.
        HistoryList record = findEntry(entryType);
        if (record == null) {
            return null;
        }
        record.sort();
        return record.getRecord(0);
    }

    /**
     * Collects the package attribute of every APP entry on every volume, giving null when there
     * are none; a name found on several volumes appears once.
     */
    @Override
    public Set<String> getPackageNames() {

        Set<String> names = null;

        for (StorageVolume storage : this.storages) {
            Document doc = loadDocument(storage);
            if (doc == null) {
                continue;
            }

            StringBuilder path = new StringBuilder();
            path.append("/").append("BackupHistory").append("/");
            path.append("APP").append("/");
            path.append("@").append("package");
            // Yields /BackupHistory/APP/@package, which selects attribute nodes rather than
            // elements, so getText gives the package name itself.
            String xpath = path.toString();
            @SuppressWarnings("unchecked")
            List<Attribute> elems = doc.selectNodes(xpath);
            if (elems != null) {
                for (Attribute elem : elems) {
                    if (names == null) {
                        names = new HashSet<String>();
                    }
                    names.add(elem.getText());
                }
            }
        }
        return names;
    }

    @Override
    public Set<DataType> getEntryTypes() {
        String xpath;
        StringBuilder sb = new StringBuilder();
        sb.append("/").append("BackupHistory");
        sb.append("/*[name()!='").append("APP").append("']");
        xpath = sb.toString();

        Set<DataType> types = null;
        for (StorageVolume storage : this.storages) {
            Document doc = loadDocument(storage);
            if (doc == null) {
                continue;
            }
            List<Element> elems = doc.selectNodes(xpath);
            if (!SystemUtils.isCollectionEmpty(elems)) {
                for (Element elem : elems) {
                    String typeName = elem.getName();
                    if (types == null) {
                        types = new HashSet<DataType>();
                    }
                    // An element name missing from entryTypesByName puts null into the set.
                    types.add(entryTypesByName.get(typeName));
                }
            }
        }

        return types;
    }

    /**
     * Stops at the first volume whose document has at least one APP element; false when no volume
     * has a readable file.
     */
    @Override
    public boolean hasApps() {
        String xpath;
        StringBuilder sb = new StringBuilder();

        sb.append("count(");
        sb.append("//").append("APP");
        sb.append(")");
        // count(//APP) evaluates to a number, so numberValueOf gives the app element total without
        // building a node list.
        xpath = sb.toString();

        for (StorageVolume storage : this.storages) {
            Document doc = loadDocument(storage);
            if (doc == null) {
                continue;
            }
            Number count = doc.numberValueOf(xpath);
            if (count != null && count.intValue() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasOtherEntries() {
        String xpath;
        StringBuilder sb = new StringBuilder();

        sb.append("count(");
        sb.append("/").append("BackupHistory");
        sb.append("/*[name()!='").append("APP").append("']");
        sb.append(")");
        xpath = sb.toString();

        for (StorageVolume storage : this.storages) {
            Document doc = loadDocument(storage);
            if (doc == null) {
                continue;
            }
            Number count = doc.numberValueOf(xpath);
            if (count != null && count.intValue() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasApp(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        // Binds the package as the XPath variable $packageName, so a value containing a quote or a
        // bracket is compared as text and does not change the expression.
        XPath xpath = createPackageXPath("count(/BackupHistory/APP[@package=$packageName])",
                packageName);

        for (StorageVolume storage : this.storages) {
            Document doc = loadDocument(storage);
            if (doc == null) {
                continue;
            }
            Number count = xpath.numberValueOf(doc);
            if (count != null && count.intValue() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasEntryType(DataType entryType) {
        if (entryType == null) {
            return false;
        }

        for (StorageVolume storage : this.storages) {
            Document doc = loadDocument(storage);
            if (doc == null) {
                continue;
            }

            // For example CALL_LOG becomes count(/BackupHistory/Call). A type missing from
            // entryTypeNames skips the count and ends in false, while DataType.APP maps to the APP
            // tag and so checks for app entries.
            String tag = getTypeTag(entryType);
            if (tag != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("count(/").append("BackupHistory").append("/").append(tag).append(")");
                String xpath = sb.toString();
                Number count = doc.numberValueOf(xpath);
                if (count != null && count.intValue() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        for (StorageVolume storage : this.storages) {
            Document doc = loadDocument(storage);
            if (doc == null) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("count(/").append("BackupHistory").append("/*)");
            String xpath = sb.toString();

            Number count = doc.numberValueOf(xpath);
            if (count != null && count.intValue() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes go only to the current volume, which must be set and writable.
     */
    @Override
    public synchronized boolean deleteEntry(HistoryRecord record, boolean deleteFiles)
            throws HistoryException {

        if (this.currentStorage == null || !this.currentStorage.isWritable()) {
            throw new HistoryException();
        }

        boolean saved = false;
        File dir = this.currentStorage.getDirectory();
        File easebackupDir = new File(dir, "EaseBackup");
        File file = new File(easebackupDir, "BackupHistory.xml");
        // A new writer per call means its own soft-reference cache starts empty and it reads the
        // file itself, independent of documentCache.
        BackupHistoryWriter writer = new BackupHistoryWriter(context, file);
        saved = writer.deleteEntry(record, deleteFiles);
        if (saved) {
            // After a successful write, this copies the file to .bak, drops this volume's stale
            // cached Document and stores the record's date in BackupInfoCache under its package or
            // type.
            backupFile(easebackupDir);
            evictDocument(this.currentStorage);
            updateLastBackup(record);
        }
        return saved;
    }

    // BEGIN Cache History File //
    private void backupFile(File dir) {
        // Passes the just-written BackupHistory.xml to SystemUtils.copyFileTo with the same folder
        // and the name BackupHistory.bak; every caller does this only after a write succeeded.
        File src = new File(dir, "BackupHistory.xml");
        SystemUtils.copyFileTo(src, dir, "BackupHistory.bak");
    }

    // END Cache History File //

    // BEGIN Update Cache //

    private void updateLastBackup(HistoryRecord entry) {
        // Any record that is not an AppBackupRecord is cast to TypedHistory; another subclass
        // would throw ClassCastException.
        if (entry instanceof AppBackupRecord) {
            // App records are keyed in BackupInfoCache by package name, others by DataType.
            String packageName = ((AppBackupRecord) entry).getAppInfo().getPackageName();
            BackupInfoCache.getInstance().putDate(context, packageName, entry.getDate());
        } else {
            DataType entryType = ((TypedHistory) entry).getDataType();
            BackupInfoCache.getInstance().putDate(context, entryType, entry.getDate());
        }
    }

    /**
     * Removes the date first and then re-queries; if no records remain, the app has no cached
     * date. getLatestEntry must run after evictDocument so it sees the rewritten file.
     */
    private void refreshApp(String packageName) {
        BackupInfoCache.getInstance().removeDate(context, packageName);

        // query latest record and update cache
        HistoryRecord record = getLatestEntry(packageName);
        if (record != null) {
            BackupInfoCache.getInstance().putDate(context, packageName, record.getDate());
        }
    }

    /**
     * Type counterpart of refreshApp, keyed by DataType in BackupInfoCache.
     */
    private void refreshType(DataType entryType) {

        BackupInfoCache.getInstance().removeDate(context, entryType);

        // query latest record and update cache
        HistoryRecord record = getLatestEntryByType(entryType);
        if (record != null) {
            BackupInfoCache.getInstance().putDate(context, entryType, record.getDate());
        }
    }

    // END Update Cache //

    @Override
    public boolean addDate(String packageName, Date date) {

        // Removes the record with the given date from the package's history, and gives true only
        // if such a record was found and the rewrite succeeded.
        if (TextUtils.isEmpty(packageName) || date == null) {
            return false;
        }

        for (StorageVolume storage : this.storages) {
            Document xmlDoc = loadDocument(storage);
            if (xmlDoc == null) {
                continue;
            }

            List<Element> elems = selectAppNodes(xmlDoc, packageName);
            if (SystemUtils.isCollectionEmpty(elems)) {
                continue;
            }

            File dir = storage.getDirectory();
            File easebackupDir = new File(dir, "EaseBackup");

            boolean removed = false;
            for (Element elem : elems) {
                HistoryList appHistory = new AppHistoryReader(context).parse(elem,
                        easebackupDir);
                // removeRecord reports whether a record with that date existed; elements without
                // it are left untouched and not rewritten.
                if (appHistory != null && appHistory.removeRecord(date)) {
                    removed = saveEntry(xmlDoc, appHistory, easebackupDir);
                    evictDocument(storage);
                    if (removed) {
                        backupFile(easebackupDir);
                        refreshApp(packageName);
                    }
                    // Returning from inside both loops means at most one volume and one element
                    // change per call, even if the same date is stored on several volumes.
                    return removed;
                }
            }
        }

        return false;
    }

    /**
     * Unlike addDate, removes every listed date from every APP element for the package on every
     * volume, with no early exit and no result.
     */
    @Override
    public void setDates(String packageName, Set<Date> dates) {

        if (TextUtils.isEmpty(packageName) || SystemUtils.isCollectionEmpty(dates)) {
            return;
        }

        for (StorageVolume storage : this.storages) {
            Document xmlDoc = loadDocument(storage);
            if (xmlDoc == null) {
                continue;
            }

            List<Element> elems = selectAppNodes(xmlDoc, packageName);
            if (SystemUtils.isCollectionEmpty(elems)) {
                continue;
            }

            File dir = storage.getDirectory();
            File easebackupDir = new File(dir, "EaseBackup");

            for (Element elem : elems) {
                AppHistoryReader reader = new AppHistoryReader(context);

                HistoryList appHistory = reader.parse(elem, easebackupDir);
                if (appHistory != null) {
                    // saveEntry runs even if removeRecords changed nothing, so each matching
                    // volume's file is rewritten; when no records remain the element is dropped.
                    appHistory.removeRecords(dates);
                    boolean removed = saveEntry(xmlDoc, appHistory, easebackupDir);
                    // Eviction inside the element loop leaves xmlDoc, fetched before the loop, as
                    // the Document the next element's saveEntry edits.
                    evictDocument(storage);
                    if (removed) {
                        backupFile(easebackupDir);
                        refreshApp(packageName);
                    }

                }
            }
        }
    }

    /**
     * Type version of addDate: the first volume and element holding a record with that date is
     * rewritten and its result returned. DataType.APP throws IllegalArgumentException from
     * selectTypeNodes.
     */
    @Override
    public boolean addDateForType(DataType entryType, Date date) {

        if (entryType == null || date == null) {
            return false;
        }

        for (StorageVolume storage : this.storages) {
            Document xmlDoc = loadDocument(storage);
            if (xmlDoc == null) {
                continue;
            }
            List<Element> elems = selectTypeNodes(xmlDoc, entryType);
            if (SystemUtils.isCollectionEmpty(elems)) {
                continue;
            }

            File dir = storage.getDirectory();
            File easebackupDir = new File(dir, "EaseBackup");
            boolean removed = false;
            for (Element elem : elems) {
                HistoryXmlReader reader = new HistoryXmlReader(context);

                HistoryList history = reader.parse(elem, easebackupDir);
                if (history != null && history.removeRecord(date)) {
                    removed = saveEntry(xmlDoc, history, easebackupDir);
                    evictDocument(storage);
                    if (removed) {
                        backupFile(easebackupDir);
                        refreshType(entryType);
                    }

                    return removed;
                }
            }
        }
        return false;
    }

    /**
     * Type version of setDates: every matching element on every volume is rewritten after the
     * dates are removed, whether or not any were present.
     */
    @Override
    public void setDatesForType(DataType entryType, Set<Date> dates) {

        if (entryType == null || SystemUtils.isCollectionEmpty(dates)) {
            return;
        }
        for (StorageVolume storage : this.storages) {
            Document xmlDoc = loadDocument(storage);
            if (xmlDoc == null) {
                continue;
            }
            List<Element> elems = selectTypeNodes(xmlDoc, entryType);
            if (SystemUtils.isCollectionEmpty(elems)) {
                continue;
            }

            File dir = storage.getDirectory();
            File easebackupDir = new File(dir, "EaseBackup");

            for (Element elem : elems) {
                HistoryXmlReader reader = new HistoryXmlReader(context);
                HistoryList history = reader.parse(elem, easebackupDir);
                if (history != null) {
                    history.removeRecords(dates);
                    boolean removed = saveEntry(xmlDoc, history, easebackupDir);
                    evictDocument(storage);
                    if (removed) {
                        backupFile(easebackupDir);
                        refreshType(entryType);
                    }
                }
            }
        }

    }

    @Override
    public synchronized void addStorage(StorageVolume storage) {
        if (this.storages == null) {
            this.storages = new HashSet<StorageVolume>();
        }
        // A new volume takes part in every later query; nothing is read from it until a query
        // asks.
        this.storages.add(storage);
    }

    @Override
    public synchronized void removeStorage(StorageVolume storage) {
        // Also evicts the volume's cached Document, so adding it again later reparses the file.
        // currentStorage is left as it is even when it names the removed volume.
        if (!SystemUtils.isCollectionEmpty(this.storages)) {
            this.storages.remove(storage);
            evictDocument(storage);
        }
    }

    @Override
    public synchronized void setCurrentStorage(StorageVolume storage) {
        // Only deleteEntry reads this; queries keep using all storages.
        this.currentStorage = storage;
    }

    /**
     * Rewrites one entry in the given cached document and writes it to
     * backupDir/BackupHistory.xml. The old element is removed first and a new one is added only if
     * records remain, so each app or type keeps at most one element. The document is changed even
     * when the write fails, so callers evict it either way.
     */
    private boolean saveEntry(Document document, HistoryList entry, File backupDir) {

        // Only the first matching element is taken out before the rebuilt one is added.
        List<Element> elems = selectEntryNodes(document, entry);
        if (!SystemUtils.isCollectionEmpty(elems)) {
            Element oldEntry = elems.get(0);
            Element parent = oldEntry.getParent();
            parent.remove(oldEntry);
        }

        if (entry.getRecordCount() > 0) {
            // hasValidFile gates saveTo, and an IOException from it stops before writeXml, so the
            // file on disk keeps its old content.
            if (entry.hasValidFile()) {
                try {
                    entry.saveTo(backupDir);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // The rebuilt element is appended at the end of the root, so the order of entries in
            // the file changes after each rewrite.
            document.getRootElement().add(entry.toElement());
        }

        // save to file
        File file = new File(backupDir, "BackupHistory.xml");
        try {
            // When writeXml fails the result is false, and callers then skip the backup copy and
            // the cache refresh.
            SystemUtils.writeXml(document, file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // 不解析外部实体
    private static SAXReader createReader() {
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Every external entity resolves to an empty reader, so DTDs or entities named in
                // the file are replaced by nothing rather than read from a path or URL.
                return new InputSource(new StringReader(""));
            }
        });
        return reader;
    }

    /**
     * Parses a plain XML file with the entity-blocking reader. A null or missing file gives null,
     * and so does malformed XML after its stack trace is printed. BackupHistoryWriter uses it too.
     */
    public static Document readDocument(File file) {
        Document document = null;
        if (file != null && file.exists()) {
            SAXReader reader = createReader();
            try {
                document = reader.read(file);
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        }
        return document;
    }

    /**
     * Like readDocument, but passes the file stream through EncodedStreams.decodeStream before
     * parsing. An IOException from opening or decoding is wrapped as a DocumentException, so both
     * failures end in one handler and give null; try-with-resources closes the stream either way.
     */
    public static Document readDocumentSafe(File file) {
        Document document = null;
        if (file != null && file.exists()) {
            try {
                try (FileInputStream in = new FileInputStream(file)) {
                    SAXReader reader = createReader();
                    document = reader.read(EncodedStreams.decodeStream(in));
                } catch (IOException e) {
                    throw new DocumentException(e.getMessage(), e);
                }
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        }

        return document;
    }

    /**
     * null for a DataType missing from entryTypeNames.
     */
    private static String getTypeTag(DataType entryType) {
        return entryTypeNames.get(entryType);
    }

    /**
     * Package-private so BackupHistoryWriter can find the element to replace. Any HistoryList that
     * is not an AppHistory is matched by its entry type tag.
     */
    static List<org.dom4j.Element> selectEntryNodes(Document document, HistoryList entry) {
        if (entry instanceof AppHistory) {
            return selectAppNodes(document, ((AppHistory) entry).getPackageName());
        } else {
            return selectTypeNodes(document, entry.getEntryType());
        }
    }

    private static List<Element> selectTypeNodes(Document document, DataType entryType) {
        // App entries are told apart by their package attribute, not by tag alone, so they go
        // through selectAppNodes.
        if (entryType == DataType.APP) {
            throw new IllegalArgumentException("EntryType App Unsupported");
        }

        String tag = getTypeTag(entryType);
        if (tag == null) {
            return null;
        }

        // For example CONTACTS gives /BackupHistory/Contacts, matching only direct children of the
        // root.
        String xpath = new StringBuilder().append("/").append("BackupHistory").append("/").append(
                tag).toString();

        return (List<Element>) document.selectNodes(xpath);
    }

    @SuppressWarnings("unchecked")
    private static List<Element> selectAppNodes(Document doc, String packageName) {
        // Matches every APP element whose package attribute equals the given name; more than one
        // matches if the file holds duplicates.
        XPath xpath = createPackageXPath("/BackupHistory/APP[@package=$packageName]", packageName);

        return (List<Element>) xpath.selectNodes(doc);
    }

    // 包名以XPath变量传入，不拼接进表达式
    private static XPath createPackageXPath(String expression, String packageName) {
        XPath xpath = DocumentHelper.createXPath(expression);
        SimpleVariableContext variables = new SimpleVariableContext();
        // String.valueOf turns a null package into the text "null", which is then compared like
        // any other name.
        variables.setVariableValue("packageName", String.valueOf(packageName));
        xpath.setVariableContext(variables);
        return xpath;
    }

    private static HistoryList loadAppEntry(Context context, Document doc, String packageName,
            File backupDir) {

        // Also null when the volume's EaseBackup folder is missing, even if a Document was given.
        if (doc == null || backupDir == null || !backupDir.exists()) {
            return null;
        }

        HistoryList history = null;

        List<Element> elems = selectAppNodes(doc, packageName);

        if (!SystemUtils.isCollectionEmpty(elems)) {
            AppHistoryReader reader = new AppHistoryReader(context);
            // Only the first matching element is parsed, and any duplicates are ignored here.
            history = reader.parse(elems.get(0), backupDir);
        }

        return history;
    }

    private static HistoryList loadTypeEntry(Context context, Document doc, DataType entryType,
            File backupDir) {

        if (doc == null || backupDir == null || !backupDir.exists()) {
            return null;
        }

        HistoryList history = null;
        List<Element> elems = selectTypeNodes(doc, entryType);
        if (!SystemUtils.isCollectionEmpty(elems)) {
            HistoryXmlReader reader = new HistoryXmlReader(context);
            history = reader.parse(elems.get(0), backupDir);
        }
        return history;
    }

    /**
     * Used by BackupHistoryWriter to find the existing list that a new record joins. Record types
     * other than AppBackupRecord and TypedHistory give null.
     */
    static HistoryList loadEntry(Context context, HistoryRecord entry, Document document,
            File backupDir) {
        if (entry instanceof AppBackupRecord) {
            String packageName = ((AppBackupRecord) entry).getAppInfo().getPackageName();
            return loadAppEntry(context, document, packageName, backupDir);
        } else if (entry instanceof TypedHistory) {
            DataType entryType = ((TypedHistory) entry).getDataType();
            return loadTypeEntry(context, document, entryType, backupDir);
        }

        return null;

    }

}
