/*
 * Shared base for the label steps, handling taps on the image. touch finds the first contour
 * containing the tapped point, outlines it on a copy and reports its index through
 * onContourSelected. When nothing is hit it reports -2, and each subclass decides what a selection
 * means. The image passed in is left unchanged.
 */
package com.galrorel.ipdemonstrator.imgproc_operations;

import com.galrorel.ipdemonstrator.Algorithm;
import com.galrorel.ipdemonstrator.ImageMat;

import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public abstract class LabelOperation extends Algorithm {

    @Override
    protected Mat touch(ImageMat img, Point point){

        Mat result = new Mat();

        List<MatOfPoint> contours = img.getContours();

        img.getImage().copyTo(result);

        if (!contours.isEmpty()){

            for(int i = 0; i < contours.size(); i++) {

                MatOfPoint2f pointToTest = new MatOfPoint2f();

                contours.get(i).convertTo(pointToTest, CvType.CV_32F);

                // -1 means outside, so a point on an object's edge also selects it.
                if (Imgproc.pointPolygonTest(pointToTest, point, false) != -1) {

                    // Outline thickness is width / 125, for example 8 pixels for an image 1000
                    // wide.
                    Imgproc.drawContours(result, contours, i, new Scalar(255,0,0), img.width() / 125);

                    onContourSelected(i);

                    return result;
                }
            }
        }

        onContourSelected(-2);

        return result;
    }

    protected abstract void onContourSelected(int index);
}
