package sellemex.types_3d;

import java.util.LinkedList;

import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

public class SurfaceCut3d extends SurfaceModification3d
{
	// Class to hold the single cut operations
	public class CutOperation
	{
		public int triangleIndex;
		public boolean cutWholeTriangle;
		public int apexIndex;
		public boolean isApexCut;
		public float segment1RelativeCutPosition;
		public float segment2RelativeCutPosition;

		public CutOperation(int i, boolean whole, int a, boolean cut, float x,
				float y)
		{
			cutWholeTriangle = whole;
			triangleIndex = i;
			apexIndex = a;
			isApexCut = cut;
			segment1RelativeCutPosition = x;
			segment2RelativeCutPosition = y;
		}
	};

	public LinkedList<CutOperation> cutPoints;

	public SurfaceCut3d(CAnnotation anno)
	{
		// Store the CAnnotation, from which this manipulation was constructed
		m_CAnnotation = anno;

		// Initialize the cutpoints vector
		cutPoints = new LinkedList<CutOperation>();

		// Retrieve values from the annotation
		boolean whole = true;
		boolean partial = false;

		// A positive vertex type n holds n wholly cut triangle indices, read in order from X, Y,
		// Z, Dx, Dy and Dz. A type of zero or less holds one partial cut: X is the triangle, Y the
		// apex, Z is 1 for an apex cut, and Dx and Dy are the relative cut positions.
		for (AnnotationVertex av : anno.getVertices())
		{
			// A positive vertex type holds that many wholly cut triangle indices
			if (av.getVertexType() > 0)
			{
				for (int i = 0; i < av.getVertexType(); i++)
				{
					int tri = 0;
					switch (i)
					{
					case 0:
						tri = av.getX();
						break;
					case 1:
						tri = av.getY();
						break;
					case 2:
						tri = av.getZ();
						break;
					case 3:
						// The double fields are truncated to int; the writer adds 0.01 so the
						// truncation returns the stored index.
						tri = (int) av.getDx();
						break;
					case 4:
						tri = (int) av.getDy();
						break;
					case 5:
						tri = (int) av.getDz();
						break;
					}

					addWhollyCutTriangle(tri);
				}
			}
			else
			{
				partial = true;
				whole = false;
				addTriangleCut(av.getX(), false, av.getY(), av.getZ() == 1,
						(float) av.getDx(), (float) av.getDy());
			}
			CutOperation operation = cutPoints.get(cutPoints.size() - 1);

		}
	}

	public SurfaceCut3d()
	{
		// Just initialize the CutPoint vector
		cutPoints = new LinkedList<CutOperation>();
	}
	/**
	 * triangles which are to be cut whole have no other varying parameters than
	 * their index, therefore, they are taken out (memory aspects)
	 * 
	 * @param idx
	 */
	public void addWhollyCutTriangle(int idx)
	{
		addTriangleCut(idx, true, 0, true, 0, 0);
	}

	public void addTriangleCut(int idx, boolean whole, int a, boolean isApexCut,
			float segm1RelativePos, float segm2RelativePos)
	{
		cutPoints.add(new CutOperation(idx, whole, a, isApexCut, segm1RelativePos,
				segm2RelativePos));
	}

	@Override
	public CAnnotation getAsCAnnotation()
	{
		// The annotation is built once and cached, so cuts added later are not encoded. Whole cuts
		// are written in groups of six or at the end, so their order relative to partial cuts can
		// change across a round trip.
		if (m_CAnnotation == null)
		{
			// Create a new annotation
			m_CAnnotation = new CAnnotation(0, 81);

			// Vertex collecting up to 6 wholly cut triangle indices
			AnnotationVertex avDis = new AnnotationVertex();
			avDis.setVertexType(0);

			boolean whole = true;
			boolean partial = false;

			for (CutOperation co : cutPoints)
			{
				if (co.cutWholeTriangle)
				{
					// The vertex type doubles as the fill count. A full vertex is flushed before
					// the seventh index is written.
					if (avDis.getVertexType() >= 6)
					{
						m_CAnnotation.addVertex(avDis);
						avDis = new AnnotationVertex();
						avDis.setVertexType(0);
					}
					switch (avDis.getVertexType())
					{
					case 0:
						avDis.setX(co.triangleIndex);
						break;
					case 1:
						avDis.setY(co.triangleIndex);
						break;
					case 2:
						avDis.setZ(co.triangleIndex);
						break;
					case 3:
						// Adding 0.01 keeps the value just above the integer, so the decoder's int
						// cast returns the same index.
						avDis.setDx(co.triangleIndex+0.01);
						break;
					case 4:
						avDis.setDy(co.triangleIndex+0.01);
						break;
					case 5:
						avDis.setDz(co.triangleIndex+0.01);
						break;

					}
					avDis.setVertexType(avDis.getVertexType() + 1);
				}
				else
				{
					// Partial cut
					whole = false;
					partial = true;
					AnnotationVertex av = new AnnotationVertex();
					av.setX(co.triangleIndex);
					av.setY(co.apexIndex);
					av.setZ(co.isApexCut ? 1 : 0);
					av.setVertexType(0);
					av.setDx(co.segment1RelativeCutPosition);
					av.setDy(co.segment2RelativeCutPosition);
					m_CAnnotation.addVertex(av);
				}
			}

			// Add the remaining wholly cut triangles
			if (avDis.getVertexType() > 0)
				m_CAnnotation.addVertex(avDis);
		}
		return m_CAnnotation;
	}
}
