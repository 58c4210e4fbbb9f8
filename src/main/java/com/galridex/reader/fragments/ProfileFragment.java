/*
 * Shows the signed-in user's profile, with name, phone, email and picture, plus rows that open
 * redeem coupon, change password and purchase history screens. Values come from SessionUtility:
 * onCreateView fills the fields once and hides empty ones, and onResume reads them again each time
 * the fragment resumes. Users flagged as third-party in the stored user JSON do not get the
 * change-password row. ProfileImageManager loads the picture, and tapping it swaps in
 * ProfileZoomFragment.
 */
package com.galridex.reader.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ChangePasswordActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.customviews.CircularImageView;
import com.galridex.reader.utility.ProfileImageManager;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    public static final String TAG = "ProfileActivity";

    SessionUtility session;
    private ProfileImageManager imageLoader;
    CircularImageView mProfileImage;
    TextView mProfileName;
    TextView mProfileEmail;
    TextView mProfilePhone;
    ApplicationLevel mApp;
    private static final int SELECT_PICTURE = 0;
    public ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.profile_fragment, container, false);
        mApp = ApplicationLevel.getInstance();
        mProfileImage = (CircularImageView) v.findViewById(R.id.my_profile_pic);
        mProfileName = (TextView) v.findViewById(R.id.my_profile_name);
        mProfileEmail = (TextView) v.findViewById(R.id.my_profile_email);
        mProfilePhone = (TextView) v.findViewById(R.id.my_profile_phone);
        LinearLayout changePasswordLayout = (LinearLayout) v.findViewById(R.id.profile_change_password_view);
        LinearLayout redeemCouponLayout = (LinearLayout) v.findViewById(R.id.redeem_coupon_view);
        LinearLayout purchaseHistory = (LinearLayout) v.findViewById(R.id.purchase_history_view);


        session = SessionUtility.getInstance(getActivity());

        try {
            // The stored user is parsed as JSON. The has() check keeps a missing flag from
            // throwing, and if parsing fails the change-password row and its separator stay
            // visible.
            JSONObject userJSON = new JSONObject(session.getUser());
            if (userJSON.has("thirdPartyUser") && userJSON.getBoolean("thirdPartyUser")) {
                changePasswordLayout.setVisibility(View.GONE);
                v.findViewById(R.id.chagne_password_seperator).setVisibility(View.GONE);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Empty fields are hidden here. onResume updates the text and the visibility again.
        if (session.getUserInfoByStringKey("fname").length() > 0) {
            mProfileName.setText(session.getUserInfoByStringKey("fname"));
        } else {
            mProfileName.setVisibility(View.GONE);
        }

        if (session.getUserInfoByStringKey("phone").length() > 0) {
            mProfilePhone.setText(session.getUserInfoByStringKey("phone"));
        } else {
            mProfilePhone.setVisibility(View.GONE);
        }

        if (session.getUseremailWithoutAlias().length() > 0) {
            mProfileEmail.setText(session.getUseremailWithoutAlias());
        } else {
            mProfileEmail.setVisibility(View.GONE);
        }

        // The request URL carries the user id and the session id as authToken query parameters.
        // The constructor receives the same path without those parameters.
        String profileImgUrl = "https://app.example/readerapi/profile/" + mApp.getUserId_2() + "/pic?userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId();

        imageLoader = new ProfileImageManager(getActivity(), mProfileImage, "https://app.example/readerapi/profile/" + mApp.getUserId_2() + "/pic");
        imageLoader.execute(profileImgUrl);

        redeemCouponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent redeemCouponIntent = new Intent(getActivity(), RedeemCouponActivity.class);
                startActivity(redeemCouponIntent);
            }
        });

        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mChangePasswordIntent = new Intent(getActivity(), ChangePasswordActivity.class);
                getActivity().startActivity(mChangePasswordIntent);
            }
        });

        purchaseHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mPurchaseHistoryIntent = new Intent(getActivity(), PurchaseHistoryActivity.class);
                getActivity().startActivity(mPurchaseHistoryIntent);
            }
        });

        mProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new ProfileZoomFragment();
                // Replaces content_frame without adding to the back stack, then sets the action
                // bar title.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.replace(R.id.content_frame, newFragment);
                transaction.commit();
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Edit Profile");
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        mProfileName.setText(session.getUserInfoByStringKey("fname"));
        // length() reads the text just set, so a field hidden in onCreateView shows again once the
        // session holds a value, and hides again when that value is empty.
        mProfileName.setVisibility(mProfileName.length() > 0 ? View.VISIBLE : View.GONE);
        mProfilePhone.setText(session.getUserInfoByStringKey("phone"));
        mProfilePhone.setVisibility(mProfilePhone.length() > 0 ? View.VISIBLE : View.GONE);
        mProfileEmail.setText(session.getUseremailWithoutAlias());
        mProfileEmail.setVisibility(mProfileEmail.length() > 0 ? View.VISIBLE : View.GONE);
    }

}
