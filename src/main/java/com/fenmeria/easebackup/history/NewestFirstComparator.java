/*
 * Orders history records by date, newest first.
 */
package com.fenmeria.easebackup.history;

import java.util.Comparator;
import java.util.Date;

class NewestFirstComparator implements Comparator<HistoryRecord> {

    @Override
    public int compare(HistoryRecord lhs, HistoryRecord rhs) {
        return compareDates(lhs, rhs);
    }

    public int compareDates(HistoryRecord lhs, HistoryRecord rhs) {
        Date leftDate = lhs.getDate();
        Date rightDate = rhs.getDate();
        // Negating compareTo puts a later Date before an earlier one. A null date counts as
        // smaller than any date, so undated records sort first.
        return leftDate == null ? (rightDate == null ? 0 : -1)
                : rightDate == null ? 1 : -leftDate.compareTo(rightDate);
    }

}
