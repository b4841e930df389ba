package torrotor.ui;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Contour lines of a grey image (unsigned bytes, row-major) at a threshold: each 2x2 cell is cut
 * where its corner values cross the threshold (marching squares, the two saddle cases split by
 * the cell's mean) and the cut segments are linked into chains. The result holds one subpath per
 * chain, closed when the chain returns to its start. Cells outside the image count as below the
 * threshold, so regions touching the border are closed too.
 */
public class MarchingSquares
{
	private final byte[] m_Data;
	private final int m_Threshold;
	private final int m_Width, m_Height;

	public MarchingSquares(byte[] data, int threshold, int width, int height)
	{
		m_Data = data;
		m_Threshold = threshold;
		m_Width = width;
		m_Height = height;
	}

	private int value(int x, int y)
	{
		if (x < 0 || y < 0 || x >= m_Width || y >= m_Height)
			return 0;
		return m_Data[y * m_Width + x] & 0xff;
	}

	/** Edge point key: edge 0 horizontal at (x+0.5, y), 1 vertical at (x, y+0.5). */
	private static long key(int x, int y, int dir)
	{
		// Adding 1 to x and y keeps keys non-negative for cells at -1, and y + 1 must stay below
		// 100003 to decode. Example: key(2, 3, 1) = ((3 * 100003 + 4) << 1) | 1 = 600027.
		return (((long) (x + 1) * 100003L + (y + 1)) << 1) | dir;
	}

	private double[] point(long k)
	{
		int dir = (int) (k & 1);
		long v = k >> 1;
		// This inverts key() only while y + 1 < 100003.
		int x = (int) (v / 100003L) - 1, y = (int) (v % 100003L) - 1;
		// place the point where the values cross the threshold
		int a = value(x, y), b = dir == 0 ? value(x + 1, y) : value(x, y + 1);
		// Linear crossing point along the edge. Example: a = 80, b = 180, threshold 100 gives t =
		// 0.2. Equal ends would divide by zero, so they take the midpoint.
		double t = a == b ? 0.5 : (m_Threshold - a) / (double) (b - a);
		t = Math.max(0, Math.min(1, t));
		return dir == 0 ? new double[] {x + t, y} : new double[] {x, y + t};
	}

	public GeneralPath generate()
	{
		HashMap<Long, ArrayList<Long>> adj = new HashMap<Long, ArrayList<Long>>();
		// The loop starts at -1 so that cells straddling the image border are cut too. With a
		// threshold of 0 or less every corner passes, and no contour results.
		for (int y = -1; y < m_Height; y++)
			for (int x = -1; x < m_Width; x++)
			{
				boolean a = value(x, y) >= m_Threshold, b = value(x + 1, y) >= m_Threshold;
				boolean c = value(x + 1, y + 1) >= m_Threshold, d = value(x, y + 1) >= m_Threshold;
				// Corner bits: top-left 1, top-right 2, bottom-right 4, bottom-left 8.
				// Complementary indices give the same segments.
				int idx = (a ? 1 : 0) | (b ? 2 : 0) | (c ? 4 : 0) | (d ? 8 : 0);
				if (idx == 0 || idx == 15)
					continue;
				long top = key(x, y, 0), bottom = key(x, y + 1, 0), left = key(x, y, 1), right = key(x + 1, y, 1);
				boolean centre = (value(x, y) + value(x + 1, y) + value(x + 1, y + 1) + value(x, y + 1)) / 4.0 >= m_Threshold;
				switch (idx)
				{
				case 1: case 14: link(adj, left, top); break;
				case 2: case 13: link(adj, top, right); break;
				case 4: case 11: link(adj, right, bottom); break;
				case 8: case 7: link(adj, bottom, left); break;
				case 3: case 12: link(adj, left, right); break;
				case 6: case 9: link(adj, top, bottom); break;
				// Top-left and bottom-right are above. A mean above the threshold joins them, so
				// the segments cut off the other two corners.
				case 5:
					if (centre) { link(adj, left, bottom); link(adj, top, right); }
					else { link(adj, left, top); link(adj, right, bottom); }
					break;
				case 10:
					if (centre) { link(adj, top, left); link(adj, right, bottom); }
					else { link(adj, top, right); link(adj, bottom, left); }
					break;
				default:
					break;
				}
			}
		GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		while (!adj.isEmpty())
		{
			// The scan runs over every remaining key once per chain.
			Long start = adj.keySet().iterator().next();
			// start at a chain end when the chain is open
			for (Long k : adj.keySet())
				if (adj.get(k).size() == 1)
				{
					start = k;
					break;
				}
			LinkedList<Long> chain = new LinkedList<Long>();
			Long cur = start;
			chain.add(cur);
			while (true)
			{
				ArrayList<Long> n = adj.get(cur);
				// A missing entry means every segment of this point was already walked, so the
				// chain ends open here.
				if (n == null || n.isEmpty())
				{
					adj.remove(cur);
					break;
				}
				Long next = n.remove(0);
				ArrayList<Long> back = adj.get(next);
				if (back != null)
				{
					// cur is a Long, so this is remove(Object). With a primitive long it would
					// remove by index.
					back.remove(cur);
					if (back.isEmpty())
						adj.remove(next);
				}
				if (n.isEmpty())
					adj.remove(cur);
				cur = next;
				// Returning to the start closes the chain, and the start is not added twice.
				if (cur.equals(start))
					break;
				chain.add(cur);
			}
			boolean closed = cur.equals(start);
			double[] p = point(chain.getFirst());
			gp.moveTo(p[0], p[1]);
			for (int i = 1; i < chain.size(); i++)
			{
				p = point(chain.get(i));
				gp.lineTo(p[0], p[1]);
			}
			if (closed)
				gp.closePath();
		}
		return gp;
	}

	private static void link(HashMap<Long, ArrayList<Long>> adj, long a, long b)
	{
		// Each segment is stored from both ends. An edge point borders at most two cells, so it
		// has at most two neighbours.
		adj.computeIfAbsent(a, k -> new ArrayList<Long>(2)).add(b);
		adj.computeIfAbsent(b, k -> new ArrayList<Long>(2)).add(a);
	}
}
