/*
 * Carries task progress for onProgress: mode 1 shows a percentage over a default max of 100, mode
 * 2 shows current and max values; setters chain so one instance can be updated and republished.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;

import com.fenmeria.easebackup.R;

/**
 * 任务进度
 *
 */
public class Progress {
	private int progress;
	private int max;
	private String message;
	private int mode = 2;
	private Object data;

	public Progress(int mode) {
		if(mode != 1 && mode != 2) {
			throw new IllegalArgumentException();
		}
		this.mode = mode;
		if(this.mode == 1) {
			max = 100;
		}
	}
	
	public int getProgress() {
		return progress;
	}
	
	public int getMax() {
		return max;
	}
	
	public String getMessage() {
		return message;
	}

	/**
	 * 得到自定义数据
	 * @return
	 */
	public Object getData() {
		return data;
	}

	/**
	 * 设置自定义数据
	 * @param data
	 */
	public Progress setData(Object data) {
		this.data = data;
		return this;
	}
	
	public Progress setProgress(int progress) {		
		this.progress = progress;
		return this;
	}
	
	public Progress incrementProgress(int progress) {
		this.setProgress(this.progress + progress);
		return this;
	}
	
	/**
	 * A negative max becomes 0, and lowering max clips progress down to it; setProgress and
	 * incrementProgress store values without such a check.
	 */
	public Progress setMax(int max) {
		if(max < 0) {
			max = 0;
		}
		if(max == this.max) {
			return this;
		}
		
		this.max = max;
		
		if(this.progress > max) {
			this.progress = max;
		}
		return this;
	}
	
	public Progress setMessage(String message) {
		this.message = message;
		return this;
	}
	
	public String getDisplayText(Context context) {
		// 模式1显示百分比，模式2显示当前值和最大值
		if(mode == 1) {
			// With progress 37 and max 50 this gives 100*37/50 = 74; a max of 0 shows 100.
			int percentage = 100;
			if(max > 0) {
				percentage = 100 * progress / max;
			}
			return context.getString(R.string.progress_format, percentage);
		} else {
			return context.getString(R.string.detail_progress_format, progress, max);
		}
	}
}
