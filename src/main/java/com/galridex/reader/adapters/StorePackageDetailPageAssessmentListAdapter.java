/*
 * Shows assessments as grid cells, each with a publisher, a title and a thumbnail loaded over the
 * network. The adapter keeps a reference to the caller's list and reads from it on every bind. A
 * new list takes effect through upDateEntries, which swaps the reference and redraws every row.
 * Images are fetched through the application-wide image loader, which the constructor takes once.
 */
package com.galridex.reader.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentEntity;

import java.util.ArrayList;

public class StorePackageDetailPageAssessmentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = StorePackageDetailPageAssessmentListAdapter.class.getSimpleName();
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private ArrayList<AssessmentEntity> assessmentList;
    private ImageLoader imageLoader;

    public StorePackageDetailPageAssessmentListAdapter(ArrayList<AssessmentEntity> assessmentsAdapterData) {
        this.assessmentList = assessmentsAdapterData;
        imageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookstore_package_detail_page_gridview_item, parent, false);
        return new StorePackageDetailPageAssessmentListAdapter.SpViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        SpViewHolder spHolder = (SpViewHolder) holder;
        spHolder.publisher.setText(assessmentList.get(position).getPublisher());
        spHolder.title.setText(assessmentList.get(position).getTitle());
        // The placeholder is set before the URL, so it shows while a download runs and whenever
        // the entry has no thumbnail.
        spHolder.thumbnail.setDefaultImageResId(R.drawable.book_background);

        String url = assessmentList.get(position).getThumbnailUrl();

        // Null and empty URLs both take the null branch, which clears any image a recycled cell
        // still shows and leaves the placeholder.
        if (url != null && url.length() != 0)
            spHolder.thumbnail.setImageUrl(url, imageLoader);
        else
            spHolder.thumbnail.setImageUrl(null, imageLoader);
    }

    @Override
    public int getItemCount() {
        return assessmentList != null ? assessmentList.size() : 0;
    }

    /**
     * Replaces the list reference rather than copying it, then redraws every row because the
     * change is not described item by item.
     */
    public void upDateEntries(ArrayList<AssessmentEntity> entries) {
        this.assessmentList = entries;
        notifyDataSetChanged();
    }

    private class SpViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView publisher;
        NetworkImageView thumbnail;

        public SpViewHolder(View itemView) {
            super(itemView);
            publisher = (TextView) itemView.findViewById(R.id.bs_package_item_publisher);
            title = (TextView) itemView.findViewById(R.id.bs_package_item_title);
            thumbnail = (NetworkImageView) itemView.findViewById(R.id.bs_package_item_thumnail);
        }
    }
}
