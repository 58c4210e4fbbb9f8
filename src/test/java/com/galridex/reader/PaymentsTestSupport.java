package com.galridex.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ListView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.RazorPayActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;
import com.razorpay.Checkout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import readerbackend.ReaderBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The payments area's part of the host: the store items the tests put in the cart, a payment
 * page that a WebView would run (its forms, then its calls of the app's JavaScript bridge), and
 * Razorpay's checkout screen. The pages come from the backend stand-in and, like it, never pay.
 */
public final class PaymentsTestSupport {

    /** A seeded user with a phone and an empty library (an institute's student, by email). */
    public static final String CENTRE_EMAIL = "centre.student@reader.example";
    public static final String CENTRE_PASSWORD = "secret3";
    public static final String CENTRE_ID = "5c3a1f0e2b7d4e0011a1f101";
    public static final String COURSE = "5c3a1f0e2b7d4e0011b0c001";
    public static final String VIDEO = "5c3a1f0e2b7d4e0011b0e001";

    private static final Pattern FORM = Pattern.compile("<form[^>]*action='([^']*)'[^>]*method='([^']*)'");
    private static final Pattern INPUT = Pattern.compile("<input name='([^']*)' type='hidden' value='([^']*)'");
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\(('([^']*)')?\\)");

    private PaymentsTestSupport() {
    }

    /** A catalogue item, parsed by the app as the store screens parse the store's item documents. */
    public static BookEntity storeItem(String type, String id) throws Exception {
        JSONObject kinds = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("reader.backend.data"), "catalogue.json")), StandardCharsets.UTF_8));
        for (Iterator<String> kind = kinds.keys(); kind.hasNext(); ) {
            JSONArray items = kinds.optJSONArray(kind.next());
            for (int i = 0; items != null && i < items.length(); i++) {
                if (items.getJSONObject(i).getString("_id").equals(id)) {
                    return Utility.parseProductResponse(items.getJSONObject(i), type);
                }
            }
        }
        throw new AssertionError("no item " + id);
    }

    /** The app's cart code adds the item on this screen; a paid item opens the cart dialog. */
    public static ShoppingCartFragment addToCart(FragmentActivity screen, String type, String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShoppingCartUtil.addProductToCart(storeItem(type, id), screen, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ShoppingCartFragment.getInstance();
    }

    /** From the home screen, the course and the video in the cart and the cart's Checkout: the billing screen. */
    public static BillingDetailsActivity billingForCart() throws Exception {
        FragmentActivity home = (FragmentActivity) TestSupport.launch(TestSupport.startApp());
        addToCart(home, Utility.ITEM_TYPE_COURSES, COURSE).getView().findViewById(R.id.btn_continue_shopping).performClick();
        addToCart(home, Utility.ITEM_TYPE_VIDEO, VIDEO).getView().findViewById(R.id.btn_checkout).performClick();
        return (BillingDetailsActivity) TestSupport.launch(TestSupport.nextStartedActivity());
    }

    /** A user with an empty library pays for the course and the video through this gateway of the org: its screen. */
    public static Activity gateway(String name) throws Exception {
        ReaderBackend.setOrgField("paymentGateway", JSONObject.quote(name));
        TestSupport.logIn(CENTRE_EMAIL, CENTRE_PASSWORD);
        return proceedToPay(billingForCart());
    }

    /** The billing screen's Proceed: the gateway's screen. */
    public static Activity proceedToPay(BillingDetailsActivity billing) throws Exception {
        billing.findViewById(R.id.paymentButton).performClick();
        return TestSupport.launch(TestSupport.nextStartedActivity());
    }

    /** The student's home screen, its Profile section from the drawer, and this entry's screen. */
    public static Activity fromProfile(int entry) throws Exception {
        TestSupport.logInAsStudent();
        final Activity home = TestSupport.launch(TestSupport.startApp());
        TestSupport.openSection(home, "Profile");
        TestSupport.waitUntil(() -> home.findViewById(entry) != null);
        home.findViewById(entry).performClick();
        return TestSupport.launch(TestSupport.nextStartedActivity());
    }

    /** Taps the item with this title in the popup menu shown last. */
    public static void clickPopupItem(String title) {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView list = listIn(WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]));
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).equals(title)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Runs the page the app loaded into the WebView as the browser would: each self-submitting
     * form is sent to its host, and the calls of the app's JavaScript bridges in the last page's
     * script are made.
     */
    public static void playPage(WebView webView) throws Exception {
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        for (Matcher form = FORM.matcher(html); form.find(); form = FORM.matcher(html)) {
            StringBuilder fields = new StringBuilder();
            for (Matcher input = INPUT.matcher(html); input.find(); ) {
                fields.append(fields.length() > 0 ? "&" : "").append(URLEncoder.encode(input.group(1), "UTF-8"))
                        .append('=').append(URLEncoder.encode(input.group(2), "UTF-8"));
            }
            html = fetch(form.group(1), form.group(2), fields.toString());
        }
        for (Matcher call = CALL.matcher(html.substring(Math.max(0, html.indexOf("<script")))); call.find(); ) {
            Object bridge = shadowOf(webView).getJavascriptInterface(call.group(1));
            for (Method method : bridge.getClass().getMethods()) {
                if (method.getName().equals(call.group(2))) {
                    method.invoke(bridge, call.group(4) == null ? new Object[0] : new Object[] {call.group(4)});
                }
            }
        }
    }

    private static String fetch(String url, String method, String fields) throws Exception {
        boolean get = method.equalsIgnoreCase("GET");
        HttpsURLConnection page = (HttpsURLConnection) new URL(get ? url + "?" + fields : url).openConnection();
        page.setRequestMethod(method.toUpperCase());
        if (!get) {
            page.setDoOutput(true);
            try (OutputStream out = page.getOutputStream()) {
                out.write(fields.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = page.getResponseCode() < 400 ? page.getInputStream() : page.getErrorStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Razorpay's checkout screen, which the served Checkout started: its intent, with the app's options. */
    public static Intent razorpayCheckout() throws Exception {
        Intent checkout = TestSupport.nextStartedActivity();
        if (!checkout.getComponent().getClassName().equals("com.razorpay.CheckoutActivity")) {
            throw new AssertionError("not Razorpay's checkout: " + checkout);
        }
        return checkout;
    }

    /**
     * The test pays: the order on Razorpay's screen is marked paid at the stand-in, and Checkout
     * hands the captured payment's id to the app. Returns the order id.
     */
    public static String payOnRazorpay(RazorPayActivity razorpay) throws Exception {
        String orderId = new JSONObject(razorpayCheckout().getStringExtra("OPTIONS")).getJSONObject("notes").getString("orderId");
        razorpay.onPaymentSuccess(ReaderBackend.markPaid(orderId));
        return orderId;
    }

    /**
     * Razorpay's screen answers as the stand-in's gateways do: the user leaves it, nothing was
     * paid. Checkout hands that answer to the activity's onPaymentError, as it does on a device
     * (its own result handling starts the SDK's device analytics, which do not load here).
     */
    public static void leaveRazorpayUnpaid(RazorPayActivity razorpay) throws Exception {
        razorpayCheckout();
        razorpay.onPaymentError(Checkout.PAYMENT_CANCELED, "{\"error\":{\"description\":\"No payment was made.\"}}");
    }
}
