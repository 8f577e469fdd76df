/*
 * Adjusts contrast and brightness linearly, mapping each pixel value p to alpha times p plus beta,
 * with alpha taken from a fractional slider and beta from an integer slider. apply records both
 * values and then writes the result into out, and the reported type stays the input's type.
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

@AlgorithmInfo(name = "Details",
        category = "Basic Operations",
        acceptedTypes = {ImageMat.TYPE_COLOR, ImageMat.TYPE_GRAY, ImageMat.TYPE_COMPLEX},
        icon = "ic_contrast")
public class Details extends Algorithm {

    private ConfigSlider contrastSlider;
    private ConfigTitle contrastTitle;
    private ConfigTitle brightnessTitle;
    private ConfigSlider brightnessSlider;

    // Captured from the input at construction and returned unchanged by getImageType.
    private int type;

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    public Details(Context ctx, ImageMat img){
        contrastSlider = new ConfigSlider(ctx, 1, 0, 5, 2, true);
        contrastTitle = new ConfigTitle(ctx, "Contrast (Alpha)");
        brightnessTitle = new ConfigTitle(ctx, "Brightness (Beta)");
        brightnessSlider = new ConfigSlider(ctx, 0, -255, 255, 2, false);

        type = img.getType();
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        return new ConfigOption[] {
                contrastTitle,
                contrastSlider,
                brightnessTitle,
                brightnessSlider
        };
    }

    @Override
    protected ImageMat apply(ImageMat in, ImageMat out, String trigger) throws CvException {
        details.put("Contrast Value", String.valueOf(contrastSlider.getValueFloat()));
        details.put("Brightness Value", String.valueOf(brightnessSlider.getValue()));

        // A depth of -1 keeps the input depth, so for 8-bit data results are rounded and clipped
        // to 0..255: with alpha 1.5 and beta 20, a pixel of 100 becomes 170 and one of 200 gives
        // 320, clipped to 255.
        in.getImage().convertTo(out.getImage(), -1, contrastSlider.getValueFloat(), brightnessSlider.getValue());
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
        return "Details";
    }
}
