// Part of the camera stand-in (see CameraStandIn): the capture session. A capture renders the
// scene for the request's torch state into each ImageReader it targets and then reports the
// capture completed; a repeating request reports a completed capture every FRAME_MILLISECONDS.
package standin;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(CameraCaptureSessionImpl.class)
public class ShadowCaptureSessionStandIn extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSessionImpl mSession;
    private int mSequence;
    private Runnable mRepeating;
    private Handler mRepeatingHandler;

    private static boolean torchOn(CaptureRequest request) {
        Integer flash = request.get(CaptureRequest.FLASH_MODE);
        return flash != null && flash == CaptureRequest.FLASH_MODE_TORCH;
    }

    private TotalCaptureResult result() {
        // Results carry empty metadata, so every key reads null, unlike a camera's results.
        return new TotalCaptureResult(new CameraMetadataNative(), mSequence);
    }

    @Override
    @Implementation
    protected synchronized int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        stopRepeating();
        final Handler target = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        final int sequence = ++mSequence;
        mRepeatingHandler = target;
        mRepeating = new Runnable() {
            @Override
            public void run() {
                synchronized (ShadowCaptureSessionStandIn.this) {
                    if (mRepeating != this) {
                        return;
                    }
                }
                render(request);
                if (callback != null) {
                    callback.onCaptureCompleted(mSession, request, result());
                }
                target.postDelayed(this, CameraStandIn.FRAME_MILLISECONDS);
            }
        };
        target.postDelayed(mRepeating, CameraStandIn.FRAME_MILLISECONDS);
        return sequence;
    }

    @Override
    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // Frames are filled before capture returns, unlike a camera, which fills them later.
        render(request);
        if (callback != null) {
            Handler target = handler == null ? new Handler(Looper.getMainLooper()) : handler;
            target.post(() -> callback.onCaptureCompleted(mSession, request, result()));
        }
        return ++mSequence;
    }

    /** Fills the request's ImageReader targets with the scene. */
    private static void render(CaptureRequest request) {
        Bitmap scene = null;
        for (Surface surface : request.getTargets()) {
            ShadowImageReaderStandIn reader = ShadowImageReaderStandIn.READERS.get(surface);
            if (reader == null) {
                continue;
            }
            if (scene == null) {
                scene = CameraStandIn.scene(torchOn(request));
            }
            if (reader.getFormat() == ImageFormat.RAW_SENSOR) {
                reader.deliver(CameraStandIn.raw(scene), CameraStandIn.WIDTH * 2);
            } else {
                reader.deliver(CameraStandIn.jpeg(scene), 0);
            }
        }
    }

    private synchronized void stopRepeating() {
        if (mRepeating != null && mRepeatingHandler != null) {
            mRepeatingHandler.removeCallbacks(mRepeating);
        }
        mRepeating = null;
    }

    @Override
    @Implementation
    protected void close() {
        stopRepeating();
        super.close();
    }
}
