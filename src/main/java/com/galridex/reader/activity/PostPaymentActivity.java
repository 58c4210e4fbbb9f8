/*
 * Shows the result of a payment attempt and lets the user go on to the library or courses screen,
 * or retry the same payment. onCreate reads the order, promo and contact details from the
 * launching Intent. It picks the title, colours, icon, footer and button label from the RESPONSE
 * extra, and on success reports the cart to Localytics and empties it. The button's label then
 * serves as the state the click listener branches on: library, courses, or a retry that forwards
 * the saved extras to the stored gateway's activity.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

public class PostPaymentActivity extends AppCompatActivity
{
    private Toolbar mToolbar;
   /**
    * Promo and amount fields are filled from the launching Intent in onCreate and read again only
    * by the retry click, which forwards them unchanged; getStringExtra yields null for a missing
    * extra, so the "" defaults do not survive an absent key.
    */
   private  String mPromoCodeId = "";
   private  String mPromoCode = "";
    private  Double mOfferDiscount = 0.0;
    private  Double mAmount = 0.0;
    /**
     * Gateway key from the PAYMENT_GATEWAY extra; the retry branch maps it to one of four payment
     * activities.
     */
    String paymentGateway = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_payment);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        TextView headerText = (TextView) findViewById(R.id.pos_payment_status);
        TextView orderIdText = (TextView) findViewById(R.id.orderIdText);
        TextView subTotalText = (TextView) findViewById(R.id.subTotalText);
        TextView footerRemarkText = (TextView) findViewById(R.id.thanku_text);
        View primaryView = findViewById(R.id.backgroundFrame);
        View secondaryView = findViewById(R.id.forgroundFrameHeader);
        // Final so the anonymous click listener can read its label, which decides what a click
        // does.
        final Button goToLibraryBtn = (Button) findViewById(R.id.go_to_library_btn);

        Intent mIntent = getIntent();
        String headerMessage = mIntent.getStringExtra("MESSAGE");
        String orderId = mIntent.getStringExtra("ORDER_ID");
        mPromoCode = mIntent.getStringExtra("PROMO_CODE");
        mPromoCodeId = mIntent.getStringExtra("PROMO_CODE_ID");
        mOfferDiscount = mIntent.getDoubleExtra("PROMO_DISCOUNT", 0.0);
        mAmount = mIntent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0);
        paymentGateway = mIntent.getStringExtra("PAYMENT_GATEWAY");

        String subTotal = mIntent.getStringExtra("SUB_TOTAL");
        // Final because the click listener captures them for the retry Intent, where FIRST_NAME is
        // passed on under the key NAME.
        final String email = mIntent.getStringExtra("EMAIL_ID");
        final String firstName = mIntent.getStringExtra("FIRST_NAME");
        final String phoneNumber = mIntent.getStringExtra("PHONE_NUMBER");

        int primaryColor;
        int secondaryColor;
        int leftDrawable;
        String footerRemark;

        SessionUtility session = SessionUtility.getInstance(this);

        // Only the exact strings "failure" and "cancel" select the error layouts; any other
        // RESPONSE value takes the success branch.
        if (mIntent.getStringExtra("RESPONSE").equals("failure"))
        {
            getSupportActionBar().setTitle("Payment Failed");
            primaryColor = getResources().getColor(R.color.galridex_red_light);
            secondaryColor = getResources().getColor(R.color.galridex_red_dark);
            leftDrawable = R.drawable.ic_close_white;
            footerRemark = "";
            // Both error branches use this label, which the click listener treats as a retry
            // because it matches neither navigation label.
            goToLibraryBtn.setText("RE-TRY PAYMENT");
        }
        else if (mIntent.getStringExtra("RESPONSE").equals("cancel"))
        {
            getSupportActionBar().setTitle("Payment Cancelled");
            primaryColor = getResources().getColor(R.color.galridex_blue_light);
            secondaryColor = getResources().getColor(R.color.galridex_blue_dark);
            leftDrawable = R.drawable.ic_mood_bad;
            footerRemark = "";
            goToLibraryBtn.setText("RE-TRY PAYMENT");
        }
        else
        {
            getSupportActionBar().setTitle("Payment Successful");
            primaryColor = getResources().getColor(R.color.galridex_green_dark);
            secondaryColor = getResources().getColor(R.color.galridex_green_extra_dark);
            leftDrawable = R.drawable.ic_mood_good;
            footerRemark = "Thank you for purchasing. Keep learning!";
            // The org-level storeCourses flag picks the label, and so whether a click later opens
            // the Courses tab or the eBooks tab.
            if (session.getBooleanFromOrgByTag("storeCourses"))
            {
                goToLibraryBtn.setText("Go To My Courses");
            }
            else
            {
                goToLibraryBtn.setText("GO TO LIBRARY");
            }

            // Localytics
            if(Utility.isLocalyticsEnabled(this)) {
                // Totals the cart before it is cleared below: each item's getSubTotal string is
                // parsed as a whole number, tagged as a purchase and summed, e.g. subtotals "199"
                // and "300" give a checkout of 499 over a count of 2.
                long totalPrice = 0;
                ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
                long count = cart.getCartItems().size();
                for (ShoppingCartOrderEntity kartEntity : cart.getCartItems()) {
                    long actPrice = Long.parseLong(kartEntity.getSubTotal());
                    totalPrice += actPrice;
                    Localytics.tagPurchased(kartEntity.getItemName(), kartEntity.getItemId(), kartEntity.getItemType(), actPrice, null);
                }

                Localytics.tagCompletedCheckout(totalPrice, count, null);
            }
            // Clear Cart Always
            ShoppingCartFragment.getInstance().clearCart();
        }

        primaryView.setBackgroundColor(primaryColor);
        secondaryView.setBackgroundColor(secondaryColor);
        headerText.setText(headerMessage);
        // The left compound drawable is the state icon chosen above, drawn at its intrinsic size.
        headerText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(leftDrawable), null, null, null);
        footerRemarkText.setText(footerRemark);
        orderIdText.setText(orderId);
        subTotalText.setText(subTotal);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


       goToLibraryBtn.setOnClickListener(new View.OnClickListener()
       {
           @SuppressLint("InlinedApi")
           @Override
           public void onClick(View v)
           {
               // Compares against the exact label text set in onCreate, so changing any of the
               // three labels there requires the same change here.
               if (goToLibraryBtn.getText().equals("GO TO LIBRARY"))
               {
                   ((ApplicationLevel)getApplication()).sendAnalyticsEvent("PAYMENT","GoToLibraryButtonClicked ","GoToLibraryButtonClicked ", 1L);
                   Intent mHomeScreenIntent = new Intent(PostPaymentActivity.this, HomeScreenActivity.class);
                   // CLEAR_TASK with NEW_TASK makes the home screen the root of a fresh task, so
                   // Back cannot return to this or earlier payment screens; the extras ask it to
                   // open My eBooks, then All eBooks.
                   mHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                   mHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   mHomeScreenIntent.putExtra("GO_TO_TAB", "My eBooks");
                   mHomeScreenIntent.putExtra("GO_TO_SUB_TAB", "All eBooks");
                   PostPaymentActivity.this.finish();
                   startActivity(mHomeScreenIntent);
               }
               else if (goToLibraryBtn.getText().equals("Go To My Courses"))
               {
                   ((ApplicationLevel)getApplication()).sendAnalyticsEvent("PAYMENT","GoToLibraryButtonClicked ","GoToLibraryButtonClicked ", 1L);
                   // Same fresh-task relaunch as the library branch, but opening the My Courses
                   // tab with no sub-tab.
                   Intent mHomeScreenIntent = new Intent(PostPaymentActivity.this, HomeScreenActivity.class);
                   mHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                   mHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   mHomeScreenIntent.putExtra("GO_TO_TAB", "My Courses");
                   PostPaymentActivity.this.finish();
                   startActivity(mHomeScreenIntent);
               }
               else
               {
                   ((ApplicationLevel)getApplication()).sendAnalyticsEvent("PAYMENT","ReTryPaymentButtonClicked ","ReTryPaymentButtonClicked ", 1L);
                   Intent paymentGatewayIntent = null;

                   // Only "payumoney" is matched case-sensitively; the other keys ignore case. An
                   // unmatched key leaves the Intent null, so the click only logs the analytics
                   // event and the screen stays.
                   if (paymentGateway.equals("payumoney"))
                   {
                       paymentGatewayIntent = new Intent(PostPaymentActivity.this,PayuActivity.class);
                   }
                   else if (paymentGateway.equalsIgnoreCase("payuza"))
                   {
                       paymentGatewayIntent = new Intent(PostPaymentActivity.this,PayuZaActivity.class);
                   }
                   else if (paymentGateway.equalsIgnoreCase("razorpay"))
                   {
                       paymentGatewayIntent = new Intent(PostPaymentActivity.this,RazorPayActivity.class);
                   }
                   else if (paymentGateway.equalsIgnoreCase("paytm"))
                   {
                       paymentGatewayIntent = new Intent(PostPaymentActivity.this,PaytmActivity.class);
                   }

                   if(paymentGatewayIntent!=null) {
                       paymentGatewayIntent.putExtra("paymentGateway", paymentGateway);
                   }

                   if (paymentGatewayIntent!=null)
                   {
                       // Replays the original checkout inputs so the gateway screen can rebuild
                       // the same payment; this screen finishes after starting it.
                       paymentGatewayIntent.putExtra("EMAIL_ID", email);
                       paymentGatewayIntent.putExtra("NAME",firstName);
                       paymentGatewayIntent.putExtra("PHONE_NUMBER",phoneNumber);
                       paymentGatewayIntent.putExtra("PROMO_CODE", mPromoCode);
                       paymentGatewayIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                       paymentGatewayIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                       paymentGatewayIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                       PostPaymentActivity.this.startActivity(paymentGatewayIntent);
                       PostPaymentActivity.this.finish();
                   }

               }

           }
       });

        // Google Analytics Screen Name
        Tracker t = ((ApplicationLevel)getApplication()).getTracker();
        t.setScreenName("Post Payment Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Localytics
        if(Utility.isLocalyticsEnabled(this))
            Localytics.tagScreen("Post Payment Screen");

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with reportActivityStop in onStop so Google Analytics sees the span in which this
        // screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so the options menu is empty and only the Up
        // button is handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            // The Up arrow enabled in onCreate behaves like Back rather than navigating to a
            // parent screen.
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
}
