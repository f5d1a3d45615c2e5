/*
 * Lets the user pick a start date, a start time and an interval of 15 to 60 minutes. It then
 * writes the stored raw AIS messages of one vessel in that window to a .ais file, plus a .tim file
 * of matching timestamps, and passes the file name to the host activity to share or play.
 * onCreateDialog builds the views and prefills them from the earliest stored stamp. onStart then
 * replaces the Share and Play listeners so that a failed check leaves the dialog open. Both
 * buttons run exportAisLog, which leaves the written file name in exportedAis.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.utils.Constants;
import ibc.mobile.aispilot.utils.Validation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AisExportDialogFragment extends DialogFragment {

    /**
     * Bound in onCreateDialog and read by the button handlers installed in onStart, which the
     * fragment lifecycle runs afterwards.
     */
    private EditText fromDateView;
    private EditText fromTimeView;
    private RadioGroup exportIntervalRadio;
    /**
     * Epoch millis of the earliest stored stamp, used to open the date picker; stays 0 when no
     * stamp could be read.
     */
    private long iniMillis = 0;
    /**
     * File name, without folder, of the last export. It is set before the writes start, so the
     * handlers read it only after exportAisLog returns true.
     */
    private String exportedAis = "";

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnAisExportListener mCallback;

    // Container Activity must implement this interface
    public interface OnAisExportListener {
        /**
         * Receives only the file name; the file itself lies in Constants.AIS_FOLDER.
         */
        void onAisShare(String fileName);
        void onAisPlay(String fileName);
        /**
         * Receives the message of the exception from a failed write, which can be null.
         */
        void onAisExportFailed(String reason);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnAisExportListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAisExportListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding on to the detached activity.
        mCallback = null;
    }

    public static AisExportDialogFragment newInstance() {
        return new AisExportDialogFragment();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.fragment_dialog_export_ais, null);

        fromDateView = (EditText) dialogView.findViewById(R.id.fromDateView);
        fromTimeView = (EditText) dialogView.findViewById(R.id.fromTimeView);
        exportIntervalRadio = (RadioGroup) dialogView.findViewById(R.id.exportIntervalRadio);

        // If no row comes back or the stamp is null, the parse below throws inside the try, which
        // leaves both fields empty and iniMillis at 0.
        Cursor cursor = getActivity().getContentResolver().query(
                IbcProvider.AISRAW_URI,
                new String[] { "MIN(stamp) as stamp" },
                null,
                null,
                null);
        if(cursor != null){
            cursor.moveToFirst();
            Calendar c = Calendar.getInstance();

            try{
                // Stored stamps are text in yyyy-MM-dd HH:mm:ss and are shown as dd/MM/yyyy and
                // HH:mm, so seconds are dropped; for example, 14:05:59 shows as 14:05.
                SimpleDateFormat parseDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = parseDate.parse(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));

                SimpleDateFormat printDate = new SimpleDateFormat("dd/MM/yyyy");
                fromDateView.setText(printDate.format(date));
                printDate = new SimpleDateFormat("HH:mm");
                fromTimeView.setText(printDate.format(date));
                c.setTime(date);
                iniMillis = c.getTimeInMillis();
            }catch (Exception e){
                e.printStackTrace();
            }
            cursor.close();
        }

        // El datepicker
        fromDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Seeds the picker with iniMillis, which is 0 when no stamp was read.
                DatePickerDialogFragment dPicker = DatePickerDialogFragment.newInstance(iniMillis);
                dPicker.show(getActivity().getSupportFragmentManager(), "fragment_date_picker_dialog");
            }
        });

        // El timepicker
        fromTimeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The time picker is created with no initial time.
                TimePickerDialogFragment tPicker = new TimePickerDialogFragment();
                tPicker.show(getActivity().getSupportFragmentManager(), "fragment_time_picker_dialog");
            }
        });


        // Build the dialog and set up the button click handlers
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setIcon(R.drawable.ais_log_file)
                .setTitle(getActivity().getResources().getString(R.string.title_dialog_export_ais))
                .setPositiveButton(getResources().getString(R.string.button_export_share), new DialogInterface.OnClickListener() {
                    // onStart replaces this listener on the button view itself, which bypasses
                    // AlertDialog's automatic dismiss so that invalid input keeps the dialog open.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(getResources().getString(R.string.button_export_play), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNeutralButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        // getDialog returns null when the fragment is not shown as a dialog, and then no buttons
        // are wired.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Validation validation = new Validation();
                    // Both fields must hold text; otherwise the click returns and the dialog stays
                    // open.
                    if (!validation.hasText(fromDateView) || !validation.hasText(fromTimeView))
                        return;

                    try{
                        // The two field texts are joined with nothing between them, which is why
                        // the pattern has no separator between the year and the hour.
                        SimpleDateFormat parseDate = new SimpleDateFormat("dd/MM/yyyyHH:mm");
                        Date from = parseDate.parse(fromDateView.getText().toString() + fromTimeView.getText().toString());
                        // Stays 30 when no radio button is checked or when the checked id matches
                        // none of the four.
                        int minutes = 30;

                        if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int15Radio)
                            minutes = 15;
                        else if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int30Radio)
                            minutes = 30;
                        else if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int45Radio)
                            minutes = 45;
                        else if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int60Radio)
                            minutes = 60;
                        // Dismisses the dialog and hands over the file only when both files were
                        // written. On false the dialog stays open, because exportAisLog has
                        // already reported any error; a parse failure is only printed.
                        boolean exported = exportAisLog(from, minutes);
                        if (exported){
                            dialog.dismiss();
                            mCallback.onAisShare(exportedAis);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            // Runs the same checks and export as the Share button, but the file goes to onAisPlay.
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Validation validation = new Validation();
                    if (!validation.hasText(fromDateView) || !validation.hasText(fromTimeView))
                        return;

                    try{
                        SimpleDateFormat parseDate = new SimpleDateFormat("dd/MM/yyyyHH:mm");
                        Date from = parseDate.parse(fromDateView.getText().toString() + fromTimeView.getText().toString());
                        int minutes = 30;

                        if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int15Radio)
                            minutes = 15;
                        else if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int30Radio)
                            minutes = 30;
                        else if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int45Radio)
                            minutes = 45;
                        else if (exportIntervalRadio.getCheckedRadioButtonId() == R.id.int60Radio)
                            minutes = 60;
                        boolean exported = exportAisLog(from, minutes);
                        if (exported){
                            dialog.dismiss();
                            mCallback.onAisPlay(exportedAis);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Sets the date fields with a given date
     */
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        // Writes monthOfYear as given, so callers must pass a 1-based month to match the
        // dd/MM/yyyy parse in onStart; for example, month 3 and day 7 give 07/03/ followed by the
        // year.
        fromDateView.setText(String.format("%02d", dayOfMonth) + "/" + String.format("%02d", monthOfYear) + "/" + year);
    }

    public void updateTime(int hourOfDay, int minuteOfHour) {
        // Zero-pads both parts, so hour 9 and minute 5 give 09:05, the form the HH:mm parse
        // expects.
        fromTimeView.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minuteOfHour));
    }

    /**
     * Exports one vessel's messages from a window that starts at from and ends the given number of
     * minutes later. It returns true only when both files were written and closed; a null cursor,
     * no matching mmsi or a write error all give false.
     */
    private boolean exportAisLog(Date from, int minutes){
        boolean exported = false;
        // to retrieve rows and save in a file
        Calendar cal = Calendar.getInstance();
        cal.setTime(from);
        // With from at 10:00 and 15 minutes, the window ends at 10:15, and BETWEEN includes both
        // ends.
        cal.add(Calendar.MINUTE, minutes);
        Date to =cal.getTime();

        // The bounds use the same pattern the stored stamps are parsed with, so for stamps stored
        // in this form the text comparison in BETWEEN follows time order.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateBegin = df.format(from);
        String dateEnd = df.format(to);

        String filename = "";
        // first we look for the MMSI to export
        Cursor cursor = getActivity().getContentResolver().query(
                IbcProvider.AISRAW_URI,
                new String[] { "mmsi" },
                "mmsi IS NOT NULL AND stamp BETWEEN ? AND ?",
                new String[] { dateBegin, dateEnd },
                "stamp LIMIT 1");
        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() > 0){
                String mmsi = cursor.getString(cursor.getColumnIndexOrThrow("mmsi"));

                String vesselName = null;
                // retrieve the vessel name
                Cursor cursor1 = getActivity().getContentResolver().query(
                        IbcProvider.AISRAW_URI,
                        new String[] { "vessel_name" },
                        "vessel_name IS NOT NULL AND mmsi = ? AND stamp BETWEEN ? AND ?",
                        new String[] { mmsi, dateBegin, dateEnd },
                        "stamp LIMIT 1");
                if (cursor1 != null){
                    cursor1.moveToFirst();
                    if (cursor1.getCount() > 0)
                        vesselName = cursor1.getString(cursor1.getColumnIndexOrThrow("vessel_name"));
                    cursor1.close();
                }

                // Fetches every message of that mmsi in the window, oldest first.
                cursor1 = getActivity().getContentResolver().query(
                        IbcProvider.AISRAW_URI,
                        new String[] { "message", "stamp" },
                        "mmsi = ? AND stamp BETWEEN ? AND ?",
                        new String[] { mmsi, dateBegin, dateEnd },
                        "stamp");

                if (cursor1 != null){
                    File folderPath= new File(Constants.AIS_FOLDER);
                    // Creates the export folder and any missing parents; the result is not
                    // checked.
                    folderPath.mkdirs();

                    cursor1.moveToFirst();
                    // This value is kept when the first row's stamp cannot be parsed.
                    String dateStamp = "nulldate";
                    try{
                        SimpleDateFormat parseDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = parseDate.parse(cursor1.getString(cursor1.getColumnIndexOrThrow("stamp")));
                        SimpleDateFormat printDate = new SimpleDateFormat("ddMMyyyyHHmm");
                        dateStamp = printDate.format(date);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Names look like mmsi_vessel_ddMMyyyyHHmm.ais, with spaces in the vessel name
                    // turned into underscores; the .tim file shares the base name.
                    File file = new File(Constants.AIS_FOLDER, mmsi + "_" + (vesselName != null ? vesselName.replace(' ','_'): "NN") + "_" + dateStamp +".ais");
                    File timFile = new File(Constants.AIS_FOLDER, mmsi + "_" + (vesselName != null ? vesselName.replace(' ','_'): "NN") + "_" + dateStamp +".tim");
                    // Only the .ais file's existence is checked. The writers below open both files
                    // in append mode, so exporting the same window again adds its rows after those
                    // already there.
                    if (!file.exists()){
                        try{
                            file.createNewFile();
                            timFile.createNewFile();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    filename = file.getName();
                    exportedAis = filename;
                    BufferedWriter bw = null, timWriter = null;
                    try{
                        bw = new BufferedWriter(new FileWriter(file, true));
                        timWriter = new BufferedWriter(new FileWriter(timFile, true));

                        // Writes one CRLF-ended line per row to each file, so line n of the .tim
                        // file holds the stamp of line n of the .ais file.
                        while (!cursor1.isAfterLast()){
                            bw.append(cursor1.getString(cursor1.getColumnIndexOrThrow("message")));
                            bw.append("\r\n");
                            timWriter.append(cursor1.getString(cursor1.getColumnIndexOrThrow("stamp")));
                            timWriter.append("\r\n");
                            cursor1.moveToNext();
                        }
                        bw.close();
                        timWriter.close();
                        // Set only after both writers have closed without error.
                        exported = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reports the failure to the host; exported stays false.
                        mCallback.onAisExportFailed(e.getMessage());
                        // Closing again is a no-op for a writer already closed.
                        try { if (bw != null) bw.close(); } catch (Exception e1) { e1.printStackTrace(); }
                        try { if (timWriter != null) timWriter.close(); } catch (Exception e1) { e1.printStackTrace(); }
                    }
                    cursor1.close();
                }
            }else{
                // No row with an mmsi falls in the window, so an error dialog is shown and false
                // is returned, which keeps the export dialog open.
                ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(getActivity().getResources().getString(R.string.label_no_interval_data));
                errorDialog.show(getActivity().getSupportFragmentManager(), "fragment_error_dialog");
            }

            cursor.close();
        }
        return exported;
    }
}
