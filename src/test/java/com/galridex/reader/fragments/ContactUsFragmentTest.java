/*
 * Checks the Contact us section for a student. Clicking the email help text must start an intent
 * that wraps a SENDTO mail intent to the support address with a subject. Clicking the chat button
 * must start a conversation screen whose first content child shows a notice text.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.ProfileTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.smooch.ui.ConversationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Contact us: a mail to the organisation's support address, and the chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsFragmentTest {

    @Test
    public void theMailGoesToTheSupportAddressAndTheChatOpens() throws Exception {
        HomeScreenActivity home = ProfileTestSupport.homeOfStudent();
        TestSupport.openSection(home, "Contact us");

        home.findViewById(R.id.helpTextEmail).performClick();
        // The started intent wraps the mail intent in its EXTRA_INTENT extra, so the checks read
        // that inner intent.
        Intent mail = TestSupport.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // Only the prefix of address and subject is checked, so further query text after the
        // subject still passes.
        assertTrue(mail.getData().getSchemeSpecificPart().startsWith("support@reader.example?subject=Enquiry from Reader"));

        home.findViewById(R.id.chat_button).performClick();
        Activity chat = TestSupport.launch(TestSupport.nextStartedActivity());
        // The launched activity must be the chat library's conversation screen, and its content
        // view's first child holds the notice text.
        assertTrue(chat instanceof ConversationActivity);
        assertEquals("The chat service is not available here.",
                ((TextView) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }
}
