/*
 * Maps rectangular sampling areas laid out on a unit reference target onto a photographed
 * quadrilateral, and turns each grid cell into a pixel rectangle or a four-corner sampler. Callers
 * add areas with addArea, then call calcPatches with the four image corners. That call stores the
 * corners in mCropPoints, runs computePerspective to find vanishing points and foreshortening
 * factors, and marks the crop valid only if the target centre maps inside the corners' bounding
 * box. computePixelLocation maps normalized points using that shared state, and countPatches and
 * getPixelSampler read the same areas and validity flag, so they give results only after a
 * calcPatches call. Every grid walk visits areas in order, rows top to bottom and cells left to
 * right, so patch indices agree across methods.
 */
package com.fendador.ucpsdk;

import android.util.Log;

/**
 * Areas and crop corners live in fields, so countPatches and getPixelSampler reflect the areas
 * added so far and the most recent calcPatches call.
 */
class PatchSample {
    /**
     * Number of areas actually stored; addArea writes the next area at this index.
     */
    int mCntRects;
    /**
     * Length of mPatchBounds; calcPatches, countPatches and getPixelSampler loop up to this value
     * rather than mCntRects, so every slot below it must hold an area from addArea before those
     * methods run.
     */
    int mNumRects;
    PatchBounds[] mPatchBounds;
    /**
     * Default sample size; the field initializer and both constructors set m_dSampleSize to it.
     */
    private final float BORDER_PATCH = 0.5F;
    /**
     * Used only by the rectangle-filling calcPatches: with the default sample size a rectangle's
     * half-extent is 0.3 × 0.5 = 0.15 of a cell.
     */
    double patchSize = 0.3;
    /**
     * Image corners as (h, v) pairs: 0-1 top-left, 2-3 top-right, 4-5 bottom-left, 6-7
     * bottom-right.
     */
    double[] mCropPoints = new double[8];
    /**
     * getPixelSampler puts half of this on each side of a cell centre, so 0.5 gives a box half a
     * cell wide and half a cell high.
     */
    double m_dSampleSize = BORDER_PATCH;
    /**
     * Set by either calcPatches; while false, countPatches returns 0 and getPixelSampler returns
     * null.
     */
    boolean mValidCrop = false;
    /**
     * Dist1 and Dist2 are the lengths of the top and bottom edges; DistVp holds the larger
     * distance from either end of that edge to the horizontal vanishing point. The vertical fields
     * do the same for the left and right edges.
     */
    double mHorzDist1;
    double mHorzDist2;
    double mHorzDistVp1;
    double mHorzDistVp2;
    double mVertDist1;
    double mVertDist2;
    double mVertDistVp1;
    double mVertDistVp2;
    /**
     * False when computeIntersection reports the edge pair as parallel; computePixelLocation then
     * interpolates linearly on that axis and ignores the related distance and factor fields.
     */
    boolean mHorzNotParallel;
    boolean mVertNotParallel;
    /**
     * Foreshortening factors d / (D - d), computed as 1 / (1 - d / D) - 1, where d is an edge
     * length and D the far corner's distance to the vanishing point; d = 100 and D = 400 give 1/3.
     */
    double mAfacth1;
    double mAfacth2;
    double mAfactv1;
    double mAfactv2;
    /**
     * Corner index (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right) of the corner on that
     * edge that lies farther from its vanishing point; interpolation along the edge starts from
     * this corner.
     */
    int mHorzBottomPoint1;
    int mHorzTopPoint1;
    int mVertLeftPoint1;
    int mVertRightPoint1;

    /**
     * Starts with room for one area and an invalid crop; addArea grows the array as needed.
     */
    public PatchSample() {
        this.mCntRects = 0;
        this.mNumRects = 1;
        this.mPatchBounds = new PatchBounds[1];
        this.m_dSampleSize = BORDER_PATCH;
        this.mValidCrop = false;
    }

    /**
     * Preallocates numRects slots, all of which must be filled by addArea before any grid walk; a
     * negative count throws NegativeArraySizeException when the array is created.
     */
    public PatchSample(int numRects) {
        this.mCntRects = 0;
        this.mPatchBounds = new PatchBounds[numRects];
        if (this.mPatchBounds != null) {
            this.mNumRects = numRects;
        } else {
            this.mNumRects = 0;
        }

        this.m_dSampleSize = BORDER_PATCH;
    }

    /**
     * Affects only later calls; rectangles and samplers already produced keep the size they were
     * built with.
     */
    public void setSampleSize(double IN_dSize) {
        this.m_dSampleSize = IN_dSize;
    }

    /**
     * Wraps the corners in FloatingPoint objects. The fifth argument is stored as the row count,
     * which divides the height, and the sixth as the column count, which divides the width.
     */
    public boolean addArea(double IN_xFirst, double IN_yFirst, double IN_xSecond, double IN_ySecond, double IN_nXSplit, double IN_nYSplit) {
        return this.addArea(new PatchBounds(new FloatingPoint(IN_xFirst, IN_yFirst), new FloatingPoint(IN_xSecond, IN_ySecond), IN_nXSplit, IN_nYSplit));
    }

    /**
     * Always returns true. When the array is full it is replaced by one exactly one slot longer;
     * with the default constructor, the second area grows the array from 1 to 2 and lands in slot
     * 1.
     */
    public boolean addArea(PatchBounds nextArea) {
        if (this.mCntRects >= this.mNumRects) {
            // grow the area array by one slot
            PatchBounds[] newArray = new PatchBounds[this.mCntRects + 1];
            // Copies mNumRects entries, which here equals mCntRects, because growth happens only
            // once the count has reached the capacity.
            System.arraycopy(this.mPatchBounds, 0, newArray, 0, this.mNumRects);
            this.mNumRects = this.mCntRects + 1;
            this.mPatchBounds = newArray;
        }

        this.mPatchBounds[this.mCntRects] = nextArea;
        ++this.mCntRects;
        return true;
    }

    /**
     * Writes one pixel rectangle per cell, in the order getPixelSampler counts. rectArray needs a
     * slot for every cell walked, or an ArrayIndexOutOfBoundsException is thrown. Rectangles are
     * written even when the crop turns out to be invalid.
     */
    public void calcPatches(MacPoint topLeft, MacPoint topRight, MacPoint botLeft, MacPoint botRight, MacRect[] rectArray) {
        this.mCropPoints[0] = topLeft.h;
        this.mCropPoints[1] = topLeft.v;
        this.mCropPoints[2] = topRight.h;
        this.mCropPoints[3] = topRight.v;
        this.mCropPoints[4] = botLeft.h;
        this.mCropPoints[5] = botLeft.v;
        this.mCropPoints[6] = botRight.h;
        this.mCropPoints[7] = botRight.v;
        PatchBounds[] area = this.mPatchBounds;
        ReferenceTargetVersion referenceTargetVersion = ReferenceTargetVersion.VERSION_2_UCP;

        try {
            referenceTargetVersion = ReferenceTargetManager.getInstance().getReferenceTargetVersion();
        } catch (UcpException e) {
            Log.e("UniversalColorPickerSDK", "reference target was not found.");
        }

        boolean valid = true;
        double idx = 0.0D;
        int len = 0;
        int A = 0;
        double[] plane_pt = new double[]{0.5D, 0.5D};
        double[] img_pt = new double[2];
        // Must run before any mapping, because computePixelLocation reads the vanishing-point
        // fields this call sets.
        this.computePerspective();
        // Maps the target centre (0.5, 0.5) to img_pt, which the bounding-box test below checks.
        this.computePixelLocation(plane_pt, img_pt);
        this.mValidCrop = true;
        // the center of the target must map inside the bounding box of the crop corners
        if (plane_pt[0] <= 1.0D && plane_pt[0] >= 0.0D && plane_pt[1] <= 1.0D && plane_pt[1] >= 0.0D) {
            if (img_pt[0] < Math.min(this.mCropPoints[0], Math.min(this.mCropPoints[2], Math.min(this.mCropPoints[4], this.mCropPoints[6]))) || img_pt[0] > Math.max(this.mCropPoints[0], Math.max(this.mCropPoints[2], Math.max(this.mCropPoints[4], this.mCropPoints[6])))) {
                valid = false;
            }

            if (img_pt[1] < Math.min(this.mCropPoints[1], Math.min(this.mCropPoints[3], Math.min(this.mCropPoints[5], this.mCropPoints[7]))) || img_pt[1] > Math.max(this.mCropPoints[1], Math.max(this.mCropPoints[3], Math.max(this.mCropPoints[5], this.mCropPoints[7])))) {
                valid = false;
            }
        }

        if (!valid) {
            this.mValidCrop = false;
        }

        // pat_w and pat_h are the cell size, and the first centre sits half a cell in from the
        // area's top-left. An area from (0,0) to (1,1) with 4 columns and 2 rows gives centres x =
        // 0.125, 0.375, 0.625, 0.875 at y = 0.25 and 0.75, which is eight rectangles.
        while(len < this.mNumRects) {
            double dSamplWidth = area[len].bottomRight.h - area[len].topLeft.h;
            double dSamplHeight = area[len].bottomRight.v - area[len].topLeft.v;
            double pat_w = dSamplWidth / area[len].numCols;
            double pat_h = dSamplHeight / area[len].numRows;
            idx = pat_h * 0.5D + area[len].topLeft.v;

            // Each loop stops once a centre reaches the area's far edge; the last centre falls
            // half a cell short of it, so whole row and column counts yield that many cells.
            while(idx < area[len].bottomRight.v) {
                double x = pat_w * 0.5D + area[len].topLeft.h;

                double[] patchEdge;
                for(patchEdge = new double[2]; x < area[len].bottomRight.h; x += pat_w) {
                    double[] patchCenterNormalized = new double[2];
                    double[] patchEdgeNormalized = new double[2];
                    patchCenterNormalized[0] = x;
                    patchCenterNormalized[1] = idx;
                    this.computePixelLocation(patchCenterNormalized, img_pt);
                    // An edge point offset by patchSize × m_dSampleSize of a cell is mapped too;
                    // in the 4×2 example that is 0.15 × 0.25 = 0.0375 across and 0.15 × 0.5 =
                    // 0.075 down.
                    patchEdgeNormalized[0] = x + this.patchSize * this.m_dSampleSize * pat_w;
                    patchEdgeNormalized[1] = idx + this.patchSize * this.m_dSampleSize * pat_h;
                    this.computePixelLocation(patchEdgeNormalized, patchEdge);
                    rectArray[A] = new MacRect();
                    // Each rectangle is centred on the mapped centre, with half-width and
                    // half-height equal to the mapped offset on each axis, so cells nearer a
                    // vanishing point get smaller rectangles. Math.ceil rounds up, and the short
                    // cast keeps only the low 16 bits, so values outside the short range wrap.
                    rectArray[A].left = (short)((int)Math.ceil(img_pt[0] - Math.abs(patchEdge[0] - img_pt[0])));
                    rectArray[A].right = (short)((int)Math.ceil(img_pt[0] + Math.abs(patchEdge[0] - img_pt[0])));
                    rectArray[A].top = (short)((int)Math.ceil(img_pt[1] - Math.abs(patchEdge[1] - img_pt[1])));
                    rectArray[A].bottom = (short)((int)Math.ceil(img_pt[1] + Math.abs(patchEdge[1] - img_pt[1])));
                    // A runs across all areas, so area 1's rectangles follow directly after area
                    // 0's.
                    ++A;
                }

                idx += pat_h;
            }

            ++len;
        }

    }

    /**
     * This overload only checks the crop; its perspective factors are computed from the new
     * corners before the mapping.
     */
    public void calcPatches(MacPoint topLeft, MacPoint topRight, MacPoint botLeft, MacPoint botRight) {
        // Uses the same corner layout as the other overload, replacing any earlier crop.
        this.mCropPoints[0] = topLeft.h;
        this.mCropPoints[1] = topLeft.v;
        this.mCropPoints[2] = topRight.h;
        this.mCropPoints[3] = topRight.v;
        this.mCropPoints[4] = botLeft.h;
        this.mCropPoints[5] = botLeft.v;
        this.mCropPoints[6] = botRight.h;
        this.mCropPoints[7] = botRight.v;
        this.computePerspective();
        boolean valid = true;
        double[] ref_pt = new double[]{0.5D, 0.5D};
        double[] img_pt = new double[2];
        this.computePixelLocation(ref_pt, img_pt);
        // The flag is this overload's only result; countPatches and getPixelSampler read it
        // afterwards.
        this.mValidCrop = true;
        if (ref_pt[0] <= 1.0D && ref_pt[0] >= 0.0D && ref_pt[1] <= 1.0D && ref_pt[1] >= 0.0D) {
            if (img_pt[0] < Math.min(this.mCropPoints[0], Math.min(this.mCropPoints[2], Math.min(this.mCropPoints[4], this.mCropPoints[6]))) || img_pt[0] > Math.max(this.mCropPoints[0], Math.max(this.mCropPoints[2], Math.max(this.mCropPoints[4], this.mCropPoints[6])))) {
                valid = false;
            }

            if (img_pt[1] < Math.min(this.mCropPoints[1], Math.min(this.mCropPoints[3], Math.min(this.mCropPoints[5], this.mCropPoints[7]))) || img_pt[1] > Math.max(this.mCropPoints[1], Math.max(this.mCropPoints[3], Math.max(this.mCropPoints[5], this.mCropPoints[7])))) {
                valid = false;
            }
        }

        if (!valid) {
            this.mValidCrop = false;
        }

    }

    /**
     * Multiplies numRows × numCols as doubles for each area and truncates to int at every step;
     * areas of 4×2 and 3×3 give 8 + 9 = 17. Returns 0 before any calcPatches, or after one whose
     * centre test failed.
     */
    public int countPatches() {
        if (!this.mValidCrop) {
            return 0;
        } else {
            int nGesamt = 0;
            PatchBounds[] Area = this.mPatchBounds;

            for(int nNumArea = 0; (double)nNumArea < (double)this.mNumRects; ++nNumArea) {
                nGesamt = (int)((double)nGesamt + Area[nNumArea].numRows * Area[nNumArea].numCols);
            }

            return nGesamt;
        }
    }

    /**
     * Idx is zero-based and counted in the same order as the rectangles calcPatches writes.
     * Returns null if the crop is invalid, if Idx is negative or past the last cell, or if any
     * corner of the sample box maps outside the crop's bounding box.
     */
    public PatchPixelSampler getPixelSampler(int Idx) {
        long curindex = 0L;
        double x = 0.0D;
        double pat_w = 0.0D;
        PatchBounds[] Area = this.mPatchBounds;
        double[] ref = new double[8];
        double[] pix = new double[8];
        double dSamplWidth = 0.0D;
        double dSamplHeight = 0.0D;
        int A = 0;
        boolean isOK = true;
        if (!this.mValidCrop) {
            return null;
        } else {
            while(true) {
                if (!((double)A < (double)this.mNumRects)) {
                    break;
                }

                dSamplWidth = Area[A].bottomRight.h - Area[A].topLeft.h;
                dSamplHeight = Area[A].bottomRight.v - Area[A].topLeft.v;
                pat_w = dSamplWidth / Area[A].numCols;
                double pat_h = dSamplHeight / Area[A].numRows;
                double y = pat_h * 0.5D + Area[A].topLeft.v;

                while(y < Area[A].bottomRight.v) {
                    x = pat_w * 0.5D + Area[A].topLeft.h;

                    double[] coord;
                    for(coord = new double[2]; x < Area[A].bottomRight.h; x += pat_w) {
                        // Only the matching cell builds a sampler, and the walk ends by returning
                        // from this branch.
                        if (curindex == (long)Idx) {
                            // ref holds the sample box in normalized target coordinates as (x, y)
                            // pairs: top-left, top-right, bottom-left, bottom-right. Each corner
                            // lies half of m_dSampleSize of a cell from the centre; a 0.25-wide
                            // cell centred at 0.125 with size 0.5 spans x from 0.0625 to 0.1875.
                            ref[0] = x - this.m_dSampleSize * 0.5D * pat_w;
                            ref[1] = y - this.m_dSampleSize * 0.5D * pat_h;
                            ref[2] = x + this.m_dSampleSize * 0.5D * pat_w;
                            ref[3] = y - this.m_dSampleSize * 0.5D * pat_h;
                            ref[4] = x - this.m_dSampleSize * 0.5D * pat_w;
                            ref[5] = y + this.m_dSampleSize * 0.5D * pat_h;
                            ref[6] = x + this.m_dSampleSize * 0.5D * pat_w;
                            ref[7] = y + this.m_dSampleSize * 0.5D * pat_h;
                            double[] _coord = new double[]{ref[0], ref[1]};
                            isOK = this.computePixelLocation(_coord, coord);
                            if (isOK) {
                                pix[0] = coord[0];
                                pix[1] = coord[1];
                            }

                            _coord = new double[]{ref[2], ref[3]};
                            // Once one corner fails, && skips the remaining mappings and pix is
                            // left partly unfilled; the null return below discards it.
                            isOK = isOK && this.computePixelLocation(_coord, coord);
                            if (isOK) {
                                pix[2] = coord[0];
                                pix[3] = coord[1];
                            }

                            _coord = new double[]{ref[4], ref[5]};
                            isOK = isOK && this.computePixelLocation(_coord, coord);
                            if (isOK) {
                                pix[4] = coord[0];
                                pix[5] = coord[1];
                            }

                            _coord = new double[]{ref[6], ref[7]};
                            isOK = isOK && this.computePixelLocation(_coord, coord);
                            if (isOK) {
                                pix[6] = coord[0];
                                pix[7] = coord[1];
                            }

                            if (!isOK) {
                                return null;
                            }

                            // pix holds the same four corners mapped to image pixels, in the same
                            // order as ref.
                            return new PatchPixelSampler(ref, pix);
                        }

                        ++curindex;
                    }

                    y += pat_h;
                }

                ++A;
            }

            // Reached when Idx is negative or not smaller than the number of cells walked.
            return null;
        }
    }

    /**
     * Intersects the line through x1 and x2 with the line through x3 and x4 and writes the point
     * to x. Returns false only for parallel lines, where x gets a copy of x1 (both vertical) or x3
     * (equal slopes). A line whose x-extent is under 1e-10 is treated as vertical and handled by
     * substitution instead of dividing by it.
     */
    public boolean computeIntersection(double[] x1, double[] x2, double[] x3, double[] x4, double[] x) {
        double m_1;
        double b_1;
        if (Math.abs(x1[0] - x2[0]) < 1.0E-10D) {
            if (Math.abs(x3[0] - x4[0]) < 1.0E-10D) {
                x[0] = x1[0];
                x[1] = x1[1];
                return false;
            } else {
                m_1 = (x3[1] - x4[1]) / (x3[0] - x4[0]);
                b_1 = x4[1] - x4[0] * m_1;
                x[0] = x1[0];
                x[1] = m_1 * x[0] + b_1;
                return true;
            }
        } else {
            // Puts the first line in slope-intercept form y = m_1 x + b_1.
            m_1 = (x1[1] - x2[1]) / (x1[0] - x2[0]);
            b_1 = x1[1] - x1[0] * m_1;
            double m_2;
            double b_2;
            if (Math.abs(x3[0] - x4[0]) < 1.0E-10D) {
                x[0] = x3[0];
                x[1] = m_1 * x[0] + b_1;
                return true;
            } else {
                m_2 = (x3[1] - x4[1]) / (x3[0] - x4[0]);
                b_2 = x3[1] - x3[0] * m_2;
                // Only exactly equal slopes count as parallel; nearly equal slopes reach the
                // division below.
                if (m_1 == m_2) {
                    x[0] = x3[0];
                    x[1] = x3[1];
                    return false;
                } else {
                    // Solves m_1 x + b_1 = m_2 x + b_2; y = x and y = -x + 2 meet at x = (2 - 0) /
                    // (1 + 1) = 1, y = 1.
                    x[0] = (b_2 - b_1) / (m_1 - m_2);
                    x[1] = m_2 * x[0] + b_2;
                    return true;
                }
            }
        }
    }

    // Computes the vanishing points of the horizontal and vertical edge pairs of the crop quadrilateral
    public void computePerspective() {
        // x1 receives the crossing of the top and bottom edges, x2 the crossing of the left and
        // right edges.
        double[] x1 = new double[2];
        double[] x2 = new double[2];
        this.mHorzNotParallel = this.computeIntersection(new double[]{this.mCropPoints[0], this.mCropPoints[1]}, new double[]{this.mCropPoints[2], this.mCropPoints[3]}, new double[]{this.mCropPoints[4], this.mCropPoints[5]}, new double[]{this.mCropPoints[6], this.mCropPoints[7]}, x1);
        this.mVertNotParallel = this.computeIntersection(new double[]{this.mCropPoints[0], this.mCropPoints[1]}, new double[]{this.mCropPoints[4], this.mCropPoints[5]}, new double[]{this.mCropPoints[2], this.mCropPoints[3]}, new double[]{this.mCropPoints[6], this.mCropPoints[7]}, x2);
        double distVP;
        if (this.mHorzNotParallel) {
            this.mHorzDist1 = Math.sqrt((this.mCropPoints[0] - this.mCropPoints[2]) * (this.mCropPoints[0] - this.mCropPoints[2]) + (this.mCropPoints[1] - this.mCropPoints[3]) * (this.mCropPoints[1] - this.mCropPoints[3]));
            distVP = Math.sqrt((this.mCropPoints[0] - x1[0]) * (this.mCropPoints[0] - x1[0]) + (this.mCropPoints[1] - x1[1]) * (this.mCropPoints[1] - x1[1]));
            this.mHorzDistVp1 = Math.sqrt((this.mCropPoints[2] - x1[0]) * (this.mCropPoints[2] - x1[0]) + (this.mCropPoints[3] - x1[1]) * (this.mCropPoints[3] - x1[1]));
            // Keeps the larger distance and records that corner as the far one; on a tie the
            // top-left corner, index 0, is chosen.
            if (this.mHorzDistVp1 > distVP) {
                this.mHorzTopPoint1 = 1;
            } else {
                this.mHorzTopPoint1 = 0;
                this.mHorzDistVp1 = distVP;
            }

            // With d = 100 and D = 400 this is 1 / 0.75 - 1 = 1/3; computePixelLocation uses it to
            // bend the linear edge position into a perspective one.
            this.mAfacth1 = 1.0D / (1.0D - this.mHorzDist1 / this.mHorzDistVp1) - 1.0D;
            this.mHorzDist2 = Math.sqrt((this.mCropPoints[4] - this.mCropPoints[6]) * (this.mCropPoints[4] - this.mCropPoints[6]) + (this.mCropPoints[5] - this.mCropPoints[7]) * (this.mCropPoints[5] - this.mCropPoints[7]));
            distVP = Math.sqrt((this.mCropPoints[4] - x1[0]) * (this.mCropPoints[4] - x1[0]) + (this.mCropPoints[5] - x1[1]) * (this.mCropPoints[5] - x1[1]));
            this.mHorzDistVp2 = Math.sqrt((this.mCropPoints[6] - x1[0]) * (this.mCropPoints[6] - x1[0]) + (this.mCropPoints[7] - x1[1]) * (this.mCropPoints[7] - x1[1]));
            if (this.mHorzDistVp2 > distVP) {
                this.mHorzBottomPoint1 = 3;
            } else {
                this.mHorzBottomPoint1 = 2;
                this.mHorzDistVp2 = distVP;
            }

            this.mAfacth2 = 1.0D / (1.0D - this.mHorzDist2 / this.mHorzDistVp2) - 1.0D;
        }

        // Mirrors the horizontal pass on the left edge (corners 0 and 2) and the right edge
        // (corners 1 and 3).
        if (this.mVertNotParallel) {
            this.mVertDist1 = Math.sqrt((this.mCropPoints[0] - this.mCropPoints[4]) * (this.mCropPoints[0] - this.mCropPoints[4]) + (this.mCropPoints[1] - this.mCropPoints[5]) * (this.mCropPoints[1] - this.mCropPoints[5]));
            distVP = Math.sqrt((this.mCropPoints[0] - x2[0]) * (this.mCropPoints[0] - x2[0]) + (this.mCropPoints[1] - x2[1]) * (this.mCropPoints[1] - x2[1]));
            this.mVertDistVp1 = Math.sqrt((this.mCropPoints[4] - x2[0]) * (this.mCropPoints[4] - x2[0]) + (this.mCropPoints[5] - x2[1]) * (this.mCropPoints[5] - x2[1]));
            if (this.mVertDistVp1 > distVP) {
                this.mVertLeftPoint1 = 2;
            } else {
                this.mVertLeftPoint1 = 0;
                this.mVertDistVp1 = distVP;
            }

            this.mAfactv1 = 1.0D / (1.0D - this.mVertDist1 / this.mVertDistVp1) - 1.0D;
            this.mVertDist2 = Math.sqrt((this.mCropPoints[2] - this.mCropPoints[6]) * (this.mCropPoints[2] - this.mCropPoints[6]) + (this.mCropPoints[3] - this.mCropPoints[7]) * (this.mCropPoints[3] - this.mCropPoints[7]));
            distVP = Math.sqrt((this.mCropPoints[2] - x2[0]) * (this.mCropPoints[2] - x2[0]) + (this.mCropPoints[3] - x2[1]) * (this.mCropPoints[3] - x2[1]));
            this.mVertDistVp2 = Math.sqrt((this.mCropPoints[6] - x2[0]) * (this.mCropPoints[6] - x2[0]) + (this.mCropPoints[7] - x2[1]) * (this.mCropPoints[7] - x2[1]));
            if (this.mVertDistVp2 > distVP) {
                this.mVertRightPoint1 = 3;
            } else {
                this.mVertRightPoint1 = 1;
                this.mVertDistVp2 = distVP;
            }

            this.mAfactv2 = 1.0D / (1.0D - this.mVertDist2 / this.mVertDistVp2) - 1.0D;
        }

    }

    // Maps a normalized target coordinate to image pixels; returns false if an in-range point falls outside the crop box
    public boolean computePixelLocation(double[] pt, double[] res) {
        // P1 and P2 are the points on the top and bottom edges at horizontal position pt[0], and
        // P3 and P4 the points on the left and right edges at pt[1]; the result is where line
        // P1–P2 crosses line P3–P4.
        double[] P1 = new double[2];
        double[] P2 = new double[2];
        double[] P3 = new double[2];
        double[] P4 = new double[2];
        boolean isInside = true;
        double VpDist1;
        if (this.mHorzNotParallel) {
            // t is measured from the far corner: pt[0] when that corner is top-left, otherwise 1 -
            // pt[0].
            VpDist1 = this.mHorzTopPoint1 == 0 ? pt[0] : 1.0D - pt[0];
            // Turns t into the edge fraction s = D (1 - 1 / (a t + 1)) / d, which is 0 at t = 0
            // and 1 at t = 1. With a = 1/3, D = 400 and d = 100, t = 0.5 gives 4 × (1 - 6/7) = 4/7
            // ≈ 0.571, so the target midpoint lies past the image midpoint toward the corner
            // nearer the vanishing point.
            VpDist1 = this.mHorzDistVp1 * (1.0D - 1.0D / (this.mAfacth1 * VpDist1 + 1.0D)) / this.mHorzDist1;
            if (this.mHorzTopPoint1 == 0) {
                P1[0] = (1.0D - VpDist1) * this.mCropPoints[0] + VpDist1 * this.mCropPoints[2];
                P1[1] = (1.0D - VpDist1) * this.mCropPoints[1] + VpDist1 * this.mCropPoints[3];
            } else {
                P1[0] = (1.0D - VpDist1) * this.mCropPoints[2] + VpDist1 * this.mCropPoints[0];
                P1[1] = (1.0D - VpDist1) * this.mCropPoints[3] + VpDist1 * this.mCropPoints[1];
            }

            VpDist1 = this.mHorzBottomPoint1 == 2 ? pt[0] : 1.0D - pt[0];
            VpDist1 = this.mHorzDistVp2 * (1.0D - 1.0D / (this.mAfacth2 * VpDist1 + 1.0D)) / this.mHorzDist2;
            if (this.mHorzBottomPoint1 == 2) {
                P2[0] = (1.0D - VpDist1) * this.mCropPoints[4] + VpDist1 * this.mCropPoints[6];
                P2[1] = (1.0D - VpDist1) * this.mCropPoints[5] + VpDist1 * this.mCropPoints[7];
            } else {
                P2[0] = (1.0D - VpDist1) * this.mCropPoints[6] + VpDist1 * this.mCropPoints[4];
                P2[1] = (1.0D - VpDist1) * this.mCropPoints[7] + VpDist1 * this.mCropPoints[5];
            }
        } else {
            // Parallel edges need no foreshortening, so the edge points are plain linear
            // interpolations.
            P1[0] = (1.0D - pt[0]) * this.mCropPoints[0] + pt[0] * this.mCropPoints[2];
            P1[1] = (1.0D - pt[0]) * this.mCropPoints[1] + pt[0] * this.mCropPoints[3];
            P2[0] = (1.0D - pt[0]) * this.mCropPoints[4] + pt[0] * this.mCropPoints[6];
            P2[1] = (1.0D - pt[0]) * this.mCropPoints[5] + pt[0] * this.mCropPoints[7];
        }

        if (this.mVertNotParallel) {
            // Same mapping along the left and right edges, using pt[1] and the vertical factors.
            VpDist1 = this.mVertLeftPoint1 == 0 ? pt[1] : 1.0D - pt[1];
            VpDist1 = this.mVertDistVp1 * (1.0D - 1.0D / (this.mAfactv1 * VpDist1 + 1.0D)) / this.mVertDist1;
            if (this.mVertLeftPoint1 == 0) {
                P3[0] = (1.0D - VpDist1) * this.mCropPoints[0] + VpDist1 * this.mCropPoints[4];
                P3[1] = (1.0D - VpDist1) * this.mCropPoints[1] + VpDist1 * this.mCropPoints[5];
            } else {
                P3[0] = (1.0D - VpDist1) * this.mCropPoints[4] + VpDist1 * this.mCropPoints[0];
                P3[1] = (1.0D - VpDist1) * this.mCropPoints[5] + VpDist1 * this.mCropPoints[1];
            }

            VpDist1 = this.mVertRightPoint1 == 1 ? pt[1] : 1.0D - pt[1];
            VpDist1 = this.mVertDistVp2 * (1.0D - 1.0D / (this.mAfactv2 * VpDist1 + 1.0D)) / this.mVertDist2;
            if (this.mVertRightPoint1 == 1) {
                P4[0] = (1.0D - VpDist1) * this.mCropPoints[2] + VpDist1 * this.mCropPoints[6];
                P4[1] = (1.0D - VpDist1) * this.mCropPoints[3] + VpDist1 * this.mCropPoints[7];
            } else {
                P4[0] = (1.0D - VpDist1) * this.mCropPoints[6] + VpDist1 * this.mCropPoints[2];
                P4[1] = (1.0D - VpDist1) * this.mCropPoints[7] + VpDist1 * this.mCropPoints[3];
            }
        } else {
            P3[0] = (1.0D - pt[1]) * this.mCropPoints[0] + pt[1] * this.mCropPoints[4];
            P3[1] = (1.0D - pt[1]) * this.mCropPoints[1] + pt[1] * this.mCropPoints[5];
            P4[0] = (1.0D - pt[1]) * this.mCropPoints[2] + pt[1] * this.mCropPoints[6];
            P4[1] = (1.0D - pt[1]) * this.mCropPoints[3] + pt[1] * this.mCropPoints[7];
        }

        // When the two lines are parallel, res receives P1 or P3 instead of a crossing point.
        this.computeIntersection(P1, P2, P3, P4, res);
        // Only points inside the unit square are tested; a point outside it, such as a sample box
        // corner past the target edge, returns true.
        if (pt[0] <= 1.0D && pt[0] >= 0.0D && pt[1] <= 1.0D && pt[1] >= 0.0D) {
            if (res[0] < Math.min(this.mCropPoints[0], Math.min(this.mCropPoints[2], Math.min(this.mCropPoints[4], this.mCropPoints[6]))) || res[0] > Math.max(this.mCropPoints[0], Math.max(this.mCropPoints[2], Math.max(this.mCropPoints[4], this.mCropPoints[6])))) {
                isInside = false;
            }

            if (res[1] < Math.min(this.mCropPoints[1], Math.min(this.mCropPoints[3], Math.min(this.mCropPoints[5], this.mCropPoints[7]))) || res[1] > Math.max(this.mCropPoints[1], Math.max(this.mCropPoints[3], Math.max(this.mCropPoints[5], this.mCropPoints[7])))) {
                isInside = false;
            }
        }

        return isInside;
    }

    /**
     * One area in normalized target coordinates; its row and column counts are doubles that set
     * the cell height and width.
     */
    private class PatchBounds {
        FloatingPoint topLeft;
        FloatingPoint bottomRight;

        double numRows;
        double numCols;

        public PatchBounds(FloatingPoint topLeft, FloatingPoint bottomRight, double numRows, double numCols) {
            this.topLeft = topLeft;
            this.bottomRight = bottomRight;
            this.numRows = numRows;
            this.numCols = numCols;
        }
    }
}
