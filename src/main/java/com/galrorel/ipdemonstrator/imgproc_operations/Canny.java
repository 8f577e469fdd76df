/*
 * Runs Canny edge detection on colour, gray or binary input, with the Sobel aperture and the two
 * hysteresis thresholds taken from sliders. apply reads the current slider values on each run,
 * writes the edge map into out and then records the values in details; the output is always
 * reported as binary.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;

import com.galrorel.ipdemonstrator.Algorithm;
import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigSlider;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;

import org.opencv.core.CvException;
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "Canny",
        category = "Algorithms",
        acceptedTypes = {ImageMat.TYPE_COLOR, ImageMat.TYPE_GRAY, ImageMat.TYPE_BINARY},
        icon = "ic_canny")
public class Canny extends Algorithm {

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    private ConfigTitle sobelTitle;
    private ConfigSlider sobelSlider;
    private ConfigTitle lowerTitle;
    private ConfigSlider lowerSlider;
    private ConfigTitle upperTitle;
    private ConfigSlider upperSlider;

    public Canny(Context ctx, ImageMat img){
        sobelTitle = new ConfigTitle(ctx, "Sobel Radius");
        // Canny accepts only apertures of 3, 5 or 7 for its Sobel step.
        sobelSlider = new ConfigSlider(ctx, 3, 3, 7, 3, false);
        lowerTitle = new ConfigTitle(ctx, "Lower Threshold");
        lowerSlider = new ConfigSlider(ctx, 128, 0, 500, 2, false);
        upperTitle = new ConfigTitle(ctx, "Upper Threshold");
        upperSlider = new ConfigSlider(ctx, 200, 0, 500, 2, false);
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        return new ConfigOption[] {sobelTitle, sobelSlider, lowerTitle, lowerSlider, upperTitle, upperSlider};
    }

    @Override
    protected ImageMat apply(ImageMat in, ImageMat out, String trigger) throws CvException {
        // The final true selects the L2 norm for gradient magnitude rather than the sum of
        // absolute values. Gradients above the upper threshold are strong edges, those between the
        // two are kept only when linked to a strong edge, and those below the lower are dropped;
        // if lower exceeds upper, OpenCV swaps them.
        Imgproc.Canny(in.getImage(), out.getImage(), lowerSlider.getValue(), upperSlider.getValue(), sobelSlider.getValue(), true);

        // Written after the call, so a CvException from Canny leaves the previous run's values in
        // details.
        details.put("Sobel Radius", String.valueOf(sobelSlider.getValue()));
        details.put("Lower Threshold", String.valueOf(lowerSlider.getValue()));
        details.put("Upper Threshold", String.valueOf(upperSlider.getValue()));

        return out;
    }

    @Override
    protected DetailPairList getDetails() {
        return details;
    }

    @Override
    protected int getImageType() {
        return ImageMat.TYPE_BINARY;
    }

    @Override
    protected String getName() {
        return "Canny";
    }

}
