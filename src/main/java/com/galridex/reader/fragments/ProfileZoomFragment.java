/*
 * Runs an edit-profile screen. It opens with a zoom animation of the profile picture, lets the
 * user pick a new picture from the gallery and upload it, and lets the user edit name, phone,
 * address and any organisation-defined fields before posting them to the server. onCreateView
 * loads the current picture into two circular views, builds the form from session data and
 * schedules zoomIn; zoomOut reverses the animation and then replaces this fragment with
 * ProfileFragment. A picked image is downsampled by getPath and calculateInSampleSize, shown,
 * handed to the image loader and uploaded on a background task that re-encodes the shown bitmap as
 * PNG. Saving gathers the fields into a JSON object and posts it on a background task, and only
 * after a 200 response merges it into the user stored in the session. The zoom methods share
 * mCurrentAnimator and startScale, and both background tasks share progressDialog.
 */
package com.galridex.reader.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.customviews.CircularImageView;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.ProfileImageManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

public class ProfileZoomFragment extends Fragment {

    private ImageView mCameraIcon;
    /**
     * Request code for the gallery chooser; onActivityResult never compares against it and acts on
     * any RESULT_OK result.
     */
    private static final int SELECT_PICTURE = 0;

    /**
     * The zoom AnimatorSet that is running, or null when idle; both zoom methods cancel it first
     * and their listeners clear it on end or cancel.
     */
    private Animator mCurrentAnimator;

    // The system "short" animation time duration, in milliseconds. This
    // duration is ideal for subtle animations or animations that occur
    // very frequently.
    private int mShortAnimationDuration;
    private int mLongAnimationDuration;
    private FrameLayout mFrameLayoutOut;
    private FrameLayout mFrameLayoutIn;
    private LinearLayout mLinearLayout;
    /**
     * Both circular views show the same picture, but only zoomInImage's drawable is read back and
     * uploaded by executeMultipartPost.
     */
    private CircularImageView zoomOutImage;
    private CircularImageView zoomInImage;
    ApplicationLevel mApp;
    public ProgressDialog progressDialog;
    /**
     * fName, phone and address are captured from the form on each save click and then read by
     * saveProfileData, so they must be set before it runs.
     */
    String fName = "";
    String phone = "";
    String address = "";
    SessionUtility session;
    /**
     * Holds the last loader created in onCreateView, the one bound to zoomInImage;
     * onActivityResult calls refreshCache on it.
     */
    private ProfileImageManager imageLoader;
    /**
     * Ratio of thumbnail height to enlarged height, computed in zoomIn and reused by zoomOut as
     * the scale to shrink back to.
     */
    private float startScale;
    private LinearLayout mInnerContainer;

    /**
     * Becomes true once at least one organisation-defined field has been added to mInnerContainer;
     * saveProfileData reads those fields back only when it is set.
     */
    private boolean mFlag = false;
    /**
     * Country from string resources; "India" switches the phone field to the fixed "+91 " prefix
     * format.
     */
    private String mCountry = "";
    private Toolbar mToolbar;


    /**
     * Set to true after a zoom-out finishes or is cancelled.
     */
    public boolean zoom_out_flag = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.profile_zoom_fragment, container, false);

        mFrameLayoutOut = (FrameLayout) view.findViewById(R.id.frame_zoom_out);
        mFrameLayoutIn = (FrameLayout) view.findViewById(R.id.frame_zoom_in);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.container_1);
        mCameraIcon = (ImageView) view.findViewById(R.id.icon_image_view);
        zoomOutImage = (CircularImageView) view.findViewById(R.id.zoom_out_image);
        zoomInImage = (CircularImageView) view.findViewById(R.id.zoom_in_image);

        mApp = ApplicationLevel.getInstance();


        // Retrieve and cache the system's default "short" animation time.
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        mLongAnimationDuration = getResources().getInteger(
                android.R.integer.config_longAnimTime);

        // The download URL carries the user id and session id as query parameters; each loader is
        // also given the same path without the query, and refreshCache later receives exactly that
        // query-free string, so the two must stay identical.
        String ImageUrl = "https://portal.example/readerapi/profile/" + mApp.getUserId_2() + "/pic" + "?userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId();
        imageLoader = new ProfileImageManager(getActivity(), zoomOutImage, "https://portal.example/readerapi/profile/" + mApp.getUserId_2() + "/pic");
        imageLoader.execute(ImageUrl);

        // Reassigning the field drops the reference to the first loader; only this second one is
        // reachable afterwards.
        imageLoader = new ProfileImageManager(getActivity(), zoomInImage, "https://portal.example/readerapi/profile/" + mApp.getUserId_2() + "/pic");
        imageLoader.execute(ImageUrl);

        mCameraIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // From API 23 storage access is a runtime permission, so the picker opens only on
                // a click made while it is already granted; a click that requests the permission
                // does not open the picker.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // When the system says a rationale should be shown, the request is made
                        // from the Snackbar's ENABLE action instead of immediately.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), READ_EXTERNAL_STORAGE)) {
                            Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), "Please Grant Permissions", Snackbar.LENGTH_SHORT);
                            snackBar.setAction("ENABLE", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{READ_EXTERNAL_STORAGE},
                                            1);
                                }
                            });
                            // Recolours the Snackbar's message text to opaque white.
                            TextView textView = (TextView) snackBar.getView().findViewById(R.id.snackbar_text);
                            textView.setTextColor(0xffffffff);
                            snackBar.show();

                        } else {
                            // Request code 1 is passed with the permission request.
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{READ_EXTERNAL_STORAGE},
                                    1);
                        }
                    } else {

                        ((ApplicationLevel) getActivity().getApplication()).sendAnalyticsEvent("PROFILE", "EditProfileImageClicked", "EditProfileImageClicked", 1L);

                        // Asks for any image type via ACTION_PICK, wrapped in a chooser below.
                        Intent intent = new Intent();

                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_PICK);

                        // Always show the chooser (if there are multiple options available)
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                    }
                } else {

                    // Below API 23 the permission is granted at install time, so the picker opens
                    // directly.
                    Intent intent = new Intent();

                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);

                    // Always show the chooser (if there are multiple options available)
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);

                }
            }
        });


        session = SessionUtility.getInstance(getActivity());
        mInnerContainer = (LinearLayout) view.findViewById(R.id.inner_container);
        final EditText mFirstName = (EditText) view.findViewById(R.id.first_name);
        EditText mEmailId = (EditText) view.findViewById(R.id.edit_profile_email);
        Button mSaveButton = (Button) view.findViewById(R.id.save_button);
        final EditText mPhone = (EditText) view.findViewById(R.id.edit_profile_phone);
        final EditText addressEditView = (EditText) view.findViewById(R.id.address);
        final EditText mDummyView = (EditText) view.findViewById(R.id.dummy_view);

        // Only users whose stored type is "internal" get the extra organisation-defined fields.
        if (session.getUserInfoByStringKey("type").equalsIgnoreCase("internal")) {


            try {
                // A JSONException here stops building the remaining fields, but views already
                // added to mInnerContainer stay.
                JSONObject jsonObj = new JSONObject(session.getOrganization()).getJSONObject("response");
                if (jsonObj.has("userProfileFields")) {
                    LayoutInflater inflaterEdit = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    JSONArray userArray = jsonObj.getJSONArray("userProfileFields");

                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                            Utility.pixelsToDip(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width)),
                            Utility.pixelsToDip(getActivity(), 40));

                    lparams.setMargins(0, 0, 0, 10);

                    // Each entry becomes one EditText tagged with its key; saveProfileData later
                    // finds these views again by that tag, so keys must be unique within the
                    // array.
                    for (byte i = 0; i < userArray.length(); i++) {
                        mFlag = true;
                        JSONObject obj = userArray.getJSONObject(i);
                        EditText viewEdit = (EditText) inflaterEdit.inflate(R.layout.dynamic_edit_text, null);
                        viewEdit.setLayoutParams(lparams);
                        // The tag links this view to its profile key for findViewWithTag when
                        // saving.
                        viewEdit.setTag(obj.getString("key"));
                        // Fields marked non-editable still show their stored value but are
                        // disabled.
                        viewEdit.setEnabled(obj.getBoolean("isEditable"));
                        viewEdit.setHint(obj.getString("displayName"));
                        viewEdit.setText(session.getUserInfoByStringKey(obj.getString("key")));
                        mInnerContainer.addView(viewEdit);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        mCountry = getResources().getString(R.string.country);

        if ((mCountry.equalsIgnoreCase("India"))) {

            // 14 characters is the 4-character "+91 " prefix plus 10 digits.
            mPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
            // With no stored phone the field starts as just the prefix.
            if (session.getUserInfoByStringKey("phone").length() > 0) {
                mPhone.setText("+91 " + session.getUserInfoByStringKey("phone"));
            } else {
                mPhone.setText("+91 ");
            }

            // Places the cursor after the prefix so typing appends digits.
            Selection.setSelection(mPhone.getText(), mPhone.getText().length());

            mPhone.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // If an edit removes any part of "+91 ", the whole field resets to just the prefix
                // and any digits typed are lost; the nested setText fires this watcher again, but
                // the prefix is then present so it stops.
                public void afterTextChanged(Editable s) {
                    if (!s.toString().contains("+91 ")) {
                        mPhone.setText("+91 ");
                        Selection.setSelection(mPhone.getText(), mPhone.getText().length());
                    }
                }
            });
        } else {
            // Outside India the phone is shown as stored, with no prefix or length limit.
            if (session.getUserInfoByStringKey("phone").length() > 0) {
                mPhone.setText(session.getUserInfoByStringKey("phone"));
            }
        }

        mFirstName.setText(session.getUserInfoByStringKey("fname"));

        addressEditView.setText(session.getUserInfoByStringKey("address"));

        mEmailId.setText(session.getUseremailWithoutAlias());

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snapshots the form into the shared fields that saveProfileData reads.
                fName = mFirstName.getText().toString();
                phone = mPhone.getText().toString();
                address = addressEditView.getText().toString();

                if (mCountry.equalsIgnoreCase("India")) {

                    // Text longer than the bare prefix but short of 14 characters is rejected and
                    // nothing is saved; "+91 " plus 7 digits has length 11, so it raises the error
                    // dialog.
                    if (phone.length() > 4 && phone.length() < 14) {
                        String errorMessage = "Invalid Phone number!";
                        Utility.alertdialog(getActivity(), "Error", errorMessage);
                    } else if (phone.length() == 14) {
                        // A full entry, "+91 " plus 10 digits, has length 14, and substring(4, 14)
                        // keeps just the 10 digits.
                        saveProfileData(phone.substring(4, 14));
                    } else {
                        // Length 4 or less means no digits were entered, so an empty phone is
                        // sent.
                        saveProfileData("");

                    }
                } else {
                    // Outside India the raw field text is sent unchanged.
                    saveProfileData(phone);
                }

                // Moves focus to the dummy view so no profile field keeps focus once the keyboard
                // is hidden.
                mDummyView.requestFocus();
                ProfileZoomFragment.hideSoftKeyboard(getActivity(), v);
            }
        });


        // The animated path uses View properties available from API 14; otherwise the enlarged
        // frame is shown at once without animation.
        if (android.os.Build.VERSION.SDK_INT >= 14) {

            Handler handler = new Handler();
            // Posting defers zoomIn until after onCreateView returns and the view is attached, so
            // the frames are in the hierarchy when their bounds and positions are read.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    zoomIn(mFrameLayoutOut);
                }
            }, 10);

        } else {

            // Shows the same end state zoomIn reaches, without the transition.
            mFrameLayoutOut.setVisibility(View.INVISIBLE);
            mFrameLayoutIn.setVisibility(View.VISIBLE);
            mCameraIcon.setVisibility(View.VISIBLE);

        }


        // Reports a screen view for this screen to the analytics tracker.
        Tracker tracker = ((ApplicationLevel) getActivity().getApplication()).getTracker();
        tracker.setScreenName("Edit Profile Screen");

        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        return view;
    }


    /**
     * Animates the zoomed-in frame from the thumbnail's position and scale to its own bounds.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void zoomIn(View r) {

        // If there's an animation in progress, cancel it immediately and
        // proceed with this one.
        if (mCurrentAnimator != null) {
            // A cancelled set triggers its onAnimationCancel listener, which clears
            // mCurrentAnimator before the new set is stored.
            mCurrentAnimator.cancel();
        }

        // Calculate the starting and ending bounds for the zoomed-in image.
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the thumbnail,
        // and the final bounds are the global visible rectangle of the
        // zoomed-in view.
        mFrameLayoutOut.getGlobalVisibleRect(startBounds);
        // Only the heights of these two rectangles are used, to derive startScale.
        mFrameLayoutIn.getGlobalVisibleRect(finalBounds);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Calculate the start scaling factor from the heights (the end
        // scaling factor is always 1.0).

        startScale = (float) startBounds.height() / finalBounds.height();


        // Hide the thumbnail and show the zoomed-in view. When the animation
        // begins, it will position the zoomed-in view in the place of the
        // thumbnail.
        r.setAlpha(0f);

        // The form container stays hidden while the enlarged picture grows over it.
        mLinearLayout.setVisibility(View.INVISIBLE);
        mFrameLayoutIn.setVisibility(View.VISIBLE);

        // Set the pivot point for SCALE_X and SCALE_Y transformations
        // to the top-left corner of the zoomed-in view (the default
        // is the center of the view).
        mFrameLayoutIn.setPivotX(0f);
        // With the pivot at the top-left, the scaled frame's corner sits exactly at the animated X
        // and Y values.
        mFrameLayoutIn.setPivotY(0f);


        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        // The enlarged frame starts at the thumbnail's left and top with startScale, then moves to
        // its own position at scale 1. With a 100 px thumbnail and a 400 px enlarged frame,
        // startScale is 0.25. Positions come from getLeft and getTop, which are relative to each
        // frame's parent, while only the scale comes from the global rectangles.
        set
                .play(ObjectAnimator.ofFloat(mFrameLayoutIn, View.X,
                        mFrameLayoutOut.getLeft(), mFrameLayoutIn.getLeft()))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn, View.Y,
                        mFrameLayoutOut.getTop(), mFrameLayoutIn.getTop()))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn, View.SCALE_X,
                        startScale, 1f))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn,
                        View.SCALE_Y, startScale, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Keeps the form hidden and reveals the camera icon only once the frame has
                // reached full size.
                mLinearLayout.setVisibility(View.INVISIBLE);
                mCameraIcon.setVisibility(View.VISIBLE);
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel leaves the frame at its intermediate position and scale; the next
                // animation starts from there.
                mCurrentAnimator = null;
            }
        });
        set.start();
        // Stored only after start, so a later zoomIn or zoomOut can cancel this set.
        mCurrentAnimator = set;
    }

    /**
     * Zooms the enlarged frame back down to the thumbnail's bounds, then shows the profile screen.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void zoomOut() {

        // If there's an animation in progress, cancel it immediately and
        // proceed with this one.
        if (mCurrentAnimator != null) {
            // Cancelling a running zoomIn leaves the frame part-way, and the single-value
            // animators below continue from those current values.
            mCurrentAnimator.cancel();
        }
        // Hides the camera icon first, so it does not sit over a shrinking picture.
        mCameraIcon.setVisibility(View.INVISIBLE);
        // Animate the four positioning/sizing properties in parallel,
        // back to their original values.
        AnimatorSet set = new AnimatorSet();
        // Each ObjectAnimator gets only an end value, so it animates from the property's current
        // value to the thumbnail's position and the startScale of the last zoomIn.
        set.play(ObjectAnimator
                .ofFloat(mFrameLayoutIn, View.X, mFrameLayoutOut.getLeft()))
                .with(ObjectAnimator
                        .ofFloat(mFrameLayoutIn, View.Y, mFrameLayoutOut.getTop()))
                .with(ObjectAnimator
                        .ofFloat(mFrameLayoutIn, View.SCALE_X, startScale))
                .with(ObjectAnimator
                        .ofFloat(mFrameLayoutIn,
                                View.SCALE_Y, startScale));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores the layout to its pre-zoom state and makes the thumbnail frame, faded
                // out by zoomIn, opaque again.
                mFrameLayoutIn.setVisibility(View.INVISIBLE);
                mLinearLayout.setVisibility(View.VISIBLE);
                mFrameLayoutOut.setAlpha(1f);
                zoom_out_flag = true;
                mCurrentAnimator = null;
                // Navigation happens only when the animation ends normally; the cancel path below
                // restores the views but stays on this screen.
                Fragment newFragment = new ProfileFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, newFragment);
                transaction.commit();

                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Profile");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Mirrors the end-state reset without replacing the fragment.
                mFrameLayoutIn.setVisibility(View.INVISIBLE);
                mLinearLayout.setVisibility(View.VISIBLE);
                mFrameLayoutOut.setAlpha(1f);
                zoom_out_flag = true;
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;
    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the superclass see the result before it is handled here.
        super.onActivityResult(requestCode, resultCode, data);

        getActivity();
        // Any successful result is treated as a picked image; other result codes do nothing.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap p = null;
            // A null bitmap from getPath, including when the result carries no URI, ends in the
            // "Unsupported file!" toast.
            if (data.getData() != null) {
                p = getPath(data.getData());
            }

            if (p != null) {
                ContentResolver cr = getActivity().getContentResolver();
                // The MIME type of the picked item is passed on to uploadPhoto.
                String mime = cr.getType(data.getData());
                // The image views must be updated before uploadPhoto, because the upload reads the
                // bitmap back from zoomInImage rather than from the picked file.
                zoomOutImage.setImageBitmap(p);
                zoomInImage.setImageBitmap(p);
                // Passes the new bitmap to the loader under the same query-free string used when
                // the loaders were built.
                imageLoader.refreshCache("https://portal.example/readerapi/profile/" + mApp.getUserId_2() + "/pic", p);
                uploadPhoto(mime);
            } else {
                Toast.makeText(getActivity(), "Unsupported file!", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Returns a decoded, downsampled Bitmap rather than a path. It resolves the URI to a file path
     * through the media DATA column, then decodes that file.
     */
    private Bitmap getPath(Uri uri) {
        Bitmap bitmap = null;
        // Only the DATA column is requested, since only the file path is needed.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            String file_path = null;
            // The path stays null if the column is missing or the cursor has no rows, and the
            // method then returns null.
            if (column_index >= 0 && cursor.moveToFirst()) {
                file_path = cursor.getString(column_index);
            }
            // The cursor is closed before decoding, once the path string has been copied out.
            cursor.close();
            if (file_path != null && file_path.length() > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode only fills outWidth and outHeight without allocating pixels,
                // giving calculateInSampleSize the source size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file_path, options);
                // The target is about 150x150, so a large photo is never loaded at full
                // resolution.
                options.inSampleSize = calculateInSampleSize(options, 150, 150);
                options.inJustDecodeBounds = false;
                // The second decode uses the chosen sample size; it can still return null if the
                // file cannot be decoded.
                bitmap = BitmapFactory.decodeFile(file_path, options);
            }
        }

        return bitmap;
    }

    /**
     * Finds the largest power-of-two sample size that keeps both halved dimensions above the
     * requested size. For a 1200x800 image and 150x150, the halves are 600 and 400: 600>150 and
     * 400>150 give 2, then 300 and 200 give 4, then 150 is not above 150, so it returns 4 and
     * decodes to 300x200. It returns 1 when the image already fits.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Both halves must exceed the target, so the loop stops as soon as either dimension
            // would drop to the requested size or below.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Shows a spinner, runs executeMultipartPost off the main thread and reports failure with a
     * toast; anything other than "true" counts as failure.
     */
    public void uploadPhoto(final String contentType) {
        new AsyncTask<Void, Void, String>() {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.error("UpdateprofilePicTask", "Task onPreExecute ");

                // The dialog is created lazily and shared with saveProfileInBackground; if it is
                // already showing it is not shown again.
                if (progressDialog == null) {


                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Updating ... ");
                }
                if (!progressDialog.isShowing())
                    progressDialog.show();


            }


            @Override
            protected String doInBackground(Void... params) {
                String res = "";


                try {
                    // Any exception escaping the upload leaves res as "", which onPostExecute
                    // treats as failure.
                    res = executeMultipartPost(contentType);


                } catch (Exception e) {
                    e.printStackTrace();
                }


                return res;
            }


            @Override
            protected void onPostExecute(String res) {
                super.onPostExecute(res);
                // Nulling the field after dismissing makes the next task build a fresh dialog.
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (!res.equalsIgnoreCase("true")) {
                    Toast.makeText(getActivity(), "Network Error ", Toast.LENGTH_LONG).show();
                }


            }
        }.execute(null, null, null);

    }

    /**
     * Uploads whatever bitmap zoomInImage currently shows and returns "true" on HTTP 200 or
     * "false" otherwise; every exception is caught and also yields "false".
     */
    public String executeMultipartPost(String contentType) throws Exception {
        String s = "false";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();


            // get Bitmap from view
            BitmapDrawable drawable = (BitmapDrawable) zoomInImage.getDrawable();
            // Assumes the drawable is a BitmapDrawable; any other type throws ClassCastException,
            // which the catch turns into "false".
            Bitmap bitmap = drawable.getBitmap();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

            byte[] data = bos.toByteArray();

            // The part is always named with the current epoch milliseconds and typed "image/png",
            // matching the PNG bytes produced above, whatever contentType is.
            ServiceResponse response = ApiClient.doPostRequestWithMultiPart("/users/" + mApp.getUserId_2() + "/uploadpic", new HashMap<String, String>(), data, String.format("profile_%d.png", new Date().getTime()), "image/png");

            // Only an exact 200 counts as success.
            if (response.getStatusCode() == 200) {
                s = "true";
                // Raises the static flag on HomeScreenActivity after a successful upload.
                HomeScreenActivity.mRefreshProfilePic = true;
            }


        } catch (Exception e) {
            e.printStackTrace();
            s = "false";
        }
        return s;
    }


    /**
     * Builds the profile JSON from the captured form values and the dynamic fields, then hands its
     * string form to saveProfileInBackground.
     */
    private void saveProfileData(String mNum) {


        JSONObject userData = new JSONObject();

        try {

            // An empty name or address is still sent, as an empty string, so the key is always
            // present.
            if (fName.length() > 0) {
                userData.put("fname", fName);
            } else {
                userData.put("fname", "");
            }

            if (address.length() > 0) {
                userData.put("address", address);
            } else {
                userData.put("address", "");
            }


            // The test is on the whole field text, not on mNum. Outside India, mNum is always
            // sent. In India it is sent only when the typed text is exactly 14 characters, and
            // otherwise phone goes out as "".
            if (phone.length() == 14 || !mCountry.equalsIgnoreCase("India")) {
                userData.put("phone", mNum);
            } else {
                userData.put("phone", "");
            }

            // Re-reads the same organisation array that built the form, so each key maps to a view
            // tagged with it in mInnerContainer.
            if (mFlag) {
                JSONArray userArray = new JSONObject(session.getOrganization()).getJSONObject("response").getJSONArray("userProfileFields");

                for (byte i = 0; i < userArray.length(); i++) {

                    JSONObject obj = userArray.getJSONObject(i);
                    // findViewWithTag matches the tag set in onCreateView by equals, so the key
                    // string must be the same.
                    EditText view = (EditText) mInnerContainer.findViewWithTag(obj.getString("key"));

                    // Empty dynamic fields are left out of the payload rather than sent as empty
                    // strings.
                    if (view.getText().length() > 0) {
                        // The value is the field's Editable; it becomes a JSON string when
                        // userData.toString() serialises it.
                        userData.put(obj.getString("key"), view.getText());
                    }
                }
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // A JSONException above is only logged, so the request still goes out with whatever keys
        // were added before it.
        saveProfileInBackground(userData.toString());


    }

    /**
     * Merges the saved profile into the user JSON kept by the session: every String-valued key
     * from userData overwrites or adds that key in the stored user, and other keys there are left
     * as they were.
     */
    private void saveuserDataInPrefs(String userData) throws JSONException {
        JSONObject userDataNew;
        JSONObject storedUser;
        storedUser = new JSONObject(session.getUser());
        userDataNew = new JSONObject(userData);

        Iterator<String> keys = userDataNew.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();

            // Non-string values are skipped; the payload is re-parsed from text, so the form
            // fields arrive here as strings.
            if (userDataNew.get(key) instanceof String) {
                storedUser.put(key, userDataNew.get(key));
            }

        }

        // Writes the whole merged user back, replacing the previous stored copy.
        session.saveUserInPrefs(storedUser.toString());

    }

    /**
     * Posts the profile JSON as the single form field "userData", then shows a success or error
     * toast and updates the stored user only on success.
     */
    private void saveProfileInBackground(final String userData) {
        new AsyncTask<Void, Void, String>() {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.error("UserSignUpActivity", "Task onPreExecute ");

                // Reuses the shared dialog if one exists; this task dismisses it afterwards but
                // does not null the field.
                if (progressDialog == null) {


                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Saving...");
                }
                if (!progressDialog.isShowing())
                    progressDialog.show();


            }


            @Override
            protected String doInBackground(Void... params) {

                // Starts from a response with the NULL_STATUS_CODE status, so if the request
                // throws one of the caught exceptions the status is not 200 and the task returns
                // "false".
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                String s = "false";
                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("userData", userData);
                try {
                    // Only IllegalStateException and IOException are caught here; other exceptions
                    // propagate out of doInBackground.
                    response = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/profile", inputMap);


                } catch (IllegalStateException e1) {

                    e1.printStackTrace();
                } catch (IOException e1) {

                    e1.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    s = "true";
                }
                return s;
            }


            @Override
            protected void onPostExecute(String result) {


                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // The stored user is changed only after the server accepted the update, so a
                // failed save leaves local data as it was.
                if (result.equals("true")) {
                    Toast.makeText(getActivity(), "Profile updated successfully.", Toast.LENGTH_LONG).show();

                    try {
                        // A parse failure while merging is only logged, after the success toast
                        // has already been shown.
                        saveuserDataInPrefs(userData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }

            }
        }.execute(null, null, null);

    }


    /**
     * Hides the soft keyboard for the window holding the given view; the activity supplies the
     * input method service.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                view.getApplicationWindowToken(), 0);
    }


}
