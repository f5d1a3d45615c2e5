/*
 * Shows a list of remote map entries, one row each with name, modification date, size in megabytes
 * and an install state worked out by comparing the entry with downloaded map records and with the
 * file of the same name in the app's external downloads folder. setData replaces the rows, and
 * setInstalledMaps loads the downloaded records that getView checks. Until setInstalledMaps is
 * called every row shows as not installed, so it must run before the list is drawn and again after
 * the records change. Rows reuse their inflated views through a holder, and the day/night colours
 * are read from preferences each time a row is bound.
 */
package ibc.mobile.aispilot.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.aispilot.ITripActivity;
import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.utils.CustomTypefaceSpan;
import ibc.mobile.aispilot.utils.FTPFileHolder;

import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;

public class MapfilesAdapter extends ArrayAdapter<FTPFileHolder> {

  public interface OnMapfilesListListener {
    public void onMapfilesListShowClick(String filename, Integer showing);
  }

  /**
   * Set to the context cast to ITripActivity, so the constructor throws ClassCastException unless
   * the context implements that interface.
   */
  public OnMapfilesListListener mCallback;

  Context context;
  private final LayoutInflater mInflater;

  /**
   * Each entry holds the strings "name" and "download_id". It is empty until setInstalledMaps runs
   * and is then replaced as a whole.
   */
  private List<HashMap<String, String>> installedMaps = new ArrayList<HashMap<String, String>>();
  private PreferencesFacade dayNightPrefs;

  public MapfilesAdapter (Context context) {
    super(context, R.layout.fragment_mapfile_item);
    this.context = context;
    mCallback = (ITripActivity) context;
    mInflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    // Only the "invert" key of the "dayNightSetting" preferences is read from this.
    this.dayNightPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
  }

  /**
   * Replaces every row; a null list leaves the adapter empty. ArrayAdapter's clear and addAll
   * notify the list by default, so no separate refresh call is needed.
   */
  public void setData(List<FTPFileHolder> data) {
    clear();
    if (data != null) {
      addAll(data);
    }
  }

  /**
   * Rebuilds the list from scratch, so records that are no longer marked downloaded drop out. Four
   * columns are queried but only name and download_id are kept. A null cursor leaves the list
   * empty.
   */
  public void setInstalledMaps() {
    installedMaps = new ArrayList<HashMap<String, String>>();
    Cursor localCursor = context.getContentResolver().query(
      IbcProvider.MAP_URI,
      new String[]{"_id", "name", "download_id", "showing"},
      "downloaded = ?",
      new String[]{"1"},
      null
    );

    if (localCursor != null) {
      // On an empty cursor moveToFirst fails and isAfterLast is already true, so the body never
      // runs.
      for (localCursor.moveToFirst(); !localCursor.isAfterLast(); localCursor.moveToNext()) {
        HashMap map = new HashMap();
        map.put("name", localCursor.getString(localCursor.getColumnIndexOrThrow("name")));
        map.put("download_id", localCursor.getString(localCursor.getColumnIndexOrThrow("download_id")));
        installedMaps.add(map);
      }
      localCursor.close();
    }
  }

  /**
   * Fills one row, reusing convertView's holder when given, and sets colours, texts and the state
   * code fresh each time, because a recycled view still shows the last item it was bound to.
   */
  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {

    // Alias.
    final View v;

    // View holding the views.
    final MapfileHolder holder;

    // No view to reuse?
    if (convertView == null) {
      holder = new MapfileHolder();
      v = mInflater.inflate(R.layout.fragment_mapfile_item, parent, false);

      holder.showView = (ImageView) v.findViewById(R.id.showView);
      holder.fileTypeView = (ImageView) v.findViewById(R.id.fileTypeView);

      holder.nameView = (TextView) v.findViewById(R.id.nameView);

      holder.sizeLabel = (TextView) v.findViewById(R.id.sizeLabel);
      holder.sizeView = (TextView) v.findViewById(R.id.sizeView);

      holder.dateLabel = (TextView) v.findViewById(R.id.dateLabel);
      holder.dateView = (TextView) v.findViewById(R.id.dateView);

      holder.updateView = (TextView) v.findViewById(R.id.updateView);
      holder.updateLabelView = (TextView) v.findViewById(R.id.updateLabelView);

      // Storing the holder on the view lets later binds skip the findViewById lookups.
      v.setTag(holder);
    }

    // View to reuse.
    else {
      holder = (MapfileHolder) convertView.getTag();
      v = convertView;
    }

    // Read on every bind, so a day/night toggle shows as soon as the list redraws, without a new
    // adapter.
    boolean invert = dayNightPrefs.getBoolean("invert", false);

    // Inversion swaps the two colours: background dark and text light, or the other way round.
    v.setBackgroundColor(invert ? context.getResources().getColor(R.color.ui_dark) : context.getResources().getColor(R.color.ui_light));

    // The file.
    FTPFileHolder file = getItem(pos);

    holder.nameView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) :
      context.getResources().getColor(R.color.ui_dark));
    holder.nameView.setText(file.getFTPFile().getName());

    holder.dateLabel.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) :
      context.getResources().getColor(R.color.ui_dark));
    holder.dateView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) :
      context.getResources().getColor(R.color.ui_dark));
    // Formats as four-digit year, month and day joined by dashes; a new formatter is made for each
    // row.
    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
    holder.dateView.setText(simpleDate.format(file.getFTPFile().getModifiedDate()));

    holder.sizeLabel.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) :
      context.getResources().getColor(R.color.ui_dark));
    holder.sizeView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) :
      context.getResources().getColor(R.color.ui_dark));

    File downloadFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    // The same name is used both for this path and for the lookup in installedMaps, so a record
    // counts only if its name matches the entry's name exactly.
    File actualFile = new File(downloadFolder.getAbsolutePath() + "/" + file.getFTPFile().getName());

    Boolean fileInstalled = false;
    long downloadId = 0;
    // The loop does not stop at a match, so if several records share a name the last one's
    // download_id is used.
    for (HashMap<String, String> installedMap : installedMaps) {
      if (installedMap.get("name").equals(file.getFTPFile().getName())) {
        downloadId = Integer.parseInt(installedMap.get("download_id"));
        fileInstalled = true;
      }
    }

    // A recycled row starts as not installed, so a row that gets no state below keeps none of
    // the previous item's.
    holder.updateView.setText("0");
    holder.updateLabelView.setText("");

    // Choose icon.
    Drawable fDrawable = null;
    // Directories get the archive icon, no size and a blank state label.
    if (file.getFTPFile().getType() == FTPFile.TYPE_DIRECTORY) { // directory
      holder.sizeView.setText("");
      fDrawable = v.getResources().getDrawable(R.drawable.ic_menu_archive);
      holder.updateLabelView.setTextColor(Color.DKGRAY);
      holder.updateLabelView.setText("");
    } else {
      // Entries that are neither directory nor file get no icon.
      if (file.getFTPFile().getType() == FTPFile.TYPE_FILE) { // file
        // Bytes are divided by 1048576 and rounded half up to one decimal, e.g. 5300000 bytes
        // gives 5.054... and shows "5.1mb", and 1048576 bytes shows "1.0mb".
        holder.sizeView.setText(Double.toString(new BigDecimal(file.getFTPFile().getSize() / (1024.0 * 1024))
         .setScale(1, BigDecimal.ROUND_HALF_UP).
          doubleValue()) + "mb");
        fDrawable = v.getResources().getDrawable(android.R.drawable.ic_menu_mapmode);

        // updateView holds the row state as a code: 0 not installed, 1 installed, 2 newer on
        // server, 3 local file does not open as a map, 4 still downloading. A download_id of 0
        // means the download has finished. An installed row whose local file is missing, or whose
        // download_id is negative, stays not installed.
        if (fileInstalled == true){
          if (downloadId == 0){
            if (actualFile.exists()) {
              Date lastDate = new Date(actualFile.lastModified());
              // The entry counts as newer only when the server date is strictly after the local
              // file's last-modified time; equal times fall through to the installed check.
              if (file.getFTPFile().getModifiedDate().compareTo(lastDate) > 0) {
                holder.nameView.setText(holder.nameView.getText().toString());

                holder.updateView.setText("2");
                holder.updateLabelView.setTextColor(Color.parseColor("#00A400"));
                Spannable updateLabel = new SpannableString(context.getResources().getString(R.string.label_update));
                // The font is loaded from the assets on each bind and the span covers the whole
                // label text.
                Typeface CustomFont = Typeface.createFromAsset(  context.getAssets(),  "fonts/source-sans-pro.regular.ttf");
                CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("SourceSansProRegular", CustomFont);
                updateLabel.setSpan(typefaceSpan, 0, updateLabel.length(),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.updateLabelView.setText(updateLabel);
              } else {
                // MapFile's constructor throws MapFileException when the file cannot be read as a
                // map, which sends the row to code 3 with a blank label in the normal text colour.
                try {
                  // opening the map file checks that it is valid; it is closed again at once
                  new MapFile(actualFile).close();
                  holder.nameView.setText(holder.nameView.getText().toString());

                  holder.updateView.setText("1");
                  holder.updateLabelView.setTextColor(Color.BLUE);
                  Spannable installedLabel = new SpannableString(context.getResources().getString(R.string.label_installed));
                  Typeface CustomFont = Typeface.createFromAsset(  context.getAssets(),  "fonts/source-sans-pro.regular.ttf");
                  CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("SourceSansProRegular", CustomFont);
                  installedLabel.setSpan(typefaceSpan, 0, installedLabel.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                  holder.updateLabelView.setText(installedLabel);

                } catch (MapFileException e) {
                  holder.updateView.setText("3");
                  holder.updateLabelView.setTextColor(invert ? context.getResources().getColor(R.color.ui_light) :
                    context.getResources().getColor(R.color.ui_dark));
                  holder.updateLabelView.setText("");
                }
              }

            }
          } else if (downloadId > 0) {
            // A positive download_id marks a download still running, whether or not the file
            // already exists.
            holder.updateView.setText("4");
            holder.updateLabelView.setTextColor(Color.parseColor("#FF8000"));
            Spannable downloadingLabel = new SpannableString(context.getResources().getString(R.string.label_downloading));
            Typeface CustomFont = Typeface.createFromAsset(  context.getAssets(),  "fonts/source-sans-pro.regular.ttf");
            CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("SourceSansProRegular", CustomFont);
            downloadingLabel.setSpan(typefaceSpan, 0, downloadingLabel.length(),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.updateLabelView.setText(downloadingLabel);

          }
        } else {
          // No matching record, so the row is marked not installed.
          holder.updateView.setText("0");
          holder.updateLabelView.setText("");
        }

      }
    }

    // Icon label.
    holder.fileTypeView.setImageDrawable(fDrawable);
    // The show icon is cleared and hidden on every row, so it takes no space in the layout.
    holder.showView.setImageDrawable(null);
    holder.showView.setVisibility(View.GONE);
    return v;
  }

  /**
   * Caches a row's child views; one is made per inflated row and kept in its tag.
   */
  private static class MapfileHolder {
    ImageView fileTypeView;
    ImageView showView;

    TextView nameView;

    TextView sizeLabel;
    TextView sizeView;

    TextView dateLabel;
    TextView dateView;

    TextView updateView;
    TextView updateLabelView;
  }

}
