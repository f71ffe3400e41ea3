package com.fenmeria.easebackup.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Something the user can pick in a list: an app or a kind of user data, with its icon and label.
 */
public interface Selectable {

	DataType getEntryType();

	Drawable getIcon(Context context);

	/**
	 * The context may be null (HistoryList.toString passes null); a label must still be returned.
	 */
	String getLabel(Context context);
}
