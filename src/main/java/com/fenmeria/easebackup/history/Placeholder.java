/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.fenmeria.easebackup.history;

class Placeholder {

}
