/*
 * Runs a one-off background check, started in onCreate, that reads a JSON object from a server,
 * takes its versionName and compares it with the installed package's versionName. Both names are
 * read as month_year and turned into a date on day BREAK_DAY, so only month and year decide the
 * result. The outcome goes to the attached activity, which must implement
 * CheckVersionTaskCallbacks, through onNewVersion or onCurrentVersion.
 */
package ibc.mobile.aispilot.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class CheckVersionFragment extends Fragment{
	private CheckVersionTaskCallbacks mCallbacks;

	private CheckVersionTask checkTask;
	private static final String BREAK_DAY 	= "20";
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks =(CheckVersionTaskCallbacks)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		// With the instance retained, onCreate is not repeated on configuration changes, so the
		// check runs once per fragment.
		checkTask = new CheckVersionTask();
		checkTask.execute();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}
	
	private static final String VERSION_NAME 	= "versionName";
	private class CheckVersionTask extends AsyncTask<Void, Void, Boolean> {
		private String serverVersion = null;
		private Date baseDate;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HttpParams httpParameters = new BasicHttpParams();
			// Connection attempts give up after 2 seconds and reads after 4, so an unreachable
			// server ends in the catch below and a false result.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 2000);
			HttpConnectionParams.setSoTimeout(httpParameters, 4000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet("http://admin.vendor.example/usuarios/version");
			request.setParams(httpParameters);
			try{
				String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
				// version names have the form month_year
				String[] fields = version.split("_");
				// A month_year name gives the month in fields[0] and the year in fields[1], joined
				// as year-month-20. A name without an underscore throws here and leaves
				// serverVersion null.
				baseDate = new SimpleDateFormat("yyyy-MM-dd").parse(fields[1]+"-"+fields[0]+"-"+BREAK_DAY);
				request.setHeader("Accept-Charset", "UTF-8");
				HttpResponse response = client.execute(request);
				StringBuilder sb = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line;
				while ((line = bufferedReader.readLine()) != null)
					sb.append(line);
				bufferedReader.close();

				JSONObject jsonarray = new JSONObject(sb.toString());
				serverVersion = jsonarray.getString(VERSION_NAME);
			}catch (Exception e) {
				e.printStackTrace();
			}
			client.getConnectionManager().shutdown();
			try{
				// serverVersion stays null if any step above failed, which yields false and the
				// current-version callback.
				if(serverVersion!=null){
					String[] fields = serverVersion.split("_");
					Date myDate = new SimpleDateFormat("yyyy-MM-dd").parse(fields[1]+"-"+fields[0]+"-"+BREAK_DAY);

					// True only when the server's month and year are strictly later; the same
					// month counts as current.
					return myDate.compareTo(baseDate)>0? true:false;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Detached, e.g. the splash was closed while the check ran: no activity to tell.
			if(mCallbacks == null)
				return;
			if(result){
				//new version found
				mCallbacks.onNewVersion(serverVersion);
			}else{
				mCallbacks.onCurrentVersion();
			}
			
		}

	}
	
	public interface CheckVersionTaskCallbacks{
		void onNewVersion(String version);
		void onCurrentVersion();
	}

}
