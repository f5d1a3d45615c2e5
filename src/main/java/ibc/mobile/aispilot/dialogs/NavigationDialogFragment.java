/*
 * Offers to start or stop navigating a stored route and reports the choice to the hosting
 * activity. newInstance packs the selected route id and the id of the route currently being
 * navigated. onCreateView reads the route's showing value from the content provider, then shows
 * either the two start options or, when both ids match, the end option. Each option dismisses the
 * dialog before calling OnNavigationMenuListener, which is bound in onAttach and cleared in
 * onDetach.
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

public class NavigationDialogFragment extends DialogFragment {
    // Define interface to communicate Fragment and Activity
    public interface OnNavigationMenuListener {
        /**
         * direction is 0 from the first start option and 1 from the second; showing is the value
         * stored in the route's row.
         */
        void onNavigationIni(long routeId, Integer showing,int direction);
        void onNavigationEnd();
    }

    private static final String ROUTE_ID = "routeId";
    private static final String CURR_ID = "currId";
    private OnNavigationMenuListener mCallback;

    public NavigationDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        // Make sure that container activity implement the callback interface
        super.onAttach(activity);
        try {
            mCallback = (OnNavigationMenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNavigationMenuListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }


    public static NavigationDialogFragment newInstance(long routeId, long currId) {
        NavigationDialogFragment f = new NavigationDialogFragment();

        // Supply the route ids as arguments.
        Bundle args = new Bundle();
        args.putLong(ROUTE_ID, routeId);
        args.putLong(CURR_ID, currId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        final long routeId = getArguments().getLong(ROUTE_ID);
        final long currId = getArguments().getLong(CURR_ID);

        // Queries the single route row at ROUTE_URI plus "/" and the id, for example ROUTE_URI +
        // "/42", asking only for the _id and showing columns.
        Cursor route = getActivity().getContentResolver().query(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId),
                new String[]{"_id","showing"}, null, null, null);

        route.moveToFirst();
        // Read once here and kept final, so both start listeners pass the same value; the cursor
        // is closed right after.
        final int showing=route.getInt(route.getColumnIndexOrThrow("showing"));

        route.close();

        View view = inflater.inflate(R.layout.fragment_dialog_init_navigation, container);

        TextView iniNavView = (TextView) view.findViewById(R.id.iniNavView);
        TextView iniNavDescView = (TextView) view.findViewById(R.id.iniNavDescView);
        TextView endNavView = (TextView) view.findViewById(R.id.endNavView);

        // When the requested route is the one already being navigated, the start options are
        // hidden and the end option is made visible. Otherwise visibility is left as the layout
        // defines it.
        if ( routeId == currId) { //Si es la misma ruta
            iniNavView.setVisibility(View.GONE);
            iniNavDescView.setVisibility(View.GONE);
            endNavView.setVisibility(View.VISIBLE);
        }


        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        iniNavView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is closed before the activity is told to act on the choice.
                dismiss();
                mCallback.onNavigationIni(routeId, showing, 0);
            }
        });

        iniNavDescView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                // Same as the first start option, but it passes direction 1.
                mCallback.onNavigationIni(routeId, showing, 1);
            }
        });

        endNavView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                mCallback.onNavigationEnd();
            }
        });

        return view;
    }
}
