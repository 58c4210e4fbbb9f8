/*
 * Holds one cart row's id, type, name, cart JSON, image url, mrp, discount and subtotal as
 * strings, each stored and returned without checks or derivation.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable row of the shopping cart. subTotal is stored as given (the item's price), like the
 * mrp and discount, as a string; itemJsonObject is the item's cart JSON as a string.
 */
public class ShoppingCartOrderEntity implements Serializable {
    /**
     * Changing this value makes cart rows serialized earlier fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private String itemId;
    private String itemType;
    private String itemName;
    /**
     * A string rather than a parsed object, so malformed JSON is stored without error and fails
     * only where it is parsed.
     */
    private String itemJsonObject;
    private String imageSrc;
    private String mrp;
    private String discount;
    /**
     * The class has no quantity field and nothing here computes this value; a total over rows has
     * to parse each string, since "99" + "1" concatenates to "991".
     */
    private String subTotal;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemJsonObject() {
        return itemJsonObject;
    }

    public void setItemJsonObject(String itemJsonObject) {
        this.itemJsonObject = itemJsonObject;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }
}
