/*
 * Declares a package-private class with no fields, methods or constructors.
 */
package com.vellario.android.gper.global;

class EmptyPlaceholder {
}
