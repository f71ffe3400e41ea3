package com.fenmeria.easebackup.data;

/**
 * Orders of the installed-app list. SortComparators gives the comparator for each.
 */
public enum SortOrder {
	SORT_BY_NAME,
	SORT_BY_SIZE,
	SORT_BY_INSTALL_LOCATION,
	SORT_BY_BACKUP_STATE;
}
