/*
 * Builds a contact screen with a support email link, the app version and an optional chat button.
 * The email address comes from the organization setting "supportEmailBCC", and a fixed address is
 * used when that setting is empty. Tapping the address opens an email intent. The chat button
 * opens ConversationActivity after setting the chat user's email: logged-in users get the session
 * email. Otherwise, on Android 6 and later, the code first checks the GET_ACCOUNTS permission,
 * requesting it if needed, before reading the registered device email.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import io.smooch.core.User;
import io.smooch.ui.ConversationActivity;

public class ContactUsFragment extends Fragment {

    /**
     * Request code passed to requestPermissions; the result comes back to the host activity's
     * onRequestPermissionsResult under this number.
     */
    public static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS_2 = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.contact_us, container, false);
        final TextView helpText = (TextView) view.findViewById(R.id.helpTextEmail);
        TextView helpTextLabel = (TextView) view.findViewById(R.id.helpTextview);
        TextView appVersion = (TextView) view.findViewById(R.id.appVerion);

        SessionUtility pref = SessionUtility.getInstance(getActivity());
        LinearLayout chatButtonSeprator = (LinearLayout) view.findViewById(R.id.seperator);
        Button chatWithUs = (Button) view.findViewById(R.id.chat_button);

        // When this check is false, the chat button and its separator are hidden and the label
        // text is changed to point only to email.
        if (!Utility.isLocalyticsEnabled(getActivity())) {
            chatButtonSeprator.setVisibility(View.GONE);
            chatWithUs.setVisibility(View.GONE);
            helpTextLabel.setText("If you have any doubt, don't hesitate. We are here. Write to us on-");
        } else {
            chatButtonSeprator.setVisibility(View.VISIBLE);
            chatWithUs.setVisibility(View.VISIBLE);
        }

        final String subject = "Enquiry from " + getResources().getString(R.string.app_name);

        String helpEmailId = pref.getOrganizationInfoByString("supportEmailBCC");
        if (helpEmailId.length() > 0) {
            helpEmailId = helpEmailId.split(",")[0];
            // Underlined through HTML with padding spaces; the click handler trims the text, so
            // those spaces do not reach the recipient.
            helpText.setText(Html.fromHtml("<u> " + helpEmailId + " </u>"));
        } else {
            helpText.setText(Html.fromHtml("<u> support@mail.example </u>"));
        }

        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recipient is read back from the visible text, so it is always the address
                // shown, including the fallback.
                Utility.createEmailIntent(getActivity(), helpText.getText().toString().trim(), subject, "", "Complete action using");
            }
        });
        ApplicationLevel mApp = ApplicationLevel.getInstance();
        // The version is cached in ApplicationLevel and looked up only when the cache is empty; on
        // NameNotFoundException it stays empty and the label shows no number.
        if (mApp.getAppVersion().length() <= 0) {
            try {
                mApp.setAppVersion(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        appVersion.setText("App Version:" + mApp.getAppVersion());

        chatWithUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users take their email from the session, so no account permission is
                // needed.
                if (SessionUtility.getInstance(getActivity()).isLoggedIn()) {
                    User.getCurrentUser().setEmail(SessionUtility.getInstance(getActivity()).getUseremailWithoutAlias());
                    ConversationActivity.show(getActivity());
                } else {
                    // Below Android 6 the permission is granted at install time, so the email is
                    // read directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.GET_ACCOUNTS)
                                != PackageManager.PERMISSION_GRANTED) {

                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.GET_ACCOUNTS)) {

                                Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), "Please Grant Permission", Snackbar.LENGTH_LONG);

                                snackBar.setAction("ENABLE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActivityCompat.requestPermissions(getActivity(),
                                                new String[]{Manifest.permission.GET_ACCOUNTS},
                                                MY_PERMISSIONS_REQUEST_GET_ACCOUNTS_2);
                                    }
                                });
                                ((TextView) snackBar
                                        .getView()
                                        .findViewById(R.id.snackbar_text))
                                        .setTextColor(Color.WHITE);
                                snackBar.show();
                            } else {
                                // Requests the permission without explanation. The chat does not
                                // open in this tap, so the user must tap again after granting.
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.GET_ACCOUNTS},
                                        MY_PERMISSIONS_REQUEST_GET_ACCOUNTS_2);
                            }
                        } else {
                            // With the permission granted, the registered device email identifies
                            // the chat user before the conversation opens.
                            User.getCurrentUser().setEmail(Utility.getRegisteredEmailId(getActivity()));
                            ConversationActivity.show(getActivity());
                        }
                    } else {
                        User.getCurrentUser().setEmail(Utility.getRegisteredEmailId(getActivity()));
                        ConversationActivity.show(getActivity());
                    }
                }
            }
        });
        return view;
    }
}
