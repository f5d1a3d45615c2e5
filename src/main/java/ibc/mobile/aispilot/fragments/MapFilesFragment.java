/*
 * Browses a file listing from an FTP server that FtpListTaskLoader supplies. To change folders,
 * the fragment broadcasts "ftpListChangeSignal" with a "currentDirectory" extra, which holds
 * either the chosen folder name or "..". Until the next onLoadFinished, it shows the progress bar
 * and disables the list and the back button. Tapping a file opens MapfileDownloadDialogFragment
 * with arguments built from the FTP entry and the row's status text. The adapter's set of
 * installed maps is refreshed on each delivery, and also when refreshList is called.
 */
package ibc.mobile.aispilot.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.adapters.MapfilesAdapter;
import ibc.mobile.aispilot.dialogs.MapfileDownloadDialogFragment;
import ibc.mobile.aispilot.loaders.FtpListTaskLoader;
import ibc.mobile.aispilot.utils.FTPFileHolder;

import it.sauronsoftware.ftp4j.FTPFile;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

public class MapFilesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<FTPFileHolder>> {  
	
    /**
     * These keys name the arguments that the download dialog receives; the HTTP fragment uses the
     * same strings.
     */
    public static final String MAPNAME = "mapName";
    public static final String MAPPATH = "mapPath";
    public static final String MAPSIZE = "mapSize";
    public static final String MAPRAWSIZE = "mapRawSize";
    public static final String MAPSTAMP = "mapStamp";
    public static final String MAPBASEPATH = "mapBasePath";
    public static final String MAPSTATUS = "mapStatus";
    
    private static final String MAP_DOWNLOAD_DIALOG_TAG = "dialog_map_download";
    /**
     * Base location passed to the dialog under MAPBASEPATH, next to the file's own path under
     * MAPPATH.
     */
    public static final String MAP_SERVER_HTTP = "http://ftp-stud.hs-esslingen.de/";

    /**
     * ID under which this fragment's LoaderManager keeps the FTP listing loader.
     */
    private static final int MAPFILESLOADER_ID = 2;
    
	private LinearLayout backButtonLayout;
    private ProgressBar progressBar;
    
    private ImageView rightMenuButton;
    
    /**
     * Created in onActivityCreated; onResume and refreshList use it, so they must not run before
     * then.
     */
    MapfilesAdapter mAdapter;
    
    /**
     * @return A new instance of this fragment 
     */
    public static MapFilesFragment newInstance() {
    	MapFilesFragment f = new MapFilesFragment();
    	
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflater.inflate(
        		R.layout.fragment_mapfiles, container, false);
        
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
        		intent.setAction("ftpListChangeSignal");
                intent.putExtra("currentDirectory", "..");
                // Disabling input here stops a second navigation request from being sent before
                // the listing reloads; onLoadFinished turns it back on.
                progressBar.setVisibility(View.VISIBLE);
                getListView().setEnabled(false);
                backButtonLayout.setEnabled(false);
        		getActivity().sendBroadcast(intent); 
            }
        });
        
        return view;
    }
        
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new MapfilesAdapter(getActivity());
        setListAdapter(mAdapter);
        // The list and the back button start disabled and stay so until the first listing arrives
        // in onLoadFinished.
        getListView().setEnabled(false);
        backButtonLayout.setEnabled(false);
        
        getLoaderManager().initLoader(MAPFILESLOADER_ID, null, this);
    }
   
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	// The row's status text must parse as an integer, otherwise Integer.parseInt further down
    	// throws NumberFormatException.
    	TextView statusView = (TextView) v.findViewById(R.id.updateView);
    	FTPFileHolder f = (FTPFileHolder) l.getItemAtPosition(position); 	
    	// Type 1 is a directory, type 0 a file
    	if (f.getFTPFile().getType() == FTPFile.TYPE_DIRECTORY) {
            // Pass the selected folder name to the loader
            Intent intent = new Intent();
            intent.setAction("ftpListChangeSignal");
            intent.putExtra("currentDirectory", f.getFTPFile().getName());
            progressBar.setVisibility(View.VISIBLE);
            getListView().setEnabled(false);
            backButtonLayout.setEnabled(false);
            getActivity().sendBroadcast(intent); 
    	} else if (f.getFTPFile().getType() == FTPFile.TYPE_FILE) {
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
            b.putString(MAPNAME, f.getFTPFile().getName());
            // Bytes are converted to MiB and rounded half-up to one decimal, for example 1,600,000
            // / 1,048,576 = 1.5259 becomes 1.5 and is shown as "1.5mb".
            double currMapSize = new BigDecimal(f.getFTPFile().getSize()/(1024.0*1024)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            b.putString(MAPSIZE, Double.toString(currMapSize) + "mb");
            b.putLong(MAPRAWSIZE, f.getFTPFile().getSize());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Only the date part of the modification time is kept, formatted in the device's
            // default time zone.
            b.putString(MAPSTAMP, sdf.format(f.getFTPFile().getModifiedDate()));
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
     * Recomputes which maps are installed and redraws the rows without fetching the FTP listing
     * again.
     */
    public void refreshList () {
    	mAdapter.setInstalledMaps();
    	mAdapter.notifyDataSetChanged();
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
		
	//======== Loader Callbacks ========//
	@Override
	public Loader<List<FTPFileHolder>> onCreateLoader(int id, Bundle args) {
		// This is called when a new Loader needs to be created.
		return new FtpListTaskLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<FTPFileHolder>> loader, List<FTPFileHolder> files) {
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
    	// Reverses the loading state set when navigating or on first creation, so the user can
    	// pick entries again.
    	progressBar.setVisibility(View.GONE);
    	getListView().setEnabled(true);
    	backButtonLayout.setEnabled(true);
	}


	@Override
	public void onLoaderReset(Loader<List<FTPFileHolder>> loader) {
		// This is called when the data provided to onLoadFinished()
        // above is no longer valid.
		mAdapter.setData(null);
	}
	
}
