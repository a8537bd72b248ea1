/*
 * Builds a home-screen shortcut that opens the system document browser at a chosen storage root.
 * The spinner sets `item` and fills in the name field. The select button starts a file picker, and
 * `onActivityResult` turns a decodable picked image into a square launcher-sized bitmap and sets
 * `ownIcon`. The create button reads `item`, `ownIcon` and `mScaledIcon` to build a browse intent
 * inside an install-shortcut broadcast, then finishes the activity.
 */
package com.lanmerel.marshmallowfilemanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;

public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener {

    EditText mEditText;
    /**
     * Picked image scaled to the launcher's large icon size; create only reads it while `ownIcon`
     * is true.
     */
    Bitmap mScaledIcon;
    Button mButtonSelect;
    Button mButtonCreate;
    /**
     * Label of the current spinner entry, set only by `onItemSelected`; the create switch matches
     * it against both English and German labels.
     */
    String item;
    /**
     * True only after a picked file passed the extension check and decoded; each create case
     * clears it once the bitmap is used, and a failed pick clears it so a stale icon is not
     * reused.
     */
    boolean ownIcon = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.select_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        mEditText = (EditText) findViewById(R.id.name);

        mButtonSelect = (Button) findViewById(R.id.select);
        mButtonSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, R.string.select_icon, Toast.LENGTH_LONG).show();
                Intent mIntent = new Intent(MainActivity.this, FilePickerActivity.class);
                // Request code 1 is the value `onActivityResult` checks to recognise this picker's
                // result.
                startActivityForResult(mIntent, 1);
            }
        });

        mButtonCreate = (Button) findViewById(R.id.create);
        mButtonCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent storageIntent = new Intent(Intent.ACTION_MAIN);
                Intent shortCutIntent = new Intent();

                // Each case pairs a document root URI with an icon: the picked bitmap if `ownIcon`
                // is set, otherwise that root's bundled mipmap. A label matching no case leaves
                // the browse intent without data and the shortcut without an icon extra.
                switch (item) {

                case "File Manager":
                case "Dateimanager":
                    storageIntent.setData(Uri.parse("content://com.android.externalstorage.documents/root/primary"));
                    if (ownIcon) {
                        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mScaledIcon);
                        ownIcon = false;
                    } else {
                        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
                    }
                    break;

                case "Images":
                case "Bilder":
                    storageIntent.setData(Uri.parse("content://com.android.providers.media.documents/root/images_root"));
                    if (ownIcon) {
                        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mScaledIcon);
                        ownIcon = false;
                    } else {
                        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.images));
                    }
                    break;

                case "Videos":
                    storageIntent.setData(Uri.parse("content://com.android.providers.media.documents/root/videos_root"));
                    if (ownIcon) {
                        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mScaledIcon);
                        ownIcon = false;
                    } else {
                        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.videos));
                    }
                    break;

                case "Audio":
                    storageIntent.setData(Uri.parse("content://com.android.providers.media.documents/root/audio_root"));
                    if (ownIcon) {
                        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mScaledIcon);
                        ownIcon = false;
                    } else {
                        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.audio));
                    }
                    break;
                }

                // Component, category and action are set after the switch so they apply whichever
                // root was chosen; the browse-root action with the data URI tells the documents UI
                // which root to open.
                storageIntent.setComponent(ComponentName.unflattenFromString("com.android.documentsui/.DocumentsActivity"));
                storageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                storageIntent.setAction("android.provider.action.BROWSE_DOCUMENT_ROOT");

                shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, storageIntent);
                // The shortcut label is whatever the name field holds now, so a user edit made
                // after the last spinner selection is kept.
                shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mEditText.getText().toString());
                shortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                // The install request goes out as a broadcast through the application context; the
                // activity then closes, so each shortcut needs a fresh launch.
                getApplicationContext().sendBroadcast(shortCutIntent);

                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true only for the donate item; any other item's result comes from the superclass.
        boolean returnVal = true;

        // Select the correct command.
        if (item.getItemId() == R.id.donate) {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://payments.example/donate"));
            startActivity(browserIntent);

        } else {
            returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // Runs on each selection and overwrites the name field with the label, replacing any text
        // the user typed earlier.
        item = parent.getItemAtPosition(pos).toString();
        mEditText.setText(item);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes and cancelled picks are ignored, so the previous icon state is kept.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri mUri = data.getData();
            String fileName = mUri.getLastPathSegment();
            // Takes the last four characters as the extension, so ".png", ".bmp" and ".jpg" match
            // as they are. A shorter name is taken whole, and so is unsupported.
            String fileExtension = fileName.substring(Math.max(0, fileName.length() - 4), fileName.length());

            // The four-character slice of "photo.jpeg" is "jpeg" with no dot, so five characters
            // are taken instead, giving ".jpeg"; "a.png" already gives ".png".
            if (fileExtension.equalsIgnoreCase("jpeg")) {
                fileExtension = fileName.substring(Math.max(0, fileName.length() - 5), fileName.length());
            }

            if (!fileExtension.equalsIgnoreCase(".bmp") && !fileExtension.equalsIgnoreCase(".jpg")
                    && !fileExtension.equalsIgnoreCase(".jpeg") && !fileExtension.equalsIgnoreCase(".png")) {
                // Clearing the flag means the next shortcut falls back to the bundled icon rather
                // than an earlier pick.
                ownIcon = false;
                Toast.makeText(this, R.string.unsupported, Toast.LENGTH_SHORT).show();

            } else {
                ActivityManager mActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
                // Pixel size the launcher uses for large icons; the same value is used for width
                // and height below.
                int iconSize = mActivityManager.getLauncherLargeIconSize();
                // Decodes from the URI's decoded path, so this only works where that path is a
                // plain file-system path.
                Bitmap mIcon = BitmapFactory.decodeFile(mUri.getPath());
                // A file that can't be decoded is unsupported too, and also clears an earlier icon.
                if (mIcon == null) {
                    ownIcon = false;
                    Toast.makeText(this, R.string.unsupported, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Scales with filtering to a square of that size, so a non-square image is
                // stretched rather than cropped.
                mScaledIcon = Bitmap.createScaledBitmap(mIcon, iconSize, iconSize, true);
                ownIcon = true;
            }
        }
    }
}
