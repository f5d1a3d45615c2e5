/*
 * Runs the startup screen: it draws the logo and an optional promoted post, reconciles the maps
 * table with the map files on disk and with DownloadManager, and then starts either a version
 * check or the init sequence, depending on the app_name_key flavor. The version check and the init
 * work run in headless fragments found by tag, and they report back through the implemented
 * callback interfaces. Starting an upgrade enqueues an APK download and saves its id in
 * downloadPrefs. ResumeDownloadTask then polls DownloadManager until the download ends, so a
 * download that outlives the activity is picked up again in onCreate. The Continue button appears
 * only after init completes, and that flag survives rotation through the saved instance state.
 */
package ibc.mobile.aispilot;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.dialogs.DownloadPackageDialogFragment;
import ibc.mobile.aispilot.dialogs.NotAuthorizedDialogFragment;
import ibc.mobile.aispilot.dialogs.OutdatedWarningDialogFragment;
import ibc.mobile.aispilot.fragments.CheckVersionFragment;
import ibc.mobile.aispilot.fragments.InitTaskFragment;
import ibc.mobile.aispilot.utils.Constants;
import ibc.mobile.aispilot.utils.CustomTypefaceSpan;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class SplashActivity extends FragmentActivity
		implements InitTaskFragment.InitTaskCallbacks, NotAuthorizedDialogFragment.OnNotAuthorizedListener,
			OutdatedWarningDialogFragment.OnOutdatedWarningListener,
			CheckVersionFragment.CheckVersionTaskCallbacks, DownloadPackageDialogFragment.DownloadPackageListener {
	
	/**
	 * Name of the SharedPreferences file that holds only the pending upgrade download id under
	 * DOWNLOAD_ID, so calling clear() on downloadPrefs forgets that download and nothing else.
	 */
	private static final String DOWNLOAD_PREFS = "downloadPrefs";
	private static final String DOWNLOAD_ID = "downloadId";
	
	public static final String FRAGMENT_INIT_TAG = "init_task_fragment";
	public static final String FRAGMENT_VERSION_TAG = "version_task_fragment";
	private static final String DOWNLOAD_PACKAGE_DIALOG_TAG = "fragment_download_package_dialog";
	private static final String OUTDATED_DIALOG_TAG = "fragment_outdated_warning_dialog";
	private static final String NOT_AUTHORIZED_DIALOG_TAG = "fragment_not_authorized_dialog";
	
	/**
	 * Day of the month joined to the month and year taken from versionName to build the start date
	 * that the "until" label counts one month from.
	 */
	private static final String BREAK_DAY = "20";
	
	private FragmentManager fm;
	
	private long splashDelay = 1000;
	
	boolean mBound = false;
	
	private TextView postTitleView;
	private TextView postContentView;
	private ImageView postImageView;
	private Button continueButton;
	private ImageButton upgradeButton;
	private ProgressBar initProgressBar;
	private TextView iniTextView;
	private TextView progressView;
	
	private PreferencesFacade downloadPrefs;	
	private DownloadManager downloadManager;
	
	/**
	 * Kept so onDestroy can stop the polling loop; it stays null unless an upgrade download is
	 * being tracked.
	 */
	private AsyncTask<Void, Void, Boolean> downloadProgressTask;
	
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult only acts on results
	 * that carry this code.
	 */
	public static final int ITRIP_PERMISSIONS = 1;
		
	/**
	 * Keys into the preferences file named after this class's simple name; onCreate and
	 * onChangePost read the post title, content, link and image file name from it.
	 */
	public static final String POST_TITLE = "postTitle";
	public static final String POST_CONTENT = "postContent";
	public static final String POST_LINK = "postLink";
	public static final String POST_IMAGE = "postImage";
	public static final String POST_IMAGE_MTIME = "postImageMTime";
	public static final String POST_IMAGE_SIZE = "postImageSize";
	/**
	 * Bundle key under which onSaveInstanceState stores initCompleted, so a recreated activity
	 * shows Continue again without running init a second time.
	 */
	public static final String INIT_COMPLETED = "initCompleted";
	
	boolean initCompleted = false;
	/**
	 * Loop flag for ResumeDownloadTask: the task sets it true and clears it when the download
	 * ends, and onDestroy clears it so the background loop stops.
	 */
	boolean downloading = false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);
		
		// Converts the screen size to dp to choose the background: for example 1080x1920 px at
		// density 3 gives 360x640 dp, so width is not greater than height and the portrait
		// background from the layout stays.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		
		float density  = getResources().getDisplayMetrics().density;
		float dpHeight = outMetrics.heightPixels / density;
		float dpWidth  = outMetrics.widthPixels / density;
		
		if (dpWidth > dpHeight) {
			FrameLayout rootLayout = (FrameLayout) findViewById(R.id.rootSplashLayout);
			rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.itrip3_splash_h));
		}
				
		// Must be created before the download-id checks below and before
		// synchronizeDownloadedMaps, which uses downloadManager.
		downloadPrefs = new AndroidPreferences(getSharedPreferences(DOWNLOAD_PREFS, 0));
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		fm = getSupportFragmentManager();
		
		TextView sufLogoView = (TextView) findViewById(R.id.sufLogoView);
		TextView posLogoView = (TextView) findViewById(R.id.posLogoView);
		
		SpannableString sufLogo = new SpannableString(getResources().getString(R.string.app_name_suf));
		// The whole suffix and prefix strings of the logo are spanned with the bold and regular
		// fonts from assets, so the two halves of the name render differently.
		Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/" + "source-sans-pro.bold.ttf");
		sufLogo.setSpan(new CustomTypefaceSpan("SourceSansProBold", boldFont), 0, sufLogo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		SpannableString posLogo = new SpannableString(getResources().getString(R.string.app_name_pos));
		Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/" + "source-sans-pro.regular.ttf");
		posLogo.setSpan(new CustomTypefaceSpan("SourceSansProRegular", regularFont), 0, posLogo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		sufLogoView.setText(sufLogo);
		posLogoView.setText(posLogo);
		
		postImageView   = (ImageView) findViewById(R.id.postImageView);		
		postTitleView   = (TextView) findViewById(R.id.postTitleView);
		postContentView = (TextView) findViewById(R.id.postContentView);
		continueButton  = (Button) findViewById(R.id.continueButton);
		upgradeButton     = (ImageButton) findViewById(R.id.upgradeButton);
		initProgressBar = (ProgressBar) findViewById(R.id.initProgressBar);
		iniTextView     = (TextView) findViewById(R.id.iniTextView);
		progressView    = (TextView) findViewById(R.id.progressView);
		
		final PreferencesFacade preferences = new AndroidPreferences(getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE));
		
		// Runs before any init or version work, so the maps table already matches the files and
		// DownloadManager state when later steps read it.
		synchronizeDownloadedMaps();
					
		// Only this flavor shows the stored post; when a key is missing the string resources are
		// used, and the image is decoded only if its file exists under APP_FOLDER.
		if (getResources().getString(R.string.app_name_key).equals("funade")) {
			postTitleView.setText(preferences.getString(POST_TITLE, getResources().getString(R.string.msg_post_title)));
			postContentView.setText(preferences.getString(POST_CONTENT, getResources().getString(R.string.msg_post_content)));
			String imageFile = preferences.getString(POST_IMAGE, "");
			if (imageFile != "") {
				File file = new File(Constants.APP_FOLDER + "/", imageFile);
				if (file.exists()) {
					Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
					postImageView.setImageBitmap(image);
				}
			}
		}
		((TextView) findViewById(R.id.itripSerialView)).setText(Build.SERIAL);
		TextView itripUntilView  = (TextView) findViewById(R.id.itripUntilView);
		// The flavor that checks its version first: it shows the expiry date and either resumes a
		// pending upgrade download or starts the version check. Other flavors go straight to
		// permissions and init.
		if (getResources().getString(R.string.app_name_key).equals("itrip")) {
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String cVersion = packageInfo.versionName;
				String[] versionArray = cVersion.split("_");
				// versionName is split on "_", element 1 is used as the year and element 0 as the
				// month, giving "yyyy-MM-BREAK_DAY" for the parser. A versionName with no "_"
				// throws here, the catch only logs it, and the label stays unset.
				String dString = versionArray[1] + "-" + versionArray[0] + "-" + BREAK_DAY;
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				Date downloadDate = formatter.parse(dString);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(downloadDate);				
				
				calendar.add(Calendar.MONTH, 1);
				Date breakDate = calendar.getTime();				
				SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy"); 
				
				itripUntilView.setText(getResources().getString(R.string.msg_itrip_until) + " " + dateFormatter.format(breakDate));									
				
			} catch (Exception e) {				
				e.printStackTrace();				
			}
			// A non-zero stored id means an upgrade APK download was enqueued earlier. If
			// DownloadManager still has that row, progress polling resumes; if the row is gone,
			// the stale id is cleared and the version check runs instead.
			if (downloadPrefs.getLong(DOWNLOAD_ID, 0) != 0) {
				DownloadManager.Query dmQuery = new DownloadManager.Query();
				dmQuery.setFilterById(downloadPrefs.getLong(DOWNLOAD_ID, 0));				
				Cursor cur = downloadManager.query(dmQuery);
				if (cur != null) {
					if (cur.moveToFirst()) {
						resumeDownloadingProgressBar();
					}
					else {
						downloadPrefs.clear();
						downloadPrefs.save();
						checkAppVersion();
					}
					cur.close();
				}
			}
			else {
				checkAppVersion();
			}			
		}
		else {
			// Init starts here only when every permission is already granted; otherwise
			// onRequestPermissionsResult starts it once the user answers.
			if (checkAndRequestPermissions()) {				
				initializeApp();
			}						
		}

		continueButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// finish() removes the splash screen from the back stack, so Back from the main
				// activity does not return here.
				Intent intent = new Intent().setClass(SplashActivity.this, ITripActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		upgradeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// Passes the installed versionName to onNewVersion, which opens the download
				// dialog for that version code.
				try {
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);					
					String versionString = packageInfo.versionName;
					onNewVersion(versionString);
					
				} catch (Exception e) { 
					e.printStackTrace();				
				}

			}
		});
		
		postImageView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The link comes from the post preferences; if none is stored, the built-in
				// default address is opened.
				i.setData(Uri.parse(preferences.getString(POST_LINK, "http://www.vendor.example")));
				startActivity(i);				
			}
		});
		
		// After rotation, we need to get the init completed and version check again
		if (savedInstanceState != null && savedInstanceState.getBoolean(INIT_COMPLETED)) {
			// Restores the state that onPostExecute set before the activity was recreated.
			initCompleted = true;
			continueButton.setVisibility(View.VISIBLE);
			if (getResources().getString(R.string.app_name_key).equals("itrip")) {
				upgradeButton.setVisibility(View.GONE);
			}			
		}
		
		// Below Android M, permissions are granted at install time, so the support PDF is
		// downloaded right away. From M on, Continue stays disabled until
		// checkAndRequestPermissions reports every permission granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
			downloadITripSupportFiles("http://admin.vendor.example/downloads/determinantes/determinantes.pdf");
		} 
		else {
			continueButton.setEnabled(false);
			if  (checkAndRequestPermissions()) {
				downloadITripSupportFiles("http://admin.vendor.example/downloads/determinantes/determinantes.pdf");
				continueButton.setEnabled(true);
			}
		} 
		
												
	}

	/**
	 * Returns true only when location, external storage write and account access are all granted.
	 * Otherwise it requests just the missing ones in one dialog and returns false, and the answer
	 * arrives asynchronously in onRequestPermissionsResult.
	 */
	private boolean checkAndRequestPermissions() {
		int permissionLocationAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionSDCardWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionGetAccounts = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
		
		List<String> listPermissionsNeeded = new ArrayList<String>();
		if (permissionLocationAccess != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (permissionSDCardWrite != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (permissionGetAccounts != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.GET_ACCOUNTS);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), ITRIP_PERMISSIONS);
			return false;
		}
			
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ITRIP_PERMISSIONS:
				// Only the first entry of grantResults is examined, which is the first permission
				// in the request that was missing. An empty array, as when the request is
				// interrupted, counts as a denial and keeps Continue disabled.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					continueButton.setEnabled(true);
					downloadITripSupportFiles("http://admin.vendor.example/downloads/determinantes/determinantes.pdf");
					// The version-checking flavor starts init from its version-check callbacks, so
					// only the other flavors start it here.
					if (!getResources().getString(R.string.app_name_key).equals("itrip")) {
						initializeApp();
					}
				}
				else {
					continueButton.setEnabled(false);
				}
		}
	}
			
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save some state values for after rotation
		super.onSaveInstanceState(outState);
		outState.putBoolean(INIT_COMPLETED, initCompleted);
	}
	
	@Override
	protected void onDestroy() {
		// Clearing downloading makes the polling loop end on its next check, and cancel(true)
		// interrupts the task. The DownloadManager download itself keeps running and its id stays
		// in downloadPrefs, so the next onCreate resumes polling.
		if (downloadProgressTask != null) {
			downloading = false;
			downloadProgressTask.cancel(true);
			downloadProgressTask = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered in onResume and unregistered in onPause so the two calls
		// always pair up; unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(downloadReceiver);
	}
	
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			// On any completed download, map rows whose download_id equals the finished id get it
			// reset to 0, which marks them as no longer pending. Downloads that match no map row
			// update nothing.
			Long nDownloadId = pIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			ContentValues values = new ContentValues();
			values.put("download_id", 0);
			getContentResolver().update(IbcProvider.MAP_URI, values,
					"download_id" + " = ?", new String[] { nDownloadId.toString() });
		}
	};
	
	@Override
	public void onPreExecute() {
		
	}

	@Override
	public void onProgressUpdate(int percent) {
		// Mirrors the init progress, 0 to 100, in both the bar and the percent label.
		initProgressBar.setProgress(percent);
		progressView.setText(Integer.toString(percent) + "%");
	}

	@Override
	public void onCancelled() {
		// The init failed: no Continue, the bundled maps are not all in place
		iniTextView.setText(getResources().getString(R.string.label_init_failed));
	}

	@Override
	public void onPostExecute() {
		// The single place where init is marked complete during this activity's life; the flag is
		// saved for rotation and the upgrade button is hidden for the version-checking flavor.
		iniTextView.setText(getResources().getString(R.string.label_completed));
		initCompleted = true;
		continueButton.setVisibility(View.VISIBLE);
		if (getResources().getString(R.string.app_name_key).equals("itrip")) {
			upgradeButton.setVisibility(View.GONE);
		}			
	}
	
	@Override
	public void onNotAuthorized(int pReason) {		
		// The dialog's own callback, onNotAuthorizedShowed, then closes this activity.
		DialogFragment notAuthorizedDialog = NotAuthorizedDialogFragment.newInstance(pReason);
		notAuthorizedDialog.show(getSupportFragmentManager(), NOT_AUTHORIZED_DIALOG_TAG);
	}

	@Override
	public void onNotAuthorizedShowed() {
		finish();
		
	}
	
	@Override
	public void onChangePost() {
		// Reads the same preferences file that onCreate uses. runOnUiThread runs the update at
		// once on the UI thread or posts it from any other thread, so the text views are only
		// touched on the UI thread.
		final PreferencesFacade preferences = new AndroidPreferences(getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE));
		
		this.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				postTitleView.setText(preferences.getString(POST_TITLE, getResources().getString(R.string.msg_post_title)));
				postContentView.setText(preferences.getString(POST_CONTENT, getResources().getString(R.string.msg_post_content)));
				
			}
		});
	}

	@Override
	public void onOutdatedWarning(String pVersion) {
		// The warning dialog reports back through onWarningShowed, which does nothing, so the
		// startup flow does not go on from here.
		DialogFragment outdatedWarningDialog = OutdatedWarningDialogFragment.newInstance(pVersion);
		outdatedWarningDialog.show(getSupportFragmentManager(), OUTDATED_DIALOG_TAG);		
	}
	
	@Override
	public void onNewVersion(String pVersion) {
		// Opens the confirmation dialog. The user's choice comes back as onInitDownloadPackage to
		// start the download or onCancelDownloadPackage to skip it and run init.
		DialogFragment downloadPackageDialog = DownloadPackageDialogFragment.newInstance(pVersion);
		downloadPackageDialog.show(getSupportFragmentManager(), DOWNLOAD_PACKAGE_DIALOG_TAG);
	}

	@Override
	public void onWarningShowed() {
		
	}
	
	@Override
	public void onCurrentVersion() {
		// Load init task fragment in order to begin init sequence
		initializeApp();
	}
	
	/**
	 * Will start the init sequence process.
	 * Adds the init fragment unless it is already there.
	 */
	private void initializeApp(){
		iniTextView.setText(getResources().getString(R.string.label_initializing));
		// The tag lookup keeps a second init fragment from being added when this runs again, for
		// example after a permission result or a cancelled download.
		InitTaskFragment initTaskFragment = (InitTaskFragment) fm.findFragmentByTag(FRAGMENT_INIT_TAG);
		if (initTaskFragment == null) {
			initTaskFragment = new InitTaskFragment();
			fm.beginTransaction().add(initTaskFragment, FRAGMENT_INIT_TAG).commit();
		}
	}
	
	/*
	 * Adds the version check fragment unless it is already there
	 */
	private void checkAppVersion() {
		// Adds the version-check fragment only once per fragment manager, so a repeated call while
		// the check is running starts no second check.
		CheckVersionFragment checkTaskFragment = (CheckVersionFragment) fm.findFragmentByTag(FRAGMENT_VERSION_TAG);
		if (checkTaskFragment == null) {
			checkTaskFragment = new CheckVersionFragment();
			fm.beginTransaction().add(checkTaskFragment, FRAGMENT_VERSION_TAG).commit();
		}				
	}
	
	@Override
	public void onInitDownloadPackage(String pCode) {		
		// Hides both buttons while the upgrade downloads, so the user cannot continue or start
		// another upgrade meanwhile.
		if (getResources().getString(R.string.app_name_key).equals("itrip")) {
			continueButton.setVisibility(View.INVISIBLE);
			upgradeButton.setVisibility(View.INVISIBLE);
		}
		// Hit download manager to download the current package
		String downloadPath = "http://admin.vendor.example/current/ITrip_" + pCode + ".apk";
		Uri source = Uri.parse(downloadPath);
		// Wi-Fi or mobile networks are allowed but not roaming. The file always lands in the
		// public Downloads folder under the same name, which is the name ResumeDownloadTask looks
		// for when it installs.
		DownloadManager.Request request = new DownloadManager.Request(source)
			.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
			.setAllowedOverRoaming(false)
			.setTitle(getResources().getString(R.string.label_downloading) + " ITrip_" + pCode + ".apk")
			.setDescription(getResources().getString(R.string.msg_downloading_upgrade) + " - " +
					getResources().getString(R.string.app_name_suf) + "_" + pCode + ".apk")
			.setShowRunningNotification(true)
			.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getResources().getString(R.string.app_name_suf) + "_" + "installer.apk");		
		long downloadId = downloadManager.enqueue(request);
		// The id is saved before polling starts, so if the activity is destroyed the next onCreate
		// can still find and resume this download.
		downloadPrefs.putLong(DOWNLOAD_ID, downloadId);
		downloadPrefs.save();
		resumeDownloadingProgressBar();
	}
	
	/*
	 * Enqueues the download of the determinantes PDF into the docs folder,
	 * replacing any previous copy, when there is a connection
	 */
	private void downloadITripSupportFiles(String pPath) {
		// With no active connection nothing is enqueued and any existing copy of the PDF is kept;
		// the old copy is deleted only once a new download is about to be enqueued.
		if(internetConnected()) {
			new File(Constants.DOCS_FOLDER).mkdirs();
			File determinante = new File(Constants.DOCS_FOLDER, "determinantes.pdf");
			if (determinante.exists()) determinante.delete();
			try {
				Uri source = Uri.parse(pPath);
				
				DownloadManager.Request request = new DownloadManager.Request(source)
					.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
					.setAllowedOverRoaming(false)
					.setTitle(getResources().getString(R.string.label_downloading) + " Determinantes.pdf")
					.setDescription(getResources().getString(R.string.msg_downloading_upgrade) + " - " + "archivo de Determinantes")
					.setShowRunningNotification(true)
					.setDestinationInExternalPublicDir("/AISPilot/Docs", "determinantes.pdf");
				
				// The returned id is not stored, so downloadReceiver and the polling task never
				// track this download.
				downloadManager.enqueue(request);
			 
			} catch (Exception e) {
				System.out.println("DOWNLOAD ERROR");
				e.printStackTrace();				
			}		
		}
	}
	
	/*
	 * Check if there is Internet connection
	 */
	public boolean isNetworkAvailable() {
		// Returns true only when there is an active network that reports itself connected; it
		// makes the same test as internetConnected below.
		ConnectivityManager connectivityManager 
		      = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	public boolean internetConnected(){
	    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/*
	 * Checks that the downloaded package is signed with the same certificates as this app
	 */
	private boolean hasOwnSignature(File pArchive) {
		try {
			PackageManager pm = getPackageManager();
			// getPackageArchiveInfo returns null for a missing or unparsable file, which counts as
			// not signed. Any exception in the check also yields false.
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(pArchive.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
				return false;
			}
			PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element, so the count and
			// order of the certificates must match the installed app's exactly.
			return Arrays.equals(archiveInfo.signatures, ownInfo.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void resumeDownloadingProgressBar() {
		System.out.println("INIT PROGRESSTASK");
		// A new task is created on every call, because an AsyncTask instance can be executed only
		// once.
		downloadProgressTask = new ResumeDownloadTask();		
		downloadProgressTask.execute();		
	}
	
	private class DownloadSupportTask extends AsyncTask<Void, Void, Boolean> {
		
		String detUrl = "";		
		@Override
		protected void onPreExecute() {
			detUrl = "http://admin.vendor.example/downloads/determinantes/determinantes.pdf";
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {				
				// setFollowRedirects is static and applies to every HttpURLConnection made
				// afterwards in the process, not just this one.
				HttpURLConnection.setFollowRedirects(false);
				HttpURLConnection conn = (HttpURLConnection) new URL(detUrl).openConnection();
				conn.setRequestMethod("HEAD");
				System.out.println(conn.getResponseCode());
				// A HEAD request checks that the file is there without downloading it; only a 200
				// response counts as available, and any exception yields false.
				return (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Both branches enqueue a download of the same address.
			if (result) {
				downloadITripSupportFiles(detUrl);
			}
			else {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -1); // subtract one day
				detUrl = "http://admin.vendor.example/downloads/determinantes/determinantes.pdf";
				downloadITripSupportFiles(detUrl);				
			}
		}	
		
	}
	
	private class ResumeDownloadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {			
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				
				// The loop has no sleep, so it queries DownloadManager continuously until the
				// download succeeds, pauses, fails or disappears, or until onDestroy clears the
				// flag.
				downloading = true;
				while (downloading) {
					DownloadManager.Query dmQuery = new DownloadManager.Query();
					// The id is read again from downloadPrefs on every pass, because it is the
					// only link to the download being polled.
					dmQuery.setFilterById(downloadPrefs.getLong(DOWNLOAD_ID, 0));				
					Cursor cur = downloadManager.query(dmQuery);				
					if (cur.moveToFirst()) {
						int bytes_so_far = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						int bytes_total  = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						// The 100L makes the multiplication use long arithmetic, since an int
						// product overflows once bytes_so_far passes about 21 MB. For example,
						// 10,000,000 of 40,000,000 bytes gives 1,000,000,000 / 40,000,000 = 25%.
						final int dl_progress = (int) ((bytes_so_far * 100L)/bytes_total);
						runOnUiThread(new Runnable() {	// Everything inside happens in the UI thread				
							@Override
							public void run() {
								iniTextView.setText(getResources().getString(R.string.label_downloading));
								initProgressBar.setProgress(dl_progress);
								progressView.setText(Integer.toString(dl_progress) + "%");																
							}
						});
						// On success the stored id is cleared before installing, so a later
						// onCreate does not resume a download that is already finished.
						if (cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
							downloading = false;
							downloadPrefs.clear();
							downloadPrefs.save();
							// Install package
							SplashActivity.this.runOnUiThread(new Runnable() {								
								@Override
								public void run() {
									File toInstall = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getResources().getString(R.string.app_name_suf) + "_installer.apk");
						
									// An APK whose signatures do not match this app's is deleted
									// and never offered for install, and startup goes on with init
									// as if no upgrade had happened.
									if (!hasOwnSignature(toInstall)) {
										if (toInstall.exists()) toInstall.delete();
										initializeApp();
										return;
									}
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {								
										toInstall.setReadable(true, false);
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);									
										intent.setDataAndType(Uri.fromFile(toInstall), "application/vnd.android.package-archive");
										SplashActivity.this.getApplicationContext().startActivity(intent);
									} 
									else {
										Intent intent = new Intent(Intent.ACTION_VIEW);									
										intent.setDataAndType(FileProvider.getUriForFile(SplashActivity.this, "ibc.mobile.aispilot.provider", toInstall), "application/vnd.android.package-archive");
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										SplashActivity.this.startActivity(intent);
									}										
									// The splash activity closes after handing the APK to the
									// installer.
									SplashActivity.this.finish();									
								}
							});										
						}
						else if (cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_PAUSED
								|| cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
							// A paused download is treated the same as a failed one: it is removed
							// from DownloadManager, the id is cleared, and init runs on the UI
							// thread without the upgrade.
							downloading = false;
							if (downloadPrefs.getLong(DOWNLOAD_ID, 0) != 0) {
								downloadManager.remove(downloadPrefs.getLong(DOWNLOAD_ID, 0));
							}
							downloadPrefs.clear();
							downloadPrefs.save();
							// The new release was not downloaded, so the init sequence goes on
							SplashActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									initializeApp();
								}
							});
						}						
					}
					else { // There is no record in table. Maybe was deleted. Anyway, the download id is cleared
						// The row is gone from DownloadManager, so the id is dropped and polling
						// stops. Nothing starts init on this path.
						downloadPrefs.clear();
						downloadPrefs.save();
						downloading = false;
					}
					cur.close();
				}
				return true;
			}
			catch (Exception e){
				// Any exception while polling, such as a missing column or a null cursor, closes
				// the splash activity and returns false.
				e.printStackTrace();
				SplashActivity.this.finish();
				return false;						
			}
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				
			}
		}
		
	}
	
	/*
	 * The new release was not downloaded, so the init sequence goes on
	 */
	@Override
	public void onCancelDownloadPackage() {		
		// Reached when the user declines the upgrade, so startup goes on without it.
		initializeApp();	
	}
	
	/*
	 * Used for keeping map table synchronized
	 * with the actual maps in external storage and
	 * download manager
	 */
	private void synchronizeDownloadedMaps() {
		// First, will synchronize map table maps with the ones on external storage
		// Those in external storage that not appear in the table, will be added
		File mapsFolder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Map files found in the app's external Downloads directory are registered in the maps
		// table when no row with their name exists, so a file that is on disk but missing from the
		// table becomes visible.
		if (mapsFolder.isDirectory()) {
			for (File map : mapsFolder.listFiles()) {
				// The two world map files are always skipped, so they never get rows in the table.
				// Only files whose text after the last dot is "map" are considered.
				if (!map.getName().equals("world.map") && !map.getName().equals("world-lowres-0-7.map")) {
					String fileExtension = map.getName().substring(map.getName().lastIndexOf('.') + 1);
					if (fileExtension.equals("map")) {
						Cursor mapQuery = getContentResolver().query(IbcProvider.MAP_URI,
								new String[] { "_id", "name", "downloaded" },
								"name" + " = ?", new String[] { map.getName() }, null);
						// A null cursor is treated like an empty result, so the file gets
						// inserted. The new row is marked downloaded, showing and not pending,
						// with the file's size and its last-modified day as the stamp.
						if (mapQuery == null || mapQuery.getCount() == 0) {						
							ContentValues mapValues = new ContentValues();
							mapValues.put("name", map.getName());
							mapValues.put("stamp", (new SimpleDateFormat("yyyy-MM-dd")).format(map.lastModified()));
							mapValues.put("size", map.length());
							mapValues.put("downloaded", 1);
							mapValues.put("download_id", 0);
							mapValues.put("showing", 1);
							getContentResolver().insert(IbcProvider.MAP_URI, mapValues);
						}					
						if (mapQuery != null) mapQuery.close();
					}
				}
			}
		}
		// Then, will synchronize the mid downloaded maps with download manager table
		// That maps which have a download id in map table, and the id is not found in download manager table,
		// get their download id replaced by 0 and are deleted from map table if the file is missing.
		// That maps which succeed to download, the download id will be replaced by 0,
		// and they are deleted from map table if the file is missing
		// That maps which failed to download, will be deleted from map table and then file will be deleted if exists
		Cursor imid  = getContentResolver().query(IbcProvider.MAP_URI,
				new String[] { "_id", "name", "download_id" },
				"downloaded" + " = ? AND " + "download_id" + " > ?",
				new String[] { Integer.toString(1), Integer.toString(0) }, null);
		// Each selected row has downloaded = 1 and a positive download_id, meaning a download was
		// recorded for it. On an empty cursor moveToFirst fails and isAfterLast is true, so the
		// loop body never runs.
		if (imid != null) {
			imid.moveToFirst();
			while(!imid.isAfterLast()) {
				DownloadManager.Query dm = new DownloadManager.Query();
				// Looks up this row's download id in DownloadManager's own table to learn the
				// download's current status.
				dm.setFilterById(imid.getLong(imid.getColumnIndexOrThrow("download_id")), 0);
				Cursor dmcur = downloadManager.query(dm);
				if (dmcur != null && dmcur.getCount() != 0) {
					if (dmcur.moveToFirst()) {
						int status = dmcur.getInt(dmcur.getColumnIndex(DownloadManager.COLUMN_STATUS));
						int reason = dmcur.getInt(dmcur.getColumnIndex(DownloadManager.COLUMN_REASON));
						String localFilename = dmcur.getString(dmcur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
						// Only success and failure change anything here; rows whose downloads are
						// still pending, running or paused are left untouched for a later pass.
						switch (status) {
						case DownloadManager.STATUS_SUCCESSFUL:
							// Just remove download id from map table
							ContentValues dlValues = new ContentValues();
							dlValues.put("download_id", 0);							
							getContentResolver().update(Uri.parse(IbcProvider.MAP_URI + "/" + imid.getInt(imid.getColumnIndexOrThrow("_id"))), dlValues, null, null);
							File downloadedMap = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 
									imid.getString(imid.getColumnIndexOrThrow("name")));
							if (!downloadedMap.exists()) {
								getContentResolver().delete(Uri.parse(IbcProvider.MAP_URI + "/" + imid.getInt(imid.getColumnIndexOrThrow("_id"))), null, null);
							}
							break;
						case DownloadManager.STATUS_FAILED:
							// Delete map from maps table, and file if it was downloaded
							getContentResolver().delete(Uri.parse(IbcProvider.MAP_URI + "/" + imid.getInt(imid.getColumnIndexOrThrow("_id"))), null, null);
							File toDelete = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 
									imid.getString(imid.getColumnIndexOrThrow("name")));
							if (toDelete.exists()) toDelete.delete();
							break;
						}
					}
				}
				else {
					// DownloadManager no longer knows the id, so the row is handled like a
					// finished download: the id is reset to 0, and the row is deleted when its
					// file is missing.
					ContentValues dlValues = new ContentValues();
					dlValues.put("download_id", 0);
					getContentResolver().update(Uri.parse(IbcProvider.MAP_URI + "/" + imid.getInt(imid.getColumnIndexOrThrow("_id"))), dlValues, null, null);
					File downloadedMap = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 
							imid.getString(imid.getColumnIndexOrThrow("name")));
					if (!downloadedMap.exists()) {
						getContentResolver().delete(Uri.parse(IbcProvider.MAP_URI + "/" + imid.getInt(imid.getColumnIndexOrThrow("_id"))), null, null);
					}
				}
				// Both cursors are closed on every pass, including when the DownloadManager cursor
				// came back empty.
				if (dmcur != null) dmcur.close();
				imid.moveToNext();
			}
			imid.close();
		}		
	}
}
