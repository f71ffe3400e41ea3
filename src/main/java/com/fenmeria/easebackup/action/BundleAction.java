package com.fenmeria.easebackup.action;

import android.content.Context;
import android.os.Bundle;

public abstract class BundleAction extends ActionTask {
	
	@Override
	protected ActionResult run(Context context, Bundle arguments) {
		return execute(context, arguments);
	}
	
	protected abstract ActionResult execute(Context context, Bundle arguments);
}
