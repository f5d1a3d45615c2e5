/*
 * Browses a map listing over HTTP, which HttpListTaskLoader supplies, and offers the same download
 * dialog as the FTP browser. To change folders, the fragment broadcasts "httpListChangeSignal"
 * with "currentDirectory" set to a folder name or "..". Until onLoadFinished re-enables them, the
 * list and back button are disabled and the progress bar is shown. A text field edits the server
 * folder, which is stored in a private SharedPreferences file through mapsforge's
 * AndroidPreferences. The refresh button and default button save that folder and restart the
 * loader; they do not broadcast. Entries of type 1 are folders and entries of type 0 are files.
 */
package ibc.mobile.aispilot.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.adapters.MapfilesHttpAdapter;
import ibc.mobile.aispilot.dialogs.MapfileDownloadDialogFragment;
import ibc.mobile.aispilot.loaders.HttpListTaskLoader;
import ibc.mobile.aispilot.utils.HttpFileHolder;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class MapFilesHttpFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<HttpFileHolder>> {  
	
    public static final String MAPNAME = "mapName";
    public static final String MAPPATH = "mapPath";
    public static final String MAPSIZE = "mapSize";
    public static final String MAPRAWSIZE = "mapRawSize";
    public static final String MAPSTAMP = "mapStamp";
    public static final String MAPBASEPATH = "mapBasePath";
    public static final String MAPSTATUS = "mapStatus";

    /**
     * Passed to the dialog under MAPBASEPATH as the base that MAPPATH is appended to.
     */
    public static final String MAP_SERVER_HTTP = "http://maps-server.example/maps/";
    /**
     * Name of the preferences file, the key for the folder, and the value used when nothing is
     * saved or the default button is pressed.
     */
    public static final String MAP_SERVER_SETTING = "map_server_setting";
    public final static String SERVER_FOLDER = "server_folder";
    public final static String DEFAULT_FOLDER = "sample";
    
    private static final String MAP_DOWNLOAD_DIALOG_TAG = "dialog_map_download";
    /**
     * ID under which this fragment's LoaderManager keeps the HTTP listing loader; refreshList
     * restarts it by this ID.
     */
    private static final int MAPFILESLOADER_ID = 6;
    
    private EditText folderField;
    
	/**
	 * Built in onCreateView, so the folder field's initial text and both button handlers depend on
	 * the view having been created.
	 */
	private PreferencesFacade mapServerPrefs;
    
	private LinearLayout backButtonLayout;
    private ProgressBar progressBar;
    private ImageButton refreshButton;
    private Button defaultButton;
    
    private ImageView rightMenuButton;
    
    MapfilesHttpAdapter mAdapter;
    
    /**
     * @return A new instance of this fragment 
     */
    public static MapFilesHttpFragment newInstance() {
    	MapFilesHttpFragment f = new MapFilesHttpFragment();
    	
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflater.inflate(
        		R.layout.fragment_mapfiles_http, container, false);
        
        // Private mode keeps this preferences file readable only by this app.
        SharedPreferences settings = getActivity().getSharedPreferences(MAP_SERVER_SETTING, Context.MODE_PRIVATE);
        this.mapServerPrefs = new AndroidPreferences(settings);
        
        folderField = (EditText) view.findViewById(R.id.folderField);
        refreshButton = (ImageButton) view.findViewById(R.id.refreshButton);
        defaultButton = (Button) view.findViewById(R.id.defaultButton);
        
        rightMenuButton = (ImageView) view.findViewById(R.id.rightMenuButton);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Open specific device right menu drawer
            	((ITripActivity)getActivity()).openRightDrawer();
            }
        });
        
        progressBar = (ProgressBar)view.findViewById(R.id.loadProgressBar);
        
        backButtonLayout = (LinearLayout)view.findViewById(R.id.backButtonLayout);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Send signal to the listener fragment
            	Intent intent = new Intent();
        		intent.setAction("httpListChangeSignal");
                intent.putExtra("currentDirectory", "..");
                progressBar.setVisibility(View.VISIBLE);
                getListView().setEnabled(false);
                backButtonLayout.setEnabled(false);
        		getActivity().sendBroadcast(intent); 
            }
        });
        
        // The field is filled with the saved folder, or "sample" if none was stored.
        folderField.setText(mapServerPrefs.getString(MapFilesHttpFragment.SERVER_FOLDER, MapFilesHttpFragment.DEFAULT_FOLDER));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// putString only stages the value; save() writes it, and this happens before
            	// refreshList, so the stored folder is already updated when the loader restarts.
            	mapServerPrefs.putString(MapFilesHttpFragment.SERVER_FOLDER, folderField.getText().toString());
            	mapServerPrefs.save();
            	hideSoftKeyboard(getActivity());
            	refreshList();
            }
        });
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Resets both the stored folder and the visible field to the default before
            	// reloading.
            	mapServerPrefs.putString(MapFilesHttpFragment.SERVER_FOLDER, MapFilesHttpFragment.DEFAULT_FOLDER);
            	mapServerPrefs.save();
            	hideSoftKeyboard(getActivity());
            	folderField.setText(MapFilesHttpFragment.DEFAULT_FOLDER);
            	refreshList();
            }
        });
        
        return view;
    }
    
    /**
     * Static, so any activity can use it; it returns without doing anything when no view has
     * focus, because there is no window token to hide the keyboard from.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = 
            (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        // Nothing to hide from when no view has focus
        if (focusedView == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(
            focusedView.getWindowToken(), 0);
    }
    

        
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new MapfilesHttpAdapter(getActivity());
        setListAdapter(mAdapter);
        // The list and the back button start disabled until the first listing arrives.
        getListView().setEnabled(false);
        backButtonLayout.setEnabled(false);
        
        getLoaderManager().initLoader(MAPFILESLOADER_ID, null, this);
    }
   
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	// The row's status text must parse as an integer, otherwise Integer.parseInt below throws
    	// NumberFormatException.
    	TextView statusView = (TextView) v.findViewById(R.id.updateView);
    	HttpFileHolder f = (HttpFileHolder) l.getItemAtPosition(position); 	
    	// Type 1 is a directory, type 0 a file
    	if (f.getType() == 1) {
            // Pass the selected folder name to the loader
            Intent intent = new Intent();
            intent.setAction("httpListChangeSignal");
            intent.putExtra("currentDirectory", f.getName());
            progressBar.setVisibility(View.VISIBLE);
            getListView().setEnabled(false);
            backButtonLayout.setEnabled(false);
            getActivity().sendBroadcast(intent); 
    	} else if (f.getType() == 0) {
    		// The old dialog is removed in the same transaction that shows the new one, so at most
    		// one dialog with this tag is shown.
    		FragmentTransaction fTransaction =
                    getActivity().getSupportFragmentManager().beginTransaction();
    		Fragment prev = getFragmentManager().findFragmentByTag(MAP_DOWNLOAD_DIALOG_TAG);
            if (prev != null) {
            	fTransaction.remove(prev);
            }
            
            // Create and show the dialog.     
            MapfileDownloadDialogFragment mfdf = MapfileDownloadDialogFragment.newInstance();
            Bundle b = new Bundle();
            b.putString(MAPNAME, f.getName());
            // Bytes are converted to MiB and rounded half-up to one decimal, for example
            // 15,728,640 / 1,048,576 = 15.0 gives "15.0mb".
            double currMapSize = new BigDecimal(f.getSize()/(1024.0*1024)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            b.putString(MAPSIZE, Double.toString(currMapSize) + "mb");
            b.putLong(MAPRAWSIZE, f.getSize());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Only the date part of the modification time is kept, formatted in the device's
            // default time zone.
            b.putString(MAPSTAMP, sdf.format(f.getModifiedDate()));
            b.putString(MAPPATH, f.getAbsPath());
            b.putString(MAPBASEPATH, MAP_SERVER_HTTP);
            b.putInt(MAPSTATUS, Integer.parseInt(statusView.getText().toString()));
            mfdf.setArguments(b);
            
    		// show() commits fTransaction, which also applies the removal of any previous dialog.
    		mfdf.show(fTransaction, MAP_DOWNLOAD_DIALOG_TAG);
    	}
    }
    

	@Override
	public void onResume() {
		super.onResume();
				
		//Notify the adapter about dataset changes
		mAdapter.notifyDataSetChanged();
	}
	
	
    /**
     * Unlike navigation, this shows the progress bar but leaves the list enabled, and builds a new
     * HttpListTaskLoader through onCreateLoader.
     */
    public void refreshList () {
    	mAdapter.setInstalledMaps();
    	progressBar.setVisibility(View.VISIBLE);
		getLoaderManager().restartLoader(MAPFILESLOADER_ID, null, this);
    }
    
    /**
     * Only redraws the rows against the current installed set; it does not fetch the listing
     * again.
     */
    public void refreshDataSet () {
    	mAdapter.setInstalledMaps();
    	mAdapter.notifyDataSetChanged();
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
		
	//======== Loader Callbacks ========//
	@Override
	public Loader<List<HttpFileHolder>> onCreateLoader(int id, Bundle args) {
		// This is called when a new Loader needs to be created.
		return new HttpListTaskLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<HttpFileHolder>> loader, List<HttpFileHolder> files) {
    	// Set list background
		ListView lv = getListView();   	
        if (((ITripActivity)getActivity()).isInvertEnabled()) {
        	lv.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_dark));
        } else {
        	lv.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_light));
        }
        
        // The installed set is refreshed on every delivery, before the new file list is handed to
        // the adapter.
        mAdapter.setInstalledMaps();
        mAdapter.setData(files);
    	// Reverses the loading state set on creation, navigation or refreshList.
    	progressBar.setVisibility(View.GONE);
    	getListView().setEnabled(true);
    	backButtonLayout.setEnabled(true);
	}


	@Override
	public void onLoaderReset(Loader<List<HttpFileHolder>> loader) {
		// This is called when the data provided to onLoadFinished()
        // above is no longer valid.
		mAdapter.setData(null);
	}
	
}
