/*
 * Binds cursor rows to image cells in a photo grid. A row with a filename and a nonzero _id shows
 * its JPEG thumbnail and reports taps and long presses with that id; a row with a filename and _id
 * 0 shows a take-photo image that reports onPhotoTake. newView inflates the cell and attaches a
 * holder, and bindView fills it on each bind. The constructor creates the thumbnails folder.
 */
package ibc.mobile.aispilot.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.utils.Constants;

import java.io.File;

public class PhotoCursorAdapter extends SimpleCursorAdapter {

  // layout config
  private int layout;
  private LayoutInflater layoutInflater;
  private Context context;
  private final Integer gridwidth;

  public interface OnPhotoClickListener {
    public void onPhotoClick(Long id);
    public void onPhotoLongClick(Long id);
    public void onPhotoTake(Long id);
  }

  /**
   * The tap handlers call this directly, so it must be assigned before any cell can be tapped.
   */
  OnPhotoClickListener onPhotoClickListener;

  // constructor
  public PhotoCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, Integer gridwidth) {
    // The base adapter still receives the from/to mapping and flags, while newView and bindView
    // below handle the cells.
    super(context, layout, c, from, to, flags);

    this.context = context;
    this.layout = layout;
    this.layoutInflater = LayoutInflater.from(this.context);

    this.gridwidth = gridwidth;

    // folder for thumbs needed
    new File(Constants.THUMBS_FOLDER).mkdirs();
  }

  // class to hold views
  private class ViewHolder {

    ImageView imagenView;

    /**
     * Looks up the image view once per inflated cell.
     */
    ViewHolder(View v) {
      this.imagenView = (ImageView) v.findViewById(R.id.image);
    }
  }

  // inflate custom layout
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // Inflated with the parent for layout params but not attached, since the list adds the view
    // itself.
    View view = layoutInflater.inflate(layout, parent, false);

    ViewHolder holder = new ViewHolder(view);
    view.setTag(holder);
    return view;
  }

  // add content to custom views
  @Override
  public void bindView(View v, Context context, Cursor c) {

    ViewHolder holder = (ViewHolder) v.getTag();

    // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no "filename" or
    // "_id" column.
    final String filename = c.getString(c.getColumnIndexOrThrow("filename"));
    final Long id = c.getLong(c.getColumnIndexOrThrow("_id"));

    // A row with a null or empty filename binds nothing, so the cell keeps whatever it showed
    // before.
    if (!TextUtils.isEmpty(filename)) {

      // normal existing photo
      if (id != 0) {
        // Thumbnail path is the folder, the filename and ".jpg", e.g. filename "p1" reads p1.jpg
        // there; decodeFile returns null for a missing or unreadable file, and then nothing is
        // bound.
        Bitmap bitmappy = BitmapFactory.decodeFile(Constants.THUMBS_FOLDER + "/" + filename + ".jpg");
        if (bitmappy != null) {
          holder.imagenView.setImageBitmap(bitmappy);
          // The id goes in the tag so the handlers read the row this view shows at tap time, even
          // after the view is reused.
          holder.imagenView.setTag(id);
          holder.imagenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Long id = (Long) v.getTag();
              onPhotoClickListener.onPhotoClick(id);
            }
          });
          holder.imagenView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              onPhotoClickListener.onPhotoLongClick((Long) v.getTag());
              // Returning true consumes the long press, so a normal click does not also fire.
              return true;
            }
          });
        }

      // make photo
      } else {

        holder.imagenView.setImageResource(R.drawable.makephoto);
        // This slot's own id, and no long press left from a photo row this view showed before.
        holder.imagenView.setTag(id);
        holder.imagenView.setOnLongClickListener(null);

        holder.imagenView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Long id = (Long) v.getTag();
            onPhotoClickListener.onPhotoTake(id);
          }
        });
      }


    }
  }

}
