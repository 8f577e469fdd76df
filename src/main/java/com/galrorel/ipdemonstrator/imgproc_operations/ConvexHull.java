/*
 * Finds the objects in a binary image, replaces each contour by its convex hull and draws the
 * hulls filled in random colours, marking the output as labeled and passing the hulls to out. The
 * hulls are kept in hullmop between runs, and a later button press draws them again as a filled
 * binary mask, switching the reported type to binary. So the button only has its own effect after
 * a normal run has filled hullmop. The Dark object type inverts the input before contour search
 * and uses a white background in the drawings.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;

import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigButton;
import com.galrorel.ipdemonstrator.config_tools.ConfigMenuButton;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "Convex Hull",
        category = "Algorithms",
        acceptedTypes = ImageMat.TYPE_BINARY,
        icon = "ic_convex_hull")
public class ConvexHull extends LabelOperation {
    DetailPairList details = new DetailPairList("Operation", "placeholder");

    /**
     * Indexed by the mode menu: Outer takes only outermost contours, All takes every contour along
     * with the full nesting tree.
     */
    private static final int[] CONTOUR_TYPE = new int[] {Imgproc.RETR_EXTERNAL, Imgproc.RETR_TREE};

    private ConfigTitle modeTitle;
    private ConfigMenuButton mode;
    private ConfigTitle typeTitle;
    private ConfigMenuButton type;
    private ConfigTitle countTitle;
    private ConfigButton binarize;

    /**
     * Hulls from the last labelling run; null until the first one, and read by the button branch.
     */
    private ArrayList<MatOfPoint> hullmop;

    /**
     * Starts as the input's type and becomes labeled or binary depending on which branch ran last.
     */
    private int imgtype;

    public ConvexHull(Context ctx, ImageMat in){
        modeTitle = new ConfigTitle(ctx, "Contour Mode");
        mode = new ConfigMenuButton(ctx, new String[] {"Outer", "All"});
        typeTitle = new ConfigTitle(ctx, "Object Type:");
        type = new ConfigMenuButton(ctx, new String[]{"Bright", "Dark"});
        countTitle = new ConfigTitle(ctx, "Number of Objects: ");
        binarize = new ConfigButton(ctx, "Binarize");

        imgtype = in.getType();
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        return new ConfigOption[] {
                modeTitle,
                mode,
                typeTitle,
                type,
                countTitle,
                binarize
        };
    }

    @Override
    protected ImageMat apply(ImageMat in, ImageMat out, String trigger) throws CvException {
        details.put("Mode", mode.getOptions()[mode.getIndex()]);
        details.put("Object Type", type.getOptions()[type.getIndex()]);
        details.put("Labeled?", "True");

        // A button press before any labelling run falls through to the normal labelling path.
        if(trigger.equals("BUTTON_PRESS") && hullmop != null){
            // The background takes the object polarity, 255 for dark objects and 0 for bright, and
            // hulls are filled with the opposite value.
            Mat canvas = new Mat(in.size(), CvType.CV_8UC1, Scalar.all(type.getIndex() == 1 ? 255: 0));
            for(int i = 0; i < hullmop.size(); i++){
                Imgproc.drawContours(canvas, hullmop, i, Scalar.all(type.getIndex() == 1 ? 0: 255), Imgproc.FILLED);
            }
            canvas.copyTo(out.getImage());
            canvas.release();
            imgtype = ImageMat.TYPE_BINARY;

            details.put("Labeled?", "False");

            return out;
        }

        // The fixed seed yields the same colour sequence each run, so hull i keeps its colour
        // while the contours stay the same.
        Random rng = new Random(12345L);

        Mat binaryImage;

        binaryImage = new Mat();
        // Working copy, so the inversion below does not alter in's pixels.
        in.getImage().copyTo(binaryImage);

        if(type.getIndex() == 1){
            // Contours are traced around nonzero pixels, so dark objects must be inverted to
            // become nonzero.
            Core.bitwise_not(binaryImage, binaryImage);
        }

        List<MatOfPoint> contours;
        contours = new ArrayList<>();

        Mat hierarchy = new Mat();

        // CHAIN_APPROX_SIMPLE keeps only the end points of straight runs, so an axis-aligned
        // rectangle yields four points.
        Imgproc.findContours(binaryImage, contours, hierarchy, CONTOUR_TYPE[mode.getIndex()], Imgproc.CHAIN_APPROX_SIMPLE);

        // The hierarchy and the working copy are not used further and are released right away.
        hierarchy.release();
        binaryImage.release();

        List<MatOfInt> hull = new ArrayList<>();
        for(int i = 0; i < contours.size(); i++){
            hull.add(new MatOfInt());
        }

        for(int i = 0; i < contours.size(); i++){
            // With a MatOfInt output, convexHull gives indices into the contour's points rather
            // than coordinates.
            Imgproc.convexHull(contours.get(i), hull.get(i));
        }

        List<Point[]> hullList = new ArrayList<>();

        for(int i = 0; i < hull.size(); i++){
            Point[] hullPoints = new Point[hull.get(i).rows()];
            for(int j = 0; j < hull.get(i).rows(); j++){
                // Looks up the hull index in its contour: index 2 means the third point of contour
                // i.
                int index = (int)hull.get(i).get(j, 0)[0];
                hullPoints[j] = new Point(contours.get(i).get(index, 0)[0], contours.get(i).get(index, 0)[1]);
            }

            hullList.add(hullPoints);
        }

        hullmop = new ArrayList<>();

        for(int i = 0; i < hullList.size(); i++){
            MatOfPoint mop = new MatOfPoint();
            mop.fromArray(hullList.get(i));
            hullmop.add(mop);
        }

        // A three-channel canvas, so each hull can get its own colour.
        Mat drawing = new Mat(in.size(), CvType.CV_8UC3, Scalar.all(type.getIndex() == 1 ? 255: 0));

        for(int i = 0; i < contours.size(); i++){
            // Iterates contours.size(), which equals hullmop.size() because one hull is made per
            // contour.
            Imgproc.drawContours(drawing, hullmop, i, new Scalar(rng.nextInt(256), rng.nextInt(256), rng.nextInt(256)), Imgproc.FILLED);
        }

        drawing.copyTo(out.getImage());
        drawing.release();

        out.setObjectTypeDark(type.getIndex() == 1);

        // Hands the hulls to out; only the first argument is given here, the other two are null.
        out.setContours(hullmop, null, null);

        // With five contours found, the title reads "Number of Hulls: 5".
        countTitle.setText("Number of Hulls: " + contours.size());

        details.put("Number of Objects", String.valueOf(contours.size()));

        // After labelling, the output is reported as labeled.
        imgtype = ImageMat.TYPE_LABELED;

        return out;
    }

    @Override
    protected int getImageType() {
        return imgtype;
    }

    @Override
    protected DetailPairList getDetails() {
        return details;
    }

    @Override
    protected String getName() {
        return "Convex Hull";
    }

    /**
     * Selecting a contour has no effect in this operation.
     */
    @Override
    protected void onContourSelected(int selectedContour) {

    }
}
