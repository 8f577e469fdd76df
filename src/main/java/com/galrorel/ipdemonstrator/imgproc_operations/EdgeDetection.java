/*
 * Applies one derivative filter, Sobel X or Y, Laplacian, or Scharr X or Y, chosen from a menu,
 * with the kernel size taken from a slider. The constructor adds a spinner listener that stores
 * the chosen index and hides the radius controls for the Scharr entries, which use a fixed kernel.
 * apply filters into 16-bit signed values and converts back to the input's depth, and the reported
 * type is the input's type.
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
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "Edge Detection",
        category = "Basic Operations",
        acceptedTypes = {ImageMat.TYPE_COLOR, ImageMat.TYPE_GRAY, ImageMat.TYPE_BINARY, ImageMat.TYPE_COMPLEX},
        icon = "ic_edge")
public class EdgeDetection extends Algorithm {

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    private ConfigTitle typeTitle;
    private ConfigMenuButton type;
    private ConfigTitle radiusTitle;
    private ConfigSlider radiusSlider;

    private int imgType;

    public EdgeDetection(Context ctx, ImageMat img){
        typeTitle = new ConfigTitle(ctx, "Type:");
        type = new ConfigMenuButton(ctx, new String[] {"Sobel X", "Sobel Y", "Laplace", "Scharr X", "Scharr Y"});
        radiusTitle = new ConfigTitle(ctx, "Radius");
        radiusSlider = new ConfigSlider(ctx, 3, 3, 9, 4, false);

        // The cast relies on the menu button's view being a Spinner.
        Spinner s = (Spinner)type.getView();

        // Setting a listener replaces any earlier one, so this one also stores the choice through
        // type.setIndex for apply to read.
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 3 and 4 are Scharr X and Scharr Y in the menu order.
                if (position == 3 || position == 4) {
                    radiusTitle.getView().setVisibility(View.GONE);
                    radiusSlider.getView().setVisibility(View.GONE);
                } else {
                    radiusTitle.getView().setVisibility(View.VISIBLE);
                    radiusSlider.getView().setVisibility(View.VISIBLE);
                }

                type.setIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        imgType = img.getType();
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        return new ConfigOption[] {typeTitle, type, radiusTitle, radiusSlider};
    }

    @Override
    protected ImageMat apply(ImageMat in, ImageMat out, String trigger) throws CvException {
        details.put("Filter", type.getOptions()[type.getIndex()]);
        details.put("Radius", String.valueOf(radiusSlider.getValue()));

        Mat src = in.getImage();
        Mat dst = out.getImage();

        switch (type.getIndex()){
            case 0:
                // The 16-bit signed depth keeps negative and over-255 derivative values; scale 1
                // and delta 0 leave them unchanged.
                Imgproc.Sobel(src, dst, CvType.CV_16S, 1, 0, radiusSlider.getValue(), 1, 0);
                break;
            case 1:
                Imgproc.Sobel(src, dst, CvType.CV_16S, 0, 1, radiusSlider.getValue(), 1, 0);
                break;
            case 2:
                Imgproc.Laplacian(src, dst, CvType.CV_16S, radiusSlider.getValue(), 1, 0);
                break;
            case 3:
                // A size of -1 makes Sobel use the 3x3 Scharr kernel, which is why the radius
                // controls are hidden for this choice.
                Imgproc.Sobel(src, dst, CvType.CV_16S, 1, 0, -1, 1, 0);
                break;
            case 4:
                Imgproc.Sobel(src, dst, CvType.CV_16S, 0, 1, -1, 1, 0);
                break;
        }
        // Converting back to the source depth saturates values, so for 8-bit input a response of
        // -40 becomes 0 and one of 300 becomes 255.
        dst.convertTo(dst, src.type());

        return out;
    }

    @Override
    protected int getImageType() {
        return imgType;
    }

    @Override
    protected DetailPairList getDetails() {
        return details;
    }

    @Override
    protected String getName() {
        return "Edge Detection";
    }
}
