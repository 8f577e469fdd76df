/*
 * Binarizes a gray or binary image with a threshold worked out per pixel from its neighbourhood,
 * weighted either by a Gaussian or by a plain mean. The constructor builds the controls,
 * getConfigOptions hands them out in display order, and apply reads the menu and slider on every
 * run, writes into out and records what it used in details. The reported output type is always
 * binary.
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
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "Adaptive Threshold",
        category = "Algorithms",
        acceptedTypes = {ImageMat.TYPE_BINARY, ImageMat.TYPE_GRAY},
        icon = "ic_adaptive_thresh_24dp")
public class AdaptiveBinarization extends Algorithm {
    // One list kept for the object's life; each run overwrites its Type and Neighbourhood Size
    // entries and getDetails returns the same instance.
    DetailPairList details = new DetailPairList("Operation", "placeholder");

    private ConfigTitle typeTitle;
    private ConfigMenuButton type;
    private ConfigTitle neighbourhoodTitle;
    private ConfigSlider neighbourhood;

    public AdaptiveBinarization(Context ctx, ImageMat img){
        typeTitle = new ConfigTitle(ctx, "Type");
        type = new ConfigMenuButton(ctx, new String[] {"Gaussian", "Mean"});
        neighbourhoodTitle = new ConfigTitle(ctx, "Neighbourhood Size");
        neighbourhood = new ConfigSlider(ctx, 11f, 3, 99, 49, false);
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        return new ConfigOption[] {
                typeTitle,
                type,
                neighbourhoodTitle,
                neighbourhood
        };
    }

    @Override
    protected ImageMat apply(ImageMat in, ImageMat out, String trigger) throws CvException {
        int blockSize = neighbourhood.getValue();
        // adaptiveThreshold needs an odd block size above 1, so an even slider value is raised by
        // one: 10 becomes 11, while 11 stays 11.
        if(blockSize % 2 == 0)
            blockSize ++;

        // Indices follow the menu order, 0 Gaussian and 1 Mean; any other index leaves out
        // unchanged and Type not updated.
        switch (type.getIndex()){
            case 0:
                // Pixels above their local threshold become 255 and the rest 0; the local
                // threshold is the weighted neighbourhood mean minus the constant 2.
                Imgproc.adaptiveThreshold(in.getImage(), out.getImage(), 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, blockSize, 2);
                details.put("Type", "Gaussian");
                break;
            case 1:
                Imgproc.adaptiveThreshold(in.getImage(), out.getImage(), 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blockSize, 2);
                details.put("Type", "Mean");
                break;
        }

        // Reports the size actually used, after rounding to odd, not the raw slider value.
        details.put("Neighbourhood Size", blockSize + " Pixels");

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
        return "dyn. Binarization";
    }
}
