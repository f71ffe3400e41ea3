/*
 * Accepts file names ending in ".history" unless the exact name is in the excluded collection;
 * BackupHistoryStore uses it to list package history files apart from per-type ones.
 */
package com.fenmeria.easebackup.storage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;

class HistoryFileFilter implements FilenameFilter {

	final Collection<String> excludedNames;

	HistoryFileFilter(Collection<String> excludedNames) {
		this.excludedNames = excludedNames;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.endsWith(".history") && !excludedNames.contains(filename);
	}

}
