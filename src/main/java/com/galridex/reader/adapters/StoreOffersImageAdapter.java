/*
 * Pages through store offer banners, one fragment for each entry of a JSON array read from the
 * session, and opens the matching screen when a banner is tapped. The context, image loader, offer
 * array and page-width fraction are static so the static nested ImageFragment can reach them. Each
 * new adapter overwrites these values for every fragment. getItem copies an entry's image and link
 * URLs into the fragment's arguments. The fragment then loads the image and routes a tap by
 * matching substrings of the link.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreOffersImageAdapter extends FragmentStatePagerAdapter {


    private static Context mContext;
    private static ImageLoader mImageLoader;
    private static JSONArray offersArray;
    /**
     * Fraction of the pager width that each page takes. At 1.0 a page fills the pager, and a
     * smaller value, such as 0.8, leaves part of the next banner visible.
     */
    private static float flag = 1.0f;


    public StoreOffersImageAdapter(FragmentManager fm, Context context, float flag) {
        super(fm);
        // The application context is stored because the field is static and outlives any single
        // activity.
        mContext = context.getApplicationContext();
        StoreOffersImageAdapter.flag = flag;
        offersArray = Utility.getStoreOffersImages(SessionUtility.getInstance(context));
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    @Override
    public Fragment getItem(int pos) {
        ImageFragment f = new ImageFragment();
        Bundle args = new Bundle();
        // A missing key leaves that argument null; the click handler ignores a null offer link.
        try {
            // If the index is out of range or the entry is not an object, the exception is logged
            // and both arguments stay unset, which reads back as null.
            JSONObject obj = offersArray.getJSONObject(pos);
            args.putString("IMAGE_URL", obj.optString("offerImageURL", null));
            args.putString("OFFER_URL", obj.optString("offerURL", null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public float getPageWidth(int position) {
        return flag;
    }


    @Override
    public int getCount() {
        // A null or empty array gives zero pages.
        return (offersArray != null && offersArray.length() > 0) ? offersArray.length() : 0;
    }


    public static class ImageFragment extends Fragment {

        private NetworkImageView mImage;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.store_offers_item, container, false);
            mImage = (NetworkImageView) view.findViewById(R.id.offer_image);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Bundle mArgs = getArguments();
            // The organisation's domain is passed to parseStoreUrl when a link leads to a store
            // listing.
            final String host = getResources().getString(R.string.org_domain_name).trim();
            String imageUrl = mArgs.getString("IMAGE_URL");
            final String offerUrl = mArgs.getString("OFFER_URL");
            mImage.setImageUrl(imageUrl, mImageLoader);

            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (offerUrl == null) {
                        return;
                    }
                    // Checks run in this order and the first match wins. A link containing
                    // "/store/content/" always opens the listing screen, with type, title, query,
                    // level, sort and filter taken from parseStoreUrl.
                    if (offerUrl.contains("/store/content/")) {
                        StoreHomeEntity item = Utility.parseStoreUrl(offerUrl, host);
                        Intent intent = new Intent(mContext, StoreEndLevelItemListActivity.class);
                        intent.putExtra("HOME_ITEMS_JSON", "");
                        intent.putExtra("ITEMS_TYPE", item.getType());
                        intent.putExtra("ITEMS_TITLE", item.getTitle());
                        intent.putExtra("QUERY_DATA", item.getQueryData());
                        intent.putExtra("ITEM_LEVEL", item.getLevel());
                        intent.putExtra("SORT_BY", item.getSortBy());
                        intent.putExtra("SORT_DIR", item.getSortDir());
                        intent.putExtra("FILTER_LABEL", item.getFilterLabel());
                        startActivity(intent);
                    } else if (offerUrl.contains("/store/eBooks/description")) {
                        Intent intent = new Intent(mContext, StoreBookDetailActivity.class);
                        // Detail screens get the offer link as the intent's data URI rather than
                        // as an extra.
                        intent.setData(Uri.parse(offerUrl));
                        startActivity(intent);
                    } else if (offerUrl.contains("/store/assessments/description")) {
                        Intent intent = new Intent(mContext, StoreAssessmentDetailActivity.class);
                        intent.setData(Uri.parse(offerUrl));
                        startActivity(intent);
                    } else if (offerUrl.contains("/store/packages/description")) {
                        Intent intent = new Intent(mContext, StorePackageDetailActivity.class);
                        intent.setData(Uri.parse(offerUrl));
                        startActivity(intent);
                    } else if (offerUrl.contains("play.google.com")) {
                        // ACTION_VIEW lets the system choose the app that handles the store link.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(offerUrl)));
                    } else {
                        // Any other link opens inside WebviewActivity, passed through the URL
                        // extra.
                        Intent i = new Intent(mContext, WebviewActivity.class);
                        i.putExtra("URL", offerUrl);
                        startActivity(i);
                    }
                }
            });
        }
    }
}
