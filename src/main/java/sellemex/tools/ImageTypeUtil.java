/*
 * Treats a CImage as 2-D by its type code: types 1, 2, 3, 4, 6 and 9999 qualify, and type 5
 * qualifies only with subtype 2.
 */
package sellemex.tools;

import sellemex.types.CImage;

public class ImageTypeUtil {

	private ImageTypeUtil() {
		
	}
	
	public static boolean is2DImage(CImage cim) {
		
		 
		return ( 
				(cim.getImageType() == 5 && cim.getImageInfo().getImageSubType() == 2)
				|| 
				cim.getImageType() == 2
				||
				cim.getImageType() == 6
				||
				cim.getImageType() == 3
				||
				cim.getImageType() == 1
				||
				cim.getImageType() == 4
				||
				cim.getImageType() == 9999); 
		
	}
	
}
