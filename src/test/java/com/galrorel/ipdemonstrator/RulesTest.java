/*
 * Checks, under Robolectric with the OpenCV natives loaded before each test, what the image jobs
 * build on: DetailPairList's update/append/remove rules, contour feature values, Java
 * serialisation of an ImageMat, Bitmap/Mat conversions, and two UI flows driven through AppDriver.
 * rectangle() builds the binary ImageMat with one contour and one label that the feature and
 * serialisation tests share. The UI tests pick a tool by name, act on its views, call settle() and
 * then read the shown Mat, snackbar text or info line.
 */
package com.galrorel.ipdemonstrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the jobs rest on: detail lists, contour features, stack files, image conversions, the
 * label filter's conditions and an operation that can't apply.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void loadOpenCV() {
        // The true/false result of initDebug is not checked here.
        OpenCVLoader.initDebug();
    }

    @Test
    public void detailPairListPutUpdatesOrAppendsAndRemoveDropsAll() {
        DetailPairList list = new DetailPairList("Operation", "placeholder");
        // put returns the list, so calls chain; an existing key ("Operation" at index 0) gets its
        // description replaced in place, while a new key ("Radius") is appended, giving 2 entries.
        list.put("Radius", "3").put("Operation", "Smoothing");
        assertEquals(2, list.getAttributes().size());
        assertEquals("Smoothing", list.getAttributes().get(0).getDescription());
        // Adding straight to the backing list skips put's update rule, leaving two "Radius"
        // entries; remove must drop both and return true, so 1 entry is left.
        list.getAttributes().add(list.new DetailPair("Radius", "5"));
        assertTrue(list.remove("Radius"));
        assertEquals(1, list.getAttributes().size());
        assertFalse(list.remove("Sigma"));
    }

    /** A binary image with a 41 x 21 rectangle whose contour details have been computed. */
    private static ImageMat rectangle() {
        // 60 rows by 80 columns, all black.
        Mat m = new Mat(60, 80, CvType.CV_8UC1, Scalar.all(0));
        // Thickness -1 fills the rectangle, and both corners are inclusive: 50-10+1 = 41 wide,
        // 30-10+1 = 21 tall.
        Imgproc.rectangle(m, new Point(10, 10), new Point(50, 30), Scalar.all(255), -1);
        List<MatOfPoint> contours = new ArrayList<>();
        // Contour search runs on a copy, so the Mat handed to ImageMat is the drawn one;
        // CHAIN_APPROX_SIMPLE keeps just the four corners.
        Imgproc.findContours(m.clone(), contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        ImageMat image = new ImageMat(m);
        image.setType(ImageMat.TYPE_BINARY);
        image.setContours(contours, null, null);
        image.setContourLabels(Arrays.asList(2));
        return image;
    }

    @Test
    public void contourDetailsOfKnownRectangle() throws Exception {
        double[] d = rectangle().getContourDetailsValues().get(0);
        // Centroid: x = (10+50)/2 = 30, y = (10+30)/2 = 20.
        assertEquals(30, d[0], 1e-9);
        assertEquals(20, d[1], 1e-9);
        // Area comes from the corner polygon, 40 x 20 = 800, not the 41 x 21 = 861 lit pixels.
        assertEquals(800, d[2], 1e-9);
        // The two side lengths may come in either order, so only their max and min are checked.
        assertEquals(41, Math.max(d[3], d[4]), 1e-9);
        assertEquals(21, Math.min(d[3], d[4]), 1e-9);
        assertEquals(41.0 / 21, d[5], 1e-9);
        // Perimeter of the corner polygon is 2 x (40+20) = 120, so compactness is 4π·800/120²; the
        // column is found by its name in ALL_FEATURES.
        assertEquals(4 * Math.PI * 800 / (120 * 120), d[Arrays.asList(ImageMat.ALL_FEATURES).indexOf("Compactness")], 1e-9);
    }

    @Test
    public void copyTakenWhileDetailsAreComputedHoldsAllOfThem() {
        Mat m = new Mat(300, 300, CvType.CV_8UC1, Scalar.all(0));
        // 3x3 squares every 6 pixels from 2 to 296 give 50 per axis, 2500 in all, each apart from
        // the others and so its own external contour.
        for (int y = 2; y < 300; y += 6)
            for (int x = 2; x < 300; x += 6)
                Imgproc.rectangle(m, new Point(x, y), new Point(x + 2, y + 2), Scalar.all(255), -1);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(m, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        ImageMat image = new ImageMat(m);
        image.setContours(contours, null, null);
        // The copy is made right after setContours; it must still carry a value row and a string
        // for every one of the 2500 contours.
        ImageMat copy = new ImageMat(image);
        assertEquals(2500, copy.getContourDetailsValues().size());
        assertEquals(2500, copy.getContourDetailsStrings().size());
    }

    @Test
    public void imageMatSurvivesStackFileRoundTrip() throws Exception {
        ImageMat image = rectangle();
        image.setLastApplied(new DetailPairList("Operation", "Threshold"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it before the bytes are read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(image);
        }
        ImageMat back = (ImageMat) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(ImageMat.TYPE_BINARY, back.getType());
        assertEquals("Threshold", back.getLastApplied().getAttributes().get(0).getDescription());
        assertArrayEquals(image.getContours().get(0).toArray(), back.getContours().get(0).toArray());
        // Delta 0: the feature values must come back exactly.
        assertArrayEquals(image.getContourDetailsValues().get(0), back.getContourDetailsValues().get(0), 0);
        assertEquals(Arrays.asList(2), back.getContourLabels());
        assertEquals(CvType.CV_8UC1, back.getImage().type());
        Mat diff = new Mat();
        // A zero count of differing pixels means the image is bit-identical after the round trip.
        Core.absdiff(image.getImage(), back.getImage(), diff);
        assertEquals(0, Core.countNonZero(diff));
    }

    @Test
    public void conversionsKeepTypeChannelsAndBitDepth() {
        Bitmap gray = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // Equal R, G and B in every pixel make the conversion give one channel.
        gray.eraseColor(0xFF808080);
        assertEquals(CvType.CV_8UC1, OpencvConversions.convertBitMapToMat(gray).type());
        // A single non-gray pixel is enough to switch the result to three channels.
        gray.setPixel(1, 1, 0xFF102030);
        Mat colour = OpencvConversions.convertBitMapToMat(gray);
        assertEquals(CvType.CV_8UC3, colour.type());
        // 0x10, 0x20, 0x30 come back as 16, 32, 48, so the colour Mat is in R, G, B order.
        assertArrayEquals(new double[]{16, 32, 48}, colour.get(1, 1), 0);
        assertFalse(OpencvConversions.isMatGrayscale(colour));
        // Bit depth follows the element depth alone, whatever the channel count.
        assertEquals(8, OpencvConversions.getMatBitDepth(colour));
        assertEquals(16, OpencvConversions.getMatBitDepth(new Mat(1, 1, CvType.CV_16SC1)));
        assertEquals(32, OpencvConversions.getMatBitDepth(new Mat(1, 1, CvType.CV_32FC2)));
        // A two-channel float Mat holding 100+0i at (0,0) and zero elsewhere; the bitmap shows the
        // largest magnitude as white and zero as opaque black.
        Mat complex = new Mat(8, 8, CvType.CV_32FC2, new Scalar(0, 0));
        complex.put(0, 0, 100, 0);
        Bitmap magnitude = OpencvConversions.convertMatToBitMap(complex);
        assertEquals(0xFFFFFFFF, magnitude.getPixel(0, 0));
        assertEquals(0xFF000000, magnitude.getPixel(1, 0));
    }

    @Test
    public void labelFilterLessThanKeepsSmallObjectsAndDeletingConditionKeepsAll() throws Exception {
        AppDriver d = AppDriver.labelled(AppDriver.shapes(true));
        d.pick("Label Filter");
        ViewGroup row = d.addCondition(1, "500");
        ViewGroup rows = (ViewGroup) row.getParent();
        // Mat.get takes row then column: the pixel at row 130 stays lit, the one at row 100 is
        // cleared by the condition.
        assertTrue(d.shown().get(130, 170)[0] > 0);
        assertEquals(0, d.shown().get(100, 60)[0], 0);
        // The fourth child of the condition row removes it; afterwards the row list must be empty.
        row.getChildAt(3).performClick();
        d.settle();
        assertEquals(0, rows.getChildCount());
        d.toolbar(R.id.action_done);
        // With no condition left, Done keeps all 4 contours.
        assertEquals(4, d.<ImageMat>field("currentMat").getContours().size());
    }

    @Test
    public void otsuOnColourImageFailsWithSnackbar() {
        AppDriver d = new AppDriver();
        d.pick("Threshold");
        // The fifth option, the Otsu one by the test's name, is expected to fail on a
        // three-channel image.
        d.options().get(4).performClick();
        d.settle();
        assertEquals("Threshold couldn't be applied!", d.snackbar());
        assertEquals(View.GONE, d.view(R.id.container).getVisibility());
        // The info line still reads 8 bit, 3 channels, so the failed operation left the current
        // image as it was.
        assertEquals("320 x 240  |  8 bit  |  3 Channels", d.info());
    }
}
