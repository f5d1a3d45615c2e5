/*
 * Lists the tile-map archives held in the map provider and lets the user uninstall one, choose JPG
 * or PNG as the base tile type, and see how much disk the tile stores use. A CursorLoader fills
 * the list with rows whose download_id is 0. Uninstall requests go to the host activity through
 * OnZipMapsFragmentListener. The radio group reads and writes a boolean in a mapsforge preferences
 * wrapper. A background task measures the tile folder when the view is created and again on each
 * "added_tiles" or "cleared_tiles" broadcast, then writes a scaled size label.
 */
package ibc.mobile.aispilot.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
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
import android.widget.RadioGroup;
import android.widget.TextView;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.adapters.ZipMapsAdapter;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.utils.Constants;

import java.io.File;
import java.math.BigDecimal;

import org.apache.commons.io.FileUtils;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class ZipMapsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Passed to both initLoader and restartLoader, so a restart replaces this fragment's single
     * query.
     */
    public static final int ZIPS_LOADER_ID = 3;

    /**
     * The activity does the real uninstall; the fragment only passes on the selected row id.
     */
    public interface OnZipMapsFragmentListener{
        public void onUninstallZip(int id);
    }

    /**
     * Wraps the "baseMapSetting" shared preferences. Its "baseMapType" key is false for JPG tiles
     * and true for PNG tiles.
     */
    private PreferencesFacade baseMapPrefs;


    private TextView tileCountView;
    private RadioGroup baseTypeRadio;

    private ImageView rightMenuButton;
    private ZipMapsAdapter zipsAdapter;

    /**
     * Set in onAttach and cleared in onDetach, so uninstallZip checks for null before calling it.
     */
    public OnZipMapsFragmentListener mCallback;

    public static ZipMapsFragment newInstance() {
        return new ZipMapsFragment();
    }

    /**
     * Any broadcast that matches the filter built in onCreateView starts a fresh size measurement.
     */
    private final BroadcastReceiver tReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new SetCacheSizeLabelTask().execute();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] from = {"name"};
        int[] to = { R.id.nameView };

        // The adapter starts with no cursor and gets rows in onLoadFinished; "name" is bound to
        // nameView.
        zipsAdapter = new ZipMapsAdapter(getActivity(), R.layout.fragment_zipfile_item, null, from, to,2);

        setListAdapter(zipsAdapter);

        getLoaderManager().initLoader(ZIPS_LOADER_ID, null, this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_zip_list, container, false);

        SharedPreferences preferences = getActivity().getSharedPreferences("baseMapSetting", Context
                .MODE_PRIVATE);
        // Created here, before the radio group is read, because the initial radio choice and the
        // change listener both depend on it.
        baseMapPrefs = new AndroidPreferences(preferences);

        rightMenuButton = (ImageView) view.findViewById(R.id.rightMenuButton);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ITripActivity) getActivity()).openRightDrawer();
            }
        });

        baseTypeRadio = (RadioGroup) view.findViewById(R.id.baseTypeRadio);
        // The stored type is applied before the change listener is attached, so this initial check
        // does not write the value back.
        if(!baseMapPrefs.getBoolean("baseMapType", false))baseTypeRadio.check(R.id.jpgTypeRadio);
        else baseTypeRadio.check(R.id.pngTypeRadio);

        baseTypeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.jpgTypeRadio) {
                    baseMapPrefs.putBoolean("baseMapType", false);
                }else if (checkedId == R.id.pngTypeRadio) {
                    baseMapPrefs.putBoolean("baseMapType", true);
                }
                // putBoolean only stages the value; save() persists it.
                baseMapPrefs.save();
            }
        });

        tileCountView = (TextView) view.findViewById(R.id.tileCountView);

        // Measures the folder once when the view is built, before any broadcast arrives.
        new SetCacheSizeLabelTask().execute();

        IntentFilter tFilter = new IntentFilter();
        tFilter.addAction("added_tiles");
        tFilter.addAction("cleared_tiles");
        // Registered on the activity, so the receiver is removed in onDestroy through the activity
        // as well.
        getActivity().registerReceiver(tReceiver, tFilter);

        return view;
    }

    public void refreshTileImageType(String url){
        // Matches on the lowercased URL. For example, "tiles.PNG.zip" contains ".png." and selects
        // the PNG radio, and the change listener then stores true. A URL with neither ".jpg." nor
        // ".png." leaves the selection unchanged.
        if(url.toLowerCase().indexOf(".jpg.")!=-1)baseTypeRadio.check(R.id.jpgTypeRadio);
        else if(url.toLowerCase().indexOf(".png.")!=-1)baseTypeRadio.check(R.id.pngTypeRadio);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(tReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view exists only after onCreateView, so it is registered for the context menu
        // here.
        registerForContextMenu(getListView());
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a readable message if the activity does not implement the
            // listener.
            mCallback = (OnZipMapsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnZipMapsFragmentListener");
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
        inflater.inflate(R.menu.menu_zips_map_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.action_uninstall_zip:
                uninstallZip(info.id);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    private void uninstallZip(long id){
        // The long row id is cast to int for the listener.
        if(mCallback!=null) mCallback.onUninstallZip((int)id);
    }

    public void restartLoader(){
        getLoaderManager().restartLoader(ZIPS_LOADER_ID,null,this);
    }

    /**TASKS */
    private class SetCacheSizeLabelTask extends AsyncTask<Void, Void, Double> {

        @Override
        protected Double doInBackground(Void... params) {
            double size;
            try {
                // On a directory, sizeOf adds up the lengths of the files inside it. Any
                // exception, such as a missing folder, makes the size 0, which shows as "0.0 B".
                size = FileUtils.sizeOf(new File(Constants.TILESTORES_FOLDER));
            }catch (Exception e){
                e.printStackTrace();
                size = 0;
            }
            return size;
        }

        protected void onPostExecute(Double result) {
            String label;

            // The default is a bytes label, used for values below 1024, e.g. 500 gives "500.0 B".
            // Each unit range below has an exclusive upper bound, so at most one branch replaces
            // it.
            label = new BigDecimal(result).setScale(1, BigDecimal.ROUND_HALF_UP) + " B";

            // Each unit divides by a power of 1024 and rounds half-up to one decimal. For example,
            // 1536 gives 1.5 KB, 5242880 gives 5.0 MB and 3221225472 gives 3.0 GB.
            if(result >= 1024 && result < 1024*1024)
                label = new BigDecimal(result / 1024).setScale(1, BigDecimal.ROUND_HALF_UP) + " KB";

            else if(result >= 1024*1024 && result < 1024*1024*1024)
                label = new BigDecimal(result / (1024*1024)).setScale(1, BigDecimal.ROUND_HALF_UP) + " MB";

            else if(result >= 1024*1024*1024)
                label = new BigDecimal(result / (1024*1024*1024)).setScale(1, BigDecimal.ROUND_HALF_UP) + " GB";

            // Runs on the UI thread after the background measurement, so it can set the text
            // directly.
            if(tileCountView!=null)tileCountView.setText(label);
        }
    }

    /**LOADER CALLBACKS**/

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        String[] projection = { "_id", "name", "size", "stamp", "showing", "downloaded", "download_id" };
        // Only rows whose download_id equals "0" are listed.
        String where = "download_id = ?";
        String[] whereArgs = { "0" };

        return new CursorLoader(getActivity(), IbcProvider.TILEMAP_URI, projection, where,
                whereArgs, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor c) {
        ListView listView = getListView();
        // The background is chosen again on each load, so it follows the activity's invert
        // setting.
        listView.setBackgroundColor(((ITripActivity)getActivity()).isInvertEnabled() ?
                getActivity().getResources().getColor(R.color.ui_dark) : getActivity().getResources().getColor(R.color
                                                                                                                   .ui_light));
        zipsAdapter.swapCursor(c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Clears the adapter's cursor before the loader closes it.
        zipsAdapter.swapCursor(null);
    }
}
