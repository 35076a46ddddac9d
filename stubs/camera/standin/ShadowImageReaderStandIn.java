// Part of the camera stand-in (see CameraStandIn): an ImageReader whose surface the camera fills
// with whole frames (JPEG bytes, or RAW16 rows of width x 2 bytes), handed out as Images.
package standin;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ImageReader.class)
public class ShadowImageReaderStandIn extends ShadowImageReader {
    static final Map<Surface, ShadowImageReaderStandIn> READERS = new ConcurrentHashMap<>();

    @RealObject
    private ImageReader mReader;
    private Surface mSurface;
    private ImageReader.OnImageAvailableListener mListener;
    private Handler mHandler;
    private final ArrayDeque<Image> mImages = new ArrayDeque<>();
    private volatile boolean mClosed;

    @Implementation
    public Surface getSurface() {
        if (mSurface == null) {
            mSurface = new Surface();
            READERS.put(mSurface, this);
        }
        return mSurface;
    }

    @Implementation
    public void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        mListener = listener;
        mHandler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
    }

    @Implementation
    public synchronized Image acquireNextImage() {
        // Acquiring frees a slot here; in Android an image counts against maxImages until closed.
        return mImages.poll();
    }

    @Implementation
    protected void close() {
        mClosed = true;
        if (mSurface != null) {
            READERS.remove(mSurface);
        }
    }

    int getFormat() {
        return mReader.getImageFormat();
    }

    /** Queues one frame and tells the listener, as the camera does when it fills the surface. */
    void deliver(byte[] bytes, int rowStride) {
        if (mClosed) {
            return;
        }
        synchronized (this) {
            if (mImages.size() >= mReader.getMaxImages()) {
                return;
            }
            mImages.add(new FrameImage(mReader.getImageFormat(), mReader.getWidth(), mReader.getHeight(), bytes, rowStride));
        }
        if (mListener != null) {
            final ImageReader.OnImageAvailableListener listener = mListener;
            mHandler.post(() -> listener.onImageAvailable(mReader));
        }
    }

    /** One frame of the stand-in camera. */
    static final class FrameImage extends Image {
        private final int mFormat, mWidth, mHeight;
        private final Plane[] mPlanes;
        /**
         * Stays 0 unless set, unlike a camera frame, which carries its capture time.
         */
        private long mTimestamp;

        FrameImage(int format, int width, int height, byte[] bytes, int rowStride) {
            mFormat = format;
            mWidth = width;
            mHeight = height;
            mPlanes = new Plane[]{new Plane() {
                private final ByteBuffer mBuffer = ByteBuffer.wrap(bytes);

                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return rowStride == 0 ? 0 : 2; }
                @Override public ByteBuffer getBuffer() { return mBuffer; }
            }};
        }

        @Override public int getFormat() { return mFormat; }
        @Override public int getWidth() { return mWidth; }
        @Override public int getHeight() { return mHeight; }
        @Override public long getTimestamp() { return mTimestamp; }
        @Override public void setTimestamp(long timestamp) { mTimestamp = timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return mPlanes; }
        @Override public void close() { }
    }
}
