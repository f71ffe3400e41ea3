package com.fenmeria.easebackup;

/**
 * The styleables the screens read from the app's theme.
 */
public final class ThemeStyleables {

    /** Index 4 is the pager's tab text colour, 5 its tab indicator colour. */
    public static final int[] CustomTheme = R.styleable.CustomTheme;

    private ThemeStyleables() {
    }
}
