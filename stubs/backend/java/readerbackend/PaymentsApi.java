/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): the cart and payments area. Promo codes, access codes and past
 * transactions are seeded from data/payments.json; pre-transactions and orders live in memory.
 * It also serves the PayU pages (learn.vendor.example/readerapi/_payment and
 * secure.payu.co.za/rpp.do). Billing is not rebuilt: every gateway answers NOT PAID, always. Only the
 * markPaid test hook (ReaderBackend.markPaid, called by tests alone) records an order as paid, as a
 * gateway's report of a payment would; the order then becomes a transaction and fills the library.
 */
package readerbackend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cart prices, promo codes, pre-transactions, the four gateways, transactions, free items and access codes. */
final class PaymentsApi implements ReaderBackend.Area {

    /** Stand-in's own secret for the signatures it makes (PayU hash, Paytm checksum). */
    private static final String SALT = "reader-stand-in-salt";

    private final Path dataDir;
    private final Store store;
    private final Catalogue catalogue;
    private final Library library;
    private final List<JSONObject> promoCodes = new ArrayList<>();
    private final List<JSONObject> accessCodes = new ArrayList<>();
    /** Every transaction (paid order), seeded and new, oldest first; each carries its userId. */
    private final List<JSONObject> transactions = new ArrayList<>();
    /** Pre-transactions by ORDERID, with the stand-in's "status" (initiated, failure, success). */
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();

    PaymentsApi(Store store, Catalogue catalogue, Library library) throws IOException {
        this.dataDir = store.dataDir();
        this.store = store;
        this.catalogue = catalogue;
        this.library = library;
        reset();
    }

    @Override
    public synchronized void reset() throws IOException {
        promoCodes.clear();
        accessCodes.clear();
        transactions.clear();
        orders.clear();
        try {
            JSONObject data = Store.readJson(dataDir.resolve("payments.json"));
            addAll(promoCodes, data.getJSONArray("promoCodes"));
            addAll(accessCodes, data.getJSONArray("accessCodes"));
            addAll(transactions, data.getJSONArray("transactions"));
        } catch (JSONException e) {
            throw new IOException("bad data file payments.json: " + e.getMessage(), e);
        }
    }

    private static void addAll(List<JSONObject> target, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            target.add(array.getJSONObject(i));
        }
    }

    @Override
    public synchronized ReaderBackend.Reply handle(ReaderBackend.Request r) throws JSONException {
        // Pages of the gateways and their returns, reached by the payment page, not by the app.
        if (r.is("POST", "_payment")) {
            return payUMoneyPage(r);
        }
        if (r.is("POST", "payum", "checkout", "failure")) {
            return payUMoneyReturn(r);
        }
        if (r.is("GET", "secure.payu.co.za", "rpp.do")) {
            return payUZaPage(r);
        }
        if (r.is("POST", "generate", "checksum")) {
            return paytmChecksum(r);
        }
        boolean mine = r.is("POST", "promocodes", "*", "redeem") || r.is("POST", "pretransactions")
                || r.is("POST", "payum", "checkout") || r.is("POST", "payum", "checkout", "status")
                || r.is("POST", "payuza", "checkout") || r.is("POST", "payuza", "checkout", "final")
                || r.is("POST", "rzp", "checkout", "final")
                || (r.is("POST", "bs", "users", "*") && r.segments.get(2).startsWith("add"))
                || r.is("GET", "users", "transactions", "get") || r.is("POST", "v1", "coupans", "code");
        if (!mine) {
            return null;
        }
        ReaderBackend.Reply failure = ReaderBackend.sessionFailure(store, r);
        if (failure != null) {
            return failure;
        }
        String userId = r.param("userId");
        switch (r.segments.get(0)) {
            case "promocodes":
                return redeemPromoCode(r);
            case "pretransactions":
                return preTransaction(r, userId);
            case "payum":
                return r.segments.size() == 2 ? payUMoneyCheckout(r, userId) : payUMoneyStatus(r, userId);
            case "payuza":
                return r.segments.size() == 2 ? payUZaCheckout(r) : payUZaFinal(r, userId);
            case "rzp":
                return razorpayFinal(r, userId);
            case "bs":
                return addFreeItem(r, userId);
            case "users":
                return transactionsOf(r, userId);
            default:
                return redeemAccessCode(r, userId);
        }
    }

    // ------------------------------------------------------------------ cart prices and promo codes

    /** The library kind of a cart item's "type" (as Utility.parseProductResponse writes it). */
    private static String kindOf(String type) {
        return type.equals("courses") ? "courses" : type + "s";
    }

    /** The sum of the items' catalogue prices, or -1 when an item is not in the catalogue. */
    private double cartTotal(JSONArray items) throws JSONException {
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject known = catalogue.item(kindOf(item.optString("type")), item.optString("id"));
            if (known == null) {
                return -1;
            }
            total += Double.parseDouble(known.getJSONObject("galridex:resource").getString("galridex:price"));
        }
        return total;
    }

    private JSONObject promoCode(String code) {
        for (JSONObject promo : promoCodes) {
            if (promo.optString("code").equalsIgnoreCase(code) || promo.optString("_id").equals(code)) {
                return promo;
            }
        }
        return null;
    }

    private static double discount(JSONObject promo, double total) {
        return Math.round(total * promo.optDouble("percent", 0)) / 100.0;
    }

    /**
     * POST promocodes/{code}/redeem {itemsData, amount}: {valid, _id, total, discount} with the
     * total after the discount, priced from the catalogue; an unknown code {valid: false, error}.
     */
    private ReaderBackend.Reply redeemPromoCode(ReaderBackend.Request r) throws JSONException {
        JSONObject reply = new JSONObject();
        JSONObject promo = promoCode(r.segments.get(1));
        double total = cartTotal(new JSONArray(r.param("itemsData").isEmpty() ? "[]" : r.param("itemsData")));
        if (total < 0) {
            return ReaderBackend.Reply.message(400, "The cart holds an item that is not for sale");
        }
        if (promo == null) {
            reply.put("valid", false);
            reply.put("error", "Invalid promo code " + r.segments.get(1) + ".");
            return ReaderBackend.Reply.json(200, reply);
        }
        double discount = discount(promo, total);
        reply.put("valid", true);
        reply.put("_id", promo.getString("_id"));
        reply.put("total", total - discount);
        reply.put("discount", discount);
        return ReaderBackend.Reply.json(200, reply);
    }

    // ------------------------------------------------------------------ pre-transactions

    /**
     * POST pretransactions {transaction}: records the order the app is about to pay, under its
     * ORDERID, for the session's user. TXNAMOUNT must be the cart's catalogue total less the
     * promo code's discount.
     */
    private ReaderBackend.Reply preTransaction(ReaderBackend.Request r, String userId) throws JSONException {
        JSONObject order = ReaderBackend.parseJsonParam(r, "transaction");
        if (order == null || order.optString("ORDERID").isEmpty() || order.optJSONArray("items") == null) {
            return ReaderBackend.Reply.message(400, "transaction must hold ORDERID and items");
        }
        double total = cartTotal(order.getJSONArray("items"));
        JSONObject promo = order.has("promocodeId") ? promoCode(order.getString("promocodeId")) : null;
        double amount = promo == null ? total : total - discount(promo, total);
        if (total < 0 || Math.abs(amount - order.optDouble("TXNAMOUNT", -1)) > 0.005) {
            return ReaderBackend.Reply.message(400, "The amount does not match the cart");
        }
        order.put("userId", userId);
        order.put("status", "initiated");
        orders.put(order.getString("ORDERID"), order);
        return ReaderBackend.Reply.message(200, "Pre-transaction saved");
    }

    /** The user's order with this ORDERID (field "ORDERID") or gateway reference (field "TXNID"), or null. */
    private JSONObject order(String field, String id, String userId) {
        for (JSONObject order : orders.values()) {
            if (order.optString(field).equals(id) && (userId == null || order.optString("userId").equals(userId))) {
                return order;
            }
        }
        return null;
    }

    private static boolean paid(JSONObject order) {
        return order.optString("status").equals("success");
    }

    // ------------------------------------------------------------------ PayUmoney

    /** POST payum/checkout {data = the form fields}: {"hash"} over the fields PayU checks. */
    private ReaderBackend.Reply payUMoneyCheckout(ReaderBackend.Request r, String userId) throws JSONException {
        JSONObject data = ReaderBackend.parseJsonParam(r, "data");
        if (data == null || order("ORDERID", data.optString("txnid"), userId) == null) {
            return ReaderBackend.Reply.message(404, "No pre-transaction for this txnid");
        }
        StringBuilder fields = new StringBuilder();
        for (String key : new String[] {"key", "txnid", "amount", "productinfo", "firstname", "email", "udf1", "udf2", "udf3", "udf4"}) {
            fields.append(data.optString(key)).append('|');
        }
        JSONObject reply = new JSONObject();
        reply.put("hash", digest("SHA-512", fields + "||||||" + SALT));
        return ReaderBackend.Reply.json(200, reply);
    }

    /** POST _payment on PayU's host: PayU's page. It never takes a payment: it returns to furl as failed. */
    private ReaderBackend.Reply payUMoneyPage(ReaderBackend.Request r) {
        return page("<form id='form1' action='" + r.param("furl").replace("'", "") + "' method='POST'>"
                + "<input name='txnid' type='hidden' value='" + r.param("txnid").replace("'", "") + "' />"
                + "<input name='status' type='hidden' value='failure' /></form>",
                "onload='form1.submit()'");
    }

    /**
     * POST payum/checkout/failure {txnid}: PayU's return from a payment not made. Records the
     * failure (a paid order stays paid) and answers the page that calls the app's PayUMoney bridge.
     */
    private ReaderBackend.Reply payUMoneyReturn(ReaderBackend.Request r) throws JSONException {
        JSONObject order = orders.get(r.param("txnid"));
        if (order != null && !paid(order)) {
            order.put("status", "failure");
        }
        return page("<script>PayUMoney.complete();</script>", "");
    }

    /** POST payum/checkout/status {txnid}: {"status": success, failure or pending}. */
    private ReaderBackend.Reply payUMoneyStatus(ReaderBackend.Request r, String userId) throws JSONException {
        JSONObject order = order("ORDERID", r.param("txnid"), userId);
        if (order == null) {
            return ReaderBackend.Reply.message(404, "No order " + r.param("txnid"));
        }
        String status = order.optString("status");
        JSONObject reply = new JSONObject();
        reply.put("status", status.equals("initiated") ? "pending" : status);
        return ReaderBackend.Reply.json(200, reply);
    }

    // ------------------------------------------------------------------ PayU South Africa

    /** POST payuza/checkout {data = {orderId, totalAmount, ...}}: a new PayU reference as the raw body. */
    private ReaderBackend.Reply payUZaCheckout(ReaderBackend.Request r) {
        JSONObject data = ReaderBackend.parseJsonParam(r, "data");
        if (data == null || data.optString("orderId").isEmpty()) {
            return ReaderBackend.Reply.message(400, "data must hold orderId");
        }
        return ReaderBackend.Reply.text(200, store.newId());
    }

    /** GET rpp.do {PayUReference} on PayU's host: the payment page. It never takes a payment. */
    private ReaderBackend.Reply payUZaPage(ReaderBackend.Request r) throws JSONException {
        JSONObject order = order("TXNID", r.param("PayUReference"), null);
        if (order == null) {
            return ReaderBackend.Reply.text(404, "Unknown PayUReference");
        }
        if (!paid(order)) {
            order.put("status", "failure");
        }
        return page("<script>PayUZA.complete('" + order.getString("TXNID") + "');</script>", "");
    }

    /** POST payuza/checkout/final {payuReference}: {successful, transactionState} of the order. */
    private ReaderBackend.Reply payUZaFinal(ReaderBackend.Request r, String userId) throws JSONException {
        JSONObject order = order("TXNID", r.param("payuReference"), userId);
        if (order == null) {
            return ReaderBackend.Reply.message(404, "Unknown payuReference");
        }
        JSONObject reply = new JSONObject();
        reply.put("successful", true);
        reply.put("transactionState", paid(order) ? "SUCCESSFUL" : "FAILED");
        return ReaderBackend.Reply.json(200, reply);
    }

    // ------------------------------------------------------------------ Razorpay and Paytm

    /** POST rzp/checkout/final {paymentId}: 200 when it is the payment of one of the user's paid orders. */
    private ReaderBackend.Reply razorpayFinal(ReaderBackend.Request r, String userId) {
        JSONObject order = order("TXNID", r.param("paymentId"), userId);
        if (order == null || !paid(order)) {
            return ReaderBackend.Reply.message(400, "No captured payment " + r.param("paymentId"));
        }
        return ReaderBackend.Reply.message(200, "Order " + order.optString("ORDERID") + " completed");
    }

    /** POST generate/checksum {MID, ORDER_ID, TXN_AMOUNT, ...} (no session fields): {CHECKSUMHASH, ORDER_ID}. */
    private ReaderBackend.Reply paytmChecksum(ReaderBackend.Request r) throws JSONException {
        if (!orders.containsKey(r.param("ORDER_ID"))) {
            return ReaderBackend.Reply.message(404, "No pre-transaction for ORDER_ID " + r.param("ORDER_ID"));
        }
        JSONObject reply = new JSONObject();
        reply.put("CHECKSUMHASH", digest("SHA-256", new TreeMap<>(r.params) + SALT));
        reply.put("ORDER_ID", r.param("ORDER_ID"));
        return ReaderBackend.Reply.json(200, reply);
    }

    // ------------------------------------------------------------------ paid orders (test hook)

    /**
     * The markPaid test hook: the gateway reports the order paid. The order becomes the user's
     * transaction and its items join the user's library. Returns the gateway's payment id (TXNID).
     */
    synchronized String markPaid(String orderId) throws JSONException {
        JSONObject order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("No pre-transaction " + orderId);
        }
        if (!paid(order)) {
            if (!order.optString("paymentGateway").equals("payuza")) {
                order.put("TXNID", (order.optString("paymentGateway").equals("razorpay") ? "pay_" : "") + store.newId());
            }
            order.put("status", "success");
            order.put("PAYMENTMODE", "ONLINE");
            order.put("RESPCODE", "01");
            order.put("RESPMSG", "Txn Successful");
            order.put("isOrderProcessed", true);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            order.put("createdDate", new JSONObject().put("$date", iso.format(new Date(Store.now()))));
            transactions.add(order);
            JSONArray items = order.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                addToLibrary(order.getString("userId"), kindOf(items.getJSONObject(i).optString("type")),
                        items.getJSONObject(i).optString("id"));
            }
        }
        return order.getString("TXNID");
    }

    /** Adds an item to the user's library; a package brings its books, tests and videos. */
    private void addToLibrary(String userId, String kind, String itemId) throws JSONException {
        library.add(userId, kind, itemId);
        JSONObject item = catalogue.item(kind, itemId);
        if (kind.equals("packages") && item != null) {
            for (String part : new String[] {"books", "assessments", "videos"}) {
                JSONArray ids = item.getJSONObject("galridex:resource").optJSONArray("galridex:" + part);
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    library.add(userId, part, ids.getString(i));
                }
            }
        }
    }

    // ------------------------------------------------------------------ history, free items, access codes

    /** GET users/transactions/get {skip, limit}: {"data": the user's transactions, newest first}. */
    private ReaderBackend.Reply transactionsOf(ReaderBackend.Request r, String userId) throws JSONException {
        int skip = r.param("skip").isEmpty() ? 0 : Integer.parseInt(r.param("skip"));
        int limit = r.param("limit").isEmpty() ? 12 : Integer.parseInt(r.param("limit"));
        JSONArray data = new JSONArray();
        int seen = 0;
        for (int i = transactions.size() - 1; i >= 0 && data.length() < limit; i--) {
            if (transactions.get(i).optString("userId").equals(userId) && seen++ >= skip) {
                data.put(transactions.get(i));
            }
        }
        return ReaderBackend.Reply.json(200, new JSONObject().put("data", data));
    }

    /**
     * POST bs/users/{addBook|addAssessment|addVideo|addPackage|addCourse} {bookId|assessmentId|...}:
     * adds a free item (price 0) to the user's library. A paid item: 403.
     */
    private ReaderBackend.Reply addFreeItem(ReaderBackend.Request r, String userId) throws JSONException {
        String label = r.segments.get(2);
        String[][] labels = {{"addBook", "books", "bookId"}, {"addAssessment", "assessments", "assessmentId"},
                {"addVideo", "videos", "videoId"}, {"addPackage", "packages", "packageId"}, {"addCourse", "courses", "courseId"}};
        for (String[] l : labels) {
            if (l[0].equals(label)) {
                JSONObject item = catalogue.item(l[1], r.param(l[2]));
                if (item == null) {
                    return ReaderBackend.Reply.message(404, "No item " + r.param(l[2]));
                }
                if (Double.parseDouble(item.getJSONObject("galridex:resource").optString("galridex:price", "0")) != 0) {
                    return ReaderBackend.Reply.message(403, "This item is not free");
                }
                addToLibrary(userId, l[1], r.param(l[2]));
                return ReaderBackend.Reply.message(200, "Added to your library");
            }
        }
        return null;
    }

    /**
     * POST v1/coupans/code {code}: a valid access code adds its item to the user's library and is
     * used up. {"response": "true"}, or {"response": "false", "error"} for an unknown or used code.
     */
    private ReaderBackend.Reply redeemAccessCode(ReaderBackend.Request r, String userId) throws JSONException {
        JSONObject reply = new JSONObject().put("response", "false");
        for (JSONObject code : accessCodes) {
            if (code.optString("code").equalsIgnoreCase(r.param("code").trim())) {
                if (!code.optString("usedBy").isEmpty()) {
                    return ReaderBackend.Reply.json(200, reply.put("error", "This access code has already been used."));
                }
                addToLibrary(userId, code.getString("kind"), code.getString("itemId"));
                code.put("usedBy", userId);
                return ReaderBackend.Reply.json(200, reply.put("response", "true"));
            }
        }
        return ReaderBackend.Reply.json(200, reply.put("error", "Invalid access code " + r.param("code") + "."));
    }

    // ------------------------------------------------------------------ helpers

    private static ReaderBackend.Reply page(String body, String bodyAttributes) {
        return new ReaderBackend.Reply(200, "text/html; charset=utf-8", "<html><body " + bodyAttributes
                + "><p>Payment stand-in: no payment was made.</p>" + body + "</body></html>");
    }

    private static String digest(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
