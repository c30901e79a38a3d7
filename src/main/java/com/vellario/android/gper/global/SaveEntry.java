/*
 * One saved record; saveSn of zero marks a Downloads file.
 */
package com.vellario.android.gper.global;

class SaveEntry {
    int saveSn;
    String fileName;
    String label;
    long savedTime;
}
