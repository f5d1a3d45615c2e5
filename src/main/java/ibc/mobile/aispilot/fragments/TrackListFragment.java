package ibc.mobile.aispilot.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.adapters.TrackListAdapter;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.dialogs.TrackNameDialogFragment;

/**
 * This  {@link ListFragment} lists all recorded Tracks.
 *
 */
public class TrackListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    // Members
    private TrackListAdapter trackAdapter;
    public OnTrackListFragmentListener trackListCallback;
    private ImageView rightMenuButton;

    // Constants
    private static final String TRACK_RENAME_DIALOG_TAG = "fragment_rename_track_dialog";
    private static final int TRACKLOADER_ID = 2;

	public static TrackListFragment newInstance() {
		TrackListFragment fragment = new TrackListFragment();

		return fragment;
	}

	public TrackListFragment() {
	}

	// Handler for "location_update" broadcasts: reloads the list while tracking.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            	try{
            		if(((ITripActivity) getActivity()).isTracking()){
            			restartLoader();
            		}
                }
                catch(Exception e){
                	e.printStackTrace();
                }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		// Tracks list adapter initialization
        // for the cursor adapter, specify which columns go into which views
        String[] fromColumns = { "stamp_ini" };
        int[] toViews = { R.id.nameView }; // The name TextView of the list item
        trackAdapter = new TrackListAdapter(getActivity(),
        		R.layout.fragment_track_list_item, null, fromColumns, toViews, 2);
        setListAdapter(trackAdapter);
        // Prepare the loader.  Either re-connect with an existing one, or start a new one.
        getLoaderManager().initLoader(TRACKLOADER_ID, null, this);
        
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_track_list, container, false);

        // Set menu button on fragment
       	rightMenuButton = (ImageView) view.findViewById(R.id.rightMenuButton);
        rightMenuButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		    	((ITripActivity) getActivity()).openRightDrawer();
			}
        });

        // Register to receive broadcast message.
        // e.g. GPS position change event.
        getActivity().registerReceiver(mReceiver , new IntentFilter("location_update"));
        
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

        // Unregister with the view, since onCreateView registers again on the (new) activity.
        getActivity().unregisterReceiver(mReceiver);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		trackAdapter.unbind();
	}

	public void restartLoader(){
		getLoaderManager().restartLoader(TRACKLOADER_ID, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    setHasOptionsMenu(true);
	    registerForContextMenu(getListView());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		((ITripActivity) getActivity()).hideAisWindows();
		
     	// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
        	trackListCallback = (OnTrackListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTrackListFragmentListener");
        }
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.trackListCallback = null;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tracklist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case R.id.action_track_remove_all:
			deleteAllTracks();
			return true;
		case R.id.action_share_tracks:
			if (trackListCallback!=null) trackListCallback.onTracksShare();
			return true;
        default:
        	return super.onOptionsItemSelected(item);
	    }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_tracklist_context, menu);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
        case R.id.action_track_change_name:
            changeName((int) info.id);
            return true;
        case R.id.action_track_share:
            ((ITripActivity) getActivity()).onTrackShare((int) info.id);
            return true;
        case R.id.action_track_delete:
            deleteTrack(info.id);
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

	// Context menu actions --START--
    private void deleteAllTracks(){
    	getActivity().getContentResolver().delete(IbcProvider.TRACK_URI, null, null);
    	getActivity().getContentResolver().delete(IbcProvider.TRACKPOINT_URI, null, null);
	}
    
    private void changeName(int idTrack){
        TrackNameDialogFragment dialog =  TrackNameDialogFragment.newInstance(idTrack);
        dialog.show(getActivity().getSupportFragmentManager(), TRACK_RENAME_DIALOG_TAG);
	}
	
    private void deleteTrack(long idTrack){
    	// Tell the main activity to perform the deletion
    	if(trackListCallback!=null) trackListCallback.onTrackListDelete((int) idTrack);
	}
    //
    // Context menu actions --END--

    /**
     * Callback interface that all activities containing this fragment must
     * implement.
     * This mechanism allows activities to be notified of item
     * selections.
     */
    public interface OnTrackListFragmentListener {
    	public void onTrackListDelete(int idTrack);
    	public void onTracksShare();
    }
    
    // For the Tracks list loader.
    private static final String[] PROJECTION = new String[] {
    	"_id",
    	"name",
    	"stamp_ini",
    	"stamp_end",
    	"showing"};
 
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	// Sort and desc order
    	return new CursorLoader(getActivity(), IbcProvider.TRACK_URI, PROJECTION, null, null, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Set the list background according to the inverted (night) mode
    	ListView listView = getListView();
    	if (((ITripActivity) getActivity()).isInvertEnabled()){
    		listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_dark));
    	}
    	else{
    		listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_light));
    	}
    	trackAdapter.swapCursor(data);
    	
    }
 
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
    	trackAdapter.swapCursor(null);
    }


}
