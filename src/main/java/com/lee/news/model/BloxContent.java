/*
 * Immutable holder for the four fields a list row shows: id, title, prologue and image URL. Any of
 * them may be null, since the constructor does no checks.
 */
package com.lee.news.model;

import java.io.Serializable;

/**
 * One feed item as shown in lists and pagers.
 */
public class BloxContent implements Serializable {

    /**
     * A fixed serial version, so serialized instances stay compatible while the fields are
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String title;
    private final String prologue;
    private final String imageUrl;

    public BloxContent(String id, String title, String prologue, String imageUrl) {
        this.id = id;
        this.title = title;
        this.prologue = prologue;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrologue() {
        return prologue;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
