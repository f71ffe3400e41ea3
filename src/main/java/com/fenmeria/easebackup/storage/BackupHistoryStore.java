/*
 * Reads and writes XML backup history files kept in an "EaseBackup" folder under each registered
 * storage volume, with one file per app package and one per data type. Read queries walk every
 * root and merge the results, as unions of dates and names or as record lists appended one after
 * another. A record is added only on the current root, while date removals walk the roots. Parsed
 * documents are cached per root and file name behind soft references, so the garbage collector may
 * drop them and loadDocument then rereads the file. Each successful write evicts that cached
 * document and refreshes the latest date kept in BackupInfoCache.
 */
package com.fenmeria.easebackup.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.history.AppBackupRecord;
import com.fenmeria.easebackup.history.AppHistory;
import com.fenmeria.easebackup.history.AppHistoryReader;
import com.fenmeria.easebackup.history.DataTypeHistory;
import com.fenmeria.easebackup.history.HistoryList;
import com.fenmeria.easebackup.history.HistoryRecord;
import com.fenmeria.easebackup.history.HistoryXmlReader;
import com.fenmeria.easebackup.history.TypedHistory;
import com.fenmeria.easebackup.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BackupHistoryStore implements BackupHistory, BackupHistoryQuery {

	private Context context;

	/**
	 * Volumes whose "EaseBackup" folder every read searches; the iteration order of this set
	 * decides which root wins in getAppIcon and the order of merged records.
	 */
	private Set<StorageVolume> roots = new HashSet<>();

	/**
	 * The only volume deleteEntry writes to; it must be set and writable before that call.
	 */
	private StorageVolume currentRoot;

	/**
	 * Maps each DataType to its own history file name; these names are also excluded when package
	 * history files are listed.
	 */
	private Map<DataType, String> fileNames = null;

	/**
	 * root => (documentName => Document)
	 */
	private Map<StorageVolume, Map<String, SoftReference<Document>>> documentCache = null;

	/**
	 * Holds the application context and loads the per-type file name table once.
	 */
	public BackupHistoryStore(Context context) {
		this.context = context.getApplicationContext();
		fileNames = DataTypeHistory.getHistoryFileNames();
	}

	/**
	 * Adding a root that is already present has no effect, because roots is a set.
	 */
	@Override
	public void addStorage(StorageVolume root) {
		if (roots == null) {
			roots = new HashSet<>();
		}
		roots.add(root);
	}

	/**
	 * Also drops every cached document that was read from the removed root.
	 */
	@Override
	public void removeStorage(StorageVolume root) {
		if (!SystemUtils.isCollectionEmpty(roots)) {
			roots.remove(root);
			clearCache(root);
		}
	}

	@Override
	public void setCurrentStorage(StorageVolume root) {
		currentRoot = root;
	}

	/**
	 * Returns the cached document while its soft reference still holds it; otherwise reads
	 * "EaseBackup/name" under the root, caches a non-null result and returns it, or returns null
	 * when the file is absent. Synchronized, so callers of this method do not interleave while
	 * building the nested maps.
	 */
	private synchronized Document loadDocument(StorageVolume root,
			String name) {
		// True here when no cache map exists for root, which skips the lookup and goes straight to
		// the file.
		boolean cacheHit = documentCache == null
				|| !documentCache.containsKey(root);
		if (!cacheHit) {
			Map<String, SoftReference<Document>> cacheMap = null;
			if (documentCache != null) {
				cacheMap = documentCache.get(root);
			}
			if (cacheMap == null || !cacheMap.containsKey(name)) {
				cacheHit = false;
			} else {
				SoftReference<Document> reference = cacheMap.get(name);
				Document document = null;
				if (reference != null) {
					document = reference.get();
				}
				// A cleared soft reference counts as a miss, and the file is read again below.
				cacheHit = (document != null);
				if (cacheHit) {
					return document;
				}
			}
		}
		File storeDir = root.getDirectory();
		File storePath = new File(storeDir, "EaseBackup");
		File file = new File(storePath, name);
		if (!file.exists()) {
			return null;
		} else {
			// A null result from readDocument is returned without being cached, so the next call
			// tries the file again.
			Document document = BackupHistoryManager.readDocument(file);
			if (document != null) {
				if (documentCache == null) {
					documentCache = new HashMap<>();
				}
				Map<String, SoftReference<Document>> cacheMap;
				if (!documentCache.containsKey(root)) {
					cacheMap = new HashMap<>();
					documentCache.put(root, cacheMap);
				} else {
					cacheMap = documentCache.get(root);
				}
				cacheMap.put(name, new SoftReference<>(document));
			}
			return document;
		}
	}

	/**
	 * Clears and removes one cached document, so the next loadDocument for that name rereads the
	 * file just written.
	 */
	private void evictDocument(StorageVolume root, String name) {
		if (documentCache != null && documentCache.containsKey(root)) {
			Map<String, SoftReference<Document>> map = documentCache.get(root);
			if (map != null && map.containsKey(name)) {
				SoftReference<Document> value = map.get(name);
				if (value != null) {
					value.clear();
					map.remove(name);
				}
			}
		}
	}

	/**
	 * Removes the root's whole map and clears each soft reference in it.
	 */
	private void clearCache(StorageVolume root) {
		if (documentCache != null && documentCache.containsKey(root)) {
			Map<String, SoftReference<Document>> dirCache = documentCache
					.remove(root);
			if (dirCache != null) {
				Set<Entry<String, SoftReference<Document>>> cacheSet = dirCache
						.entrySet();
				if (cacheSet != null) {
					for (Entry<String, SoftReference<Document>> entry : cacheSet) {
						SoftReference<Document> ref = entry.getValue();
						if (ref != null) {
							ref.clear();
						}
					}
				}
			}
		}
	}

	private Document loadDocumentForPackage(StorageVolume root,
			String packageName) {
		String historyFileName = AppHistory.historyFileNameOf(packageName);
		return loadDocument(root, historyFileName);
	}

	/**
	 * Returns null for a type with no file name in the table rather than looking up an empty name.
	 */
	private Document loadDocumentForType(StorageVolume root, DataType type) {
		String name = fileNames.get(type);
		if (TextUtils.isEmpty(name)) {
			return null;
		} else {
			return loadDocument(root, name);
		}
	}

	/**
	 * Uses the first root whose package file has an "icon" attribute on its root element that
	 * decodes from base64 into a bitmap. Roots with a missing file, an empty attribute or
	 * undecodable data are skipped, and null means none matched.
	 */
	@Override
	public Drawable getAppIcon(String packageName) {
		for (StorageVolume root : roots) {
			Document document = loadDocumentForPackage(root, packageName);
			if (document == null) {
				continue;
			}
			String iconData = document.getRootElement().attributeValue(
					"icon");
			if (TextUtils.isEmpty(iconData)) {
				continue;
			}
			Bitmap bitmap = SystemUtils.base64ToBitmap(iconData);
			if (bitmap == null) {
				continue;
			}
			return new BitmapDrawable(context.getResources(), bitmap);
		}
		return null;
	}

	@Override
	public List<HistoryRecord> getEntries(String packageName) {
		HistoryList appRecord = getMergedRecord(packageName);
		return (appRecord != null ? appRecord.getRecords() : null);
	}

	/**
	 * Returns null rather than an empty list when no package history files exist; packages whose
	 * merged history is null are left out.
	 */
	@Override
	public List<HistoryList> getApps() {
		Set<String> packageNames = getPackageNames();
		if (SystemUtils.isCollectionEmpty(packageNames)) {
			return null;
		}
		List<HistoryList> records = new ArrayList<>();
		for (String packageName : packageNames) {
			HistoryList record = getMergedRecord(packageName);
			if (record != null) {
				records.add(record);
			}
		}
		return records;
	}

	/**
	 * Per-type counterpart of getApps, also null when no root has any per-type file.
	 */
	@Override
	public List<HistoryList> getOtherEntries() {
		Set<DataType> dataTypes = getEntryTypes();
		if (SystemUtils.isCollectionEmpty(dataTypes)) {
			return null;
		}
		List<HistoryList> records = new ArrayList<>();
		for (DataType dataType : dataTypes) {
			HistoryList record = getMergedTypeRecord(dataType);
			if (record != null) {
				records.add(record);
			}
		}
		return records;
	}

	@Override
	public List<HistoryRecord> getEntriesByType(DataType type) {
		HistoryList record = getMergedTypeRecord(type);
		return (record != null ? record.getRecords() : null);
	}

	/**
	 * The XPath picks the date attribute of every Record element at any depth; selectNodes returns
	 * an untyped list, hence the cast.
	 */
	private Collection<Attribute> getRecordAttributes(Document document) {
		String xpath = "//Record/@date";
		return (Collection<Attribute>) document.selectNodes(xpath);
	}

	/**
	 * Dates are stored as millisecond counts in text. Text that does not parse as a long, such as
	 * "12a", is skipped, equal values collapse into one Date, and null is returned instead of an
	 * empty set.
	 */
	private Set<Date> parseRecordDates(Document document) {
		if (document == null) {
			return null;
		}
		Collection<Attribute> attrs = getRecordAttributes(document);
		if (SystemUtils.isCollectionEmpty(attrs)) {
			return null;
		}
		Set<Date> dates = null;
		for (Attribute attr : attrs) {
			String text = attr.getText();
			Date date = null;
			try {
				long time = Long.parseLong(text);
				date = new Date(time);
			} catch (NumberFormatException e) {
			}
			if (date != null) {
				if (dates == null) {
					dates = new HashSet<>();
				}
				dates.add(date);
			}
		}
		return dates;
	}

	/**
	 * Union of the record dates from this type's file on every root; null when no root has any.
	 */
	@Override
	public Set<Date> getDatesByType(DataType type) {
		Set<Date> allDates = null;
		for (StorageVolume root : roots) {
			Document document = loadDocumentForType(root, type);
			Set<Date> dates = parseRecordDates(document);
			if (dates != null) {
				if (allDates == null) {
					allDates = new HashSet<>();
				}
				allDates.addAll(dates);
			}
		}
		return allDates;
	}

	@Override
	public Set<Date> getDatesForPackage(String packageName) {
		Set<Date> allDates = null;
		for (StorageVolume root : roots) {
			Document document = loadDocumentForPackage(root, packageName);
			Set<Date> dates = parseRecordDates(document);
			if (dates != null) {
				if (allDates == null) {
					allDates = new HashSet<>();
				}
				allDates.addAll(dates);
			}
		}
		return allDates;
	}

	/**
	 * Parses one root's package file into a HistoryList, passing that root's "EaseBackup" folder
	 * to the reader; null when the file is absent.
	 */
	private HistoryList loadRecord(StorageVolume root, String packageName) {
		Document document = loadDocumentForPackage(root, packageName);
		if (document == null) {
			return null;
		}
		File historyStore = new File(root.getDirectory(), "EaseBackup");
		Element rootElement = document.getRootElement();
		return new AppHistoryReader(context).parse(rootElement, historyStore);
	}

	/**
	 * The first root that yields a list becomes the result, and records from later roots are
	 * appended to it through addRecords. For two roots holding 2 and 3 records, the result has 5,
	 * in the iteration order of roots.
	 */
	public HistoryList getMergedRecord(String packageName) {
		HistoryList ret = null;
		for (StorageVolume root : roots) {
			HistoryList record = loadRecord(root, packageName);
			if (record != null) {
				if (ret != null) {
					ret.addRecords(record.getRecords());
				} else {
					ret = record;
				}
			}
		}
		return ret;
	}

	/**
	 * Sorts the merged list and takes its first record, so the result is whichever record
	 * HistoryList.sort puts first; null when no root has the package file.
	 */
	@Override
	public HistoryRecord getLatestEntry(String packageName) {
		HistoryRecord latest = null;
		HistoryList record = getMergedRecord(packageName);
		if (record == null) {
			latest = null;
		} else {
			record.sort();
			latest = record.getRecord(0);
		}
		return latest;
	}

	private HistoryList loadTypeRecord(StorageVolume root, DataType type) {
		Document document = loadDocumentForType(root, type);
		if (document == null) {
			return null;
		}
		File historyStore = new File(root.getDirectory(), "EaseBackup");
		Element rootElement = document.getRootElement();
		return new HistoryXmlReader(context).parse(rootElement, historyStore);
	}

	private HistoryList getMergedTypeRecord(DataType type) {
		HistoryList ret = null;
		for (StorageVolume root : roots) {
			HistoryList record = loadTypeRecord(root, type);
			if (record != null) {
				if (ret != null) {
					ret.addRecords(record.getRecords());
				} else {
					ret = record;
				}
			}
		}
		return ret;
	}

	@Override
	public HistoryRecord getLatestEntryByType(DataType type) {
		HistoryRecord latest = null;
		HistoryList typedHistory = getMergedTypeRecord(type);
		if (typedHistory == null) {
			latest = null;
		} else {
			typedHistory.sort();
			latest = typedHistory.getRecord(0);
		}
		return latest;
	}

	/**
	 * Package history files only: names ending in ".history" minus the per-type file names. Null
	 * when the folder is missing, listFiles returns null, or nothing matches.
	 */
	private Collection<File> listBackupFiles(StorageVolume root) {
		File storeDir = root.getDirectory();
		File historyStore = new File(storeDir, "EaseBackup");
		if (!historyStore.exists()) {
			return null;
		}
		Collection<String> ignored = fileNames.values();
		File[] files = historyStore.listFiles(new HistoryFileFilter(ignored));
		if (files == null || files.length < 1) {
			return null;
		}
		return Arrays.asList(files);
	}

	/**
	 * Unlike listBackupFiles, this returns an empty list rather than null when the folder exists
	 * but holds no per-type file.
	 */
	private Collection<File> listKnownFiles(StorageVolume root) {
		File storeDir = root.getDirectory();
		File historyStore = new File(storeDir, "EaseBackup");
		if (!historyStore.exists()) {
			return null;
		} else {
			List<File> types = new ArrayList<>();
			if (fileNames != null) {
				Collection<String> typeNames = fileNames.values();
				if (!SystemUtils.isCollectionEmpty(typeNames)) {
					for (String name : typeNames) {
						File file = new File(historyStore, name);
						if (file.exists()) {
							types.add(file);
						}
					}
				}
			}
			return types;
		}
	}

	/**
	 * The package name is the file name without its ".history" suffix. For example,
	 * "com.example.app.history" gives "com.example.app".
	 */
	private Set<String> listPackageNames(StorageVolume root) {
		Collection<File> files = listBackupFiles(root);
		if (SystemUtils.isCollectionEmpty(files)) {
			return null;
		}
		Set<String> ret = null;
		for (File file : files) {
			String name = file.getName();
			// The filter already guarantees the suffix; lastIndexOf cuts at its last occurrence,
			// so "a.history.history" gives "a.history".
			int extIdx = name.lastIndexOf(".history");
			if (extIdx >= 0) {
				name = name.substring(0, extIdx);
				if (ret == null) {
					ret = new HashSet<>();
				}
				ret.add(name);
			}
		}
		return ret;
	}

	@Override
	public Set<String> getPackageNames() {
		Set<String> all = null;
		for (StorageVolume root : roots) {
			Set<String> names = listPackageNames(root);
			if (!SystemUtils.isCollectionEmpty(names)) {
				if (all != null) {
					all.addAll(names);
				} else {
					all = names;
				}
			}
		}
		return all;
	}

	/**
	 * Returns the DataTypes whose file exists in this root's folder, judged by existence only and
	 * not by record count.
	 */
	private Set<DataType> listTypeKeys(StorageVolume root) {
		File storeDir = root.getDirectory();
		File historyStore = new File(storeDir, "EaseBackup");
		if (!historyStore.exists()) {
			return null;
		}
		Set<DataType> ret = null;
		Set<Entry<DataType, String>> entries = fileNames.entrySet();
		if (!SystemUtils.isCollectionEmpty(entries)) {
			for (Entry<DataType, String> entry : entries) {
				String fileName = entry.getValue();
				File file = new File(historyStore, fileName);
				if (file.exists()) {
					if (ret == null) {
						ret = new HashSet<>();
					}
					DataType type = entry.getKey();
					ret.add(type);
				}
			}
		}
		return ret;
	}

	@Override
	public Set<DataType> getEntryTypes() {
		Set<DataType> all = null;
		for (StorageVolume root : roots) {
			Set<DataType> names = listTypeKeys(root);
			if (!SystemUtils.isCollectionEmpty(names)) {
				if (all != null) {
					all.addAll(names);
				} else {
					all = names;
				}
			}
		}
		return all;
	}

	/**
	 * Counts Record elements with XPath in each root's package file and returns true at the first
	 * root with at least one. An empty package name, or no record anywhere, gives false, so unlike
	 * hasApps a file with no records does not count.
	 */
	@Override
	public boolean hasApp(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			String xpath = "count(//" + "Record" + ")";
			for (StorageVolume root : roots) {
				Document document = loadDocumentForPackage(root, packageName);
				if (document != null) {
					Number number = document.numberValueOf(xpath);
					if (number != null && number.intValue() > 0) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	@Override
	public boolean hasEntryType(DataType type) {
		if (type != null) {
			String xpath = "count(//" + "Record" + ")";
			for (StorageVolume root : roots) {
				Document document = loadDocumentForType(root, type);
				if (document != null) {
					Number number = document.numberValueOf(xpath);
					if (number != null && number.intValue() > 0) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Checks only that some root has a package history file, not that the file holds records.
	 */
	@Override
	public boolean hasApps() {
		for (StorageVolume root : roots) {
			Collection<File> files = listBackupFiles(root);
			if (!SystemUtils.isCollectionEmpty(files)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasOtherEntries() {
		for (StorageVolume root : roots) {
			Collection<File> files = listKnownFiles(root);
			if (!SystemUtils.isCollectionEmpty(files)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when no root has either a package file or a per-type file.
	 */
	@Override
	public boolean isEmpty() {
		return !hasApps() && !hasOtherEntries();
	}

	/**
	 * Wraps a lone record in a new list of the matching kind; a record that is neither an app
	 * record nor a typed record gives null.
	 */
	private HistoryList toRecordSet(HistoryRecord record) {
		HistoryList recordSet = null;
		if (record instanceof AppBackupRecord) {
			recordSet = new AppHistoryReader(context).wrapRecord(record);
		} else if (record instanceof TypedHistory) {
			recordSet = new HistoryXmlReader(context).wrapRecord(record);
		}
		return recordSet;
	}

	/**
	 * Stores the given record on the current root: the root's existing list for the record's
	 * package or type is loaded and the record appended, or a new list is made around it when no
	 * file exists, and the whole list is rewritten. On success the cached document is evicted and
	 * the record's date becomes the latest date in BackupInfoCache. Throws HistoryException when
	 * there is no writable current root or the folder cannot be created; a null record returns
	 * false.
	 */
	@Override
	public boolean deleteEntry(HistoryRecord record, boolean replace)
			throws HistoryException {
		StorageVolume root = currentRoot;
		if (root == null || !root.isWritable()) {
			throw new HistoryException();
		}
		if (record != null) {
			File storeDir = root.getDirectory();
			File historyStore = new File(storeDir, "EaseBackup");
			if (!historyStore.exists()) {
				boolean mkdirOk = historyStore.mkdirs();
				if (!mkdirOk) {
					throw new HistoryException();
				}
			}
			HistoryList recordSet = null;
			if (record instanceof AppBackupRecord) {
				String packageName = ((AppBackupRecord) record).getAppInfo()
						.getPackageName();
				recordSet = loadRecord(root, packageName);
			} else if (record instanceof TypedHistory) {
				DataType type = ((TypedHistory) record).getDataType();
				recordSet = loadTypeRecord(root, type);
			}
			if (recordSet == null) {
				recordSet = toRecordSet(record);
			} else {
				recordSet.addRecord(record);
			}
			if (recordSet != null) {
				boolean ok;
				String name = recordSet.getFileName();
				File file = new File(historyStore, name);
				ok = writeDocument(recordSet, file);
				if (ok) {
					evictDocument(root, recordSet.getFileName());
					recordSaveTime(record);
				}
				return ok;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Builds a new document from the list's element, so the file is replaced with the full list;
	 * an IOException gives false.
	 */
	private boolean writeDocument(HistoryList recordSet, File file) {
		Element element = recordSet.toElement();
		Document document = DocumentHelper.createDocument(element);
		boolean ok;
		try {
			SystemUtils.writeXml(document, file);
			ok = true;
		} catch (IOException e) {
			return false;
		}
		return ok;
	}

	/**
	 * Removes the record with this date from the first root whose package file parses and holds
	 * that date, then stops, leaving later roots untouched. A list left with no records is
	 * discarded instead of written and still counts as success; the cache entry is then evicted
	 * and the latest date recomputed. Returns false when no root held the date, or when the name
	 * is empty or the date is null.
	 */
	@Override
	public boolean addDate(String packageName, Date date) {
		if (!TextUtils.isEmpty(packageName) && date != null) {
			for (StorageVolume root : roots) {
				Document document = loadDocumentForPackage(root, packageName);
				if (document == null) {
					continue;
				}
				File historyStore = new File(root.getDirectory(),
						"EaseBackup");
				HistoryList recordSet = new AppHistoryReader(context).parse(
						document.getRootElement(), historyStore);
				if (recordSet == null) {
					continue;
				}

				String fileName = AppHistory.historyFileNameOf(packageName);
				boolean removed = recordSet.removeRecord(date);
				if (removed) {
					boolean ok;
					if (recordSet.getRecordCount() < 1) {
						recordSet.discardFile();
						ok = true;
					} else {
						File file = new File(historyStore, fileName);
						ok = writeDocument(recordSet, file);
					}
					if (ok) {
						evictDocument(root, fileName);
						updateLatestForPackage(packageName);
					}
					return ok;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Unlike addDate, this walks every root and rewrites or discards each root's file even when
	 * none of the dates matched there, recomputing the latest date after each successful root. An
	 * empty name or an empty date set does nothing.
	 */
	@Override
	public void setDates(String packageName, Set<Date> dates) {
		if (!TextUtils.isEmpty(packageName)
				&& !SystemUtils.isCollectionEmpty(dates)) {
			for (StorageVolume root : roots) {
				Document document = loadDocumentForPackage(root, packageName);
				if (document == null) {
					continue;
				}
				File historyStore = new File(root.getDirectory(),
						"EaseBackup");
				Element rootElement = document.getRootElement();
				HistoryList recordSet = new AppHistoryReader(context).parse(
						rootElement, historyStore);
				if (recordSet == null) {
					continue;
				}

				recordSet.removeRecords(dates);
				String fileName = recordSet.getFileName();
				boolean ok;
				if (recordSet.getRecordCount() < 1) {
					recordSet.discardFile();
					ok = true;
				} else {
					File file = new File(historyStore, fileName);
					ok = writeDocument(recordSet, file);
				}
				if (ok) {
					evictDocument(root, fileName);
					updateLatestForPackage(packageName);
				}
			}
		}
	}

	@Override
	public boolean addDateForType(DataType type, Date date) {
		// Same flow as addDate, applied to the per-type history file.
		if (type != null && date != null) {
			for (StorageVolume root : roots) {
				Document document = loadDocumentForType(root, type);
				if (document == null) {
					continue;
				}
				File historyStore = new File(root.getDirectory(),
						"EaseBackup");
				HistoryList recordSet = new HistoryXmlReader(context).parse(
						document.getRootElement(), historyStore);
				if (recordSet == null) {
					continue;
				}

				// The file name comes from the type table here, while setDatesForType uses the
				// list's own getFileName.
				String fileName = fileNames.get(type);
				boolean removed = recordSet.removeRecord(date);
				if (removed) {
					boolean ok;
					if (recordSet.getRecordCount() < 1) {
						recordSet.discardFile();
						ok = true;
					} else {
						File file = new File(historyStore, fileName);
						ok = writeDocument(recordSet, file);
					}
					if (ok) {
						evictDocument(root, fileName);
						updateLatestForType(type);
					}
					return ok;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Same flow as setDates, applied to the per-type history file in every root.
	 */
	@Override
	public void setDatesForType(DataType type, Set<Date> dates) {
		if (type != null && !SystemUtils.isCollectionEmpty(dates)) {
			for (StorageVolume root : roots) {
				Document document = loadDocumentForType(root, type);
				if (document == null) {
					continue;
				}
				File historyStore = new File(root.getDirectory(),
						"EaseBackup");
				Element rootElement = document.getRootElement();
				HistoryList recordSet = new HistoryXmlReader(context).parse(
						rootElement, historyStore);
				if (recordSet == null) {
					continue;
				}

				recordSet.removeRecords(dates);
				String fileName = recordSet.getFileName();

				boolean ok;
				if (recordSet.getRecordCount() < 1) {
					recordSet.discardFile();
					ok = true;
				} else {
					File file = new File(historyStore, fileName);
					ok = writeDocument(recordSet, file);
				}
				if (ok) {
					evictDocument(root, fileName);
					updateLatestForType(type);
				}
			}
		}
	}

	/**
	 * Throws on every call; the store spans many files and has no single file name.
	 */
	@Override
	public String getFileName() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Overwrites the cached latest date with this record's date without comparing the two; any
	 * record that is not an app record is handled as a typed one.
	 */
	private void recordSaveTime(HistoryRecord record) {
		if (record instanceof AppBackupRecord) {
			String packageName = ((AppBackupRecord) record).getAppInfo()
					.getPackageName();
			Date date = record.getDate();
			BackupInfoCache.getInstance().putDate(context, packageName, date);
		} else {
			DataType type = ((TypedHistory) record).getDataType();
			BackupInfoCache.getInstance().putDate(context, type,
					record.getDate());
		}
	}

	/**
	 * The cached date is removed first, so a package with no remaining records ends with no cached
	 * date. Otherwise the date is reset from the merged history across all roots, which is reread
	 * because the changed file was just evicted.
	 */
	private void updateLatestForPackage(String packageName) {
		BackupInfoCache.getInstance().removeDate(context, packageName);
		HistoryRecord latestRecord = getLatestEntry(packageName);
		if (latestRecord != null) {
			BackupInfoCache.getInstance().putDate(context, packageName,
					latestRecord.getDate());
		}
	}

	/**
	 * Per-type counterpart of updateLatestForPackage, keyed by DataType in BackupInfoCache.
	 */
	private void updateLatestForType(DataType type) {
		BackupInfoCache.getInstance().removeDate(context, type);
		HistoryRecord latestRecord = getLatestEntryByType(type);
		if (latestRecord != null) {
			BackupInfoCache.getInstance().putDate(context, type,
					latestRecord.getDate());
		}
	}

}
