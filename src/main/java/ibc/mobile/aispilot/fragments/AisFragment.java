/*
 * Shows AIS vessels in a list. AisLoader supplies an ArrayList of AisVesselModel, onLoadFinished
 * sorts it with the current comparator and swaps it into AisAdapter, and onLoaderReset empties the
 * adapter. The options menu only replaces the comparator and calls refreshList, which broadcasts a
 * dataChangeSignal intent, so the list is re-sorted only when the next load result arrives. The
 * host activity must implement ITripActivity, because onAttach, the drawer button and the
 * background colour all cast to it.
 */
package ibc.mobile.aispilot.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.adapters.AisAdapter;
import ibc.mobile.aispilot.comparators.CPADistanceComparator;
import ibc.mobile.aispilot.comparators.CPATimeComparator;
import ibc.mobile.aispilot.comparators.CallSignComparator;
import ibc.mobile.aispilot.comparators.DistanceComparator;
import ibc.mobile.aispilot.comparators.MmsiComparator;
import ibc.mobile.aispilot.comparators.NameComparator;
import ibc.mobile.aispilot.loaders.AisLoader;
import ibc.mobile.aispilot.models.AisVesselModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AisFragment extends ListFragment 
							implements LoaderManager.LoaderCallbacks<ArrayList<AisVesselModel>>{


	public static AisFragment newInstance(){
		return new AisFragment();
	}

	/**
	 * Used both to start the loader in onCreate and to recognise its results in onLoadFinished;
	 * results from any other loader id are ignored there.
	 */
	private static final int AISLOADER_ID 		= 1;
	private AisAdapter aisAdapter;
	/**
	 * A raw Comparator kept across loads; every load result is sorted with whichever one is set at
	 * that moment.
	 */
	private Comparator comparator;
	private ImageView rightMenuButton;

	private static final int DISTANCE_SORT_ID = 0;
	private static final int MMSI_SORT_ID = 1;
	private static final int NAME_SORT_ID = 2;
	private static final int CALLSIGN_SORT_ID = 3;
	private static final int TCPA_SORT_ID = 4;
	private static final int CPA_SORT_ID = 5;

	public final static int NAME_COL_ID		= 0;
	public final static int MMSI_COL_ID		= 1;
	public final static int CALLSIGN_COL_ID	= 2;
	public final static int MIXED_COL_ID	= 3;
	/**
	 * Static, so one value is shared by every instance and outlives any single fragment; it starts
	 * at the mixed column.
	 */
	public static Integer firstCol=MIXED_COL_ID;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("FRAGMENT CREATED");
		// Retaining the instance keeps the adapter and the chosen comparator across configuration
		// changes, instead of resetting to distance order.
		setRetainInstance(true);
		aisAdapter 	 = new AisAdapter(getActivity(), new ArrayList<AisVesselModel>());
		comparator	 = new DistanceComparator();
		setListAdapter(aisAdapter);
		// The adapter and comparator are assigned first because results from this loader go
		// straight into them in onLoadFinished.
		getLoaderManager().initLoader(AISLOADER_ID, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_ais, container, false);
		rightMenuButton = (ImageView) rootView.findViewById(R.id.rightMenuButton);
		rightMenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ITripActivity)getActivity()).openRightDrawer();
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((ITripActivity)getActivity()).hideAisWindows();

	}

	@Override
	public void onDetach() {
		super.onDetach();

	}
	public void refreshList(){
		Intent intent = new Intent();
		intent.setAction("dataChangeSignal");
		getActivity().sendBroadcast(intent);
	}

	@Override
	public Loader<ArrayList<AisVesselModel>> onCreateLoader(int id, Bundle args) {
		return new AisLoader(getActivity() );
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<AisVesselModel>> loader,
			ArrayList<AisVesselModel> data) {
		switch (loader.getId()) {
		case AISLOADER_ID:
			// The background is recomputed on every load, so a change to the activity's invert
			// setting shows with the next result: the dark colour when enabled, the light one
			// otherwise.
			getListView().setBackgroundColor(((ITripActivity)getActivity()).isInvertEnabled()?getActivity().getResources().getColor(R.color.ui_dark):getActivity().getResources().getColor(R.color.ui_light));
			// Sorts the loader's list in place before the adapter gets it; Collections.sort is
			// stable, so vessels that compare equal keep the loader's order.
			Collections.sort(data, comparator);
			aisAdapter.swapVessels(data);
			aisAdapter.notifyDataSetChanged();
			break;
		}

	}

	@Override
	public void onLoaderReset(Loader<ArrayList<AisVesselModel>> loader) {
		// Hands the adapter a fresh empty list so it stops showing the loader's data once that
		// data is released.
		aisAdapter.swapVessels(new ArrayList<AisVesselModel>());
		aisAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.ais, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each sort entry checks itself, installs its comparator and asks for a refresh. Unknown
		// ids fall through to the superclass, and handled ones return true.
		switch (item.getItemId()) {
		case R.id.menu_sort_distance:
			item.setChecked(true);
			comparator= new DistanceComparator();
			refreshList();
			break;
		case R.id.menu_sort_name:
			item.setChecked(true);
			comparator= new NameComparator();
			refreshList();
			break;
		case R.id.menu_sort_mmsi:
			item.setChecked(true);
			comparator= new MmsiComparator();
			refreshList();
			break;
		case R.id.menu_sort_call:
			item.setChecked(true);
			comparator= new CallSignComparator();
			refreshList();
			break;
		case R.id.menu_sort_cpa:
			item.setChecked(true);
			comparator= new CPADistanceComparator();
			refreshList();
			break;
		case R.id.menu_sort_tcpa:
			item.setChecked(true);
			comparator= new CPATimeComparator();
			refreshList();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
}
