/*
 * Holds a selected index into one HistoryList and tells an optional PositionListener when that
 * index changes. It starts at 0 without looking at the list, so on an empty list getCurrentRecord
 * returns the null that HistoryList.getRecord gives.
 */
package com.fenmeria.easebackup.history;

public class HistoryCursor {

    private HistoryList list;

    private int position;

    private PositionListener listener;

    public HistoryCursor(HistoryList list) {
        this.list = list;
        this.position = 0;
    }

    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    public void setPosition(int position) {
        // Bounds are checked against the current record count, so on an empty list every position
        // throws.
        if (position < 0 || position >= list.getRecordCount()) {
            throw new IndexOutOfBoundsException();
        }
        // Setting the position it already holds does nothing and fires no callback.
        if (this.position != position) {
            this.position = position;
            if (listener != null) {
                listener.onPositionChanged(this, this.position);
            }
        }
    }

    public int getPosition() {
        return position;
    }

    public HistoryRecord getCurrentRecord() {
        return list.getRecord(position);
    }

    public HistoryList getList() {
        return list;
    }

    @Override
    public String toString() {
        return list != null ? list.getLabel(null) : "";
    }
}
