package torrotor.ui;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import belsatec.implant.ModelChangeListener;
import ralradex.tools.RxLogWriter;

/**
 * Volumes passed to these methods are stored one slice per first index, as data[z][y * xsize + x],
 * and xsize, ysize and zsize must match that layout.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener {

    /**
     * Volume dimensions used for every bounds check and offset below. They must be set before any
     * point or ball method is called.
     */
    int xsize, ysize, zsize;

    /**
     * a point p is located on different sides of a line
     * depending on the sign of the cross product of the line direction
     * with the vector from a point on the line to the given point <br>
     * the projection of (a - p) onto the line direction vn gives the
     * component along the line, the rest is the distance from the line <br>
     * the angle is computed from both components <br>
     *
     * @param pa_x                  x (horizontal) coord of the point
     * @param pa_y                  y (vertical) coord of the point
     * @param p_a                   point on the line
     * @param v_n                   direction vector of the line
     * @param a_minus_p_dot_n_array receives (a - p) dot vn at index 0
     */
    private double getAngleForCollarPoint(double pa_x, double pa_y,
                                          Point2d p_a, Vector2d v_n, double[] a_minus_p_dot_n_array) {

        //  AP Vector
        Vector2d v_p = new Vector2d(pa_x, pa_y);
        // a - p points from the query point back to the line point. Its sign matters only for the
        // value returned through the array.
        Vector2d a_minus_p = new Vector2d(p_a);
        a_minus_p.sub(v_p);

        // v_n must be unit length. Otherwise v_t is not the projection and the remainder is not
        // perpendicular to the line.
        double a_minus_p_dot_n = a_minus_p.dot(v_n);
        a_minus_p_dot_n_array[0] = a_minus_p_dot_n;

        //  gives the scaled direction along the line
        Vector2d v_t = new Vector2d(v_n);
        // Because only its length is used below, the angle cannot tell which way along the line
        // the point lies. The signed value is kept only in a_minus_p_dot_n_array[0].
        v_t.scale(a_minus_p_dot_n);

        //  distance of the point from the line
        a_minus_p.sub(v_t);
        double distance_from_line = a_minus_p.length();

        // check if the point is on the left side of the line

        Point2d line_point_1 = new Point2d(p_a);
        Point2d line_point_2 = new Point2d(line_point_1.x + v_n.x, line_point_1.y + v_n.y);
        Point2d check_point = new Point2d(pa_x, pa_y);

        // This is the 2D cross product of v_n with (p - a). It is positive when the point is
        // counterclockwise of the line direction, and a point exactly on the line counts as not
        // left.
        boolean isleft = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y) - (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x)) > 0;

        // The result is in [0, pi]. For a = (0,0) and v_n = (1,0): p = (0,-1) gives 0, p = (0,1)
        // gives pi, and both (1,1) and (-1,1) give 3*pi/4.
        return Math.atan2(v_t.length(), isleft ? -distance_from_line : distance_from_line);

    }

    /**
     * special version of removePoint with weight set to 0.25
     *
     * @param px
     * @param py
     * @param pz
     * @param a_data
     */
    private void removePoint(double px, double py, double pz, short[][] a_data) {
        removePoint(px, py, pz, a_data, 0.25);
    }

    /**
     * remove ...
     * clean the volume at this point down to 0
     *
     * @param px
     * @param py
     * @param pz
     * @param a_data
     * @param weight 0..1.0
     */
    private void removePoint(double px, double py, double pz, short[][] a_data, double weight) {
        removePoint(px, py, pz, a_data, 0.0, weight);
    }

    /**
     * remove ...
     * clean the volume at this point, no voxel goes below temove_value
     *
     * @param px
     * @param py
     * @param pz
     * @param a_data
     * @param temove_value lower limit, an interpolated value at or below it is left unchanged
     * @param weight       0..1
     */
    private void removePoint(double px, double py, double pz, short[][] a_data, double temove_value, double weight) {

        int next_z;

        double w1, w2, w3, w4, w5, w6, w7, w8;
        int ix, iy, iz;
        double xd, yd, zd, omxd, omyd, omzd;
        double v1, v2, v3, v4, v5, v6, v7, v8;
        double nv1, nv2, nv3, nv4, nv5, nv6, nv7, nv8;
        double vw1, vw2, vw3, vw4, vw5, vw6, vw7, vw8;
        double diff, curv, diffweighted;
        int offs1, offs2, offs3, offs4;
        int xsm1, ysm1, zsm1;

        xsm1 = xsize - 1;
        ysm1 = ysize - 1;
        zsm1 = zsize - 1;
        // The cast truncates, so px = 2.25 gives ix = 2 and xd = 0.25.
        ix = (int) px;
        iy = (int) py;
        iz = (int) pz;
        // The last index on each axis is accepted here, unlike in addPoint. The clamps below
        // handle the missing neighbour.
        if ((iz < 0) || (iz >= zsize) || (iy < 0) || (iy >= ysize) || (ix < 0) || (ix >= xsize))
            return;
        xd = px - ix;
        yd = py - iy;
        zd = pz - iz;
        offs1 = xsize * iy + ix;
        // On the last column or row the neighbour offset falls back to the voxel itself. Its
        // corner weights then land on the same voxel twice.
        offs4 = ((ix < xsm1) ? offs1 + 1 : offs1);
        offs2 = ((iy < ysm1) ? offs1 + xsize : offs1);
        offs3 = ((iy < ysm1) ? offs4 + xsize : offs4);
        // take care about the black pixel on the other side of the volume

        next_z = ((iz < zsm1) ? iz + 1 : 0);


        omzd = 1.0 - zd;
        omyd = 1.0 - yd;
        omxd = 1.0 - xd;
        // These are trilinear weights and always sum to 1. At a voxel centre w1 is 1 and the rest
        // are 0.
        w1 = omzd * omyd * omxd;
        w2 = zd * omyd * omxd;
        w3 = omzd * yd * omxd;
        w4 = zd * yd * omxd;
        w5 = omzd * omyd * xd;
        w6 = zd * omyd * xd;
        w7 = omzd * yd * xd;
        w8 = zd * yd * xd;

        v1 = a_data[iz][offs1];
        v2 = a_data[next_z][offs1];
        v3 = a_data[iz][offs2];
        v4 = a_data[next_z][offs2];
        v5 = a_data[iz][offs4];
        v6 = a_data[next_z][offs4];
        v7 = a_data[iz][offs3];
        v8 = a_data[next_z][offs3];

        vw1 = w1 * v1;
        vw2 = w2 * v2;
        vw3 = w3 * v3;
        vw4 = w4 * v4;
        vw5 = w5 * v5;
        vw6 = w6 * v6;
        vw7 = w7 * v7;
        vw8 = w8 * v8;

        curv = vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8;

        diff = curv - temove_value;
        // When the interpolated value is already at or below the limit, nothing is written.
        if (diff <= 0) return;

        diffweighted = diff * weight;
        // Each corner drops in proportion to its weight, so the interpolated value drops by
        // diffweighted * sum(w_i^2). That is the full diffweighted at a voxel centre and
        // diffweighted / 8 at a cell centre.
        nv1 = v1 - diffweighted * w1;
        nv2 = v2 - diffweighted * w2;
        nv3 = v3 - diffweighted * w3;
        nv4 = v4 - diffweighted * w4;
        nv5 = v5 - diffweighted * w5;
        nv6 = v6 - diffweighted * w6;
        nv7 = v7 - diffweighted * w7;
        nv8 = v8 - diffweighted * w8;


        // A single corner never goes below the limit, even when the interpolated value was above
        // it.
        if (nv1 < temove_value) nv1 = temove_value;
        if (nv2 < temove_value) nv2 = temove_value;
        if (nv3 < temove_value) nv3 = temove_value;
        if (nv4 < temove_value) nv4 = temove_value;
        if (nv5 < temove_value) nv5 = temove_value;
        if (nv6 < temove_value) nv6 = temove_value;
        if (nv7 < temove_value) nv7 = temove_value;
        if (nv8 < temove_value) nv8 = temove_value;

        // The narrowing cast truncates toward zero, so fractional decrements below 1 are lost.
        a_data[iz][offs1] = (short) nv1;
        a_data[next_z][offs1] = (short) nv2;
        a_data[iz][offs2] = (short) nv3;
        a_data[next_z][offs2] = (short) nv4;
        a_data[iz][offs4] = (short) nv5;
        a_data[next_z][offs4] = (short) nv6;
        a_data[iz][offs3] = (short) nv7;
        a_data[next_z][offs3] = (short) nv8;

    }

    double error = 0;
    double errorc = 0;
    int recurse = 0, norecurse = 0;

    private void addPoint(double px, double py, double pz, int vnew, short[][] a_data, double weight) {

        int next_z;

        double w1, w2, w3, w4, w5, w6, w7, w8;
        int ix, iy, iz;
        double xd, yd, zd, omxd, omyd, omzd;
        double v1, v2, v3, v4, v5, v6, v7, v8;
        double nv1, nv2, nv3, nv4, nv5, nv6, nv7, nv8;
        double vw1, vw2, vw3, vw4, vw5, vw6, vw7, vw8;
        double diffweighted;
        int offs1, offs2, offs3, offs4;
        int xsm1, ysm1, zsm1;

        xsm1 = xsize - 1;
        ysm1 = ysize - 1;
        zsm1 = zsize - 1;
        ix = (int) px;
        iy = (int) py;
        iz = (int) pz;
        // The last index on each axis is rejected, so every neighbour offset below always steps
        // forward. Points in the top slice, row or column are ignored.
        if ((iz < 0) || (iz >= zsm1) || (iy < 0) || (iy >= ysm1) || (ix < 0) || (ix >= xsm1))
            return;
        xd = px - ix;
        yd = py - iy;
        zd = pz - iz;
        offs1 = xsize * iy + ix;
        offs4 = ((ix < xsm1) ? offs1 + 1 : offs1);
        offs2 = ((iy < ysm1) ? offs1 + xsize : offs1);
        offs3 = ((iy < ysm1) ? offs4 + xsize : offs4);
        // the last slice is excluded above, so the next slice always exists

        next_z = ((iz < zsm1) ? iz + 1 : iz);


        omzd = 1.0 - zd;
        omyd = 1.0 - yd;
        omxd = 1.0 - xd;
        w1 = omzd * omyd * omxd;
        w2 = zd * omyd * omxd;
        w3 = omzd * yd * omxd;
        w4 = zd * yd * omxd;
        w5 = omzd * omyd * xd;
        w6 = zd * omyd * xd;
        w7 = omzd * yd * xd;
        w8 = zd * yd * xd;

        v1 = a_data[iz][offs1];
        v2 = a_data[next_z][offs1];
        v3 = a_data[iz][offs2];
        v4 = a_data[next_z][offs2];
        v5 = a_data[iz][offs4];
        v6 = a_data[next_z][offs4];
        v7 = a_data[iz][offs3];
        v8 = a_data[next_z][offs3];

        vw1 = w1 * v1;
        vw2 = w2 * v2;
        vw3 = w3 * v3;
        vw4 = w4 * v4;
        vw5 = w5 * v5;
        vw6 = w6 * v6;
        vw7 = w7 * v7;
        vw8 = w8 * v8;

        double curvv = vw1 + vw2 + vw3 + vw4 + vw5 + vw6 + vw7 + vw8;
        // Values are only ever raised toward vnew, never lowered.
        if (curvv >= vnew) return;

        diffweighted = (vnew - curvv) * weight;

        // There is no upper clamp. As in removePoint, the interpolated value moves by (vnew -
        // curvv) * weight * sum(w_i^2).
        nv1 = v1 + diffweighted * w1;
        nv2 = v2 + diffweighted * w2;
        nv3 = v3 + diffweighted * w3;
        nv4 = v4 + diffweighted * w4;
        nv5 = v5 + diffweighted * w5;
        nv6 = v6 + diffweighted * w6;
        nv7 = v7 + diffweighted * w7;
        nv8 = v8 + diffweighted * w8;

        a_data[iz][offs1] = (short) nv1;
        a_data[next_z][offs1] = (short) nv2;
        a_data[iz][offs2] = (short) nv3;
        a_data[next_z][offs2] = (short) nv4;
        a_data[iz][offs4] = (short) nv5;
        a_data[next_z][offs4] = (short) nv6;
        a_data[iz][offs3] = (short) nv7;
        a_data[next_z][offs3] = (short) nv8;

    }

    int scaledes = 0, scaledesn = 0;

    private void initLookUp(int rad, int grad, int g_val, int gap_val) {
        int v;
        // The 1D table is indexed by squared distance 0..rad*rad, so no square root is needed.
        int maxd = rad * rad;
        RxLogWriter.LOG.debug("GuideCreation:addBallHere:creating 3d lookup:" + g_val + ":" + rad + ":" + gap_val + ":" + grad);
        int gapd = grad * grad;

        double lscale, scaler = (double) (rad * rad);
        lookup = new int[maxd + 1];
        for (int i = 0; i <= maxd; i++) {
            lscale = 1.0 - (double) i / scaler;
            // The value falls linearly with squared distance. For rad 4 and g_val 200: d^2 = 0
            // gives 200, 8 gives 100, 16 gives 0.
            v = (int) (lscale * g_val + .5);
            // The clamp only matters for a negative g_val.
            if (v < 0) v = 0;
            lookup[i] = v;
        }
        int size = rad + rad + 1;
        lookup3 = new int[size][size][size];
        int cent = rad;
        int zdist, ydist, dist;
        for (int zz = -rad; zz <= rad; zz++) {
            zdist = zz * zz;
            for (int yy = -rad; yy <= rad; yy++) {
                ydist = yy * yy;
                for (int xx = -rad; xx <= rad; xx++) {
                    dist = xx * xx + ydist + zdist;
                    // The gap test runs first, so inside grad it overrides the ball value even
                    // when grad exceeds rad. Cube corners beyond rad keep Java's default 0.
                    if (gapd > 0 && dist < gapd) {
                        lookup3[cent + zz][cent + yy][cent + xx] = gap_val;
                    } else if (dist <= maxd) {
                        v = lookup[dist];
                        lookup3[cent + zz][cent + yy][cent + xx] = v;
                    }
                }
            }
        }

    }

    int[] lookup;
    int[][][] lookup3;

    public void addBallHere(int kiz, int kiy, int kix, int ball_radius, int gap_radius, int[][] voxelba, int[][] voxelcc, int offset) {
        int zz, yy, xx;
        int lookz, looky;
        int[] lookup;
        int startz = kiz - ball_radius, stopz = kiz + ball_radius;
        int starty = kiy - ball_radius, stopy = kiy + ball_radius;
        int startx = kix - ball_radius, stopx = kix + ball_radius;
        for (zz = startz; zz <= stopz; zz++) {
            // Clipped voxels are skipped, but lookz and looky come from start, so the table stays
            // aligned with the ball centre.
            if (zz < 0) continue;
            if (zz >= zsize) continue;
            lookz = zz - startz;
            for (yy = starty; yy <= stopy; yy++) {
                if (yy < 0) continue;
                if (yy >= ysize) continue;
                int yyoff = yy * xsize;
                looky = yy - starty;
                // lookup3 must have been built by initLookUp with rad at least ball_radius, or
                // this index runs past the table.
                lookup = lookup3[lookz][looky];
                for (xx = startx; xx <= stopx; xx++) {
                    if (xx < 0) continue;
                    if (xx >= xsize) continue;
                    // offset shifts the table row. xx - startx + offset must stay below 2 * rad +
                    // 1. voxelcc counts the contributions so a caller can average voxelba.
                    voxelba[zz][yyoff + xx] += lookup[xx - startx + offset];
                    voxelcc[zz][yyoff + xx]++;
                }
            }
        }
    }

    private void initLookUp2(int rad, int grad, int gap_val) {
        int v;
        int rad2 = rad * rad;
        int grad2 = grad * grad;
        int maxd = rad * rad;
        RxLogWriter.LOG.debug("GuideCreation:addBallHere2:creating 3d lookup:" + gap_val + ":" + rad2 + ":" + grad2);
        int gapd = grad * grad;

        double lscale, scaler = (double) (rad * rad);
        lookup2 = new int[maxd + 1];
        for (int i = 0; i <= maxd; i++) {
            lscale = 1.0 - (double) i / scaler;
            // This is the same falloff as initLookUp with the peak fixed at 200.
            v = (int) (lscale * 200 + .5);
            if (v < 0) v = 0;
            lookup2[i] = v;
        }
        int size = rad + rad + 1;
        lookup32 = new int[size][size][size];
        int cent = rad;
        int zdist, ydist, dist;
        for (int zz = -rad; zz <= rad; zz++) {
            zdist = zz * zz;
            for (int yy = -rad; yy <= rad; yy++) {
                ydist = yy * yy;
                for (int xx = -rad; xx <= rad; xx++) {
                    dist = xx * xx + ydist + zdist;
                    if (gapd > 0 && dist < gapd) {
                        lookup32[cent + zz][cent + yy][cent + xx] = gap_val;
                    } else if (dist <= maxd) {
                        v = lookup2[dist];
                        lookup32[cent + zz][cent + yy][cent + xx] = v;
                    }
                }
            }
        }
    }

    int[] lookup2;
    int[] lookup0;
    int[][][] lookup03;
    int[][][] lookup32;
    int[][][] lookup3_100;
    int[][][] lookup3_010;
    int[][][] lookup3_001;
    int[][][] lookup3_110;
    int[][][] lookup3_011;
    int[][][] lookup3_101;
    int[][][] lookup3_111;

    public void addBallHere2(int kiz, int kiy, int kix, int rad, short[][] voxelba) {
        int v, ov;
        int zz, yy, xx;
        int lookz;
        int[] look;
        int startz = kiz - rad, stopz = kiz + rad;
        int starty = kiy - rad, stopy = kiy + rad;
        int startx = kix - rad, stopx = kix + rad;
        for (zz = startz; zz <= stopz; zz++) {
            if (zz < 0) continue;
            if (zz >= zsize) continue;
            lookz = zz - startz;
            for (yy = starty; yy <= stopy; yy++) {
                if (yy < 0) continue;
                if (yy >= ysize) continue;
                int yyoff = yy * xsize;
                // lookup32 comes from initLookUp2, whose rad must be at least this rad.
                look = lookup32[lookz][yy - starty];
                for (xx = startx; xx <= stopx; xx++) {
                    if (xx < 0) continue;
                    if (xx >= xsize) continue;
                    v = look[xx - startx];
                    ov = voxelba[zz][yyoff + xx];
                    // keep the maximum of the existing and the ball value
                    if (ov < v) voxelba[zz][yyoff + xx] = (short) v;
                }
            }
        }
    }

    public void addBallHere3(int kiz, int kiy, int kix, double grad, int[][] voxelba, int[][] voxelcc, int gap_val) {
        int igrad = (int) grad;
        int size = (igrad * 2) + 1;
        double resi = grad - igrad;
        // For grad 3.4 and gap_val 100: igrad = 3, size = 7, resv = 40.
        int resv = (int) (resi * gap_val);
        // The table is cached by size only. A new gap_val, or a new fractional part of grad with
        // the same integer part, reuses the old values.
        if (lookup03 == null || lookup03.length != size) {
            RxLogWriter.LOG.debug("GuideCreation:addBallHere3:creating 3d lookup:" + gap_val + ":" + igrad + ":" + size + ":" + resv);
            lookup03 = new int[size][size][size];
            int zdist, ydist, dist;
            int cent = igrad;
            for (int zz = -igrad; zz <= igrad; zz++) {
                zdist = zz * zz;
                for (int yy = -igrad; yy <= igrad; yy++) {
                    ydist = yy * yy;
                    for (int xx = -igrad; xx <= igrad; xx++) {
                        dist = xx * xx + ydist + zdist;
                        // the surface gets the fractional part of the radius
                        if (dist == (igrad * igrad)) {
                            // Only lattice points at exactly igrad^2, such as (3,0,0) or (2,2,1),
                            // get resv. Points outside stay 0.
                            lookup03[cent + zz][cent + yy][cent + xx] = resv;
                        } else if (dist < (igrad * igrad)) {
                            lookup03[cent + zz][cent + yy][cent + xx] = gap_val;
                        }
                    }
                }
            }
        }
        int zz;
        int lookz;
        int[] look;
        int startz = kiz - igrad, stopz = kiz + igrad;
        int starty = kiy - igrad, stopy = kiy + igrad;
        int startx = kix - igrad, stopx = kix + igrad;
        for (zz = startz; zz <= stopz; zz++) {
            if (zz < 0) continue;
            if (zz >= zsize) continue;
            lookz = zz - startz;
            for (int yy0 = starty; yy0 <= stopy; yy0++) {
                if (yy0 < 0) continue;
                if (yy0 >= ysize) continue;
                int yy0off = yy0 * xsize;
                look = lookup03[lookz][yy0 - starty];
                for (int xx0 = startx; xx0 <= stopx; xx0++) {
                    if (xx0 < 0) continue;
                    if (xx0 >= xsize) continue;
                    // Values accumulate rather than take a maximum, and voxelcc is incremented for
                    // every voxel in the cube, including zero entries.
                    voxelba[zz][yy0off + xx0] += look[xx0 - startx];
                    voxelcc[zz][yy0off + xx0]++;
                }
            }
        }
    }

    private void drawStrut(Point3d start, Point3d end) { }

}
