package com.fenmeria.easebackup.action;

import com.fenmeria.easebackup.history.BackupRecord2;

public class HistoryActionResult extends ActionResult {
	private BackupRecord2 history;
	private int successCount;
	private int totalCount;
	
	public HistoryActionResult(ResultCode resultCode) {
		super(resultCode);
	}
	
	public void setHistory(BackupRecord2 history) {
		this.history = history;
	}
	
	public BackupRecord2 getHistory() {
		return history;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
