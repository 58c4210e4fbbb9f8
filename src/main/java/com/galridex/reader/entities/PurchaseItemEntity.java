/*
 * Holds one purchased item's ids, title, type, quantity, prices and product id as strings and its
 * discount as a Double, with each accessor passing its value through unchanged.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable item of a purchase transaction. Price, mrp and quantity are strings, while discount is
 * a Double that stays null until it is set. eid is set only for items that have one.
 */
public class PurchaseItemEntity implements Serializable {
    /**
     * Changing this value makes items serialized under the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String eid;
    private String title;
    private String type;
    /**
     * Quantity is text, so a line total needs parsing: "2" and "150" give 2 × 150 = 300 only once
     * both are parsed, and a non-numeric string throws NumberFormatException.
     */
    private String quantity;
    private String price;
    private String mrp;
    private String pubProductId;
    private Double discount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getPubProductId() {
        return pubProductId;
    }

    public void setPubProductId(String pubProductId) {
        this.pubProductId = pubProductId;
    }

    public Double getDiscount() {
        return discount;
    }

    /**
     * Accepts null, so getDiscount has to be checked for null before unboxing, or a
     * NullPointerException follows.
     */
    public void setDiscount(Double discount) {
        this.discount = discount;
    }
}
