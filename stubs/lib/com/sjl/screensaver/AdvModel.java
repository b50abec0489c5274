// Stand-in for the com.sjl.screensaver library, written from its callers in this app.
package com.sjl.screensaver;

import android.net.Uri;

/**
 * One carousel item: an image (type 0, from a URL or a drawable resource) or a video (type 1,
 * from a Uri). durationMs is the image's own play time, used when the view has no image interval.
 */
public class AdvModel {
    static final int TYPE_IMAGE = 0;
    static final int TYPE_VIDEO = 1;

    private final int type;
    private final int drawableRes;
    private final String imageUrl;
    private final Uri videoUri;
    private final int durationMs;
    private final String extra;
    private final int playId;

    public AdvModel(int type, int drawableRes, int durationMs) {
        this(type, drawableRes, null, null, durationMs, null, 0);
    }

    public AdvModel(int type, Uri video, int durationMs, String extra, int playId) {
        this(type, 0, null, video, durationMs, extra, playId);
    }

    public AdvModel(int type, String imageUrl, int durationMs, String extra, int playId) {
        this(type, 0, imageUrl, null, durationMs, extra, playId);
    }

    private AdvModel(int type, int drawableRes, String imageUrl, Uri videoUri, int durationMs,
                     String extra, int playId) {
        this.type = type;
        this.drawableRes = drawableRes;
        this.imageUrl = imageUrl;
        this.videoUri = videoUri;
        this.durationMs = durationMs;
        this.extra = extra;
        this.playId = playId;
    }

    /** 0 image, 1 video. */
    public int getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }

    public int getPlayId() {
        return playId;
    }

    int getDrawableRes() {
        return drawableRes;
    }

    String getImageUrl() {
        return imageUrl;
    }

    Uri getVideoUri() {
        return videoUri;
    }

    int getDurationMs() {
        return durationMs;
    }

    /** Played as a video only when it is typed as one and has something to play. */
    boolean isVideo() {
        return type == TYPE_VIDEO && videoUri != null;
    }
}
