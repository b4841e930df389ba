/*
 * Holds one row of tooth measurement data, with number, width, height, ratio and shade kept as
 * text. The report generator passes such rows as the toothMeasurements parameter. createTestset
 * supplies sample rows.
 */
package sellemex.smiledesign;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class ToothMeasurements implements Serializable {

	private String toothNumber;
	private String toothWidth;
	private String toothHeight;
	private String toothRatio;
	private String toothShade;
	
	public ToothMeasurements(String number, String width, String height, String ratio, String shade)
	{
		toothNumber = number;
		toothWidth = width;
		toothHeight = height;
		toothRatio = ratio;
		toothShade = shade;
	}
	
	/**
	 * Leaves every field null; values are then set through the setters.
	 */
	public ToothMeasurements()
	{
		
	}
	
	/**
	 * Lists number, height, width and ratio in that order, with height before width.
	 */
	@Override
	public String toString()
	{
		 String str = String.format("toothNumber:%s, toothHeight:%s, toothWidth:%s, toothRatio: %s", 
				 this.toothNumber,
				 this.toothHeight,
				 this.toothWidth,
				 this.toothRatio);

		 return(str);
	}
	
	public String getToothNumber() {
		return toothNumber;
	}
	
	public void setToothNumber(String toothNumber) {
		this.toothNumber = toothNumber;
	}
	
	public String getToothWidth() {
		return toothWidth;
	}
	
	public void setToothWidth(String toothWidth) {
		this.toothWidth = toothWidth;
	}
	
	public String getToothHeight() {
		return toothHeight;
	}
	
	public void setToothHeight(String toothHeight) {
		this.toothHeight = toothHeight;
	}
	
	public String getToothRatio() {
		return toothRatio;
	}
	
	public void setToothRatio(String toothRatio) {
		this.toothRatio = toothRatio;
	}
		
	public String getToothShade() {
		return toothShade;
	}


	public void setToothShade(String toothShade) {
		this.toothShade = toothShade;
	}


	/**
	 * Returns ten rows in insertion order, named Tooth1 to Tooth10. Widths run from 10 to 100 in
	 * steps of 10, and each height is its width plus 5, for example "10" and "15". The ratio is
	 * 0.8, then 2.8, then 3.8 for the rest, and the shade is B2, then C2, then D2 for the rest.
	 */
	public static Collection<ToothMeasurements> createTestset()
	{
		Collection<ToothMeasurements> coll = new ArrayList<ToothMeasurements>();
		
		ToothMeasurements bean = null;
			
		bean = new ToothMeasurements("Tooth1",  "10", "15", "0.8", "B2");
		coll.add(bean);	
		
		bean = new ToothMeasurements("Tooth2",  "20", "25", "2.8", "C2");
		coll.add(bean);	
		
		bean = new ToothMeasurements("Tooth3",  "30", "35", "3.8", "D2");
		coll.add(bean);	
		
		bean = new ToothMeasurements("Tooth4",  "40", "45", "3.8", "D2");
		coll.add(bean);	
		
		bean = new ToothMeasurements("Tooth5",  "50", "55", "3.8", "D2");
		coll.add(bean);	
		
		bean = new ToothMeasurements("Tooth6",  "60", "65", "3.8", "D2");
		coll.add(bean);	
		
		bean = new ToothMeasurements("Tooth7",  "70", "75", "3.8", "D2");
		coll.add(bean);	
		
		bean = new ToothMeasurements("Tooth8",  "80", "85", "3.8", "D2");
		coll.add(bean);	
		
		bean = new ToothMeasurements("Tooth9",  "90", "95", "3.8", "D2");
		coll.add(bean);	
		
		bean = new ToothMeasurements("Tooth10",  "100", "105", "3.8", "D2");
		coll.add(bean);	
				
		return coll;
	}
}
