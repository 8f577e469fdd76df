/*
 * Converts a color, labeled or learned image to grayscale with one OpenCV BGR-to-gray conversion
 * from the source matrix into the buffer matrix, then returns the buffer, which the class reports
 * as a gray image. Its details list is never updated here.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;

import com.galrorel.ipdemonstrator.Algorithm;
import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;

import org.opencv.core.CvException;
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "To Grayscale", category = "Basic Operations",
        acceptedTypes = {ImageMat.TYPE_COLOR, ImageMat.TYPE_LABELED, ImageMat.TYPE_LEARNED},
        icon = "ic_grayscale")
public class ToGrayscale extends Algorithm {

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    private ConfigTitle title;

    public ToGrayscale(Context context, ImageMat sourceImage) {
        title = new ConfigTitle(context, "Grayscale Image Preview");
    }

    @Override
    protected String getName() {
        return "To Grayscale";
    }

    @Override
    protected DetailPairList getDetails() {
        return details;
    }

    @Override
    protected int getImageType() {
        return ImageMat.TYPE_GRAY;
    }

    @Override
    protected ImageMat apply(ImageMat source, ImageMat buffer, String action) throws CvException {
        // OpenCV allocates the destination as a single channel of the source's size and depth, so
        // the buffer needs no preparation; its type tag and contours are left as they were.
        Imgproc.cvtColor(source.getImage(), buffer.getImage(), Imgproc.COLOR_BGR2GRAY);

        return buffer;
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        return new ConfigOption[]{title};
    }
}
