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
import ibc.mobile.aispilot.adapters.RouteListAdapter;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.dialogs.NoticeDialogFragment;
import ibc.mobile.aispilot.dialogs.RouteNameDialogFragment;

/**
 * This  {@link ListFragment} lists all recorded routes.
 *
 */
public class RouteListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    // Members
    private RouteListAdapter routeAdapter;
    public OnRouteListFragmentListener routeListCallback;
    private ImageView rightMenuButton;

    // Constants
    private static final String ROUTE_RENAME_DIALOG_TAG = "fragment_rename_route_dialog"; 
    private static final String NAVIGATION_DIALOG_TAG = "fragment_navigation_dialog";
    private static final int ROUTELOADER_ID = 2;

	public static RouteListFragment newInstance() {
		RouteListFragment fragment = new RouteListFragment();

		return fragment;
	}

	public RouteListFragment() {
	}

	// Handler for "location_update" broadcasts; currently does nothing.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		// Routes list adapter initialization
        // for the cursor adapter, specify which columns go into which views
        String[] fromColumns = { "stamp_ini" };
        int[] toViews = { R.id.nameView }; // The name TextView of the list item
        routeAdapter = new RouteListAdapter(getActivity(),
        		R.layout.fragment_route_list_item, null, fromColumns, toViews, 2);
        setListAdapter(routeAdapter);
        // Prepare the loader.  Either re-connect with an existing one, or start a new one.
        getLoaderManager().initLoader(ROUTELOADER_ID, null, this);
        
	}

	public void refreshList(){
    	routeAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_route_list, container, false);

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
		getActivity().registerReceiver(mReceiver, new IntentFilter("location_update"));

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
		routeAdapter.unbind();
	}

	public void restartLoader(){
		getLoaderManager().restartLoader(ROUTELOADER_ID, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    setHasOptionsMenu(true);
	    registerForContextMenu(getListView());
	    
        // See if any route has been recorded
	    Cursor cur = getActivity().getContentResolver().query(IbcProvider.ROUTE_URI, new String[] {"COUNT(*) as cuenta"}, null, null, null);
	    if(cur!=null){
	    	cur.moveToFirst();
	    	int cuenta = cur.getInt(cur.getColumnIndexOrThrow("cuenta"));
	    	if(cuenta==0){
                // If no Routes exists, show the notice dialog
				NoticeDialogFragment dialog =  NoticeDialogFragment.newInstance();
				dialog.show(getActivity().getSupportFragmentManager(), null);
			}
	    	cur.close();
	    }
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		((ITripActivity) getActivity()).hideAisWindows();
		
     	// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
        	routeListCallback = (OnRouteListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRouteListFragmentListener");
        }
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.routeListCallback = null;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_routelist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case R.id.action_route_remove_all:
			deleteAllRoutes();
			return true;
        default:
        	return super.onOptionsItemSelected(item);
	    }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_routelist_context, menu);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
        case R.id.action_route_change_name:
            changeName((int) info.id);
            return true;
        case R.id.action_route_share:
            if(routeListCallback!=null) routeListCallback.onRouteListShare((int) info.id);
            return true;
        case R.id.action_route_delete:
            deleteRoute(info.id);
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }
	
	/*
	 * (non-Javadoc)
	 * On a click on a route list, see the route info and stamp on the map.
	 */
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	routeListCallback.onRouteListClick((int) id);
	}

	// Context menu actions --START--
	//
    private void changeName(int idRoute){
        RouteNameDialogFragment dialog =  RouteNameDialogFragment.newInstance(idRoute);
        dialog.show(getActivity().getSupportFragmentManager(), ROUTE_RENAME_DIALOG_TAG);
	}
	
    private void deleteRoute(long idRoute){
    	// Tell the main activity to perform the deletion
    	if(routeListCallback!=null) routeListCallback.onRouteListDelete((int) idRoute);
	}
    
    private void deleteAllRoutes(){
    	getActivity().getContentResolver().delete(IbcProvider.ROUTE_URI, null, null);
    	getActivity().getContentResolver().delete(IbcProvider.ROUTEPOINT_URI, null, null);
	}
    //
    // Context menu actions --END--

    /**
     * Callback interface that all activities containing this fragment must
     * implement.
     * This mechanism allows activities to be notified of item
     * selections.
     */
    public interface OnRouteListFragmentListener {
    	public void onRouteListClick(int idRoute);
    	public void onRouteListDelete(int idRoute);
    	public void onRouteListShare(int idRoute);
    }
    
    // For the Route list loader.
    private static final String[] PROJECTION = new String[] {
    	"_id",
    	"name",
    	"stamp_ini",
    	"stamp_end",
    	"showing"};
 
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	return new CursorLoader(getActivity(), IbcProvider.ROUTE_URI, PROJECTION, null, null, "_id DESC");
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
    	routeAdapter.swapCursor(data);
    }
 
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
    	routeAdapter.swapCursor(null);
    }


}
