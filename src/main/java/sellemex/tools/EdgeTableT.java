package sellemex.tools;

import java.util.HashMap;

class EdgeTableT {

    final static private boolean DEBUG = false;

	public HashMap<EdgeT, Integer> edgeTable;

	Integer get( int a, int b) {
		return edgeTable.get( new EdgeT( a, b) );
	}

	Integer get( EdgeT edge) {
		return edgeTable.get( edge );
	}
	
	// Constructor. Construct a HashMap sized from the length of the index array
	EdgeTableT( int[] triIndex) {
		// Each triangle's three index entries add three edges, so entries never exceed
		// triIndex.length. With load factor 1.0 this capacity avoids rehashing.
		edgeTable = new HashMap<EdgeT, Integer>( triIndex.length+2, 1.0f );
	}

	// Maps each directed edge of the triangles in [startc, stopc) to the
	// index of the triangle's opposite vertex
	void fill(int[] triIndex, int startc, int stopc ) {
    int t = 0; // Triangle index
    int v = 0; // Vertex number
    for( t = startc; t < stopc; t+=3)
        {
        for( v = 0; v < 3; v++)
            {
			try {
				// The value is the position in triIndex of the opposite vertex, not the vertex
				// itself: t=6, v=0 maps (triIndex[6], triIndex[7]) to 8. A repeated directed edge
				// overwrites the earlier entry, and out-of-range positions are skipped silently.
				edgeTable.put( new EdgeT( triIndex[t + v], triIndex[t + (v + 1) % 3]), new Integer(t + (v + 2) % 3));
			} catch( Exception ex) {
				if( DEBUG ) ex.printStackTrace();
			}
            }
    }
}
}
