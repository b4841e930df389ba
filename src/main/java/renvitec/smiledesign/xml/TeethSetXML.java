/*
 * Records a teeth holder's teeth as shapes whose control points and locations are relative to the
 * holder's middle point, together with the teeth UUID, and rebuilds a holder from them. set also
 * keeps the live holder in m_TeethHolder. The two dump methods read that field, so they work only
 * after set has been given a non-null holder. They write each tooth as array text produced by
 * TeethLibraryDefault.
 */
package renvitec.smiledesign.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.TeethLibraryDefault;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;

import ralradex.tools.RxLogWriter;

@Root(name = "TeethSetXML", strict = false)
public class TeethSetXML {

	@ElementList(required = false, name = "Teeth")
	public ArrayList<ToothShapeXML> teeth;
	@Element(required = false, name = "UUID")
	public String m_UUID;

	/**
	 * Not serialized; it is assigned only by set.
	 */
	private TeethHolder m_TeethHolder;
	
	public boolean debug;

	public TeethSetXML() {
		this.teeth = new ArrayList<ToothShapeXML>();
	}

	public TeethSetXML(TeethHolder th) {
		this();
		this.set(th);
	}

	public void set(TeethHolder th) {
		if (th == null) {
			RxLogWriter.LOG.debug("TeethHolderXML::set() th is null");
			return;
		}
		m_TeethHolder = th;
		this.m_UUID = th.getTeethUUID().toString();
		
		double MX = this.m_TeethHolder.MiddlePoint.getX();
		double MY = this.m_TeethHolder.MiddlePoint.getY();

        RxLogWriter.LOG.debug("TeethHolderXML::set() adjusting points location"); 
		for (IControl c : th.getControls()) {
			// Works on a copy, so the live holder's teeth keep their absolute coordinates.
			Tooth t = ((Tooth) c).copy();

			double x = t.getOffsetX();
			double y = t.getOffsetY();

			double cx = 0;
			double cy = 0;
			double lx = 0;
			double ly = 0;
			
			// make coordinates relative to the middle point
			cx = t.ControlPoint.getX() - MX;
			cy = t.ControlPoint.getY() - MY;
			// Example: with the middle point at (100, 50), a tooth at location (130, 40) is stored
			// as (30, -10), and the control point is shifted the same way.
			lx = t.getLocation().getX() - MX;
			ly = t.getLocation().getY() - MY;
			
			// Offsets are read and written back unchanged; only the control point and the location
			// are shifted.
			t.setOffsetX(x);
			t.setOffsetY(y);
			t.ControlPoint.setLocation(cx, cy);
			t.setLocation(lx, ly);

			ToothShapeXML xml = new ToothShapeXML(t);
			this.teeth.add(xml);
		}
	}

	/**
	 * Rebuilds the teeth around a fresh holder. Each tooth's location becomes the holder location
	 * plus the stored relative location, and the holder takes the stored teeth UUID.
	 */
	public TeethHolder getTeethHolder() {

		TeethHolder th = new TeethHolder(null);
		th.setType(0);
		th.setViewScale(1);
		th.createDefaultList(0);
		// thPoints is the holder that receives the teeth and is returned.
		TeethHolder thPoints = new TeethHolder(null);
		thPoints.cleanup();
		
		int k = 0; 
		for (ToothShapeXML xml : this.teeth) {
			Tooth tLibrary = xml.get();
			tLibrary.setControlsHolder(thPoints);

			// load original points
			double x = thPoints.getLocation().getX();
			double y =  thPoints.getLocation().getY();
			double x0 =   tLibrary.getLocation().getX();
			double y0 =   tLibrary.getLocation().getY();
			
			tLibrary.getOffsetX();
			tLibrary.getOffsetY();

			// Example: if thPoints is at (200, 80) and the stored relative location is (30, -10),
			// the tooth goes to (230, 70).
			tLibrary.setLocation(x+x0, y+y0);

			// Ids and positions follow list order, so the third stored shape becomes Tooth:2 at
			// position 2, whatever id it was saved with.
			tLibrary.setId(String.format("Tooth:%d",k));
			tLibrary.setPosition(k);
			tLibrary.clearModified();
			thPoints.addControl(tLibrary);
			k++;			
		}
		
		// These run after every tooth is added, so they act on the complete set.
		thPoints.CalculateToothControlsLocation(false);
		thPoints.updatePoints();	
		thPoints.OrderTeeth();
		// A missing UUID element leaves the holder's own teeth UUID in place.
		if (this.m_UUID != null) {
			thPoints.setTeethUUID(this.m_UUID);
		}
		return thPoints;
	}

	public void dumpToFile(File file) {

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			String header = new String(
					"private  ToothStruct[] teeth_export = new ToothStruct[] {\n");
			writer.write(header);

			// Each tooth is also added to teeth as a ToothShapeXML before its text is written.
			for (IControl c : m_TeethHolder.getControls()) {
				Tooth t = (Tooth) c;
				ToothShapeXML xml = new ToothShapeXML(t);
				this.teeth.add(xml);

				String str = TeethLibraryDefault.dumpLibraryShapeToString(t);
				writer.write(str);
			}

			String footer = new String("  };\n");
			writer.write(footer);

			writer.close();

		} catch (Exception e) {
			// Any failure, including a missing m_TeethHolder, ends the dump silently after closing
			// the writer, so the file may be left partly written.
			if (null != writer) {
				try {
					writer.close();
				} catch (IOException e1) {
					RxLogWriter.LOG.error(e1);
				}
			}
		}

	}

	public void dumpToFile2(File file) {

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			String header = new String(
					"private  ToothStruct[] teeth_export = new ToothStruct[] {\n");
			writer.write(header);

			String header2 = String.format(" // LEFT: (%f,%f) MIDDLE: (%f,%f) RIGHT: (%f, %f)\n\n",
					m_TeethHolder.LeftPoint.getX(), m_TeethHolder.LeftPoint.getY(), 
					m_TeethHolder.MiddlePoint.getX(), m_TeethHolder.MiddlePoint.getY(), 
					m_TeethHolder.RightPoint.getX(), m_TeethHolder.RightPoint.getY());
			
			writer.write(header2);

			// Example: left (40, 60) and middle (100, 50) give (-60, 10); the middle point itself
			// is printed as absolute coordinates.
			double LX =  m_TeethHolder.LeftPoint.getX() -  m_TeethHolder.MiddlePoint.getX();
			double LY =  m_TeethHolder.LeftPoint.getY() -  m_TeethHolder.MiddlePoint.getY();
			double RX =  m_TeethHolder.RightPoint.getX() -  m_TeethHolder.MiddlePoint.getX(); 
			double RY =  m_TeethHolder.RightPoint.getY()  -  m_TeethHolder.MiddlePoint.getY();
			String header3 = String.format(" // LEFT: (%f,%f) MIDDLE: (%f,%f) RIGHT: (%f, %f)\n\n",LX,LY,
					m_TeethHolder.MiddlePoint.getX(), m_TeethHolder.MiddlePoint.getY(), 
					RX,RY);			

			writer.write(header3);			
			
			
			for (IControl c : m_TeethHolder.getControls()) {
				Tooth t = (Tooth) c;
				// The offset conversion is applied to a copy, so the live tooth is unchanged, and
				// the stored ToothShapeXML is built from the unconverted tooth.
				Tooth t2 = t.copy();
				TeethLibraryDefault.convertToothOffset(t2);
				ToothShapeXML xml = new ToothShapeXML(t);
				this.teeth.add(xml);

				String str = TeethLibraryDefault.dumpLibraryShapeToString2(m_TeethHolder,t2);
				writer.write(str);
			}

			String footer = new String("  };\n");
			writer.write(footer);

			writer.close();

		} catch (Exception e) {
			// Unlike dumpToFile, this method logs failures before closing the writer.
			RxLogWriter.LOG.catching(e);
			if (null != writer) {
				try {
					writer.close();
				} catch (Exception e1) {
				}
			}
		}

	}
}
