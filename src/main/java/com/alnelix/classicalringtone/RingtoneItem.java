/*
 * Holds one ringtone list entry: a name, a path, an id, a resource id and a selection flag. Only
 * the selection flag can change after construction, through setSelected.
 */
package com.alnelix.classicalringtone;

import android.widget.ImageButton;

/**
 * DATA ITEM DEFINE
 */
public class RingtoneItem {
    public RingtoneItem(String name, String path, int id, int resourceId, boolean selected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.resourceId = resourceId;
        this.playButton = null;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public int getId() {
        return id;
    }

    private int id;
    private int resourceId;
    private String name;
    private String path;

    private ImageButton playButton;
    private boolean selected;

    public int getResourceId() {
        return resourceId;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
