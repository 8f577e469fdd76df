package com.galrorel.ipdemonstrator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Drives MainActivity as a user does: drawer items, toolbar items, floating buttons, image files.
 */
class AppDriver {

    final MainActivity activity;

    AppDriver(boolean storageGranted) {
        if (storageGranted)
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    AppDriver() {
        this(true);
    }

    /** Lets the background work run out and the main looper (animations, delays) go on 1.5 s. */
    void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            for (int i = 0; i < 30; i++) {
                do {
                    Thread.sleep(5);
                    shadowOf(Looper.getMainLooper()).idle();
                } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String info() {
        return ((TextView) view(R.id.imageInfo)).getText().toString();
    }

    MenuItem drawerItem(String title) {
        Menu menu = ((NavigationView) view(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            Menu sub = menu.getItem(i).getSubMenu();
            for (int j = 0; sub != null && j < sub.size(); j++)
                if (sub.getItem(j).getTitle().toString().equals(title))
                    return sub.getItem(j);
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** Picks an operation in the drawer; its config options appear. */
    void pick(String title) {
        ((MenuBuilder) ((NavigationView) view(R.id.nav_view)).getMenu()).performItemAction(drawerItem(title), 0);
        settle();
    }

    /** Selects a toolbar menu item (Done, Clear, Undo, Redo, Save/Load stack, ...). */
    boolean toolbar(int id) {
        boolean handled = ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
        return handled;
    }

    /** The views of the current operation's config options, in order. */
    List<View> options() {
        ViewGroup inner = (ViewGroup) ((ViewGroup) view(R.id.configViews)).getChildAt(0);
        List<View> views = new ArrayList<>();
        for (int i = 0; inner != null && i < inner.getChildCount(); i++)
            views.add(inner.getChildAt(i));
        return views;
    }

    /** The text of the Snackbar on screen, or null. */
    String snackbar() {
        TextView t = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /** Taps the slider at a fraction (0..1) of its track, as a finger does. */
    void slideTo(View bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        settle();
    }

    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the main image at a pixel of the image. */
    void tapImage(double x, double y) {
        ImageView v = view(R.id.main_imageView);
        Mat shown = shown();
        float[] p = {(float) (x + 0.5) * v.getDrawable().getIntrinsicWidth() / shown.cols(),
                (float) (y + 0.5) * v.getDrawable().getIntrinsicHeight() / shown.rows()};
        v.getImageMatrix().mapPoints(p);
        touch(v, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(v, MotionEvent.ACTION_UP, p[0], p[1]);
        settle();
    }

    /** Loads a picture through the "new" floating button and the picker's result. */
    void load(Mat picture) throws Exception {
        File file = File.createTempFile("picked", ".png");
        file.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(picture.cols(), picture.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(picture, bitmap);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view(R.id.action_new_image).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    /** A private field of the activity, such as "currentMat" or "imageStack". */
    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(activity);
    }

    /** The image on screen, as the app converts it. */
    Mat shown() {
        return OpencvConversions.convertBitMapToMat(((BitmapDrawable)
                ((ImageView) view(R.id.main_imageView)).getDrawable()).getBitmap());
    }

    /** Loads the picture, thresholds it and labels its objects, each committed with Done. */
    static AppDriver labelled(Mat picture) throws Exception {
        AppDriver d = new AppDriver();
        d.load(picture);
        for (String operation : new String[]{"Threshold", "Labeling"}) {
            d.pick(operation);
            d.toolbar(R.id.action_done);
        }
        return d;
    }

    /** Adds a Label Filter condition: feature Area, comparison (0: >=, 1: <) and value. */
    ViewGroup addCondition(int comparison, String value) {
        ViewGroup filter = (ViewGroup) options().get(1);
        filter.getChildAt(1).performClick();
        settle();
        ViewGroup rows = (ViewGroup) ((ViewGroup) filter.getChildAt(0)).getChildAt(0);
        ViewGroup row = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
        ((Spinner) row.getChildAt(1)).setSelection(comparison);
        EditText field = (EditText) row.getChildAt(2);
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        return row;
    }

    /** Objects on a 200 x 150 ground: two rectangles and two discs of different sizes. */
    static Mat shapes(boolean lightOnDark) {
        Mat m = new Mat(150, 200, CvType.CV_8UC1, Scalar.all(0));
        Imgproc.rectangle(m, new Point(10, 10), new Point(49, 29), Scalar.all(255), -1);
        Imgproc.rectangle(m, new Point(120, 20), new Point(129, 109), Scalar.all(255), -1);
        Imgproc.circle(m, new Point(60, 100), 25, Scalar.all(255), -1);
        Imgproc.circle(m, new Point(170, 130), 8, Scalar.all(255), -1);
        if (!lightOnDark)
            Core.bitwise_not(m, m);
        return m;
    }
}
