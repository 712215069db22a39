/*
 * Pairs a display string with a long time value.
 */
package com.app.android.et.bees.model;

public class RemindData {
    public String display = null;
    public long time;
}
