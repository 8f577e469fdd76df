/*
 * Applies one global threshold to a colour or gray image, with threshold and maximum value taken
 * from sliders, plus a button that finds the threshold by Otsu's method. apply chooses its path
 * from the trigger string: "PROCESS" uses the slider threshold, while "BUTTON_PRESS" lets Otsu
 * pick the value and writes it back into the threshold slider. Details are filled on every run and
 * the output type is fixed when the object is built.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;

import com.galrorel.ipdemonstrator.Algorithm;
import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigButton;
import com.galrorel.ipdemonstrator.config_tools.ConfigSlider;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;

import org.opencv.core.CvException;
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "Threshold",
        category = "Basic Operations",
        acceptedTypes = {ImageMat.TYPE_COLOR, ImageMat.TYPE_GRAY},
        icon = "ic_bin")
public class Binarization extends Algorithm {

    private ConfigSlider thresholdSlider;
    private ConfigTitle thresholdTitle;
    private ConfigTitle maxGreyTitle;
    private ConfigSlider maxGreySlider;
    private ConfigButton otsuButton;

    // Image type reported by getImageType, set once in the constructor.
    int type;

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    boolean otsu = false;
    public Binarization(Context ctx, ImageMat img){
        thresholdSlider = new ConfigSlider(ctx, 128, 0, 255, 2, false);
        thresholdTitle = new ConfigTitle(ctx, "Threshold Value");
        maxGreyTitle = new ConfigTitle(ctx, "Max Grey Value");
        maxGreySlider = new ConfigSlider(ctx, 255, 0, 255, 2, false);
        otsuButton = new ConfigButton(ctx, "Set Otsu Value");

        // The output type is chosen once, from the input type at construction. A gray input gives
        // binary, and anything else colour.
        type = img.getType() == ImageMat.TYPE_GRAY ? ImageMat.TYPE_BINARY : ImageMat.TYPE_COLOR;
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        return new ConfigOption[] {
                thresholdTitle,
                thresholdSlider,
                maxGreyTitle,
                maxGreySlider,
                otsuButton
        };
    }

    @Override
    protected ImageMat apply(ImageMat in, ImageMat out, String trigger) throws CvException {
        // Read before either branch runs, so after a button press these entries hold the values
        // the run started with, not the Otsu result.
        details.put("Threshold Value", String.valueOf(thresholdSlider.getValue()));
        details.put("Max Gray Value", String.valueOf(maxGreySlider.getValue()));

        // A trigger other than these two leaves out as given, though the two value entries above
        // are still updated.
        if(trigger.equals("PROCESS")){
            // Pixels above the threshold take the max value and the rest 0: with threshold 128 and
            // max 255, a pixel of 129 becomes 255 and one of 128 becomes 0.
            Imgproc.threshold(in.getImage(), out.getImage(), thresholdSlider.getValue(), maxGreySlider.getValue(), Imgproc.THRESH_BINARY);
            details.put("Otsu Value?", "False");
        }
        else if (trigger.equals("BUTTON_PRESS")) {
            // With THRESH_OTSU the passed threshold 0 is ignored; OpenCV computes the threshold
            // from the image histogram, applies it and returns it, and that value is cast to int
            // and passed to adaptValue on the slider.
            thresholdSlider.adaptValue((int)Imgproc.threshold(in.getImage(), out.getImage(), 0, maxGreySlider.getValue(), Imgproc.THRESH_OTSU));
            details.put("Otsu Value?", "True");
        }

        return out;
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
        return "Threshold";
    }

}
