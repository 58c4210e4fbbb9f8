/*
 * Displays the details of one past purchase, received as a serialized PurchaseHistoryEntity under
 * the intent extra "Items". onCreate does all the work in one pass. It binds the toolbar with an
 * up arrow and feeds the entity's purchased items to a PurchaseTransactionAdapter in a vertical
 * RecyclerView. It then fills the order id, transaction id, converted date, amount and optional
 * promo rows. A contact button opens an email to the organization's support address with the order
 * id in the subject.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.PurchaseTransactionAdapter;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PurchaseTransactionActivity extends AppCompatActivity{

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private PurchaseTransactionAdapter mAdapter;
    private ArrayList<PurchaseItemEntity> mItems;
    private PurchaseHistoryEntity mTransaction;

    private Button mContactUs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_transaction);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        mContactUs = (Button) findViewById(R.id.contact_us_button);


        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's navigation arrow behaves like the system back key, so up and back take the
        // same path.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The launching screen must supply this extra, because every later step reads from
        // mTransaction.
        mTransaction = (PurchaseHistoryEntity) getIntent().getSerializableExtra("Items");

        mItems = mTransaction.getPurchasedItemsList();

        // A default LinearLayoutManager lists the purchased items vertically, one per row.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(llm);

        mAdapter = new PurchaseTransactionAdapter(this, mItems);
        mRecyclerView.setAdapter(mAdapter);

        TextView orderId = (TextView) findViewById(R.id.order_id_view);
        TextView transactionId = (TextView) findViewById(R.id.transaction_id_view);
        TextView date = (TextView) findViewById(R.id.date_view);
        TextView amount = (TextView) findViewById(R.id.amount_view);


        TextView promoCode = (TextView) findViewById(R.id.promo_code_view);
        TextView promoDiscount = (TextView) findViewById(R.id.promo_discount_view);

        orderId.setText(mTransaction.getOrderId());
        transactionId.setText(mTransaction.getTransactionId());

        // The stored date is parsed as UTC with milliseconds and a literal Z, then shown in the
        // device's zone in 12-hour form. For example, 18:30:00.000Z displays as 12:00:00 AM of the
        // next day on a device set to UTC+05:30.
        SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sourceDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date parseDate = sourceDateFormat.parse(mTransaction.getDate());
            SimpleDateFormat newDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            newDateFormat.setTimeZone(TimeZone.getDefault());
            date.setText(newDateFormat.format(parseDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }



        amount.setText(mTransaction.getAmount());

        // Promo rows appear only for a non-null, non-zero discount. Otherwise both containers are
        // set to GONE so they take no space and leave no gap.
        if (mTransaction.getPromoDiscount() != null && mTransaction.getPromoDiscount().doubleValue() != 0.0) {
            promoCode.setText(mTransaction.getPromoCode());
            promoDiscount.setText(mTransaction.getPromoDiscount().toString());
        } else {
            findViewById(R.id.linear_layout5).setVisibility(View.GONE);
            findViewById(R.id.linear_layout6).setVisibility(View.GONE);
        }
        final String subject = "Enquiry for Order Id: " + mTransaction.getOrderId();

        SessionUtility pref = SessionUtility.getInstance(this);
        // Falls back to a fixed support address when the organization info has no value stored for
        // this key.
        String EmailId = pref.getOrganizationInfoByString("supportEmailBCC");
        if (EmailId.length() <= 0) {
            EmailId = "support@help.example";
        }
        // Copied into a final local so the anonymous click listener below can capture it.
        final String helpEmailId = EmailId;



        mContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.createEmailIntent(PurchaseTransactionActivity.this, helpEmailId, subject, "", "Complete action using");
            }
        });

    }



}
