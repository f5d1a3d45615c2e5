/*
 * Shows the map entries stored in the app's content provider whose download_id is "0", newest _id
 * first, using a CursorLoader that feeds InstalledMapsAdapter. The adapter is created in onCreate
 * before the loader starts, so onLoadFinished and onLoaderReset always have an adapter to swap
 * cursors into. Long-pressing a row opens a context menu, and choosing uninstall passes that row's
 * id to the host activity. The host must implement OnInstalledMapsFragmentListener, which onAttach
 * checks, and ITripActivity, which the menu button and onLoadFinished cast to. restartLoader runs
 * the same query again.
 */
package ibc.mobile.aispilot.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.adapters.InstalledMapsAdapter;
import ibc.mobile.aispilot.database.IbcProvider;

public class InstalledMapsFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	
    /**
     * The same ID is used by initLoader and restartLoader, so a restart replaces this fragment's
     * existing query and does not add a second one.
     */
    public static final int INSTALLED_LOADER_ID = 3;

	/**
	 * Set in onAttach and cleared in onDetach, so uninstallMap checks it for null before calling.
	 */
	public OnInstalledMapsFragmentListener mCallback;

    private InstalledMapsAdapter installedAdapter;
    
    private ImageView rightMenuButton;
    
    /**
     * @return A new instance of this fragment 
     */
    public static InstalledMapsFragment newInstance() {
    	InstalledMapsFragment f = new InstalledMapsFragment();
        return f;
    }
    
    /**
     * The int that onUninstallMap receives is the adapter item id of the pressed row, narrowed to
     * int, not its list position.
     */
    public interface OnInstalledMapsFragmentListener {
        public void onUninstallMap(int position);
    }
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String[] fromColumns = {"name"};
        // Each column name is paired with the view at the same index, so these two arrays must
        // stay the same length.
        int[] toViews = {R.id.nameView};
        // Create an empty adapter we will use to display the loaded data.
        installedAdapter = new InstalledMapsAdapter(getActivity(), 
                R.layout.fragment_mapfile_item, null, fromColumns, toViews, 2);
        // The adapter starts with a null cursor, so the list stays empty until the first
        // onLoadFinished swaps in the query result.
        setListAdapter(installedAdapter);
		    
        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(INSTALLED_LOADER_ID, null, this);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_installed_list, container, false);
        
        // The click handler casts the host to ITripActivity, so a host without that interface
        // fails on the first tap.
        rightMenuButton = (ImageView) view.findViewById(R.id.rightMenuButton);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Open specific device right menu drawer
            	((ITripActivity)getActivity()).openRightDrawer();
            }
        });
        
        return view;
    }
    
 
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The ListView exists only after onCreateView, so the context menu can be registered here
		// and not in onCreate.
		registerForContextMenu(getListView());
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
            // The cast makes a host that lacks the listener fail as soon as the fragment attaches,
            // not later when the user uninstalls a map.
            mCallback = (OnInstalledMapsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInstalledMapsFragmentListener");
        }
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null;
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
	    inflater.inflate(R.menu.menu_installed_map_context, menu);
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // The menu is registered only on the ListView, so menuInfo is always the adapter variant,
	    // which carries the pressed row's id.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	    case R.id.action_uninstall_map:
            // Passes info.id, the row id taken from the cursor, not info.position.
            uninstallMap(info.id);
	        return true;
	    default:
	        return super.onContextItemSelected(item);
	    }
	}

	private void uninstallMap(long id) {
		if (mCallback != null) {
			mCallback.onUninstallMap((int)id);
		}
		
	}
	

    /**
     * Restarts this fragment's loader.
     */
    public void restartLoader() {
        // Discards the current query and builds a new CursorLoader through onCreateLoader, so the
        // list reflects the provider's current rows.
        getLoaderManager().restartLoader(INSTALLED_LOADER_ID, null, this);
    } 
    
 //======== Loader Callbacks ========//
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
         // This is called when a new Loader needs to be created.  This
         // fragment only has one Loader with no arguments, so it is simple.
         return new CursorLoader(getActivity(), IbcProvider.MAP_URI, new String[] 
         { "_id", 
           "name", 
           "size",
           "stamp",
           "showing",
           "downloaded",
           "download_id"},
           "download_id = ?",
           new String[] { "0" },
           "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	// Set list background
    	ListView lv = getListView();   	
        // The background is chosen again on every delivery, so a change in the invert setting
        // shows up on the next load.
        if (((ITripActivity)getActivity()).isInvertEnabled()) {
        	lv.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_dark));
        } else {
        	lv.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_light));
        }
        
        // swapCursor does not close the old cursor; the loader owns its cursors and closes them
        // itself.
        installedAdapter.swapCursor(cursor);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
         // This is called when the last Cursor provided to onLoadFinished()
         // above is about to be closed.  We need to make sure we are no
         // longer using it.
        installedAdapter.swapCursor(null);
    }
}
