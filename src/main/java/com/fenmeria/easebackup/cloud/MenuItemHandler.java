package com.fenmeria.easebackup.cloud;

import com.actionbarsherlock.view.MenuItem;

/**
 * A screen or page that hears of every options item picked, its own or another's.
 */
public interface MenuItemHandler {

	void onMenuItemSelected(MenuItem item);
}
