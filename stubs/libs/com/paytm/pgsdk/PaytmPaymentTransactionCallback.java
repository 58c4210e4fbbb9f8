/*
 * Stand-in for the transaction callback of Paytm's PG SDK (com.paytm.pgsdk), which no registry
 * serves. Billing is not rebuilt: the stand-in service (PaytmPGService) never makes a payment and
 * answers every transaction through onTransactionResponse as not paid.
 */
package com.paytm.pgsdk;

import android.os.Bundle;

/**
 * The outcomes the payment screen reports back to the app, one method each.
 */
public interface PaytmPaymentTransactionCallback {

    /** The transaction ended; the Bundle holds the gateway's reply fields (RESPCODE, RESPMSG). */
    void onTransactionResponse(Bundle inResponse);

    void networkNotAvailable();

    void clientAuthenticationFailed(String inErrorMessage);

    void someUIErrorOccurred(String inErrorMessage);

    void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl);

    /** The user left the payment screen with the Back key. */
    void onBackPressedCancelTransaction();

    void onTransactionCancel(String inErrorMessage, Bundle inResponse);
}
