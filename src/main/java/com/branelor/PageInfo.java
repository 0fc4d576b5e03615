package com.branelor;

/**
 * PageInfo
 * Identifies one page of the app.
 */
public class PageInfo {

    private final String id;

    public PageInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
