package com.fenmeria.easebackup.action;

import android.content.Context;

/**
 * Builder for creating {@link HistoryActionResult}.
 *
 */
public class HistoryActionResultBuilder {
	String title;
	String message;
	ResultCode resultCode;
	com.fenmeria.easebackup.history.HistoryRecord history;
	int iconRes;
	int actionRes;
	int hintRes;
	Context context;
	public HistoryActionResultBuilder(Context context) {    
		this.context = context;
	}
	
	/**
	 * 设置标题
	 * @param titleRes
	 * @return
	 */
	public HistoryActionResultBuilder setTitleRes(int titleRes) {
		return this.setTitle(context.getString(titleRes));
	}
	
	/**
	 * 设置标题
	 * @param title
	 * @return
	 */
	public HistoryActionResultBuilder setTitle(String title) {
		this.title = title;
		return this;
	}
	
	/**
	 * 设置提示信息
	 * @param messageRes
	 * @return
	 */
	public HistoryActionResultBuilder setMessageRes(int messageRes) {
		return this.setMessage(context.getString(messageRes));
	}
	
	/**
	 * 设置提示信息
	 * @param message
	 * @return
	 */
	public HistoryActionResultBuilder setMessage(String message) {
		this.message = message;
		return this;
	}
	
	/**
	 * 设置返回码
	 * @param resultCode
	 * @return
	 */
	public HistoryActionResultBuilder setResultCode(ResultCode resultCode) {
		this.resultCode = resultCode;
		return this;
	}
	
	/**
	 * 设置提示图片
	 * @param hintRes
	 * @return
	 */
	public HistoryActionResultBuilder setHintRes(int hintRes) {
		this.hintRes = hintRes;
		return this;
	}
	
	/**
	 * 设置图标
	 * @param iconRes
	 * @return
	 */
	public HistoryActionResultBuilder setIconRes(int iconRes) {
		this.iconRes = iconRes;
		return this;
	}
	
	/**
	 * 设置图标说明
	 * @param actionRes
	 * @return
	 */
	public HistoryActionResultBuilder setActionRes(int actionRes) {
		this.actionRes = actionRes;
		return this;
	}
	
	/**
	 * 设置历史记录
	 * @param history
	 * @return
	 */
	public HistoryActionResultBuilder setHistory(com.fenmeria.easebackup.history.HistoryRecord history) {
		this.history = history;
		return this;
	}

	/**
	 * 创建ActionResult
	 * @return
	 */
	public ActionResult build() {
		if (resultCode == null) {
			resultCode = ResultCode.INVALID;
		}
		HistoryActionResult result = new HistoryActionResult(resultCode);
		result.setHistory(history);
		result.setTitle(title);
		result.setMessage(message);
		result.setHintRes(hintRes);
		result.setActionRes(actionRes);
		result.setIconRes(iconRes);
		return result;
	}
}
