package com.fendador.ucpsdk;

class SkinInconsistencyDetector {

	PatchInformation mPatchInfo;

	private SkinInconsistencyDetector() {
	}

	public SkinInconsistencyDetector(PatchInformation patchInfo) {
		mPatchInfo = patchInfo;
	}

	public void setPatchInformation(PatchInformation patchInfo) {
		mPatchInfo = patchInfo;
	}

	/**
	 * This never returns true: an inconsistency is reported only by throwing, and otherwise the
	 * result is false.
	 */
	public boolean skinInconsistencyFoundFromFourCenterPatches() throws UcpException {
		// We are computing the difference between the red bucket only

		// The difference between any pair of patches should be within a certain threshold
		// for this algorithm we will just use 20. If it's above that, we have a skin inconsistency.
		int maxDifference = 0;
		// Every pair is compared, self-pairs included, so the result is the red range; for
		// example, buckets 100, 110 and 125 give 25, which throws.
		for (RgbHistogramBucket bucketOne : mPatchInfo.centerPatchHistogramValues) {
			for (RgbHistogramBucket bucketTwo : mPatchInfo.centerPatchHistogramValues) {
				int difference = Math.abs(bucketOne.getRedBucket() - bucketTwo.getRedBucket());
				if (difference > maxDifference)
					maxDifference = difference;
			}
		}

		// A spread of exactly 20 still passes.
		if (maxDifference > 20)
			throw new UcpException("A skin inconsistency was detected in the measurement window.",
					UcpExceptionType.SKIN_INCONSISTENCY_DETECTED, Thread.currentThread().getStackTrace());

		return false;
	}
}
