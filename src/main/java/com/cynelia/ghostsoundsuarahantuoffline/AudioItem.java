package com.cynelia.ghostsoundsuarahantuoffline;

/**
 * One track of a playlist: its title, the path or URI of its file, a description and its type.
 */
public class AudioItem {

    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }

    @Override
    public String toString() {
        // simple_list_item_1 in AudioActivity shows this text as the list row.
        return title;
    }
}
