/*
 * Colours each contour of a labelled image by the class a saved SVM predicts for it. The
 * constructor offers every app preference key starting with "svm" as a menu choice. TeachSVM
 * stores each model under such a key, with two comma-separated feature indices as its value. On
 * "BUTTON_PRESS", apply loads the model file of that name from the app files directory. It then
 * builds a two-value sample from each contour's detail values at those indices and fills the
 * contour in the predicted colour. On "MBUTTON_PRESS" or "PROCESS" it only shows the names of the
 * two stored features.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.TrayItem;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.ml.SVM;

@AlgorithmInfo(name = "Apply SVM",
        icon = "ic_svm",
        category = "Classification",
        acceptedTypes = {ImageMat.TYPE_LABELED, ImageMat.TYPE_LEARNED})
public class PredictSVM extends LabelOperation {

    // Used to build the config views and to find the files directory the model is loaded from.
    Context mContext;

    private final AppPreferences appPreferences;
    private ConfigTitle svmTitle;
    private ConfigMenuButton svms;

    private ConfigButton apply;
    private ConfigTitle description;


    DetailPairList details = new DetailPairList("Operation", "placeholder");

    // Starts as an empty list so size() and isEmpty() work when the image has no contours;
    // contourValues then stays null and nothing is drawn.
    private List<MatOfPoint> contours = new ArrayList<>();
    private List<double[]> contourValues;

    // The fixed seed 12345 gives the same ten colours on every run, in the same order TeachSVM
    // draws, so a class keeps one colour in both operations.
    Random rng = new Random(12345);
    List<Scalar> colors;

    public PredictSVM(Context context, ImageMat mat) {
        mContext = context;
        svmTitle = new ConfigTitle(context, "Select a SVM from the List");
        description = new ConfigTitle(context, "");
        description.configViewMargins = new int[]{6, 12, 12, 12};
        appPreferences = new AppPreferences(context);
        Collection<TrayItem> trayItems = appPreferences.getAll();
        List<String> svmNames = new ArrayList<>();
        for (TrayItem item : trayItems) {
            String key = item.key();
            // TeachSVM saves models under keys of the form "svm_" plus a millisecond time, which
            // this prefix matches.
            if (key.startsWith("svm")) {
                svmNames.add(key);
            }
        }
        if (svmNames.size() > 0){
            svms = new ConfigMenuButton(context, svmNames.toArray(new String[svmNames.size()]));
        } else {
            // With no saved model the menu holds only this text, and the preference lookup for it
            // falls back to "0", so a button press draws nothing.
            svms = new ConfigMenuButton(context, new String[]{"No SVM found"});
        }
        apply = new ConfigButton(mContext, "Apply");

        colors = new ArrayList<>();
        for (int i = 0; i < 10; ++i) {
            colors.add(new Scalar(rng.nextInt(256), rng.nextInt(256), rng.nextInt(256)));
        }

        if (mat.hasContours()) {
            contours = mat.getContours();
            // Detail rows share their index with contours, so row i holds the feature values of
            // contour i.
            contourValues = mat.getContourDetailsValues();
        }
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        return new ConfigOption[]{svmTitle, svms, description, apply};
    }

    @Override
    protected void onContourSelected(int contourIndex) {

    }

    @Override
    protected ImageMat apply(ImageMat mat, ImageMat dst, String message) throws CvException {
        if (message.equals("BUTTON_PRESS")) {
            // Recorded before any check, so the count appears even when no prediction runs.
            details.put("Number of predicted Objects", String.valueOf(contours.size()));
            // The default "0" stands for no stored feature pair for the selected name, and the
            // whole prediction is skipped.
            String features = appPreferences.getString(svms.getSelectionString(), "0");
            if (!features.equals("0")) {
                SVM svm = SVM.load(mContext.getFilesDir().getAbsolutePath() + "/" + svms.getSelectionString());
                String[] featureList = features.split(",");
                if (contours != null && !contours.isEmpty() && svm.isTrained()){
                    // The background is white (255) when objects are dark and black (0) otherwise.
                    Mat surface = new Mat(mat.size(), CvType.CV_8UC3, Scalar.all(mat.isObjectTypeDark() ? 255 : 0));
                    for (int i = 0; i < contours.size(); i++){
                        // One row of two floats, the ROW_SAMPLE layout TeachSVM trained on; for a
                        // stored pair "3,7" the row holds values[3] and values[7] of contour i.
                        Mat sample = new Mat(1, 2, CvType.CV_32FC1);
                        float[] samples = new float[(int)(sample.total() * sample.channels())];
                        samples[0] = (float)contourValues.get(i)[Integer.valueOf(featureList[0])];
                        samples[1] = (float)contourValues.get(i)[Integer.valueOf(featureList[1])];
                        sample.put(0, 0, samples);
                        // Class n takes colour n-1, as in TeachSVM and LabelLearn, so only classes
                        // 1 to 10 have a colour.
                        int c = Math.round(svm.predict(sample));
                        // Thickness -1 fills the contour instead of outlining it.
                        Imgproc.drawContours(surface, contours, i, colors.get(c - 1), -1);
                    }
                    dst.setImage(surface);
                    return dst;
                }
            }
        } else if (message.equals("MBUTTON_PRESS") || message.equals("PROCESS")){
            String features = appPreferences.getString(svms.getSelectionString(), "0");
            if (!features.equals("0")) {
                String[] featureList = features.split(",");
                // Only the first two indices are read, matching the two-feature pairs TeachSVM
                // stores.
                description.setText("Feature 1: " + ImageMat.ALL_FEATURES[Integer.valueOf(featureList[0])]
                        + "\tFeature 2: " + ImageMat.ALL_FEATURES[Integer.valueOf(featureList[1])]);
            }
        }
        // Reached when nothing was drawn, including any message other than the three handled here.
        return null;
    }

    @Override
    protected int getImageType() {
        return ImageMat.TYPE_LABELED;
    }

    @Override
    protected DetailPairList getDetails() {
        return details;
    }

    @Override
    protected String getName() {
        return "Apply SVM";
    }
}
