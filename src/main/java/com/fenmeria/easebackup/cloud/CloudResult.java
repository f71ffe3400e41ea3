/*
 * Carries the outcome of a cloud request: the ResultCode inherited from ActionResult, plus a
 * provider-neutral error code and a payload. CloudResultBuilder assembles it; DriveDownloadTask,
 * for example, sets an ERROR_* code on each failure and a DownloadResult as data on success.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.action.ActionResult;
import com.fenmeria.easebackup.action.ResultCode;

/**
 * The result of a cloud request or task: an error code (one of the constants below) and the data
 * it yields (an account, a CloudItem, a DownloadResult).
 */
public class CloudResult extends ActionResult {
    public static final int ERROR_NETWORK = 0xFFFF01;
    public static final int ERROR_FILE_TOO_LARGE = 0xFFFF02;
    public static final int ERROR_REMOTE_FULL = 0xFFFF04;
    public static final int ERROR_PARSE = 0xFFFF05;
    public static final int ERROR_UNLINKED = 0xFFFF07;
    public static final int ERROR_AUTH = 0xFFFF08;
    public static final int ERROR_FORBIDDEN = 0xFFFF09;
    public static final int ERROR_NOT_FOUND = 0xFFFF0A;
    public static final int ERROR_SERVER_UNAVAILABLE = 0xFFFF0B;
    public static final int ERROR_LOCAL_FILE_MISSING = 0xFFFF0C;
    public static final int ERROR_NOT_ACCEPTABLE = 0xFFFF0E;
    public static final int ERROR_LOCAL_STORAGE_FULL = 0xFFFF0F;
    public static final int ERROR_LOCAL_IO = 0xFFFF10;
    public static final int ERROR_ILLEGAL_FILE_TYPE = 0xFFFF13;
    public static final int ERROR_UNKNOWN = 0xFFFFFF;

    /**
     * Zero when the builder was never given a code, which matches none of the ERROR_* constants.
     */
    private final int errorCode;
    /**
     * Untyped, so callers cast it to what the request yields, such as a DownloadResult from a
     * download; null unless the builder's setData was called.
     */
    private final Object data;

    public CloudResult(ResultCode resultCode, int errorCode, Object data) {
        super(resultCode);
        this.errorCode = errorCode;
        this.data = data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getData() {
        return data;
    }
}
