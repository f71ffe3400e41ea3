/*
 * Redeclares ActionTask's execute as abstract, so each subclass must supply it.
 */
package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;

public abstract class BundleAction extends ActionTask {
	
	@Override
	protected abstract ActionResult execute(Context context, Bundle arguments);
}
