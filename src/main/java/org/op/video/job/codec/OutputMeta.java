/*
 * A plain holder of an enabled flag, which starts false, and four texts, which start empty rather
 * than null. OutputSettings.copyMeta copies all five values, and JobXml writes and reads each one
 * under its own output attribute. None of its setters reports a change to the job.
 */
package org.op.video.job.codec;

/** Meta data written into a video; only when enabled. */
public class OutputMeta {
    private boolean enabled = false;
    private String artist = "";
    private String title = "";
    private String comment = "";
    private String copyright = "";

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }
}
