package renvitec.smiledesign;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A point written by SmileDesignXML's test helper, to check the XML writer on a simple object.
 */
@Root(name = "PointTest")
public class PointTest {

	@Element(name = "x")
	public double x = 0.0;

	@Element(name = "y")
	public double y = 0.0;
}
