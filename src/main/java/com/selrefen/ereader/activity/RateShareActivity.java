/*
 * Shows the end-of-book screen, where the reader can rate the current book, share it by email,
 * Facebook or Twitter, and open books from a recommended grid and a same-author grid. onCreate
 * reads the book from intent extras, or from the "share_info" preferences that onStop rewrites,
 * then binds the views and, for any customer other than "sample", requests the rating;
 * messageHandler gets that reply, chains the recommended-reads request and fills both grids from
 * its reply. Rate and share clicks pass through onClick to handleShareClick, which opens
 * RateReviewActivity or the share dialog run by shareOptionsListener. When opened through the
 * twitterapp callback URI, LoginTask stores an access token and UpdateStatusTask posts the tweet.
 */
package com.selrefen.ereader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.selrefen.ereader.R;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.FinalPageEntity;
import com.selrefen.ereader.bean.RatingReviewEntity;
import com.selrefen.ereader.bean.RecommandBookEntity;
import com.selrefen.ereader.facebook.FacebookUtil;
import com.selrefen.ereader.service.TaskRemoveListenedService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import unnamed.BookShareContent;
import unnamed.BookstoreClient;
import unnamed.RecommendedBookAdapter;
import unnamed.TwitterManager;
import unnamed.CustomerManager;
import unnamed.ProgressHelper;
import unnamed.StringUtils;

/**
 * Implements View.OnClickListener so that all four clickable areas registered in bindViews are
 * routed through onClick.
 */
public class RateShareActivity extends Activity implements View.OnClickListener {

	public GridView recommendedGrid;
	
	public GridView authorGrid;
	
	public RelativeLayout rateLayout;
	
	public LinearLayout shareLayout;
	
	public LinearLayout libraryLayout;
	
	public LinearLayout closeLayout;
	
	public SharedPreferences sharedPreferences;
	
	/**
	 * Pointer positions recorded by dispatchTouchEvent on ACTION_DOWN and ACTION_UP; their
	 * differences decide whether the gesture was a right swipe that closes the screen.
	 */
	public float touchStartX, touchStartY, touchEndX, touchEndY;

	/**
	 * Filled by the 256 case of messageHandler, which appends to this same list object and then
	 * notifies recommendedAdapter.
	 */
	public List<RecommandBookEntity> recommendedBooks;
	
	public List<RecommandBookEntity> authorBooks;
	
	public RecommendedBookAdapter authorAdapter;
	
	public RecommendedBookAdapter recommendedAdapter;
	
	public String productCode;
	
	public String bookTitle;
	
	/**
	 * onCreate appends the package name once, so after that this holds the full store link that
	 * LoginTask puts at the end of the tweet text.
	 */
	public String playStoreUrl = "https://play.google.com/store/apps/details?id=";
	
	/**
	 * Compared with "sample" in onCreate and handleShareClick; that account skips the server
	 * requests and cannot rate or share.
	 */
	public String customerCode;
	
	public RatingBar ratingBar;
	
	/**
	 * Set from the server rating in messageHandler, or reread from the "rating" preferences in
	 * onRestart; it is passed to RateReviewActivity as its starting rating.
	 */
	public int ratingCount;
	
	public TextView recommendedLabel;
	
	public TextView authorLabel;
	
	public View recommendedDivider;
	
	public SelrefenApplication selrefenApplication;
	
	public FacebookUtil facebookUtil;
	
	/**
	 * share content
	 */
	public String coverImagePath;
	
	public String authorName;
	
	public String shareTitle;
	
	public String productUrl;
	
	public BookShareContent shareContent;
	
	/**
	 * When true, every exit path (swipe, back, close area) sets result code 5 before finishing.
	 */
	public boolean fromSeekBar;
	
	/**
	 * Only the values "flip" and "slide" trigger a custom exit transition; any other value,
	 * including null, keeps the default one.
	 */
	public String animationType;
	
	public FinalPageEntity finalPage;
	
	/**
	 * Holds the launching intent's data URI; startTwitterLogin reads the OAuth verifier from it.
	 */
	public Uri dataUri;
	
	/**
	 * Created only for the Twitter callback flow; dismissProgress and UpdateStatusTask close it.
	 */
	public ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		
		Intent intent = getIntent();
		selrefenApplication = (SelrefenApplication) getApplication();
		// Private preferences holding the last book, which onStop writes so that a later launch
		// without extras can show the same book again.
		sharedPreferences = getSharedPreferences("share_info", Activity.MODE_PRIVATE);
		
		productCode = intent.getStringExtra("productCode");
		bookTitle = intent.getStringExtra("bookTitle");
		coverImagePath = intent.getStringExtra("coverImagePath");
		authorName = intent.getStringExtra("author_name");
		fromSeekBar = intent.getBooleanExtra("isFromSeekBar", false);
		animationType = intent.getStringExtra("animationType");
		
		//no book extras given: restore the last stored book
		if(productCode == null && bookTitle == null && coverImagePath == null){
			// Runs only when all three of productCode, bookTitle and coverImagePath are null; each
			// missing key falls back to "", so a first launch with no extras gets empty strings
			// rather than null.
			productCode = sharedPreferences.getString("productCode", "");
			bookTitle = sharedPreferences.getString("bookTitle", "");
			coverImagePath = sharedPreferences.getString("coverImagePath", "");
			authorName = sharedPreferences.getString("author_name", "");
		}

		selrefenApplication.loadDeviceToken();
		
		// customerCode is called with equals in onCreate and handleShareClick, so the stored auth
		// result must supply a non-null code.
		customerCode = CustomerManager.loadAuthResult(this).getCustomerCode();
		
		// For example, the package name is appended to the "id=" query parameter to make the store
		// page link.
		playStoreUrl += getPackageName();
		
		// Views and adapters must exist before the request, because messageHandler updates them
		// when the reply arrives.
		this.bindViews();
		// The progress indicator shown here stays up until messageHandler gets a recommended-reads
		// reply or an error code, since each of those cases dismisses it.
		if (!customerCode.equals("sample")) {
			BookstoreClient.requestRatingReview(this, this.messageHandler, productCode,
					customerCode);
			ProgressHelper.show(this);
		}
		
		//init share facebook
		facebookUtil = new FacebookUtil(this);
		// Restores the Facebook pending action under the same key that onSaveInstanceState writes,
		// so a share started before recreation can continue.
		if (savedInstanceState != null) {
			String name = savedInstanceState
					.getString("com.selrefen.ereader.activity:PendingAction");
			facebookUtil.setPendingActionByName(name);
		}
		facebookUtil.startProfileTracking();
		
		//init the share content
		buildShareContent();
		
		//init dataUri
		dataUri = getIntent().getData();
		// Any earlier dialog is closed first, then an indeterminate dialog that cannot be
		// cancelled is shown; startTwitterLogin checks the URI again and decides whether to log
		// in.
		if(dataUri != null && dataUri.toString().startsWith("twitterapp://com.selrefen.ereader")){
			dismissProgress();
			progressDialog = ProgressDialog.show(RateShareActivity.this, getString(R.string.login_progress_title), getString(R.string.login_progress_wait), true, false);
			startTwitterLogin();
		}
		
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read back in onCreate.
		outState.putString("com.selrefen.ereader.activity:PendingAction", facebookUtil.getPendingActionName());
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the Facebook callback manager so that its login and share
		// dialogs can deliver their outcome.
		facebookUtil.getCallbackManager().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Overriding dispatchTouchEvent sees each touch before the grids and buttons do, so the
		// swipe works anywhere on the screen.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = event.getX();
			touchStartY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			touchEndX = event.getX();
			touchEndY = event.getY();
			
			// A swipe counts only if vertical travel is under 50 pixels and rightward travel
			// exceeds the min_slide resource read as an integer; for example, with min_slide 100,
			// going from x=20 to x=150 with y changing by 30 closes the screen, while leftward
			// travel is negative and never does.
			if(Math.abs(touchEndY - touchStartY) < 50){
				if ((touchEndX - touchStartX) > Integer.parseInt(getString(R.string.min_slide))) {
					if(fromSeekBar){
						this.setResult(5);
					}
					finish();
					
					if("flip".equals(animationType)){
						overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
					}else if("slide".equals(animationType)){
						overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
					}
					
					// Returning true consumes the up event so the view under the finger does not
					// also treat it as a click.
					return true;
				}
			}
			
			break;
		}
		return super.dispatchTouchEvent(event);
	}


	@Override
	public void onBackPressed() {
		if(fromSeekBar){
			this.setResult(5);
		}
		finish();
		
		if("flip".equals(animationType)){
			overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
		}else if("slide".equals(animationType)){
			overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports app activation to Facebook app event logging on every resume.
		AppEventsLogger.activateApp(this);
		
		// Sets both static flags on SelrefenApplication to true on every resume and starts
		// TaskRemoveListenedService; if that service is already running, startService only
		// delivers another start command.
		SelrefenApplication.debugEnabled = true;
		SelrefenApplication.testMode = true;
		Intent intent = new Intent(this, TaskRemoveListenedService.class);
		startService(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		facebookUtil.stopProfileTracking();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.e("RateShareDebug", "RateShareActiivty:::onRestart()");
        // Rereads the rating from the "rating" preferences under "rating_nums", defaulting to 0,
        // so a value stored there while this screen was stopped replaces the one shown.
        ratingCount=getSharedPreferences("rating", Context.MODE_PRIVATE).getInt("rating_nums", 0);
        ratingBar.setRating(ratingCount);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Saves the current book to "share_info"; commit writes synchronously before onStop
		// returns.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("productCode", productCode);
		editor.putString("bookTitle", bookTitle);
		editor.putString("coverImagePath", coverImagePath);
		editor.putString("author_name", authorName);
		
		editor.commit();
	}

	/**
	 * this method handle the view click event
	 * 
	 * @param v
	 *            The view
	 */
	public final void handleViewClick(View v) {
		// Ids other than these two fall through with no effect, which lets onClick pass every view
		// here first.
		switch (v.getId()) {
		case R.id.library_btn:
			// go to the open library
			Intent intent = new Intent(RateShareActivity.this,
					LibraryActivity.class);
			// Opens the library with the sample_epub extra set to false.
			intent.putExtra("sample_epub", false);
			startActivity(intent);
			break;
		case R.id.close_layout:
			if(fromSeekBar){
				this.setResult(5);
			}
			finish();
			
			if("flip".equals(animationType)){
				overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
			}else if("slide".equals(animationType)){
				overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
			}
			break;
		}
	}

	public final void bindViews() {
		this.recommendedGrid = (GridView)findViewById(R.id.share_learn_more);
		this.authorGrid = (GridView)findViewById(R.id.share_learn_more_by);
		this.rateLayout = (RelativeLayout)findViewById(R.id.share_top_layout);
		this.shareLayout = (LinearLayout)findViewById(R.id.share_right_margin);
		this.ratingBar = (RatingBar)findViewById(R.id.rating);
		this.libraryLayout = (LinearLayout)findViewById(R.id.library_btn);
		this.closeLayout = (LinearLayout)findViewById(R.id.close_layout);
		this.recommendedLabel = (TextView)findViewById(R.id.share_learn_more_tip);
		this.authorLabel = (TextView)findViewById(R.id.share_learn_more_by_tip);
		this.recommendedDivider = findViewById(R.id.share_learn_more_bottom_margin);
		
		// Both lists start empty; messageHandler only appends to these same objects, so they must
		// not be replaced after the adapters are built.
		this.recommendedBooks = new ArrayList<RecommandBookEntity>();
		this.authorBooks = new ArrayList<RecommandBookEntity>();
		
		//create recommended and author adapter and also bind it to view
		this.recommendedAdapter = new RecommendedBookAdapter(this, this.recommendedBooks);
		this.authorAdapter = new RecommendedBookAdapter(this, this.authorBooks);
		this.recommendedGrid.setAdapter(this.recommendedAdapter);
		this.authorGrid.setAdapter(this.authorAdapter);
		
		//set the listener to the recommended grid
		this.recommendedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each grid item opens its product URL with ACTION_VIEW, so the system picks the
				// app that handles that URL.
				RecommandBookEntity bookEntity = (RecommandBookEntity)parent.getItemAtPosition(position);
				Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(bookEntity.getProductURL()));
				RateShareActivity.this.startActivity(intent1);
			}
		});
		
		//set the listener to the author grid
		this.authorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RecommandBookEntity bookEntity = (RecommandBookEntity)parent.getItemAtPosition(position);
				Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(bookEntity.getProductURL()));
				RateShareActivity.this.startActivity(intent1);
			}
		});
		
		//set the click listener
		this.rateLayout.setOnClickListener(this);
		this.shareLayout.setOnClickListener(this);
		this.libraryLayout.setOnClickListener(this);
		this.closeLayout.setOnClickListener(this);
		
	}
	
	/**
	 * this method handle the rate and share click events
	 * 
	 */
	public final void handleShareClick(View v) {
		// The checks run in order, the sample account first and then connectivity, before any view
		// id is looked at; each failure shows a toast and returns.
		if (customerCode.equals("sample")) {
			Toast.makeText(this, getString(R.string.not_support_share_sample),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!selrefenApplication.isConnected()){
			Toast.makeText(RateShareActivity.this, 
					getString(R.string.share_failed_network_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		
		switch (v.getId()) {
		// Passes the current ratingCount so the review screen opens with the rating already shown
		// here.
		case R.id.share_top_layout:
			Intent intent = new Intent(this,
					RateReviewActivity.class);
			intent.putExtra("productCode", productCode);
			intent.putExtra("bookTitle", bookTitle);
			intent.putExtra("ratingCount", ratingCount);
			startActivity(intent);
			break;

		case R.id.share_right_margin:
			// show a dialog with the share options
			String[] shareOptions = new String[] { getString(R.string.share_options_email),
					getString(R.string.share_options_facebook),
					getString(R.string.share_options_twitter),
					getString(R.string.share_options_cancel) };

			AlertDialog.Builder builder ;
			// Uses the Holo light dialog theme on API 11 and above and the default theme below
			// that.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
				     builder = new AlertDialog.Builder(this,
				                          AlertDialog.THEME_HOLO_LIGHT);
			    }
			else{
			    builder = new AlertDialog.Builder(this);
			}
			

			// The array order fixes the index that shareOptionsListener receives: 0 email, 1
			// Facebook, 2 Twitter, 3 cancel; show builds and displays the dialog.
			builder.setTitle(
					getString(R.string.share_options_title)).setItems(
					shareOptions, shareOptionsListener).create();

			builder.show();
			break;
		}
	}
	
	/**
	 * this method build the share content object
	 */
	public final void buildShareContent(){
		// Turns " #" into "-", e.g. "Saga #2" becomes "Saga-2"; bookTitle must be non-null here,
		// which the "" default from the preferences ensures when no extras are given.
		shareTitle = bookTitle.replace(" #", "-");
		
		// Product page link made from a fixed base and productCode; the email body and the web
		// tweet include it.
		productUrl = "https://riverleaf.example/p/" + productCode;
		
		// Must run after facebookUtil is created in onCreate, since the content is handed to it at
		// once.
		shareContent = new BookShareContent(shareTitle, productUrl, authorName, coverImagePath);
		
		//set share content
		facebookUtil.setShareContent(shareContent);
	}

	/**
	 * the click listener to the share option dialog
	 */
	public DialogInterface.OnClickListener shareOptionsListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the position in shareOptions; index 3 (cancel) matches no case, so the
			// dialog simply closes.
			switch (which) {
			case 0:
				//check network connection
				if(!selrefenApplication.isConnected()){
					Toast.makeText(RateShareActivity.this, 
							R.string.share_failed_no_network, Toast.LENGTH_SHORT).show();
					break;
				}
				
				// Email
				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				// HTML type with empty recipient arrays leaves the addresses to the user;
				// Html.fromHtml makes the body a Spanned that keeps the link.
				emailIntent.setType("text/html");
				emailIntent
						.putExtra(Intent.EXTRA_EMAIL, new String[] {});
				emailIntent.putExtra(Intent.EXTRA_CC, new String[] {});
				emailIntent.putExtra(Intent.EXTRA_BCC, new String[] {});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
						"Share this ebook - \"" + shareTitle + "\"");
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html
						.fromHtml("<a href='" + productUrl
								+ "'>I finished reading " + shareTitle
								+ " using the Riverleaf Reader App </a>"
								+ "<br/>" + productUrl + " <br/>"));

				// createChooser shows the app picker every time instead of using a saved default.
				startActivity(Intent.createChooser(emailIntent,
						getString(R.string.share_options_send_email)));

				break;
			case 1:
				//check network connection
				if(!selrefenApplication.isConnected()){
					Toast.makeText(RateShareActivity.this, 
							R.string.share_failed_no_network, Toast.LENGTH_SHORT).show();
					break;
				}
				// facebook
				facebookUtil.requestPostStatusUpdate();
				break;

			case 2:
				//check network connection
				if(!selrefenApplication.isConnected()){
					Toast.makeText(RateShareActivity.this, 
							R.string.share_failed_no_network, Toast.LENGTH_SHORT).show();
					break;
				}
				// The whole text is form-encoded with encodeUrl, so spaces become "+", e.g. "a b"
				// becomes "a+b", before it is put into the web tweet URL.
				String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s", 
						encodeUrl(getString(R.string.twitter_post_share_book) + " " + bookTitle
								+ " " + getString(R.string.selrefen_android)+ " " + productUrl));

				Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
				final PackageManager packageManager = getPackageManager();
				List<ResolveInfo> list = packageManager.queryIntentActivities(twitterIntent, 0);

				//prefer the twitter app when it is installed
				for (ResolveInfo resolveInfo : list) {                   
				        String packageName = resolveInfo.activityInfo.packageName;
				        if (packageName.toLowerCase().startsWith("com.twitter")) {
				            twitterIntent.setPackage(packageName);  
				        }
				}
				startActivity(twitterIntent);
				break;
			}
		}
	};
	
	/**
	 * this handler received the async blocks data and handled it accordingly
	 */
	public Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Codes: 252 rating loaded, 255 rating failed, 256 recommended reads loaded, 257
			// recommended failed, 261 logged off, 10001 sync limit; all but 252 and 255 close the
			// progress indicator.
			switch (msg.what) {
			case 256:
				// recommended reads loaded
				finalPage = (FinalPageEntity)msg.obj;
				for (RecommandBookEntity recommandBookEntity : finalPage.getAuthor()) {
					authorBooks.add(recommandBookEntity);
				}
				
				// Each label is made visible only when its list received at least one book;
				// otherwise it keeps the visibility set by the layout.
				if(authorBooks.size() != 0){
					authorLabel.setVisibility(View.VISIBLE);
				}	
				
				for (RecommandBookEntity recommandBookEntity : finalPage
						.getRecommended()) {
					recommendedBooks.add(recommandBookEntity);
				}
				
				if(recommendedBooks.size() != 0){
					recommendedDivider.setVisibility(View.VISIBLE);
					recommendedLabel.setVisibility(View.VISIBLE);
				}
				
				recommendedAdapter.notifyDataSetChanged();
				authorAdapter.notifyDataSetChanged();
				ProgressHelper.dismiss();
				break;
			
			case 252:
				// rating data loaded
            	BookstoreClient.requestRecommendedReads(RateShareActivity.this, messageHandler, productCode, customerCode);
                RatingReviewEntity review=(RatingReviewEntity)msg.obj;
            	// The assignment inside the call both stores the rating in ratingCount and shows
            	// it on the bar.
            	ratingBar.setRating(ratingCount=review.getRating());
				break;
				
			case 261:
				// logged off
				ProgressHelper.dismiss();
				Toast.makeText(RateShareActivity.this,
						RateShareActivity.this.getString(R.string.koo_logged_off),
						Toast.LENGTH_SHORT).show();
				break;
			case 255:
				// loading the rating data failed
				BookstoreClient.requestRecommendedReads(RateShareActivity.this, messageHandler, productCode, customerCode);
				Toast.makeText(RateShareActivity.this, "Get rating data failed", Toast.LENGTH_SHORT).show();
				break;
			case 257:
				// loading the recommended reads failed
				ProgressHelper.dismiss();
				Toast.makeText(RateShareActivity.this, "Get data failed", Toast.LENGTH_SHORT).show();
				break;
			case 10001:
				// sync limit exceeded
				ProgressHelper.dismiss();
				ProgressHelper.showMessage(RateShareActivity.this,
						RateShareActivity.this.getString(R.string.amp_sync_exceed_max_times));
				break;
			}
		}
	};
	
	/**
	 * Starts the twitter login task, passing the oauth verifier when the
	 * activity was opened from the twitter callback uri.
	 */
	public final void startTwitterLogin(){
		// Callback URI with a non-empty oauth_verifier runs LoginTask with it; a callback without
		// one only closes the dialog; no URI runs LoginTask with "" so it uses the stored token;
		// any other URI only closes the dialog.
		if(dataUri != null && dataUri.toString().startsWith("twitterapp://com.selrefen.ereader")){
			String verifier = dataUri.getQueryParameter("oauth_verifier");
			if(StringUtils.isEmpty(verifier)){
				dismissProgress();
				return;
			}
			LoginTask loginTask = new LoginTask();
			loginTask.execute(verifier);
		}else if(dataUri == null){
			LoginTask loginTask = new LoginTask();
			loginTask.execute("");
		}else{
			dismissProgress();
		}
	}
	
	/**
	 * Method to dismiss progress bar.
	 */
	public final void dismissProgress() {
		// Does nothing when no dialog was ever created or it is no longer showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Logs in to twitter, either with the given oauth verifier or with the
	 * stored access token, returns the user's name and then posts the status.
	 */
	public class LoginTask extends AsyncTask<String, String, String>{

		/**
		 * Set only when exchanging the verifier throws; onPostExecute then shows an error and
		 * posts nothing. Failures on the stored-token path leave it false.
		 */
		private boolean verifierRejected;

		@Override
		public String doInBackground(String... params) {
			// The TwitterManager singleton supplies the Twitter client and the request token from
			// the earlier authorization step.
			Twitter twitter = TwitterManager.getInstance().getTwitter();
			
			RequestToken requestToken = TwitterManager.getInstance().getRequestToken();
			
			String name = null;
			if(!StringUtils.isEmpty(params[0])){
				try {
					// Exchanges the request token and verifier for an access token, then saves it
					// under the TWITTER_* keys that UpdateStatusTask reads back.
					AccessToken ac = twitter.getOAuthAccessToken(requestToken, params[0]);
					
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("TWITTER_OAUTH_TOKEN", ac.getToken());
					editor.putString("TWITTER_OAUTH_TOKEN_SECRET", ac.getTokenSecret());
					editor.putBoolean("TWITTER_IS_LOGGED_IN", true);
					editor.commit();
					
					//get the authenticated user's name
					User user = twitter.showUser(ac.getUserId());
					name = user.getName();
				} catch (TwitterException e) {
					e.printStackTrace();
					verifierRejected = true;
				}
				
				return name;
			}
			
			// Stored-token path: the keys default to "" when nothing has been saved.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String accessToken = pref.getString("TWITTER_OAUTH_TOKEN", "");
			String accessTokenSecret = pref.getString("TWITTER_OAUTH_TOKEN_SECRET", "");
			
			AccessToken ac = new AccessToken(accessToken, accessTokenSecret);
			
			try {
				TwitterManager.getInstance().setAccessToken(ac);
				twitter = TwitterManager.getInstance().getTwitter();
				
				//get the authenticated user's name
				User user = twitter.showUser(ac.getUserId());
				name = user.getName();
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			
			return name;
		}
		
		@Override
		public void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground, so it can show toasts and start the next
			// task.
			if(verifierRejected){
				dismissProgress();
				Toast.makeText(getApplicationContext(),
						getString(R.string.post_to_twitter_err), Toast.LENGTH_SHORT).show();
				return;
			}
			// Unlike the web tweet in the share dialog, this text joins the pieces with no spaces
			// between them and ends with the store link rather than productUrl.
			String tweetText = getString(R.string.twitter_post_share_book) + bookTitle
				+ getString(R.string.selrefen_android) + playStoreUrl;
			
			if(!StringUtils.isEmpty(tweetText)){
				UpdateStatusTask updateTask = new UpdateStatusTask();
				updateTask.execute(tweetText);
			}else{
				dismissProgress();
				Toast.makeText(getApplicationContext(),
						getString(R.string.post_to_twitter_err), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * this task is to update the status on twitter
	 */
	public class UpdateStatusTask extends AsyncTask<String, String, Boolean>{

		@Override
		public Boolean doInBackground(String... params) {
			try {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				
				// Reads the saved tokens again instead of taking them from LoginTask; if either is
				// empty it returns false, which leads to the error toast.
				String accessToken = pref.getString("TWITTER_OAUTH_TOKEN", "");
				String accessTokenSecret = pref.getString("TWITTER_OAUTH_TOKEN_SECRET", "");
				
				if(StringUtils.isEmpty(accessToken) || StringUtils.isEmpty(accessTokenSecret)){
					return false;
				}
				
				AccessToken ac = new AccessToken(accessToken, accessTokenSecret);
				// Builds a Twitter instance for this token from the factory and posts params[0] as
				// the status.
				TwitterManager.getInstance().getTwitterFactory().getInstance(ac).updateStatus(params[0]);
				
				return true;
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return false;
		}
        
		@Override
		public void onPostExecute(Boolean result) {
			// Closes the progress dialog for both outcomes, which ends the flow begun in onCreate.
			dismissProgress();
	    	
			if(result){
				//success
				Toast.makeText(getApplicationContext(),
						getString(R.string.twitter_share_successful), Toast.LENGTH_SHORT).show();
			}else{
				//error
				Toast.makeText(getApplicationContext(),
						getString(R.string.share_network_error), Toast.LENGTH_SHORT).show();
			}
		}
		
	  }
	
	/**
	 * Form-encodes the text as UTF-8; every Java platform must support UTF-8, so the catch is not
	 * expected to run, and it would rethrow as a RuntimeException.
	 */
	public static String encodeUrl(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.wtf("UrlEncode", "UTF-8 should always be supported", e);
            throw new RuntimeException("URLEncoder.encode() failed for " + url);
        }
    }



	/**
	 * Library and close clicks go to handleViewClick only, so the sample-account and network
	 * checks of handleShareClick never block them.
	 */
	@Override
	public void onClick(View v) {
		// The rate and share areas first pass through handleViewClick's switch with no effect, and
		// then handleShareClick handles them.
		this.handleViewClick(v);
		if (v != libraryLayout && v != closeLayout)
			this.handleShareClick(v);
	}

}
