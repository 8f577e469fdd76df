/*
 * Lets the user assign labeled objects to classes by tapping them, building a colored label image
 * and a class number per object. All drawing targets updateLabels, a copy of the input; the
 * constructor prepares one false flag and one zero label per contour. touch toggles the tapped
 * object between its class color and background, updates labels and pushes the image through
 * updateListener. apply handles Add Class and copies updateLabels into the output.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;

import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigButton;
import com.galrorel.ipdemonstrator.config_tools.ConfigMenuButton;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

@AlgorithmInfo(name = "Label Classes",
        icon = "ic_label_learn",
        acceptedTypes = ImageMat.TYPE_LABELED,
        category = "Classification")
public class LabelLearn extends LabelOperation {

    DetailPairList details = new DetailPairList("Operation", "placeholder");

    /**
     * A fixed seed makes the class colors the same on every run.
     */
    Random rng = new Random(12345);

    private ConfigTitle classTitle;

    private ConfigMenuButton classes;

    private ConfigButton addClass;

    /**
     * Indexed by the selected class index; two colors exist at the start, and each Add Class
     * appends one more.
     */
    List<Scalar> colors;

    private List<MatOfPoint> contours = new ArrayList<>();

    private List<Boolean> selected = new ArrayList<>();

    /**
     * Fixed-size list over an int array, starting all 0 (unassigned); set works, but add or remove
     * would throw. A Class 1 object is stored as 1.
     */
    private List<Integer> labels;

    private int classNum = 0;

    /**
     * Count of currently assigned objects, raised or lowered by each toggle in touch.
     */
    private int drawNum = 0;

    private ImageMat updateLabels;

    private int type;

    public LabelLearn(Context c, ImageMat input){

        classTitle = new ConfigTitle(c, "Tap on Object to assign it to Class 1");

        classes = new ConfigMenuButton(c, new String[]{"Class 1"});

        addClass = new ConfigButton(c, "Add Class");

        updateLabels = new ImageMat(input);

        colors = new ArrayList<>();

        for(int i = 0; i < 2; i++){

            colors.add(new Scalar(rng.nextInt(256), rng.nextInt(256), rng.nextInt(256)));
        }

        if(input.hasContours()){

            contours = input.getContours();

            selected = new ArrayList<>();

            for(int i = 0; i < contours.size(); i++){

                selected.add(false);
            }

            updateLabels.toBinary(false);

            labels = Ints.asList(new int[contours.size()]);
        }

        type = input.getType();

    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        ConfigOption[] options = {classTitle, classes, addClass};
        return options;
    }

    @Override
    protected ImageMat apply(ImageMat imgIn, ImageMat imgOut, String action) throws CvException {

        if(action.equals(addClass.getAction())){

            colors.add(new Scalar(rng.nextInt(256), rng.nextInt(256), rng.nextInt(256)));

            // The menu change is queued on the view rather than run inline, so classNum, the
            // detail entry and the title may not be updated yet when apply returns.
            classes.getView().post(() -> {

                classes.addOption("Class " + (classes.getOptions().length + 1));

                classNum = classes.getOptions().length;

                updateLabels.setClassNumber(classNum);

                details.put("Number of Classes", String.valueOf(classNum));

                classTitle.setText("Tap on an Object to assign it to " + classes.getOptions()[classes.getIndex()]);

            });
        }

        // imgOut receives a copy, but the method hands back updateLabels, the image touch keeps
        // drawing into.
        updateLabels.copyTo(imgOut);

        return updateLabels;
    }

    @Override
    protected Mat touch(ImageMat img, Point point){

        // contours starts as an empty list, so without contours labels, which stays null, is never
        // reached.
        if (!contours.isEmpty()){

            for(int i = 0; i < contours.size(); i++) {

                MatOfPoint2f pointToTest = new MatOfPoint2f();

                contours.get(i).convertTo(pointToTest, CvType.CV_32F);

                // With measureDist false the test returns -1 outside, 0 on the edge and 1 inside,
                // so edge taps count; break toggles only the first hit.
                if (Imgproc.pointPolygonTest(pointToTest, point, false) != -1) {

                    if(!selected.get(i)) {

                        Imgproc.drawContours(updateLabels.getImage(), contours, i, colors.get(classes.getIndex()), -1);

                        selected.set(i, true);

                        labels.set(i, classes.getIndex() + 1);

                        drawNum++;

                    } else {

                        // Unassigning fills the object with background again: black when objects
                        // are bright, white when dark.
                        Imgproc.drawContours(updateLabels.getImage(), contours, i, Scalar.all(updateLabels.isObjectTypeDark() ? 0 : 255), -1);

                        selected.set(i, false);

                        labels.set(i, 0);

                        drawNum--;
                    }

                    updateLabels.setContourLabels(labels);

                    updateListener.updateFinal(updateLabels);
                    break;
                }
            }
        }

        details.put("Number of learned Objects", String.valueOf(drawNum));

        return updateLabels.getImage();
    }

    @Override
    protected void onContourSelected(int index){

    }


    @Override
    protected int getImageType() {

        boolean learnedOne = false;

        // An empty list, from an input without contours, keeps learnedOne false.
        for(boolean b : selected) learnedOne |= b;

        // Becomes learned once any object is labeled, otherwise the input type.
        return learnedOne ? ImageMat.TYPE_LEARNED : type;
    }

    @Override
    protected DetailPairList getDetails() {
        return details;
    }

    @Override
    protected String getName() {
        return "Label Classes";
    }
}
