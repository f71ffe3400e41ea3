/*
 * Collects result fields with chained setters and turns them into a new ActionResult on each
 * build; the Context is needed only to turn string resource ids into text.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;

/**
 * Builder for creating {@link ActionResult}.
 *
 */
public class ActionResultBuilder {
    String title;
    String message;
    ResultCode resultCode;
    int iconRes;
    int actionRes;
    int hintRes;
    /**
     * Copied to the result unchanged; false unless set.
     */
    boolean dismissible = false;

    /**
     * Used only by setTitleRes and setMessageRes, so a builder fed plain strings needs it for
     * nothing, but a null Context fails on the first call to either of those.
     */
    Context context;

    public ActionResultBuilder(Context context) {
        this.context = context;
    }

    /**
     * 设置标题
     * 
     * @param titleRes
     * @return
     */
    public ActionResultBuilder setTitleRes(int titleRes) {
        // The resource is resolved at once, so whichever of setTitleRes or setTitle is called last
        // wins.
        return this.setTitle(context.getString(titleRes));
    }

    /**
     * 设置标题
     * 
     * @param title
     * @return
     */
    public ActionResultBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * 设置提示信息
     * 
     * @param messageRes
     * @return
     */
    public ActionResultBuilder setMessageRes(int messageRes) {
        return this.setMessage(context.getString(messageRes));
    }

    /**
     * 设置提示信息
     * 
     * @param message
     * @return
     */
    public ActionResultBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * 设置返回码
     * 
     * @param resultCode
     * @return
     */
    public ActionResultBuilder setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    /**
     * 设置图标
     * 
     * @param iconRes
     * @return
     */
    public ActionResultBuilder setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public ActionResultBuilder setActionRes(int actionRes) {
        this.actionRes = actionRes;
        return this;
    }

    public ActionResultBuilder setHintRes(int hintRes) {
        this.hintRes = hintRes;
        return this;
    }

    public ActionResultBuilder setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    public ActionResult build() {
        // With no code set the result is INVALID rather than a null code; this writes back into
        // the builder, so later build calls also yield INVALID until setResultCode is called.
        if (resultCode == null) {
            resultCode = ResultCode.INVALID;
        }
        ActionResult result = new ActionResult(resultCode);
        result.setTitle(title);
        result.setMessage(message);
        result.setIconRes(iconRes);
        result.setActionRes(actionRes);
        result.setHintRes(hintRes);
        result.setDismissible(dismissible);
        return result;
    }
}
