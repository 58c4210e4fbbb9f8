/*
 * Holds one notification as a serializable bean of eight string fields: the message text, the
 * related item's id and web address, the creating user's id, the notification's own id, its type,
 * its date and a thumbnail address. Each field is public and also has a getter and setter over the
 * same storage, and no value is validated or parsed.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

public class NotificationEntity implements Serializable {

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getCreatedByUserId() {
        return createdByUserId;
    }

    public void setCreatedByUserId(String createdByUserId) {
        this.createdByUserId = createdByUserId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The date is returned exactly as stored; no format is imposed or checked here.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getItemWebUrl() {
        return itemWebUrl;
    }

    public void setItemWebUrl(String itemWebUrl) {
        this.itemWebUrl = itemWebUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String notificationText;
    public String itemId;
    public String createdByUserId;
	public String notificationId;
    public String type;
    /**
     * Null until setDate is called, since no default is assigned.
     */
    public String date;
    public String itemWebUrl;
    public String thumbnailUrl;

}
