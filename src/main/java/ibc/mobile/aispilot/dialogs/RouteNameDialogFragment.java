/*
 * Lets the user rename a stored route. newInstance stores the route id under "_id". onCreateDialog
 * loads the route's current name from the content provider into a text field, and the save button
 * writes the field's text back to the same route URI through saveRouteName. Cancel closes without
 * writing anything.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;

public class RouteNameDialogFragment extends DialogFragment {

    public static RouteNameDialogFragment newInstance(int _id) {

        RouteNameDialogFragment frag = new RouteNameDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", _id);
        frag.setArguments(args);

        return frag;

    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Boxed as an Integer so the save listener can capture it and so it can be turned into a
        // URI segment with toString().
        final Integer routeId=getArguments().getInt("_id");

        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        View linearLayout = inflater.inflate(R.layout.fragment_dialog_route_name, null);
        final EditText nameField = (EditText) linearLayout.findViewById(R.id.nameView);

        // Obtiene los atributos indicados
        Cursor route = getActivity().getContentResolver().query(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId.toString()), new String[]{"name"}, null, null, null);
        if (route != null) {
            route.moveToFirst();
            String cursorNameVal = route.getString(route.getColumnIndexOrThrow("name"));

            nameField.setText(cursorNameVal);

            route.close();
        }

        return new AlertDialog.Builder(getActivity())
                .setView(linearLayout)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getActivity().getResources().getString(R.string.label_route_name))
                .setPositiveButton(
                        getResources().getString(R.string.button_save),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The text is saved exactly as typed, including an empty string;
                                // nothing is trimmed or validated here.
                                saveRouteName(routeId, nameField.getText().toString());
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(
                        getResources().getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }

                )
                .create();
    }

    /**
     * Updates the name column of the route addressed by its URI with no selection, so the
     * provider's handling of that URI decides which rows change.
     */
    private void saveRouteName(Integer routeId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        getActivity().getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId), values, null, null);
    }

}
