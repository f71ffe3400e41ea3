/*
 * Merges one HistoryRecord into a BackupHistory.xml file and writes it back. deleteEntry gets the
 * file's Document from a soft-reference cache or BackupHistoryManager.readDocument, or builds an
 * empty one when the file is absent. It adds the record to the existing list for its app or type,
 * or wraps it in a new list, swaps that list's element into the root and saves the file.
 */
package com.fenmeria.easebackup.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.AppHistoryReader;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.history.HistoryXmlReader;
import com.fenmeria.easebackup.history.TypedHistory;
import com.fenmeria.easebackup.util.SystemUtils;

public class BackupHistoryWriter implements HistoryDeleter {

    /**
     * Per-instance cache; BackupHistoryManager creates a new writer for each call, so there it
     * never outlives one write.
     */
    private SoftReference<Document> cachedDocument = null;
    private Context context;
    private File file;
    private File directory;

    public BackupHistoryWriter(Context context, File file) {
        if (file == null) {
            throw new IllegalArgumentException();
        }

        this.context = context;
        this.file = file;
        // Record files and the XML share this parent folder.
        this.directory = file.getParentFile();
    }

    @Override
    /**
     * 1.确保backupRecord的储存目录存在
     * 2.文件不存在时新建document，否则从缓存或文件中读出document，并把backupRecord加入对应的3级仓库
     * 3.没有对应的3级仓库时，将backupRecord封装成3级仓库的对象
     * 4.替换xml中原有的节点，并将结果保存到xml中
     */
    public boolean deleteEntry(HistoryRecord record, boolean deleteFiles) throws HistoryException {

        if (record == null) {
            return false;
        }

        Document document = null;
        HistoryList historyList = null;
        File saveDir = this.directory;    //得到backupRecord的储存节点
        // Creating the folder first lets both saveTo and writeXml assume it exists; failure to
        // create it is reported as HistoryException, not false.
        if (!saveDir.exists() && !saveDir.mkdirs()) {
            throw new HistoryException();
        }

        //如果文件不存在则新建一个document记录，并把它添加到缓存中
        if (!file.exists()) {
            // A missing file skips loadEntry, so the record starts a new list.
            document = createEmptyDocument();
            cachedDocument = new SoftReference<Document>(document);
        } else {
            if (cachedDocument != null) {
                document = cachedDocument.get();
            }
            if (document == null) {
                document = BackupHistoryManager.readDocument(file);
                if (document == null) {
                    // An existing file that cannot be parsed gives false rather than being
                    // overwritten with a new document.
                    return false;
                }
                cachedDocument = new SoftReference<Document>(document);
            }
            historyList = BackupHistoryManager.loadEntry(this.context, record, document, saveDir);  //读取record对应的已有3级仓库
            if (historyList != null) {
                historyList.addRecord(record);
            }
        }

        if (historyList == null) {
            historyList = createHistoryEntry(record);
        }
        // deleteFiles decides whether the list's files are written with saveTo; an IOException
        // there gives false before the XML changes.
        if (deleteFiles) {
            try {
                historyList.saveTo(saveDir);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        List<Element> elems = BackupHistoryManager.selectEntryNodes(document, historyList);
        if (!SystemUtils.isCollectionEmpty(elems)) {
            // Only the first old element for this app or type is replaced, and the new element
            // goes at the end of the root.
            Element oldEntry = elems.get(0);
            Element parent = oldEntry.getParent();
            parent.remove(oldEntry);
        }

        document.getRootElement().add(historyList.toElement());

        // save to file
        try {
            SystemUtils.writeXml(document, file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * null for record types other than AppBackupRecord and TypedHistory.
     */
    private HistoryList createHistoryEntry(HistoryRecord record) {
        HistoryList entry = null;
        if (record instanceof AppBackupRecord) {
            entry = new AppHistoryReader(context).wrapRecord(record);
        } else if (record instanceof TypedHistory) {
            entry = new HistoryXmlReader(context).wrapRecord(record);
        }
        return entry;
    }
    private Document createEmptyDocument() {
        Document document = DocumentHelper.createDocument();
        // The new document holds only an empty BackupHistory root, the element every query path in
        // BackupHistoryManager starts from.
        document.setXMLEncoding("UTF-8");
        document.addElement("BackupHistory");
        return document;
    }

}
