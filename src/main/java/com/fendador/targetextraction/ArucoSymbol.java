/*
 * Parses a flat float array of detected ArUco markers into ArucoSymbol objects, each holding an
 * identifier, four corner points and rotation and translation vectors. getSymbols walks the array
 * once: it reads the symbol count from the header, takes the pose from the last six values, then
 * pairs each identifier with the next eight coordinates, scaled into integer Points.
 */
package com.fendador.targetextraction;

import android.graphics.Point;

import java.util.ArrayList;

class ArucoSymbol
{
    private int mIdentifier;
    private ArrayList<Point> mPoints = new ArrayList<Point>();
    /**
     * The default constructor leaves these three-element arrays zeroed and the point list empty;
     * the full constructor replaces both arrays with the caller's own.
     */
    private float[] mRotationVector = new float[3];
    private float[] mTranslationVector = new float[3];

    public ArucoSymbol(){}

    /**
     * Corners are kept in argument order P0 to P3, and the vectors are stored by reference, not
     * copied.
     */
    public ArucoSymbol(final int aIdentifier,
                       final Point aP0,
                       final Point aP1,
                       final Point aP2,
                       final Point aP3,
                       final float[] aRotationVector,
                       final float[] aTranslationVector)
    {
        mIdentifier = aIdentifier;
        mPoints.add( aP0 );
        mPoints.add( aP1 );
        mPoints.add( aP2 );
        mPoints.add( aP3 );
        mRotationVector = aRotationVector;
        mTranslationVector = aTranslationVector;
    }

    public int getIdentifier()
    {
        return mIdentifier;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this symbol.
     */
    public ArrayList<Point> getArucoPoints()
    {
        return mPoints;
    }

    public float[] getRotationVector()
    {
        return mRotationVector;
    }

    public float[] getTranslationVector()
    {
        return mTranslationVector;
    }


    // Layout: [idCount, symbolCount, ids..., 8 coordinates per symbol..., rotation(3), translation(3)]
    public static ArrayList<ArucoSymbol> getSymbols(final float[] aFloatArray,
                                                    final int aScaleFactor)
    {
        ArrayList<ArucoSymbol> theSymbols = new ArrayList<>();
        int length = aFloatArray.length;
        // Under the layout above, n symbols need 8 + 9n values, so one symbol takes 17 and the
        // 44-value cap allows at most four.
        if( length > 44 || length < 2 )
        {
            return null;
        }

        int anIterationInt = 0;
        int identifierArrayLength = (int)aFloatArray[ anIterationInt ];
        ++anIterationInt;

        int numberOfSymbols = (int)aFloatArray[ anIterationInt ];
        ++anIterationInt;


        // Fewer than eight values cannot hold the two header values plus the six pose values read
        // from the end.
        if( length < 8 )
        {
            return null;
        }

        float[] rotationVector = new float[3];
        rotationVector[ 0 ] = aFloatArray[ length - 6 ];
        rotationVector[ 1 ] = aFloatArray[ length - 5 ];
        rotationVector[ 2 ] = aFloatArray[ length - 4 ];

        // Every symbol built below shares these same two array instances.
        float[] translationVector = new float[3];
        translationVector[ 0 ] = aFloatArray[ length - 3 ];
        translationVector[ 1 ] = aFloatArray[ length - 2 ];
        translationVector[ 2 ] = aFloatArray[ length - 1 ];

        int symbolIndex = 0;
        int pointOffset = 0;
        // Corner coordinates start right after the identifiers; with two symbols, the ids sit at
        // indices 2 and 3 and the first corner at index 4.
        int anIdOffset = anIterationInt + numberOfSymbols;

        ArucoSymbol anArucoSymbol;

        while( symbolIndex < numberOfSymbols )
        {
            // Each coordinate is scaled before it is truncated to int. For example, 10.7 with a
            // scale of 2 gives 21.
            anArucoSymbol = new ArucoSymbol(
                    (int)aFloatArray[ anIterationInt + symbolIndex ],
                    /*point0*/new Point( (int)(aFloatArray[ anIdOffset + pointOffset ] * aScaleFactor),        (int)(aFloatArray[ anIdOffset + pointOffset + 1 ] * aScaleFactor) ),
                    /*point1*/new Point( (int)(aFloatArray[ anIdOffset + pointOffset + 2] * aScaleFactor),      (int)(aFloatArray[ anIdOffset + pointOffset + 3 ] * aScaleFactor) ),
                    /*point2*/new Point( (int)(aFloatArray[ anIdOffset + pointOffset + 4] * aScaleFactor),      (int)(aFloatArray[ anIdOffset + pointOffset + 5 ] * aScaleFactor) ),
                    /*point3*/new Point( (int)(aFloatArray[ anIdOffset + pointOffset + 6] * aScaleFactor),      (int)(aFloatArray[ anIdOffset + pointOffset + 7 ] * aScaleFactor) ),
                    rotationVector,
                    translationVector
            );
            pointOffset = pointOffset + 8;
            theSymbols.add( anArucoSymbol );
            ++symbolIndex;
        }
        return theSymbols;
    }




}
