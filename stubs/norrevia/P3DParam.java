/*
 * Stand-in for the reconstruction PC link's parameter record (norrevia, not available here): one
 * image parameter of a reconstructed dataset, a tag with a number or a text value.
 */
package norrevia;

public class P3DParam {
	public int paramTag;
	public double doubleValue;
	/** Null for numeric parameters. */
	public String stringValue;

	public P3DParam(int tag, double value) {
		paramTag = tag;
		doubleValue = value;
	}

	public P3DParam(int tag, String value) {
		paramTag = tag;
		stringValue = value;
	}
}
