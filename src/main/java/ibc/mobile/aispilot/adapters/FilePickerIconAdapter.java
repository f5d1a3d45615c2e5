/*
 * Grid adapter that shows a directory listing as icon-over-name tiles, one per entry of the array
 * given to setFiles. Until setFiles is called the count is zero, so the grid is empty.
 */
package ibc.mobile.aispilot.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ibc.mobile.aispilot.R;

import java.io.File;

public class FilePickerIconAdapter extends BaseAdapter {
	private final Context context;
	private TextView textView;
	private File currentFile;
	private File[] files;
	private boolean hasParentFolder;
	
	public FilePickerIconAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return (files == null) ? 0 : files.length;
	}
	
	@Override
	public Object getItem(int position) {
		return files[position];
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled TextView when the grid offers one; gravity and padding are set only on
		// new views, so a recycled view keeps them.
		if (convertView instanceof TextView) {
			this.textView = (TextView) convertView;
		} else {
			this.textView = new TextView(context);
			this.textView.setGravity(Gravity.CENTER_HORIZONTAL);
			this.textView.setPadding(5, 10, 5, 10);
		}
		
		// When a parent exists, the slot at index 0 shows a back icon and ".." instead of that
		// entry's name; getCount still counts it.
		if (position == 0 && hasParentFolder) {
			textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.file_picker_back, 0, 0);
			textView.setText("..");
		} else {
			this.currentFile = files[position];
			if (currentFile.isDirectory()) {
				textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.file_picker_folder, 0, 0);
			} else {
				
				textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_file, 0, 0);
			}
			textView.setText(currentFile.getName());
		}

		return this.textView;
	}

	public void setFiles(File[] files, boolean hasParentFolder) {
		// Keeps its own copy of the array, so later changes to the caller's array do not alter the
		// listing; call notifyDataSetChanged afterwards so the grid redraws.
		this.files = files.clone();
		this.hasParentFolder = hasParentFolder;
	}
}
