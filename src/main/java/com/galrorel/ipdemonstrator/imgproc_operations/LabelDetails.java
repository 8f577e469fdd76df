/*
 * Shows a table of feature values for each labeled object and outlines the one the user picks. The
 * constructor loads contours and feature strings from the input and fills the table. A table row
 * tap or an image tap, via onContourSelected, sets currentIndex. The feature menu rebuilds the
 * table with only the checked columns. apply draws the chosen contour on a copy of the input, or
 * returns the input unchanged while nothing is chosen.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;

import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigMultiMenuButton;
import com.galrorel.ipdemonstrator.config_tools.ConfigTable;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvException;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "Label Details",
        icon = "ic_labeling_det",
        acceptedTypes = ImageMat.TYPE_LABELED,
        category = "Analyze Objects")
public class LabelDetails extends LabelOperation {

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    private ConfigMultiMenuButton selection;

    private ConfigTitle detailsTitle;

    private ConfigTable table;

    private int type;

    private List<String[]> objectValues = new ArrayList<>();

    private List<MatOfPoint> contours;

    /**
     * -2 means no object is chosen; LabelOperation.touch passes the same value when a tap hits no
     * object.
     */
    private int currentIndex = -2;

    public LabelDetails(Context c, ImageMat inputImg){

        // Without contours, contours stays null and objectValues empty. apply and the table fill
        // below check for that.
        if(inputImg.hasContours()){

            contours = inputImg.getContours();

            objectValues = inputImg.getContourDetailsStrings();
        }

        // Rebuilding clears the table, so the fixed header and the chosen row's highlight must be
        // set again afterwards.
        selection = new ConfigMultiMenuButton(c, ImageMat.ALL_FEATURES, true, checked -> {

            fillTable(checked);

            table.keepFirstRowFix();

            table.highlightRow(currentIndex, false);
        });

        detailsTitle = new ConfigTitle(c, "Object Details:");

        table = new ConfigTable(c);

        table.setRowListener(row -> {

            currentIndex = row;

        });

        // With no feature data the table stays empty here; a later menu change fills it with just
        // the header row.
        if(objectValues != null && !objectValues.isEmpty()){

            boolean[] enabled = selection.getAllOptionsChecked();

            fillTable(enabled);

            table.keepFirstRowFix();
        }

        type = inputImg.getType();
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        ConfigOption[] configs = {selection, detailsTitle, table};

        return configs;
    }

    @Override
    protected ImageMat apply(ImageMat imgIn, ImageMat imgOut, String action) throws CvException {

        // With nothing chosen, or no contours, the input is returned as is and no copy is made.
        if(contours == null || contours.isEmpty() || currentIndex == -2){

            return imgIn;
        }

        ImageMat copyMat = new ImageMat(imgIn);

        // Thickness follows image width, so an image 1000 pixels wide gets an outline 8 pixels
        // thick.
        Imgproc.drawContours(copyMat.getImage(), contours, currentIndex, new Scalar(255, 0, 0), imgIn.width() / 125);

        return copyMat;
    }

    /**
     * Header and rows pick the same ALL_FEATURES indexes, so columns line up. With enabled {true,
     * false, true}, the header is #, feature 0, feature 2, and each row holds the object number
     * plus its values 0 and 2.
     */
    private void fillTable(boolean[] enabled) {

        table.clearTable();

        List<String> titles = new ArrayList<>();

        titles.add("#");

        for(int i = 0; i < enabled.length; i++){

            if(enabled[i]){

                titles.add(ImageMat.ALL_FEATURES[i]);
            }
        }

        table.addRow(titles, true);


        for(int i = 0; i < objectValues.size(); i++){

            List<String> object = new ArrayList<>();

            object.add(String.valueOf(i));

            for(int k = 0; k < enabled.length; k++){

                if(enabled[k]){

                    object.add(objectValues.get(i)[k]);
                }
            }

            table.addRow(object, false);
        }
    }

    @Override
    protected void onContourSelected(int index){

        currentIndex = index;

        // Keeps the table in step with an object tapped on the image.
        table.highlightRow(currentIndex, true);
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
        return "Label Details";
    }
}
