/*
 * Stores a teeth holder's reference points, offset, transparency, caliber, UUID and teeth as XML,
 * and rebuilds a working holder from them. set reads from a live holder; getTeethHolder creates a
 * new one, links each tooth back to it and orders the teeth.
 */
package renvitec.smiledesign.xml;

import java.util.ArrayList;
import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;

import ralradex.tools.RxLogWriter;

@Root(name = "teethHolderXML", strict = false)
public class TeethHolderXML {

	@Element(required = false, name = "LeftPoint")
	public PointXML leftPoint;
	@Element(required = false, name = "RightPoint")
	public PointXML rightPoint;
	@Element(required = false, name = "MiddlePoint")
	public PointXML middlePoint;
	@Element(required = false, name = "RotationPoint")
	public PointXML rotationPoint;
	@Element(required = false, name = "Offset")
	public PointXML offset;
	@Element(required = false, name = "Transparency")
	public int transparency;
	@Element(required = false, name = "Caliber")
	public double caliber;
	@Element(required = false, name = "UUID")
	public String uuid;
	@ElementList(required = false, name = "Teeth")
	public ArrayList<ToothXML> teeth;

	public TeethHolderXML() {
		this.teeth = new ArrayList<ToothXML>();
	}

	public TeethHolderXML(TeethHolder th) {
		this();
		this.set(th);
	}

	public void set(TeethHolder th) {
		if (th == null) {
			// A null holder is logged and leaves every field unset except the empty teeth list.
			RxLogWriter.LOG.debug("TeethHolderXML::set() th is null");
			return;
		}
		this.leftPoint = new PointXML(th.LeftPoint);
		this.rightPoint = new PointXML(th.RightPoint);
		this.middlePoint = new PointXML(th.MiddlePoint);
		this.rotationPoint = new PointXML(th.RotationPoint);
		this.offset = new PointXML(th.Offset);
		this.transparency = th.getTransparency();
		this.caliber = th.getCaliber();
		this.uuid = th.getUUID().toString();
		for (IControl c : th.getControls()) {
			// Every control must be a Tooth, or the cast throws ClassCastException.
			Tooth t = (Tooth) c;
			ToothXML txml = new ToothXML(t);
			this.teeth.add(txml);
		}
	}

	public TeethHolder getTeethHolder() {
		TeethHolder th = new TeethHolder();
		th.clearAllStates();

		// All point elements and the UUID must be present, since each is dereferenced without a
		// null check.
		th.LeftPoint = this.leftPoint.get();
		th.RightPoint = this.rightPoint.get();
		th.MiddlePoint = this.middlePoint.get();
		th.RotationPoint = this.rotationPoint.get();
		th.Offset = this.offset.get();
		th.setTransparency(this.transparency);
		th.setCaliber(this.caliber);
		th.setVisible(true);

		for (ToothXML txml : this.teeth) {
			Tooth t = txml.get();
			t.setControlsHolder(th);
			th.addControl(t);
		}
		// Ordering runs once, after all teeth are added, so it sees the full set.
		th.OrderTeeth();
		// UUID.fromString throws IllegalArgumentException if the stored string is not a valid
		// UUID.
		th.setUUID(UUID.fromString(this.uuid));
		return th;
	}
}
