/*
 * Measures how far each point of one point cloud lies from a second cloud and turns those
 * distances into colours. The constructor loads the second array into a KD tree and splits the
 * first array's indices across one worker thread per available processor. Each worker stores the
 * squared distance and nearest point per index in a shared result array. The constructor then
 * joins the workers. The colour methods map the stored squared distances through one of two static
 * 256-entry lookup tables built once in the static initializer. The single-point query methods
 * search the same tree under the same instance lock as the workers.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import ralradex.tools.RxLogWriter;

import sellemex.tools.KdTree;
import sellemex.tools.KdTree.Entry;
import sellemex.tools.KdTreeImpl;
import sellemex.types.SurfaceModel;

public class SurfaceDeviationCalculatorF
{
    /**
     * Tree over the points of B, keyed by x, y, z. The workers, getClosestPoint and
     * findClosestDistance all search it.
     */
    private KdTree< Point3f > m_KDTreeB;
    /**
     * Tree over the points of A. It is built only after every worker has been joined, and cleanUp
     * clears it.
     */
    private KdTree< Point3f > m_KDTreeA;

    /**
     * The query points: one distance result is computed for each index of this array.
     */
    private Point3f[] m_After;
    private Point3f[] m_Before;

    /**
     * One entry per index of m_After, written only by the worker that owns that index. NaN in
     * m_DistanceSquared marks a point with no usable result.
     */
    private DistanceWrapper[] m_DistanceArray;

    /**
     * White, given to points that have no distance or fall outside the displayed range.
     */
    private static Color3f m_OutOfRange = new Color3f( Color.WHITE );

    // Contains LUT with 256 3D-colors
    private static Color3f[] m_PseudoLUTOcclusion = null;
    /**
     * Colour table for the before/after view, green through dark red, read from index 0 upward.
     */
    private static Color3f[] m_PseudoLUTBeforeAfter = null;

    /**
     * Worker count; it stays 1 if the constructor returns before partitioning.
     */
    private int m_CPUcount = 1;
    private NearestNeighbor[] m_Threads;

    private long m_Timer;

    /**
     * Runs once per class load, so both tables are filled before any colour method or legend image
     * reads them.
     */
    static
    {  
        // Occlusion test
        // dark blue - blue - cyan - green - yellow - red - dark red
        m_PseudoLUTOcclusion = new Color3f[ 256 ];
        m_PseudoLUTBeforeAfter = new Color3f[ 256 ];

        // Occlusion test
        Color[] colorsOcclusion = new Color[]
        {
                // dark blue
                new Color( 0.0f, 0.0f, 0.35f ),
                // blue
                new Color( 0.0f, 0.0f, 1.0f ),
                // cyan
                new Color( 0.2f, 1.0f, 1.0f ),
                // green
                new Color( 0.0f, 1.0f, 0.0f ),
                // yellow
                new Color( 1.0f, 1.0f, 0.4f ),
                // red
                new Color( 1.0f, 0.0f, 0.0f ),
                // dark red
                new Color( 0.35f, 0.0f, 0.0f )
        };

        // Stop positions in [0,1], matched by index to colorsOcclusion; calculatePseudoLUT reads
        // only the x value, so the y value of 10 has no effect.
        Point2D[] pointsOcclusion = new Point2D[]
        {
                new Point2D.Double( 0, 10 ),
                new Point2D.Double( 0.1666, 10 ),
                new Point2D.Double( 0.3333, 10 ),
                new Point2D.Double( 0.50, 10 ),
                new Point2D.Double( 0.6666, 10 ),
                new Point2D.Double( 0.8333, 10 ),
                new Point2D.Double( 1.0, 10 )
        };

        // OrthoVis BeforeAfter - colors
        Color[] colorsBeforeAfter = new Color[]
        {
                // green
                new Color( 0.0f, 1.0f, 0.0f ),
                // yellow
                new Color( 1.0f, 1.0f, 0.4f ),
                // red
                new Color( 1.0f, 0.0f, 0.0f ),
                // dark red
                new Color( 0.35f, 0.0f, 0.0f )
        };
        
        // OrthoVis BeforeAfter - values
        Point2D[] pointsBeforeAfter = new Point2D[]
        {
                new Point2D.Double( 0.1666, 10 ),
                new Point2D.Double( 0.3333, 10 ),
                new Point2D.Double( 0.6666, 10 ),
                new Point2D.Double( 1.0, 10 )
        };
        
        // The before/after stops begin at 0.1666, which is pixel 42. Pixels 0 to 41 therefore keep
        // the background fill of colors[0], so the first 42 entries of that table are plain green.
        calculatePseudoLUT( m_PseudoLUTOcclusion, pointsOcclusion, colorsOcclusion );
        calculatePseudoLUT( m_PseudoLUTBeforeAfter, pointsBeforeAfter, colorsBeforeAfter );
    }

    /**
     * A and B must be non-null. Distances are measured from each point of A to its nearest point
     * in B.
     */
    public SurfaceDeviationCalculatorF( SurfaceModel smA, Point3f[] A, SurfaceModel smB, Point3f[] B, long timer )
    {
        m_After = A;
        m_Before = B;

        // The entries are created up front so the workers only overwrite fields and never replace
        // array slots.
        m_DistanceArray = new DistanceWrapper[ m_After.length ];

        for ( int i = 0; i < m_DistanceArray.length; i++ )
        {
            m_DistanceArray[ i ] = new DistanceWrapper();
        }

        // Fill KD-Tree with the points of B
        m_KDTreeB = createKDTree( B );
        if ( m_KDTreeB == null )
        {
            return;
        }

        // Split the nearest-neighbour search over all available CPUs
        {
            // The index ranges are inclusive. With 10 points and 4 CPUs, len is 2, giving the
            // ranges 0-2, 3-5 and 6-8, and the last range is forced to 9-9. With 3 points and 4
            // CPUs, the ranges are 0-0, 1-1 and 2-2, and the last range becomes 3-2, which is
            // empty.
            m_CPUcount = Runtime.getRuntime().availableProcessors();
            m_Threads = new NearestNeighbor[ m_CPUcount ];

            int len = m_After.length / m_CPUcount;
            int first = 0;
            int last = len;

            for ( int i = 0; i < m_CPUcount; i++ )
            {
                // Last Part to be computed will only go to m_After.length-1
                if ( i == m_CPUcount - 1 || last > m_After.length - 1 )
                {
                    last = m_After.length - 1;
                }

                m_Threads[ i ] = new NearestNeighbor( first, last, i );
                m_Threads[ i ].start();

                first = last + 1;
                last = first + len;
            }

            // An interrupt ends the waiting loop without being rethrown, and construction
            // continues.
            try
            {
                for ( int i = 0; i < m_CPUcount; i++ )
                {
                    m_Threads[ i ].join();
                }
            }
            catch ( InterruptedException ie ) {}
        }

        // This runs after the joins, so building the A tree never overlaps the B searches.
        m_KDTreeA = createKDTree( A );
    }

    private KdTree< Point3f > createKDTree( Point3f[] X )
    {
        // Keys are x, y, z triples taken from each point, and the point itself is stored as the
        // value.
        KdTree< Point3f > kdTree = new KdTreeImpl< Point3f >( 3, new Integer( X.length * 3 ) );

        for ( int i = 0; i < X.length; i++ )
        {
            // Null elements of X are skipped. A failed
            // addPoint skips only that point.
            if ( X[ i ] == null )
            {
                continue;
            }
            double[] key = new double[]
            {
                X[ i ].x, X[ i ].y, X[ i ].z
            };
            try
            {
                kdTree.addPoint( key, X[ i ] );
            }
            catch ( Exception kle ) {}
        }

        // The tree is returned even when every element was skipped.
        return kdTree;
    }

    // NearestNeighbor Thread
    class NearestNeighbor extends Thread
    {
        /**
         * Inclusive bounds into m_After and m_DistanceArray assigned by the constructor; the
         * ranges of different workers never overlap.
         */
        private int first, last;
        private int threadNumber;

        public NearestNeighbor( int f, int l, int thrN )
        {
            first = f;
            last = l;
            threadNumber = thrN;
        }

        @Override
        public void run()
        {
            // The key buffer is owned by this thread and reused for each point.
            double[] key = new double[ 3 ];

            for ( int i = first; i <= last; i++ )
            {
                // A null point gets NaN, so both colour methods paint it with m_OutOfRange.
                if (m_After[i] == null)
                	
                {
                	m_DistanceArray[i].m_DistanceSquared = Double.NaN;
                    m_DistanceArray[i].m_NearestInX = null;
                    continue;
                }
                
                try
                {
                    key[ 0 ] = m_After[ i ].x;
                    key[ 1 ] = m_After[ i ].y;
                    key[ 2 ] = m_After[ i ].z;

                    List< Entry< Point3f >> nearest = null;
                    // Locking the outer instance means tree searches from the workers and from the
                    // query methods never overlap.
                    synchronized ( SurfaceDeviationCalculatorF.this )
                    {
                        // Asks for one neighbour. entry.distance is treated as a squared distance
                        // throughout, and findClosestDistance takes its square root.
                        nearest = m_KDTreeB.nearestNeighbor( key, 1, false );
                    }

                    // Only the last entry is kept. If the list is empty, the entry keeps its
                    // defaults of distance 0.0 and a null point.
                    Iterator< Entry< Point3f >> it = nearest.iterator();
                    while ( it.hasNext() )
                    {
                        Entry< Point3f > entry = it.next();
                        m_DistanceArray[ i ].m_DistanceSquared = entry.distance;
                        m_DistanceArray[ i ].m_NearestInX = entry.value;
                    }
                }
                catch ( Exception kse )
                {
                    m_DistanceArray[ i ].m_DistanceSquared = Double.NaN;
                    m_DistanceArray[ i ].m_NearestInX = null;
                    RxLogWriter.LOG.debug( "SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured" );
                }
            }
        }
    }

    /**
     * Keeps m_DistanceArray, so colours can still be produced afterwards, but only with a non-null
     * resultColors, because a null one needs m_After.length. Later calls to the query methods fail
     * inside their try blocks and return null or 0.0.
     */
    public void cleanUp()
    {
        m_KDTreeB = null;
        m_KDTreeA = null;
        m_After = null;
        m_Before = null;
        m_Threads = null;
    }

    /**
     * Fills lut in place by painting a 256x1 image: the background colour first, then one acyclic
     * gradient per pair of neighbouring stops, then reading each pixel back. points must hold at
     * least colors.length entries. The method returns false on null arrays or on a null stop or
     * colour met in the loop.
     */
    public static boolean calculatePseudoLUT( Color3f[] lut, Point2D[] points, Color[] colors )
    {
        if ( points == null || colors == null )
        {
            return false;
        }
        
        if ( lut == null )
        {
            lut = new Color3f[ 256 ];
        }

        // 256 is convenient as fits neatly into the RGB ranges
        BufferedImage b = new BufferedImage( 256, 1, BufferedImage.TYPE_INT_ARGB );
        Graphics2D bg2 = b.createGraphics();
        bg2.setPaint( colors[ 0 ] );
        bg2.fillRect( 0, 0, 256, 1 );

        Point2D p1 = new Point2D.Double( 0, 0 );
        Point2D p2 = new Point2D.Double( 0, 0 );

        GradientPaint gp;
        int width;
        // The rectangle width is p2's x rather than p2 minus p1, so each rectangle runs past its
        // own stop with a flat end colour. The next iteration paints over that overlap, so the
        // segments must be drawn in ascending order. For example, in the occlusion table the first
        // segment covers 0 to 41 and the second starts at 42 with width 85.
        for ( int i = 0; i < colors.length - 1; i++ )
        {
            if ( points[ i ] == null || colors[ i ] == null )
            {
                return false;
            }

            // Transfer external points from [0;1] double-LUT into
            // [0;256]-RGB range
            p1.setLocation( points[ i ].getX() * 256, 0 );
            p2.setLocation( points[ i + 1 ].getX() * 256, 0 );
            gp = new GradientPaint( p1, colors[ i ], p2, colors[ i + 1 ] );
            
            width = (int)p2.getX();
            // The last segment is widened to reach pixel 255, whatever its stop position.
            if ( i == colors.length - 2 )
            {
                // Colorize the rest up to the end
                width = 256 - (int)p1.getX();
            }
            
            bg2.setPaint( gp );
            bg2.fill( new Rectangle( (int)p1.getX(), 0, width, 1 ) );
        }

        // bg2 includes the linear Color-blending

        // Translate equidistant Color-values into
        // Color3f-Array
        for ( int i = 0; i < 256; i++ )
        {
            // Color(int) ignores the alpha byte, so only RGB goes into the table.
            Color rgb = new Color( b.getRGB( i, 0 ) );
            lut[ i ] = new Color3f( rgb );
        }

        bg2.dispose();

        return true;
    }
    
    /**
     * A 128x16 legend that samples every second table entry. It is drawn right to left, so column
     * 127 shows entry 0 (dark blue) and column 0 shows entry 254.
     */
    public static BufferedImage getDeviationColorMapOcclusion()
    {
        BufferedImage image = new BufferedImage( 128, 16, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics2D g2d = (Graphics2D)image.getGraphics();

        float[] colorArray = new float[] { (float)0.0, (float)0.0, (float)0.0 };
        Color color;
        for ( int i = 0; i < 128; i++ )
        {
            m_PseudoLUTOcclusion[2 * i].get( colorArray );
            color = new Color( colorArray[ 0 ], colorArray[ 1 ], colorArray[ 2 ] );
            g2d.setColor( color );
            g2d.drawLine( 127 - i, 0, 127 - i, image.getHeight() );
        }

        return image;
    }
    
    /**
     * Same sampling, drawn left to right, with green at column 0.
     */
    public static BufferedImage getDeviationColorMapBeforeAfter()
    {
        BufferedImage image = new BufferedImage( 128, 16, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics2D g2d = (Graphics2D)image.getGraphics();

        float[] colorArray = new float[] { (float)0.0, (float)0.0, (float)0.0 };
        Color color;
        for ( int i = 0; i < 128; i++ )
        {
            m_PseudoLUTBeforeAfter[2 * i].get( colorArray );
            color = new Color( colorArray[ 0 ], colorArray[ 1 ], colorArray[ 2 ] );
            g2d.setColor( color );
            g2d.drawLine( i, 0, i, image.getHeight() );
        }

        return image;
    }
    
    /**
     * A vertical legend: row 0 shows entry 0 and the rows go down toward dark red.
     */
    public static BufferedImage getVerticalDeviationColorMapBeforeAfter()
    {
        BufferedImage image = new BufferedImage( 16, 128, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics2D g2d = (Graphics2D)image.getGraphics();

        float[] colorArray = new float[] { (float)0.0, (float)0.0, (float)0.0 };
        Color color;
        for ( int i = 0; i < 128; i++ )
        {
            m_PseudoLUTBeforeAfter[2 * i].get( colorArray );
            color = new Color( colorArray[ 0 ], colorArray[ 1 ], colorArray[ 2 ] );
            g2d.setColor( color );
            g2d.drawLine( 0, i, image.getWidth(), i );
        }

        return image;
    } 

    /**
     * spectrumWidth is compared with squared distances, so it is in squared units. resultColors
     * may not be longer than m_After, and given entries are reused. With a width of 4 and a
     * squared distance of 1, pos is 63 and the entry is 192; a distance of 0 gives entry 255 (dark
     * red), and 4 gives entry 0.
     */
    public Color3f[] getOcclusionColorArray( double spectrumWidth, Color3f[] resultColors )
    {
        if ( resultColors == null )
        {
            resultColors = new Color3f[ m_After.length ];
        }

        for ( int i = 0; i < resultColors.length; i++ )
        {
            if ( resultColors[ i ] == null )
            {
                resultColors[ i ] = new Color3f();
            }
            
            if ( Double.isNaN( m_DistanceArray[ i ].m_DistanceSquared )
                || m_DistanceArray[ i ].m_DistanceSquared > spectrumWidth )
            {
                // set copies the values, so the shared static colour is never handed out.
                resultColors[ i ].set( m_OutOfRange );
                continue;
            }
            
            // With a width of 0, a distance of 0 gives 0/0 = NaN, which casts to 0 and selects
            // entry 255.
            int pos = (int)(m_DistanceArray[ i ].m_DistanceSquared / spectrumWidth * 255);

            // Small distances map to the end of the LUT, so it is read the other way round
            resultColors[ i ].set( m_PseudoLUTOcclusion[ 255 - pos ] );
        }

        return resultColors;
    }
    /**
     * minValue and maxValue are squared distances. With min 1, max 5 and a squared distance of 3,
     * dist is 2 and pos is (int)127.5, which is 127. A squared distance equal to min gives entry 0
     * (green).
     */
    public Color3f[] getBeforeAfterColorArray(
        double minValue, double maxValue, Color3f[] resultColors )
    {
        double spectrumWidth = maxValue - minValue;
        
        if ( resultColors == null )
            resultColors = new Color3f[ m_After.length ];
        for ( int i = 0; i < resultColors.length; i++ )
        {
            if ( resultColors[ i ] == null )
                resultColors[ i ] = new Color3f();
            if ( Double.isNaN( m_DistanceArray[ i ].m_DistanceSquared ) || ( m_DistanceArray[ i ].m_DistanceSquared < minValue ) )
            {
                resultColors[ i ].set( m_OutOfRange );
                continue;
            }
            
            int pos;
            // Values at or above max are caught here before the division. When max is not greater
            // than min, every value that reaches this point takes the last entry, so the zero or
            // negative width is never used.
            if ( m_DistanceArray[ i ].m_DistanceSquared >= maxValue )
            {
                resultColors[ i ].set( m_PseudoLUTBeforeAfter[ m_PseudoLUTBeforeAfter.length - 1 ] );
            }
            else
            {
                double dist = m_DistanceArray[ i ].m_DistanceSquared - minValue;
                pos = (int)(dist / spectrumWidth * 255);
                resultColors[ i ].set( m_PseudoLUTBeforeAfter[ pos ] );
            }
       }
        
        return resultColors;
    }
    
    /**
     * Returns the nearest point of B, or null when the search throws, for instance after cleanUp.
     */
    public Point3f getClosestPoint( Point3f hitPoint )
    {
        double[] key = new double[ 3 ];

        try
        {
            key[ 0 ] = hitPoint.x;
            key[ 1 ] = hitPoint.y;
            key[ 2 ] = hitPoint.z;

            List< Entry< Point3f >> nearest = null;
            synchronized ( SurfaceDeviationCalculatorF.this )
            {
                nearest = m_KDTreeB.nearestNeighbor( key, 1, false );
            }

            Iterator< Entry< Point3f >> it = nearest.iterator();
            DistanceWrapper distanceWrapper = new DistanceWrapper();
            while ( it.hasNext() )
            {
                Entry< Point3f > entry = it.next();
                distanceWrapper.m_DistanceSquared = entry.distance;
                distanceWrapper.m_NearestInX = entry.value;
            }
            
            return distanceWrapper.m_NearestInX;
        }
        catch ( Exception kse )
        {
            RxLogWriter.LOG.debug( "SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured" );
        }
        
        return null;
    }
    
    /**
     * Returns the plain Euclidean distance to B. It also returns 0.0 on a failed search or an
     * empty result, so 0.0 alone does not mean an exact hit.
     */
    public double findClosestDistance( Point3d hitPoint )
    {
        double[] key = new double[ 3 ];

        try
        {
            key[ 0 ] = hitPoint.x;
            key[ 1 ] = hitPoint.y;
            key[ 2 ] = hitPoint.z;

            List< Entry< Point3f >> nearest = null;
            synchronized ( SurfaceDeviationCalculatorF.this )
            {
                nearest = m_KDTreeB.nearestNeighbor( key, 1, false );
            }

            Iterator< Entry< Point3f >> it = nearest.iterator();
            DistanceWrapper distanceWrapper = new DistanceWrapper();
            while ( it.hasNext() )
            {
                Entry< Point3f > entry = it.next();
                distanceWrapper.m_DistanceSquared = entry.distance;
                distanceWrapper.m_NearestInX = entry.value;
            }
            
            return Math.sqrt( distanceWrapper.m_DistanceSquared );
        }
        catch ( Exception kse )
        {
            RxLogWriter.LOG.debug( "SurfaceDeviationCalculator:MapClosestPoints - KeySizeException occured" );
        }
        
        return 0.0D;
    }    

    /**
     * Orders by squared distance. A NaN compares equal to everything, because both comparisons are
     * false for it.
     */
    @SuppressWarnings( "rawtypes" )
    private class DistanceWrapper implements Comparable
    {
        public double m_DistanceSquared;
        Point3f m_NearestInX;

        @Override
        public int compareTo( Object object )
        {
            int res = 0;
            DistanceWrapper dwOther = (DistanceWrapper)object;
            if ( this.m_DistanceSquared < dwOther.m_DistanceSquared )
            {
                return -1;
            }
            if ( this.m_DistanceSquared > dwOther.m_DistanceSquared )
            {
                return 1;
            }

            return res;
        }
    }
}
