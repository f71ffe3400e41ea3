package com.fenmeria.easebackup.storage;

/**
 * Cache key of an app icon: the app's package name.
 */
public final class AppIconKey {

    final String packageName;

    AppIconKey(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppIconKey && packageName.equals(((AppIconKey) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

}
