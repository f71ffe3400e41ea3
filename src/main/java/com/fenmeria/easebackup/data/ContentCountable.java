package com.fenmeria.easebackup.data;

/**
 * A kind of user data whose items on the device can be counted (contacts, call log, bookmarks).
 */
public interface ContentCountable {

	int getContentCount();
}
