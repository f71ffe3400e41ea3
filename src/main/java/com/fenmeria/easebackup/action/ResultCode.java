/*
 * Task outcome kinds; builders fall back to INVALID when none is set.
 */
package com.fenmeria.easebackup.action;

/**
 * 返回状态码
 *
 */
public enum ResultCode {
	INVALID,
	FINISHED,
	CANCELLED,
	EXCEPTION_OCCURRED;
}
