/*
 * Hosts four map-related tabs in a FragmentTabHost backed by the child fragment manager, and each
 * tab fragment receives this fragment's arguments. The refresh methods find a tab's fragment by
 * the tag it was added under, cast it to the class that tab uses, and forward the call. The list
 * refreshes act only when that fragment exists and is visible, while refreshTileImageType only
 * needs it to exist. The tags used in addTab and in the lookups must stay identical.
 */
package ibc.mobile.aispilot.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;

public class BaseMapFragment extends Fragment{

	private Menu mainMenu;
	private FragmentTabHost tabHost;
	public static BaseMapFragment newInstance(){

		return new BaseMapFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_base_map, container, false);
		Resources resources = getActivity().getResources();
		tabHost = (FragmentTabHost) rootView.findViewById(R.id.tabhost);
		// setup must run before any addTab. Using the child fragment manager makes the tab
		// fragments children of this one, which is why the refresh methods search
		// getChildFragmentManager.
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.tabcontent);
		// And calling the add methods on the tab host
		tabHost.addTab(tabHost.newTabSpec("fragment_zips_map_tag").setIndicator(
				getActivity().getResources().getString(R.string.label_tiles),  // tab label
				resources.getDrawable(R.drawable.itrip_layers_w)),  // default tab icon
				ZipMapsFragment.class, // fragment class
				getArguments());
		tabHost.addTab(tabHost.newTabSpec("fragment_installed_map_tag").setIndicator(
				getActivity().getResources().getString(R.string.title_installed),  // tab label
				resources.getDrawable(R.drawable.itrip_layers_w)),  // default tab icon
				InstalledMapsFragment.class, // fragment class
				getArguments());

		tabHost.addTab(tabHost.newTabSpec("fragment_map_custom_tag").setIndicator(
				getActivity().getResources().getString(R.string.label_down_folder),  // tab label
				resources.getDrawable(R.drawable.itrip_layers_w)),  // default tab icon
				MapFilesHttpFragment.class, // fragment class
				getArguments());
		tabHost.addTab(tabHost.newTabSpec("fragment_map_library_tag").setIndicator(
				getActivity().getResources().getString(R.string.title_download),  // tab label
				resources.getDrawable(R.drawable.itrip_layers_w)),  // default tab icon
				MapFilesFragment.class, // fragment class
				getArguments());

		// The tab host, not the inflated rootView, is returned as this fragment's view.
		return tabHost;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_mapfiles, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Because the instance is retained, the field would otherwise keep the destroyed view tree
		// alive until the next onCreateView.
		tabHost = null;
	}

	/**
	 * Hiding the activity's AIS windows on attach requires the activity to implement
	 * ITripActivity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((ITripActivity)getActivity()).hideAisWindows();

	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	public void refreshDownloadMapList(){
		// The tag must map to the MapFilesFragment tab, otherwise the cast throws.
		MapFilesFragment f = (MapFilesFragment)getChildFragmentManager().findFragmentByTag("fragment_map_library_tag");
		// A fragment that is not yet created or not shown is skipped, so only the tab on screen
		// refreshes.
		if(f!=null && f.isVisible()){
			f.refreshList();
		}
		MapFilesHttpFragment f2 = (MapFilesHttpFragment)getChildFragmentManager().findFragmentByTag("fragment_map_custom_tag");
		if(f2!=null && f2.isVisible()){
			f2.refreshDataSet();
		}
	}
	
	public void refreshInstalledMapList(){
		InstalledMapsFragment f = (InstalledMapsFragment)getChildFragmentManager().findFragmentByTag("fragment_installed_map_tag");
		if(f!=null && f.isVisible()){
			f.restartLoader();
		}
	}
	
	public void refreshZipMapList(){
		ZipMapsFragment f = (ZipMapsFragment)getChildFragmentManager().findFragmentByTag("fragment_zips_map_tag");
		if(f!=null && f.isVisible()){
			f.restartLoader();
		}
	}
	
	public void refreshTileImageType(String imgType){
		ZipMapsFragment f = (ZipMapsFragment)getChildFragmentManager().findFragmentByTag("fragment_zips_map_tag");
		// Unlike the list refreshes, this forwards whenever the fragment exists, even if its tab
		// is not on screen.
		if(f!=null){
			//refresh tile
			f.refreshTileImageType(imgType);
		}
	}
}
