/*
 * Single-method test of whether a given name matches.
 */
package com.fenmeria.easebackup.storage;

public interface NameMatcher {

    public boolean matches(String name);

}
