/*
 * Builds two-feature training data from the labelled contours and draws a 500x500 plot of feature
 * space. Choosing features in the multi-menu keeps the labelled samples and marks the operation
 * ready. It then previews the points through trainSVM(true); any other selection shows the feature
 * table instead. The first "BUTTON_PRESS" trains through trainSVM(false), paints the class regions
 * and support vectors, and relabels the button "Save SVM". The next press writes the model to the
 * files directory as "svm_" plus the current milliseconds and stores the two feature indices under
 * the same preference key, which PredictSVM reads. The selection listener, trainSVM and apply
 * share trainLabelsArr, trainDataArr, selectedIndex, svm and ready.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.galrorel.ipdemonstrator.AlgorithmInfo;
import com.galrorel.ipdemonstrator.ConfigOption;
import com.galrorel.ipdemonstrator.DetailPairList;
import com.galrorel.ipdemonstrator.ImageMat;
import com.galrorel.ipdemonstrator.config_tools.ConfigButton;
import com.galrorel.ipdemonstrator.config_tools.ConfigMultiMenuButton;
import com.galrorel.ipdemonstrator.config_tools.ConfigTable;
import com.galrorel.ipdemonstrator.config_tools.ConfigTitle;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.grandcentrix.tray.AppPreferences;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;
import org.opencv.ml.Ml;
import org.opencv.ml.SVM;

/**
 * Trains an SVM on two selected features of the labelled objects
 * and saves it
 */

@AlgorithmInfo(name = "Teach SVM",
        icon = "ic_teach",
        category = "Classification",
        acceptedTypes = {ImageMat.TYPE_LEARNED})
public class TeachSVM extends LabelOperation {

    Context mContext;

    DetailPairList details = new DetailPairList("Operation", "placeholder");
    private int imgtype;

    private ConfigTitle featuresTitle;

    private ConfigMultiMenuButton selection;
    private ConfigButton apply;
    private ConfigTable table;

    // True only after a valid two-feature selection that found labelled samples; apply clears it
    // after training, so the next press saves instead of training again.
    private boolean ready = false;

    // objectValues holds detail strings for the table, and objectValuesD the same details as
    // numbers; both share their row index with contours and objectLabels.
    private List<String[]> objectValues;
    private ArrayList<Integer> selectedIndex;

    private List<MatOfPoint> contours;
    private List<double[]> objectValuesD;
    // A label of 0 marks an unlabelled contour, which is left out of training.
    private List<Integer> objectLabels;
    private int classNumber;

    // Seeded with 12345 like PredictSVM, so class n is drawn with colours.get(n - 1) in both
    // operations.
    private final ArrayList<Scalar> colors;
    private int[] trainLabelsArr;
    // Flattened row by row, so sample k's two features sit at 2k and 2k + 1, matching
    // trainLabelsArr[k].
    private float[] trainDataArr;
    private SVM svm;

    public TeachSVM(Context context, ImageMat mat) {
        mContext = context;
        imgtype = mat.getType();
        if (mat.hasContours()){
            contours = mat.getContours();
            objectValues = mat.getContourDetailsStrings();
            objectValuesD = mat.getContourDetailsValues();
            objectLabels = mat.getContourLabels();
            classNumber = mat.getClassNumber();
        }


        // random Colors
        Random rng = new Random(12345);
        colors = new ArrayList<>();
        for (int i = 0; i < 10; ++i) {
            colors.add(new Scalar(rng.nextInt(256), rng.nextInt(256), rng.nextInt(256)));
        }

        selection = new ConfigMultiMenuButton(context, ImageMat.ALL_FEATURES, false, selected ->  {

            // Cleared first so a changed selection cannot keep an earlier ready state.
            ready = false;
            selectedIndex = new ArrayList<>();
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    selectedIndex.add(i);
                }
            }
            int featureCount = selectedIndex.size();
            // Selecting features 0 and 4 gives selectedIndex [0, 4]; any other count shows the
            // error toast below and leaves ready false.
            if (featureCount == 2) {

                List<Integer> trainLabels = new ArrayList<>();
                List<Float> trainData = new ArrayList<>();
                for (int i = 0; i < objectValues.size(); ++i) {
                    // For labels [1, 0, 2], objects 0 and 2 are kept: trainLabels becomes [1, 2]
                    // and trainData [v0[a], v0[b], v2[a], v2[b]].
                    if (objectLabels.get(i) != 0) {
                        trainLabels.add(objectLabels.get(i));
                        for (int j = 0; j < featureCount; j++) {
                            trainData.add((float) objectValuesD.get(i)[selectedIndex.get(j)]);
                        }
                    }
                }
                if (trainLabels.size() > 0) {
                    trainLabelsArr = Ints.toArray(trainLabels);
                    trainDataArr = Floats.toArray(trainData);
                    ready = true;

                    // The preview draws only the axes and the labelled points; no model is trained
                    // yet.
                    trainSVM(true);
                }
            } else {
                Toast.makeText(context, "Error: " + ((featureCount < 2) ? "Less then 2 features selected" : "More then two features selected"), Toast.LENGTH_LONG).show();
            }

            if (ready) {
                apply.setText("Teach and Apply");
                apply.getView().setVisibility(View.VISIBLE);
                table.getView().setVisibility(View.GONE);
            } else {
                apply.getView().setVisibility(View.GONE);
                // Without a valid selection the plot is replaced by the original image and the
                // table is shown again.
                updateListener.updateTemp(mat.getImage());
                table.getView().setVisibility(View.VISIBLE);
            }
        });
        featuresTitle = new ConfigTitle(context, "Select two Features:");
        apply = new ConfigButton(mContext, "Teach and apply");
        apply.getView().setVisibility(View.GONE);

        table = new ConfigTable(context);
        // Copies the image so the outline of the chosen row's contour, drawn with Scalar(255, 0,
        // 0) and a thickness of width / 125 (8 for a 1000 px wide image), never touches the
        // source.
        table.setRowListener((row) -> {
            Mat im = new Mat();
            mat.getImage().copyTo(im);
            if (row < contours.size()) {
                Imgproc.drawContours(im, contours, row, new Scalar(255, 0, 0), mat.width() / 125);
            }
            if (updateListener != null) {
                updateListener.updateTemp(im);
            }
        });
        if (objectValues != null && !objectValues.isEmpty()) {
            // All features start as table columns.
            Boolean[] enabled = new Boolean[ImageMat.ALL_FEATURES.length];
            Arrays.fill(enabled, true);
            fillTable(enabled);
            table.keepFirstRowFix();
        }

    }


    // Draws axes and the training points for preview; with preview false it also trains the SVM,
    // shades the predicted class regions and rings the support vectors. Returns the plot, or null
    // when the data length is not a whole multiple of the label count.
    private Mat trainSVM(boolean preview) {

        int sampleCount = trainLabelsArr.length;
        if (trainDataArr.length % trainLabelsArr.length != 0){
            return null;
        }
        // Six floats for three labels give two features per sample.
        int featureCount = trainDataArr.length/trainLabelsArr.length;

        // Transposed to one array per feature, trainDataD[f][k], so per-feature ranges and point
        // coordinates are easy to read.
        double[][] trainDataD = new double[featureCount][sampleCount];
        double[] maxV = new double[featureCount];
        // Starting at the opposite extremes lets the first value of each feature set both its max
        // and min.
        Arrays.fill(maxV, -Float.MAX_VALUE);
        double[] minV = new double[featureCount];
        Arrays.fill(minV, Float.MAX_VALUE);

        for (int i = 0; i < trainDataArr.length; i++){
            int feature = i%featureCount;
            trainDataD[feature][i/featureCount] = trainDataArr[i];
            if (maxV[feature] < trainDataArr[i]){
                maxV[feature] = trainDataArr[i];
            }
            if (minV[feature] > trainDataArr[i]){
                minV[feature] = trainDataArr[i];
            }
        }

        Mat surface = Mat.zeros(500, 500, CvType.CV_8UC3);
        double[] scale = new double[featureCount];
        double[] offset = new double[featureCount];

        for (int i = 0; i < featureCount; ++i){
            // Maps each feature's range onto pixels 50 to 450. For min 10 and max 30, scale is 20
            // and offset is -150, so 10 lands at 50 and 30 lands at 450. A feature without range
            // keeps scale 1 and lands at 50.
            scale[i] = maxV[i] == minV[i] ? 1 : 400/Math.abs(maxV[i] - minV[i]);
            // Set Offset
            offset[i] = -minV[i]*scale[i] +50;
        }

        if (!preview) {
            svm = SVM.create();
            Mat trainDataM = new Mat(sampleCount, featureCount, CvType.CV_32FC1);
            // Row-major trainDataArr fills the sampleCount x featureCount matrix one sample per
            // row.
            trainDataM.put(0, 0, trainDataArr);
            Mat trainLabelsM = new Mat(sampleCount, 1, CvType.CV_32SC1);
            trainLabelsM.put(0, 0, trainLabelsArr);
            svm.setType(SVM.C_SVC);
            svm.setC(0.1);
            svm.setKernel(SVM.LINEAR);
            svm.setTermCriteria(new TermCriteria(TermCriteria.COUNT, 10000000, 0.000001));
            // trainAuto picks C and the other parameters by cross-validation, so the C of 0.1 set
            // above is not necessarily what the model ends up using.
            if (svm.trainAuto(trainDataM, Ml.ROW_SAMPLE, trainLabelsM)){
                // Feature names are recorded only when training succeeds.
                details.put("Feature 1", ImageMat.ALL_FEATURES[selectedIndex.get(0)]);
                details.put("Feature 2", ImageMat.ALL_FEATURES[selectedIndex.get(1)]);
            }
        }


        // match Canvas Colors
        if (!preview) {
            byte[] buff = new byte[(int) (surface.total() * surface.channels())];
            Mat sampleMat = new Mat(1, 2, CvType.CV_32FC1);
            float[] sampleData = new float[(int) (sampleMat.total() * sampleMat.channels())];


            // Only the 400x400 plot area is classified; each pixel is mapped back through the
            // inverse scale and offset, so with scale 20 and offset -150 column j = 250 becomes
            // feature value 20.
            for (int i = 50; i < surface.rows() - 50; i++) {
                for (int j = 50; j < surface.cols() - 50; j++) {


                    //apply Offset and Factor
                    sampleData[0] = (float) ((j - offset[0]) / scale[0]);
                    sampleData[1] = (float) ((i - offset[1]) / scale[1]);

                    sampleMat.put(0, 0, sampleData);
                    int classification = Math.round(svm.predict(sampleMat));

                    // Only classes 1 to 3 are shaded, at half their point colour so the dots stay
                    // visible; pixels of other classes stay black.
                    if (classification == 1) {
                        buff[(surface.cols() * i + j) * surface.channels()] = (byte) (colors.get(0).val[0] / 2);
                        buff[(surface.cols() * i + j) * surface.channels() + 1] = (byte) (colors.get(0).val[1] / 2);
                        buff[(surface.cols() * i + j) * surface.channels() + 2] = (byte) (colors.get(0).val[2] / 2);
                    } else if (classification == 2) {
                        buff[(surface.cols() * i + j) * surface.channels()] = (byte) (colors.get(1).val[0] / 2);
                        buff[(surface.cols() * i + j) * surface.channels() + 1] = (byte) (colors.get(1).val[1] / 2);
                        buff[(surface.cols() * i + j) * surface.channels() + 2] = (byte) (colors.get(1).val[2] / 2);
                    } else if (classification == 3) {
                        buff[(surface.cols() * i + j) * surface.channels()] = (byte) (colors.get(2).val[0] / 2);
                        buff[(surface.cols() * i + j) * surface.channels() + 1] = (byte) (colors.get(2).val[1] / 2);
                        buff[(surface.cols() * i + j) * surface.channels() + 2] = (byte) (colors.get(2).val[2] / 2);
                    }

                }
            }
            // The buffer replaces the whole image at once; its untouched border bytes are 0, the
            // same black Mat.zeros gave.
            surface.put(0, 0, buff);
        }
        // The vertical axis is at x = 50 and the horizontal axis at y = 450; since rows grow
        // downward, larger feature 2 values are plotted lower.
        Imgproc.line(surface, new Point(50, 50), new Point(50, 450), Scalar.all(255), 4);
        Imgproc.line(surface, new Point(50, 450), new Point(450, 450), Scalar.all(255), 4);


        for (int i = 0; i < trainDataD[0].length; i++) {

            // Reading trainDataD[1] requires at least two features, which the selection listener
            // guarantees.
            long px = Math.round(trainDataD[0][i] * scale[0] + offset[0]);
            long py = Math.round(trainDataD[1][i] * scale[1] + offset[1]);


            Point pt = new Point(px, py);
            System.out.println(pt);
            // Point colour follows the label, so label n uses colours.get(n - 1).
            Imgproc.circle(surface, pt, 5, colors.get(trainLabelsArr[i]-1), -1, 8, 0);
        }

        if (!preview) {
            // support vectors
            Mat sv = svm.getUncompressedSupportVectors();
            float[] svTable = new float[(int) (sv.total() * sv.channels())];
            sv.get(0, 0, svTable);


            for (int i = 0; i < sv.rows(); i++) {
                Point pt = new Point(Math.round(svTable[i * sv.cols()] * scale[0] + offset[0]),
                        Math.round(svTable[i * sv.cols() + 1] * scale[1] + offset[1]));
                // A grey ring of radius 6 circles the radius-5 point it sits on.
                Imgproc.circle(surface, pt, 6, new Scalar(128, 128, 128), 2, 8, 0);
            }
        }
        // The plot goes to the temporary view; apply ignores the returned Mat.
        updateListener.updateTemp(surface);
        return surface;
    }

    @Override
    protected ConfigOption[] getConfigOptions() {
        return new ConfigOption[]{featuresTitle, selection, table, apply};
    }

    @Override
    protected void onContourSelected(int contourIndex) {
        // Rows are highlighted only while the table, not the plot, is visible.
        if (table.getView().getVisibility() == View.VISIBLE) {
            table.highlightRow(contourIndex, true);
        }
    }

    @Override
    protected ImageMat apply(ImageMat mat, ImageMat dst, String message) throws CvException {
        if (message.equals("BUTTON_PRESS")){
            // The button text, saving and toast run through a Handler on the main looper.
            Handler mainHandler = new Handler(mContext.getMainLooper());
            // The first press after a valid selection trains; clearing ready sends the next press
            // to the save branch.
            if (ready && trainLabelsArr != null && trainLabelsArr.length > 0 && trainDataArr != null && trainDataArr.length >0){
                trainSVM(false);
                ready = false;
                mainHandler.post(() -> apply.setText("Save SVM"));
            } else if (svm.isTrained()){
                mainHandler.post(() -> {
                    long time = System.currentTimeMillis();

                    // The file name and the preference key are the same "svm_<millis>" string,
                    // since PredictSVM loads the file by the key it lists and splits the value
                    // "a,b" into feature indices.
                    svm.save(mContext.getFilesDir().getAbsolutePath() + "/svm_" + time);
                    AppPreferences appPreferences = new AppPreferences(mContext);
                    appPreferences.put("svm_" + time, String.valueOf(selectedIndex.get(0)) + "," + String.valueOf(selectedIndex.get(1)));
                    Toast.makeText(mContext, "Saved as\"svm_" + time +"\"", Toast.LENGTH_LONG).show();
                });
            }
        }
        // Always null; the plot reaches the screen through updateTemp instead.
        return null;
    }


    // Writes a header of "#" plus the enabled feature names, then one row per object with its
    // index and the detail strings of the enabled columns.
    private void fillTable(Boolean[] selected) {
        table.clearTable();
        List<String> row = new ArrayList<>();
        row.add("#");
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                row.add(ImageMat.ALL_FEATURES[i]);
            }
        }
        table.addRow(row, true);
        for (int i = 0; i < objectValues.size(); i++) {
            row = new ArrayList<>();
            row.add(String.valueOf(i));
            for (int j = 0; j < selected.length; j++) {
                if (selected[j]) {
                    row.add(objectValues.get(i)[j]);
                }
            }
            table.addRow(row, false);
        }
    }

    @Override
    protected Mat touch(ImageMat mat, Point point) {
        // Touches are passed to LabelOperation only while the table is shown, so the plot ignores
        // them.
        if (table.getView().getVisibility() == View.VISIBLE) {
            return super.touch(mat, point);
        }
        return null;
    }

    @Override
    protected int getImageType() {
        // Reports the input's type, captured in the constructor and never changed.
        return imgtype;
    }

    @Override
    protected DetailPairList getDetails() {
        return details;
    }

    @Override
    protected String getName() {
        return "Teach SVM";
    }
}
