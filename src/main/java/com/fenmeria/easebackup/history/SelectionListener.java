/*
 * Callback that receives the HistoryCursor whose selection has changed.
 */
package com.fenmeria.easebackup.history;

public interface SelectionListener {

    public void onSelectionChanged(HistoryCursor cursor);

}
