package com.fenmeria.easebackup.action;

import android.os.Bundle;

/**
 * 用于把任务情况传递给UI
 *
 */
public interface ActionCallback {
	/**
	 * 开始任务回调
	 * @param arguments
	 */
    void onStart(Bundle arguments);

    /**
     * 更新进度回调
     * @param progress
     */
    void onProgress(Progress progress);

    /**
     * 结束任务回调
     * @param result
     */
    void onResult(ActionResult result);
}
