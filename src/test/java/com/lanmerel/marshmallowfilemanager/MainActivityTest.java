/*
 * Robolectric tests that drive MainActivity through its views and then check the broadcasts,
 * started activities and toasts it leaves behind. Each test launches a new activity from the
 * package's launch intent. One helper picks a spinner position, types a name, presses Create and
 * reads the latest broadcast. Another presses Select icon and answers the picker with a file
 * written to the cache directory. Together they check the location list, the install-shortcut
 * target and icon extras, German labels, the donate menu item, and which picked files become a
 * 48x48 bitmap icon instead of the default resource icon.
 */
package com.lanmerel.marshmallowfilemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Native graphics mode makes Bitmap compress and decode work on real pixel data. The icon tests
 * rely on this to check the scaled size and to have text saved under an image name fail to decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    // Starts the activity that the launcher starts for this package.
    MainActivity launch() {
        Intent launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanmerel.marshmallowfilemanager");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup().get();
        // Runs tasks posted during setup, such as the spinner's selection callback, before a test
        // reads the views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    // Chooses a location, types a name and presses Create; returns the broadcast that was sent.
    Intent createShortcut(MainActivity activity, int position, String name) {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(position);
        // The spinner reports a selection through a posted callback that overwrites the name
        // field. Idling first lets that happen, so the text typed next is what Create uses.
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((Button) activity.findViewById(R.id.create)).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Broadcasts build up across launches within one test, so the newest entry belongs to this
        // click. If nothing was sent, get(-1) throws.
        return sent.get(sent.size() - 1);
    }

    // Presses Select icon and answers the file picker with the file under that name, written as a
    // 64x32 PNG image unless it is there already.
    void pick(MainActivity activity, String fileName, int resultCode) throws IOException {
        ((Button) activity.findViewById(R.id.select)).performClick();
        // Taking the queued request consumes it, and passing its intent back to receiveResult ties
        // the answer to the activity's request code.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        File file = new File(activity.getCacheDir(), fileName);
        // If a test has already written text under this name, the file is kept, so the pick
        // delivers undecodable content.
        if (!file.exists()) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The 64x32 shape differs from the expected 48x48 icon, so the later size checks
                // show the image was scaled to a square.
                Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The result always carries a file Uri, even when cancelled, so the cancel test shows the
        // activity ignores the data unless the code is RESULT_OK.
        shadowOf(activity).receiveResult(picker.intent, resultCode, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void startShowsTheFourLocationsAndChoosingOneNamesTheShortcut() {
        MainActivity activity = launch();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        EditText name = (EditText) activity.findViewById(R.id.name);

        assertEquals(4, spinner.getCount());
        assertEquals("Audio", spinner.getItemAtPosition(3).toString());
        // Before any choice, the name field shows the label for position 0.
        assertEquals("File Manager", name.getText().toString());

        // Selecting an entry replaces text the user has already typed with that entry's label,
        // here position 2 giving "Videos".
        name.setText("Typed before");
        spinner.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("Videos", name.getText().toString());
    }

    @Test
    public void createBroadcastsTheShortcutToTheChosenRootAndFinishes() {
        MainActivity activity = launch();
        Intent shortcut = createShortcut(activity, 1, "My pictures");

        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("My pictures", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("android.provider.action.BROWSE_DOCUMENT_ROOT", target.getAction());
        assertEquals("com.android.documentsui/.DocumentsActivity", target.getComponent().flattenToShortString());
        assertTrue(target.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals("content://com.android.providers.media.documents/root/images_root", target.getDataString());
        ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.lanmerel.marshmallowfilemanager:mipmap/images", icon.resourceName);
        // With no picked image, only the resource icon is attached, never a bitmap as well.
        assertNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "de")
    public void germanFileManagerLabelLeadsToThePrimaryStorageRoot() {
        MainActivity activity = launch();
        assertEquals("Dateimanager", ((EditText) activity.findViewById(R.id.name)).getText().toString());

        Intent shortcut = createShortcut(activity, 0, "Dateien");
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("content://com.android.externalstorage.documents/root/primary", target.getDataString());
        ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.lanmerel.marshmallowfilemanager:mipmap/ic_launcher", icon.resourceName);
    }

    @Test
    public void donateOpensItsPageInTheBrowser() {
        MainActivity activity = launch();
        // Acts as if the donate options item were chosen. True means the activity handled it.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.donate, 0));

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://payments.example/donate", browser.getDataString());
    }

    @Test
    public void pickedImageBecomesTheShortcutIconAtLauncherSize() throws IOException {
        MainActivity activity = launch();
        pick(activity, "my icon.png", Activity.RESULT_OK);
        // A successful pick reports itself with the select_icon string as a toast.
        assertEquals(activity.getString(R.string.select_icon), ShadowToast.getTextOfLatestToast());

        Intent shortcut = createShortcut(activity, 2, "Clips");
        Bitmap icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        assertEquals(48, icon.getWidth());
        assertEquals(48, icon.getHeight());
        assertNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
    }

    @Test
    public void jpegInAnyCaseIsAcceptedAndACancelledPickKeepsTheIcon() throws IOException {
        MainActivity activity = launch();
        // The uppercase extension must be accepted. The file itself holds PNG bytes because the
        // helper writes it fresh.
        pick(activity, "photo.JPEG", Activity.RESULT_OK);
        // The cancelled result must leave the JPEG icon from the pick above in place.
        pick(activity, "notes.txt", Activity.RESULT_CANCELED);
        assertNotNull(createShortcut(activity, 1, "Photo").getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
    }

    @Test
    public void otherOrShortNamesOrUndecodableFilesAreUnsupportedAndCreateUsesTheDefaultIcon() throws IOException {
        // The cases are another extension, a two-character name, a bare "jpeg" with no dot, and a
        // .png holding text. A valid icon is picked first, so finding the default resource icon
        // shows that an unsupported pick also drops the earlier icon.
        for (String fileName : new String[] {"notes.txt", "ab", "jpeg", "not an image.png"}) {
            MainActivity activity = launch();
            pick(activity, "icon.png", Activity.RESULT_OK);
            // Writing before the pick makes the helper keep this text instead of a PNG.
            Files.write(new File(activity.getCacheDir(), fileName).toPath(), "text".getBytes());
            pick(activity, fileName, Activity.RESULT_OK);
            assertEquals(activity.getString(R.string.unsupported), ShadowToast.getTextOfLatestToast());

            Intent shortcut = createShortcut(activity, 3, "Music");
            assertNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
            ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            assertEquals("com.lanmerel.marshmallowfilemanager:mipmap/audio", icon.resourceName);
        }
    }
}
