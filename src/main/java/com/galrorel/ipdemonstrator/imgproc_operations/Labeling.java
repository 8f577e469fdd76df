/*
 * Finds separate objects in a binary image and paints each in its own color, giving the labeled
 * image the label steps accept. The Bright/Dark choice decides which pixels form objects. Contours
 * are found on a copy of the input, and only outer contours become objects. The kept list, the
 * hierarchy and all found contours are stored in the output with the object type.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;

import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigMenuButton;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "Labeling",
        icon = "ic_labeling",
        acceptedTypes = ImageMat.TYPE_BINARY,
        category = "Analyze Objects")
public class Labeling extends LabelOperation {

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    private ConfigTitle typeTitle;

    private ConfigMenuButton type;

    private ConfigTitle countTitle;

    private List<MatOfPoint> contours;


    public Labeling(Context c, ImageMat image){

        typeTitle = new ConfigTitle(c, "Object Type:");

        type = new ConfigMenuButton(c, new String[]{"Bright", "Dark"} );

        countTitle = new ConfigTitle(c, "Number of Objects: ");
    }




    @Override
    protected ConfigOption[] getConfigOptions() {
        ConfigOption[] options = {typeTitle, type, countTitle};
        return options;
    }

    @Override
    protected ImageMat apply(ImageMat imgIn, ImageMat imgOut, String action) throws CvException {

        details.put("Object Type", type.getOptions()[type.getIndex()]);

        // Seeded afresh on each run, so rerunning gives the objects the same colors again.
        Random rng = new Random(12345);

        Mat source = new Mat();

        // The copy is needed because bitwise_not below works in place and would otherwise change
        // the input image.
        imgIn.getImage().copyTo(source);

        if(type.getIndex() == 1){

            // findContours treats non-zero pixels as objects, so dark objects are inverted to
            // become non-zero.
            Core.bitwise_not(source, source);
        }

        contours = new ArrayList<>();

        ArrayList<MatOfPoint> image_contours = new ArrayList<>();

        Mat hierarchy = new Mat();

        // RETR_CCOMP gives a two-level hierarchy of outer borders and hole borders; element 3 of
        // each hierarchy entry is the parent index.
        Imgproc.findContours(source, image_contours, hierarchy, Imgproc.RETR_CCOMP, Imgproc.CHAIN_APPROX_SIMPLE);

        // The canvas starts as background: black for bright objects, white for dark ones.
        Mat drawing = new Mat(imgIn.size(), CvType.CV_8UC3, Scalar.all(type.getIndex() == 1 ? 255 : 0));


        for (int i = 0; i < image_contours.size(); i++) {

            Scalar color = new Scalar(rng.nextInt(256), rng.nextInt(256), rng.nextInt(256));

            // only top-level contours (no parent) become objects
            if(hierarchy.get(0, i)[3] == -1) {

                // Thickness -1 fills the object, and passing the hierarchy with max level 5 also
                // draws its nested hole contours in the same call.
                Imgproc.drawContours(drawing, image_contours, i, color, -1, Imgproc.LINE_8, hierarchy, 5, new Point());

                contours.add(image_contours.get(i));
            }
        }

        drawing.copyTo(imgOut.getImage());

        imgOut.setObjectTypeDark(type.getIndex() == 1);

        imgOut.setContours(contours, hierarchy, image_contours);

        // The count covers only kept outer contours, not holes.
        countTitle.setText("Number of Objects: " + contours.size());

        details.put("Number of Objects", String.valueOf(contours.size()));

        return imgOut;
    }



    @Override
    protected void onContourSelected(int index){

    }

    @Override
    protected DetailPairList getDetails() {
        return details;
    }

    @Override
    protected int getImageType() {
        // Labeled is the input type the label operations here accept.
        return ImageMat.TYPE_LABELED;
    }

    @Override
    protected String getName() {
        return "Labeling";
    }
}
