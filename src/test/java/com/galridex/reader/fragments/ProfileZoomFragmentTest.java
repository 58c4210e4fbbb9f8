/*
 * Logs in, opens the Profile section and checks the name, email, phone and picture it shows, then
 * taps the picture to open the edit screen. One test edits the name and city, saves them, and
 * checks that they return after a log out and a second login. The other picks a gallery picture
 * and waits until the profile shows a picture of its width. Each openProfile call replaces mHome,
 * so text and waitForPicture read the views of the latest home screen.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.ProfileTestSupport;
import com.galridex.reader.ReadersTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The profile and its edit screen: the fields, saving them, and the picture. */
@RunWith(RobolectricTestRunner.class)
public class ProfileZoomFragmentTest {

    /**
     * Set by openProfile. text and waitForPicture read from it, so each test must call openProfile
     * first.
     */
    private HomeScreenActivity mHome;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        TestSupport.startApp();
    }

    private void openProfile(String email, String password) throws Exception {
        mHome = ProfileTestSupport.homeOf(email, password);
        TestSupport.openSection(mHome, "Profile");
    }

    /**
     * The view must be a TextView or a subclass such as EditText, or the cast fails.
     */
    private String text(int id) {
        return ((TextView) mHome.findViewById(id)).getText().toString();
    }

    /** Waits until the image view shows a picture of this width. */
    private void waitForPicture(final int id, final int width) throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // While the picture is loading, the drawable can be null or not a bitmap.
                // instanceof is false for both, so the wait keeps polling instead of failing.
                Object shown = ((ImageView) mHome.findViewById(id)).getDrawable();
                return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == width;
            }
        });
    }

    @Test
    public void theEditedFieldsAreSavedAndShowAfterLoggingInAgain() throws Exception {
        openProfile("centre.student@reader.example", "secret3");
        assertEquals("Meera Iyer", text(R.id.my_profile_name));
        assertEquals("centre.student@reader.example", text(R.id.my_profile_email));
        assertEquals("9123456780", text(R.id.my_profile_phone));
        // The profile must first show the current picture, 64 pixels wide, before it is tapped to
        // open the edit screen.
        waitForPicture(R.id.my_profile_pic, 64);

        mHome.findViewById(R.id.my_profile_pic).performClick();
        ProfileTestSupport.settle();
        // The city field is found by its tag inside inner_container, not by an id. Its hint and
        // its current value are both checked.
        EditText city = (EditText) mHome.findViewById(R.id.inner_container).findViewWithTag("city");
        assertEquals("City", city.getHint().toString());
        assertEquals("Prayagraj", city.getText().toString());
        // The edit screen shows the phone with a +91 prefix, while the profile showed the bare
        // number.
        assertEquals("+91 9123456780", text(R.id.edit_profile_phone));
        ((EditText) mHome.findViewById(R.id.first_name)).setText("Meera S. Iyer");
        city.setText("Lucknow");
        mHome.findViewById(R.id.save_button).performClick();
        // A save reports success only through a toast, so the test polls the text of the latest
        // toast.
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Profile updated successfully.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        mHome.onBackPressed();
        ProfileTestSupport.settle();
        // The profile shows the new name as soon as the user goes back, before any new login.
        assertEquals("Meera S. Iyer", text(R.id.my_profile_name));

        // logging in again reads the profile from the server
        TestSupport.openSection(mHome, "Log out");
        TestSupport.nextStartedActivity();
        // The second login builds a new home screen, so mHome is replaced and the checks below
        // read fresh views.
        openProfile("centre.student@reader.example", "secret3");
        assertEquals("Meera S. Iyer", text(R.id.my_profile_name));
        mHome.findViewById(R.id.my_profile_pic).performClick();
        ProfileTestSupport.settle();
        assertEquals("Lucknow", ((EditText) mHome.findViewById(R.id.inner_container).findViewWithTag("city")).getText().toString());
    }

    @Test
    public void aPickedPictureIsUploadedAndServedBack() throws Exception {
        openProfile(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD);
        waitForPicture(R.id.my_profile_pic, 64);
        mHome.findViewById(R.id.my_profile_pic).performClick();
        ProfileTestSupport.settle();
        // the edit screen's own loads of the current picture end before the user picks another
        ReadersTestSupport.awaitSerialTasks();
        ProfileTestSupport.settle();

        // The flag is cleared first, so the wait below passes only once the upload sets it again.
        HomeScreenActivity.mRefreshProfilePic = false;
        mHome.findViewById(R.id.icon_image_view).performClick();
        // The picture button starts a chooser. The ACTION_PICK intent travels inside it as
        // EXTRA_INTENT, and the chooser is answered with a gallery picture 40 wide and 30 high.
        Intent pick = shadowOf(mHome).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(mHome).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ProfileTestSupport.pictureInGallery(40, 30)));
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HomeScreenActivity.mRefreshProfilePic;
            }
        });

        // back on the profile, the picture comes from the server
        mHome.onBackPressed();
        ProfileTestSupport.settle();
        // A width of 40 instead of 64 shows that the profile replaced the old picture with the
        // uploaded one.
        waitForPicture(R.id.my_profile_pic, 40);
    }
}
