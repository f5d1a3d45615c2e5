/*
 * Holds a list of three item lists, six map toggles and a brightness button. List taps go through
 * selectItem to onRightDrawerItemSelected. Button clicks go through onClick, which maps each view
 * id to its own callback and passes no checked state, so the activity decides the new value. The
 * activity then mirrors its flags back with the switch*Button methods. setUp must run before
 * openDrawer, closeDrawer or selectItem, and the buttons only exist once onCreateView has run.
 */
package ibc.mobile.aispilot;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

/**
 * Right drawer: the lists 0 tracks, 1 waypoints, 2 routes, the map toggles and the brightness
 * button. Nothing is selected when it is created.
 */
public class RightDrawerFragment extends Fragment implements View.OnClickListener {

    /**
     * Implemented by the activity. Each toggle callback flips the activity's own flag.
     */
    public interface RightDrawerCallbacks {
        void onRightDrawerItemSelected(int position);
        void onNorthFixedClick();
        void onScreenOffsetClick();
        void onXtkBarClick();
        void onTrueMotionClick();
        void onRingsClick();
        void onInvertClick();
        void onBrightnessClick();
    }

    private RightDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    private ArrayAdapter<String> mAdapter;
    /**
     * Assigned in onCreateView. The switch*Button methods need the view to have been created.
     */
    private CompoundButton northFixedButton, screenOffsetButton, xtkBarButton, trueMotionButton, ringsButton, invertButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RightDrawerCallbacks, or this cast throws
        // ClassCastException on attach.
        mCallbacks = (RightDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_right_drawer, container, false);
        mDrawerListView = (ListView) v.findViewById(R.id.rightDrawerList);
        // Array order gives the positions 0 tracks, 1 waypoints, 2 routes; the activated layout
        // highlights the checked one.
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, new String[]{
                getString(R.string.drawer_tracks),
                getString(R.string.drawer_waypoints),
                getString(R.string.drawer_routes)});
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        northFixedButton = (CompoundButton) v.findViewById(R.id.northFixedButton);
        screenOffsetButton = (CompoundButton) v.findViewById(R.id.screenOffsetButton);
        xtkBarButton = (CompoundButton) v.findViewById(R.id.xtkBarButton);
        trueMotionButton = (CompoundButton) v.findViewById(R.id.trueMotionButton);
        ringsButton = (CompoundButton) v.findViewById(R.id.ringsButton);
        invertButton = (CompoundButton) v.findViewById(R.id.invertButton);
        // Click listeners, not checked-change ones, so the switch*Button methods do not call back.
        northFixedButton.setOnClickListener(this);
        screenOffsetButton.setOnClickListener(this);
        xtkBarButton.setOnClickListener(this);
        trueMotionButton.setOnClickListener(this);
        ringsButton.setOnClickListener(this);
        invertButton.setOnClickListener(this);
        // The brightness button is a plain click target and keeps no reference, as nothing sets
        // its state.
        v.findViewById(R.id.brightnessButton).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        // Only the seven registered ids reach here. Each case forwards without reading isChecked,
        // so the activity's own flag, not the button, is the source of the new value.
        switch (view.getId()) {
            case R.id.northFixedButton:
                mCallbacks.onNorthFixedClick();
                break;
            case R.id.screenOffsetButton:
                mCallbacks.onScreenOffsetClick();
                break;
            case R.id.xtkBarButton:
                mCallbacks.onXtkBarClick();
                break;
            case R.id.trueMotionButton:
                mCallbacks.onTrueMotionClick();
                break;
            case R.id.ringsButton:
                mCallbacks.onRingsClick();
                break;
            case R.id.invertButton:
                mCallbacks.onInvertClick();
                break;
            case R.id.brightnessButton:
                mCallbacks.onBrightnessClick();
                break;
        }
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The drawer's container view tells the DrawerLayout which of its drawers openDrawer and
        // closeDrawer should move.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    // Checks the item, closes the drawer and opens the list before returning.
    public void selectItem(int position) {
        mDrawerListView.setItemChecked(position, true);
        closeDrawer();
        mCallbacks.onRightDrawerItemSelected(position);
    }

    public void uncheckAll() {
        // clearChoices removes the checked row, and the redraw clears its highlight.
        mDrawerListView.clearChoices();
        mAdapter.notifyDataSetChanged();
    }

    public void switchNorthFixedButton(boolean checked) {
        // Lets the activity show its flag on the button, for example after restoring a saved
        // setting. It sends nothing back to the activity.
        northFixedButton.setChecked(checked);
    }

    public void switchScreenOffsetButton(boolean checked) {
        screenOffsetButton.setChecked(checked);
    }

    public void switchXtkBarButton(boolean checked) {
        xtkBarButton.setChecked(checked);
    }

    public void switchTrueMotionButton(boolean checked) {
        trueMotionButton.setChecked(checked);
    }

    public void switchRingsButton(boolean checked) {
        ringsButton.setChecked(checked);
    }

    public void switchInvertButton(boolean checked) {
        invertButton.setChecked(checked);
    }
}
