/*
 * Holds url, title, time and update strings with their display labels.
 */
package com.app.android.et.bees.model;

public class WatchData {
    public String url = null;
    public String title = null;
    public String time = null;
    public String update = null;
    public String timeDisplay = null;
    public String updateDisplay = null;
}
