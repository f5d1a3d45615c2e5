/*
 * Lists the saved waypoints and lets the user edit, share or delete one, share all, or delete all.
 * A CursorLoader queries the waypoint content URI; its cursor goes to the list adapter in
 * onLoadFinished and is released in onLoaderReset. Context-menu and options-menu choices either
 * call the content resolver directly for deletes or hand ids to the host activity. The host
 * activity must implement both OnWayPointListener and ITripActivity, because the fragment casts to
 * each.
 */
package ibc.mobile.aispilot.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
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
import ibc.mobile.aispilot.adapters.WayPointListAdapter;
import ibc.mobile.aispilot.database.IbcProvider;

public class WayPointListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Implemented by the host activity: the context menu sends one row id to onWayPointShare, and
     * the options menu calls onWayPointsShare for all rows.
     */
    public interface OnWayPointListener{
        public void onWayPointShare(int id);
        public void onWayPointsShare();
    }

    /**
     * Set in onAttach and cleared in onDetach, so the menu handlers check for null before calling
     * it.
     */
    private OnWayPointListener mCallback;

    /**
     * The same id goes to initLoader and restartLoader, so a restart replaces this list's query
     * rather than adding a second loader.
     */
    private static final int WAYPOINTLOADER_ID = 3;
    private static final String WAYPOINT_RENAME_DIALOG_TAG = "fragment_rename_waypoint_dialog";

    private WayPointListAdapter waypointAdapter;

    private ImageView rightMenuButton;

    public static WayPointListFragment newInstance() {
        return new WayPointListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the instance retained, onCreate runs once across configuration changes, so the
        // adapter and loader are not set up again on rotation.
        setRetainInstance(true);

        String[] from = {"name"};
        int[] to = { R.id.nameView };

        // The adapter starts with no cursor; rows only appear once onLoadFinished swaps in the
        // query result. The "name" column is bound to nameView.
        waypointAdapter = new WayPointListAdapter(getActivity(), R.layout.fragment_waypoint_list_item, null, from, to,2);

        setListAdapter(waypointAdapter);

        // initLoader reuses a loader already registered under this id, or calls onCreateLoader to
        // build one.
        getLoaderManager().initLoader(WAYPOINTLOADER_ID, null, this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waypoint_list, container, false);

        rightMenuButton = (ImageView) view.findViewById(R.id.rightMenuButton);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ITripActivity)getActivity()).openRightDrawer();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered here, not in onCreate, because the list view exists only after onCreateView
        // has returned.
        registerForContextMenu(getListView());
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach(activity);

        ((ITripActivity)getActivity()).hideAisWindows();

        try {
            // Fails at attach time with a readable message if the activity does not implement the
            // listener.
            mCallback = (OnWayPointListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnWayPointListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        waypointAdapter.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_waypointlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        switch( item.getItemId() ) {

            case R.id.action_share_pois:
                if(mCallback!=null) mCallback.onWayPointsShare();
                return true;

            case R.id.action_waypoint_remove_all:
                deleteAllWaypoints();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_waypointlist_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // info.id is the adapter row id of the long-pressed item, which comes from the "_id"
        // column in the projection.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        switch (item.getItemId()) {

            case R.id.action_waypoint_edit:
                editPoi((int) info.id);
                return true;

            case R.id.action_waypoint_share:
                if(mCallback!=null) mCallback.onWayPointShare((int)info.id);
                return true;

            case R.id.action_waypoint_delete:
                deleteWayPoint(info.id);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    private void editPoi(int id){
        ((ITripActivity)getActivity()).showMarkerDialog(id, null);
    }

    private void deleteWayPoint(long id){
        // Appends the row id to the waypoint URI, e.g. id 42 gives WAYPOINT_URI + "/42", so the
        // provider deletes only that row.
        getActivity().getContentResolver()
                .delete(Uri.parse(IbcProvider.WAYPOINT_URI+"/"+id),null,null);
    }

    private void deleteAllWaypoints(){
        // Uses the base URI with no selection, asking the provider to delete every waypoint row.
        getActivity().getContentResolver().delete(IbcProvider.WAYPOINT_URI,null,null);
    }

    public void restartLoader(){
        // Drops the current query and calls onCreateLoader again, so the list reloads from the
        // provider.
        getLoaderManager().restartLoader(WAYPOINTLOADER_ID,null,this);
    }

    /**LOADER CALLBACKS**/

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = {
                "_id",
                "name",
                "stamp",
                "latitude",
                "longitude",
                "notes",
                "showing"
        };
        // Sorted by "_id DESC", so the newest waypoints come first.
        return new CursorLoader(getActivity(), IbcProvider.WAYPOINT_URI, projection, null, null, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor c) {
        ListView listView = getListView();
        // The background is chosen again on every load, so the list follows the activity's invert
        // setting each time the data refreshes.
        listView.setBackgroundColor(((ITripActivity)getActivity()).isInvertEnabled() ? getActivity().getResources().getColor(R.color.ui_dark) : getActivity().getResources().getColor(R.color.ui_light));
        waypointAdapter.swapCursor(c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Clearing the adapter's cursor here stops it from using a cursor that the loader is about
        // to close.
        waypointAdapter.swapCursor(null);
    }
}
