/*
 * Fills a course progress report from the fragment arguments. The completion percentage drives the
 * circle, the text label and whether the completion card appears. The pre-course and post-course
 * percentages decide which level markers in the layout become visible. All of this happens once in
 * onCreateView. The download button opens a certificate address in another app only when progress
 * is exactly 100.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.CircleProgressView;

public class CourseReportFragment extends Fragment
{
	private String mCourseID = "";
	private String mTimeSpent;
	/**
	 * This default holds only when there are no arguments. When arguments are present, it is
	 * replaced by whatever COURSE_CREDITS holds.
	 */
	private String courseCredits = "0.5";
	 int preCoursePercentage;
	 int postCoursePercentage;
	 
	 
	private TextView mCourseProgressView;
	private TextView mTimeSpentView;
	private TextView courseSuccessTextView;
	private CircleProgressView mCircleProgressView;
	private CardView mBloomTriangleCard;
	private CardView mCourseCompleteCard;
	private Button mDownloadCertificateButton;
	
	int completePercentage = 0;
	Bundle args;
	
	public CourseReportFragment()
	{}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.course_report_fragment, container, false);
		
		mCourseProgressView = (TextView) view.findViewById(R.id.course_progress_view);
		mTimeSpentView = (TextView) view.findViewById(R.id.time_spent_view);
		courseSuccessTextView = (TextView) view.findViewById(R.id.course_success_message);
		mCircleProgressView = (CircleProgressView) view.findViewById(R.id.circleView);
		mBloomTriangleCard = (CardView) view.findViewById(R.id.bloom_triangle_card);
		mCourseCompleteCard = (CardView) view.findViewById(R.id.course_complete_card);
		mDownloadCertificateButton = (Button) view.findViewById(R.id.download_certificate_button);
		
		// Arguments are read before any view is filled, so every field below already has its final
		// value. A missing int key reads as 0.
		args = getArguments();
			
		if(args != null)
		{
			mCourseID = args.getString("COURSE_ID");
			mTimeSpent = args.getString("TOTAL_TIME_SPENT");
			courseCredits = args.getString("COURSE_CREDITS");
			completePercentage = args.getInt("COURSE_PROGRESS");
			preCoursePercentage = args.getInt("PRE_COURSE_PERCENTAGE");
			postCoursePercentage = args.getInt("POST_COURSE_PERCENTAGE");
			
			
			
		}
		
		
		mCircleProgressView.setValueAnimated(completePercentage);
		mCircleProgressView.setText(completePercentage+"%");
		mCourseProgressView.setText(completePercentage+"%");
		mTimeSpentView.setText(mTimeSpent);
		
		// The bloom triangle card is hidden only when both scores are 0. A single non-zero score
		// keeps it shown.
		if(preCoursePercentage == 0 && postCoursePercentage == 0)
		{
			mBloomTriangleCard.setVisibility(View.GONE);
		}
		
		// Any value of 100 or more shows the completion card along with the credits message.
		if(completePercentage <100)
		{
			mCourseCompleteCard.setVisibility(View.GONE);
		} else {
			
			mCourseCompleteCard.setVisibility(View.VISIBLE);
			courseSuccessTextView.setText("Congratulations for completing the Course. You have earned "+courseCredits+" Credits. You can download your certificate from here.");
		}
		
		// There are two bands. A score of 50 or more shows pre_level_2, and 1 to 49 shows
		// pre_level_1. A score of 0 or less shows neither. For example, 35 lights pre_level_1.
		if(preCoursePercentage > 0)
		{
			
			if(preCoursePercentage >= 50)
			{
				view.findViewById(R.id.pre_level_2).setVisibility(View.VISIBLE);
			} else {
			
				view.findViewById(R.id.pre_level_1).setVisibility(View.VISIBLE);
			}
		
		}
		
		if(postCoursePercentage > 0)
		{
		
			// The bands are checked from the top down and the first match wins: 80+ gives level 5,
			// 60–79 level 4, 40–59 level 3, 20–39 level 2 and 1–19 level 1. For example, 65 fails
			// the 80 test and lights post_level_4.
			if(postCoursePercentage >= 80)
			{
				view.findViewById(R.id.post_level_5).setVisibility(View.VISIBLE);
			}
			
			else if(postCoursePercentage >= 60)
			{
				view.findViewById(R.id.post_level_4).setVisibility(View.VISIBLE);
			}
				
			else if(postCoursePercentage >= 40)
			{
				view.findViewById(R.id.post_level_3).setVisibility(View.VISIBLE);
			}
				
			else if(postCoursePercentage >= 20)
			{
				view.findViewById(R.id.post_level_2).setVisibility(View.VISIBLE);
			}
			else 
			{
				view.findViewById(R.id.post_level_1).setVisibility(View.VISIBLE);
			}
		}
		
		
		mDownloadCertificateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
			
				// The value is read at click time, and the click acts only when progress equals
				// exactly 100.
				if(completePercentage == 100)
				{
					ApplicationLevel app = ApplicationLevel.getInstance();
					
					// The session id, user id and org id from the application singleton go in as
					// query parameters, with the course id in the path.
					String url = "https://learn.example/readerapi/courses/"+mCourseID+"/certificate/download?authToken=" + app.getSessionId() + "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId();
					
					// ACTION_VIEW hands the address to another app on the device that handles it.
					// The fragment itself downloads nothing.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			}
		});
		
		
		return view;
	}

	
}
