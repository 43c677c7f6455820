package com.dalredor.happyasmaramp3offlinefullalbum;

/**
 * One track of a playlist: the file that holds its media, its title, its description and its type.
 */
public class AudioItem {

    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
