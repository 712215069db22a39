/*
 * Holds display strings for one entry plus an integer fraction field.
 */
package com.app.android.et.bees.model;

public class FindData {
    public String ava = null;
    public String title = null;
    public String type = null;
    public String performer = null;
    public String time = null;
    public int fraction = 0;

}
