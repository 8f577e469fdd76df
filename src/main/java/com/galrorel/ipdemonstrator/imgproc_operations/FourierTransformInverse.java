/*
 * Turns a complex, two-channel frequency image back into a grayscale image that can be viewed.
 * apply runs the inverse DFT into the output, splits the result into planes and scales the first
 * plane to 8 bits, so getImageType reports gray.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;

import com.galrorel.ipdemonstrator.Algorithm;
import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

@AlgorithmInfo(name = "Back Transform",
        icon = "ic_fourier_inv",
        acceptedTypes = ImageMat.TYPE_COMPLEX,
        category = "Fourier")

public class FourierTransformInverse extends Algorithm {

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    private ConfigTitle previewTitle;

    private List<Mat> planes;

    private int cvType;

    public FourierTransformInverse(Context c, ImageMat image){

        previewTitle = new ConfigTitle(c, "Back-Transformed Image Preview");

        planes = new ArrayList<>();


    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        ConfigOption[] options = {previewTitle};

        return options;
    }

    @Override
    protected ImageMat apply(ImageMat imgIn, ImageMat imgOut, String action) throws CvException{

        // The inverse transform is not scaled here, so values can lie far outside 0..255; the
        // normalize step below absorbs that.
        Core.idft(imgIn.getImage(), imgOut.getImage());

        Core.split(imgOut.getImage(), planes);

        // Only plane 0, the real part, is kept, and NORM_MINMAX maps its minimum to 0 and its
        // maximum to 255. For example, a range of -50..950 maps 450 to about 128, written as
        // CV_8UC1 over the output.
        Core.normalize(planes.get(0), imgOut.getImage(), 0, 255, Core.NORM_MINMAX, CvType.CV_8UC1);


        return imgOut;
    }

    @Override
    protected int getImageType() {
        return ImageMat.TYPE_GRAY;
    }

    @Override
    protected DetailPairList getDetails() {
        return details;
    }

    @Override
    protected String getName() {
        return "Inverse Fourier Transform";
    }
}
