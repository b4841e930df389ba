/*
 * Turns the visible teeth of a TeethHolder into a triangle mesh and writes it as an STL file.
 * exportSTL gathers one 2D contour per visible tooth that has spline points, finds shared bounding
 * values, has createGeometry extrude each contour into a thin strip of triangles, then joins the
 * strips into one GeometryInfo, adds normals and hands it to saveToSTL. Both strip builders place
 * points through map1; createGeometry3D builds its strip from unscaled contour points.
 */
package renvitec.smiledesign.ui;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;

import ralradex.tools.RxLogWriter;

import sellemex.model_3d_export.StlFileWriter;

public class SmileDesignStl {

	
	
	/**
	 * Uses a relative file name, so the STL lands in the process's working directory.
	 */
	public static boolean exportSTL( TeethHolder m_TeethHolder )
	{
		File file = new File( "sd_stl_export_3d.stl" );
		return  exportSTL( m_TeethHolder, file );
	}
	
	/**
	 * Returns true only when the file was written; false when the holder has no teeth, no tooth
	 * yields a contour, file is null or the write fails. Each element of getTeeth must be a Tooth,
	 * or the cast below throws.
	 */
	public static boolean exportSTL( TeethHolder m_TeethHolder, File file )
	{
		ArrayList<IControl> teeth = m_TeethHolder.getTeeth();
		

		int teethCount = teeth.size();
		
		if ( teethCount < 1 )
		{
			RxLogWriter.LOG.debug("no teeth to be exported");
			return false;
		}
		
		
		
		int count = 0;
		int coordCount = 0;
		int indiciesCount = 0;

		double calib = m_TeethHolder.getCaliber();
		
		
		ArrayList<Point2D[]> points = new ArrayList<Point2D[]>();
		
		for ( IControl c : teeth )
		{
			Tooth t = (Tooth)c;
			
			// Hidden teeth and teeth without spline points add nothing, so the list may end up
			// empty even when teethCount is positive.
			if ( t != null && t.isVisible() )
			{
				Point2D[] splinePoints = t.getSplinePoints2();
				if ( splinePoints != null && splinePoints.length > 0 )
				{
					Point2D[] contour = t.createContour( splinePoints ).getContourPoints();
					points.add( contour );
					
					if ( contour == null )
						RxLogWriter.LOG.debug("adding contour is null" );
				}
			}
		}
		
		if ( points.isEmpty() )
		{
			RxLogWriter.LOG.debug("no teeth to be exported");
			return false;
		}
		
		// The bounds are seeded from the first point of the first contour, so that contour must be
		// non-null and non-empty here.
		double maxValY = points.get(0)[0].getY();
		double minValY = points.get(0)[0].getY();
		double maxValX = points.get(0)[0].getX();
		double minValX = points.get(0)[0].getX();
		double x0 = 0, y0 = 0;
		for ( Point2D[] contour : points )
			for ( int i = 1; i < contour.length; i++ )
			{
				if ( contour[ i ].getY() > maxValY )
					maxValY = contour[ i ].getY();
				
				if ( contour[ i ].getY() < minValY )
					minValY = contour[ i ].getY();
				
				if ( contour[ i ].getX() > maxValX )
					maxValX = contour[ i ].getX();
				
				if ( contour[ i ].getX() < minValX )
					minValX = contour[ i ].getX();
			}
		
		coordCount = 0;
		indiciesCount = 0;
		count = 0;
		
		// Every strip is built against the same bounds, so all teeth share one coordinate frame;
		// the running counts size the combined arrays below.
		GeometryInfo[] gi_list = new GeometryInfo[ points.size() ];
		for ( Point2D[] contour : points )
		{
			if ( contour == null )
				RxLogWriter.LOG.debug("adding contour is null" );
			
			GeometryInfo gi = createGeometry( contour, calib, minValX, maxValX, minValY, maxValY );
			gi_list[ count ] = gi;
			
			coordCount += gi.getCoordinates().length;
			indiciesCount += gi.getCoordinateIndices().length;
			
			if ( gi == null )
			{
				RxLogWriter.LOG.debug("adding Geometry is null: " + count );
			}
			else
				RxLogWriter.LOG.debug("adding Geometry "+ count  );
			
			count++;
		}
		
		
		GeometryInfo giTotal = new GeometryInfo( GeometryInfo.TRIANGLE_ARRAY );
		int currPos = 0,  currPosIndicies = 0;
		int currPosColors = 0,  currPosColorsIndicies = 0;
		
		
		Point3f[] contourTotal = new Point3f[ coordCount ];	int[] indiciesTotal = new int[ indiciesCount ];
		Color3f[] colorsTotal = new Color3f[ indiciesCount ];	int[] colorindiciesTotal = new int[ indiciesCount ];
		
		// Copies each strip's arrays end to end: with strips of 18 and 30 vertices, the second
		// strip's points start at index 18 of contourTotal.
		for ( int i = 0; i < gi_list.length; i++ )
		{
			GeometryInfo gi = gi_list[ i ];
			
			Point3f[] coord = gi.getCoordinates();
			System.arraycopy( coord, 0, contourTotal, currPos, coord.length);
			currPos += coord.length;
			
			int[] indicies = gi.getCoordinateIndices();
			System.arraycopy( indicies, 0, indiciesTotal, currPosIndicies, indicies.length);
			currPosIndicies += indicies.length;
			
			Color3f[] colors = (Color3f[]) gi.getColors();
			System.arraycopy( colors, 0, colorsTotal, currPosColors, colors.length);
			currPosColors += indicies.length;
			
			int[] colorsIndicies = gi.getColorIndices();
			System.arraycopy( colorsIndicies, 0, colorindiciesTotal, currPosColorsIndicies, colorsIndicies.length);
			currPosColorsIndicies += colorsIndicies.length;
		}
		
		// Each strip's indices were set relative to its own vertices, so the combined list is
		// renumbered to 0..total-1, one index per copied vertex in order; otherwise later strips
		// would point back into the first strip's vertices.
		for ( int i = 0; i < contourTotal.length; i++ )
		{
			indiciesTotal[ i ] = i;
			colorindiciesTotal[ i ] = i;
		}
		
		giTotal.setCoordinates( contourTotal );
		giTotal.setCoordinateIndices( indiciesTotal );
		
		giTotal.setColors( colorsTotal );
		giTotal.setColorIndices( colorindiciesTotal );
		
		NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(giTotal);
		
		giTotal.compact();

		
		if ( file != null )
		{
			boolean ok = saveToSTL( giTotal, file );
			if ( ok )
				RxLogWriter.LOG.debug("SmileDesignSTL exported to: " + file.getAbsolutePath() );
			return ok;
		}
		
		return false;
		
	}
	
	/**
	 * Passes only coordinates and coordinate indices to the writer, so colors set on gi are not
	 * written. Any exception is logged and reported as false instead of being thrown.
	 */
	private static boolean saveToSTL( GeometryInfo gi, File file )
	{
		boolean ok = false;
		try
		{
			StlFileWriter.writeSTL( gi.getCoordinates(), null, gi.getCoordinateIndices(), file );
			ok = true;
		}
		catch ( Exception e )
		{
			ok = false;
			RxLogWriter.LOG.catching( e );
		}
		if ( ok )
			RxLogWriter.LOG.debug("saveToSTL  RxMeshTools.writeSTL to: " + file.getAbsolutePath() );
		else
			RxLogWriter.LOG.debug(" failed RxMeshTools.writeSTL to: " + file.getAbsolutePath() );
		return ok;
	}
	
	/**
	 * Places a 2D point on the strip: X becomes offset, Y becomes p's X, and Z becomes maxVal
	 * minus p's Y, which flips the Y direction so a point at maxVal lands at Z 0. For p = (3, 10),
	 * offset 0 and maxVal 25 the result is (0, 3, 15).
	 */
	public static Point3f map1( Point2D p, double offset, double maxVal )
	{
		
		Point3f p3f = new Point3f();
		p3f.setX( (float) p.getX() );
		p3f.setY( (float) p.getX() );
		p3f.setX( (float) offset );
		p3f.setZ( (float)( maxVal - p.getY() ) );
		return p3f;
	}

	/**
	 * Keeps X and Y and uses offset as Z; unlike map1 it is an instance method.
	 */
	public Point3f map2( Point2D p, int offset )
	{
		
		Point3f p3f = new Point3f();
		p3f.setX( (float) p.getX() );
		p3f.setY( (float) p.getY() );
		p3f.setZ( offset );
		return p3f;
	}
	
	
	/**
	 * Extrudes a contour into an open strip: each pair of neighboring points becomes a quad from X
	 * = 0 to X = DIST, split into two triangles with three unshared vertices each, all colored
	 * red.
	 */
	public static GeometryInfo createGeometry( Point2D[] contour, double calib, double minValX, double maxValX, double minValY, double maxValY )
	{
		
		// Thickness grows with calib: calib 0.2 gives 5 * 0.2 + 0.5 = 1.5; a result at or below
		// zero falls back to 0.5.
		double d1 = 5d * calib  +0.5;
		final double DIST = d1 > 0 ? d1:0.5;
		// Six vertices per segment and one segment fewer than points: 4 points give 3 * 6 = 18
		// entries. One point gives 0, and an empty contour gives a negative size, which makes the
		// array allocation throw.
		final int VERTEXT_COUNT = contour.length * 6 - 6;
		
		Point3f[] mesh = new Point3f[ VERTEXT_COUNT ];
		int[] indices = new int[ VERTEXT_COUNT ];
		
		Color3f[] colors = new Color3f[ VERTEXT_COUNT ];
		Point3f p3f = null;
	    Color3f color = new Color3f( Color.red );
	    int[] indicesColor = new int[ VERTEXT_COUNT ];

		int meshIndex = 0;
		
		{
			RxLogWriter.LOG.debug("minX: "+ minValX + " maxX: "+ maxValX+ " minY:" + minValY + " maxY:" + maxValY );
			double x0 = 0;
			// Subtracting the shared maximum X places it at 0; points to its left become negative
			// before the calib scale.
			x0 = maxValX;
			// Scaled because the points handed to map1 are already scaled, so Z comes out as
			// (maxValY - y) * calib.
			maxValY *= calib;
			
			{
				// extrude the contour into a strip of DIST thickness
				
				//generate vertices				
				Point2D pntLast = new Point2D.Double( ( contour[ 0 ].getX() - x0 )* calib, ( contour[ 0 ].getY() ) * calib );
				Point2D pntPrev = new Point2D.Double( ( contour[ 0 ].getX() - x0 )* calib, ( contour[ 0 ].getY() ) * calib );
				
				
				
				for ( int i = 1; i < contour.length; i++ )
				{
					Point2D p = null;
					
					if ( i < contour.length )
					{
						p = new Point2D.Double( ( contour[ i ].getX() - x0 )* calib, ( contour[ i ].getY() ) * calib );
					}
					else
						p = pntLast;
					
					
					// bottom face
					{
						// First triangle: previous and current point on the X = 0 edge, then the
						// previous point on the X = DIST edge.
						p3f = map1( pntPrev, 0d, maxValY );
						indices[ meshIndex ] = meshIndex;
						indicesColor[ meshIndex ] = meshIndex;
						mesh[ meshIndex ] = p3f;
						colors[ meshIndex ] = color;
						meshIndex++;
		 
						p3f = map1( p, 0d, maxValY );
						indices[ meshIndex ] = meshIndex;
						indicesColor[ meshIndex ] = meshIndex;
						mesh[ meshIndex ] = p3f;
						colors[ meshIndex ] = color;
						meshIndex++;
	
						p3f = map1( pntPrev, DIST, maxValY );
						indices[ meshIndex ] = meshIndex;
						indicesColor[ meshIndex ] = meshIndex;
						mesh[ meshIndex ] = p3f;
						colors[ meshIndex ] = color;
						meshIndex++;
					}
					
					// upper face
					{
						// Second triangle closes the quad: current point at 0, current at DIST,
						// previous at DIST.
						p3f = map1( p, 0d, maxValY );
						indices[ meshIndex ] = meshIndex;
						indicesColor[ meshIndex ] = meshIndex;
						mesh[ meshIndex ] = p3f;
						colors[ meshIndex ] = color;
						meshIndex++;
						
						p3f = map1( p, DIST, maxValY );
						indices[ meshIndex ] = meshIndex;
						indicesColor[ meshIndex ] = meshIndex;
						mesh[ meshIndex ] = p3f;
						colors[ meshIndex ] = color;
						meshIndex++;
	
						p3f = map1( pntPrev, DIST, maxValY );
						indices[ meshIndex ] = meshIndex;
						indicesColor[ meshIndex ] = meshIndex;
						mesh[ meshIndex ] = p3f;
						colors[ meshIndex ] = color;
						meshIndex++;
					}

					// Carrying the current point forward makes neighboring segments meet at the
					// same position, though each triangle still gets its own vertex copies.
					pntPrev = p;
					
				}
		 
			}
			
		}

				// Indices and color indices run 0..n-1, one per vertex slot, the layout exportSTL
				// assumes when it renumbers the merged list.
				GeometryInfo gi = new GeometryInfo( GeometryInfo.TRIANGLE_ARRAY );
				gi.setCoordinates( mesh );
				gi.setCoordinateIndices( indices );
				
				gi.setColors( colors );
				gi.setColorIndices( indicesColor );
				
				NormalGenerator ng = new NormalGenerator();
				ng.generateNormals(gi);
				
		
		RxLogWriter.LOG.debug("generateGeometry: meshIndex: "+ meshIndex + " coordLength: " +  gi.getCoordinates().length + " mesh.length: "+ mesh.length );
		
		return gi;
		
	}
	
	
	/**
	 * Builds a strip like createGeometry but from raw contour points, without the x0 shift or
	 * calib scale, while maxValY is still multiplied by calib; DIST is truncated to an int, so
	 * calib 0.2 gives (int) 1.5 = 1.
	 */
	public static GeometryInfo createGeometry3D( Point2D[] contour, double calib, double minValX, double maxValX, double minValY, double maxValY )
	{
		
		final int DIST = (int)(  5 * calib + 0.5  );
		final int VERTEXT_COUNT = contour.length * 6 - 6;
		
		Point3f[] mesh = new Point3f[ VERTEXT_COUNT ];
		int[] indices = new int[ VERTEXT_COUNT ];
		
		Color3f[] colors = new Color3f[ VERTEXT_COUNT ];
		Point3f p3f = null;
	    Color3f color = new Color3f( Color.red );
	    int[] indicesColor = new int[ VERTEXT_COUNT ];

		int meshIndex = 0;
		
		{
			
			
			GeometryInfo g1 = createGeometry( contour, calib, minValX, maxValX, minValY, maxValY );
			GeometryInfo g2 = createGeometry( contour, calib, minValX, maxValX, minValY, maxValY );
			
			Transform3D t = new Transform3D();
			t.setScale( 0.8 );
			for ( Point3f p : g2.getCoordinates())
				t.transform( p );
			
			
			maxValY *= calib;
			
			{
				// extrude the contour into a strip of DIST thickness
				
				//generate vertices				
				Point2D pntLast = new Point2D.Double( ( contour[ 0 ].getX() ), ( contour[ 0 ].getY() ) );
				Point2D pntPrev = new Point2D.Double( ( contour[ 0 ].getX() ), ( contour[ 0 ].getY() ) );
				
				
				
				g1.getCoordinates();
				
				
				for ( int i = 1; i < contour.length; i++ )
				{
					Point2D p = null;
					
					if ( i < contour.length )
					{
						p = new Point2D.Double( ( contour[ i ].getX() ), ( contour[ i ].getY() ) );
					}
					else
						p = pntLast;
					
					
					// bottom face
					{
						p3f = map1( pntPrev, 0d, maxValY );
						indices[ meshIndex ] = meshIndex;
						indicesColor[ meshIndex ] = meshIndex;
						mesh[ meshIndex ] = p3f;
						colors[ meshIndex ] = color;
						meshIndex++;
		 
						p3f = map1( p, 0d, maxValY );
						indices[ meshIndex ] = meshIndex;
						indicesColor[ meshIndex ] = meshIndex;
						mesh[ meshIndex ] = p3f;
						colors[ meshIndex ] = color;
						meshIndex++;
	
						p3f = map1( pntPrev, DIST, maxValY );
						indices[ meshIndex ] = meshIndex;
						indicesColor[ meshIndex ] = meshIndex;
						mesh[ meshIndex ] = p3f;
						colors[ meshIndex ] = color;
						meshIndex++;
					}
					
					// upper face
					{
						p3f = map1( p, 0d, maxValY );
						indices[ meshIndex ] = meshIndex;
						indicesColor[ meshIndex ] = meshIndex;
						mesh[ meshIndex ] = p3f;
						colors[ meshIndex ] = color;
						meshIndex++;
						
						p3f = map1( p, DIST, maxValY );
						indices[ meshIndex ] = meshIndex;
						indicesColor[ meshIndex ] = meshIndex;
						mesh[ meshIndex ] = p3f;
						colors[ meshIndex ] = color;
						meshIndex++;
	
						p3f = map1( pntPrev, DIST, maxValY );
						indices[ meshIndex ] = meshIndex;
						indicesColor[ meshIndex ] = meshIndex;
						mesh[ meshIndex ] = p3f;
						colors[ meshIndex ] = color;
						meshIndex++;
					}

					pntPrev = p;
					
				}
		 
			}

			
		}
				
				GeometryInfo gi = new GeometryInfo( GeometryInfo.TRIANGLE_ARRAY );
				gi.setCoordinates( mesh );
				gi.setCoordinateIndices( indices );
				
				gi.setColors( colors );
				gi.setColorIndices( indicesColor );
				
				NormalGenerator ng = new NormalGenerator();
				ng.generateNormals(gi);
		
		return gi;
		
	}
	
	/**
	 * Exports the holder's default tooth list, made visible and placed at (400, 400), to the
	 * default file name.
	 */
	public static void main( String[] args )
	{
		TeethHolder m_TeethHolder = new TeethHolder();
		
		m_TeethHolder.createDefaultList();
		m_TeethHolder.setVisible( true, true );
		m_TeethHolder.setLocation( new Point2D.Double( 400, 400 ) );
		
		SmileDesignStl stl = new SmileDesignStl();
		
		exportSTL( m_TeethHolder );
		
		
	}

	
}
