/*
 * Works out how a captured chart is rotated from a row-major list of patch colours, then reorders
 * that list in place into the normal layout. targetOrientation lets three detectors vote. Each
 * detector maps a landmark patch (the most saturated, the highest-blue, the darkest) to one of
 * four candidate indices from the ReferenceTarget. fixOrientation then applies transpose,
 * reverseRows and reverseColumns in the combination that matches the detected orientation. Every
 * reordering reads width and height from the same reference header and rebuilds the list, so the
 * list must hold at least width times height patches. getRampDirection and isRampDirectionValid
 * offer a separate brightness-ramp test over fixed patch indices.
 */
package com.fendador.ucpsdk;

import com.fendador.xritecolorclasses.CERgbColor;

import java.util.ArrayList;

// This is a class that will contain helper methods for figuring out the target orientation first
//  and then fixing it if necessary.
class TargetOrientation {

	/**
	 * Rebuilds the list so position row*width+column takes old element row+column*height, turning
	 * column-major order into row-major. With width 2 and height 3, indices 0..5 become
	 * 0,3,1,4,2,5.
	 */
	void transpose(ArrayList<CERgbColor> list, ReferenceTarget ref) {
		ArrayList<CERgbColor> newList = new ArrayList<>();
		for (int row = 0; row < ref.mRefTargetHeader.getSizeOfTarget().getHeight(); row++) {
			for (int column = 0; column < ref.mRefTargetHeader.getSizeOfTarget().getWidth(); column++) {
				int oldIndex = row + (column * ref.mRefTargetHeader.getSizeOfTarget().getHeight());
				newList.add(list.get(oldIndex));
			}
		}

		// Clearing and refilling keeps the caller's list object and drops any entries beyond width
		// times height.
		list.clear();
		list.addAll(newList);
	}

	/**
	 * Mirrors each row left to right: with width 3, row 0 takes old 2,1,0 and row 1 takes 5,4,3.
	 */
	void reverseRows(ArrayList<CERgbColor> list, ReferenceTarget ref) {
		ArrayList<CERgbColor> newList = new ArrayList<>();
		for (int row = 0; row < ref.mRefTargetHeader.getSizeOfTarget().getHeight(); row++) {
			for (int column = 0; column < ref.mRefTargetHeader.getSizeOfTarget().getWidth(); column++) {
				int oldIndex = ((row + 1) * (ref.mRefTargetHeader.getSizeOfTarget().getWidth())) - column - 1;
				newList.add(list.get(oldIndex));
			}
		}

		list.clear();
		list.addAll(newList);
	}

	/**
	 * Flips the grid top to bottom by copying rows from last to first, with each row kept in
	 * column order. With width 3 and height 2, 0..5 becomes 3,4,5,0,1,2.
	 */
	public void reverseColumns(ArrayList<CERgbColor> list, ReferenceTarget ref) {
		ArrayList<CERgbColor> newList = new ArrayList<>();
		for (int row = ref.mRefTargetHeader.getSizeOfTarget().getHeight() - 1; row >= 0; row--) {
			for (int column = 0; column < ref.mRefTargetHeader.getSizeOfTarget().getWidth(); column++) {
				// Row-major layout: each row holds width patches.
				int oldIndex = ( row * ref.mRefTargetHeader.getSizeOfTarget().getWidth()) + column ;
				newList.add(list.get(oldIndex));
			}
		}

		list.clear();
		list.addAll(newList);
	}

	// For the ramp test, we will be using CERgbColor RGB values
	// For figuring out the ramp direction
	private int getAdditiveRgbTotal(CERgbColor rgbColor) {
		// The cast truncates the channel sum to an int, so totals that differ only in their
		// fractions compare as equal in the ramp tests.
		return (int) (rgbColor.getRed() + rgbColor.getBlue() + rgbColor.getGreen());
	}

	/**
	 * Tests four fixed six-patch runs in turn and returns the direction of the first run whose
	 * summed RGB never drops. If every patch has the same total, all runs pass, so CLOCKWISE_90 is
	 * returned because its run is checked first. Indices up to 62 are read, so a shorter list
	 * throws.
	 */
	PatchPosition getRampDirection(ArrayList<CERgbColor> rgbList) {
		// Only six patches are compared per direction

		// 1,2,3,4,5,6
		if (getAdditiveRgbTotal(rgbList.get(1)) <= getAdditiveRgbTotal(rgbList.get(2)) &&
				getAdditiveRgbTotal(rgbList.get(2)) <= getAdditiveRgbTotal(rgbList.get(3)) &&
				getAdditiveRgbTotal(rgbList.get(3)) <= getAdditiveRgbTotal(rgbList.get(4)) &&
				getAdditiveRgbTotal(rgbList.get(4)) <= getAdditiveRgbTotal(rgbList.get(5)) &&
				getAdditiveRgbTotal(rgbList.get(5)) <= getAdditiveRgbTotal(rgbList.get(6))) {
			return PatchPosition.CLOCKWISE_90;
		}
		// 48,40,32,24,16,8
		if (getAdditiveRgbTotal(rgbList.get(48)) <= getAdditiveRgbTotal(rgbList.get(40)) &&
				getAdditiveRgbTotal(rgbList.get(40)) <= getAdditiveRgbTotal(rgbList.get(32)) &&
				getAdditiveRgbTotal(rgbList.get(32)) <= getAdditiveRgbTotal(rgbList.get(24)) &&
				getAdditiveRgbTotal(rgbList.get(24)) <= getAdditiveRgbTotal(rgbList.get(16)) &&
				getAdditiveRgbTotal(rgbList.get(16)) <= getAdditiveRgbTotal(rgbList.get(8))) {
			return PatchPosition.NORMAL;
		}
		// 15,23,31,39,47,55
		if (getAdditiveRgbTotal(rgbList.get(15)) <= getAdditiveRgbTotal(rgbList.get(23)) &&
				getAdditiveRgbTotal(rgbList.get(23)) <= getAdditiveRgbTotal(rgbList.get(31)) &&
				getAdditiveRgbTotal(rgbList.get(31)) <= getAdditiveRgbTotal(rgbList.get(39)) &&
				getAdditiveRgbTotal(rgbList.get(39)) <= getAdditiveRgbTotal(rgbList.get(47)) &&
				getAdditiveRgbTotal(rgbList.get(47)) <= getAdditiveRgbTotal(rgbList.get(55))) {

			return PatchPosition.UPSIDE_DOWN_180;
		}
		// 62,61,60,59,58,57
		if (getAdditiveRgbTotal(rgbList.get(61)) >= getAdditiveRgbTotal(rgbList.get(62)) &&
				getAdditiveRgbTotal(rgbList.get(60)) >= getAdditiveRgbTotal(rgbList.get(61)) &&
				getAdditiveRgbTotal(rgbList.get(59)) >= getAdditiveRgbTotal(rgbList.get(60)) &&
				getAdditiveRgbTotal(rgbList.get(58)) >= getAdditiveRgbTotal(rgbList.get(59)) &&
				getAdditiveRgbTotal(rgbList.get(57)) >= getAdditiveRgbTotal(rgbList.get(58))) {
			return PatchPosition.COUNTER_CLOCKWISE_90;
		}

		return PatchPosition.UNKNOWN;
	}
	// Note: ramp direction only gives us a diagonal direction, not the actual orientation of the target
	boolean isRampDirectionValid(PatchPosition rampDirection, ArrayList<CERgbColor> rgbList) {
		// Re-runs only the single check that belongs to the given direction, so a direction can
		// pass here even when an earlier run in getRampDirection would also have matched.
		switch (rampDirection) {
			case CLOCKWISE_90:
				// 1,2,3,4,5,6
				if (getAdditiveRgbTotal(rgbList.get(1)) <= getAdditiveRgbTotal(rgbList.get(2)) &&
						getAdditiveRgbTotal(rgbList.get(2)) <= getAdditiveRgbTotal(rgbList.get(3)) &&
						getAdditiveRgbTotal(rgbList.get(3)) <= getAdditiveRgbTotal(rgbList.get(4)) &&
						getAdditiveRgbTotal(rgbList.get(4)) <= getAdditiveRgbTotal(rgbList.get(5)) &&
						getAdditiveRgbTotal(rgbList.get(5)) <= getAdditiveRgbTotal(rgbList.get(6))) {
					return true;
				}
				break;
			case COUNTER_CLOCKWISE_90:
				// 62,61,60,59,58,57
				if (getAdditiveRgbTotal(rgbList.get(61)) >= getAdditiveRgbTotal(rgbList.get(62)) &&
						getAdditiveRgbTotal(rgbList.get(60)) >= getAdditiveRgbTotal(rgbList.get(61)) &&
						getAdditiveRgbTotal(rgbList.get(59)) >= getAdditiveRgbTotal(rgbList.get(60)) &&
						getAdditiveRgbTotal(rgbList.get(58)) >= getAdditiveRgbTotal(rgbList.get(59)) &&
						getAdditiveRgbTotal(rgbList.get(57)) >= getAdditiveRgbTotal(rgbList.get(58))) {
					return true;
				}

				break;
			case UPSIDE_DOWN_180:
				// 15,23,31,39,47,55
				if (getAdditiveRgbTotal(rgbList.get(15)) <= getAdditiveRgbTotal(rgbList.get(23)) &&
						getAdditiveRgbTotal(rgbList.get(23)) <= getAdditiveRgbTotal(rgbList.get(31)) &&
						getAdditiveRgbTotal(rgbList.get(31)) <= getAdditiveRgbTotal(rgbList.get(39)) &&
						getAdditiveRgbTotal(rgbList.get(39)) <= getAdditiveRgbTotal(rgbList.get(47)) &&
						getAdditiveRgbTotal(rgbList.get(47)) <= getAdditiveRgbTotal(rgbList.get(55))) {
					return true;
				}
				break;
			case NORMAL:
				// 48,40,32,24,16,8
				if (getAdditiveRgbTotal(rgbList.get(48)) <= getAdditiveRgbTotal(rgbList.get(40)) &&
						getAdditiveRgbTotal(rgbList.get(40)) <= getAdditiveRgbTotal(rgbList.get(32)) &&
						getAdditiveRgbTotal(rgbList.get(32)) <= getAdditiveRgbTotal(rgbList.get(24)) &&
						getAdditiveRgbTotal(rgbList.get(24)) <= getAdditiveRgbTotal(rgbList.get(16)) &&
						getAdditiveRgbTotal(rgbList.get(16)) <= getAdditiveRgbTotal(rgbList.get(8))) {
					return true;
				}
				break;
			case UNKNOWN:
				return false;
		}
		return false;
	}

	/**
	 * Only the first four indices from getPossibleMostSaturatedPatchIndices are read, one per
	 * orientation, in the order NORMAL, CLOCKWISE_90, UPSIDE_DOWN_180, COUNTER_CLOCKWISE_90.
	 */
	public PatchPosition findMostSaturatedPatch(ArrayList<CERgbColor> list, ReferenceTarget ref) {
		int mostSaturatedIndex = 0;
		int[] possibleIndices = ref.getPossibleMostSaturatedPatchIndices();
		ArrayList<CERgbColor> mostSaturatedPatchesArray = new ArrayList<>();
		mostSaturatedPatchesArray.add(list.get(possibleIndices[0]));
		mostSaturatedPatchesArray.add(list.get(possibleIndices[1]));
		mostSaturatedPatchesArray.add(list.get(possibleIndices[2]));
		mostSaturatedPatchesArray.add(list.get(possibleIndices[3]));

		CERgbColor mostSaturatedColor = mostSaturatedPatchesArray.get(0);
		for (int i = 1; i < mostSaturatedPatchesArray.size(); i++) {
			// A candidate replaces the current best only if both its HSV saturation and its HSV
			// value are higher. If it wins on one but loses or ties on the other, the earlier
			// patch is kept, so on full ties candidate 0 wins.
			if (mostSaturatedPatchesArray.get(i).getHsvSaturation() > mostSaturatedColor.getHsvSaturation() &&
					mostSaturatedPatchesArray.get(i).getHsvValue() > mostSaturatedColor.getHsvValue()) {
				mostSaturatedColor = mostSaturatedPatchesArray.get(i);
				mostSaturatedIndex = i;
			}
		}

		// Converts the position among the four candidates back to a list index. If two candidate
		// indices are equal, the earlier orientation is returned.
		mostSaturatedIndex = possibleIndices[mostSaturatedIndex];
		if (mostSaturatedIndex == possibleIndices[0]) {
			return PatchPosition.NORMAL;
		}
		if (mostSaturatedIndex == possibleIndices[1]) {
			return PatchPosition.CLOCKWISE_90;
		}
		if (mostSaturatedIndex == possibleIndices[2]) {
			return PatchPosition.UPSIDE_DOWN_180;
		}
		if (mostSaturatedIndex == possibleIndices[3]) {
			return PatchPosition.COUNTER_CLOCKWISE_90;
		}

		return PatchPosition.UNKNOWN;
	}


	/**
	 * Picks the patch with the largest blue channel over the whole list, not just the candidates.
	 * Its index is then mapped to an orientation by which of the four white-patch candidate
	 * indices it equals.
	 */
	public PatchPosition findPositionBasedOnWhitePatch(ArrayList<CERgbColor> list, ReferenceTarget ref) {
		int[] possibleWhitePatchIndexes = ref.getPossibleWhitePatchIndices();
		int whiteIndex = -1;
		// Starting at 0 with a strict comparison means the first patch with the highest blue wins
		// ties. If no patch has blue above 0, whiteIndex stays -1, which gives UNKNOWN unless a
		// candidate index is -1.
		double maxBlue = 0;
		int i = -1;

		// Find white index
		for (CERgbColor currentRgbValue : list) {
			i++;
			double blueValue = currentRgbValue.getBlue();
			if (blueValue > maxBlue) {
				maxBlue = blueValue;
				whiteIndex = i;
			}
		}

		// Return orientation
		if (whiteIndex == possibleWhitePatchIndexes[0]) {
			return PatchPosition.NORMAL;
		}
		if (whiteIndex == possibleWhitePatchIndexes[1]) {
			return PatchPosition.CLOCKWISE_90;
		}
		if (whiteIndex == possibleWhitePatchIndexes[2]) {
			return PatchPosition.UPSIDE_DOWN_180;
		}
		if (whiteIndex == possibleWhitePatchIndexes[3]) {
			return PatchPosition.COUNTER_CLOCKWISE_90;
		}

		return PatchPosition.UNKNOWN;
	}


	/**
	 * Picks the patch with the smallest R+G+B sum over the whole list and maps its index to an
	 * orientation through the black-patch candidates in the same way.
	 */
	public PatchPosition findPositionBasedOnBlackPatch(ArrayList<CERgbColor> list, ReferenceTarget ref) {
		int[] possibleBlackPatchIndexes = ref.getPossibleBlackPatchIndices();
		int blackIndex = -1;
		// A patch is only picked if its R+G+B sum is below this starting bound of 1000. The first
		// of equal minima wins, and with no sum below the bound blackIndex stays -1.
		double minRgbSum = 1000;
		int i = -1;

		// Find black index
		for (CERgbColor currentRgbValue : list) {
			i++;
			double sum = currentRgbValue.getRed() + currentRgbValue.getGreen() + currentRgbValue.getBlue();
			if (sum < minRgbSum) {
				minRgbSum = sum;
				blackIndex = i;
			}
		}

		// Return orientation
		if (blackIndex == possibleBlackPatchIndexes[0]) {
			return PatchPosition.NORMAL;
		}
		if (blackIndex == possibleBlackPatchIndexes[1]) {
			return PatchPosition.CLOCKWISE_90;
		}
		if (blackIndex == possibleBlackPatchIndexes[2]) {
			return PatchPosition.UPSIDE_DOWN_180;
		}
		if (blackIndex == possibleBlackPatchIndexes[3]) {
			return PatchPosition.COUNTER_CLOCKWISE_90;
		}

		return PatchPosition.UNKNOWN;

	}


	public PatchPosition targetOrientation(ArrayList<CERgbColor> list, ReferenceTarget ref) {
		// This method figures out the target orientation

		PatchPosition mostSaturatedOrientation = findMostSaturatedPatch(list, ref);
		PatchPosition whiteOrientation = findPositionBasedOnWhitePatch(list, ref);

		PatchPosition blackOrientation = findPositionBasedOnBlackPatch(list, ref);

		// This voting system can prevent errors in those corner cases where the most saturated patch is occluded by
		// the user.  At least 2 out of three methods have to agree in order for an orientation to be given

		// black or white vs most saturated, return most saturated
		if (mostSaturatedOrientation == blackOrientation
				|| mostSaturatedOrientation == whiteOrientation) {
			return mostSaturatedOrientation;
		}

		// black vs white
		if (blackOrientation == whiteOrientation) {
			return whiteOrientation;
		}

		return PatchPosition.UNKNOWN;
	}


	// This will orient the target (into the Normal orientation) for further manipulation if necessary
	public PatchPosition fixOrientation(ArrayList<CERgbColor> list, ReferenceTarget ref) throws UcpException {
		// The list is reordered in place, and the orientation as detected before reordering is
		// what gets returned.
		PatchPosition orientation = targetOrientation(list, ref);
		switch (orientation) {
			case CLOCKWISE_90:
				// A transpose followed by a row mirror is a quarter-turn rotation. The
				// counter-clockwise case pairs the transpose with a vertical flip instead, which
				// gives the opposite turn.
				transpose(list, ref);
				reverseRows(list, ref);
				break;
			case COUNTER_CLOCKWISE_90:
				transpose(list, ref);
				reverseColumns(list, ref);
				break;
			case UPSIDE_DOWN_180:
				// Mirroring every row and then flipping the rows top to bottom gives a half turn:
				// with width 2 and height 2, 0,1,2,3 becomes 1,0,3,2 and then 3,2,1,0.
				reverseRows(list, ref);
				reverseColumns(list, ref);
				break;
			case NORMAL:
				break;
			// UNKNOWN, or any other value, throws UNKNOWN_ORIENTATION with the list unchanged,
			// since no reordering has run yet.
			default:
				throw new UcpException("Unknown target orientation.", UcpExceptionType.UNKNOWN_ORIENTATION,
						Thread.currentThread().getStackTrace());
		}
		return orientation;
	}
}
