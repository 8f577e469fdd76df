/*
 * Carries one OpenCV image with a type tag, optional contours with per-contour measurements and
 * labels, a class number, a dark-object flag and a record of the last applied operation, so
 * algorithms can pass an image and its analysis as one object. setContours measures contours on a
 * background thread, and the detail getters, copyTo and writeObject join that thread before
 * reading. Serialization writes the fields in a fixed order, stores contours as point pairs and
 * the image as raw Bitmap pixels. On reading it rebuilds the Mat and returns gray or binary images
 * to one channel.
 */
package com.galrorel.ipdemonstrator;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

/**
 * The purpose of this class is to combine the binary and colored Mat objects.
 * means that when only the "ImageMat" object is handled around, the type check is provided implicitly
 * for both binary and colored images. Also, this can be used as a single object entry point for
 * all other functions that do not depend on the images being binary or colored.
 */
public class ImageMat implements Serializable {
    /**
     * Type tags are plain ints compared by equality in hasType; computeTypeFromMat yields only
     * COLOR, GRAY or UNDEFINED, and the other tags come from setType or deserialization.
     */
    public static final int TYPE_UNDEFINED = 0x00000000;
    public static final int TYPE_GRAY = 0x00000001;
    public static final int TYPE_BINARY = 0x00000002;
    public static final int TYPE_COLOR = 0x00000003;
    public static final int TYPE_COMPLEX = 0x00000004; // containts contours and whatnot
    public static final int TYPE_LABELED = 0x00000005;
    public static final int TYPE_LEARNED = 0x00000006;

    private Mat image;
    private int type = TYPE_UNDEFINED;
    private int classNumber = 0;
    private boolean objectTypeDark = false; // false means that the object is bright compared to the background
    private List<MatOfPoint> contours;
    /**
     * Once setContours finishes, the two detail lists hold one entry per contour, in contour
     * order.
     */
    private List<String[]> contourDetailsStrings;
    private List<double[]> contourDetailsValues;
    private List<Integer> contourLabels;

    /**
     * Describes the last operation applied; constructors other than the copy constructor start it
     * as a single Operation/placeholder pair.
     */
    private DetailPairList lastApplied;

    /**
     * Transient because a Thread cannot be serialized; after deserialization it is null, so
     * awaitDetails returns at once.
     */
    private transient Thread detailsThread;

    ImageMat(){
        image = new Mat();
        contours = new ArrayList<>();
        contourDetailsStrings = new ArrayList<>();
        contourDetailsValues = new ArrayList<>();
        contourLabels = new ArrayList<>();
        lastApplied = new DetailPairList("Operation", "placeholder");
    }

    /**
     * Type follows the converted Mat: 8-bit three-channel gives COLOR, 8-bit one-channel gives
     * GRAY, anything else UNDEFINED.
     */
    ImageMat(Bitmap bitmap){
        image = OpencvConversions.convertBitMapToMat(bitmap);
        type = computeTypeFromMat(image);
        contours = new ArrayList<>();
        contourDetailsStrings = new ArrayList<>();
        contourDetailsValues = new ArrayList<>();
        contourLabels = new ArrayList<>();
        lastApplied = new DetailPairList("Operation", "placeholder");
    }

    /**
     * Pixels are deep-copied. The contour and detail lists are new ArrayLists whose elements are
     * shared with the source. Reading the source's detail getters waits for its background
     * measurement. classNumber is not copied and stays 0, and lastApplied stays null when the
     * source's is null.
     */
    public ImageMat(ImageMat copyFrom) {
        image = new Mat();
        copyFrom.getImage().copyTo(image);
        if(copyFrom.getContours() != null){
            copyContours(copyFrom.getContours(), copyFrom.getContourDetailsValues(), copyFrom.getContourDetailsStrings(), copyFrom.getContourLabels());
        } else {
            contours = new ArrayList<>();
            contourDetailsStrings = new ArrayList<>();
            contourDetailsValues = new ArrayList<>();
            contourLabels = new ArrayList<>();
        }
        type = copyFrom.getType();
        objectTypeDark = copyFrom.isObjectTypeDark();
        if (copyFrom.getLastApplied() != null) {
            // OBS: as long as the class shallow copies everything, the copied object must have a new DetailPair object
            lastApplied = new DetailPairList(copyFrom.getLastApplied());
        }

    }

    ImageMat(Mat mat){
        image = new Mat();
        // The pixels are copied, so later changes to mat do not reach this image.
        mat.copyTo(image);
        type = computeTypeFromMat(image);
        contours = new ArrayList<>();
        contourDetailsStrings = new ArrayList<>();
        contourDetailsValues = new ArrayList<>();
        contourLabels = new ArrayList<>();
        lastApplied = new DetailPairList("Operation", "placeholder");
    }

    /**
     * Unlike the copy constructor, this shares references: the image Mat and all contour lists
     * become the same objects as in buffer, so later changes through one show in the other.
     * lastApplied and classNumber keep their current values. The details getters on buffer wait
     * for its background thread.
     */
    void set(ImageMat buffer){
        image = buffer.getImage();
        type = buffer.getType();
        contourLabels = buffer.getContourLabels();
        contourDetailsStrings = buffer.getContourDetailsStrings();
        contourDetailsValues = buffer.getContourDetailsValues();
        contours = buffer.getContours();
        objectTypeDark = buffer.isObjectTypeDark();
    }

    public DetailPairList getLastApplied() {
        return lastApplied;
    }

    public void setLastApplied(DetailPairList lastApplied) {
        // Stores a new list, so later adds or removes on the argument do not affect this object.
        this.lastApplied = new DetailPairList(lastApplied);
    }

    public int getClassNumber() {
        return classNumber;
    }

    public void setClassNumber(int classNumber) {
        this.classNumber = classNumber;
    }

    public List<Integer> getContourLabels() {
        return contourLabels;
    }

    public void setContourLabels(List<Integer> contourLabels) {
        this.contourLabels = new ArrayList<>(contourLabels);
    }

    public List<MatOfPoint> getContours(){return contours;}

    /**
     * Names in the same order as the value and string arrays built in setContours, so
     * ALL_FEATURES[k] labels column k; e.g. index 5 is Aspect Ratio and index 9 is Formfactor.
     */
    public static String[] ALL_FEATURES = new String[]{"Center X", "Center Y", "Area", "Width", "Height", "Aspect Ratio", "Roundness", "Perimeter", "Angle", "Formfactor", "Compactness"};

    public void setObjectTypeDark(boolean objectTypeDark) {
        this.objectTypeDark = objectTypeDark;
    }

    public boolean isObjectTypeDark() {
        return objectTypeDark;
    }

    /**
     * Builds new outer lists; the MatOfPoint objects, arrays and labels inside are shared with the
     * arguments.
     */
    void copyContours(List<MatOfPoint> contours, List<double[]> detailsValues, List<String[]> detailsStrings, List<Integer> contoursLabels){
        this.contours = new ArrayList<>(contours);
        contourDetailsValues = new ArrayList<>(detailsValues);
        contourDetailsStrings = new ArrayList<>(detailsStrings);
        contourLabels = new ArrayList<>(contoursLabels);
    }

    /*computes the contour details on a background thread*/
    public void setContours(final List<MatOfPoint> contours, final Mat contourImage, List<MatOfPoint> last_contours){
        // The detail lists are replaced before the thread starts, and the thread fills only these
        // two. Readers wait for it in awaitDetails. contourLabels is left as it was.
        this.contours = new ArrayList<>(contours);
        // The thread writes through these locals. If clearContours or copyContours later reassigns
        // the fields, it keeps filling the old lists. The loop reads the contours argument, not
        // this.contours.
        final List<double[]> detailsValues = contourDetailsValues = new ArrayList<>();
        final List<String[]> detailsStrings = contourDetailsStrings = new ArrayList<>();
        detailsThread = new Thread(() -> {
            for (int i = 0; i < contours.size(); i++) {
                MatOfPoint2f currentContour2f = new MatOfPoint2f();
                // minAreaRect, contourArea and arcLength below are given this 32-bit float copy of
                // the points.
                contours.get(i).convertTo(currentContour2f, CvType.CV_32F);
                double x = 0, y = 0;
                // Centroid from spatial moments, x = m10/m00 and y = m01/m00; e.g. a filled square
                // from (0,0) to (10,10) has m00 = 100 and m10 = 500, so x = 5.
                Moments moments = Imgproc.moments(contours.get(i));

                // A zero m00 means a contour without area, such as a point or a line. A zero m10
                // or m01 also lands in the fallback, even for a shape with area.
                if(moments.m10 != 0 && moments.m01 != 0 && moments.m00 != 0){
                    x = (moments.m10 / moments.m00);
                    y = (moments.m01 / moments.m00);
                } else {
                    /*contour is probably a single point so just set center as that point*/
                    Rect boundBox = Imgproc.boundingRect(contours.get(i));
                    // Bounding-box centre, e.g. x = 4 and width = 3 give a centre x of 5.5.
                    x = boundBox.x + (double) boundBox.width / 2;
                    y = boundBox.y + (double) boundBox.height / 2;
                }

                RotatedRect rotatedRect = Imgproc.minAreaRect(currentContour2f);
                double area = Imgproc.contourArea(currentContour2f);
                double perimeter = Imgproc.arcLength(currentContour2f, true);
                // Compares the area with a circle whose diameter is the rotated rectangle's
                // height, 4A/(πh²); a circle of diameter d has A = πd²/4 and gives 1.
                double roundness = (4 * area) / (Math.PI * Math.pow(rotatedRect.size.height, 2));
                double rectangleArea = rotatedRect.size.area();
                double width, height;
                // Sides are swapped when |angle| exceeds 45, and both get +1; e.g. a 10×20
                // rectangle at angle 60 gives width 21 and height 11.
                if(Math.abs(rotatedRect.angle) > 45){
                    width = rotatedRect.size.height + 1;
                    height = rotatedRect.size.width + 1;
                } else {
                    width = rotatedRect.size.width + 1;
                    height = rotatedRect.size.height + 1;
                }
                double aspectRatio;
                // Larger side over smaller, so the ratio is at least 1; the +1 above keeps both
                // sides at least 1, so the divisor is never zero.
                if (width > height)
                    aspectRatio = width / height;
                else
                    aspectRatio = height / width;
                double angle = rotatedRect.angle;
                // 4πA/P² is 1 for a circle and smaller for other shapes; a contour with zero area
                // and zero perimeter gives 0/0, which is NaN.
                double compactness = (4 * Math.PI * area) / Math.pow(perimeter,2);
                // Diameter of the circle with the same area, divided by the rotated rectangle's
                // height; 1 for a circle.
                double formFactor = (Math.sqrt(4 * area / Math.PI)) / rotatedRect.size.height;

                /*store strings and unrounded values for displaying and using algorithms on*/
                double[] detailsValueArray = new double[]{x, y, area, width, height, aspectRatio, roundness, perimeter, angle, formFactor, compactness};
                // Area is printed unrounded and width and height are rounded to integers. The rest
                // use two decimals with an English locale, so the decimal separator is a dot.
                String[] detailsStringArray = new String[]{String.format(Locale.ENGLISH, "%.2f", x),
                        String.format(Locale.ENGLISH, "%.2f", y),
                        String.valueOf(area),
                        String.valueOf((int) Math.round(width)),
                        String.valueOf((int) Math.round(height)),
                        String.format(Locale.ENGLISH, "%.2f", aspectRatio),
                        String.format(Locale.ENGLISH, "%.2f", roundness),
                        String.format(Locale.ENGLISH, "%.2f", perimeter),
                        String.format(Locale.ENGLISH, "%.2f", angle),
                        String.format(Locale.ENGLISH, "%.2f", formFactor),
                        String.format(Locale.ENGLISH, "%.2f", compactness)};

                // Appended in contour order on the background thread, so readers must go through
                // awaitDetails before using these lists.
                detailsValues.add(detailsValueArray);
                detailsStrings.add(detailsStringArray);
            }
        });
        // Returns at once; the details are complete only after the thread ends.
        detailsThread.start();

    }

    /**
     * Waits until the details that setContours computes in the background are complete.
     */
    private void awaitDetails() {
        try {
            // A null thread or one that has already ended returns immediately. If interrupted, the
            // flag is restored and the method returns while the lists may still be filling.
            if (detailsThread != null)
                detailsThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public List<String[]> getContourDetailsStrings() {
        awaitDetails();
        return contourDetailsStrings;
    }

    void setContourDetails(List<String[]> details) {
        this.contourDetailsStrings = new ArrayList<>(details);
    }

    public List<double[]> getContourDetailsValues() {
        awaitDetails();
        return contourDetailsValues;
    }

    void setContourDetailsValues(List<double[]> contourDetailsValues) {
        this.contourDetailsValues = new ArrayList<>(contourDetailsValues);
    }

    public Mat getImage() {
        return image;
    }

    public void setImage(Mat image) {
        // Copies into the existing Mat, so this.image keeps its identity; OpenCV reallocates it if
        // the size or type differ.
        image.copyTo(this.image);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void copyTo(ImageMat destination){
        // Waits for pending details so the destination gets complete lists. Contours are copied
        // only when contours and both detail lists are non-null. classNumber is not copied.
        awaitDetails();
        destination.setImage(image);
        destination.setType(type);
        destination.setObjectTypeDark(this.isObjectTypeDark());
        if(this.contours != null && this.contourDetailsStrings != null && this.contourDetailsValues != null) {
            destination.copyContours(this.contours, this.contourDetailsValues, this.contourDetailsStrings, this.contourLabels);
        }
        if(this.lastApplied != null)
            destination.setLastApplied(lastApplied);
    }

    public int width(){
        return image.width();
    }

    int height(){
        return image.height();
    }

    boolean hasType(int t){
        return type == t;
    }

    /**
     * True as soon as any entry equals type; an empty array gives false.
     */
    boolean hasType(int[] successfulMatches){
        boolean result = false;
        for (int successfulMatch : successfulMatches) {
            if (type == successfulMatch) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean hasContours(){
        return contours != null && !contours.isEmpty();
    }

    public Bitmap getBitmap(){
        return OpencvConversions.convertMatToBitMap(image);
    }

    public Size size(){
        return image.size();
    }

    void release(){
        image.release();
    }

    private int computeTypeFromMat(Mat img){
        int type;
        if (img.type() == CvType.CV_8UC3) {
            type = TYPE_COLOR;
        } else if (img.type() == CvType.CV_8UC1) {
            type = TYPE_GRAY;
        } else {
            type = TYPE_UNDEFINED;
        }
        return type;
    }

    public Mat toBinary(boolean copy){
        // With copy false, contours are drawn straight into this image. Each is filled (thickness
        // -1) with 0 for dark objects or 255 for bright ones. Without contours the pixels are
        // returned unchanged.
        Mat binary = new Mat();
        if(copy)
            image.copyTo(binary);
        else
            binary = image;
        if(hasContours()){
            for (int i = 0; i < contours.size(); i++) {
                Imgproc.drawContours(binary, contours, i, Scalar.all((objectTypeDark)?0:255), -1);
            }
        } // else do nothing
        return binary;
    }

    public void clearContours(){
        // Resets contour data and classNumber while keeping the image, type and lastApplied.
        contours = new ArrayList<>();
        contourDetailsValues = new ArrayList<>();
        contourDetailsStrings = new ArrayList<>();
        contourLabels = new ArrayList<>();
        classNumber = 0;
    }



    /**
     * Serializable point pair used because MatOfPoint is not written directly; each contour is
     * stored as a Couple array.
     */
    class Couple implements Serializable{
        double first, second;

        Couple(double a, double b){
            first = a;
            second = b;
        }

        public double getFirst() {
            return first;
        }

        public void setFirst(double first) {
            this.first = first;
        }

        public double getSecond() {
            return second;
        }

        public void setSecond(double second) {
            this.second = second;
        }
    }

    /**
     * Static, so every instance reuses them across calls; each is replaced only when a larger size
     * is needed, so they never shrink.
     */
    private static ByteBuffer pixelBuffer;
    private static byte[] pixelBytes;
    private void writeObject(ObjectOutputStream oos) throws IOException {
        awaitDetails();
        List<Couple[]> cont = new ArrayList<>();

        for (MatOfPoint mop : contours) {
            Point[] pointArray = mop.toArray();
            Couple[] couples = new Couple[pointArray.length];
            for (int i = 0; i < pointArray.length; i++) {
                Point p = pointArray[i];
                couples[i] = new Couple(p.x, p.y);
            }
            cont.add(couples);
        }

        // Written order: type, lastApplied pairs, contour points, detail strings, detail values,
        // labels, classNumber, objectTypeDark, then rowBytes, height, width, buffer length and
        // pixels. readObject must read in exactly this order. lastApplied must be non-null here.
        oos.writeInt(type);
        oos.writeObject(lastApplied.getAttributes());
        oos.writeObject(cont);
        oos.writeObject(contourDetailsStrings);
        oos.writeObject(contourDetailsValues);
        oos.writeObject(contourLabels);
        oos.writeInt(classNumber);
        oos.writeBoolean(objectTypeDark);

        /*the image is written as raw bitmap pixels*/
        Bitmap image = getBitmap();
        oos.writeInt(image.getRowBytes());
        oos.writeInt(image.getHeight());
        oos.writeInt(image.getWidth());

        ByteBuffer buffer;
        // e.g. rowBytes 1280 and height 480 need 614,400 bytes.
        int len = image.getRowBytes() * image.getHeight();
        if (pixelBuffer == null || len > pixelBuffer.capacity()){
            buffer = ByteBuffer.allocate(len);
            pixelBuffer = buffer;
        }else {
            buffer = pixelBuffer;
        }
        // The recorded length is the buffer's capacity, which can exceed this image's len when a
        // larger buffer from an earlier call is reused.
        oos.writeInt(buffer.capacity());

        ((Buffer) buffer).position(0);
        // The position is reset before this copy and again before the bytes are read back out into
        // pixelBytes.
        image.copyPixelsToBuffer(buffer);
        byte[] array;
        if (pixelBytes == null || len > pixelBytes.length){
            pixelBytes = new byte[len];
        }
        ((Buffer) buffer).position(0);
        buffer.get(pixelBytes);
        array = pixelBytes;
        oos.write(array, 0, array.length);
    }

    /**
     * detailsThread stays null after this, so the getters do not wait.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        type = ois.readInt();
        lastApplied = new DetailPairList((List<DetailPairList.DetailPair>)ois.readObject());
        List<Couple[]> cont = (List<Couple[]>) ois.readObject();
        contours = new ArrayList<>();

        // A null or empty contour list leaves contours empty.
        if (cont != null && !cont.isEmpty()) {
            for (Couple[] couples : cont) {
                List<Point> pointList = new ArrayList<>();
                for (int i = 0; i < couples.length; i++) {
                    pointList.add(new Point(couples[i].getFirst(), couples[i].getSecond()));
                }
                MatOfPoint mop = new MatOfPoint();
                mop.fromList(pointList);
                contours.add(mop);
            }
        }
        contourDetailsStrings = (List<String[]>) ois.readObject();
        contourDetailsValues = (List<double[]>) ois.readObject();
        contourLabels = (List<Integer>) ois.readObject();
        classNumber = ois.readInt();
        objectTypeDark = ois.readBoolean();

        int rowBytes = ois.readInt();
        int height = ois.readInt();
        int width = ois.readInt();
        int length = ois.readInt();

        if (pixelBytes == null || length > pixelBytes.length){
            pixelBytes = new byte[length];
        }
        int total = 0;
        // Reads while available() reports bytes, each call asking for that count into pixelBytes
        // at offset total.
        while(ois.available() > 0){
            int read = ois.read(pixelBytes, total, ois.available());
            total += read;
        }

        if (pixelBuffer == null || length > pixelBuffer.capacity()){
            pixelBuffer = ByteBuffer.allocate(length);
        }
        ((Buffer) pixelBuffer).position(0);
        // Copies all of pixelBytes into the buffer from position 0, after which the position is
        // reset again for the Bitmap copy.
        pixelBuffer.put(pixelBytes);
        ((Buffer) pixelBuffer).position(0);
        // RGB_565 uses 2 bytes per pixel; e.g. 640×480 takes 614,400 bytes from the buffer.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        b.copyPixelsFromBuffer(pixelBuffer);
        image = OpencvConversions.convertBitMapToMat(b);
        // A gray or binary image with more than one channel is converted to one channel. Binary
        // images are then re-thresholded at 128, so pixels become exactly 0 or 255; e.g. 130
        // becomes 255 and 128 becomes 0.
        if(type == TYPE_BINARY || type == TYPE_GRAY){
            if(image.channels()> 1){
                Imgproc.cvtColor(image, image, Imgproc.COLOR_BGR2GRAY);
            }
            if(type == TYPE_BINARY){
                Imgproc.threshold(image, image, 128.0, 255.0, Imgproc.THRESH_BINARY);
            }
        }
    }
}
