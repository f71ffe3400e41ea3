/*
 * Collects fields through chained setters and turns them into a CloudResult in build(); the
 * message, which CloudResult's constructor does not take, is applied to the result afterwards.
 */
package com.fenmeria.easebackup.cloud;

import android.content.Context;

import com.fenmeria.easebackup.action.ResultCode;

/**
 * Builder for {@link CloudResult}.
 */
public class CloudResultBuilder {
    Context context;
    ResultCode resultCode;
    int errorCode;
    String message;
    Object data;

    public CloudResultBuilder(Context context) {
        this.context = context;
    }

    public CloudResultBuilder setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    public CloudResultBuilder setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public CloudResultBuilder setMessageRes(int messageRes) {
        // The resource is resolved at once through the stored context, so that context must still
        // be usable when this is called.
        return this.setMessage(context.getString(messageRes));
    }

    public CloudResultBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public CloudResultBuilder setData(Object data) {
        this.data = data;
        return this;
    }

    public CloudResult build() {
        // A builder never given a result code yields INVALID rather than a result with a null
        // code.
        if (resultCode == null) {
            resultCode = ResultCode.INVALID;
        }
        CloudResult result = new CloudResult(resultCode, errorCode, data);
        result.setMessage(message);
        return result;
    }
}
