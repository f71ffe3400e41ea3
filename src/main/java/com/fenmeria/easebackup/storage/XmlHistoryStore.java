/*
 * Answers history queries from one XML file whose root is BackupHistory, with APP children per
 * package and other children per data type. Every query starts in loadDocument, which reuses the
 * parsed tree while the SoftReference still holds it and re-reads the file otherwise. The tree is
 * queried with XPath strings, and matching elements go to AppHistoryReader or HistoryXmlReader to
 * become HistoryList objects. removeApp and removeEntryType edit the cached tree and write it back
 * with SystemUtils.writeXml, while deleteEntry passes through the HistoryDeleter and then drops
 * the cache. The date getters, getPackageNames and getEntryTypes return null, and the date
 * mutators throw UnsupportedOperationException.
 */
package com.fenmeria.easebackup.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.AppHistoryReader;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.history.HistoryXmlReader;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Read side of one history XML file, parsed with dom4j and cached behind a SoftReference. Saving a
 * record (deleteEntry) is handed to a HistoryDeleter bound to the same file.
 */
public class XmlHistoryStore implements BackupHistory {

    /**
     * Application context, used to build the readers and to get resources for icon drawables.
     */
    private Context context;
    private File file;
    /**
     * The garbage collector may clear this under memory pressure; it stays null until the first
     * successful read and again after clearCache.
     */
    private SoftReference<Document> documentRef;
    /**
     * Bound in the constructor to the same file, and used only by deleteEntry.
     */
    private HistoryDeleter deleter;
    
    /**
     * A null file is rejected at once, and context must be non-null because getApplicationContext
     * is called on it.
     */
    public XmlHistoryStore(Context context, File file) {
        if(file == null) {
            throw new IllegalArgumentException();
        }
        this.context = context.getApplicationContext();
        this.file = file;
        this.deleter = new BackupHistoryWriter(this.context, this.file);
    }
    
    /**
     * Returns null when the file cannot be read; nothing is cached then, so every later call tries
     * the read again.
     */
    private Document loadDocument() {
        Document document = null;
        if(documentRef != null) {
            document = documentRef.get();
        }
        if(document == null) {
            document = BackupHistoryManager.readDocument(file);
            if(document != null) {
                documentRef = new SoftReference<Document>(document);
            }
        } 
        return document;
    }
    
    /**
     * Forces the next loadDocument to parse the file again, so it sees what another writer has put
     * there.
     */
    private void clearCache() {
        if(documentRef != null) {
            documentRef.clear();
        }
        documentRef = null;
    }
    
    /**
     * Uses only the first matching APP element, decoding its icon attribute as base64 bitmap data.
     * Returns null when there is no match, no attribute, or decoding fails.
     */
    @Override
    public Drawable getAppIcon(String packageName) {
        Drawable result = null;
        Document document = loadDocument();
        List<Element> list = selectApp(document, packageName);
        if(!SystemUtils.isCollectionEmpty(list)) {
            Element node = list.get(0);
            String iconData = node.attributeValue("icon");
            if(!TextUtils.isEmpty(iconData)) {
                Bitmap bitmap = SystemUtils.base64ToBitmap(iconData);
                if(bitmap != null) {
                    result = new BitmapDrawable(context.getResources(), bitmap);
                }
            }
        }
        return result;
    }
    
    @Override
    public List<HistoryRecord> getEntries(String packageName) {
        HistoryList app = parseApp(loadDocument(), packageName);
        // Null when the file is unreadable or no APP element carries this package.
        return app != null ? app.getRecords() : null;
    }

    @Override
    public List<HistoryList> getApps() {
        List<HistoryList> result = null;
        Document document = loadDocument();
        if(document != null) {
            // //APP matches APP elements at any depth, unlike selectApp's path, which sees only
            // direct children of the root.
            List<Element> list = document.selectNodes("//" + "APP");
            if(!SystemUtils.isCollectionEmpty(list)) {
                for(Element node : list) {
                    // Adds one list per APP element; when none exist, result stays null rather
                    // than becoming an empty list.
                    HistoryList apps = new AppHistoryReader(context).parse(node, null);
                    if(result == null) {
                        result = new ArrayList<HistoryList>();
                    }
                    result.add(apps);
                }
            }
        }
        return result;
    }

    @Override
    public List<HistoryList> getOtherEntries() {
        List<HistoryList> result = null;
        Document document = loadDocument();
        if(document != null) {
            // Selects every direct child of the root whose element name is anything other than
            // APP.
            List<Element> list = document.selectNodes("/" + "BackupHistory" + "/*[name()!='" + "APP" +"']");
            if(!SystemUtils.isCollectionEmpty(list)) {
                for(Element entry : list) {
                    HistoryList item = new HistoryXmlReader(context).parse(entry, null);
                    // An element name the reader does not know gives no list.
                    if(item == null) {
                        continue;
                    }
                    if(result == null) {
                        result = new ArrayList<HistoryList>();
                    }
                    result.add(item);
                }
            }
        }
        return result;
    }

    @Override
    public List<HistoryRecord> getEntriesByType(DataType type) {
        List<HistoryRecord> result = null;
        Document document = loadDocument();
        if(document != null) {
            HistoryList entry = parseByType(document, type);
            // Goes through selectByType, so DataType.APP throws IllegalArgumentException here.
            result = entry != null ? entry.getRecords() : null;
        }
        return result;
    }

    @Override
    public Set<Date> getDatesByType(DataType type) {
        // Returns null for every type; this store reads no separate date sets.
        return null;
    }

    @Override
    public Set<Date> getDatesForPackage(String packageName) {
        return null;
    }

    public HistoryList findApp(String packageName) {
        return parseApp(loadDocument(), packageName);
    }
    
    @Override
    public HistoryRecord getLatestEntry(String packageName) {
        HistoryList app = findApp(packageName);
        // Returns the record at index 0 of the first matching app's list, or null when no app
        // matches.
        return app == null ? null : app.getRecord(0);
    }

    @Override
    public HistoryRecord getLatestEntryByType(DataType type) {
        HistoryList entry = parseByType(loadDocument(), type);
        return entry == null ? null : entry.getRecord(0);
    }

    @Override
    public Set<String> getPackageNames() {
        return null;
    }

    @Override
    public Set<DataType> getEntryTypes() {
        return null;
    }

    @Override
    public boolean hasApp(String packageName) {
        boolean bResult = false;
        Document document = loadDocument();
        if(document != null) {
            // Example: for com.example this builds
            // count(/BackupHistory/APP[@package='com.example']), with the name pasted between
            // single quotes.
            String xpath = "count(/" 
                    + "BackupHistory" 
                    + "/" 
                    + "APP" 
                    + "[@" 
                    + "package" + "='"
                    + packageName
                    + "'])";
            Number number = document.numberValueOf(xpath);
            if(number != null && number.intValue() > 0) {
                bResult = true;
            }
        }
        return bResult;
    }

    @Override
    public boolean hasEntryType(DataType type) {
        boolean bResult = false;
        Document document = loadDocument();
        if(document != null) {
            // Looks up the tag directly instead of calling selectByType, so DataType.APP does not
            // throw here; a type with no tag gives false without a query.
            String typeName = getTypeNode(type);
            if(typeName != null) {
                String xpath = "count(/" 
                            + "BackupHistory" 
                            + "/"
                            + typeName
                            + ")";
                Number number = document.numberValueOf(xpath);
                if(number != null && number.intValue() > 0) {
                    bResult = true;
                }
            }
        }
        return bResult;
    }

    @Override
    public boolean hasApps() {
        boolean bResult = false;
        Document document = loadDocument();
        if(document != null) {
            // Counts APP elements at any depth, matching what getApps returns.
            String xpath = "count(//" 
                    + "APP" 
                    + ")";
            Number number = document.numberValueOf(xpath);
            if(number != null && number.intValue() > 0) {
                bResult = true;
            }
        }
        return bResult;
    }

    @Override
    public boolean hasOtherEntries() {
        boolean bResult = false;
        Document document = loadDocument();
        if(document != null) {
            String xpath = "count(/" 
                    + "BackupHistory"
                    + "/*[name()!='"
                    + "APP"
                    + "'])";
            Number number = document.numberValueOf(xpath);
            if(number != null && number.intValue() > 0) {
                bResult = true;
            }
        }
        return bResult;
    }

    @Override
    public boolean isEmpty() {
        // An unreadable file yields false, because the flag starts false and only a successful
        // count can set it.
        boolean bResult = false;
        Document document = loadDocument();
        if(document != null) {
            String xpath = "count(/" 
                    + "BackupHistory" 
                    + "/*)";
            Number number = document.numberValueOf(xpath);
            if(number == null || number.intValue() <= 0) {
                bResult = true;
            }
        }
        return bResult;
    }

    @Override
    public boolean deleteEntry(HistoryRecord record, boolean deleteFile) throws HistoryException {
        // The cache is dropped even when the result is false, but not when the deleter throws,
        // since clearCache runs only after a normal return.
        boolean bResult = deleter.deleteEntry(record, deleteFile);
        clearCache();
        return bResult;
    }

    /**
     * Removes only the first APP element for the package and writes the whole tree back. The
     * cached tree is edited in place, so later reads see the removal without parsing again; a
     * failed write drops it, so later reads parse the file again.
     * Returns false on an empty name, an unreadable file, no match, or an IOException while
     * writing.
     */
    public boolean removeApp(String packageName) {
        boolean result = false;
        if(TextUtils.isEmpty(packageName)) {
            return result;
        }
        Document document = loadDocument();
        if(document == null) {
            return result;
        }
        
        List<Element> list = selectApp(document, packageName);
        if(SystemUtils.isCollectionEmpty(list)) {
            return result;
        }
        
        Element node = list.get(0);
        Element parent = node.getParent();
        // The node is removed from the cached tree before the write, so the edit is visible to
        // later reads even before the file changes.
        parent.remove(node);
        
        try {
            SystemUtils.writeXml(document, file);
            result = true;
        } catch (IOException  e) {
            e.printStackTrace();
            clearCache();
        } 
        return result;
    }

    /**
     * Follows the same steps as removeApp for the first child with the type's tag. DataType.APP
     * throws IllegalArgumentException through selectByType, and a type with no tag returns false.
     */
    public boolean removeEntryType(DataType type) {
        boolean result = false;
        if(type == null) {
            return result;
        }
        Document document = loadDocument();
        if(document == null) {
            return result;
        }
        
        List<Element> list = selectByType(document, type);
        if(SystemUtils.isCollectionEmpty(list)) {
            return result;
        }
        
        Element node = list.get(0);
        Element parent = node.getParent();
        parent.remove(node);
        
        try {
            SystemUtils.writeXml(document, file);
            result = true;
        } catch (IOException  e) {
            e.printStackTrace();
            // Drops the edited tree so the next read parses the file again instead of trusting the
            // in-memory removal.
            clearCache();
        } 
        return result;
    }
    
    @Override
    public boolean addDate(String packageName, Date date) {
        // Date bookkeeping is outside this store; each of the four date mutators throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDates(String packageName, Set<Date> dates) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addDateForType(DataType type, Date date) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDatesForType(DataType type, Set<Date> dates) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFileName() {
        // The constructor rejects a null file, so this returns the file's last path segment.
        return file != null ? file.getName() : null;
    }

    /**
     * Returns null only for a null document; otherwise it returns the possibly empty list of root
     * APP children whose package attribute equals the name.
     */
    private List<Element> selectApp(Document document, String packageName) {
        List<Element> list = null;
        if(document == null) {
            return list;
        }
        String xpath = "/"
                + "BackupHistory"
                + "/"
                + "APP"
                + "[@"
                + "package" + "="
                + "'" + packageName + "'"
                + "]";
        list = document.selectNodes(xpath);
        return list;
    }

    private String getTypeNode(DataType type) {
        // Null for any type that has no entry in the entryTypeNames map.
        return BackupHistoryManager.entryTypeNames.get(type);
    }

    /**
     * No null check on document here; every caller checks it before calling.
     */
    private List<Element> selectByType(Document document, DataType type) {
        List<Element> list = null;
        // App history is per package and is reached through selectApp instead.
        if(type == DataType.APP) {
            throw new IllegalArgumentException("EntryType App Unsupported");
        }
        String tag = getTypeNode(type);
        if(tag == null) {
            return list;
        }
        String xpath = "/"
                + "BackupHistory"
                + "/"
                + tag;
        list = document.selectNodes(xpath);
        return list;
    }
    
    private HistoryList parseApp(Document document, String packageName) {
        if(document == null) {
            return null;
        }
        HistoryList result = null;
        List<Element> list = selectApp(document, packageName);
        if(!SystemUtils.isCollectionEmpty(list)) {
            // Only the first match is parsed, so a second APP element for the same package is
            // ignored.
            Element node = list.get(0);
            result = new AppHistoryReader(context).parse(node, null);
        }
        return result;
    }

    private HistoryList parseByType(Document document, DataType type) {
        if(document == null) {
            return null;
        }
        HistoryList result = null;
        List<Element> list = selectByType(document, type);
        if(!SystemUtils.isCollectionEmpty(list)) {
            // As with apps, only the first element with the type's tag is parsed.
            Element node = list.get(0);
            result = new HistoryXmlReader(context).parse(node, null);
        }
        return result;
    }
}
