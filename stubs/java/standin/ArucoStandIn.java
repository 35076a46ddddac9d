// Stand-in for the aruco_opencv native library, which is not in the repository and can't be had.
// stubs/native/aruco_opencv.c hands CropMarkExtractorAruco.jniGetArucoCorners to the method here,
// which detects the markers with the served OpenCV's ArUco detector (DICT_ARUCO_ORIGINAL, which
// holds the card's ids 241, 923, 1001 and 1007) and returns the layout that ArucoSymbol parses:
// [id count, marker count, ids..., 4 corners (x, y) per marker..., rotation (3), translation (3)],
// the pose being the first marker's, for a unit-sized marker and a nominal camera; null when no
// marker is found.
package standin;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.objdetect.ArucoDetector;
import org.opencv.objdetect.Objdetect;

import java.util.ArrayList;
import java.util.List;

public final class ArucoStandIn {
    /** ArucoSymbol reads at most 44 floats: 2 counts, 4 ids, 4 x 8 corners and the pose. */
    private static final int MAXIMUM_MARKERS = 4;

    private ArucoStandIn() {
    }

    /** A view of a Mat that the caller owns: it must not free the Mat when it is collected. */
    private static final class BorrowedMat extends Mat {
        BorrowedMat(long address) {
            super(address);
        }

        @Override
        protected void finalize() {
        }
    }

    public static float[] jniGetArucoCorners(long grayAddress, long colorAddress) {
        Mat gray = new BorrowedMat(grayAddress);
        List<Mat> corners = new ArrayList<>();
        Mat ids = new Mat();
        new ArucoDetector(Objdetect.getPredefinedDictionary(Objdetect.DICT_ARUCO_ORIGINAL)).detectMarkers(gray, corners, ids);
        int count = Math.min(MAXIMUM_MARKERS, corners.size());
        if (count == 0) {
            return null;
        }
        float[] result = new float[2 + count + 8 * count + 6];
        result[0] = count;
        result[1] = count;
        for (int i = 0; i < count; i++) {
            result[2 + i] = (float) ids.get(i, 0)[0];
            float[] points = new float[8];
            corners.get(i).get(0, 0, points);
            System.arraycopy(points, 0, result, 2 + count + 8 * i, 8);
        }

        MatOfPoint3f marker = new MatOfPoint3f(new Point3(-0.5, 0.5, 0), new Point3(0.5, 0.5, 0), new Point3(0.5, -0.5, 0), new Point3(-0.5, -0.5, 0));
        MatOfPoint2f seen = new MatOfPoint2f();
        corners.get(0).reshape(2, 4).convertTo(seen, CvType.CV_32FC2);
        double focal = Math.max(gray.cols(), gray.rows());
        Mat camera = Mat.eye(3, 3, CvType.CV_64F);
        camera.put(0, 0, focal, 0, gray.cols() / 2.0, 0, focal, gray.rows() / 2.0, 0, 0, 1);
        Mat rotation = new Mat(), translation = new Mat();
        if (Calib3d.solvePnP(marker, seen, camera, new MatOfDouble(), rotation, translation)) {
            for (int i = 0; i < 3; i++) {
                result[result.length - 6 + i] = (float) rotation.get(i, 0)[0];
                result[result.length - 3 + i] = (float) translation.get(i, 0)[0];
            }
        }
        return result;
    }
}
