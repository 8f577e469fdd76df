/*
 * Computes the forward discrete Fourier transform of a gray or binary image. apply zero-pads the
 * image to a size the DFT handles quickly, converts it to float, pairs it with a zero imaginary
 * plane into a two-channel complex image and writes the transform into out. The output is reported
 * as complex, and the only control is a title.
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
import org.opencv.core.Scalar;

@AlgorithmInfo(name = "Transform",
        category = "Fourier",
        acceptedTypes = {ImageMat.TYPE_GRAY, ImageMat.TYPE_BINARY},
        icon = "ic_fourier")
public class FourierTransform extends Algorithm {

    private ConfigTitle previewTitle;

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    public FourierTransform(Context ctx, ImageMat img){
        previewTitle = new ConfigTitle(ctx, "Transformed Image Preview");
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        return new ConfigOption[] {previewTitle};
    }

    @Override
    protected ImageMat apply(ImageMat in, ImageMat out, String trigger) throws CvException {
        Mat src = in.getImage();
        Mat padded;
        // getOptimalDFTSize returns the next size at or above the given one whose factors are only
        // 2, 3 and 5, which keeps the DFT fast. For example, 481 becomes 486.
        int rows = Core.getOptimalDFTSize(src.rows());
        int cols = Core.getOptimalDFTSize(src.cols());

        padded = new Mat();
        // Padding goes only on the bottom and right, so the image stays at the top-left corner; a
        // 481-row image gets 5 zero rows added.
        Core.copyMakeBorder(src, padded, 0, rows - src.rows(), 0, cols - src.cols(), Core.BORDER_CONSTANT, Scalar.all(0));
        // dft needs floating-point input, so the padded image is converted to 32-bit float.
        padded.convertTo(padded, CvType.CV_32F);

        List<Mat> planes = new ArrayList<>();
        planes.add(padded);
        // A zero imaginary part of the same size, since the input is purely real.
        planes.add(Mat.zeros(padded.size(), CvType.CV_32F));
        Mat comp = new Mat();
        // Merging the planes gives a two-channel float image, real part in channel 0 and imaginary
        // part in channel 1.
        Core.merge(planes, comp);

        // The result has the padded size, which is larger than the input whenever padding was
        // added.
        Core.dft(comp, out.getImage());

        return out;
    }

    @Override
    protected DetailPairList getDetails() {
        return details;
    }

    @Override
    protected int getImageType() {
        return ImageMat.TYPE_COMPLEX;
    }

    @Override
    protected String getName() {
        return "Fourier Transform";
    }
}
