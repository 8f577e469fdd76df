/*
 * Removes labeled objects that fail any user condition, working on a copy of the input. Each
 * condition compares one feature value with a threshold using >= or <. At the first failure the
 * object is painted over in background color. Its contour, numeric features and feature strings
 * are then deleted together, keeping the three lists aligned.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;

import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigLabelFilter;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;

import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.opencv.core.CvException;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "Label Filter",
        icon = "ic_labeling_filter",
        acceptedTypes = ImageMat.TYPE_LABELED,
        category = "Analyze Objects")
public class LabelFilter extends LabelOperation {

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    private ConfigLabelFilter conditions;

    private ConfigTitle filterTitle;

    private int type;




    public LabelFilter(Context c, ImageMat image){

        conditions = new ConfigLabelFilter(c);

        filterTitle = new ConfigTitle(c, "Remove Objects that don't meet Condition");

        type = image.getType();

    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        ConfigOption[] options = {filterTitle, conditions};
        return options;
    }

    @Override
    protected ImageMat apply(ImageMat imgIn, ImageMat imgOut, String action) throws CvException {

        imgIn.copyTo(imgOut);


        // nextIndex() gives the index of the object being checked, used to reach the parallel
        // feature lists before next() is called.
        ListIterator<MatOfPoint> iterator = imgOut.getContours().listIterator();


        List<Integer> indexes = conditions.getFeatureIndexes();
        List<Double> values = conditions.getFeatureValues();
        List<Boolean> decider = conditions.getDecider();

        while(iterator.hasNext()){

            boolean remove = false;

            for(int i = 0; i < indexes.size(); i++){


                int index = indexes.get(i);



                // Records each condition in readable form, for example "Area >= 12.50",
                // overwriting the same key for every object checked.
                details.put("Condition " + i, ImageMat.ALL_FEATURES[index] + (decider.get(i) ? " >= " : " < ")
                    + String.format(Locale.ENGLISH, "%.2f", values.get(i)));

                // An object passes when the comparison equals decider. With decider true (>=) and
                // threshold 10, a value of 5 gives false != true, so the object is removed.
                if(imgOut.getContourDetailsValues().get(iterator.nextIndex())[index] >= values.get(i) != decider.get(i)){

                    // A fill with thickness -1 in background color erases the object: black for
                    // bright objects, white for dark ones.
                    Imgproc.drawContours(imgOut.getImage(), imgOut.getContours(), iterator.nextIndex(), Scalar.all(!imgIn.isObjectTypeDark() ? 0 : 255), -1);

                    imgOut.getContourDetailsValues().remove(iterator.nextIndex());

                    imgOut.getContourDetailsStrings().remove(iterator.nextIndex());

                    remove = true;

                    break;
                }

            }
            // next() must come after the feature rows are removed at nextIndex and before
            // iterator.remove(), which deletes the contour next() returned.
            iterator.next();

            if(remove) {
                iterator.remove();
            }
        }

        return imgOut;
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
        return "Label Filter";
    }

    @Override
    protected void onContourSelected(int index) {

    }
}
