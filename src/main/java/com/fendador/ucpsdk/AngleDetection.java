package com.fendador.ucpsdk;

import android.graphics.Point;

import java.util.ArrayList;

public class AngleDetection {
	private final float WIDTH_PERCENT_THRESHOLD = .05F;
	private final float HEIGHT_PERCENT_THRESHOLD = .05F;
	
	double leftThreshold;
	double rightThreshold;
	double topThreshold;
	double bottomThreshold;
	
	public AngleDetection() {
	}
	
	/**
	 * Determines if the crop marks are at the correct angle with respect with one another to perform spectral
	 * measurement
	 * @param cropMarkCoordinates - {@link CropMarkCoordinates} for incoming crop mark coordinates
	 * @return - boolean to return if crop marks are at correct angle 
	 * @throws UcpException - if the phone must be tilted further to the left or right
	 */
	public boolean checkForCorrectCardAngle(CropMarkCoordinates cropMarkCoordinates) throws UcpException {
		// Reads indices 0 to 3 of the sorted points, so fewer than four crop marks ends in an
		// index error.
		ArrayList<Point> sortedCoordinates = cropMarkCoordinates.getSortedPoints();
		// Length of the left edge, from sorted point 0 to point 2. It uses integer pixel
		// coordinates, and the products are formed in int before the square root.
		double leftPerimeter = Math.sqrt((sortedCoordinates.get(2).x - sortedCoordinates.get(0).x) * (sortedCoordinates.get(2).x - sortedCoordinates.get(0).x) + 
											(sortedCoordinates.get(2).y - sortedCoordinates.get(0).y) * (sortedCoordinates.get(2).y - sortedCoordinates.get(0).y));
		// Length of the right edge, from sorted point 1 to point 3.
		double rightPerimeter = Math.sqrt((sortedCoordinates.get(3).x - sortedCoordinates.get(1).x) * (sortedCoordinates.get(3).x - sortedCoordinates.get(1).x) + 
											(sortedCoordinates.get(3).y - sortedCoordinates.get(1).y) * (sortedCoordinates.get(3).y - sortedCoordinates.get(1).y));
		
		// The threshold is 5 percent of each edge. For a left edge of 400 pixels that gives 20, so
		// a right edge of 380 or shorter passes.
		leftThreshold = leftPerimeter * WIDTH_PERCENT_THRESHOLD;
		rightThreshold = rightPerimeter * WIDTH_PERCENT_THRESHOLD;
		
		// The longer side decides which way the card is tilted. Equal lengths fall to the else
		// branch and throw TILT_CARD_LEFT, because a difference of 0 never reaches a positive
		// threshold.
		if (leftPerimeter > rightPerimeter) {
			// A left edge that is longer by less than 5 percent of itself means the tilt is too
			// slight.
			if (leftPerimeter - rightPerimeter >= leftThreshold)
				
				return true;
			
			else {
				throw new UcpException("Tilt the phone away from the card further to the right side",
						UcpExceptionType.TILT_CARD_RIGHT,
						Thread.currentThread().getStackTrace());
			}
		} else {
			// The threshold here is taken from the right edge, so the test is symmetric with the
			// left branch.
			if (rightPerimeter - leftPerimeter >= rightThreshold)
				return true;
			
			else {
				throw new UcpException("Tilt the phone away from the card further to the left side",
						UcpExceptionType.TILT_CARD_LEFT,
						Thread.currentThread().getStackTrace());
			}
		}
	}
}
