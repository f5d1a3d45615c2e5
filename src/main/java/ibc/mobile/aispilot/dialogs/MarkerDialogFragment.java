/*
 * Builds the waypoint dialog from its arguments. For a saved point ("_id" other than 0), it reads
 * the name, notes, photo and position from the provider and recomputes distance and bearing from
 * the own position. A new point uses the passed position and text. Save, delete, navigate, stop
 * and share act and then dismiss, and every dismissal reports onMarkerDialogDismiss. The photo
 * button leaves the dialog open and the host returns the name through setImageFile. imageName is
 * the state shared by onCreateView, showImage and the save handler.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.utils.Constants;
import ibc.mobile.aispilot.utils.FormatUtils;
import ibc.mobile.aispilot.utils.LatLonFormat;
import ibc.mobile.aispilot.utils.MapUtils;

/**
 * Creates ("_id" 0) or edits a waypoint: name, notes and photo. Saving and deleting write to the
 * content provider; the host is told through OnMarkerDialogListener.
 */
public class MarkerDialogFragment extends DialogFragment {

    // Define interface to communicate Fragment and Activity
    public interface OnMarkerDialogListener {
        void onMarkerDialogDismiss();
        void onMarkerInsert(Uri poiUri);
        void onMarkerDelete(int poiId);
        void onMarkerEdit(int poiId);
        void onMarkerNavStart(int poiId);
        void onMarkerNavStop();
        void onMarkerPhotoTake(int poiId);
        void onMarkerPointShare(int poiId);
    }

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnMarkerDialogListener mCallback;
    // Photo name without ".jpg", as stored in the waypoint's imagefile column.
    private String imageName = null;
    private TextView imageNameView;
    private ImageView imageView;

    public MarkerDialogFragment() {
    }

    public static MarkerDialogFragment newInstance() {
        return new MarkerDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnMarkerDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMarkerDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }

    public int getPoiId() {
        // 0 marks a point that is not yet in the database.
        return getArguments().getInt("_id");
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        // Unlike setImageFile, this does not redraw. A non-null name set before onCreateView is
        // kept instead of the stored imagefile value.
        this.imageName = imageName;
    }

    /**
     * Sets the photo taken for this point and shows its name and thumbnail.
     */
    public void setImageFile(String imageName) {
        this.imageName = imageName;
        // If the view does not exist yet, showImage returns early, and onCreateView shows the name
        // later.
        showImage();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after every dismissal, so the host hears this after onMarkerInsert, onMarkerEdit
        // and the other button callbacks.
        if (mCallback != null)
            mCallback.onMarkerDialogDismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Bundle.getInt gives 0 when "_id" is absent, which selects the new-point branch.
        final int poiId = args.getInt("_id");
        double latitude = args.getDouble("latitude");
        double longitude = args.getDouble("longitude");
        // Used as given only for a new point; a saved point replaces both.
        String distance = args.getString("distance");
        String bearing = args.getString("bearing");

        View view = inflater.inflate(R.layout.fragment_dialog_marker, container);
        TextView positionView = (TextView) view.findViewById(R.id.positionView);
        final EditText nameView = (EditText) view.findViewById(R.id.nameView);
        final EditText notesView = (EditText) view.findViewById(R.id.notesView);
        imageNameView = (TextView) view.findViewById(R.id.imageNameView);
        imageView = (ImageView) view.findViewById(R.id.markerImageView);
        View deleteButton = view.findViewById(R.id.deleteButton);
        View navigateButton = view.findViewById(R.id.navigateButton);
        View stopButton = view.findViewById(R.id.stopButton);
        View shareButton = view.findViewById(R.id.shareButton);

        if (poiId != 0) {
            // An existing point shows its stored values; distance and bearing are measured from
            // the own position to the stored position.
            Cursor c = getActivity().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId),
                    new String[]{"_id", "name", "notes", "imagefile", "latitude", "longitude"}, null, null, null);
            // The row for this id is expected to exist; its columns are read from the first row.
            c.moveToFirst();
            latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
            longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
            // Only on first creation. After recreation, the EditTexts keep the text they restore
            // themselves, so the user's edits are not overwritten.
            if (savedInstanceState == null) {
                nameView.setText(c.getString(c.getColumnIndexOrThrow("name")));
                notesView.setText(c.getString(c.getColumnIndexOrThrow("notes")));
            }
            // Keeps a photo name already set, for example by setImageName, over the database
            // value.
            if (imageName == null)
                imageName = c.getString(c.getColumnIndexOrThrow("imagefile"));
            c.close();
            double myLatitude = args.getDouble("myLatitude");
            double myLongitude = args.getDouble("myLongitude");
            // The distance is formatted in the unit passed as "measureunit".
            distance = FormatUtils.formatDistance(MapUtils.distanceBetween(myLatitude, myLongitude, latitude, longitude), args.getString("measureunit"));
            bearing = FormatUtils.formatBearing(MapUtils.bearingBetween(myLatitude, myLongitude, latitude, longitude));
        } else {
            // A new point can be neither deleted nor shared before it is saved.
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }

        // Joins both coordinates with their hemispheres, then distance and bearing, separated by "
        // | ".
        positionView.setText(LatLonFormat.toGM(latitude) + LatLonFormat.getLatitudeHemisphere(latitude) + " "
                + LatLonFormat.toGM(longitude) + LatLonFormat.getLongitudeHemisphere(longitude)
                + " | " + distance + " | " + bearing);

        // When this point is the current navigation target, only stop is offered.
        if (poiId != 0 && poiId == args.getInt("currId"))
            navigateButton.setVisibility(View.GONE);
        else
            stopButton.setVisibility(View.GONE);

        // Shows any photo name loaded above or set earlier, now that the views exist.
        showImage();

        // Window features must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Final copies for the listeners. Only the new-point branch of save writes them.
        final double pointLatitude = latitude;
        final double pointLongitude = longitude;
        view.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                // Name, notes and photo are written for both new and saved points; a null
                // imageName stores null.
                values.put("name", nameView.getText().toString());
                values.put("notes", notesView.getText().toString());
                values.put("imagefile", imageName);
                if (poiId == 0) {
                    // A new row also gets a local-time stamp, its position and a showing flag of
                    // 1.
                    values.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    values.put("latitude", pointLatitude);
                    values.put("longitude", pointLongitude);
                    values.put("showing", 1);
                    Uri uri = getActivity().getContentResolver().insert(IbcProvider.WAYPOINT_URI, values);
                    // The host gets the URI returned by the insert.
                    mCallback.onMarkerInsert(uri);
                } else {
                    // The id appended to the URI limits the update to that row.
                    getActivity().getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId), values, null, null);
                    mCallback.onMarkerEdit(poiId);
                }
                // Triggers onDismiss, so the host hears onMarkerDialogDismiss after the insert or
                // edit callback.
                dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The row is deleted before the host is told, so the host sees the point already
                // gone.
                getActivity().getContentResolver().delete(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId), null, null);
                mCallback.onMarkerDelete(poiId);
                dismiss();
            }
        });

        // For a new point the id 0 makes the host navigate to the map centre.
        navigateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCallback.onMarkerNavStart(poiId);
                dismiss();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stop is only visible when this point is the current target.
                mCallback.onMarkerNavStop();
                dismiss();
            }
        });

        // The dialog stays open: the host hands the photo back through setImageFile.
        view.findViewById(R.id.photoButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCallback.onMarkerPhotoTake(poiId);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only reachable for saved points, as the button is hidden for new ones.
                mCallback.onMarkerPointShare(poiId);
                dismiss();
            }
        });

        return view;
    }

    // Shows the photo name and a small thumbnail of PICTURES_FOLDER/imageName.jpg.
    private void showImage() {
        // Nothing to show before the views exist, or when there is no photo; an empty name counts
        // as none.
        if (imageNameView == null || imageName == null || imageName.equals(""))
            return;
        imageNameView.setText(imageName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at one eighth of the width and height, so a 4000×3000 photo gives a 500×375
        // thumbnail.
        options.inSampleSize = 8;
        Bitmap bitmap = BitmapFactory.decodeFile(Constants.PICTURES_FOLDER + "/" + imageName + ".jpg", options);
        // decodeFile returns null for a missing or unreadable file, and the image view is then
        // left as it was.
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
    }
}
