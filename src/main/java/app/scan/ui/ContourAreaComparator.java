/*
 * Comparator that orders OpenCV contours by their computed area, from largest to smallest.
 */
package app.scan.ui;

import java.util.Comparator;

import org.opencv.core.MatOfPoint;
import org.opencv.imgproc.Imgproc;

public class ContourAreaComparator implements Comparator<MatOfPoint>{

    public ContourAreaComparator(CropFragment cropFragment) {
    }

    // sorts contours by area, largest first
    @Override
    public int compare(MatOfPoint o1,MatOfPoint o2){

        double area1 = Imgproc.contourArea(o1);
        double area2 = Imgproc.contourArea(o2);

        // Swapping the arguments reverses the natural order: for areas 50 and 200,
        // Double.compare(200, 50) is 1, so the 50 contour sorts after the 200 one.
        return Double.compare(area2, area1);
    }

};
