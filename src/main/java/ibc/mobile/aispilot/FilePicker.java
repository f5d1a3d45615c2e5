package ibc.mobile.aispilot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ibc.mobile.aispilot.adapters.FilePickerIconAdapter;
import ibc.mobile.aispilot.filters.ValidFileFilter;

/**
 * Browses the folders and returns the chosen file's absolute path in the "selectedFile" extra.
 * Only files that pass the display filter are listed; a file the select filter rejects is refused
 * with that filter's message.
 */
public class FilePicker extends Activity implements AdapterView.OnItemClickListener {

    private static final String PREFERENCES_FILE = "FilePicker";
    private static final String CURRENT_DIRECTORY = "currentDirectory";

    private static FileFilter fileDisplayFilter;
    private static ValidFileFilter fileSelectFilter;

    private FilePickerIconAdapter filePickerIconAdapter;
    private File[] files;

    public static void setFileDisplayFilter(FileFilter fileFilter) {
        fileDisplayFilter = fileFilter;
    }

    public static void setFileSelectFilter(ValidFileFilter fileFilter) {
        fileSelectFilter = fileFilter;
    }

    // The folder is kept in preferences, so the next picker opens where the last one was left.
    public static void setCurrentDirectory(Context context, String path) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit().putString(CURRENT_DIRECTORY, path).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        filePickerIconAdapter = new FilePickerIconAdapter(this);
        GridView gridView = (GridView) findViewById(R.id.filePickerGrid);
        gridView.setAdapter(filePickerIconAdapter);
        gridView.setOnItemClickListener(this);
        browseTo(new File(getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString(CURRENT_DIRECTORY, Environment.getExternalStorageDirectory().getAbsolutePath())));
    }

    // Lists the folder's subfolders and the files that pass the display filter. Slot 0 holds the
    // parent folder when there is one (shown as "..").
    private void browseTo(File directory) {
        setTitle(directory.getAbsolutePath());
        setCurrentDirectory(this, directory.getAbsolutePath());
        List<File> shown = new ArrayList<>();
        File parent = directory.getParentFile();
        if (parent != null)
            shown.add(parent);
        File[] listed = directory.listFiles();
        if (listed != null) {
            Arrays.sort(listed);
            for (File file : listed) {
                if (file.isDirectory() || fileDisplayFilter.accept(file))
                    shown.add(file);
            }
        }
        files = shown.toArray(new File[shown.size()]);
        filePickerIconAdapter.setFiles(files, parent != null);
        filePickerIconAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files[position];
        if (file.isDirectory()) {
            browseTo(file);
        } else if (fileSelectFilter.accept(file)) {
            Intent intent = new Intent();
            intent.putExtra("selectedFile", file.getAbsolutePath());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(this, fileSelectFilter.getErrorMsg(), Toast.LENGTH_LONG).show();
        }
    }
}
