package com.lee.news.model;

import java.io.Serializable;

/**
 * One feed item as shown in lists and pagers.
 */
public class BloxContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String type;
    private final String title;
    private final String url;
    private final long starttime;
    private final String prologue;
    private final String imageUrl;

    public BloxContent(String id, String type, String title, String url, long starttime,
            String prologue, String imageUrl) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.url = url;
        this.starttime = starttime;
        this.prologue = prologue;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Publication time in seconds since the epoch.
     */
    public long getStarttime() {
        return starttime;
    }

    public String getPrologue() {
        return prologue;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
