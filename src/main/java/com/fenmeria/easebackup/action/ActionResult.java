/*
 * Holds the outcome a task hands to ActionCallback.onResult: a fixed ResultCode chosen at
 * construction, plus display fields filled in through setters, usually by ActionResultBuilder.
 */
package com.fenmeria.easebackup.action;

/**
 * 任务结束时的返回结果
 *
 */
public class ActionResult {
	private final ResultCode resultCode;
	private String title;
	private String message;
	/**
	 * The three resource ids stay 0 until set; builders copy their own values here, so 0 also
	 * means the builder never had one.
	 */
	private int iconRes;
	private int actionRes;
	private int hintRes;
	private boolean dismissible = false;
	
	public ActionResult(ResultCode resultCode) {
		this.resultCode = resultCode;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getMessage() {
		return message;
	}
	
	public ResultCode getResultCode() {
		return resultCode;
	}
	
	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
	
	public void setActionRes(int actionRes) {
		this.actionRes = actionRes;
	}
	
	public void setHintRes(int hintRes) {
		this.hintRes = hintRes;
	}
	
	public void setDismissible(boolean dismissible) {
		this.dismissible = dismissible;
	}
	
	public boolean isDismissible() {
		return this.dismissible;
	}

	/**
	 * True when there is a message to show in full (the Details button of the task row).
	 */
	public boolean hasDetails() {
		// An empty string counts as no details, the same as null.
		return message != null && message.length() > 0;
	}
}
