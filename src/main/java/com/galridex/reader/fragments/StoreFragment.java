/*
 * Builds the store home screen for one item type (eBooks, assessments or packages): a vertical
 * list with a header of category tags and an optional ad, one row per store category read from the
 * cached organization JSON, and a footer form for requesting a missing book. Each category row
 * holds a horizontal list that fetches products from the server twelve at a time with an
 * AsyncTask, while the header fetches its category tags with a separate task. Paging state (skip
 * offset, loading flag, loaded items) lives on each StoreHomeEntity, so it survives when a row's
 * view holder is recycled. mType, read from the fragment arguments, picks the JSON array, is sent
 * with every request and chooses which detail screen a product tap opens. onAttach must run before
 * onActivityCreated, because the latter uses mApp to get the image loader.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.listeners.StoreOverflowMenuIconClickListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment extends Fragment {
	/**
	 * Host activity stored in onAttach; the view holders and background tasks use it for dialogs,
	 * toasts, intents and connectivity checks.
	 */
	private Activity mActivity;
	ApplicationLevel mApp;
	private ProgressBar mProgressBar;
	private RecyclerView mStoreHomeScreenRecyclerView;
	private VerticalAdapter mVerticalAdapter;
	private String mCurrencySymbol = "";
	/**
	 * Category rows shown between header and footer; filled only when empty, and passed by
	 * reference to VerticalAdapter, so a recreated view on the same fragment instance reuses the
	 * rows already parsed.
	 */
	private ArrayList<StoreHomeEntity> BS_ITEM_LIST = new ArrayList<StoreHomeEntity>();
	private ImageLoader imageLoader;
	private int mLevel = 0;
	private Bundle mArgs;
	private SessionUtility prefs;
	/**
	 * Item type from the ITEM_TYPE argument; the code compares it with "eBooks", "assessments" and
	 * "packages".
	 */
	private String mType;

	// ---------------------------------------------------------------
	// Function defined in lifeCycle of android fragment.
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// Must be set here, before onActivityCreated asks it for the shared image loader.
		mApp = ApplicationLevel.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.store_fragment, container, false);
		mProgressBar = (ProgressBar) view
				.findViewById(R.id.store_progress_bar);
		mStoreHomeScreenRecyclerView = (RecyclerView) view
				.findViewById(R.id.store_home_vertical_list);
		mStoreHomeScreenRecyclerView
				.setLayoutManager(new LinearLayoutManager(mActivity,
						LinearLayoutManager.VERTICAL, false));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("Store");
		imageLoader = mApp.getImageLoader();
		// Symbol placed before prices on product cards.
		mCurrencySymbol = getResources().getString(R.string.currency_symbol);
		prefs = SessionUtility.getInstance(getActivity());
		mArgs = getArguments();
		if (mArgs != null && mArgs.containsKey("ITEM_TYPE")) {
			mType = mArgs.getString("ITEM_TYPE");
		}
		// Parses only on the first call, so returning to this fragment does not append duplicate
		// rows.
		if (BS_ITEM_LIST.size() == 0) {
			JSONArray items = new JSONArray();
			try {
				// If mType matches none of the three types, items stays an empty array and no
				// category rows are shown.
				if (mType.equals("eBooks")) {
					items = new JSONObject(prefs.getOrganization())
							.getJSONObject("response").getJSONArray("storeEbooksCategories");
				} else if (mType.equals("assessments")) {
					items = new JSONObject(prefs.getOrganization())
							.getJSONObject("response").getJSONArray(
									"storeAssessmentsCategories");
				}else if (mType.equals("packages")) {
					items = new JSONObject(prefs.getOrganization())
							.getJSONObject("response").getJSONArray(
									"storePackagesCategories");
				}
				// Each category JSON object becomes a StoreHomeEntity through
				// Utility.parseStoreUrl, tagged with the current type.
				for (byte i = 0; i < items.length(); i++) {
					BS_ITEM_LIST.add(Utility.parseStoreUrl(
							items.getJSONObject(i), mType));
				}
			} catch (Exception e) {
			}
		}
		// The adapter holds the same list object, so it sees later additions to BS_ITEM_LIST
		// without being rebuilt.
		mVerticalAdapter = new VerticalAdapter(BS_ITEM_LIST);
		mStoreHomeScreenRecyclerView.setAdapter(mVerticalAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so analytics counts the time this screen is
		// visible.
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(
				getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(
				getActivity());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
            // Uses reflection to clear the support Fragment's private mChildFragmentManager after
            // detaching; if that field name is missing or inaccessible, detaching fails with a
            // RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	// ---------------------------------------------------------------
	private class CategoriesAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> implements
			CategoryDelegate {
		/**
		 * Tags appended by addData; setData triggers a network load only while this list is still
		 * empty.
		 */
		private ArrayList<StoreCategoryEntity> mCategoryList = new ArrayList<StoreCategoryEntity>();
		private LoadCategoryDataTask mLoadCategories;

		private class CategoryViewHolder extends RecyclerView.ViewHolder {
			private final TextView tag;

			public CategoryViewHolder(View itemView) {
				super(itemView);
				tag = (TextView) itemView
						.findViewById(R.id.store_category_tag_text);
			}
		}

		/**
		 * Called by LoadCategoryDataTask.onPostExecute on the main thread with the parsed tags.
		 */
		@Override
		public void onTaskFisnishGettingData(
				ArrayList<StoreCategoryEntity> result) {
			addData(result);
		}

		public void setData() {
			// The header is bound again each time it scrolls into view; this check stops a reload
			// once tags exist.
			if (mCategoryList.size() == 0) {
				loadCategoryData();
			}
		}

		public void addData(ArrayList<StoreCategoryEntity> data) {
			// A null result leaves the list as is but still refreshes the view.
			if (data != null) {
				mCategoryList.addAll(data);
			}
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			Context context = parent.getContext();
			View itemView;
			RecyclerView.ViewHolder holder = null;
			itemView = LayoutInflater.from(context).inflate(
					R.layout.store_category_tags_view, parent, false);
			holder = new CategoryViewHolder(itemView);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder rawHolder,
				int position) {
			CategoryViewHolder holder = (CategoryViewHolder) rawHolder;
			final StoreCategoryEntity categoryEntity = mCategoryList
					.get(position);
			holder.tag.setText(categoryEntity.getTitle());
			holder.tag.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the category screen with everything needed to query this tag: type,
					// level, title, query data and breadcrumb.
					Intent intent = new Intent(getActivity(),
							StoreCategoryActivity.class);
					intent.putExtra("ITEM_TYPE", mType);
					intent.putExtra("ITEM_LEVEL", categoryEntity.getLevel());
					intent.putExtra("ITEM_TITLE", categoryEntity.getTitle());
					intent.putExtra("QUERY_DATA", categoryEntity.getQueryData());
					intent.putStringArrayListExtra("BREAD_CRUM",
							categoryEntity.getBreadCrum());
					getActivity().startActivity(intent);
				}

			});
		}

		@Override
		public int getItemCount() {
			return mCategoryList.size();
		}

		// Load categories
		private void loadCategoryData() {
			// Only one category load runs per adapter; a new request cancels the previous one.
			if (mLoadCategories != null) {
				mLoadCategories.cancel(true);
			}
			mLoadCategories = new LoadCategoryDataTask();
			mLoadCategories.setDelegate(this);
			// Load Items
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mLoadCategories.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, "");
			} else {
				mLoadCategories.execute("");
			}
		}

		private class LoadCategoryDataTask extends
				AsyncTask<String, String, ArrayList<StoreCategoryEntity>> {
			CategoryDelegate delegate;

			private void setDelegate(CategoryDelegate delegate) {
				this.delegate = delegate;
			}

			@Override
			protected ArrayList<StoreCategoryEntity> doInBackground(
					String... params) {
				// Starts with NULL_STATUS_CODE so a thrown IO or state exception ends as a non-200
				// response and an empty list.
				ServiceResponse response = new ServiceResponse("",
						Utility.NULL_STATUS_CODE);
				Map<String, String> inputMap = new HashMap<String, String>();
				JSONObject queryData = new JSONObject();
				// The first request asks for level 0 with an empty queryData object, which
				// serializes as "{}".
				inputMap.put("type", mType);
				inputMap.put("queryData", queryData.toString());
				inputMap.put("level", "0");
				try {
					response = ApiClient.doGetRequest("bs/" + "organizations/"
							+ ApplicationLevel.getInstance().getOrgId()
							+ "/categories/level/v2", inputMap);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				ArrayList<StoreCategoryEntity> categoryList = new ArrayList<>();
				if (response.getStatusCode() == 200) {
					try {
						JSONArray categoryListArray = new JSONArray(
								response.getResponse());
						// A single top-level category: list its second-level categories instead
						if (categoryListArray.length() == 1) {
							// The breadcrumb holds the single top category's filter1 value, and
							// the same value goes into queryData so the level 1 request is limited
							// to that category.
							ArrayList<String> breadCrum = new ArrayList<String>();
							breadCrum
									.add(categoryListArray
											.getJSONObject(0)
											.getJSONObject("_id")
											.getString(
													"galridex:resource.galridex:filter1"));
							queryData
									.put("galridex:resource.galridex:filter1",
											categoryListArray
													.getJSONObject(0)
													.getJSONObject("_id")
													.getString(
															"galridex:resource.galridex:filter1"));
							inputMap.put("queryData", queryData.toString());
							inputMap.put("level", "1");
							response = ApiClient.doGetRequest(
									"bs/"
											+ "organizations/"
											+ ApplicationLevel.getInstance()
													.getOrgId()
											+ "/categories/level/v2",
									inputMap);
							// If the second request fails, categoryListArray still holds the one
							// top entry and the loop below lists it as a level 1 tag; if it
							// succeeds with an empty array, the loop below adds nothing and the
							// result is empty.
							if (response.getStatusCode() == 200) {
								categoryListArray = new JSONArray(
										response.getResponse());
								if (categoryListArray.length() >= 1) {
									for (int i = 0; i < categoryListArray
											.length(); i++) {
										String title = categoryListArray
												.getJSONObject(i)
												.getJSONObject("_id")
												.getString(
														"galridex:resource.galridex:filter2");
										// Entries whose title is empty or equals "{}" or "null"
										// are skipped and produce no tag.
										if (!(!title.isEmpty() && title != null
												&& !title.equals("{}") && !title
													.equals("null"))) {
											continue;
										}
										StoreCategoryEntity category = new StoreCategoryEntity();
										category.setTitle(title);
										category.setBreadCrum(breadCrum);
										category.setQueryData(queryData
												.toString());
										// Second-level tags carry level 2 plus the parent
										// breadcrumb and filter query, so the category screen can
										// narrow to them.
										category.setLevel(2);
										category.setCount(categoryListArray
												.getJSONObject(i).getInt(
														"count"));
										categoryList.add(category);
									}
									// Returns here so the level 1 loop below does not also run on
									// the second-level results.
									return categoryList;
								}
							}
						}
						// Two or more top categories: each becomes a level 1 tag with no
						// breadcrumb and no query data.
						for (int i = 0; i < categoryListArray.length(); i++) {

							String title = categoryListArray
									.getJSONObject(i).getJSONObject("_id")
									.getString("galridex:resource.galridex:filter1");
							if (!(!title.isEmpty() && title != null
									&& !title.equals("{}") && !title
										.equals("null"))) {
								continue;
							}
							StoreCategoryEntity category = new StoreCategoryEntity();
							category.setTitle(title);
							category.setBreadCrum(new ArrayList<String>());
							category.setQueryData("");
							category.setLevel(1);
							category.setCount(categoryListArray
									.getJSONObject(i).getInt("count"));
							categoryList.add(category);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return categoryList;
			}

			@Override
			protected void onPostExecute(
					final ArrayList<StoreCategoryEntity> entries) {
				// No delegate means the result is dropped.
				if (delegate != null) {
					delegate.onTaskFisnishGettingData(entries);
				}
			}

		}
	}

	private class VerticalAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private static final int TYPE_ITEM = 1;
		private static final int TYPE_HEADER = 0; // View types: header at the top,
													// category rows in between,
													// footer at the bottom.
		private static final int TYPE_FOOTER = 2;

		/**
		 * Same list as BS_ITEM_LIST. Positions map as 0 = header, 1..n = category rows, n+1 =
		 * footer.
		 */
		private ArrayList<StoreHomeEntity> mDataList;

		public VerticalAdapter(ArrayList<StoreHomeEntity> data) {
			mDataList = data;
		}

		/**
		 * Row holder for one category: a title, a More button and a horizontal product list with
		 * its own HorizontalAdapter. The holder acts as that adapter's hide listener for the row
		 * spinner.
		 */
		private class VerticalListViewHolder extends RecyclerView.ViewHolder
				implements HideProgressListener {

			private TextView title;
			private Button mMoreBtn;
			private ProgressBar secondryProgressBar;
			private RecyclerView horizontalList;
			private HorizontalAdapter horizontalAdapter;

			public VerticalListViewHolder(View itemView) {
				super(itemView);
				Context context = itemView.getContext();
				title = (TextView) itemView
						.findViewById(R.id.store_category_title);
				mMoreBtn = (Button) itemView
						.findViewById(R.id.store_category_view_more_btn);
				secondryProgressBar = (ProgressBar) itemView
						.findViewById(R.id.secondary_progress_bar);
				horizontalList = (RecyclerView) itemView
						.findViewById(R.id.item_horizontal_list);
				horizontalList.setLayoutManager(new LinearLayoutManager(
						context, LinearLayoutManager.HORIZONTAL, false));
				// Turned off so the inner horizontal list does not join nested scrolling with the
				// outer vertical list.
				horizontalList.setNestedScrollingEnabled(false);
				// Created once per holder; when the holder is reused for another category, setData
				// switches the adapter to that category's entity.
				horizontalAdapter = new HorizontalAdapter();
				horizontalAdapter.setHideDelegate(this);
				horizontalList.setAdapter(horizontalAdapter);
			}

			@Override
			public void hide() {
				secondryProgressBar.setVisibility(View.GONE);
			}
		}

		private class HeaderViewHolder extends RecyclerView.ViewHolder {
			private RecyclerView tagsViewList;
			private NativeExpressAdView adView;
			private CategoriesAdapter tagsAdapter;

			public HeaderViewHolder(View itemView) {
				super(itemView);
				Context context = itemView.getContext();
				tagsViewList = (RecyclerView) itemView
						.findViewById(R.id.tags_horizontal_list);
				adView = (NativeExpressAdView) itemView.findViewById(R.id.adView);
				tagsViewList
						.setLayoutManager(new LinearLayoutManager(context,
								LinearLayoutManager.HORIZONTAL, false));
				tagsViewList.setNestedScrollingEnabled(false);
				// A new tags adapter per header holder, so a freshly created header loads its tags
				// again.
				tagsAdapter = new CategoriesAdapter();
				tagsViewList.setAdapter(tagsAdapter);
				// The ad loads only when the activity is attached, the device is online and the
				// store-home ad setting is on; otherwise the ad view is removed from the layout.
				// The request is built with a registered test device.
				if (mActivity != null
						&& Utility.isInternetConnected(mActivity)
						&& Utility.isAdOnStoreHome(mActivity)) {
				AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("B2F6EFE303420515A9D899113A43FF30")
				.build();
				adView.loadAd(adRequest);
				} else {
					adView.setVisibility(View.GONE);
				}
			}

		}

		private class FooterViewHolder extends RecyclerView.ViewHolder {
			private View mFooterView;
			private EditText mBookName;
			private EditText mAuthorOrPublisher;
			private NetworkImageView mGoToGalridexImage;
			private LinearLayout mSpayeelinkContainer;
			private Button mRequestBtn;

			public FooterViewHolder(View itemView) {
				super(itemView);
				mFooterView = itemView;
				mBookName = (EditText) itemView.findViewById(R.id.book_name);
				mAuthorOrPublisher = (EditText) itemView
						.findViewById(R.id.author_or_publisher);
				mGoToGalridexImage = (NetworkImageView) itemView
						.findViewById(R.id.go_to_galridex_app_img);
				mSpayeelinkContainer = (LinearLayout) itemView
						.findViewById(R.id.galridex_link_container);
				mRequestBtn = (Button) itemView.findViewById(R.id.request_button);
				// The organization alias, used to build the banner image URL, the store referral
				// parameters and the request mail subject.
				final String alias = prefs.getOrganizationInfoByString("alias");
				// The promotion banner is hidden for the "learn" alias and whenever
				// isGalridexBranding is anything other than "true". Otherwise the banner image URL
				// is built from the alias.
				if (alias.equals("learn")
						|| !prefs.getOrganizationInfoByString(
								"isGalridexBranding").equalsIgnoreCase("true")) {
					mSpayeelinkContainer.setVisibility(View.GONE);
				
				
				} else {
					final String path = "https://s3-ap-southeast-1.amazonaws.com/spayeestatic/app-promotion/"
							+ alias + "MoreBooksBanner.webp";
					mGoToGalridexImage.setImageUrl(path,
							imageLoader);
					mGoToGalridexImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Store listing id with referral parameters that carry the alias; the
							// market: URI is tried first, and the web listing opens only when no
							// app can handle it.
							String appPackageName = "com.galridex.learn.reader&referrer=utm_source%3Db2bapps%26utm_medium%3Dbrandicon%26utm_term%3D"
									+ alias + "%26utm_content%3D" + alias + "%26utm_campaign%3DOnboard";

							try {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ appPackageName)));
							} catch (android.content.ActivityNotFoundException anfe) {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id="
												+ appPackageName)));
							}
						}
					});
				}
				mRequestBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Checks run in order (title, author/publisher, email present, email
						// valid, connectivity) and the first failure shows its message instead of
						// sending.
						String bookName = mBookName.getText().toString();
						String AuthorOrPublisher = mAuthorOrPublisher.getText()
								.toString();
						String emailId = Utility.getRegisteredEmailId(mActivity);
						if (emailId.length() > 0)
							GalridexLogger.debug("emailId:", emailId);
						if (bookName.equals(""))
							Utility.alertdialog(mActivity, "Error",
									"Please enter Book Title.");
						else if (AuthorOrPublisher.equals(""))
							Utility.alertdialog(mActivity, "Error",
									"Please enter Author or Publisher's name.");
						else if (emailId.equals("")) {

							// With no registered email, GET_ACCOUNTS is requested with request
							// code 2 on both rationale branches; only when the permission is
							// already granted and the email is still empty is the user asked to
							// provide one.
							if (ContextCompat.checkSelfPermission(getActivity(),
									Manifest.permission.GET_ACCOUNTS)
									!= PackageManager.PERMISSION_GRANTED) {

								if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
										Manifest.permission.GET_ACCOUNTS)) {
									ActivityCompat.requestPermissions(getActivity(),
											new String[]{Manifest.permission.GET_ACCOUNTS},
											2);
								} else {
									ActivityCompat.requestPermissions(getActivity(),
											new String[]{Manifest.permission.GET_ACCOUNTS},
											2);
								}
							} else {
								Utility.alertdialog(mActivity, "Error",
										"Please provide email id");
							}

						} else if (Utility.isValidEmail(emailId) == false) {
							Utility.alertdialog(
									mActivity,
									"Error",
									"Email Id you entered is invalid. Please enter a valid Email Id.");
						} else if (Utility.isInternetConnected(mActivity)) {
							// Disabled so repeated taps cannot send duplicate requests;
							// onPostExecute enables it again on success and on failure.
							mRequestBtn.setPressed(true);
							mRequestBtn.setEnabled(false);
							VerticalAdapter.this.sendBookRequestInBackground(
									mBookName, mAuthorOrPublisher, mRequestBtn,
									bookName, AuthorOrPublisher, emailId);
						} else
							Toast.makeText(mActivity, "No Internet Connection.",
									Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		// ////////
		// Sending Book request
		private void sendBookRequestInBackground(final EditText bookEditText,
				final EditText authorPublisherEditText, final Button requestBtn,
				final String bookTitle, final String authorOrPublisher,
				final String emailId) {
			// Runs on AsyncTask's default executor; the result is the string "success" or
			// "failure", which onPostExecute compares.
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					Map<String, String> inputMap = new HashMap<String, String>();
					ServiceResponse response = new ServiceResponse("",
							Utility.NULL_STATUS_CODE);
					// The mail carries the title and author in the message, the alias in the
					// subject and the trimmed email as sender.
					inputMap.put("message", "Book Title : " + bookTitle
							+ " Author/Publisher:" + authorOrPublisher);
					inputMap.put("subject", "Request for new Book ["
							+ prefs.getOrganizationInfoByString("alias") + "]");
					inputMap.put("from", emailId.trim());
					try {
						response = ApiClient.doPostRequest("sendRequestMail", inputMap);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Only HTTP 200 counts as success; an exception leaves NULL_STATUS_CODE and
					// gives "failure".
					return (response.getStatusCode() == 200) ? "success"
							: "failure";

				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					requestBtn.setPressed(false);
					requestBtn.setEnabled(true);
					if (result.equals("success")) {
						// Hides the soft keyboard through whichever view currently holds focus.
						View view = mActivity.getCurrentFocus();
						if (view != null) {
							InputMethodManager imm = (InputMethodManager) mActivity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(view.getWindowToken(),
									0);
						}
						// The dialog is shown only while the activity is alive. Its neutral button
						// searches for the title and author joined by a space, e.g. "Title" and
						// "Author" give "Title Author".
						if (mActivity != null && !mActivity.isFinishing()) {
							new AlertDialog.Builder(mActivity)
									.setTitle("Thanks For The Request.")
									.setMessage(
											"Once the eBook is available, You will be notified via email. Keep Learning :)")
									.setCancelable(true)
									.setNeutralButton(
											"Show Similar Results",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													Intent i = new Intent(
															mActivity,
															SearchActivity.class);
													i.putExtra(
															"PRE_SEARCH_QUERY",
															bookTitle + " "
																	+ authorOrPublisher);
													mActivity.startActivity(i);
												}
											}).show();
						}
						// The inputs are cleared only on success, so after a failure the user can
						// retry without retyping.
						bookEditText.setText("");
						bookEditText.clearFocus();
						authorPublisherEditText.setText("");
						authorPublisherEditText.clearFocus();
					} else
						Toast.makeText(mActivity,
								mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT)
								.show();
				}

			}.execute(null, null, null);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			Context context = parent.getContext();
			View v = null;
			// Inflates a header, footer or category row layout; getItemViewType only returns these
			// three types, so the trailing null is not reached.
			if (viewType == TYPE_HEADER) {
				v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.store_header, parent, false);
				return new HeaderViewHolder(v);
			} else if (viewType == TYPE_FOOTER) {
				v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.store_footer, parent, false);
				return new FooterViewHolder(v);
			} else if (viewType == TYPE_ITEM) {
				View itemView;
				RecyclerView.ViewHolder holder = null;
				itemView = LayoutInflater.from(context).inflate(
						R.layout.store_home_gridview_item, parent, false);
				holder = new VerticalListViewHolder(itemView);
				return holder;
			}
			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder rawHolder,
				final int position) {
			if (rawHolder instanceof VerticalListViewHolder) {
				// Shifts past the header: adapter position 1 is mDataList index 0.
				final int pos = position - 1;
				VerticalListViewHolder holder = (VerticalListViewHolder) rawHolder;
				holder.title.setText(mDataList.get(pos).getTitle());
				// The entity's own item list is handed to the row, so loaded pages stay on the
				// entity when the holder is recycled.
				holder.horizontalAdapter.setData(mDataList.get(pos));
				holder.mMoreBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ApplicationLevel) getActivity().getApplication())
						.sendAnalyticsEvent("STORE",
								"StoreHomeMoreButtonClicked",
								"StoreHomeMoreButtonClicked", (long) 1);
						// Opens the full list for this category with its type, title, query,
						// level, sort and filter label; HOME_ITEMS_JSON is sent empty.
						Intent intent = new Intent(getActivity(),
								StoreEndLevelItemListActivity.class);
						intent.putExtra("HOME_ITEMS_JSON", "");
						intent.putExtra("ITEMS_TYPE",
								mDataList.get(pos).getType());
						intent.putExtra("ITEMS_TITLE",
								mDataList.get(pos).getTitle());
						intent.putExtra("QUERY_DATA",
								mDataList.get(pos).getQueryData());
						intent.putExtra("ITEM_LEVEL",
								mDataList.get(pos).getLevel());
						intent.putExtra("SORT_BY",
								mDataList.get(pos).getSortBy());
						intent.putExtra("SORT_DIR",
								mDataList.get(pos).getSortDir());
						intent.putExtra("FILTER_LABEL",
								mDataList.get(pos).getFilterLabel());
						startActivity(intent);
					}
				});

			} else if (rawHolder instanceof HeaderViewHolder) {
				HeaderViewHolder holder = (HeaderViewHolder) rawHolder;
				holder.tagsAdapter.setData();
			} else if (rawHolder instanceof FooterViewHolder) {
				FooterViewHolder holder = (FooterViewHolder) rawHolder;
				// Makes the footer visible once there is at least one category row; this bind
				// never hides it.
				if (mDataList.size() > 0)
					holder.mFooterView.setVisibility(View.VISIBLE);
			}
		}

		// Here we identify the view type for every position in the list.
		@Override
		public int getItemViewType(int position) {
			if (isPositionHeader(position))
				return TYPE_HEADER;
			else if (isPositionFooter(position))
				return TYPE_FOOTER;
			return TYPE_ITEM;
		}

		// Here we identify the view type based on the position for the
		// condition.
		private boolean isPositionHeader(int position) {
			return position == 0;
		}

		private boolean isPositionFooter(int position) {
			// With 3 rows: positions 0 header, 1 to 3 rows, 4 footer, so getItemCount returns 5.
			return position == mDataList.size() + 1;
		}

		@Override
		public int getItemCount() {
			return mDataList.size() + 2;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	// ----------------------------------------------------------------------

	private class HorizontalAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> implements
			TaskDelegate {
		/**
		 * Shows one category's products. mStoreEntityList is the same list object as
		 * item.getItemList(), so addData appends straight into the entity.
		 */
		private LoadHorizontalData mLoadHorizontalData;
		private ArrayList<BookEntity> mStoreEntityList = new ArrayList<BookEntity>();
		HideProgressListener hideDelegate;
		StoreHomeEntity item;

		void setHideDelegate(HideProgressListener hideDelegate) {
			this.hideDelegate = hideDelegate;
		}

		@Override
		public void onTaskFisnishGettingData(ArrayList<BookEntity> result) {
			addData(result);
		}

		/**
		 * Switches the adapter to a category: an empty list starts the first page load, otherwise
		 * the cached items are redrawn.
		 */
		public void setData(StoreHomeEntity item) {
			this.mStoreEntityList = item.getItemList();
			this.item = item;
			if (this.mStoreEntityList.size() == 0) {
				loadMoreData();
			} else {
				notifyDataSetChanged();
			}
		}

		public void addData(ArrayList<BookEntity> data) {
			if (data != null) {
				this.mStoreEntityList.addAll(data);
			}
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			Context context = parent.getContext();
			View itemView;
			RecyclerView.ViewHolder holder = null;
				itemView = LayoutInflater.from(context).inflate(
						R.layout.store_end_level_grid_view_item, parent, false);
				holder = new ItemViewHolder(itemView);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder rawHolder,
				int position) {
				ItemViewHolder holder = (ItemViewHolder) rawHolder;
				// Binding the last card starts the next page when none is loading; that card's
				// spinner shows only if a load really started. Any other bind hides both the row
				// spinner and the card spinner.
				if (closeToEnd(position) && !item.isLoading()) {
					loadMoreData();
					if (item.isLoading())
						holder.smallProgressBar.setVisibility(View.VISIBLE);
				} else {
					hideDelegate.hide();
					holder.smallProgressBar.setVisibility(View.GONE);
				}
				holder.mTitle.setText(this.mStoreEntityList.get(position)
						.getTitle());
				// A price or MRP of "0" shows Free with no strike-through. Otherwise a positive
				// discount shows the MRP struck through plus the price (MRP 500, price 400,
				// discount 20 gives "500" struck and "400"), and a zero discount shows only the
				// MRP. The strike flag is cleared explicitly because holders are reused.
				if (this.mStoreEntityList.get(position).getPrice().equals("0")
						|| this.mStoreEntityList.get(position).getMrp()
								.equals("0")) {
					holder.mrp.setText("");
					holder.mrp
							.setPaintFlags(holder.mrp.getPaintFlags()
									& ~Paint.STRIKE_THRU_TEXT_FLAG);
					holder.price.setText("Free");
				} else {
					double discount = Double
							.parseDouble(this.mStoreEntityList.get(position)
									.getDiscount());
					if (discount > 0d) {
						holder.mrp.setText(mCurrencySymbol
								+ this.mStoreEntityList.get(position).getMrp());
						holder.mrp.setPaintFlags(holder.mrp.getPaintFlags()
								| Paint.STRIKE_THRU_TEXT_FLAG);
						holder.price.setText(mCurrencySymbol
								+ this.mStoreEntityList.get(position)
										.getPrice());
					} else {
						holder.mrp.setText(mCurrencySymbol
								+ this.mStoreEntityList.get(position).getMrp());
						holder.mrp
								.setPaintFlags(holder.mrp.getPaintFlags()
										& ~Paint.STRIKE_THRU_TEXT_FLAG);
						holder.price.setText("");
					}
				}
				holder.mThumbnail.setImageUrl(this.mStoreEntityList.get(
						position).getThumbnailUrl(), imageLoader);
				holder.mThumbnailTitle.setText(this.mStoreEntityList.get(
						position).getTitle());
					// Assessments with a question count show "N Questions"; other items show the
					// publisher.
					if (this.mStoreEntityList.get(position)
							.getTotalQuestionCount() != null
							&& this.mStoreEntityList.get(position)
									.getTotalQuestionCount().length() > 0)
						holder.mPublisher.setText(this.mStoreEntityList.get(
								position).getTotalQuestionCount()
								+ " Questions");
					else
						holder.mPublisher.setText(this.mStoreEntityList.get(
								position).getPublisher());

				// The thumbnail's click listener is set once per holder, so the position is kept
				// in the tag and read at click time; the overflow icon is tagged with the entity
				// for its menu listener.
				holder.mThumbnail.setTag(position);
				holder.mOverflowMenuIcon.setTag(this.mStoreEntityList
						.get(position));
		}

		@Override
		public int getItemCount() {
			return this.mStoreEntityList.size();
		}

		private class ItemViewHolder extends RecyclerView.ViewHolder {
			private TextView mrp;
			private TextView price;
			private TextView mThumbnailTitle;
			private TextView mTitle;
			private TextView mPublisher;
			private NetworkImageView mThumbnail;
			private ImageView mOverflowMenuIcon;
			private ProgressBar smallProgressBar;

			public ItemViewHolder(View itemView) {
				super(itemView);
				mrp = (TextView) itemView.findViewById(R.id.mrp_store_item);
				price = (TextView) itemView.findViewById(R.id.price_store_item);
				mThumbnailTitle = (TextView) itemView
						.findViewById(R.id.thumbnail_title);
				mTitle = (TextView) itemView.findViewById(R.id.store_item_title);
				mPublisher = (TextView) itemView
						.findViewById(R.id.thumbnail_publisher);
				mThumbnail = (NetworkImageView) itemView
						.findViewById(R.id.img_store_item);
				mOverflowMenuIcon = (ImageView) itemView
						.findViewById(R.id.store_item_overflow_menu);
				smallProgressBar = (ProgressBar) itemView.findViewById(R.id.small_progress_bar);
				mOverflowMenuIcon
						.setOnClickListener(new StoreOverflowMenuIconClickListener(
								mActivity));
				mThumbnail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ApplicationLevel) getActivity().getApplication())
						.sendAnalyticsEvent("STORE",
								"StoreHomeProductCardClicked",
								"StoreHomeProductCardClicked", (long) 1);
						// The tagged position is checked against the current list, then mType
						// picks the screen: eBooks and packages pass the web URL id, assessments
						// pass the whole entity.
						final int pos = (int) v.getTag();
						if (pos >= 0
								&& pos < HorizontalAdapter.this.mStoreEntityList
										.size()) {
							if (mType.equalsIgnoreCase("eBooks")) {
								BookEntity book = HorizontalAdapter.this.mStoreEntityList
										.get(pos);
								Intent bookDetailIntent = new Intent(mActivity,
										StoreBookDetailActivity.class);
								bookDetailIntent.putExtra("BOOK_WEB_URL",
										book.getWebUrlId());
								mActivity.startActivity(bookDetailIntent);
							} else if (mType.equalsIgnoreCase("packages")) {
								Intent packageDetailIntent = new Intent(
										mActivity,
										StorePackageDetailActivity.class);
								packageDetailIntent.putExtra("PACKAGE_URL",
										HorizontalAdapter.this.mStoreEntityList
												.get(pos).getWebUrlId());
								mActivity.startActivity(packageDetailIntent);
							} else if (mType.equalsIgnoreCase("assessments")) {
								BookEntity book = HorizontalAdapter.this.mStoreEntityList
										.get(pos);
								Intent assessmentDetailIntent = new Intent(
										mActivity,
										StoreAssessmentDetailActivity.class);
								assessmentDetailIntent.putExtra("BOOK_Entity",
										book);
								mActivity.startActivity(assessmentDetailIntent);
							}
						}
					}
				});
			}
		}

		private boolean closeToEnd(int position) {
			// True only for the last loaded card.
			if (this.mStoreEntityList.size() - 1 == position) {
				return true;
			}
			return false;
		}

		// fetch more data
		private void loadMoreData() {
				// Loads only when no load is running and the list holds at least skip + 12 items,
				// i.e. the previous page came back full. With skip 12 and 24 items, 24 >= 24
				// starts a load; if that page returns 5 items, 29 < 36 and paging stops.
				if (!item.isLoading()
						&& this.mStoreEntityList.size() >= item.getSkip() + 12) {
					// Set right away so a bind before onPreExecute runs cannot start a second
					// load.
					item.setIsLoading(true);
					// Cancel the existing load HorizontalData Tasks
					if (mLoadHorizontalData != null) {
						mLoadHorizontalData.cancel(true);
					}
					mLoadHorizontalData = new LoadHorizontalData();
					mLoadHorizontalData.setDelegate(this);
					// Load Items
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mLoadHorizontalData.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						mLoadHorizontalData.execute("");
					}
				}
		}

		private class LoadHorizontalData extends
				AsyncTask<String, String, ArrayList<BookEntity>> {
			TaskDelegate delegate;
			// The category this page belongs to, kept even if the row is rebound to another one.
			final StoreHomeEntity mItem = item;

			void setDelegate(TaskDelegate delegate) {
				this.delegate = delegate;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mItem.setIsLoading(true);
				// The offset advances before the request, so doInBackground asks for the page at
				// the new skip value.
				mItem.setSkip(mItem.getSkip() + 12);
			}

			@Override
			protected ArrayList<BookEntity> doInBackground(String... params) {
				ServiceResponse response = new ServiceResponse("",
						Utility.NULL_STATUS_CODE);
				Map<String, String> inputMap = new HashMap<String, String>();
				// Page query: type, a page size of 12, the current skip, and the category's query
				// data, level and sort.
				inputMap.put("type", mType);
				inputMap.put("limit", "12");
				inputMap.put("skip",mItem.getSkip() + "");
				inputMap.put("isVerticalFilters", "false");
				inputMap.put("queryData", mItem.getQueryData());
				inputMap.put("categoryLevel", mItem.getLevel() + "");
				inputMap.put("sortBy", mItem.getSortBy());
				inputMap.put("sortDir", mItem.getSortDir());
				try {
					response = ApiClient.doGetRequest(
							"bs/" + "organizations/"
									+ ApplicationLevel.getInstance().getOrgId()
									+ "/subFilters/v3", inputMap);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A non-200 response gives null, which onPostExecute reports and rolls back. A
				// JSON error instead returns the items parsed so far, and the advanced skip is
				// kept.
				if (response.getStatusCode() != 200) {
					return null;
				}
				ArrayList<BookEntity> itemsList = new ArrayList<BookEntity>();
				if (response.getStatusCode() == 200) {
					try {
						JSONArray itemsListArray = new JSONObject(response.getResponse()).getJSONObject("sub-home").getJSONArray("data");
						for (byte b = 0; b < itemsListArray.length(); b++) {
							itemsList.add(Utility.parseProductResponse(itemsListArray.getJSONObject(b), mType));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return itemsList;
			}

			@Override
			protected void onPostExecute(final ArrayList<BookEntity> entries) {
				// The first page to arrive reveals the vertical list and hides the full-screen
				// progress bar.
				mStoreHomeScreenRecyclerView.setVisibility(View.VISIBLE);
				// Hides the spinner of the row currently attached to this adapter.
				hideDelegate.hide();
				mProgressBar.setVisibility(View.GONE);
				if (mItem.isLoading())
					mItem.setIsLoading(false);
				if (entries == null) {
					Toast.makeText(
							mActivity,
							mActivity.getResources().getString(R.string.error_message),
							Toast.LENGTH_SHORT).show();
					// The page is asked again on the next bind of the last row. No refresh here:
					// it would rebind that row at once and retry in a loop while offline.
					mItem.setSkip(mItem.getSkip() - 12);
					return;
				}
				// If the row now shows another category, the page is added to the original
				// entity's list without refreshing the view; otherwise the adapter appends it and
				// redraws.
				if (mItem != item) {
					mItem.getItemList().addAll(entries);
				} else if (delegate != null) {
					delegate.onTaskFisnishGettingData(entries);
				}
			}

			@Override
			protected void onCancelled() {
				// Called instead of onPostExecute when loadMoreData cancels this task.
				super.onCancelled();
				// The page was never delivered, so its offset is returned and loading can resume.
				mItem.setSkip(mItem.getSkip() - 12);
				mItem.setIsLoading(false);
			}
		}
	}

	// interface
	private interface TaskDelegate {
		/**
		 * Receives a page of products from LoadHorizontalData on the main thread.
		 */
		public void onTaskFisnishGettingData(ArrayList<BookEntity> result);
	}

	/**
	 * Receives the parsed category tags from LoadCategoryDataTask.
	 */
	private interface CategoryDelegate {
		public void onTaskFisnishGettingData(
				ArrayList<StoreCategoryEntity> result);
	}

	/**
	 * Lets a HorizontalAdapter hide the progress bar of the row holder that owns it.
	 */
	private interface HideProgressListener {
		public void hide();
	}
}
