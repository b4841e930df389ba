/*
 * Ordered pair of vertex indices used as a hash key; (a,b) and (b,a) are different keys, and the
 * hash mixes both values with a constant.
 */
package sellemex.tools;

class EdgeT {
	public int v1;
    public int v2;

	public EdgeT( int v1, int v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	public EdgeT( EdgeT l) {
		this.v1 = l.v1;
		this.v2 = l.v2;
	}
	
	public EdgeT() {
	}

	private static final int HASHCONST = 0xEDCBA987;
	public int hashCode() {
	return (v1*HASHCONST << 2) ^ (v2*HASHCONST);
	}

	public boolean equals( Object obj) {
		if( !(obj instanceof EdgeT) )
			return false;
		EdgeT e = (EdgeT)obj;
		return (this.v1 == e.v1 && this.v2 == e.v2);
	}

	public String toString()
	{
		return "(" + v1 + ", " + v2 + ")";
	}
}
