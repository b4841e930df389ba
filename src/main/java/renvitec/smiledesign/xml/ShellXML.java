/*
 * Carries one shell's angle, scale and caliber, plus its optional teeth holder and smile area,
 * through XML, converting each part through its own XML class.
 */
package renvitec.smiledesign.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.Shell;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;

@Root(name = "ShellXML", strict = false)
public class ShellXML {

	@Element(required = false, name = "Angle")
	public double angle;
	@Element(required = false, name = "Scale")
	public double scale;
	@Element(required = false, name = "Caliber")
	public double caliber;
	@Element(required = false, name = "TeethHolder")
	public TeethHolderXML teethHolder;
	@Element(required = false, name = "SmileArea")
	public SmileAreaXML smileArea;

	public ShellXML() {
		// empty
	}

	public ShellXML(Shell s) {
		this.angle = s.getAngle();
		this.scale = s.getScale();
		this.caliber = s.getCaliber();

		TeethHolder th = s.getTeethHolder();
		// Absent parts stay null and are left out of the XML, and getShell then skips them.
		if (th != null) {
			this.teethHolder = new TeethHolderXML(th);
		}

		SmileArea smile = s.getSmileArea();
		if (smile != null) {
			this.smileArea = new SmileAreaXML(smile);
		}
	}

	public Shell getShell(){
		Shell s = new Shell(null);
		s.setAngle(this.angle);
		s.setScale(this.scale);
		s.setCaliber(this.caliber);
		
		if (this.teethHolder != null) {
			// The teeth holder is added before the smile area, so the controls come back in that
			// order.
			s.addControls(this.teethHolder.getTeethHolder());
		}
		if (this.smileArea != null) {
			s.addControls(this.smileArea.getSmileArea());
		}
		return s;
	}
}
