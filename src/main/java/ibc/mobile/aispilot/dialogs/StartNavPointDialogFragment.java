/*
 * Builds a title-less dialog for one waypoint. It first reads that waypoint's "showing" column
 * from the content provider, then offers to start or end navigation and reports the tap to the
 * host activity through the listener. onAttach binds the host before any tap can arrive. Each
 * click dismisses the dialog first and then calls the host.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;

/**
 * Lets the user start navigating to a waypoint or end the navigation to it when it is the current
 * target. The choice goes to the host through OnNavigationPointMenuListener.
 */
public class StartNavPointDialogFragment extends DialogFragment {
    // Define interface to communicate Fragment and Activity
    public interface OnNavigationPointMenuListener {
        /**
         * Receives the waypoint id and the "showing" value read from its row, passed through
         * unchanged.
         */
        void onNavigationPointIni(long waypointId, Integer showing);
        void onNavigationPointEnd();
    }

    private static final String WAYPOINT_ID = "waypointId";
    private static final String CURR_ID = "currId";
    private OnNavigationPointMenuListener mCallback;

    public StartNavPointDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails as soon as the dialog is attached if the host lacks the listener, so the click
            // handlers can call mCallback without checking its type.
            mCallback = (OnNavigationPointMenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNavigationPointMenuListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }

    /**
     * currWpt is the waypoint now being navigated to. When it equals waypointId, only the end
     * option is shown. The int id is widened to long, so onCreateView reads both keys with
     * getLong.
     */
    public static StartNavPointDialogFragment newInstance(int waypointId, long currWpt) {
        StartNavPointDialogFragment f = new StartNavPointDialogFragment();
        Bundle args = new Bundle();
        args.putLong(WAYPOINT_ID, waypointId);
        args.putLong(CURR_ID, currWpt);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final long waypointId = getArguments().getLong(WAYPOINT_ID);
        final long currId = getArguments().getLong(CURR_ID);

        // Queries the single row at WAYPOINT_URI/<id>, for example WAYPOINT_URI/42 for id 42. The
        // value is read right after moveToFirst, so the row must exist.
        Cursor waypoint = getActivity().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + waypointId),
                new String[]{"_id", "showing"}, null, null, null);
        waypoint.moveToFirst();
        final int showing = waypoint.getInt(waypoint.getColumnIndexOrThrow("showing"));
        // The cursor is closed before the view is built; showing stays available to the click
        // listener as a final int.
        waypoint.close();

        View view = inflater.inflate(R.layout.fragment_dialog_init_navigation, container);

        TextView iniNavView = (TextView) view.findViewById(R.id.iniNavView);
        TextView endNavView = (TextView) view.findViewById(R.id.endNavView);
        // A single point has no reverse start option.
        view.findViewById(R.id.iniNavDescView).setVisibility(View.GONE);

        // When the chosen waypoint is the current target, only the end option is shown.
        if (waypointId == currId) {
            iniNavView.setVisibility(View.GONE);
            endNavView.setVisibility(View.VISIBLE);
        }

        // DialogFragment has already created its dialog when onCreateView runs, so getDialog()
        // returns it here. The title bar is removed before the dialog is shown.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        iniNavView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissing before the callback means the host acts while the dialog is already
                // closing.
                dismiss();
                mCallback.onNavigationPointIni(waypointId, showing);
            }
        });

        endNavView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                mCallback.onNavigationPointEnd();
            }
        });

        return view;
    }
}
