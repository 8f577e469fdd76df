package com.galrorel.ipdemonstrator;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Converts between OpenCV Mats and Android Bitmaps, and inspects a Mat's type and pixel values.
 */
public class OpencvConversions {

    /**
     * Returns null if the bitmap cannot be created or filled. Any Mat that is not CV_32FC2 is
     * handed to matToBitmap as it is.
     */
    public static Bitmap convertMatToBitMap(Mat input) {
        Bitmap bmp = null;
        if (input.type()!=CvType.CV_32FC2) {
            try {
                bmp = Bitmap.createBitmap(input.cols(), input.rows(), Bitmap.Config.RGB_565);
                Utils.matToBitmap(input, bmp);
            } catch (Exception e) {
                e.printStackTrace();
                bmp = null;
            }
        }
        else{
            // two-channel (complex) mats are shown as log-scaled magnitude
            List<Mat> l = new ArrayList<>();
            Core.split(input, l);
            Mat layer1 = l.get(0);
            Mat layer2 = l.get(1);
            Mat out = new Mat();
            Core.magnitude(layer1, layer2, out);
            // Adding 1 before the log maps a zero magnitude to log(1) = 0 instead of minus
            // infinity.
            Mat temp = Mat.ones(out.size(), CvType.CV_32F);
            Core.add(temp, out, out);
            Core.log(out, out);
            Mat output = new Mat();
            // Min-max scaling stretches the smallest log value to 0 and the largest to 255 in one
            // 8-bit channel.
            Core.normalize(out, output, 0, 255, Core.NORM_MINMAX, CvType.CV_8UC1);
            try {
                bmp = Bitmap.createBitmap(output.cols(), output.rows(), Bitmap.Config.RGB_565);
                Utils.matToBitmap(output, bmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    public static Mat convertBitMapToMat(Bitmap bmp) {
        Mat m = new Mat(bmp.getWidth(), bmp.getHeight(), CvType.CV_8UC1);
        try {
            // matToBitmap's counterpart gives a four-channel Mat from an ARGB_8888 bitmap, so the
            // alpha check below normally applies. The caller's bitmap is left unchanged.
            Bitmap tmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
            Utils.bitmapToMat(tmp, m);
            if (m.channels() == 4){ // just get rid of unusable alpha channel
                Imgproc.cvtColor(m, m, Imgproc.COLOR_BGRA2BGR);
            }
            // isMatGrayscale scans every pixel, so this costs a full pass over colour images.
            if (m.channels() > 2 && isMatGrayscale(m)){ // reduce 3 channels to one, if channels are all the same
                Imgproc.cvtColor(m, m, Imgproc.COLOR_RGB2GRAY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m;
    }

    /**
     * Only CV_8UC1 counts as grayscale without a scan. Other one- or two-channel types return
     * false. With three or more channels only the first three are compared. An empty multi-channel
     * Mat returns true.
     */
    public static boolean isMatGrayscale(Mat img) {
        if (img.type()==CvType.CV_8UC1){
            return true;
        }
        if (img.channels() >= 3) { // multi-channel images are grayscale only if all channels match
            for (int y = 0; y < img.rows(); y++) {
                for (int x = 0; x < img.cols(); x++) {
                    double[] bgr = img.get(y, x);
                    if (bgr[0] != bgr[1] || bgr[0] != bgr[2]) {
                        //return false for color images
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }
    //Check if an Opencv Mat is truely binary (just black and white)
    public static boolean isMatBinary (Mat img) {
        // type % 8 is the depth, so this keeps only 8-bit unsigned Mats of any channel count.
        if (img.type()%8 != 0) {
            return false;
        }
        // Two-channel Mats match neither branch, so their pixels are never rejected. An empty Mat
        // returns true.
        for (int y = 0; y < img.rows(); y++) {
            for (int x = 0; x < img.cols(); x++) {
                if (img.channels() == 1) {
                    int grayValue = (int) img.get(y, x)[0];
                    if (!(grayValue == 0 || grayValue == 255)) {
                        //return false for images with grey values other than only black or white
                        return false;
                    }
                } else if (img.channels() >= 3) {
                    double[] bgr = img.get(y, x);
                    if (!((bgr[0] == 0 || bgr[0] == 255) && (bgr[1] == 0 || bgr[1] == 255) && (bgr[2] == 0 || bgr[2] == 255))) {
                        //return false for images with colored speckles
                        return false;
                    }
                }
            }
        }
        return true;
    }
    /**
     * Maps a type to its bit depth, taking depth from type % 8. Examples: CV_8UC3 (16) gives 17
     * and then 8. CV_16SC1 (3) gives 2 and then 16. CV_32FC2 (13) gives 12 and then 32.
     */
    public static int getMatBitDepth (Mat img) {
        int type = img.type();
        if (type % 2 != 0) { // odd depths share the bit size of the even depth below
            type = type - 1;
        }
        if (type % 8 == 0){ //moves 8-bit unsigned depth (0) to 1 so it maps to 8 bits
            type = type + 1;
        }
        if (type % 8 == 6){ //64-bit depth (6) has 64 bits
            return 64;
        }
        int res_bit = (type % 8) * 8;
        return res_bit;
    }
}
