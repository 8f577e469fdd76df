/*
 * Blurs the image with a Gaussian, mean or median filter picked from a menu, using the radius
 * slider as the square kernel size. The menu listener shows the sigma controls only for Gaussian
 * and stores the chosen index, which apply reads on every call. apply writes the result into dst
 * and records the settings in details. It also updates imgtype, the type getImageType reports for
 * the result.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.galrorel.ipdemonstrator.Algorithm;
import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigMenuButton;
import com.galrorel.ipdemonstrator.config_tools.ConfigSlider;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;

import org.opencv.core.CvException;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "Smoothing",
        acceptedTypes = {ImageMat.TYPE_BINARY, ImageMat.TYPE_GRAY, ImageMat.TYPE_COLOR, ImageMat.TYPE_COMPLEX, ImageMat.TYPE_UNDEFINED},
        category = "Basic Operations",
        icon = "ic_blur")
public class  Smoothing extends Algorithm {

    private ConfigTitle typeTitle;
    private ConfigMenuButton type;
    private ConfigTitle radiusTitle;
    private ConfigSlider radius;
    private ConfigTitle sigmaTitle;
    private ConfigSlider sigma;

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    // Starts as the input's type and is changed by apply: a binary result becomes gray after
    // Gaussian or mean blur, which produce values between the two binary levels.
    private int imgtype;
    private int cvType = 0;

    public Smoothing(Context context, ImageMat mat) {
        super();
        typeTitle = new ConfigTitle(context, "Blur Type");
        type = new ConfigMenuButton(context, new String[]{"Gaussian", "Mean", "Median (Only odd numbers)"});
        radiusTitle = new ConfigTitle(context, "Radius");
        // The default radius of 3 is odd, so Gaussian and median blur both run before the slider
        // is moved.
        radius = new ConfigSlider(context, 3.0f, 1, 30, 2, false);
        sigmaTitle = new ConfigTitle(context, "Sigma");
        // A sigma of 0 lets GaussianBlur compute sigma from the kernel size.
        sigma = new ConfigSlider(context, 0.0f, 0, 30, 2, false);
        imgtype = mat.getType();

        ((Spinner) type.getView()).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Index 0 is Gaussian, the only filter that takes a sigma.
                if (position == 0){
                    sigmaTitle.getView().setVisibility(View.VISIBLE);
                    sigma.getView().setVisibility(View.VISIBLE);
                } else {
                    sigmaTitle.getView().setVisibility(View.GONE);
                    sigma.getView().setVisibility(View.GONE);
                }
                // Stores the index so that apply's type.getIndex() sees the new choice.
                type.setIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        return new ConfigOption[]{typeTitle, type, radiusTitle, radius, sigmaTitle, sigma};
    }

    @Override
    protected ImageMat apply(ImageMat mat, ImageMat dst, String message) throws CvException {
        // The radius is used as the full kernel side, so r = 5 gives a 5x5 kernel.
        int r = radius.getValue();
        details.put("Blur Type", type.getSelectionString());
        details.put("Radius", String.valueOf(radius.getValue()));
        switch (type.getIndex()){
            case 0: //gaussian blur
                // GaussianBlur requires an odd kernel size; for an even r nothing is written and
                // dst keeps whatever it held.
                if (r %2 != 0){ // if odd number
                    Imgproc.GaussianBlur(mat.getImage(), dst.getImage(), new Size(r, r), sigma.getValue());
                }
                // A binary result is reported as gray through getImageType.
                if (dst.getType() == ImageMat.TYPE_BINARY){
                    imgtype = ImageMat.TYPE_GRAY;
                }
                details.put("Sigma", String.valueOf(sigma.getValue()));
                break;
            case 1: // mean blur

                // A box filter accepts any size, so an even r such as 4 gives a 4x4 mean.
                Imgproc.blur(mat.getImage(), dst.getImage(), new Size(r, r));
                if (dst.getType() == ImageMat.TYPE_BINARY){
                    imgtype = ImageMat.TYPE_GRAY;
                }
                // Mean blur has no sigma, so an entry left by an earlier Gaussian run is removed.
                details.remove("Sigma");
                break;
            case 2: // median blur
                // medianBlur needs an odd size above 1, so r = 1 and every even r skip the filter.
                if (r%2 != 0 && r > 2){ // if odd number
                    Imgproc.medianBlur(mat.getImage(), dst.getImage(), r);
                    // A median only picks existing pixel values, so the result keeps the input's
                    // type and a binary image stays binary.
                    imgtype = mat.getType();
                    details.remove("Sigma");
                }
                break;
        }
        // dst is returned even when a skipped filter left it unwritten.
        return dst;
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
        return "Smoothing";
    }
}
