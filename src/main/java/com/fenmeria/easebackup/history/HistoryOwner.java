/*
 * Gives access to the cursor that marks the selected history list and record.
 */
package com.fenmeria.easebackup.history;

public interface HistoryOwner {

    public HistoryCursor getSelection();

}
