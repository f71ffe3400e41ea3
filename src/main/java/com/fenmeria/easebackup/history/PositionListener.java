/*
 * Callback that HistoryCursor calls after its position changes to a different value.
 */
package com.fenmeria.easebackup.history;

public interface PositionListener {

    public void onPositionChanged(HistoryCursor cursor, int position);

}
