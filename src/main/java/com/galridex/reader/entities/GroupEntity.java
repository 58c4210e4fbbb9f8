package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable discussion group (circle) with its id, name and whether it is the active one.
 */
public class GroupEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String groupId;
    private String groupName;
    private boolean isActive;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
}
