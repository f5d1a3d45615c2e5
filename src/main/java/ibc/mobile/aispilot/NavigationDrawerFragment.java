/*
 * Shows five screen titles in a single-choice list. A tap, or the first creation, goes through
 * selectItem, which checks the row, closes the drawer and asks the host activity to open that
 * screen. selectItem uses the drawer and container set by setUp, so the activity must call setUp
 * before the first selectItem, including the one made in onActivityCreated. uncheckAll clears the
 * highlight when the shown screen is not one of these five.
 */
package ibc.mobile.aispilot;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Left drawer with the main screens: 0 map, 1 info, 2 AIS, 3 routing list, 4 base maps.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity: opens the screen of the chosen position.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    private ArrayAdapter<String> mAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement NavigationDrawerCallbacks, or this cast throws
        // ClassCastException on attach.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // The activated row layout shows the checked row as highlighted. The array order fixes
        // which position each title reports to the callback.
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, new String[]{
                getString(R.string.title_map),
                getString(R.string.title_boxes),
                getString(R.string.title_ais),
                getString(R.string.title_routing),
                getString(R.string.title_layers)});
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity adds no first screen itself, so the map is opened here. After a restart the
        // fragment manager restores the screen that was shown.
        if (savedInstanceState == null)
            selectItem(0);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // Registered as a drawer listener so the toolbar button follows the drawer as it slides.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Null until setUp has run.
     */
    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    // Checks the item, closes the drawer and opens the screen before returning.
    public void selectItem(int position) {
        mDrawerListView.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        mCallbacks.onNavigationDrawerItemSelected(position);
    }

    public void uncheckAll() {
        // clearChoices drops the checked position, and the redraw removes the highlight.
        mDrawerListView.clearChoices();
        mAdapter.notifyDataSetChanged();
    }
}
