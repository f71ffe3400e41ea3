/*
 * Extends ActionResult with the history record a backup produced, plus success and total counts
 * that stay 0 until set.
 */
package com.fenmeria.easebackup.action;

import com.fenmeria.easebackup.history.HistoryRecord;

public class HistoryActionResult extends ActionResult {
	/**
	 * Null unless the builder was given one.
	 */
	private HistoryRecord history;
	private int successCount;
	private int totalCount;
	
	public HistoryActionResult(ResultCode resultCode) {
		super(resultCode);
	}
	
	public void setHistory(HistoryRecord history) {
		this.history = history;
	}
	
	public HistoryRecord getHistory() {
		return history;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
