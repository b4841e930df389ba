/*
 * Orders implant lists in place. Fixation pins go after non-pins, and entries with tooth number 0
 * go before numbered ones. Equal tooth numbers are ordered by apical x, and the rest by a numeric
 * key built from the tooth number under the tooth-ID system read from RxSettings. The two methods
 * apply the same rules, one to IImplantModel wrappers and one to CImplant objects directly.
 */
package sellemex.tools;

import java.util.Comparator;
import java.util.LinkedList;

import ralradex.types.RxSettings;

import sellemex.types.CImplant;
import sellemex.types.IImplantModel;
import sellemex.types.ToothMask;

public class ImplantSorter {
	
	
	/**
	 * Sorts the list: fixation pins last, implants without a tooth number first,
	 * then by tooth quadrant string; equal tooth numbers are ordered by apical x.
	 * 
	 * @param ims list of implant models, sorted in place
	 */
	public static void sortImplantModels(LinkedList<IImplantModel> ims) {
		
		ims.sort(new Comparator<IImplantModel>() {
		
			@Override
			public int compare(IImplantModel o1, IImplantModel o2) {
				//first check fixation pin
				
				if( o1.getImplant().isFixationPin() ^ o2.getImplant().isFixationPin()) {
					if( o1.getImplant().isFixationPin()) {
						return 1;
					}
					return -1;
				}
				
				
					
				if(o1.getImplant().getImplant().getToothNumber() == 0 && o2.getImplant().getImplant().getToothNumber() > 0) {
					return -1;
				}
				if(o1.getImplant().getImplant().getToothNumber() > 0 && o2.getImplant().getImplant().getToothNumber() == 0) {
					return 1;
				}
				// A tie on tooth number is broken by apical x, smaller first; equal x values also
				// return -1.
				if(o1.getImplant().getImplant().getToothNumber() == o2.getImplant().getImplant().getToothNumber()) {
					if(o1.getImplant().getImplant().getApicalX() > o2.getImplant().getImplant().getApicalX()) {
						return 1;
					}
					return -1;
				}
				
				ToothMask tm1 = new ToothMask( o1.getImplant().getImplant().getToothNumber());
				ToothMask tm2 = new ToothMask( o2.getImplant().getImplant().getToothNumber());
				// The quad string depends on the configured tooth-ID system (default 0) and is
				// parsed as an int, so it must hold only digits or parseInt throws. Both
				// ToothMasks are built anew on every comparison.
				String s1 = tm1.makeQuadString(RxSettings.getGN( RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
				String s2 = tm2.makeQuadString(RxSettings.getGN( RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
				
				int key1 = Integer.parseInt(s1);
				int key2 = Integer.parseInt(s2);
				
				// Keys are never reported equal: any key that is not greater returns -1.
				if( key1 > key2 ) {
					return 1;
				}
				
				return -1;
			}
		});
		
	}
	
	public static void sortCImplants(LinkedList<CImplant> cims) {
		
		cims.sort(new Comparator<CImplant>() {
			
			@Override
			public int compare(CImplant o1, CImplant o2) {
				//first check fixation pin
				
				if(o1.isFixationPin() ^ o2.isFixationPin() ) {
					if( o1.isFixationPin() ) {
						return 1;
					}
					return -1;
				}
				
				if(o1.getImplant().getToothNumber() == 0 && o2.getImplant().getToothNumber() > 0) {
					return -1;
				}
				if(o1.getImplant().getToothNumber() > 0 && o2.getImplant().getToothNumber() == 0) {
					return 1;
				}
				if(o1.getImplant().getToothNumber() == o2.getImplant().getToothNumber()) {
					if(o1.getImplant().getApicalX() > o2.getImplant().getApicalX()) {
						return 1;
					}
					return -1;
				}
				
				
				ToothMask tm1 = new ToothMask( o1.getImplant().getToothNumber());
				ToothMask tm2 = new ToothMask( o2.getImplant().getToothNumber());
				String s1 = tm1.makeQuadString(RxSettings.getGN( RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
				String s2 = tm2.makeQuadString(RxSettings.getGN( RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
				
				int key1 = Integer.parseInt(s1);
				int key2 = Integer.parseInt(s2);
				
				if( key1 > key2 ) {
					return 1;
				}
				
				return -1;				
			}
		});
	}
	
	
	
}
