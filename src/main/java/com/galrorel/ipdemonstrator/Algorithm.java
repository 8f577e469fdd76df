/*
 * Abstract base for image-processing steps: a subclass supplies its config options, accepted image
 * type, details and name, and implements apply, which turns a feature image, a target image and an
 * action keyword into a result. Results can be pushed through the UpdateListener set by
 * setUpdateListener, as final ImageMats or temporary Mats. touch returns null unless a subclass
 * overrides it.
 */
package com.galrorel.ipdemonstrator;

import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Point;

public abstract class Algorithm {
    protected UpdateListener updateListener;

    protected abstract ConfigOption[] getConfigOptions();

    public interface UpdateListener{
        void updateFinal(ImageMat img);
        void updateTemp(Mat img);
    }

    void setUpdateListener(UpdateListener listener){
        updateListener = listener;
    }
    protected abstract int getImageType();
    protected abstract DetailPairList getDetails();

    protected abstract String getName();

    protected abstract ImageMat apply(ImageMat feature, ImageMat image, String action) throws CvException;

    protected Mat touch(ImageMat image, Point coords) throws CvException {return null;}

}
