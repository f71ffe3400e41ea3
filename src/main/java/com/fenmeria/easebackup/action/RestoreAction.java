package com.fenmeria.easebackup.action;

/**
 * Base of the restore tasks. Each reads its backup files from the arguments that
 * RestoreIntent.buildRestoreAction puts on it.
 */
public abstract class RestoreAction extends BundleAction {
}
