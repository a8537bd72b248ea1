/*
 * Stand-in for the file picker library (com.nononsenseapps.filepicker), which no registry here
 * serves. It lists the folders and files of external storage, opens a folder that is tapped and
 * finishes with RESULT_OK and the file:// Uri of a file that is tapped. Back cancels.
 */
package com.nononsenseapps.filepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FilePickerActivity extends ListActivity {

    File[] mFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras are ignored here, unlike the library, which reads the start path and mode.
        showFolder(Environment.getExternalStorageDirectory());
    }

    void showFolder(File folder) {
        File[] files = folder.listFiles();
        mFiles = files == null ? new File[0] : files;
        Arrays.sort(mFiles);
        String[] names = new String[mFiles.length];
        for (int i = 0; i < mFiles.length; i++) {
            names[i] = mFiles[i].isDirectory() ? mFiles[i].getName() + "/" : mFiles[i].getName();
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = mFiles[position];
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }
}
