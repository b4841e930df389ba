package torrotor.surfacescan;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.jawtracking.RxCanvas3D;

import ralradex.tools.RxLogWriter;

import sellemex.types.SurfaceModel;
import sellemex.types_3d.SurfaceCut3d;

/**
 * This class does the triangle selection with the polygon or paintbrush
 * tool.
 */
public class TriangleSelection {

    /**
     * Do the precise preselection by cutting triangles
     * @param sm
     * @param indices
     * @param mesh
     * @param disabledTriangles
     * @param colors
     * @param localToVirtualWorld
     * @param selectOnlyVisible
     * @param cs
     * @param roi
     * @return false if the mesh was not depth sorted (only visible triangles can be cut)
     */
    public boolean doPreciseSelection(SurfaceModel sm, int[] indices, Point3f[] mesh,
            boolean[] disabledTriangles, Color3f[] colors,
            Transform3D localToVirtualWorld, boolean selectOnlyVisible,
            ControllableShape3D cs, Shape roi) {
        // Growing the selection by one ring first lets triangles that straddle the selection
        // border be tested and cut as well. Each call grows the stored selection again.
        expandSelectedTrianglesByImmediateNeighbors(indices);

        // Convert ROI into Point3f coordinates
        List<Point3f> allPts = new ArrayList<>();
        convertROIPathToArrayOf3dPoints(roi, allPts);

        Point3f[] meshInCamera = new Point3f[mesh.length];
        int[] indexOrder;

        indexOrder = projectSurfaceMeshToImagePlate(localToVirtualWorld, indices, mesh, meshInCamera, selectOnlyVisible);
        // projectSurfaceMeshToImagePlate returns null whenever selectOnlyVisible is false, so this
        // method cuts only in visible mode. The neighbour expansion above has already been applied
        // to the selection by then.
        if (indexOrder==null)
        {
            return false;
        }

        // Helper variables
        boolean[] roiTris = new boolean[sm.getAllIndices().length/3];
        Arrays.fill(roiTris, false);
        int deleted = 0;
        List<Point3d> newPts = new ArrayList<>(); 
        List<Integer> newIndices = new ArrayList<>();  
        List<Point3d> newNormals = new ArrayList<>();
        // Stays null when the model has no texture coordinates, and is passed on as null.
        List<Point2d> newTexCoords = sm.getTextureCoordinates()!=null ? new ArrayList<>() : null;
        List<Color3f> newColors = new ArrayList<>();

        Vector3f[] normals = sm.getNormals();
        TexCoord2f[] texCoords = sm.getTextureCoordinates();

        int index =0;
        Point3d p3d1 = new Point3d();
        Point2d p2d1 = new Point2d();
        Point3d p3d2 = new Point3d();
        Point2d p2d2 = new Point2d();
        Point3d p3d3 = new Point3d();
        Point2d p2d3 = new Point2d();

        // The cut operation collecting the cut and wholly removed triangles
        SurfaceCut3d currentCutOperation =  sm.getCurrentCutOperation();

        // Check if there are selected triangles and test these only
        // Test all selected triangles if they are completely or partially touched by the ROI
        //
        // If only visible triangles should be checked
        // it is enough to check if the outline of the triangle intersects one
        // of the edges of the ROI
        for (int i=0; i<indices.length/3; i++)
        {
            if (selectOnlyVisible)
            {
                index = indexOrder[i];
            }
            else
            {
                index=i;
            }

            // disabledTriangles must have one entry per triangle in indices.
            if (disabledTriangles[index]) continue; // Disabled triangles should not be included here

            // If any triangles are selected they will be highlighted
            // first and the ROI-tool then should only operate over these
            // highlighted triangles.
            if (m_SelectedTriangles!=null && !m_SelectedTriangles[index])
            {
                continue;
            }

            if (meshInCamera[indices[index*3]]!=null
                    && meshInCamera[indices[index*3+1]]!=null
                    && meshInCamera[indices[index*3+2]]!=null)
            {
                p3d1.set(meshInCamera[indices[index*3]]); // Transform is done!
                p3d2.set(meshInCamera[indices[index*3+1]]); // Transform is done!
                p3d3.set(meshInCamera[indices[index*3+2]]); // Transform is done!
               
                m_Canvas.getPixelLocationFromImagePlate(p3d1, p2d1);
                m_Canvas.getPixelLocationFromImagePlate(p3d2, p2d2);
                m_Canvas.getPixelLocationFromImagePlate(p3d3, p2d3);

            }
            else
            {
                continue; // skip triangles without projected vertices
            }

            if (selectOnlyVisible)
            {
                boolean b1In = roi.contains(p2d1.x, p2d1.y);
                boolean b2In = roi.contains(p2d2.x, p2d2.y);
                boolean b3In = roi.contains(p2d3.x, p2d3.y);
                                
                // If any of the triangle corners are inside the ROI
                // track down all intersections with the ROI edges. 
                // Patterns:
                // * three corners inside: delete triangle
                // * two corners inside: get two intersections
                // * one corner inside: get two intersections
                // * no corners inside: omit triangle
                if (b1In && b2In && b3In)
                {
                    roiTris[index] = true;
                    deleted++;
                }
                else if (b1In || b2In || b3In)
                {
                    // The flag is set only once the triangle is actually split below.
                    
                    int foundIntersections = 0;
                    Point2d[] intersections = new Point2d[4];
                    intersections[0] = new Point2d();
                    intersections[1] = new Point2d();
                    intersections[2] = new Point2d();
                    intersections[3] = new Point2d();
                    double[] intersectionPosition = new double[1];
                    
                    // Find intersections points between the ROI edges
                    // and triangle edges
                    //
                    // ROI's points:
                    // allPts
                    for (int seg=0; seg<allPts.size(); seg++)
                    {
                        double roiX1 = allPts.get(seg%allPts.size()).x;
                        double roiY1 = allPts.get(seg%allPts.size()).y;
                        // The modulo wraps the last point to the first, so the ROI is treated as
                        // closed. With 4 points, seg 3 uses points 3 and 0. An empty point list
                        // skips the loop, and the triangle is then dropped with 0 intersections.
                        double roiX2 = allPts.get((seg+1)%allPts.size()).x;
                        double roiY2 = allPts.get((seg+1)%allPts.size()).y;
                        if (lineSegmentsIntersect(p2d1.x,p2d1.y,p2d2.x,p2d2.y,
                                roiX1, roiY1, roiX2, roiY2, intersectionPosition))
                        {
                            // We assume that there is only one intersection between
                            // one triangle and ROI edge line-pair
                            // The x stores the triangle edge and the y the
                            // t-position along that edge
                            intersections[foundIntersections].x = 0.0; // p0p1-pair
                            // The x value is an edge id stored as a double (0 = p0p1, 1 = p1p2, 2
                            // = p2p0) and y is t along that edge, measured from the edge's first
                            // argument. That is why later checks compare ids with a 0.1 tolerance
                            // and split them at 0.5 and 1.5.
                            intersections[foundIntersections].y = intersectionPosition[0];
                            // Only 4 slots exist. This break leaves the segment loop only, so
                            // later edge tests of the same segment are not run.
                            if (++foundIntersections>=4)
                            {
                                break;
                            }
                        }
                        if (lineSegmentsIntersect(p2d2.x,p2d2.y,p2d3.x,p2d3.y,
                                roiX1, roiY1, roiX2, roiY2, intersectionPosition))
                        {
                            intersections[foundIntersections].x = 1.0; // p1p2-pair
                            intersections[foundIntersections].y = intersectionPosition[0]; 
                            if (++foundIntersections>=4)
                            {
                                break;
                            }
                        }
                        if (lineSegmentsIntersect(p2d3.x,p2d3.y,p2d1.x,p2d1.y,
                                roiX1, roiY1, roiX2, roiY2, intersectionPosition)) 
                        {
                            intersections[foundIntersections].x = 2.0; // p2p0-pair
                            intersections[foundIntersections].y = intersectionPosition[0];
                            if (++foundIntersections>=4)
                            {
                                break;
                            }
                        }
                    }

                    // Triangles with 1 intersection or 3 are not split and do not increase
                    // deleted.
                    if (foundIntersections<2)
                    {
                        System.out.println("DEBUG: Did not find enough intersection points. Found " + foundIntersections);
                        continue;
                    }
                    else if (foundIntersections==4)
                    {
                        // Check and remove any points with comparable 
                        // t-values for the p0p1, p1p2, and p2p0 values
                        if (Math.abs(intersections[0].x - intersections[1].x)<0.1)
                        {
                            // Multiple intersection points with the same p0p1, p1p2
                            // or p2p0 values. These means that the ROI line segment
                            // passes a triangulation point directly (located
                            // between p0 and p1, p1 and p2, or p2 and p0, respectively).
                            // This point can be removed and test other points with the pair-specific
                            // t-values against each other.

                            intersections[0].x = intersections[2].x;
                            intersections[0].y = intersections[2].y;
                            intersections[1].x = intersections[3].x;
                            intersections[1].y = intersections[3].y;
                        }
                        else if (Math.abs(intersections[0].x - intersections[2].x)<0.1)
                        {
                            // Multiple intersection points with the same p0p1, p1p2
                            // or p2p0 values. These means that the ROI line segment
                            // passes a triangulation point directly (located
                            // between p0 and p1, p1 and p2, or p2 and p0, respectively).
                            // This point can be removed and test other points with the pair-specific
                            // t-values against each other.

                            intersections[0].x = intersections[1].x;
                            intersections[0].y = intersections[1].y;
                            intersections[1].x = intersections[3].x;
                            intersections[1].y = intersections[3].y;
                        }
                        else if (Math.abs(intersections[0].x - intersections[3].x)<0.1)
                        {
                            // Multiple intersection points with the same p0p1, p1p2
                            // or p2p0 values. These means that the ROI line segment
                            // passes a triangulation point directly (located
                            // between p0 and p1, p1 and p2, or p2 and p0, respectively).
                            // This point can be removed and test other points with the pair-specific
                            // t-values against each other.

                            intersections[0].x = intersections[1].x;
                            intersections[0].y = intersections[1].y;
                            intersections[1].x = intersections[2].x;
                            intersections[1].y = intersections[2].y;
                        }
                        else if (Math.abs(intersections[1].x - intersections[2].x)<0.1)
                        {
                            // Multiple intersection points with the same p0p1, p1p2
                            // or p2p0 values. These means that the ROI line segment
                            // passes a triangulation point directly (located
                            // between p0 and p1, p1 and p2, or p2 and p0, respectively).
                            // This point can be removed and test other points with the pair-specific
                            // t-values against each other.

                            intersections[1].x = intersections[3].x;
                            intersections[1].y = intersections[3].y;
                        }
                        else if (Math.abs(intersections[1].x - intersections[3].x)<0.1)
                        {
                            // Multiple intersection points with the same p0p1, p1p2
                            // or p2p0 values. These means that the ROI line segment
                            // passes a triangulation point directly (located
                            // between p0 and p1, p1 and p2, or p2 and p0, respectively).
                            // This point can be removed and test other points with the pair-specific
                            // t-values against each other.

                            intersections[1].x = intersections[2].x;
                            intersections[1].y = intersections[2].y;
                        }
                        // After this collapse only slots 0 and 1 are used. If no pair of ids
                        // matches, slots 0 and 1 are kept unchanged.
                        foundIntersections = 2;
                    }
                    else if (foundIntersections==3)
                    {
                        RxLogWriter.LOG.debug("DEBUG: Found 3 intersection points. How come?");
                        continue;
                    }

                    // 3. Handle the two nicer intersection cases
                    // triangulation edges to roi edge
                    if (Math.abs(intersections[0].x - intersections[1].x)<0.1)
                    {
                        // Both intersections on the same triangle edge: skip the triangle
                        continue;
                    }
                    else
                    {
                        int apexCorner = 0;
                        boolean apexIn = false;
                        // 3.1. Find apex
                        if (intersections[0].x>0.5 && intersections[1].x>0.5)
                        {
                            apexCorner = 2;
                            apexIn = b3In;
                        }
                        else if (intersections[0].x<1.5 && intersections[1].x<1.5)
                        {
                            apexCorner = 1;
                            apexIn = b2In;
                        }
                        else
                        {
                            apexCorner = 0;
                            apexIn = b1In;
                        }


                        // 3.2. Sort the array 'intersections' into order
                        // of increasing position along the triangle
                        int np = 0;
                        // Orders the two cuts by edge id, so cutPos[0] and the first new vertex
                        // belong to the lower edge. With ids {2, 0}, np = 1, so edge 0 is handled
                        // first.
                        if (intersections[0].x>intersections[1].x)
                        {
                            np = 1;
                        }


                        // 3.3. Add the computed intersection points along the halfedges of the
                        // triangle
                        float[] cutPos = new float[2];
                        int inter = 0;
                        for (inter=0; inter<2; inter++)
                        {
                            int orderedInter = (inter+np) % 2;
                            
                            double pos = intersections[orderedInter].y; // between p0, p1 ...
                            cutPos[inter] = (float)pos;
                            
                            if(intersections[orderedInter].x < 0.5)
                            {
                                // Generate point between p0p1 points!
                                sm.addNewVertexDataInterpolatingTwoExistingPoints(indices[index*3], indices[index*3+1], pos,
                                    mesh, newPts, texCoords, newTexCoords, normals, newNormals,
                                    colors, newColors);                              
                            }
                            else if(intersections[orderedInter].x < 1.5)
                            {
                                // Generate point between p1p2 point
                                sm.addNewVertexDataInterpolatingTwoExistingPoints(indices[index*3+1], indices[index*3+2], pos,
                                    mesh, newPts, texCoords, newTexCoords, normals, newNormals,
                                    colors, newColors);                              
                            }
                            else
                            {
                                // Generate point between p2p0 point
                                sm.addNewVertexDataInterpolatingTwoExistingPoints(indices[index*3+2], indices[index*3], pos,
                                    mesh, newPts, texCoords, newTexCoords, normals, newNormals,
                                    colors, newColors);                              
                            }
                        }
                        
                        // 3.5. Create new triangle IDs, save the newly generated
                        // triangles and make some hide/show trickyness
                        if (currentCutOperation!=null)
                        {
                            currentCutOperation.addTriangleCut(index, false, apexCorner, !apexIn,
                                    cutPos[0], cutPos[1]);
                        }
                        sm.addNewSplitTriangles(apexCorner, apexIn, index, mesh, indices, newPts, newIndices);
                        roiTris[index] = true;
                        deleted++;
                    }
                }
            }
        }

        // Nothing is written back to the model unless at least one triangle was wholly or partly
        // removed. The whole and split cases both increase deleted.
        if (deleted>0)
        {
            // Add "wholly deleted" triangles to the SurfaceCut3d object
            if (currentCutOperation!=null)
            {
                // Every flagged triangle is reported, including those that were split rather than
                // wholly inside.
                for (int dis=0; dis<roiTris.length; dis++)
                {
                    if (roiTris[dis])
                    {
                        currentCutOperation.addWhollyCutTriangle(dis);
                    }
                }
            }

            // Add to the SMs vertex data
            sm.setROITriangles(roiTris);

            sm.addNewVerticesAndTriangles(newPts, newIndices, newNormals,
                    newTexCoords, newColors);


            // Update
            cs.updateShape3D();

            sm.updateVerticeDataSafely();
            sm.needsToBeUpdatedOnRT(true);
        }

        return true;
    }

    /**
     * Add a new Cartesian point to the arrays of the current
     * (selected polygon) surface model. This function interpolates the new
     * point between two existing points.
     *
     * @param idx1 Index of the first point (p0 or p1 of t edge)
     * @param idx2 Index of the second point (p0 or p1 of t edge)
     * @param t Parameter between [0.0, 1.0] of the interpolated point
     * @param mesh
     * @param newPts
     * @param texCoords
     * @param newTexCoords
     * @param normals
     * @param newNormals
     */
    public static void addNewVertexDataInterpolatingTwoExistingPoints(int idx1, int idx2, double t,
            Point3f[] mesh,
            List<Point3d> newPts,
            TexCoord2f[] texCoords,
            List<Point2d> newTexCoords,
            Vector3f[] normals,
            List<Point3d> newNormals) 
    {
        // Point location and related estimate
        Point3f p3Dw1 = mesh[idx1]; // Location of p0
        Point3f p3Dw2 = mesh[idx2]; // Location of p1

        newPts.add(new Point3d(
            p3Dw1.x + t * (p3Dw2.x - p3Dw1.x),
            p3Dw1.y + t * (p3Dw2.y - p3Dw1.y),
            p3Dw1.z + t * (p3Dw2.z - p3Dw1.z)));

        // Normal and related estimate
        Vector3d nn = new Vector3d(
            normals[idx1].x + normals[idx2].x,
            normals[idx1].y + normals[idx2].y,
            normals[idx1].z + normals[idx2].z);
        // The normal is the normalized sum of the two end normals and does not depend on t.
        // Position and texture coordinates are interpolated linearly in t.
        nn.normalize();
        newNormals.add(new Point3d(nn.x, nn.y, nn.z));

        // Texture coordinates (u,v) and related estimate
        newTexCoords.add(new Point2d(
            texCoords[idx1].x * (1-t) + texCoords[idx2].x * t,
            texCoords[idx1].y * (1-t) + texCoords[idx2].y * t));
    }
    
    /**
     * Compute the parameter t along the triangle edge where the line segments intersect.
     * 
     * @param triX1
     * @param triY1
     * @param triX2
     * @param triY2
     * @param roiX1
     * @param roiY1
     * @param roiX2
     * @param roiY2
     * @param intersection Outgoing t-position along the triangle edge
     * @return true if the segments intersect
     */
    private boolean lineSegmentsIntersect(
            double triX1, double triY1, double triX2, double triY2,
            double roiX1, double roiY1, double roiX2, double roiY2,
            double[] intersection)
    {
        // The ROI edge end points must lie on opposite sides of the triangle edge
        // (signs of the cross products differ)
        double sign1 = (triX2-triX1)*(roiY1-triY1) - (triY2-triY1)*(roiX1-triX1); 
        double sign2 = (triX2-triX1)*(roiY2-triY1) - (triY2-triY1)*(roiX2-triX1);
        // The test is strict, so endpoints lying exactly on the other line, and collinear or
        // zero-length segments, do not count as intersections. This also keeps a zero-length ROI
        // segment from reaching the normalize call below.
        if (sign1 * sign2 < 0)
        {
            // Check also the other side (i.e., both are not less than 0 or not greater than 0)
            sign1 = (roiX2-roiX1)*(triY1-roiY1) - (roiY2-roiY1)*(triX1-roiX1);
            sign2 = (roiX2-roiX1)*(triY2-roiY1) - (roiY2-roiY1)*(triX2-roiX1);
            if (sign1 * sign2 < 0)
            {
                // Compute t
                Vector2d roiNormal = new Vector2d(roiY2-roiY1, -(roiX2-roiX1));
                roiNormal.normalize();

                Vector2d toTri1 = new Vector2d(triX1-roiX1, triY1-roiY1);
                double d1 = toTri1.dot(roiNormal);
                Vector2d toTri2 = new Vector2d(triX2-roiX1, triY2-roiY1);
                double d2 = toTri2.dot(roiNormal);
                // The endpoints lie on opposite sides of the ROI line, so this is the ratio of
                // their distances to it and the denominator is positive. For example, d1 = 1 and
                // d2 = 3 give t = 0.25, a quarter of the way from (triX1, triY1).
                double pos = Math.abs(d1) / (Math.abs(d1) + Math.abs(d2));
                intersection[0] = pos;
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Convert java.awt.Shape (ROI) to an list of 3d points.
     * 
     * @param roi
     * @param allPts Outgoing list of ROI points
     */
    private void convertROIPathToArrayOf3dPoints(Shape roi, List<Point3f> allPts)
    {
        // Any Shape that is not a GeneralPath throws ClassCastException here.
        GeneralPath path   = (GeneralPath) roi;
        PathIterator iterator = path.getPathIterator(null);

        float[] coords = new float[6];
        while (!iterator.isDone())
        {
            int segmentType = iterator.currentSegment(coords);
            switch(segmentType)
            {
                case PathIterator.SEG_MOVETO: // First point: Just add
                // Curve segments (quad and cubic) add no points, and all subpaths are joined into
                // one point list. Only coords[0] and coords[1] are filled for these segment types,
                // so the z value is not meaningful. Only x and y are read later.
                case PathIterator.SEG_LINETO:  // SEG_CLOSE doens't add any points
                    allPts.add(new Point3f(coords[0],coords[1],coords[2]));
                    break;
            } 
            iterator.next();
        }
    }


    private RxCanvas3D m_Canvas;
    private SurfaceModel m_SurfaceModel;
    private boolean[] m_SelectedTriangles;
    private final TriangleRasterizer m_Rasterizer;
    
    /**
     * Constructor
     * @param canvas
     */
    public TriangleSelection(RxCanvas3D canvas)
    {
        m_Canvas = canvas;
        // The rasterizer takes the canvas size at construction time, while doSelection sizes its
        // pixel buffer from the size at call time.
        m_Rasterizer = new TriangleRasterizer(canvas.getWidth(), canvas.getHeight());
    }

    public boolean[] getSelectedTriangles()
    {
        // An empty selection array is reported as null, the same as no selection.
        return (m_SelectedTriangles==null || m_SelectedTriangles.length==0) ? null : m_SelectedTriangles;
    }

    public SurfaceModel getSurfaceModel()
    {
        return m_SurfaceModel;
    }

    /**
     * Go through the array of the previously selected triangles (if any) and
     * expand this selection to include the triangles having one or more of its corners
     * on top of any vertex of already selected triangles.
     * 
     * @param indices 
     */
    private void expandSelectedTrianglesByImmediateNeighbors(int[] indices)
    {
        // Assumes m_SelectedTriangles has one entry per triangle in indices. Triangles are marked
        // in place, so triangles sharing only a vertex with the selection are included too.
        if (m_SelectedTriangles!=null)
        {
            Set<Integer> selectedIndices = new HashSet<>();

            // Cumulate set of selected vertices
            int i;
            for (i=0; i<m_SelectedTriangles.length; i++)
            {
                if (m_SelectedTriangles[i])
                {
                    selectedIndices.add(indices[i*3]);
                    selectedIndices.add(indices[i*3+1]);
                    selectedIndices.add(indices[i*3+2]);
                }
            }
            
            // Mark any triangle to be included if any of its vertices are already
            // inside the pre-selected area
            for (i=0; i<indices.length/3; i++)
            {
                int index = indices[i*3];
                if (selectedIndices.contains(index))
                {
                    m_SelectedTriangles[i] = true;
                }

                index = indices[i*3+1];
                if (selectedIndices.contains(index))
                {
                    m_SelectedTriangles[i] = true;
                }

                index = indices[i*3+2];
                if (selectedIndices.contains(index))
                {
                    m_SelectedTriangles[i] = true;
                }
            }
        }
    }
    
    /**
     * Project all vertices from world-coordinate system to image plate
     * 
     * @param localToVirtualWorld
     * @param indices
     * @param mesh
     * @param meshInCamera
     * @param selectOnlyVisible
     * @return depth sorted triangle indices, or null if selectOnlyVisible is false
     */
    private int[] projectSurfaceMeshToImagePlate(Transform3D localToVirtualWorld,
                int[] indices, Point3f[] mesh, 
                Point3f[] meshInCamera, boolean selectOnlyVisible)
    {
        Transform3D virtualWorldToImagePlate = new Transform3D();
        m_Canvas.getVworldToImagePlate(virtualWorldToImagePlate);
        // The product is applied right to left: local to virtual world first, then virtual world
        // to image plate.
        if (localToVirtualWorld!=null) virtualWorldToImagePlate.mul(localToVirtualWorld);
            
        // Transform all surface model points to ImagePlate
        for (int i=0; i<mesh.length; i++)
        {
            // Null vertices stay null in meshInCamera. Callers check for this before using a
            // triangle.
            if (mesh[i]!=null)
            {
                Point3f pointInCamera = new Point3f(mesh[i]);
                virtualWorldToImagePlate.transform(pointInCamera);
                meshInCamera[i] = pointInCamera;
            }
        }
        if (selectOnlyVisible)
        {
            return depthSortTriangles(indices, meshInCamera); // Returns sorted triangle index array
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Do the selection by rasterizing the triangles against the ROI
     * 
     * This doesn't perform any precise cutting of them
     * 
     * @param sm
     * @param indices
     * @param mesh
     * @param disabledTriangles
     * @param localToVirtualWorld
     * @param selectOnlyVisible
     * @param roi 
     */
    public void doSelection(SurfaceModel sm, int[] indices, Point3f[] mesh, 
            boolean[] disabledTriangles,
            Transform3D localToVirtualWorld, boolean selectOnlyVisible, 
            Shape roi)
    {
        m_SurfaceModel = sm;

        if (roi==null)
        {
            roi = m_Canvas.getROI();
        }
        
        boolean paintedROI=false;
        
        if (m_Canvas.getROIType().equals(RxCanvas3D.ROIType.PAINTBRUSH))
        {
            paintedROI = true;
        }


        // One slot per canvas pixel, where -1 means no triangle. In visible mode a pixel keeps a
        // triangle id, and only ids still present after the loop are selected.
        int[] triangleIndexArray = new int[m_Canvas.getWidth()*m_Canvas.getHeight()];
        Arrays.fill(triangleIndexArray, -1);

        // Check all triangles whose points are inside the ROI
        // ROI can be a rectangular box or an arbitrary shape.
        m_SelectedTriangles = new boolean[indices.length/3];
        Arrays.fill(m_SelectedTriangles, false);

        Point3d p3d1 = new Point3d();
        Point2d p2d1 = new Point2d();
        Point3d p3d2 = new Point3d();
        Point2d p2d2 = new Point2d();
        Point3d p3d3 = new Point3d();
        Point2d p2d3 = new Point2d();

        // Transform from world coordinates to view plate coordinates
        Transform3D virtualWorldToImagePlate = 
                new Transform3D();
        m_Canvas.getVworldToImagePlate(virtualWorldToImagePlate);
        if (localToVirtualWorld!=null) virtualWorldToImagePlate.mul(localToVirtualWorld);
            
        int[] indexOrder = null;
        Point3f[] meshInCamera = null;
        
        // Transform all surface model points to ImagePlate
        meshInCamera = new Point3f[mesh.length];
        for (int i=0; i<mesh.length; i++)
        {
            if (mesh[i]!=null)
            {
                Point3f pointInCamera = new Point3f(mesh[i]);
                virtualWorldToImagePlate.transform(pointInCamera);
                meshInCamera[i] = pointInCamera;
            }
        }
        if (selectOnlyVisible)
        {
            indexOrder = depthSortTriangles(indices, meshInCamera); // Returns sorted triangle index array
        }

        int index = 0;
        for (int i=0; i<indices.length/3; i++)
        {
            if (selectOnlyVisible)
            {
                index = indexOrder[i];
            }
            else
            {
                index=i;
            }
            
            if (meshInCamera[indices[index*3]]!=null
                    && meshInCamera[indices[index*3+1]]!=null
                    && meshInCamera[indices[index*3+2]]!=null)
            {
                p3d1.set(meshInCamera[indices[index*3]]); // Transform is done!
                p3d2.set(meshInCamera[indices[index*3+1]]); // Transform is done!
                p3d3.set(meshInCamera[indices[index*3+2]]); // Transform is done!
                
                m_Canvas.getPixelLocationFromImagePlate(p3d1, p2d1);
                m_Canvas.getPixelLocationFromImagePlate(p3d2, p2d2);
                m_Canvas.getPixelLocationFromImagePlate(p3d3, p2d3);


            }
            else
            {
                continue; // skip triangles without projected vertices
            }


            boolean marked=false;
            if (selectOnlyVisible)
            {
                // The brush ellipses replace the ROI shape only in visible mode. Non-visible mode
                // always tests the ROI shape.
                if (paintedROI && m_Canvas.getPaintBrushPoints()!=null)
                {
                    // Adding 0.5 before the int cast rounds non-negative coordinates to the
                    // nearest pixel, so 2.6 becomes 3. Negative values are truncated toward zero
                    // instead.
                    marked = m_Rasterizer.markTriangle(triangleIndexArray, index,
                        (int)(p2d1.x + 0.5), (int)(p2d1.y + 0.5),
                        (int)(p2d2.x + 0.5), (int)(p2d2.y + 0.5),
                        (int)(p2d3.x + 0.5), (int)(p2d3.y + 0.5),
                        m_Canvas.getPaintBrushPoints());
                }
                else
                {
                    marked = m_Rasterizer.markTriangle(triangleIndexArray, index,
                        (int)(p2d1.x + 0.5), (int)(p2d1.y + 0.5),
                        (int)(p2d2.x + 0.5), (int)(p2d2.y + 0.5),
                        (int)(p2d3.x + 0.5), (int)(p2d3.y + 0.5),
                        roi, selectOnlyVisible);
                }
            }
            else
            {
                marked = m_Rasterizer.markTriangle(triangleIndexArray, index,
                    (int)(p2d1.x + 0.5), (int)(p2d1.y + 0.5),
                    (int)(p2d2.x + 0.5), (int)(p2d2.y + 0.5),
                    (int)(p2d3.x + 0.5), (int)(p2d3.y + 0.5),
                    roi, selectOnlyVisible);
            }
            // Using i is correct here because index equals i when selectOnlyVisible is false.
            if (!selectOnlyVisible && marked) m_SelectedTriangles[i] = true;
        }

        // Find selected triangles: those left in the rasterized pixel array
        if (selectOnlyVisible)
        {
            for (int i=0; i<triangleIndexArray.length; i++)
            {
                if (triangleIndexArray[i]>=0)
                {
                    m_SelectedTriangles[triangleIndexArray[i]] = true;
                }
            }
        }
    }
    
    /** 
     * Simplest selection by finding points which are within 
     * the painted ROI and selecting just triangles which have
     * all vertices within these points
     * 
     * @param sm
     * @param indices
     * @param mesh
     * @param localToVirtualWorld 
     */
    public void doSelection(SurfaceModel sm, int[] indices, Point3f[] mesh, 
            Transform3D localToVirtualWorld)
    {
        m_SurfaceModel = sm;

        // Returns early without replacing the previous selection.
        if (mesh==null) return;

        // Find if 3D point (in selected coordinate system) are inside pixels which
        // are added to ROI
        boolean[] pointsInsideROI = null;

        pointsInsideROI = new boolean[mesh.length];
        java.util.Arrays.fill(pointsInsideROI, false);
        for (int i=0; i<pointsInsideROI.length; i++)
        {
            if (mesh[i]!=null)
            {
                // Transform to world coordinates
                Point3d tempPnt = new Point3d(mesh[i]);
                // localToVirtualWorld must not be null here, unlike in the other overload.
                localToVirtualWorld.transform(tempPnt);
                if (isPointInsidePaintedROI(tempPnt)) pointsInsideROI[i] = true;
            }
        }

        // Check all triangles whose points are inside the ROI
        m_SelectedTriangles = new boolean[indices.length/3];
        Arrays.fill(m_SelectedTriangles, false);
        for (int i=0; i<m_SelectedTriangles.length; i++)
        {
            // A triangle is selected only when all three vertices are inside. A null vertex is
            // never inside, so its triangles are never selected.
            if (pointsInsideROI[indices[3*i]] && pointsInsideROI[indices[3*i+1]]
                    && pointsInsideROI[indices[3*i+2]]) m_SelectedTriangles[i] = true;
        }
    }
    
    /**
     * Annoying helper function for making inside function with concurrency
     * 
     * @param point
     * @return 
     */
    private boolean isPointInsidePaintedROI(Point3f point)
    {
        boolean isInside = false;

        // A null or empty brush point list means nothing is inside.
        if (m_Canvas.getPaintBrushPoints()!=null && !m_Canvas.getPaintBrushPoints().isEmpty())
        {
            // The whole pass is repeated after a 10 ms pause until it completes without a
            // ConcurrentModificationException. The inner break ends only the scan, and the next
            // break ends the retry loop.
            while (true)
            {
                // Retry if the paint brush points are modified concurrently
                try {
                    Iterator iterator = m_Canvas.getPaintBrushPoints().iterator();
                    Ellipse2D pbp;
                    while(iterator.hasNext())
                    {
                        pbp = (Ellipse2D)(iterator.next());
                        // The point's x and y are tested directly as canvas pixel coordinates,
                        // without projection.
                        if (pbp.contains(point.x, point.y))
                        {
                            isInside = true;
                            break;
                        }
                    }
                    break;
                } catch (ConcurrentModificationException ex) {
                    RxLogWriter.LOG.debug("PMCanvas3D:isPointInsidePaintedROI:concurrent modification "
                            +"of m_PBPoints, wait...");
                    try {Thread.sleep(10);} catch (Exception e) {}
                }
            }

        }

        return isInside;
    }
 
    /**
     * Annoying helper function for making inside function with concurrency
     * 
     * @param point
     * @return 
     */
    private boolean isPointInsidePaintedROI(Point3d point)
    {
        boolean isInside = false;

        Point2d pnt2d = new Point2d();
        // The 3D point is projected to canvas coordinates before the ellipse test.
        m_Canvas.get3DPointTo2DPoint(point, pnt2d);

        if (m_Canvas.getPaintBrushPoints()!=null && !m_Canvas.getPaintBrushPoints().isEmpty())
        {
            while (true)
            {
                // Retry if the paint brush points are modified concurrently
                try {
                    Iterator iterator = m_Canvas.getPaintBrushPoints().iterator();
                    Ellipse2D pbp;
                    while(iterator.hasNext())
                    {
                        pbp = (Ellipse2D)(iterator.next());
                        if (pbp.contains(pnt2d.x, pnt2d.y))
                        {
                            isInside = true;
                            break;
                        }
                    }
                    break;
                } catch (ConcurrentModificationException ex) {
                    RxLogWriter.LOG.debug("PMCanvas3D:isPointInsidePaintedROI:concurrent modification "
                            +"of m_PBPoints, wait...");
                    try {Thread.sleep(10);} catch (Exception e) {}
                }
            }

        }

        return isInside;
    }

    /**
     * Check if a point is inside the ROI
     * 
     * @param point
     * @return boolean
     */
    private boolean isPointInsideROI(Point3f point)
    {
        Point2d pnt2d = new Point2d();
        
        m_Canvas.get3DPointTo2DPoint(new Point3d(point), pnt2d);
        
        return m_Canvas.getROI().contains(pnt2d.x, pnt2d.y);
    }

    /*
     * Helper classes for depth sorting
     */
    private class DepthComparator implements Comparator
    {

        @Override
        public int compare(Object o1, Object o2) 
        {
            DepthWrapper dw1 = (DepthWrapper)o1;
            DepthWrapper dw2 = (DepthWrapper)o2;

            if (dw1.m_Depth==dw2.m_Depth) return 0;
            else if (dw1.m_Depth<dw2.m_Depth) return -1;
            else return 1;
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }
        
    }

    private class DepthWrapper
    {
        double m_Depth;
        int m_Index;

        public DepthWrapper(double depth, int index)
        {
            m_Depth = depth;
            m_Index = index;
        }
    }
    /*
     * Helper functions for depth sorting
     */
    private int[] depthSortTriangles(int[] indices, Point3f[] mesh)
    {
        DepthComparator depthComparator = new DepthComparator();
        DepthWrapper[] sortArray = new DepthWrapper[indices.length/3];
        for (int i=0; i<indices.length/3; i++)
        {
            double depth = 0.0;
            if (mesh[indices[i*3]]!=null && mesh[indices[i*3+1]]!=null
                    && mesh[indices[i*3+2]]!=null)
            {
                // The sum of the three z values orders triangles the same way as their mean would.
                // A triangle with a null vertex gets depth 0.
                depth = mesh[indices[i*3]].z +
                     mesh[indices[i*3+1]].z +
                     mesh[indices[i*3+2]].z;
            }

            sortArray[i] = new DepthWrapper(depth, i);
        }
        // Arrays.sort on objects is stable, so triangles with equal depth keep their index order.
        Arrays.sort(sortArray, depthComparator);
        // The array has indices.length entries, but only the first indices.length/3 are filled.
        // The rest stay 0, and callers read only the first part.
        int[] sortedTriangles = new int[indices.length];
        for (int i=0; i<sortArray.length; i++)
        {
            sortedTriangles[i] = sortArray[i].m_Index;
        }
        return sortedTriangles;
    }
}
