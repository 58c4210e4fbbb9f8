/*
 * Lists the user's past transactions, fetched from the server in pages of 12 by an AsyncTask
 * started as soon as the screen is created. mLoadMoreFlag decides in onPreExecute whether a run is
 * the first page (skip reset to 0, full-screen spinner) or a further page (skip advanced by 12,
 * footer spinner). doInBackground parses the JSON into PurchaseHistoryEntity records and reports
 * its outcome as a string. onPostExecute turns that string into an adapter update, an empty-state
 * view, a toast or a redirect to login. The task is cancelled when the activity is destroyed.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.PurchaseHistoryAdapter;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryActivity extends AppCompatActivity
{
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    /**
     * Backing list handed to the adapter at creation; PURCHASE_HISTORY_LIST_NEW holds only the
     * page parsed by the latest run and is passed to the adapter's updateEntries.
     */
    private ArrayList<PurchaseHistoryEntity> PURCHASE_HISTORY_LIST = new ArrayList<>();
    private ArrayList<PurchaseHistoryEntity> PURCHASE_HISTORY_LIST_NEW = new ArrayList<>();
    public LoadPurchaseHistoryTask mLoadPurchaseHistoryTask;
    public PurchaseHistoryAdapter mAdapter;
    /**
     * Offset sent to the server; static, so it is shared by every instance of this activity and
     * outlives it, which is why a first-page load resets it to 0 instead of relying on this
     * initializer.
     */
    public static int skip = 0;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private ImageView mNoContentIcon;
    private TextView mNoContentMessage;
    /**
     * True means the next run loads the first page; onCreate sets it before starting the task and
     * onPostExecute clears it, so any later run started while it is false fetches the following
     * page.
     */
    public boolean mLoadMoreFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_history);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mFooterProgressBar = (ProgressBar) findViewById(R.id.footer_progress_bar);
        mNoContentIcon = (ImageView) findViewById(R.id.empty_list_icon);
        mNoContentMessage = (TextView) findViewById(R.id.no_purchase_message);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(llm);
        mAdapter = new PurchaseHistoryAdapter(this, PURCHASE_HISTORY_LIST);
        mRecyclerView.setAdapter(mAdapter);

        // The list field is always empty right after construction, so a fresh activity always
        // starts the first-page load here.
        if (PURCHASE_HISTORY_LIST.size() == 0)
        {
            GalridexLogger.debug("Size:", String.valueOf(PURCHASE_HISTORY_LIST.size()));
            mLoadMoreFlag = true;

            if (mLoadPurchaseHistoryTask != null)
            {
                mLoadPurchaseHistoryTask.cancel(true);

                // From API 11 onward execute() runs tasks one at a time; the thread pool executor
                // lets this load run alongside other AsyncTasks.
                if (Build.VERSION.SDK_INT >= 11)
                {
                    mLoadPurchaseHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    mLoadPurchaseHistoryTask.execute();
                }
            }
            else
            {
                mLoadPurchaseHistoryTask = new LoadPurchaseHistoryTask();

                if (Build.VERSION.SDK_INT >= 11)
                {
                    mLoadPurchaseHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    mLoadPurchaseHistoryTask.execute();
                }
            }


        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // cancel(true) interrupts the background thread and makes AsyncTask skip onPostExecute, so
        // the views of a destroyed activity are not touched afterwards.
        if (mLoadPurchaseHistoryTask != null)
        {
            mLoadPurchaseHistoryTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public class LoadPurchaseHistoryTask extends AsyncTask<Void, Void, String>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            GalridexLogger.error("LoadPurchaseHistoryTask", "Task onPreExecute ");

            if (mLoadMoreFlag)
            {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }
            else
            {
                // Each further page moves the window by the page size of 12, e.g. the first run
                // sends skip 0, then 12, then 24.
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected String doInBackground(Void... params)
        {
            String result;

            if (Utility.isInternetConnected(PurchaseHistoryActivity.this))
            {
                // Starts with the null status code so that if the request throws, the status check
                // below fails and the run reports "false".
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<>();
                inputMap.put("skip", "" + skip);
                inputMap.put("limit", "12");

                try
                {
                    response = ApiClient.doGetRequest("/users/transactions/get", inputMap, true);
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200)
                {
                    result = response.getResponse();

                    // When the server returns the auth-mismatch message, result keeps that raw
                    // body and is returned as is, and onPostExecute matches it to send the user to
                    // login.
                    if (!result.trim().equals("Auth token do not match"))
                    {

                        try
                        {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray jsonArray = jsonObject.getJSONArray("data");

                            // Cleared on each run so the list holds only this page; it is filled
                            // on the background thread and read in onPostExecute on the UI thread.
                            PURCHASE_HISTORY_LIST_NEW.clear();

                            if (jsonArray.length() > 0)
                            {

                                for (int i = 0; i < jsonArray.length(); i++)
                                {
                                    JSONObject purchaseHistoryRecord = jsonArray.getJSONObject(i);

                                    PurchaseHistoryEntity entity = new PurchaseHistoryEntity();
                                    entity.setTransactionId(purchaseHistoryRecord.getString("TXNID"));
                                    entity.setOrderId(purchaseHistoryRecord.getString("ORDERID"));
                                    entity.setPaymentMode(purchaseHistoryRecord.getString("PAYMENTMODE"));

                                    // Amount is shown as the currency symbol resource, a space,
                                    // then TXNAMOUNT exactly as the server sent it, e.g. "<symbol>
                                    // 499".
                                    StringBuilder amt = new StringBuilder(getResources().getString(R.string.currency_symbol));
                                    amt.append(" ");
                                    amt.append(purchaseHistoryRecord.getString("TXNAMOUNT"));
                                    entity.setAmount(amt.toString());

                                    entity.setDate(purchaseHistoryRecord.getJSONObject("createdDate").getString("$date"));

                                    // promoDiscount is optional and left unset when absent, while
                                    // a missing promocode is shown as "NA".
                                    if (purchaseHistoryRecord.has("promoDiscount"))
                                        entity.setPromoDiscount(purchaseHistoryRecord.getDouble("promoDiscount"));

                                    if (purchaseHistoryRecord.has("promocode"))
                                        entity.setPromoCode(purchaseHistoryRecord.getString("promocode"));
                                    else
                                        entity.setPromoCode("NA");

                                    ArrayList<PurchaseItemEntity> purchasedItemslist = new ArrayList<>();
                                    JSONArray itemsList = purchaseHistoryRecord.getJSONArray("items");

                                    if (itemsList.length() > 0)
                                    {
                                        // Titles are joined with ", " for the row text, and each
                                        // item also becomes a PurchaseItemEntity kept in
                                        // purchasedItemslist.
                                        StringBuilder items = new StringBuilder();

                                        for (int j = 0; j < itemsList.length(); j++)
                                        {
                                            PurchaseItemEntity purchasedItem = new PurchaseItemEntity();
                                            JSONObject purchasedItemObject = itemsList.getJSONObject(j);

                                            items.append(purchasedItemObject.getString("title"));
                                            items.append(",");
                                            items.append(" ");

                                            purchasedItem.setType(purchasedItemObject.getString("type"));
                                            purchasedItem.setId(purchasedItemObject.getString("id"));
                                            purchasedItem.setTitle(purchasedItemObject.getString("title"));
                                            purchasedItem.setQuantity(purchasedItemObject.getString("quantity"));
                                            purchasedItem.setPrice(purchasedItemObject.getString("price"));
                                            purchasedItem.setDiscount(purchasedItemObject.getDouble("discount"));
                                            purchasedItem.setMrp(purchasedItemObject.getString("mrp"));
                                            purchasedItem.setPubProductId(purchasedItemObject.getString("pubProductId"));

                                            if (purchasedItemObject.has("eid"))
                                                purchasedItem.setEid(purchasedItemObject.getString("eid"));

                                            purchasedItemslist.add(purchasedItem);
                                        }

                                        // Drop the trailing ", "
                                        items.setLength(items.length() - 2);
                                        // Example: titles "A" and "B" build "A, B, ", which is
                                        // trimmed to "A, B"; a record with an empty items array
                                        // gets neither items text nor an item list.
                                        entity.setItems(items.toString());
                                        entity.setPurchasedItemsList(purchasedItemslist);
                                    }

                                    PURCHASE_HISTORY_LIST_NEW.add(entity);
                                }

                            }

                            // Also reached for an empty data array, which onPostExecute shows as
                            // the empty-state view; a JSONException from any missing required key
                            // or bad value instead makes the whole run "false".
                            result = "true";
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            result = "false";
                        }

                    }
                }
                else
                {
                    // Any status other than 200, including the null status left when the request
                    // threw, reports a generic failure.
                    result = "false";
                }
            }
            else
            {
                result = "no internet";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String res)
        {
            super.onPostExecute(res);
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            // Reset before branching so any later run counts as a next-page load.
            mLoadMoreFlag = false;

            if (res.equals("Auth token do not match"))
            {
                // Auth mismatch: the login screen is opened and this screen is closed.
                this.cancel(true);
                Utility.startLoginActivity(PurchaseHistoryActivity.this);
                PurchaseHistoryActivity.this.finish();
            }
            else if (res.equals("no internet"))
            {
                // Returns early, so on this path the adapter's isLoading flag below stays set.
                Toast.makeText(PurchaseHistoryActivity.this, "No Internet", Toast.LENGTH_LONG).show();
                return;
            }
            else if (res.equals("true") && PURCHASE_HISTORY_LIST_NEW != null)
            {
                if (PURCHASE_HISTORY_LIST_NEW.size() > 0)
                {
                    GalridexLogger.debug("Size:", String.valueOf(PURCHASE_HISTORY_LIST_NEW.size()));
                    mAdapter.updateEntries(PURCHASE_HISTORY_LIST_NEW);
                }
                else
                {
                    // Shown whenever a successful run returns no records, whether it loaded the
                    // first page or a later one.
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    mNoContentMessage.setText("Nothing Purchased Yet.");
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentIcon.setVisibility(View.VISIBLE);
                }

            }
            else
            {
                Toast.makeText(PurchaseHistoryActivity.this, getResources().getString(R.string.error_message),Toast.LENGTH_LONG).show();
            }

            // The adapter's static isLoading flag is cleared after every outcome except no
            // internet.
            if (PurchaseHistoryAdapter.isLoading)
            {
                PurchaseHistoryAdapter.isLoading = false;
            }

        }
    }

}
