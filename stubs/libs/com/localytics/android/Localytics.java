/*
 * Stand-in for the Localytics analytics SDK (com.localytics.android), which no registry serves.
 * Analytics is a hosted service and is not rebuilt here: every call is accepted and sends nothing.
 * Only the members the app calls are present.
 */
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

public final class Localytics {

    public enum ProfileScope {
        ORGANIZATION
    }

    private Localytics() {
    }

    public static void autoIntegrate(Application application) {
    }

    public static void tagScreen(String screen) {
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
    }

    public static void tagSearched(String type, String query, long resultCount, Map<String, String> attributes) {
    }

    public static void tagContentViewed(String name, String id, String type, Map<String, String> attributes) {
    }

    public static void tagAddedToCart(String name, String id, String type, long price, Map<String, String> attributes) {
    }

    public static void tagStartedCheckout(long totalPrice, long itemCount, Map<String, String> attributes) {
    }

    public static void tagCompletedCheckout(long totalPrice, long itemCount, Map<String, String> attributes) {
    }

    public static void tagPurchased(String name, String id, String type, long price, Map<String, String> attributes) {
    }

    public static void setCustomerId(String customerId) {
    }

    public static void setCustomerEmail(String email) {
    }

    public static void setCustomDimension(int dimension, String value) {
    }

    public static void setProfileAttribute(String attribute, String value, ProfileScope scope) {
    }

    public static void setPushRegistrationId(String registrationId) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    /**
     * Unlike the Localytics SDK, which builds and shows a notification from a Localytics push's
     * extras, this stub shows nothing, so such a push never reaches the user.
     */
    public static void handlePushNotificationReceived(Bundle extras) {
    }
}
