// Part of the camera stand-in (see CameraStandIn): the stream configurations of the back camera,
// JPEG and RAW_SENSOR at the sensor's size.
package standin;

import android.graphics.ImageFormat;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StreamConfigurationMap.class)
public class ShadowStreamConfigurationMapStandIn {
    @Implementation
    public boolean isOutputSupportedFor(int format) {
        return format == ImageFormat.JPEG || format == ImageFormat.RAW_SENSOR;
    }

    @Implementation
    public Size[] getOutputSizes(int format) {
        return isOutputSupportedFor(format) ? new Size[]{new Size(CameraStandIn.WIDTH, CameraStandIn.HEIGHT)} : null;
    }
}
