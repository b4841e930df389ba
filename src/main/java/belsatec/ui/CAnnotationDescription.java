/*
 * Turns a CAnnotation's numeric type code into display text: a short tooltip, or a longer
 * object-browser label that for length and angle annotations adds a measured value. Type codes not
 * listed in a switch give an empty string. Measured values come from the annotation's measurement
 * text annotations, then its children, then its own text, with " mm" or a degree sign appended.
 */
package belsatec.ui;

import java.util.LinkedList;

import belsatec.res.img.ResImg;

import sellemex.types.CAnnotation;

/**
 * Provides the  annotation description strings
 * according to langauge, annotation type and 
 * scope
 */
public class CAnnotationDescription {

	/** 
	 * Get annotation tooltip description 
	 * @param ann the annotation
	 * @return the tooltip
	 */
	public static String getAnnoDesc(CAnnotation ann) {

		String result = "";

		// Codes 6 and 7 share the ellipse tooltip, and 21 and 41 share the vertical-line tooltip.
		switch (ann.getType()) {
		case 1: 
			result += ResImg.TIP_DRAW_LINE;	  
			break;
		case 2: 
			result += ResImg.TIP_DRAW_ARROW;	   
			break;
		case 5: 
			result += ResImg.TIP_DRAW_SPLINE;	   
			break;
		case 6: 
			result += ResImg.TIP_DRAW_ELLIPSE;
			break;
		case 7: 
			result += ResImg.TIP_DRAW_ELLIPSE;
			break;
		case 8: 
			result += ResImg.TIP_DRAW_RECT;
			break;

		case 20: 
			result += ResImg.TIP_MEASURE_LENGTH;	  
			break;
		case 21: 
			result += ResImg.TIP_DRAW_VERT_LINE;
			break;
		case 31: 
			result += ResImg.TIP_DRAW_HORIZ_LINE;
			break;
		case 41: 
			result += ResImg.TIP_DRAW_VERT_LINE;
			break;
		case 53: 
			result += ResImg.TIP_DRAW_SPLINE;	   
			break; 
		case 11: 
			// Text annotations add their own text to the tooltip.
			result += ResImg.TIP_DRAW_TEXT + ann.getText();	  
			break; 	
			
		case 65:
			result += ResImg.TIP_DRAW_IMPLANT;
			break;
			
		}
		return result;
	}	

	/**
	 * Get the annotation object browser description 
	 * @param ann the annotation
	 * @return the description
	 */
	public static String getAnnoObjectBrowserDesc(CAnnotation ann) {

		String result = "";

	    // Unlike the tooltip, code 3 gets a label here and 6 and 7 get different labels.
	    switch (ann.getType()) {
	    
	      case 1: 
	    	  result += ResImg.L_LINE;	  
	          break;
	      case 3: 
	    	  result += ResImg.TIP_DRAW_POLYLINE;	  
	          break;
	          
	      case 2: 
	    	  result += ResImg.L_ARROW;	   
	          break;
	      case 5: 
	    	  result += ResImg.TIP_DRAW_SPLINE;	   
	          break;
	          
	      case 7: result += ResImg.L_CIRCLE;
								  break;
	      case 6: result += ResImg.L_ELLIPSE;
									  break;
	      case 8: result += ResImg.L_RECTANGLE;
									    break;
	      case 41: result += ResImg.L_VERT_LINE;
										   break;
	      case 31: result += ResImg.L_HORIZ_LINE;
											 break;
	      case 20:
	    	  {
	    		  boolean bfound = false;
	    		  result += ResImg.L_LENGTH;

	    		  // length value is undefined - use measurement text annotations
	    		  
	    		  double val = -1;
	    		  // Since val is set to -1 just above, the measurement text path is the one taken.
	    		  if (val == -1) {

	    			  LinkedList<CAnnotation> measurements = ann.getMeasurementTextAnnotations();
	    			  if (measurements != null) {
	    				  String lastText = "";

	    				  	for (CAnnotation ma : measurements) {
	    				  	
	    				  		if (ma != null) {
	    				  		
	    				  			String t = ma.getText();
	    				  			if (t != null && !t.trim().isEmpty()) {

	    				  				// The last non-blank text wins; for texts "12.5", "" and
	    				  				// "=13.0" the result is "13.0 mm", because "=13.0 mm"
	    				  				// loses its leading "=".
	    				  				lastText = String.format("%s mm", t).trim();
	    				  				
	    				  				if (lastText.startsWith("="))
	    				  					lastText = lastText.substring(1);
	    				  										    				  		    
	    				  				bfound = true;

	    				  			}	    				  		
	    				  		}
	    				  	}
	    				  	if (bfound)result += " " + lastText;
	    			  }
	    			  
	    			  // Children are searched the same way only when no measurement text was
	    			  // usable.
	    			  if (!bfound) {
	    				  LinkedList<CAnnotation> children = ann.getChildren();
	    				  if (children != null) {
	    					  String lastText = "";

	    					  for (CAnnotation ma : children) {
	    						  
	    						  if (ma != null) {
	    							  	
	    							  	String t = ma.getText();
	    							  	if (t != null && !t.trim().isEmpty()) {

	    							  		lastText = String.format("%s mm", t).trim();
	    							  		
	    							  		if (lastText.startsWith("="))
	    							  			lastText = lastText.substring(1);

	    							  		bfound = true;

	    							  	}	    				  		
	    					  	}
	    				  	}
	    				  	if (bfound)result += " " + lastText;
	    				  	
	    			  	}
	    		  	}
	    			  
	    		  } else {
	    			  bfound = true;
	    			  result += " " + String.format("%.1f mm", val);
	    		  	}
	    		  
	    		  // no success at all
	    		  if (!bfound) {

	    			  // The annotation's own text is the last resort and keeps any leading "=".
	    			  String t = ann.getText();
	    			  if (t != null && !t.trim().isEmpty()) {

	    				  result += " " + String.format("%s mm", t);

	    			  }
	    		  }
	    	  }
	    	  break;
		case 11: 
	    	  result += ResImg.L_TEXT;	  

			  // A null text leaves just the label, with no colon.
			  if (ann.getText() != null) result += ": " + ann.getText();
			  break; 
	    case 21: 

	    	result += ResImg.L_ANGLE;

	    	// get angle - if -1 (undefined) use measurement annotation text
			double val = ann.getAngle();
			
			// An angle of -1 means undefined, and the first non-null measurement text is used,
			// even if empty; otherwise the angle is formatted with one decimal, 90 giving "90.0
			// °", with the default locale's decimal separator.
			if (val == -1) {
	    			  
	   LinkedList<CAnnotation> m_MeasurementTextList = ann.getMeasurementTextAnnotations();		    			  
	   				if (m_MeasurementTextList != null) {
	   					 for (CAnnotation ma : m_MeasurementTextList) {
	   						 
	   						 if (ma != null) {
	   							 
	   							 String t = ma.getText();
	   
	   							 if (t != null) {
	   								 
	   								 result += " " + String.format("%s \u00b0", t);
	   								 // This break leaves only the for loop; the switch case ends
	   								 // at the later break.
	   								 break;
	   							 }	    				  		
	   						 }
	   					}
	    			  }
			}
			else // val is defined
				result += " " + String.format("%.1f \u00b0", val);	
	    	
			break;
	    case 53: 

	         result += ResImg.L_DRAW;
	    	
	         break;
			
	    case 65:

	    	result += ResImg.L_IMPLANT;
	    	break;			
	    }
		return result;
	}

}
