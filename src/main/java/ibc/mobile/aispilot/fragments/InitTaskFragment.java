/*
 * Runs the app's start-up work in a retained fragment. Depending on the app_name_key string
 * resource, it first checks the device against a remote validation endpoint or goes straight to
 * copying bundled maps and routes out of the assets. The validation tasks post device details,
 * store the answer in shared preferences and, when the answer is positive, start InitTask, which
 * then reports progress, cancellation or completion. Every result reaches the host activity
 * through InitTaskCallbacks, held in mCallbacks between onAttach and onDetach, so each callback is
 * guarded against null. Because the instance is retained, mTask, iTripTask and funadeTask stay
 * referenced across configuration changes.
 */
package ibc.mobile.aispilot.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.filters.FilterByFileExtension;
import ibc.mobile.aispilot.parsers.GpxParser;
import ibc.mobile.aispilot.parsers.GpxRoutePoint;
import ibc.mobile.aispilot.utils.Constants;
import ibc.mobile.aispilot.utils.MapUtils;
import ibc.mobile.aispilot.utils.UserEmailFetcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class InitTaskFragment extends Fragment {


	/**
	 * Null while no activity is attached; every task checks it before calling back, so events
	 * fired in that gap are dropped.
	 */
	private InitTaskCallbacks mCallbacks;
	private InitTask mTask;
	private ITripValidationTask iTripTask;
	private FunadeValidationTask funadeTask;

	/**
	 * Name of the shared-preferences file holding the itrip validation result, read in onCreate
	 * and written by ITripValidationTask.
	 */
	static final private String ITRIP_VALID_PREFS = "iTripValidPrefs";
	static final private String BREAK_DAY = "20";
	static final private String IS_VALID = "isValid";
	static final private String ITRIP_NAME = "nombre";
	/**
	 * Keys read from the validation servers' JSON responses; SERIAL_VALID also prefixes the
	 * per-version preference key in FunadeValidationTask.
	 */
	static final private String ITRIP_VALID = "iTripValid";
	static final private String SERIAL_VALID = "serialValid";
	static final private String VERSION_NAME = "versionName";


	/**
	 * Interface for fragment to retreive the various task events
	 */
	public interface InitTaskCallbacks {
		void onPreExecute();
		void onProgressUpdate(int progress);
		void onCancelled();
		void onPostExecute();
		/**
		 * failCode is 2 when the server connection timed out and 1 for any other refusal or
		 * failure.
		 */
		void onNotAuthorized(int failCode);
		void onOutdatedWarning(String breakDateStr);
		/**
		 * Fired by FunadeValidationTask after it has saved fresh post title, content, image and
		 * link preferences.
		 */
		void onChangePost();
	}


	/**
	 * Hold a reference to the parent Activity so we can report the
	 * task's current progress and results
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement InitTaskCallbacks; the cast is unchecked, so any other
		// activity fails here with a ClassCastException.
		mCallbacks = (InitTaskCallbacks) activity;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// retain this fragment accross configuration changes
		setRetainInstance(true);


		SharedPreferences iTripSettings = this.getActivity().getSharedPreferences(
				ITRIP_VALID_PREFS, Activity.MODE_PRIVATE);
		final PreferencesFacade prefs = new AndroidPreferences(iTripSettings);

		// app_name_key selects the app variant; any value other than the two checked skips
		// validation and initialises directly.
		if(this.getResources().getString(R.string.app_name_key).equals("itrip")) {
			// The cached flag decides the flow: a device already valid starts InitTask at once and
			// revalidates silently, otherwise InitTask waits for the server answer in
			// ITripValidationTask.onPostExecute.
			boolean iTripValid = prefs.getBoolean(IS_VALID, false);
			iTripTask = new ITripValidationTask(iTripValid);
			iTripTask.execute();


			if(iTripValid) {

				// execute initialize task
				mTask = new InitTask();
				mTask.execute();
			}
		} else if(this.getResources().getString(R.string.app_name_key).equals("funade")) {

			// Unlike the itrip path there is no cached shortcut: initialisation always waits for
			// FunadeValidationTask's answer.
			funadeTask = new FunadeValidationTask();
			funadeTask.execute();

		} else {

			// execute initialize task
			mTask = new InitTask();
			mTask.execute();
		}
	}


	/**
	 * Set the callback to null so we don't accidentally leak the
	 * Activity instance.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// From here until the next onAttach, task results are not delivered to any activity.
		mCallbacks = null;
	}




	/**
	 * AsyncTask that copies the bundled maps and routes from the
	 * assets to local storage, reporting progress
	 */
	private class InitTask extends AsyncTask<Void,Integer,Void> {


		/**
		 * Progress is 100 * partialcount / totalcount in integer arithmetic; totalcount counts the
		 * bundled maps plus the routes or route assets this variant imports, each added before
		 * those items are processed.
		 */
		private Integer partialcount;
		private Integer totalcount;
		private File mapFolder;



		@Override
		protected void onPreExecute() {

			// Bundled maps live under the app's private files directory in Nautic; the folder is
			// created on the UI thread before doInBackground uses it.
			mapFolder=new File(getActivity().getFilesDir()+"/Nautic");
			mapFolder.mkdirs();
			(new File(Constants.PICTURES_FOLDER)).mkdirs();
			(new File(Constants.THUMBS_FOLDER)).mkdirs();

		}

		@Override
		protected Void doInBackground(Void... unused) {

			try {

				totalcount = 0;
				partialcount = 0;

				String[] maps = getActivity().getAssets().list("maps");



				//verifica si existe
                boolean exists = true;


				// One missing map is enough to clear exists, which later forces every map to be
				// recopied; each map also counts once toward totalcount. With no map assets,
				// exists stays true.
				for (String map : maps) {
					File file = new File(mapFolder.getAbsolutePath()+"/"+map);
					if(!file.exists()) exists = false;
					totalcount++;
				}

				if(getActivity().getResources().getString(R.string.app_name_key).equals("funade")) {

					File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					// Deletes downloaded APKs in the public Downloads folder whose name contains
					// the variant key in any letter case; listFiles returns null when the folder
					// cannot be read, hence the check.
					File[] listFiles = dir.listFiles(new FilterByFileExtension(".apk"));

					if(listFiles != null) {
						for (File file : listFiles) {
							if (file.isFile() && file.getName().toLowerCase().indexOf("funade") != -1) {
								file.delete();
							}
						}
					}

					// Counts routes whose custom column is NULL; only when that count is zero is
					// the bundled GPX file imported.
					Cursor c1 = getActivity().getContentResolver().query(IbcProvider.ROUTE_URI, new String[]{"COUNT(*) as cuenta"}, "custom IS NULL", null, null);

					if(c1 != null) {

						System.out.println("ROUTES NULL COUNT: " + c1.getCount());

						c1.moveToFirst();

						if(c1.getInt(c1.getColumnIndexOrThrow("cuenta")) == 0) {

							// The asset is copied out to APP_FOLDER first because GpxParser is
							// given a file path.
							InputStream isFile= getActivity().getAssets().open("routes/funade.gpx");


							FileOutputStream outputFile=new FileOutputStream(new File(Constants.APP_FOLDER, "funade.gpx"));

							byte[] buffer=new byte[1024];
							int readBytes=0;
							while((readBytes=isFile.read(buffer))>0){
								outputFile.write(buffer,0,readBytes);
							}
							outputFile.flush();
							outputFile.close();
							isFile.close();

							File gpxFile = new File(Constants.APP_FOLDER, "funade.gpx");

							GpxParser parser = new GpxParser(gpxFile.getAbsolutePath());

							List<GpxParser.Route> routes;

							// When parsing fails or yields no routes, nothing is inserted and
							// route progress is not published.
							if(parser.parse()) {

								routes = parser.getRoutes();

								if(routes.size() > 0) {

									// With 3 maps and 2 routes totalcount becomes 5, so the two
									// imported routes publish 20 and then 40.
									totalcount += routes.size();


									for(GpxParser.Route route : routes) {



										ContentValues values = new ContentValues();

										values.put("name", route.getName());
										values.put("showing", 0);
										// GPX point times are in seconds, so they are multiplied
										// by 1000 for Date; the format uses the device's default
										// time zone.
										values.put("stamp_ini", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(
												new Date(route.getFirstPointTime() * 1000L)));
										values.put("stamp_end", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(
												new Date(route.getLastPointTime() * 1000L)));


										// The last path segment of the returned URI is the new
										// route id that each point row references.
										Uri uri = getActivity().getContentResolver().insert(IbcProvider.ROUTE_URI,values);

										// reset distance and bearing measures
										LatLong curPoint = null;
										// -1 marks an unknown distance or bearing: the first point
										// of a route keeps it in distance_next, span_length and
										// bearing_prev.
										double curDistance = -1;
										float curBearing = -1;
										Uri routePointUri = null;
										ContentValues valuesupdate;

										for(GpxRoutePoint point : route.getPoints()) {

											values = new ContentValues();

											values.put("name", point.getName());
											values.put("latitude", point.getLatitude());
											values.put("longitude", point.getLongitude());
											values.put("route_id", uri.getLastPathSegment());

											// From the second point on, the previous row's
											// bearing_next and distance_next are set through
											// routePointUri, since they are only known once the
											// next point is read; the last point keeps
											// bearing_next -1.
											if(curPoint != null) {
												curDistance = MapUtils.distanceBetween(curPoint.latitude, curPoint.longitude, point.getLatitude(), point.getLongitude());
												curBearing = MapUtils.bearingBetween(curPoint.latitude, curPoint.longitude, point.getLatitude(), point.getLongitude());

												valuesupdate = new ContentValues();
												valuesupdate.put("bearing_next", curBearing);
												valuesupdate.put("distance_next", curDistance);

												getActivity().getContentResolver().update(routePointUri, valuesupdate, null, null);

											}

											curPoint = new LatLong(point.getLatitude(), point.getLongitude());

											// distance_next starts as the distance from the
											// previous point and is overwritten when a next point
											// follows, so the last point keeps that value;
											// span_length and bearing_prev are not changed later.
											values.put("distance_next", curDistance);
											values.put("span_length", curDistance);
											values.put("bearing_prev", curBearing);
											values.put("bearing_next", -1);

											routePointUri = getActivity().getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, values);

										}

										partialcount++;
										publishProgress(100 * partialcount / totalcount);
									}

								}
							}
						}


						// An exception during the import skips this close and goes to the outer
						// catch.
						c1.close();

					}
				}

				if(getActivity().getResources().getString(R.string.app_name_key).equals("itrip")) {
					(new File(Constants.ROUTES_FOLDER)).mkdirs();
					String[] innerAssets = getActivity().getAssets().list("routes/itrip");
					// The route assets join the progress total before any are copied, so progress
					// keeps climbing through the map copy that follows.
					totalcount += innerAssets.length;


					File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					File[] listFiles = dir.listFiles(new FilterByFileExtension(".apk"));

					if(listFiles != null) {
						for (File file : listFiles) {
							if (file.isFile() && file.getName().toLowerCase().indexOf("itrip") != -1) {
								file.delete();
							}
						}
					}


					for (String asset : innerAssets) {
						File file = new File(Constants.ROUTES_FOLDER, asset);
						// A failed asset copy is only logged; the loop continues and still counts
						// it toward progress.
						try {

							InputStream isFile= getActivity().getAssets().open("routes/itrip/"+asset);


							FileOutputStream outputFile=new FileOutputStream(new File(Constants.ROUTES_FOLDER, asset));

							byte[] buffer=new byte[1024];
							int readBytes=0;
							//Read from the asset and write to the outputFile.
							while((readBytes=isFile.read(buffer))>0){
								outputFile.write(buffer,0,readBytes);
							}
							outputFile.flush();
							outputFile.close();
							isFile.close();

						} catch (Exception e) {

							e.printStackTrace();
						}

						partialcount++;
						publishProgress(100 * partialcount / totalcount);
					}
				}



				// Maps are recopied only when at least one is missing; otherwise progress jumps
				// straight to 100. With 3 maps and 4 route assets, the last map copy publishes 100
				// * 7 / 7 = 100.
				if(!exists) {


					// erase all old files
					FileUtils.cleanDirectory(mapFolder);

					for (String map : maps) {

						// open an input stream from the asset
						InputStream isFile= getActivity().getAssets().open("maps/"+map);

						// create an output stream to the local file, then start writing from the input stream
						// to the output stream.
						FileOutputStream outputFile=new FileOutputStream(new File(mapFolder.getAbsolutePath()+"/"+map));

						byte[] buffer=new byte[1024];
						int readBytes=0;
						//Read from the asset and write to the outputFile.
						while((readBytes=isFile.read(buffer))>0){
							outputFile.write(buffer,0,readBytes);
						}
						outputFile.flush();
						outputFile.close();
						isFile.close();

						//ends buffers progress
						partialcount++;
						publishProgress(100*partialcount/totalcount);
					}


				} else {
                    publishProgress(100);
                }
			} catch (Exception e) {
				e.printStackTrace();
				// A map left half copied would pass the exists check on the next start, so the
				// folder goes and is copied again then; the caller is told through onCancelled.
				FileUtils.deleteQuietly(mapFolder);
				cancel(false);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread; if the activity is detached during a configuration change,
			// the update is dropped.
			if (mCallbacks != null) {
				mCallbacks.onProgressUpdate(progress[0]);
			}
		}


		@Override
		protected void onCancelled() {
			// Reached instead of onPostExecute when doInBackground called cancel after a failure.
			if (mCallbacks != null) {
				mCallbacks.onCancelled();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mCallbacks != null) {
				mCallbacks.onPostExecute();
			}
		}


	}






	/**
	 * Posts device and app details to the validation server, stores its verdict under IS_VALID and
	 * returns the stored value, so when the request or parsing fails the previously saved verdict
	 * is used.
	 */
	private class ITripValidationTask extends AsyncTask<Void,Void,Boolean> {

		/**
		 * Stays 1 for a refusal or general failure and becomes 2 only when the connection times
		 * out.
		 */
		int failCode = 1;
		boolean outdatedWarning = false;
		private Date baseDate;
		private String breakDateStr = null;
		/**
		 * True when onCreate already found a stored valid flag and started InitTask; the result is
		 * then applied without UI.
		 */
		boolean preValid = false;


		public ITripValidationTask(boolean preValid) {
			this.preValid = preValid;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... unused) {

			SharedPreferences iTripSettings = getActivity().getSharedPreferences(
					ITRIP_VALID_PREFS, Activity.MODE_PRIVATE);
			PreferencesFacade prefs = new AndroidPreferences(iTripSettings);

			HttpParams httpParams = new BasicHttpParams();
			// Connecting gives up after 2 seconds and reading after 4, so a slow server falls back
			// to the cached verdict quickly.
			HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
			HttpConnectionParams.setSoTimeout(httpParams, 4000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost("http://validation-one.example/usuarios/initialize");

			httppost.setParams(httpParams);
			HttpResponse response;
			try {



				PackageInfo myPackageInfo = getActivity().getPackageManager().getPackageInfo(
						getActivity().getPackageName(), 0);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Usuarios[serial]", Build.SERIAL));
				String email = UserEmailFetcher.getEmail(getActivity());
				params.add(new BasicNameValuePair("Usuarios[email]", email));
				params.add(new BasicNameValuePair("Usuarios[model]", Build.MODEL));
				params.add(new BasicNameValuePair("Usuarios[device]", Build.DEVICE));
				params.add(new BasicNameValuePair("Usuarios[manufacturer]", Build.MANUFACTURER));
				params.add(new BasicNameValuePair("Usuarios[android]", Build.VERSION.RELEASE));
				params.add(new BasicNameValuePair("Usuarios[app_version]", myPackageInfo.versionName));

				// Sends the device's current local date as yyyy-MM-dd.
				String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				params.add(new BasicNameValuePair("Usuarios[date]", dateStr));


				HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
				httppost.setHeader("Accept-Charset", "UTF-8");
				// The form entity's content type is copied onto the request as a header.
				httppost.addHeader(entity.getContentType());
				httppost.setEntity(entity);

				response = httpClient.execute(httppost);

				// get response content and convert it to json object
				String result = "";
				StringBuilder stringBuilder = new StringBuilder();

				InputStream content = response.getEntity().getContent();
				InputStreamReader contentReader = new InputStreamReader(content);
				BufferedReader contentBuffer = new BufferedReader(contentReader);

				String responseString = "";

				// readLine drops line breaks, so the body is joined into one string before JSON
				// parsing.
				while ((responseString = contentBuffer.readLine()) != null) {
					stringBuilder.append(responseString);
				}

				System.out.println("VALIDATION: "+stringBuilder.toString());

				result = stringBuilder.toString();
				// parse json data
				JSONObject jObject = new JSONObject(result);

				// Both keys must be present; a missing one throws JSONException before save is
				// reached.
				prefs.putBoolean(IS_VALID, jObject.getBoolean(ITRIP_VALID));
				prefs.putString(ITRIP_NAME, jObject.getString("nombre"));
				prefs.save();


			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				this.failCode = 2;
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}


			return prefs.getBoolean(IS_VALID, false);
		}

		@Override
		protected void onPostExecute(Boolean valid) {


			// A stored valid flag starts InitTask only when onCreate did not already start it.
			if(valid) {

				// only execute initialization task
				// if its not just silent validation

				if(!this.preValid) {

					// execute initialize task
					mTask = new InitTask();
					mTask.execute();

					if (outdatedWarning && mCallbacks != null) {

						mCallbacks.onOutdatedWarning(breakDateStr);
					}
				}

			} else {

				// only send callback if app has NOT been initialized
				// if it is, it's just a silent validation, without UI
				// interaction
				if(!this.preValid && mCallbacks != null) {
					mCallbacks.onNotAuthorized(failCode);
				}
			}
		}



	}


    /**
     * Posts device details to a second validation server, stores a per-version validity flag and
     * the server's post data, and downloads the post image when it is new or has changed.
     */
    private class FunadeValidationTask extends AsyncTask<Void,Void,Boolean> {

        int failCode = 1;


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... unused) {

            // This preferences file is named after the host activity's class, not
            // ITRIP_VALID_PREFS.
            SharedPreferences funadeSettings = getActivity().getSharedPreferences(
                    getActivity().getClass().getSimpleName(), Activity.MODE_PRIVATE);
            PreferencesFacade prefs = new AndroidPreferences(funadeSettings);

            HttpParams httpParams = new BasicHttpParams();
            // Timeouts are 3 seconds to connect and 6 to read.
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            HttpConnectionParams.setSoTimeout(httpParams, 6000);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpPost httppost = new HttpPost("http://validation-two.example/dispositivo/initialize");

            httppost.setParams(httpParams);
            HttpResponse response;

            // Declared outside the try so the return can tell whether the package info was ever
            // read.
            PackageInfo myPackageInfo = null;
            try {

                myPackageInfo = getActivity().getPackageManager().getPackageInfo(
                        getActivity().getPackageName(), 0);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("Dispositivo[serial]", Build.SERIAL));
                String email = UserEmailFetcher.getEmail(getActivity());
                params.add(new BasicNameValuePair("Dispositivo[email]", email));
                params.add(new BasicNameValuePair("Dispositivo[model]", Build.MODEL));
                params.add(new BasicNameValuePair("Dispositivo[device]", Build.DEVICE));
                params.add(new BasicNameValuePair("Dispositivo[manufacturer]", Build.MANUFACTURER));
                params.add(new BasicNameValuePair("Dispositivo[android]", Build.VERSION.RELEASE));
                params.add(new BasicNameValuePair("Dispositivo[app_version]", myPackageInfo.versionName));


                HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
                httppost.setHeader("Accept-Charset", "UTF-8");
                httppost.addHeader(entity.getContentType());
                httppost.setEntity(entity);

                response = httpClient.execute(httppost);

                // get response content and convert it to json object
                String result = "";
                StringBuilder stringBuilder = new StringBuilder();

                InputStream content = response.getEntity().getContent();
                InputStreamReader contentReader = new InputStreamReader(content);
                BufferedReader contentBuffer = new BufferedReader(contentReader);

                String responseString = "";

                while ((responseString = contentBuffer.readLine()) != null) {
                    stringBuilder.append(responseString);
                }

                result = stringBuilder.toString();
                // parse json data
                JSONObject jObject = new JSONObject(result);



                // The key carries the app's version name, so after an update the device counts as
                // unvalidated until the server answers for the new version.
                prefs.putBoolean(SERIAL_VALID + "_" + myPackageInfo.versionName, jObject.getBoolean(SERIAL_VALID));


                JSONObject postData = jObject.getJSONObject("post");

                // the stored image size and mod time decide whether the
                // post image has changed and must be downloaded (again)


                // check if post image does not exist or has changed and download it

                File appfolder = new File(Constants.APP_FOLDER);
                appfolder.mkdirs();

                String imgPathStr = Constants.APP_FOLDER + "/";
                String imgName = postData.getString("imagen");
                File imgfile = new File(imgPathStr, imgName);
                File downloadFolder = Environment.getExternalStoragePublicDirectory("AISPilot/");
                // The image name comes from the server, so it is used only when it resolves inside
                // both the app folder and the download folder.
                boolean imgInFolders = isInsideFolder(appfolder, imgfile)
                        && isInsideFolder(downloadFolder, new File(downloadFolder, imgName));


                // Downloads when the file is missing or the size or mtime differ from the values
                // saved on the previous run; prefs still hold the old values here because the new
                // ones are written below.
                if(imgInFolders && (!imgfile.exists()
                        || prefs.getInt("postImageSize", 0) !=
                           jObject.getInt("imagesize")
                        || prefs.getInt("postImageMTime", 0) !=
                           jObject.getInt("imagemtime"))) {


                    if(imgfile.exists()) {
                        imgfile.delete();
                    }


                    DownloadManager dm =
                            (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri uriImg = Uri.parse("http://validation-two.example/web/uploads/" + imgName);
                    // The download may use Wi-Fi or mobile data but not roaming, lands in the
                    // public AISPilot folder and shows a running notification.
                    DownloadManager.Request request = new DownloadManager.Request(uriImg)
                            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                                    | DownloadManager.Request.NETWORK_MOBILE)
                            .setAllowedOverRoaming(false)
                            .setTitle(getResources().getString(R.string.label_downloading) + " Image")
                            .setDescription(getActivity().getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.msg_downloading))
                            .setShowRunningNotification(true)
                            .setDestinationInExternalPublicDir("AISPilot/", imgName);

                    // enqueue returns at once; the transfer itself runs in the system download
                    // service.
                    dm.enqueue(request);
                }



                // Saved whether or not a download was queued; onChangePost then tells the activity
                // to refresh.
                prefs.putString("postTitle", postData.getString("titulo"));
                prefs.putString("postContent", postData.getString("contenido"));
                prefs.putString("postImage", postData.getString("imagen"));
                prefs.putInt("postImageSize", jObject.getInt("imagesize"));
                prefs.putInt("postImageMTime", jObject.getInt("imagemtime"));
                prefs.putString("postLink",postData.getString("link"));
                prefs.save();


                if(mCallbacks != null) {
                    mCallbacks.onChangePost();
                }



            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                this.failCode = 2;
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Without package info the version key cannot be built, so the device counts as not
            // authorised.
            return myPackageInfo != null ?
                    prefs.getBoolean(SERIAL_VALID+"_"+myPackageInfo.versionName, false) : false;
        }

        /**
         * Compares canonical paths, which resolve '..' and symbolic links; the appended separator
         * stops a sibling such as /a/app2 matching base /a/app, and the base folder itself never
         * matches.
         */
        private boolean isInsideFolder(File base, File file) throws IOException {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        }

        @Override
        protected void onPostExecute(Boolean valid) {


            // Only a positive answer starts InitTask; a negative one reports failCode to the
            // activity if it is attached.
            if(valid) {

                // execute initialize task
                mTask = new InitTask();
                mTask.execute();


            } else if (mCallbacks != null) {

                mCallbacks.onNotAuthorized(failCode);
            }
        }



    }

}
