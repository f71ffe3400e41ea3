/*
 * Rebuilds a HistoryList and its records from a stored XML element. Subclasses decide which list
 * and record types an element becomes. When the root has an ExtFile child, the records are read
 * from that external document. Otherwise they are read from the root itself, and the list is
 * pointed at the file named by getFileName inside baseDir. Each Record child becomes a record
 * through createRecord, gets the files that its loadFiles finds, and is appended in document
 * order.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.storage.BackupHistoryManager;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class HistoryParser {

    private Context context;

    public HistoryParser(Context context) {
        // Only the application context is kept, so a parser does not hold on to a shorter-lived
        // caller context such as an Activity.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    private List<BackupFileInfo> loadExtFiles(Element rootElement, File baseDir) {
        List<BackupFileInfo> list = null;
        // Returns null, not an empty list, when there are no ExtFile children. Each file is
        // resolved against baseDir.
        List nodes = rootElement.selectNodes("child::" + "ExtFile");
        if (!SystemUtils.isCollectionEmpty(nodes)) {
            list = new ArrayList<BackupFileInfo>();
            for (Element element : (List<Element>) nodes) {
                BackupFile file = new BackupFile(element);
                file.setParentDir(baseDir);
                list.add(file);
            }
        }
        return list;
    }

    public HistoryList parse(Element rootElement, File baseDir) {
        HistoryList list = createList(rootElement);
        // An element the parser does not know gives no list.
        if (list == null) {
            return null;
        }
        List<BackupFileInfo> extFiles = loadExtFiles(rootElement, baseDir);
        Element elements;
        if (!SystemUtils.isCollectionEmpty(extFiles)) {
            // Only the first ExtFile is used. If it is null or not valid, component stays null,
            // the list gets no file, and readDocument receives null.
            BackupFileInfo file = extFiles.get(0);
            File component = null;
            if (file != null && file.isValid()) {
                component = file.getFile();
                list.setFile(component);
            }
            Document document = BackupHistoryManager.readDocument(component);
            // When no document can be read, no records are added, but the list is still returned.
            elements = document == null ? null : document.getRootElement();
        } else {
            File file = new File(baseDir, list.getFileName());
            list.setFile(file);
            elements = rootElement;
        }

        if (elements != null) {
            List recordNodes = elements.selectNodes("child::" + "Record");
            if (!SystemUtils.isCollectionEmpty(recordNodes)) {
                for (Element element : (List<Element>) recordNodes) {
                    HistoryRecord record = createRecord(element);
                    // Elements that createRecord turns down are skipped without an error.
                    if (record != null) {
                        // Record files are resolved against baseDir even when the records came
                        // from the external document.
                        List<BackupFileInfo> recordFiles = record.loadFiles(element, baseDir);
                        if (!SystemUtils.isCollectionEmpty(recordFiles)) {
                            for (BackupFileInfo file : recordFiles) {
                                record.addFile(file);
                            }
                        }
                        list.addRecord(record);
                    }
                }
            }
        }
        return list;
    }

    protected abstract HistoryList createList(Element rootElement);

    protected abstract HistoryRecord createRecord(Element element);

}
