/*
 * An immutable value that AppPreferences stores and GridAdapter shows. getTitle returns the server
 * id and getPath the url; readStatus is saved under "new_image".
 */
package com.lorbedor.app.deepdream.model;

/**
 * One processed image of the user: its id on the server, its url and whether it is new.
 */
public class Item {

    private final String id;
    private final String url;
    private final boolean readStatus;

    public Item(String id, String url, boolean readStatus) {
        this.id = id;
        this.url = url;
        this.readStatus = readStatus;
    }

    public String getPath() {
        return url;
    }

    public String getTitle() {
        return id;
    }

    public boolean getReadStatus() {
        return readStatus;
    }
}
