/*
 * Read-only holder for one advertisement; with getters only, every field keeps its default (0 or
 * null) unless filled from outside, and a material_type of 0 matches none of the listed places.
 */
package com.alvara.jiahemachine.bean;

/**
 * One advertisement. material_type tells where it plays (101 screen saver, 102 home banner, 103 pay pop);
 * media_type 2 is a video, anything else an image.
 */
public class AdvertisementBean {
    private int id;
    private String file_url;
    private int material_type;
    private int media_type;
    private String url_photo_url;

    public int getId() {
        return id;
    }

    public String getFile_url() {
        return file_url;
    }

    public int getMaterial_type() {
        return material_type;
    }

    public int getMedia_type() {
        return media_type;
    }

    public String getUrl_photo_url() {
        return url_photo_url;
    }
}
