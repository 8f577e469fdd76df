/*
 * Turns a labeled or learned image into a binary one: apply records the source's contour count in
 * the shared details list, writes the source's binary rendering into the buffer, forces it to one
 * 8-bit channel, tags the buffer as binary and empties its contour list. The only config option
 * offered is a preview title.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;

import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "To Binary", category = "Analyze Objects",
        acceptedTypes = {ImageMat.TYPE_LABELED, ImageMat.TYPE_LEARNED},
        icon = "ic_bin")
public class ToBinary extends LabelOperation {

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    private ConfigTitle title;

    public ToBinary(Context context, ImageMat sourceImage) {

        title = new ConfigTitle(context, "Binary Image Preview:");

    }

    @Override
    protected String getName() {
        return "To Binary";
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
    protected void onContourSelected(int index) {

    }

    @Override
    protected ImageMat apply(ImageMat source, ImageMat buffer, String action) throws CvException {
        // The count is read from the source before the buffer's contours are cleared below, so a
        // source with three contours shows "3".
        details.put("Number of binarized Objects", String.valueOf(source.getContours().size()));

        buffer.setImage(source.toBinary(true));
        // make sure the binary result is a single-channel image
        if (buffer.getImage().type() != CvType.CV_8UC1) {
            Imgproc.cvtColor(buffer.getImage(), buffer.getImage(), Imgproc.COLOR_BGR2GRAY);
        }
        buffer.setType(ImageMat.TYPE_BINARY);

        // The returned binary buffer carries no contours, so none from earlier object data stay
        // attached to it.
        buffer.clearContours();

        return buffer;
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        return new ConfigOption[]{title};
    }
}
