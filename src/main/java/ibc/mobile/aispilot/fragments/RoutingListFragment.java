/*
 * Lists the points of the current routing, which a RoutingLoader builds off the UI thread and
 * which are copied into an array adapter when each load finishes. While its view exists, the
 * fragment is bound to LocationService. That binding decides whether the no-routing panel is
 * shown, and it drives the only-fav menu toggle, which flips a flag on the service and restarts
 * the loader. mService may be used only while mBound is true; mBound is set in onServiceConnected
 * and cleared in onDestroyView or onServiceDisconnected. The progress bar is shown before a
 * toggle-driven reload and hidden when a load finishes or is reset.
 */
package ibc.mobile.aispilot.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.adapters.RoutingListAdapter;
import ibc.mobile.aispilot.loaders.RoutingLoader;
import ibc.mobile.aispilot.routing.RoutingPoint;
import ibc.mobile.aispilot.services.LocationService;

import java.util.ArrayList;

/**
 * This  {@link ListFragment} lists the points of the current routing.
 *
 */
public class RoutingListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<ArrayList<RoutingPoint>> {

    // Location Service
    private boolean mBound =  false;
    /**
     * Null until the first connection; each use outside onServiceConnected first checks mBound.
     */
    private LocationService mService;
    /**
     * Kept so updateFavMenu can set the check mark when the service connects, which may happen
     * after the menu is built; it is null until onCreateOptionsMenu runs.
     */
    private Menu mainMenu;
    
    // Members
    private LinearLayout noRoutingLayout;
    private Button routeListButton;

    private RoutingListAdapter routingAdapter;
    private ProgressBar progressBar;

    private ImageView rightMenuButton;

    // Constants
    private static final int ROUTINGLOADER_ID = 3;

	public static RoutingListFragment newInstance() {
		RoutingListFragment fragment = new RoutingListFragment();

		return fragment;
	}

	public RoutingListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		routingAdapter = new RoutingListAdapter(getActivity(),
							R.layout.fragment_routing_list_item, new ArrayList<RoutingPoint>());
		setListAdapter(routingAdapter);
        getLoaderManager().initLoader(ROUTINGLOADER_ID, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_routing_list, container, false);
		
        // Set menu button on fragment
       	rightMenuButton = (ImageView) view.findViewById(R.id.rightMenuButton);
        rightMenuButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		    	((ITripActivity) getActivity()).openRightDrawer();
			}
        });

        noRoutingLayout = (LinearLayout) view.findViewById(R.id.noRoutingLayout);

        // Location service
        Intent intent = new Intent(getActivity(), LocationService.class);
        // Paired with unbindService in onDestroyView. BIND_AUTO_CREATE starts the service if
        // needed, and the connection arrives later through mConnection, so the panel and menu
        // state are set there instead of here.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Open the route list.
        routeListButton = (Button) view.findViewById(R.id.routeListButton);
        routeListButton.setOnClickListener(new Button.OnClickListener() {
        	@Override
            public void onClick(View v) {
	    		((ITripActivity) getActivity()).onRouteListButtonClick();
      		}
        });
        progressBar = (ProgressBar) view.findViewById(R.id.loadProgressBar);
        
		return view;
	}

	/**
	 * Needs onCreateView to have run, because noRoutingLayout is only assigned there.
	 */
	public void refreshList(){
		getLoaderManager().restartLoader(ROUTINGLOADER_ID, null, this);
		noRoutingLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Without this call, the menu callbacks below are never invoked for this fragment.
	    setHasOptionsMenu(true);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_routinglist, menu);
        mainMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }
	
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Runs before each display of the menu, so the check mark is re-synced with the service
        // flag even if the flag changed since the menu was built.
        mainMenu = menu;
        updateFavMenu();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case R.id.action_only_fav:
	        if (mBound) {
	        	// Inverts the service flag (false becomes true), updates the check mark, then
	        	// restarts the loader so the list is rebuilt. When unbound, the tap is still
	        	// consumed but has no effect.
	        	mService.setOnlyFav(!mService.isOnlyFav());
	        	updateFavMenu();
	        	
                // Show progress and reload
				progressBar.setVisibility(View.VISIBLE);
            	getLoaderManager().restartLoader(ROUTINGLOADER_ID, null, RoutingListFragment.this);
	        }
			return true;
        default:
        	return super.onOptionsItemSelected(item);
	    }
    }

    /**
     * Posts the update through runOnUiThread. It does nothing when unbound, and the posted code
     * does nothing when no menu has been built yet.
     */
    private void updateFavMenu(){
        if (mBound){
	        getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
			        if (mainMenu!=null) mainMenu.findItem(R.id.action_only_fav).setChecked(mService.isOnlyFav());
				}
	        });
        }
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((ITripActivity) getActivity()).hideAisWindows();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the binding made in onCreateView.
		if (mBound) {
			// Clearing mBound right after the unbind stops later menu actions from touching
			// mService.
			getActivity().unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	// For the Routing loader.
	@Override
    public Loader<ArrayList<RoutingPoint>> onCreateLoader(int id, Bundle args) {
    	return new RoutingLoader(getActivity());
    }

	@Override
	public void onLoadFinished(Loader<ArrayList<RoutingPoint>> loader,
			ArrayList<RoutingPoint> data) {
    	// Set the list background according to the inverted (night) mode
    	ListView listView = getListView();
    	if (((ITripActivity) getActivity()).isInvertEnabled()){
    		listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_dark));
    	}
    	else{
    		listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_light));
    	}
		// The adapter contents are replaced rather than merged, so each load shows exactly the
		// points it returned, in the loader's order.
		routingAdapter.clear();
		routingAdapter.addAll(data);
		routingAdapter.notifyDataSetChanged();
		progressBar.setVisibility(View.GONE);

	}

	@Override
	public void onLoaderReset(Loader<ArrayList<RoutingPoint>> loader) {
		// Empties the list so no points from the discarded loader remain on screen.
		routingAdapter.clear();
		routingAdapter.notifyDataSetChanged();
		progressBar.setVisibility(View.GONE);
	}

    //
    // SERVICE bind management
    //
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to LocationService, cast the IBinder and get the LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // The panel is only made visible here, when the service reports no active routing; it
            // is not hidden when a routing is active.
            if (!mService.isRouting()){
            	noRoutingLayout.setVisibility(View.VISIBLE);
            }
            updateFavMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mService keeps its old reference, but callers that check
            // mBound stop using it.
            mBound = false;
        }
    };

}
