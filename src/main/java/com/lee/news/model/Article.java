/*
 * Adds an HTML body to the list fields it inherits from BloxContent; the final fields make each
 * instance immutable, and it is Serializable through its parent.
 */
package com.lee.news.model;

/**
 * A feed item with its HTML body.
 */
public class Article extends BloxContent {

    private static final long serialVersionUID = 1L;

    private final String body;

    public Article(String id, String title, String prologue, String imageUrl, String body) {
        super(id, title, prologue, imageUrl);
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
