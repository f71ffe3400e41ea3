/*
 * Checked exception with no message or fields, declared by deleteEntry.
 */
package com.fenmeria.easebackup.storage;

public class HistoryException extends Exception {}
