/*
 * Each test builds a fresh AppDriver, which starts MainActivity under Robolectric and waits until
 * background tasks and the main looper are idle. The test then acts through the drawer, the
 * toolbar, floating buttons and dialogs, and checks the info line, shown pixels, Snackbars,
 * Toasts, files on external storage and the private imageStack list, read by reflection. Most
 * tests load shapes(true), where row 20, column 20 lies inside the white 40 x 20 rectangle. A
 * value of 255 there means the loaded picture is shown, and 0 means an Invert is shown. Storage
 * permission is granted except in the last test.
 */
package com.galrorel.ipdemonstrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The main screen's jobs: start, new / save image, applying, undo / redo, reset, stacks, examples,
 * the Original / Before button, Back while editing and the storage permission.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsStandardImageAndDrawerByImageType() {
        // The standard image at start is 320 x 240 with 3 channels, so Threshold is enabled here
        // but Adaptive Threshold and Labeling are not.
        AppDriver d = new AppDriver();
        assertEquals("320 x 240  |  8 bit  |  3 Channels", d.info());
        Menu menu = ((NavigationView) d.view(R.id.nav_view)).getMenu();
        assertEquals(5, menu.size());
        // Items are counted across every submenu of the five top-level groups, and each item must
        // carry an icon.
        int items = 0;
        for (int i = 0; i < menu.size(); i++)
            for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++, items++)
                assertNotNull(menu.getItem(i).getSubMenu().getItem(j).getIcon());
        assertEquals(19, items);
        assertTrue(d.drawerItem("Threshold").isEnabled());
        assertFalse(d.drawerItem("Adaptive Threshold").isEnabled());
        assertFalse(d.drawerItem("Labeling").isEnabled());
    }

    @Test
    public void newImageReplacesImageAndRestartsStack() throws Exception {
        AppDriver d = new AppDriver();
        d.pick("Invert");
        d.toolbar(R.id.action_done);
        // Loading a picture after a committed Invert starts the stack over. It holds one entry,
        // not two or three.
        d.load(AppDriver.shapes(true));
        assertEquals("200 x 150  |  8 bit  |  1 Channel", d.info());
        assertEquals(1, d.<List<?>>field("imageStack").size());
        assertTrue(d.drawerItem("Adaptive Threshold").isEnabled());
        // 255 at the rectangle shows that the new picture is on screen and the earlier Invert is
        // gone.
        assertEquals(255, d.shown().get(20, 20)[0], 0);
    }

    @Test
    public void saveImageWritesShownImage() {
        AppDriver d = new AppDriver();
        d.view(R.id.action_save_image).performClick();
        // The wait lets the save finish before the folder is listed.
        d.settle();
        // The isFile filter leaves out the ImageStacks subfolder. The permission test shows that
        // this folder can exist in the same place.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "ImageProc Demonstrator").listFiles(File::isFile);
        assertEquals(1, saved.length);
        // A width of 320 shows that the saved file holds the standard start image.
        assertEquals(320, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        assertTrue(d.snackbar().startsWith("Image saved as: "));
    }

    @Test
    public void doneCommitsAndClearDrops() throws Exception {
        AppDriver d = new AppDriver();
        d.load(AppDriver.shapes(true));
        d.pick("Invert");
        // Picking an operation shows its options container and previews the result before anything
        // is committed.
        assertEquals(View.VISIBLE, d.view(R.id.container).getVisibility());
        assertEquals(0, d.shown().get(20, 20)[0], 0);
        // Clear hides the options, restores the pixel to 255 and leaves the stack at one entry.
        d.toolbar(R.id.action_clear);
        assertEquals(View.GONE, d.view(R.id.container).getVisibility());
        assertEquals(255, d.shown().get(20, 20)[0], 0);
        assertEquals(1, d.<List<?>>field("imageStack").size());
        d.pick("Invert");
        // Done hides the options, shows the info line again and pushes the previewed result, so
        // the stack grows to two entries.
        d.toolbar(R.id.action_done);
        assertEquals(View.GONE, d.view(R.id.container).getVisibility());
        assertEquals(View.VISIBLE, d.view(R.id.imageInfo).getVisibility());
        assertEquals(0, d.shown().get(20, 20)[0], 0);
        assertEquals(2, d.<List<?>>field("imageStack").size());
    }

    @Test
    public void undoRedoWalkStackAndRedoShowsDetails() throws Exception {
        AppDriver d = new AppDriver();
        d.load(AppDriver.shapes(true));
        d.pick("Invert");
        d.toolbar(R.id.action_done);
        // toolbar() returns whether the menu handled the action. A second Undo at the bottom of
        // the stack returns false.
        assertTrue(d.toolbar(R.id.action_undo));
        assertEquals(255, d.shown().get(20, 20)[0], 0);
        assertFalse(d.toolbar(R.id.action_undo));
        assertTrue(d.toolbar(R.id.action_redo));
        assertEquals(0, d.shown().get(20, 20)[0], 0);
        // After Redo, the Snackbar names the operation. Its action button opens a details dialog.
        assertEquals("Invert applied!", d.snackbar());
        d.activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        d.settle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void resetRestoresStandardImage() throws Exception {
        AppDriver d = new AppDriver();
        d.load(AppDriver.shapes(true));
        d.pick("Invert");
        d.toolbar(R.id.action_done);
        // Reset goes back to the standard image and drops the loaded picture and the Invert,
        // leaving one entry.
        d.toolbar(R.id.action_reset);
        assertEquals("320 x 240  |  8 bit  |  3 Channels", d.info());
        assertEquals(1, d.<List<?>>field("imageStack").size());
    }

    @Test
    public void saveStackThenLoadStack() throws Exception {
        AppDriver d = new AppDriver();
        // No stack has been saved yet, so Load stack only shows a Toast.
        d.toolbar(R.id.action_load_stack);
        assertEquals("You don't have any Processing Stacks saved yet", ShadowToast.getTextOfLatestToast());
        d.load(AppDriver.shapes(true));
        d.pick("Invert");
        d.toolbar(R.id.action_done);
        // An empty name writes nothing, so the ImageStacks folder stays empty.
        saveStackAs(d, "");
        File dir = new File(Environment.getExternalStorageDirectory(), "ImageProc Demonstrator/ImageStacks");
        assertEquals(0, dir.list().length);
        // The typed name gets the .stack suffix.
        saveStackAs(d, "mine");
        assertTrue(new File(dir, "mine.stack").isFile());
        d.toolbar(R.id.action_reset);
        d.toolbar(R.id.action_load_stack);
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("mine", list.getItems()[0]);
        list.clickOnItem(0);
        d.settle();
        assertEquals("Successfully loaded mine.stack", ShadowToast.getTextOfLatestToast());
        // A loaded stack opens at its first entry, the gray picture, so the pixel is 255. Redo
        // steps on to the stored Invert, which gives 0.
        List<ImageMat> stack = d.field("imageStack");
        assertEquals(2, stack.size());
        assertEquals(ImageMat.TYPE_GRAY, stack.get(0).getType());
        assertEquals(255, d.shown().get(20, 20)[0], 0);
        d.toolbar(R.id.action_redo);
        assertEquals(0, d.shown().get(20, 20)[0], 0);
    }

    /**
     * The save dialog's own view is the EditText for the name. The positive button confirms the
     * save, and the wait lets the write finish.
     */
    private static void saveStackAs(AppDriver d, String name) {
        d.toolbar(R.id.action_save_stack);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
    }

    @Test
    public void loadExampleListsAndLoadsShippedStack() throws Exception {
        AppDriver d = new AppDriver();
        d.toolbar(R.id.action_load_example);
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Labeled objects", list.getItems()[0]);
        list.clickOnItem(0);
        d.settle();
        // The first example stack has three entries and opens at the first. Two Redos reach the
        // top, whose labelled image enables Label Details.
        assertEquals(3, d.<List<?>>field("imageStack").size());
        d.toolbar(R.id.action_redo);
        d.toolbar(R.id.action_redo);
        assertTrue(d.drawerItem("Label Details").isEnabled());
    }

    @Test
    public void holdOriginalButtonShowsOriginalOrPreviousImage() throws Exception {
        AppDriver d = new AppDriver();
        d.load(AppDriver.shapes(true));
        d.pick("Invert");
        View button = d.view(R.id.button_old);
        // touch() dispatches without settling, so each check sees the image at once while the
        // button is held or released.
        AppDriver.touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        // While Invert is still a preview, holding the button shows the loaded picture (255).
        // Releasing it brings back the preview (0).
        assertEquals(255, d.shown().get(20, 20)[0], 0);
        AppDriver.touch(button, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(0, d.shown().get(20, 20)[0], 0);
        d.toolbar(R.id.action_done);
        d.pick("Invert");
        d.toolbar(R.id.action_done);
        AppDriver.touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        // After two committed Inverts, the pixel is back at 255, the value of the loaded picture.
        // The single-Invert step between them holds 0.
        assertEquals(255, d.shown().get(20, 20)[0], 0);
        AppDriver.touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void backOrAnotherOperationWhileEditingAsksToApply() throws Exception {
        AppDriver d = new AppDriver();
        d.load(AppDriver.shapes(true));
        d.pick("Invert");
        // Back during a preview asks whether to apply it. The positive button commits, so the
        // stack reaches two entries.
        d.activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Apply changes? (Invert)", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
        assertEquals(2, d.<List<?>>field("imageStack").size());
        d.pick("Invert");
        d.activity.onBackPressed();
        // The negative button drops the second preview. The stack stays at two, and the committed
        // Invert still shows 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        d.settle();
        assertEquals(2, d.<List<?>>field("imageStack").size());
        assertEquals(0, d.shown().get(20, 20)[0], 0);
        d.pick("Invert");
        // Picking another operation while one is previewed asks the same question. After Apply,
        // the new operation is open and the stack holds three entries.
        d.pick("Smoothing");
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Apply changes? (Invert)", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
        assertEquals("Smoothing", d.activity.getTitle().toString());
        assertEquals(View.VISIBLE, d.view(R.id.container).getVisibility());
        assertEquals(3, d.<List<?>>field("imageStack").size());
    }

    @Test
    public void storagePermissionRunsPendingActionOnceGranted() {
        AppDriver d = new AppDriver(false);
        // Without the permission, Save only records a request for WRITE_EXTERNAL_STORAGE.
        d.view(R.id.action_save_image).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(d.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test grants the permission and delivers the result by hand. The held-back save then
        // runs, and the ImageStacks folder is created as well.
        d.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        d.settle();
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "ImageProc Demonstrator").listFiles(File::isFile).length);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ImageProc Demonstrator/ImageStacks").isDirectory());
    }
}
