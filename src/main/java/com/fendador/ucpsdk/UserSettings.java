package com.fendador.ucpsdk;

import com.fendador.xritecolorclasses.CEIlluminantType;
import com.fendador.xritecolorclasses.CELabColor;
import com.fendador.xritecolorclasses.CEObserverType;

/**
 * The type User settings.
 */
abstract class UserSettings
{

    /**
     * Get correction for flash double [ ].
     *
     * @param cameraModel the camera model
     * @return the double [ ]
     */
    public abstract double[] getCorrectionForFlash( String cameraModel );

    /**
     * Get correction for camera double [ ].
     *
     * @param cameraModel the camera model
     * @return the double [ ]
     */
    public abstract double[] getCorrectionForCamera( String cameraModel );

    /**
     * Correct lab values double [ ].
     *
     * @param ilnType     the iln type
     * @param obsType     the obs type
     * @param labVals     the lab vals
     * @param camSettings the cam settings
     * @param isFlash     the is flash
     * @return the double [ ]
     * @throws UcpException the ucp exception
     */
    public abstract double[] correctLabValues( CEIlluminantType ilnType, CEObserverType obsType, CELabColor labVals, CameraSettings camSettings, boolean isFlash ) throws UcpException;

    /**
     * Average lab values double [ ].
     *
     * @param ilnType     the iln type
     * @param obsType     the obs type
     * @param measurement the measurement
     * @return the double [ ]
     */
    public abstract double[] averageLabValues( CEIlluminantType ilnType, CEObserverType obsType, double[] measurement );

    /**
     * Is authorized for use of reference file boolean.
     *
     * @param filename the filename
     * @return the boolean
     */
    public abstract boolean isAuthorizedForUseOfReferenceFile( String filename );

    /**
     * Can access lab values boolean.
     *
     * @return the boolean
     */
    public abstract boolean canAccessLabValues();

    /**
     * Compute best matches double [ ].
     *
     * @param value          the value
     * @param illuminants    the illuminants
     * @param observers      the observers
     * @param numIlluminants the num illuminants
     * @param threshold      the threshold
     * @return the double [ ]
     */
    public abstract double[] computeBestMatches( double[] value, CEIlluminantType[] illuminants, CEObserverType[] observers, int numIlluminants, double[] threshold );

    /**
     * Gets corrected measurements with flash.
     *
     * @param illuminantType the illuminant type
     * @param measurements   the measurements
     * @param isSample       the is sample
     * @return the corrected measurements with flash
     */
    protected abstract double[] getCorrectedMeasurementsWithFlash( CEIlluminantType illuminantType, CELabColor measurements, boolean isSample );

    /**
     * Gets corrected measurements without flash.
     *
     * @param illuminantType the illuminant type
     * @param measurements   the measurements
     * @param isSample       the is sample
     * @return the corrected measurements without flash
     */
    protected abstract double[] getCorrectedMeasurementsWithoutFlash( CEIlluminantType illuminantType, CELabColor measurements, boolean isSample );

}
