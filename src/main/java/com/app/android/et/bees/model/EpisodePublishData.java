/*
 * Holds one episode's number i and its time, copied from the server reply in FragmentWatch.
 */
package com.app.android.et.bees.model;

public class EpisodePublishData {
    public int i = 0;
    public long time = 0;
}
