package com.app.android.et.bees.model;

public class SsData {
    /**
     * Holds a status, an id and a title.
     */
    public int s = 0;
    public int id = 0;
    public String title = null;

}
