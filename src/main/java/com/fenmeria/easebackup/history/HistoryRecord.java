/*
 * Contract for one backup entry: its files, its date (used for removal and sorting), its restore
 * intent, a label, and reading files from its XML element.
 */
package com.fenmeria.easebackup.history;

import com.fenmeria.easebackup.data.RestoreIntent;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;

public interface HistoryRecord extends XmlConvertible {

    List<BackupFileInfo> getFiles();

    void addFile(BackupFileInfo file);

    Date getDate();

    RestoreIntent createRestoreIntent();

    String formatLabel(boolean concise);

    List<BackupFileInfo> loadFiles(Element storingElement, File directory);

}
