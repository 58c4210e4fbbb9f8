/*
 * Fetches an organization-specific help page whose path comes from the stored organization alias
 * and shows it in a WebView. onCreateView sets up the views, then onActivityCreated starts an
 * AsyncTask that downloads the HTML into the html field in the background and, on the UI thread,
 * either renders it or shows a toast when nothing arrived.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;

import java.io.IOException;
import java.util.HashMap;

public class FaqFragment extends Fragment {

    /**
     * Stays null when the request throws IOException, which makes onPostExecute show the toast.
     */
    private String html;
    private WebView aboutText;
    private ProgressBar mProgressBar;

    public FaqFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_fragment, container, false);
        aboutText = (WebView) view.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.webview_progress_bar);
        aboutText.getSettings().setDefaultTextEncodingName("UTF-8");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getFaqData();
    }

    private void getFaqData() {
        SessionUtility prefs = SessionUtility.getInstance(getActivity());
        String alias = prefs.getOrganizationInfoByString("alias");
        // The alias read from the session selects the per-organization page.
        final String url = "https://s3-ap-southeast-1.amazonaws.com/appstatic/pages/" + alias + "/help-mobile.html";
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Sends the request with no query parameters.
                    ServiceResponse response = ApiClient.doGetRequestFromUrl(url, new HashMap<String, String>());
                    html = response.getResponse();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mProgressBar.setVisibility(View.GONE);
                // A null body means the download failed; any body that was received is rendered
                // whatever its content.
                if (html == null) {
                    Toast.makeText(aboutText.getContext(), "Unable to load the help page.", Toast.LENGTH_LONG).show();
                    return;
                }
                // With a null base URL, relative links inside the page have no base to resolve
                // against.
                aboutText.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        }.execute(null, null, null);
    }

}
