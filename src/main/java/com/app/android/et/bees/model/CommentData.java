/*
 * Holds one comment: author id, nick, avatar, text, vote count and creation time; RData keeps a
 * list of these in hcsList.
 */
package com.app.android.et.bees.model;

public class CommentData {
    public String _id = null;
    public String uid = null;
    public String nick = null;
    public String ava = null;
    public String content = null;
    public int vote_cnt = 0;
    public long create_at = 0;

}
