/*
 * Each test starts MainActivity through AppDriver, most often with a synthetic picture loaded. It
 * picks one drawer operation and sets its option views, reached by index in options(). It then
 * commits with Done and checks the info line, shown pixels, Toasts, dialogs or fields of the
 * current ImageMat. Mat.get takes row then column, so pixel reads are (y, x), while tapImage takes
 * (x, y). For example, get(100, 60) is the centre of the large disc of shapes(true), whose centre
 * point is (60, 100). The helpers binary, labelled and classesLabelled build shared starting
 * states.
 */
package com.galrorel.ipdemonstrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Each drawer operation picked, set through its options and committed with Done.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {

    /** Pictures are made before the activity loads OpenCV. */
    @Before
    public void loadOpenCV() {
        // The native OpenCV library must be loaded before any Mat constructor runs in ramp, shapes
        // or discsAndBars.
        OpenCVLoader.initDebug();
    }

    /** A horizontal ramp: each pixel's gray value is its x. */
    private static Mat ramp() {
        // There are 256 columns, so each row holds every 8-bit value once. The cast wraps 128 to
        // 255 to negative Java bytes, but the stored bits still read back as 128 to 255.
        Mat m = new Mat(50, 256, CvType.CV_8UC1);
        byte[] row = new byte[256];
        for (int x = 0; x < 256; x++)
            row[x] = (byte) x;
        for (int y = 0; y < 50; y++)
            m.put(y, 0, row);
        return m;
    }

    /**
     * Thresholds the shapes at the default setting and commits it, giving a binary image with four
     * objects.
     */
    private static AppDriver binary() throws Exception {
        AppDriver d = new AppDriver();
        d.load(AppDriver.shapes(true));
        d.pick("Threshold");
        d.toolbar(R.id.action_done);
        return d;
    }

    private static AppDriver labelled() throws Exception {
        return AppDriver.labelled(AppDriver.shapes(true));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void toGrayscale() {
        AppDriver d = new AppDriver();
        d.pick("To Grayscale");
        d.toolbar(R.id.action_done);
        assertEquals("320 x 240  |  8 bit  |  1 Channel", d.info());
        assertTrue(d.drawerItem("Adaptive Threshold").isEnabled());
    }

    @Test
    public void thresholdSliderAndOtsu() throws Exception {
        AppDriver d = new AppDriver();
        d.load(ramp());
        d.pick("Threshold");
        // At the default setting, the pixel whose value is 120 is black.
        assertEquals(0, d.shown().get(0, 120)[0], 0);
        List<View> options = d.options();
        d.slideTo(options.get(1), 0.4f);
        // After the slider moves to 0.4, 120 is white and 100 is black, so the cut now lies
        // between 100 and 120.
        assertEquals(255, d.shown().get(0, 120)[0], 0);
        assertEquals(0, d.shown().get(0, 100)[0], 0);
        ((Button) options.get(4)).performClick();
        d.settle();
        // A ramp's histogram is flat, so Otsu's split falls near the middle of the range, 127,
        // with a tolerance of one step.
        assertEquals(127, ((SeekBar) options.get(1)).getProgress(), 1);
        d.toolbar(R.id.action_done);
        assertEquals("256 x 50  |  Binary  |  1 Channel", d.info());
    }

    @Test
    public void detailsContrastAndBrightness() throws Exception {
        AppDriver d = new AppDriver();
        d.load(ramp());
        d.pick("Details");
        d.slideTo(d.options().get(1), 0.4f);
        // The contrast slider at 0.4 takes the ramp's value 50 to about 100. The brightness slider
        // at 0.6 then lifts that same pixel to about 151.
        assertEquals(100, d.shown().get(0, 50)[0], 4);
        d.slideTo(d.options().get(3), 0.6f);
        d.toolbar(R.id.action_done);
        assertEquals(151, d.shown().get(0, 50)[0], 4);
    }

    @Test
    public void smoothingMean() throws Exception {
        AppDriver d = new AppDriver();
        d.load(AppDriver.shapes(true));
        d.pick("Smoothing");
        ((Spinner) d.options().get(1)).setSelection(1);
        d.settle();
        // Choosing the second smoothing type hides the option view at index 5.
        assertEquals(View.GONE, d.options().get(5).getVisibility());
        d.toolbar(R.id.action_done);
        // At the rectangle's corner (10, 10), a window centred there covers about one quarter
        // white. The mean lands between the black and white bounds tested.
        double corner = d.shown().get(10, 10)[0];
        assertTrue(corner > 50 && corner < 200);
    }

    @Test
    public void edgeDetectionLaplace() throws Exception {
        AppDriver d = new AppDriver();
        d.load(AppDriver.shapes(true));
        d.pick("Edge Detection");
        ((Spinner) d.options().get(1)).setSelection(2);
        d.settle();
        d.toolbar(R.id.action_done);
        Mat shown = d.shown();
        // The flat inside of the large disc has no second derivative, so it is black. Row 75 is
        // the disc's top edge, 100 - 25, which turns white.
        assertEquals(0, shown.get(100, 60)[0], 0);
        assertEquals(255, shown.get(75, 58)[0], 0);
    }

    @Test
    public void morphologyErodeRemovesSmallDisc() throws Exception {
        AppDriver d = new AppDriver();
        d.load(AppDriver.shapes(true));
        d.pick("Morphology");
        ((Spinner) d.options().get(3)).setSelection(2);
        d.slideTo(d.options().get(5), 0.45f);
        d.toolbar(R.id.action_done);
        Mat shown = d.shown();
        // After the erosion, the disc of radius 8 at (170, 130) is gone, while the centre of the
        // radius-25 disc stays white.
        assertEquals(0, shown.get(130, 170)[0], 0);
        assertEquals(255, shown.get(100, 60)[0], 0);
    }

    @Test
    public void adaptiveThreshold() throws Exception {
        AppDriver d = new AppDriver();
        d.load(AppDriver.shapes(true));
        d.pick("Adaptive Threshold");
        ((Spinner) d.options().get(1)).setSelection(1);
        d.slideTo(d.options().get(3), 1f);
        d.toolbar(R.id.action_done);
        assertEquals("200 x 150  |  Binary  |  1 Channel", d.info());
    }

    @Test
    public void convexHullCountsAndBinarizes() throws Exception {
        AppDriver d = binary();
        d.pick("Convex Hull");
        // Each of the four shapes gives one hull.
        assertEquals("Number of Hulls: 4", text(d.options().get(4)));
        ((Button) d.options().get(5)).performClick();
        d.settle();
        d.toolbar(R.id.action_done);
        assertEquals("200 x 150  |  Binary  |  1 Channel", d.info());
        assertEquals(255, d.shown().get(100, 60)[0], 0);
    }

    @Test
    public void canny() throws Exception {
        AppDriver d = new AppDriver();
        d.load(AppDriver.shapes(true));
        d.pick("Canny");
        d.slideTo(d.options().get(1), 1f);
        d.toolbar(R.id.action_done);
        Mat shown = d.shown();
        assertEquals(0, shown.get(100, 60)[0], 0);
        // The left edge of the first rectangle is at x = 10. The marked edge pixel may fall on
        // column 9 or 10, so the larger of the two is checked.
        assertEquals(255, Math.max(shown.get(20, 9)[0], shown.get(20, 10)[0]), 0);
        assertEquals("200 x 150  |  Binary  |  1 Channel", d.info());
    }

    @Test
    public void fourierTransformAndBack() throws Exception {
        AppDriver d = new AppDriver();
        d.load(AppDriver.shapes(true));
        d.pick("Transform");
        d.toolbar(R.id.action_done);
        // The forward transform gives a complex result: 32 bit, two channels.
        assertEquals("200 x 150  |  32 bit  |  2 Channels (Complex)", d.info());
        d.pick("Back Transform");
        d.toolbar(R.id.action_done);
        assertEquals("200 x 150  |  8 bit  |  1 Channel", d.info());
        Mat shown = d.shown();
        // After the back transform, bounds rather than exact values are checked: bright inside the
        // disc and dark in the background at row 5.
        assertTrue(shown.get(100, 60)[0] > 200);
        assertTrue(shown.get(5, 100)[0] < 50);
    }

    @Test
    public void labelingCountsObjects() throws Exception {
        AppDriver d = binary();
        d.pick("Labeling");
        assertEquals("Number of Objects: 4", text(d.options().get(2)));
        d.toolbar(R.id.action_done);
        // Done stores one contour per object in the current ImageMat and enables Label Details.
        assertEquals(4, d.<ImageMat>field("currentMat").getContours().size());
        assertTrue(d.drawerItem("Label Details").isEnabled());
    }

    @Test
    public void labelDetailsTableFeaturesAndTaps() throws Exception {
        AppDriver d = labelled();
        d.pick("Label Details");
        assertEquals("Label Details", d.activity.getTitle().toString());
        // The table area holds a header row and a TableLayout with one row per object, so four
        // rows for four shapes.
        ViewGroup cage = (ViewGroup) ((ViewGroup) d.options().get(2)).getChildAt(0);
        TableRow header = (TableRow) cage.getChildAt(0);
        TableLayout table = (TableLayout) ((ViewGroup) cage.getChildAt(1)).getChildAt(0);
        assertEquals(12, header.getChildCount());
        assertEquals(4, table.getChildCount());
        d.options().get(0).performClick();
        d.settle();
        AlertDialog features = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = features.getListView();
        // Each click toggles one entry of the features dialog. Four toggles take the header from
        // 12 columns to 8.
        for (int i : new int[]{0, 1, 3, 4})
            list.performItemClick(list.getChildAt(i), i, i);
        features.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
        header = (TableRow) cage.getChildAt(0);
        assertEquals(8, header.getChildCount());
        assertEquals("Area", text(header.getChildAt(1)));
        // Tapping the large disc highlights its row with the colour searched for below. The disc's
        // area is about π · 25² ≈ 1963, above the 1800 asserted.
        d.tapImage(60, 100);
        int tapped = -1;
        for (int i = 0; i < table.getChildCount(); i++)
            if (((android.graphics.drawable.ColorDrawable) table.getChildAt(i).getBackground()).getColor() == 0xFF00AF9E)
                tapped = i;
        assertTrue(Double.parseDouble(text(((TableRow) table.getChildAt(tapped)).getChildAt(1))) > 1800);
        table.getChildAt(tapped).performClick();
        d.settle();
        // Clicking that row turns the disc's top-edge pixel, row 75, white.
        assertEquals(255, d.shown().get(75, 60)[0], 0);
    }

    @Test
    public void objectOperationsOnImageWithoutObjects() throws Exception {
        // The all-black picture gives zero objects. The steps below run each object operation on
        // that empty set and check that the activity is still on Apply SVM at the end.
        AppDriver d = AppDriver.labelled(new Mat(60, 80, CvType.CV_8UC1, Scalar.all(0)));
        d.pick("Label Details");
        d.options().get(0).performClick();
        d.settle();
        AlertDialog features = ShadowAlertDialog.getLatestAlertDialog();
        features.getListView().performItemClick(features.getListView().getChildAt(0), 0, 0);
        features.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
        d.toolbar(R.id.action_clear);
        d.pick("Label Classes");
        d.tapImage(40, 30);
        d.toolbar(R.id.action_done);
        d.pick("Apply SVM");
        ((Button) d.options().get(3)).performClick();
        d.settle();
        assertEquals("Apply SVM", d.activity.getTitle().toString());
    }

    @Test
    public void labelFilterRemovesObjectsFailingCondition() throws Exception {
        AppDriver d = labelled();
        d.pick("Label Filter");
        // Condition 0 is Area >= 500. The small disc, about π · 8² ≈ 201, fails it, while the
        // rectangles (800 and 900) and the large disc (about 1963) pass. Three objects remain, and
        // the small disc's centre turns black.
        d.addCondition(0, "500");
        d.toolbar(R.id.action_done);
        assertEquals(3, d.<ImageMat>field("currentMat").getContours().size());
        assertEquals(0, d.shown().get(130, 170)[0], 0);
    }

    @Test
    public void toBinaryFromLabels() throws Exception {
        AppDriver d = labelled();
        d.pick("To Binary");
        d.toolbar(R.id.action_done);
        assertEquals("200 x 150  |  Binary  |  1 Channel", d.info());
        // To Binary makes every object white again, including the small disc, and drops the
        // contours.
        assertEquals(255, d.shown().get(130, 170)[0], 0);
        assertFalse(d.<ImageMat>field("currentMat").hasContours());
    }

    /** Ten objects: five small discs and five long bars. */
    private static Mat discsAndBars() {
        Mat m = new Mat(120, 250, CvType.CV_8UC1, Scalar.all(0));
        for (int i = 0; i < 5; i++) {
            // The discs have radii 6 to 10 and centres at y = 20. The bars span x from 10 + 50i to
            // 40 + 50i and y from 60 to 70 + 8i, so the point (25 + 50i, 63) always lies inside a
            // bar.
            Imgproc.circle(m, new Point(20 + 50 * i, 20), 6 + i, Scalar.all(255), -1);
            Imgproc.rectangle(m, new Point(10 + 50 * i, 60), new Point(40 + 50 * i, 70 + 8 * i), Scalar.all(255), -1);
        }
        return m;
    }

    private static AppDriver classesLabelled() throws Exception {
        AppDriver d = AppDriver.labelled(discsAndBars());
        d.pick("Label Classes");
        for (int i = 0; i < 5; i++)
            d.tapImage(20 + 50 * i, 20);
        ((Button) d.options().get(2)).performClick();
        d.settle();
        for (int i = 0; i < 5; i++)
            d.tapImage(25 + 50 * i, 63);
        return d;
    }

    @Test
    public void labelClassesAssignsTappedObjects() throws Exception {
        AppDriver d = classesLabelled();
        assertEquals("Class 2", ((Spinner) d.options().get(1)).getSelectedItem());
        d.toolbar(R.id.action_done);
        ImageMat labels = d.field("currentMat");
        assertEquals(ImageMat.TYPE_LEARNED, labels.getType());
        // Class numbers 1 and 2 are each held by five of the ten objects.
        assertEquals(5, labels.getContourLabels().stream().filter(l -> l == 1).count());
        assertEquals(5, labels.getContourLabels().stream().filter(l -> l == 2).count());
        assertTrue(d.drawerItem("Teach SVM").isEnabled());
    }

    /**
     * Toggles the given entries of the features dialog, then confirms it.
     */
    private static void chooseFeatures(AppDriver d, int... features) {
        d.options().get(1).performClick();
        d.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int f : features)
            dialog.getListView().performItemClick(dialog.getListView().getChildAt(f), f, f);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
    }

    @Test
    public void teachSvmThenApplySvm() throws Exception {
        AppDriver d = classesLabelled();
        // The colours of the two classes are sampled from the preview before Done, so they can be
        // compared with Apply SVM's output later.
        double[] class1 = d.shown().get(20, 20), class2 = d.shown().get(63, 25);
        d.toolbar(R.id.action_done);
        d.pick("Teach SVM");
        chooseFeatures(d, 2);
        // With only feature 2 checked, the Toast reports too few features. The next call adds
        // feature 5, giving two.
        assertEquals("Error: Less then 2 features selected", ShadowToast.getTextOfLatestToast());
        chooseFeatures(d, 5);
        assertEquals(500, d.shown().cols());
        Button apply = (Button) d.options().get(3);
        assertEquals(View.VISIBLE, apply.getVisibility());
        apply.performClick();
        d.settle();
        assertEquals("Save SVM", apply.getText().toString());
        // The first press turns the button into Save SVM. The second press saves the model under a
        // name starting with svm_.
        apply.performClick();
        d.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved as\"svm_"));
        d.toolbar(R.id.action_clear);

        d.pick("Apply SVM");
        Spinner svms = (Spinner) d.options().get(1);
        assertTrue(svms.getSelectedItem().toString().startsWith("svm_"));
        // The info text names the two features picked during training.
        assertEquals("Feature 1: Area\tFeature 2: Aspect Ratio", text(d.options().get(2)));
        ((Button) d.options().get(3)).performClick();
        d.settle();
        Mat shown = d.shown();
        for (int i = 0; i < 5; i++) {
            // Every disc must get the first class's colour and every bar the second's, which shows
            // the saved model separates the two shapes.
            assertArrayEquals(class1, shown.get(20, 20 + 50 * i), 0);
            assertArrayEquals(class2, shown.get(63, 25 + 50 * i), 0);
        }
        d.toolbar(R.id.action_done);
        // After Done, the result is a labelled image rather than a learned one.
        assertEquals(ImageMat.TYPE_LABELED, d.<ImageMat>field("currentMat").getType());
    }
}
