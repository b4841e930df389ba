/*
 * Orders decoded images by their Z coordinate, either ascending or descending as chosen when the
 * comparator is constructed.
 */
package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;

/**
 * This class compares two instances of CDecodedImage by their Z coordinate.
 *
 */

public class CDecodedImageZComparator implements Comparator<CDecodedImage> {

	protected boolean m_bSortAsc;

	public CDecodedImageZComparator( boolean bSortAsc ) {
		this.m_bSortAsc = bSortAsc;
	} 

	@Override
	public int compare( CDecodedImage o1, CDecodedImage o2 ) {
		// A null argument fails this test, so it compares as equal to any other image.
		if ( o1 instanceof CDecodedImage && o2 instanceof CDecodedImage ) {
			CDecodedImage cdimage1 = o1;
			CDecodedImage cdimage2 = o2;
			cdimage1.getCImage(); 
			cdimage2.getCImage();
			double dClean1 = cdimage1.getZCoord();
			double dClean2 = cdimage2.getZCoord();
			int nRetv = 0;
			if (dClean1 < dClean2) {
				nRetv = -1;
			}
			else if (dClean1 > dClean2) {
				nRetv = 1;
			}
			// Descending order flips the sign: Z values 1.0 and 2.0 give -1 ascending and 1
			// descending.
			if (!this.m_bSortAsc) {
				nRetv *= -1;
			}
			return nRetv;
		}
		return 0;
	}

}
