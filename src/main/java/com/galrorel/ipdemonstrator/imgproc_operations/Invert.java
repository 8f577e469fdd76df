/*
 * Produces the negative of an image by subtracting each pixel from a constant 255 image of the
 * same size and type. It accepts every listed image type and passes the input's type on unchanged;
 * that type is captured in the constructor.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;

import com.galrorel.ipdemonstrator.Algorithm;
import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

@AlgorithmInfo(name = "Invert",
        icon = "ic_invert_colors_24dp",
        acceptedTypes = {ImageMat.TYPE_COLOR, ImageMat.TYPE_GRAY, ImageMat.TYPE_BINARY, ImageMat.TYPE_COMPLEX, ImageMat.TYPE_UNDEFINED},
        category = "Basic Operations")
public class Invert extends Algorithm {

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    private int cvType = 0;

    private ConfigTitle previewTitle;


    private int type;


    public Invert(Context context, ImageMat image){

        previewTitle = new ConfigTitle(context, "Inverted Image Preview");

        // Kept so that getImageType reports the same type the image arrived with.
        type = image.getType();
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        ConfigOption[] options = {previewTitle};
        return options;
    }

    @Override
    protected ImageMat apply(ImageMat imgIn, ImageMat imgOut, String action) throws CvException{

        Mat img = imgIn.getImage();
        Mat imgOutMat = imgOut.getImage();

        // Copying first gives the output the input's size and type, so the subtraction below can
        // work in place on it.
        img.copyTo(imgOutMat);

        // Up to three channels are set to 255, and the image matches the input's rows, columns and
        // type, as subtract needs.
        Mat whiteImg = new Mat(img.rows(), img.cols(), img.type(), new Scalar(255,255,255));

        // Each pixel becomes 255 minus its value, so an 8-bit 40 turns into 215, and a binary
        // image stays binary with 0 and 255 swapped.
        Core.subtract(whiteImg, imgOutMat, imgOutMat);

        return imgOut;
    }

    @Override
    protected int getImageType() {
        return type;
    }

    @Override
    protected DetailPairList getDetails() {
        return details;
    }

    @Override
    protected String getName() {
        return "Invert";
    }
}
