/*
 * Supplies fixed four-color palettes and control-point sets, and uses them to recolor 8-bit
 * intensities through a 256-entry int lookup table computed by Lut.calculatePseudoLUT.
 * getPseudoImage is the entry point: it sends int-to-int image pairs to getPseudoImageInt, handles
 * a gray byte source with an ARGB destination itself, and logs and returns false for any other
 * pair. Null points or colors fall back to getDefaultPseudoPointsFor2D and getDefaultPseudoColors,
 * and every call builds a fresh table, so no state is shared between calls.
 */
package sellemex.tools;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import ralradex.tools.RxLogWriter;

public class PseudoColors
{
	/**
     * Get just default PseudoColors
     */
	public static Color[] getDefaultPseudoColors()
	{
		// Four colors running from a near-black brown to near-white; palettes 0 and 4 of
		// getDefaultPseudoColors(int) return these same values.
		Color[] colors =
		{
			new Color(0.09f, 0.04f, 0.0f),
			new Color(0.42f, 0.35f, 0.22f),
			new Color(0.75f, 0.7f, 0.54f),
			new Color(1, 0.98f, 0.98f)
		};

		return colors;
	}

	/**
     * Get just default PseudoColors 2D
     */
	public static Color[] getDefaultPseudoColorsFor2D()
	{
		// Four evenly spaced grays from black to white, the same values as palette 6.
		Color[] colors =
		{
			new Color(0, 0, 0),
			new Color(0.333f, 0.333f, 0.333f),
			new Color(0.666f, 0.666f, 0.666f),
			new Color(1.0f, 1.0f, 1.0f)
		};

		return colors;
	}

	/**
     * Get default PseudoColors for the given palette
     */
	public static Color[] getDefaultPseudoColors( int nPalette )
	{
		// Only palettes 0 to 7 have branches; any other number, including a negative one, falls
		// through to getDefaultPseudoColors().
		if ( nPalette == 0 )
		{
			Color[] colors =
			{
				new Color(0.09f, 0.04f, 0.0f),
				new Color(0.42f, 0.35f, 0.22f),
				new Color(0.75f, 0.7f, 0.54f),
				new Color(1, 0.98f, 0.98f)
			};

			return colors;
		}
		else if ( nPalette == 1 )
		{
			// Components are ints on the 0 to 255 scale, unlike the float 0 to 1 components of the
			// other palettes.
			Color[] colors =
			{
				new Color(20, 0, 0),
				new Color(136, 52, 38),
				new Color(186, 167, 103),
				new Color(255, 255, 250)
			};

			return colors;
		}
		else if ( nPalette == 2 )
		{
			Color[] colors =
			{
				new Color(0, 0, 0),
				new Color(1, 0.08f, 0),
				new Color(1, 1, 0.11f),
				new Color(1.0f, 1.0f, 1.0f)
			};

			return colors;
		}
		else if ( nPalette == 3 )
		{
			Color[] colors =
			{
				new Color(1.0f, 0.0f, 0.0f),
				new Color(1.0f, 1.0f, 0.0f),
				new Color(0.0f, 0.63f, 1.0f),
				new Color(1.0f, 0.0f, 1.0f)
			};

			return colors;
		}
		else if ( nPalette == 4 )
		{
			Color[] colors =
			{
				new Color(0.09f, 0.04f, 0.0f),
				new Color(0.42f, 0.35f, 0.22f),
				new Color(0.75f, 0.7f, 0.54f),
				new Color(1, 0.98f, 0.98f)
			};

			return colors;
		}
		else if ( nPalette == 5 )
		{
			Color[] colors =
			{
				new Color(0.0f, 0.0f, 0.0f),
				new Color(1.0f, 0.0f, 0.0f),
				new Color(0.0f, 0.5f, 1.0f),
				new Color(1.0f, 1.0f, 1.0f)
			};

			return colors;
		}
		else if ( nPalette == 6 )
		{
			Color[] colors =
			{
				new Color(0.0f, 0.0f, 0.0f),
				new Color(0.333f, 0.333f, 0.333f),
				new Color(0.666f, 0.666f, 0.666f),
				new Color(1.0f, 1.0f, 1.0f)
			};

			return colors;
		}
		else if ( nPalette == 7 )
		{
			Color[] colors =
			{
				new Color(0.777f, 0.777f, 0.777f),
				new Color(0.888f, 0.888f, 0.888f),
				new Color(0.999f, 0.999f, 0.999f),
				new Color(1.0f, 1.0f, 1.0f)
			};

			return colors;
		}

		return getDefaultPseudoColors();
	}

	/**
     * Get num of default set
     */
	public static int getNumOfDefaultSets()
	{
		// Returns a fixed count that is not derived from the branches of
		// getDefaultPseudoColors(int).
		return 7;
	}
	/**
     * Get num of default 2D set
     */
	public static int getNumOfDefault2DSet()
	{
		return 6;
	}

	/**
	 * Get just default pseudo points for 2D
	 */
	public static Point2D[] getDefaultPseudoPointsFor2D()
	{
		// Each point's x steps through 0 to 1 while y stays at 10; the points are only consumed by
		// Lut.calculatePseudoLUT.
		Point2D[] points =
		{
			new Point2D.Double(0, 10),
			new Point2D.Double(0.33, 10),
			new Point2D.Double(0.66, 10),
			new Point2D.Double(1, 10)
		};

		return points;
	}

	/**
     * Get just default pseudo points for 3D
     */
	public static Point2D[] getDefaultPseudoPointsFor3D()
	{
		// Same shape as the 2D set, but with x at 0, 0.2, 0.5 and 0.8.
		Point2D[] points =
		{
			new Point2D.Double(0, 10),
			new Point2D.Double(0.2, 10),
			new Point2D.Double(0.5, 10),
			new Point2D.Double(0.8, 10)
		};

		return points;
	}

	/**
     * Get value from LUT with points with colors
     */
	public static int getLutValue( int value, Point2D[] points, Color[] colors )
	{
		// The whole table is rebuilt on every call, so looking up many values this way repeats the
		// full computation each time.
		int[] lut = new int[256];
		Lut.calculatePseudoLUT( lut, points, colors );

		// Values of 256 or more return 0 instead of a table entry.
		if ( value < lut.length )
		{
			return lut[value];
		}
		else
		{
			return 0;
		}
	}

	/**
     * Get pseudo colormap image from src to dst with points with colors
     */
	public static boolean getPseudoImageInt( BufferedImage biSrc, BufferedImage biDst, Point2D[] points, Color[] colors )
	{
		if ( biSrc == null || biDst == null )
		{
			return false;
		}

		// Only packed int layouts are accepted, because both pixel arrays are read as
		// DataBufferInt below.
		if	(	biSrc.getType() != BufferedImage.TYPE_INT_RGB &&
				biSrc.getType() != BufferedImage.TYPE_INT_ARGB
			)
		{
			return false;
		}

		if	(	biDst.getType() != BufferedImage.TYPE_INT_RGB &&
				biDst.getType() != BufferedImage.TYPE_INT_ARGB
			)
		{
			return false;
		}

		if ( points == null )
		{
			points = getDefaultPseudoPointsFor2D();
		}

		if ( colors == null )
		{
			colors = getDefaultPseudoColors();
		}

		int[] lut = new int[256];
		Lut.calculatePseudoLUT( lut, points, colors );

		// Works on the rasters' backing arrays directly, so writes to dd change biDst in place;
		// sizes are not compared, so dd must hold at least as many ints as ds.
		int[] ds   = ( (DataBufferInt) ( biSrc.getRaster().getDataBuffer() ) ).getData();
		int[] dd   = ( (DataBufferInt) ( biDst.getRaster().getDataBuffer() ) ).getData();

		int len = ds.length;
		for( int i = 0; i < len; i++ )
		{
			// Keeps only the lowest byte of the packed pixel, which is the blue channel; for
			// example, 0x00336699 gives 0x99 = 153, and the destination pixel becomes lut[153].
			int v = ds[i] & 0xFF;
			dd[i] = lut[v];
		}

		return true;
	}

	/**
     * Get pseudo colormap image from src to dst with points with colors
     */
	public static boolean getPseudoImage( BufferedImage biSrc, BufferedImage biDst, Point2D[] points, Color[] colors )
	{
		if ( biSrc == null || biDst == null )
		{
			return false;
		}

		int nWidth = biSrc.getWidth();
		int nHeight = biSrc.getHeight();

		// Both images must use packed int pixels for the fast path, and their widths and heights
		// are not compared there.
		if	(	( biSrc.getType() == BufferedImage.TYPE_INT_RGB ||
				  biSrc.getType() == BufferedImage.TYPE_INT_ARGB ) &&
				( biDst.getType() == BufferedImage.TYPE_INT_RGB ||
				  biDst.getType() == BufferedImage.TYPE_INT_ARGB )
			)
		{
			return getPseudoImageInt( biSrc, biDst, points, colors );
		}

		if ( biSrc.getType() == BufferedImage.TYPE_BYTE_GRAY && biDst.getType() == BufferedImage.TYPE_INT_ARGB )
		{
			// Unlike the int path, this path rejects a destination whose dimensions differ from
			// the source.
			if ( nWidth != biDst.getWidth() || nHeight != biDst.getHeight() )
			{
				return false;
			}

			if ( points == null )
			{
				points = getDefaultPseudoPointsFor2D();
			}

			if ( colors == null )
			{
				colors = getDefaultPseudoColors();
			}

			int[] lut = new int[256];
			Lut.calculatePseudoLUT( lut, points, colors );

			// The bytes are read as one row-major array with pixel (j, i) at index i * nWidth + j,
			// so in a 4-wide image pixel (1, 2) is at index 9.
			byte[] pixArray = ImageTools.getContiguousArray8( biSrc );
			int inWidth = 0;
			int val = 0;
			int rgb = 0;
			if ( biDst.getType() != BufferedImage.TYPE_INT_RGB &&
                 biDst.getType() != BufferedImage.TYPE_INT_ARGB )
			{
				for ( int i=0; i<nHeight; i++ )
				{
					inWidth = i * nWidth;

					for ( int j = 0; j<nWidth; j++ )
					{
						val = ( (int) pixArray[inWidth + j] ) & 0xFF;
						rgb = lut[val];
						biDst.setRGB( j, i, rgb );
					}
				}
			}
			else
			{
				// Writes each table entry straight into the destination's int array, at the same
				// row-major index as the source byte.
				final int[] dst_data = ( (DataBufferInt)biDst.getRaster().getDataBuffer()).getData();

				for ( int i=0; i<nHeight; i++ )
				{
					inWidth = i * nWidth;

					for ( int j=0; j<nWidth; j++ )
					{
						val = ( (int) pixArray[inWidth + j] ) & 0xFF;
						dst_data[inWidth+j] = lut[val];
					}
				}
			}

			return true;
		}

		// Reached for every other type pair, for example a gray source with a TYPE_INT_RGB
		// destination.
		RxLogWriter.LOG.debug( "PseudoColors:getPseudoImage:unsupported types:src:"	+ biSrc.getType() +
							   ":dst:" + biDst.getType() );

		return false;
	}
}
