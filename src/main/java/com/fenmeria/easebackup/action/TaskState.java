/*
 * Lifecycle stages of a task, declared as pending, running, finished.
 */
package com.fenmeria.easebackup.action;

public enum TaskState {
	PENDING,
	RUNNING,
	FINISHED;
}
