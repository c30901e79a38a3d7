/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.vellario.android.gper.global;

class EmptyPlaceholder2 {
}
