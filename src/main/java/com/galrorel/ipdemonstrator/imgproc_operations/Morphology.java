/*
 * Applies one of seven morphological operations with a chosen element shape and size, keeping the
 * input image type. The two static arrays map the position picked in each menu to the OpenCV
 * constant, so their order must match the constructor's menu labels. The slider value is used as a
 * radius r: the element is a square of side 2r+1 anchored at its centre.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;

import com.galrorel.ipdemonstrator.Algorithm;
import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigMenuButton;
import com.galrorel.ipdemonstrator.config_tools.ConfigSlider;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;

import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "Morphology",
        icon = "ic_morph",
        acceptedTypes = {ImageMat.TYPE_BINARY, ImageMat.TYPE_GRAY, ImageMat.TYPE_COLOR, ImageMat.TYPE_COMPLEX, ImageMat.TYPE_UNDEFINED},
        category = "Basic Operations")
public class Morphology extends Algorithm {

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    // Reordering this array without the operation menu would run a different operation than the
    // one shown.
    private static final int[] MORPH_OP_TYPE = {Imgproc.MORPH_ERODE, Imgproc.MORPH_DILATE, Imgproc.MORPH_OPEN, Imgproc.MORPH_CLOSE,Imgproc.MORPH_GRADIENT,Imgproc.MORPH_TOPHAT, Imgproc.MORPH_BLACKHAT};

    // Indexed by the element menu: Rectangle, Cross, Ellipse.
    private static final int[] MORPH_ELEMENT_TYPE = {Imgproc.CV_SHAPE_RECT, Imgproc.CV_SHAPE_CROSS, Imgproc.CV_SHAPE_ELLIPSE};

    private ConfigTitle operationTitle;

    private ConfigMenuButton operation;

    private ConfigTitle elementTitle;

    private ConfigMenuButton elementType;

    private ConfigTitle kernelSizeTitle;

    private ConfigSlider radius;

    private int cvType = 0;

    private int imgtype;


    public Morphology(Context c, ImageMat image){

        operationTitle = new ConfigTitle(c, "Operation");

        operation = new ConfigMenuButton(c, new String[]{"Erode", "Dilate", "Opening", "Closing", "Gradient", "Top Hat", "Black Hat"} );

        elementTitle = new ConfigTitle(c, "Element Type");

        elementType = new ConfigMenuButton(c, new String[]{"Rectangle", "Cross", "Ellipse"} );

        kernelSizeTitle = new ConfigTitle(c, "Kernel Size");

        radius = new ConfigSlider(c, 3,1, 21, 2, false);

        imgtype = image.getType();
    }

    @Override
    protected ConfigOption[] getConfigOptions() {

        ConfigOption[] options = {operationTitle, operation, elementTitle, elementType, kernelSizeTitle, radius};

        return options;
    }


    @Override
    protected ImageMat apply(ImageMat imgIn, ImageMat imgOut, String action) throws CvException {

        details.put("Type", operation.getSelectionString());

        details.put("Element", elementType.getSelectionString());

        // The recorded value is the radius r, not the kernel side 2r+1.
        details.put("Kernel Size", String.valueOf(radius.getValue()));

        // With r = 3 the element is 7 by 7 with anchor (3, 3), its centre; r = 1 gives 3 by 3.
        Mat element = Imgproc.getStructuringElement(MORPH_ELEMENT_TYPE[elementType.getIndex()], new Size(2 * radius.getValue() + 1, 2 * radius.getValue() + 1), new Point(radius.getValue(), radius.getValue()));

        // The same element serves the compound operations, such as opening, which is an erosion
        // followed by a dilation.
        Imgproc.morphologyEx(imgIn.getImage(), imgOut.getImage(), MORPH_OP_TYPE[operation.getIndex()], element);

        return imgOut;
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
        return "Morphology";
    }
}
