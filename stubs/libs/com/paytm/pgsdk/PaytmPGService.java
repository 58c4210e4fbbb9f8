/*
 * Stand-in for the payment service of Paytm's PG SDK (com.paytm.pgsdk), which no registry serves.
 * Billing is not rebuilt: this service opens no payment page, charges nothing and NEVER reports a
 * payment as made. startPaymentTransaction answers every transaction, on the main thread, through
 * the callback's onTransactionResponse with a reply that is not a success (RESPCODE "0", never
 * "01"), so the app takes its not-paid path.
 */
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PaytmPGService {

    /** RESPCODE of the stand-in's reply: anything but the gateway's success code. */
    static final String NOT_PAID_RESPCODE = "0";
    static final String NOT_PAID_RESPMSG = "Paytm payments are not available in this build. No payment was made.";

    private PaytmOrder order;

    private PaytmPGService() {
    }

    /** A service for the gateway's test environment (the stand-in has only one behaviour). */
    public static PaytmPGService getStagingService() {
        return new PaytmPGService();
    }

    /** A service for the gateway's live environment (the stand-in has only one behaviour). */
    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    /**
     * Keeps the order for the next transaction. The app passes null as the second argument; the
     * stand-in does not use it.
     */
    public synchronized void initialize(PaytmOrder order, Object unused) {
        this.order = order;
    }

    /**
     * Starts the transaction of the order given to initialize. The stand-in makes no payment: it
     * posts to the main thread a reply saying the transaction was not completed and hands it to
     * callback.onTransactionResponse. The two flags are accepted and not used.
     */
    public synchronized void startPaymentTransaction(Context context, boolean flag1, boolean flag2,
                                                     final PaytmPaymentTransactionCallback callback) {
        final Bundle response = new Bundle();
        response.putString("RESPCODE", NOT_PAID_RESPCODE);
        response.putString("RESPMSG", NOT_PAID_RESPMSG);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTransactionResponse(response);
            }
        });
    }
}
