/*
 * Splits one bone segment's voxel values between two output arrays, data_a and data_b, using
 * several threads. The constructor used decides the plane form: parametric planes plus a seed
 * point, or spatial planes tested as a convex polyhedron. split() runs the matching method. That
 * method cuts the root z range into contiguous bands and starts one thread per band. Each thread
 * copies every segment voxel in its band into data_a when selected and non-zero, otherwise into
 * data_b. All threads are joined before the method returns.
 */
package sellemex.tools;

import java.util.ArrayList;

import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

import sellemex.types.CBoneSegment;

/**
 * This class does the actual splitting of the bone segment
 *
 */
public class ThreadedVolumeSplitter {
    CBoneSegment segment;
    ArrayList<SurgeryOperators.ParametricPlane> parametricPlanes;
    ArrayList<SurgeryOperators.Plane3D> planesOnSpace;

    /**
     * Outputs are indexed like the segment data, as [z - startZ][(y - startY) * XS + (x -
     * startX)], so the caller must supply arrays at least as large as segment.getData().
     */
    volatile short[][] data_a;
    volatile short[][] data_b;

    /**
     * Read only by the parametric path; the spatial-plane constructor leaves all three at zero.
     */
    int x_seedpoint;
    int y_seedpoint;
    int z_seedpoint;

    /**
     * Clamped to at least 1 so the band size computed as zLen / CPUs + 1 never divides by zero.
     */
    int CPUs;
    Thread[] threads ;
    /**
     * Exclusive z end of each thread's band; band t starts at zEndCoords[t-1], and band 0 starts
     * at 0.
     */
    int[] zEndCoords;

    /**
     * Leaves planesOnSpace null, so split() takes the parametric path.
     */
    public ThreadedVolumeSplitter(CBoneSegment segment,
            ArrayList<SurgeryOperators.ParametricPlane> planes, short[][] data_a,
            short[][] data_b, int x_seedpoint, int y_seedpoint, int z_seedpoint) {

        this.segment = segment;
        this.parametricPlanes = planes;


        this.data_a = data_a;
        this.data_b = data_b;

        this.x_seedpoint = x_seedpoint;
        this.y_seedpoint = y_seedpoint;
        this.z_seedpoint = z_seedpoint;

        CPUs = Math.max(1, Runtime.getRuntime().availableProcessors());

        threads = new Thread[CPUs];
        zEndCoords = new int[CPUs];
    }


    /**
     * Leaves parametricPlanes null, so split() takes the convex-polyhedron path.
     */
    public ThreadedVolumeSplitter(CBoneSegment segment,
            ArrayList<SurgeryOperators.Plane3D> planes, short[][] data_a,
            short[][] data_b) {

        this.segment = segment;
        this.planesOnSpace = planes;


        this.data_a = data_a;
        this.data_b = data_b;

        CPUs = Math.max(1, Runtime.getRuntime().availableProcessors());

        threads = new Thread[CPUs];
        zEndCoords = new int[CPUs];
    }

    /**
     * If both lists were somehow set, the parametric one wins because it is checked first; with
     * neither set, the method only logs and writes nothing.
     */
    public void split() {
        if (parametricPlanes == null && planesOnSpace == null) {
            RxLogWriter.LOG.debug("ERROR: Tried to split Segment but no planes were available");
            return;
        }

        if (parametricPlanes != null) {
            splitUsingParametricPlanes();
            return;
        }

        if (planesOnSpace != null) {
            splitUsingPlanesOnSpace();
            return;
        }
    }

    private void splitUsingParametricPlanes() {
        // Each plane's selected side is fixed here, before any thread starts, so the worker
        // threads only read plane state.
        for (SurgeryOperators.ParametricPlane plane : parametricPlanes) {
            /* Selected side is the side of the plane where the seed point is */
            plane.selectedSide_ = SurgeryOperators.getSelectedSide(plane, x_seedpoint, y_seedpoint, z_seedpoint);
        }

        final short[][] data = segment.getData();
        segment.getRootSizeX();
        segment.getRootSizeY();
        final int zLen = segment.getRootSizeZ();

        // The +1 rounds up so the bands cover all of zLen, e.g. zLen 10 and 4 CPUs give 3 slices
        // each and ends 3, 6, 9, 10.
        final int zSlicesPerThread = (zLen / CPUs) + 1;

        for (int i=0; i<CPUs; i++) {
            // The clamp keeps the last ends at zLen; with zLen 2 and 4 CPUs the ends are 1, 2, 2,
            // 2, so the last two threads get empty bands.
            int newZValue = Math.min((i+1)*zSlicesPerThread, zLen);
            zEndCoords[i] = newZValue;
        }

        for (int t=0; t<CPUs; t++) {
            final int startZInThisThread = t == 0 ? 0 : zEndCoords[t-1];
            final int endZInThisThread = zEndCoords[t];

            Thread splitterThread = new Thread("ThreadedVolumeSplitter.splitUsingParametricPlanes_" + t) {
                @Override
                public void run() {
                    // Corner and sizes are in root coordinates, so z walks the thread's root band
                    // while x and y walk only the segment's box.
                    int startX = segment.getSegmentCornerRecursively().x;
                    int startY = segment.getSegmentCornerRecursively().y;
                    int startZ = segment.getSegmentCornerRecursively().z;
                    int endX = startX+segment.getXS();
                    int endY = startY+segment.getYS();
                    int endZ = startZ+segment.getZS();

                    int segmentOffset = 0;
                    int segmentZ = 0; int segmentX = 0;

                    // Index 3 of the planes min/max array caps the y offset within the segment
                    // that may go to data_a.
                    int maxY = segment.getPlanesMinMax()[3];

                    for (int z=startZInThisThread; z<endZInThisThread; z++) {
                        for (int y=startY; y<endY; y++) {
                            for (int x=startX; x<endX; x++) {
                                // Only z from startZ up to, but not including, endZ is written. Each z maps
                                // to its own segmentZ row, so no two threads write the same cell.
                                if (z >= startZ && z < endZ) {
                                    boolean select = SurgeryOperators.isPointOnSelectedSideOfPlanes(parametricPlanes, x, y, z);

                                    segmentZ = (z-startZ);
                                    segmentX = x-startX;
                                    segmentOffset = (y-startY)*segment.getXS();

                                    // A voxel lands in data_a only when it is on the selected
                                    // side, non-zero and below maxY; anything else, including zero
                                    // voxels on the selected side, goes to data_b.
                                    if (select && data[segmentZ][segmentOffset+segmentX] > 0 && y - startY < maxY) {
                                        data_a[segmentZ][segmentOffset+segmentX] = data[segmentZ][segmentOffset+segmentX];
                                    } else {
                                        data_b[segmentZ][segmentOffset+segmentX] = data[segmentZ][segmentOffset+segmentX];
                                    }
                                }

                            }
                        }
                    }


                }

            };

            threads[t] = splitterThread;
            splitterThread.start();
        }
        // A failed join is logged and the loop keeps joining the rest, so the method returns only
        // after every started thread has ended or been skipped. Join also makes the workers' array
        // writes visible to the caller.
        for (Thread thread : threads) {
            if (thread != null) {

                try {
                    thread.join();
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
        }
        RxLogWriter.LOG.debug("Segment splitting DONE");
    }


    private void splitUsingPlanesOnSpace() {

        // Uses the same root z banding as the parametric path, but selection is a containment test
        // against the plane set, with no seed point and no y cap.
        final short[][] data = segment.getData();
        final int zLen = segment.getRootSizeZ();

        final int zSlicesPerThread = (zLen / CPUs) + 1;



        for (int i=0; i<CPUs; i++) {
            int newZValue = Math.min((i+1)*zSlicesPerThread, zLen);
            zEndCoords[i] = newZValue;
        }

        for (int t=0; t<CPUs; t++) {
            final int startZInThisThread = t == 0 ? 0 : zEndCoords[t-1];
            final int endZInThisThread = zEndCoords[t];


            Thread splitterThread = new Thread("ThreadedVolumeSplitter.splitUsingPlanesOnSpace_" + t) {
                @Override
                public void run() {

                    int startX = segment.getSegmentCornerRecursively().x;
                    int startY = segment.getSegmentCornerRecursively().y;
                    int startZ = segment.getSegmentCornerRecursively().z;
                    int endX = startX+segment.getXS();
                    int endY = startY+segment.getYS();
                    int endZ = startZ+segment.getZS();
                    int segmentOffset = 0;
                    int segmentZ = 0; int segmentX = 0;


                    for (int z=startZInThisThread; z<endZInThisThread; z++) {
                        for (int y=startY; y<endY; y++) {
                            for (int x=startX; x<endX; x++) {
                                if (z >= startZ && z < endZ) {

                                    // A new Vector3d is built for every voxel tested.
                                    boolean select = SurgeryOperators.isPointInsideConvexPolyhedron(planesOnSpace, new Vector3d(x, y, z));

                                    segmentZ = (z-startZ);
                                    segmentX = x-startX;
                                    segmentOffset = (y-startY)*segment.getXS();

                                    int d = data[segmentZ][segmentOffset+segmentX];
                                    // Zero voxels always go to data_b, even inside the polyhedron.
                                    if (select && d > 0) {
                                        data_a[segmentZ][segmentOffset+segmentX] = data[segmentZ][segmentOffset+segmentX];
                                    } else {
                                        data_b[segmentZ][segmentOffset+segmentX] = data[segmentZ][segmentOffset+segmentX];
                                    }
                                }

                            }
                        }
                    }


                }

            };

            threads[t] = splitterThread;
            splitterThread.start();
        }
        for (Thread thread : threads) {
            if (thread != null) {

                try {
                    thread.join();
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
        }
        RxLogWriter.LOG.debug("Segment splitting DONE");
    }

}
