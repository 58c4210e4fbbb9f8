package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.TestSupport;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web page with a title: the terms of use open from the sign-up screen, and Back returns. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    @Test
    public void theTermsPageOpensWithItsTitleAndBackCloses() throws Exception {
        TestSupport.freshStart();
        TestSupport.startApp();
        Activity signUp = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), UserSignUpActivity.class)
                .putExtra("IS_CART_READY", "false"));
        TextView terms = (TextView) signUp.findViewById(R.id.terms_of_use);
        ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class)[0].onClick(terms);

        WebviewActivity page = (WebviewActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        assertEquals("Terms of use", page.getSupportActionBar().getTitle());
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // what the web view fetches
        ServiceResponse served = ApiClient.doGetRequestFromUrl(url, new HashMap<String, String>());
        assertEquals(200, served.getStatusCode());
        assertTrue(served.getResponse().contains("<h1>Terms of use</h1>"));

        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
