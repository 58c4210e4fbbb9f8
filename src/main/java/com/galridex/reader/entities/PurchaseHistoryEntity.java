/*
 * Holds one transaction's ids, payment mode, amount, date and item summary as strings, plus an
 * optional promo code and discount and a list of item entities. Setters store their arguments
 * unchanged with no checks.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable purchase transaction. promoDiscount is a Double that stays null when the record has
 * none; purchasedItemsList stays null for a transaction without items.
 */
public class PurchaseHistoryEntity implements Serializable {
    /**
     * Changing this value makes transactions serialized under the old value fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private String transactionId;
    private String orderId;
    private String paymentMode;
    /**
     * A string, so totals across transactions need parsing; "10" + "5" concatenates to "105".
     */
    private String amount;
    private String date;
    private String items;
    private String promoCode;
    /**
     * Boxed so that "none" differs from zero; assigning a null result of getPromoDiscount to a
     * double, as in double d = getPromoDiscount(), throws NullPointerException.
     */
    private Double promoDiscount;
    /**
     * Serialized together with every PurchaseItemEntity it holds; the getter returns this same
     * list, so changes made through it affect the transaction.
     */
    private ArrayList<PurchaseItemEntity> purchasedItemsList;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public Double getPromoDiscount() {
        return promoDiscount;
    }

    public void setPromoDiscount(Double promoDiscount) {
        this.promoDiscount = promoDiscount;
    }

    public ArrayList<PurchaseItemEntity> getPurchasedItemsList() {
        return purchasedItemsList;
    }

    public void setPurchasedItemsList(ArrayList<PurchaseItemEntity> purchasedItemsList) {
        this.purchasedItemsList = purchasedItemsList;
    }
}
