/*
 * Stand-in for the order object of Paytm's PG SDK (com.paytm.pgsdk), which no registry serves.
 * Billing is not rebuilt: this only holds the order's request parameters. The stand-in service
 * that takes it never makes a payment and reports every transaction as not paid.
 */
package com.paytm.pgsdk;

import java.util.HashMap;
import java.util.Map;

public class PaytmOrder {

    /** A copy of the parameters the app put in the order (MID, ORDER_ID, TXN_AMOUNT, ...); not sent anywhere. */
    final Map<String, String> requestParams;

    public PaytmOrder(Map<String, String> requestParams) {
        this.requestParams = new HashMap<String, String>(requestParams);
    }
}
