package sellemex.types;

import java.awt.Color;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ValidSleeveStep;
import sellemex.typesg.SleeveAttr;
import sellemex.typesg.SleeveLib;
import sellemex.typesg.SleeveLibAttr;

/**
 * Wraps a SleeveLib record with its attribute list and mapped implant ids, and works out the
 * offsets at which the sleeve may sit above an implant.
 */
public class CSleeveLib implements Serializable
{
	
	private static final long serialVersionUID = 1757112859944802886L; 
	
	/**
	 * Sleeve type codes compared with SleeveLib.getSleeveType(). sleeveTypeToString maps the same
	 * numbers, so keep the two in step. These fields are not final, so assigning one changes every
	 * check that uses it.
	 */
	static public int	SLEEVE_FIXED_OFFSET = 1;			//Sleeve is mapped to implants. Implant (RPOSYS) offset from center of sleeve is fixed
	static public int	DRILL_KEY_FIXED_OFFSET = 2;			//Sleeve has drill key. Implant (RPOSYS) offset from center of sleeve is fixed
	static public int	SLEEVE_STEP_OFFSET = 3;				//Sleeve is mapped to implants. Implant (RPOSYS) offset from center of sleeve has certain step values (not fixed value)
	static public int	DRILL_KEY_STEP_OFFSET = 4;			//Sleeve has drill key. Implant  (RPOSYS) offset from center of sleeve has certain step values (not fixed value)
	static public int	SLEEVE_WITH_DRILL_KEY = 5;			//Sleeve has drill key. Implant (RPOSYS) offset from center of sleeve has certain step values (not fixed value)
	static public int	SLEEVE_GENERIC = 6;					//Sleeve is mapped to implants. Implant (RPOSYS) offset from center of sleeve is physical and APP
	static public int	SLEEVE_UNIVERSAL = 7;				//Sleeve is mapped universally
	static public int	SLEEVE_UNIVERSAL_WITH_DRILL_KEY = 8;//Sleeve is mapped universally and has a drill key
	static public double UNIVERSAL_SLEEVE_STEP = 0.1;
	private SleeveLib 	m_SleeveLib;
	private LinkedList <SleeveLibAttr> 	m_Attributes; 
	private Vector <Integer> 		m_MappedImplants;	//holds mapping from implant lib to sleeve - int value is implant library external id (from RPOSYS / GUI / lesritz)
	/**
	 * Used only for universal sleeves with a drill key: a computed offset outside [MIN, MAX] is
	 * skipped. MAX also bounds the grid of offsets offered when no drill applies.
	 */
	public static double MIN_IMPLANT_SLEEVE_DIST = 0.0; //if the offset from an implant is less than this distance, the implant for a sleeve is dropped
	public static double MAX_IMPLANT_SLEEVE_DIST = 12.0;//if the offset from an implant is greater than this distance, the implant for a sleeve is dropped

	
	/**
	 * sleeveLib may be null. isSleeveOfImplant and isFreelyAdjustable then return false, but the
	 * delegating getters and getValidOffsets(double, boolean) need it non-null. Attributes and
	 * mapped implants stay null until set.
	 */
	public CSleeveLib(SleeveLib sleeveLib)
	{
		m_SleeveLib = sleeveLib;
	}
	public SleeveLib getSleeveLib()
	{
		return m_SleeveLib;
	}
	

	/**
	 * The existing list is cleared in place, so a list obtained earlier from getAttributes sees
	 * the new contents. Null entries are skipped. A null argument leaves an empty list, not null.
	 */
	public void setAttributes(LinkedList<SleeveLibAttr> attributes)
	{
		if(null != m_Attributes)
			m_Attributes.clear();
		else
			m_Attributes = new LinkedList <SleeveLibAttr>();
		
		if(null != attributes)
		{
			Iterator<SleeveLibAttr> it = attributes.iterator();
			while(it.hasNext())
			{
				SleeveLibAttr libAttr = it.next();
				if(null != libAttr)
				{
					SleeveLibAttr attr = new SleeveLibAttr(libAttr);
					m_Attributes.add(attr);
				}
			}
		}
	}
	/**
	 * Returns the live list, or null before setAttributes was called.
	 */
	public LinkedList <SleeveLibAttr> getAttributes()
	{
		return m_Attributes;
	}
	
	/**
	 * Keeps the caller's vector itself, so later changes to it change the mapping.
	 */
	public void setMappedImplants(Vector <Integer> mappedImplants)
	{
		m_MappedImplants = mappedImplants;
	}

	/**
	 * The order of checks matters. The testing shortcut and the universal marker apply only to
	 * non-generic implant types. The generic marker applies only to type 6. The direct id match
	 * applies to both.
	 */
	public boolean	isSleeveOfImplant(int implantType, int impExternalId, boolean implantTesting)
	{
		boolean bReturn = false;
		if(null==m_SleeveLib)
			return bReturn;
		// implant type 6 is the generic implant; 999000 marks a universal mapping, 999001 a generic sleeve mapping
		if(implantType != 6)
		{
			// With implantTesting set, a SLEEVE_GENERIC sleeve matches any non-generic implant
			// whatever its mapping.
			if (implantTesting && m_SleeveLib.getSleeveType() == SLEEVE_GENERIC)
				return true;

			if(null!=m_MappedImplants && m_MappedImplants.contains(999000))
				return true;
		}
		else
		{
			if (null != m_MappedImplants && m_MappedImplants.contains(999001))
				return true;
		}
		if(null != m_MappedImplants && m_MappedImplants.contains(impExternalId))
			return true;
		return bReturn;
	}

	public boolean isFreelyAdjustable()
	{
		if(null==m_SleeveLib)
			return false;
		return	isFreelyAdjustable(m_SleeveLib.getSleeveType());
	}

	public boolean isUniversallyMapped(){
		if(null != m_MappedImplants && m_MappedImplants.contains(999000))
			return true;
		return false;
	}
	


	/**
	 * Types whose offset is free rather than picked from listed steps. getMinImplantOffset returns
	 * 0 for them.
	 */
	public static boolean isFreelyAdjustable(int type)
	{
		return (type == SLEEVE_GENERIC || type == SLEEVE_UNIVERSAL || type == SLEEVE_UNIVERSAL_WITH_DRILL_KEY);
	}
	
	/**
	 * Returns sleeve height-implant offset step value
	 * @param sort true - sorted values from smallest to largest;
	 */
	private Vector<ValidSleeveStep> getStepValues(boolean sort)
	{
		// Exact duplicates are dropped. Sorted: each value is inserted after all smaller ones,
		// e.g. 2.0, 1.0, 2.0, 1.5 gives [1.0, 1.5, 2.0]. Unsorted: first-seen order.
		Vector	<ValidSleeveStep> steps = new Vector <ValidSleeveStep> ();
		if(null==m_Attributes)
			return steps;
		Iterator<SleeveLibAttr> it = m_Attributes.iterator();
		while(it.hasNext())
		{
			SleeveLibAttr attr = it.next();
			// active attributes of the sleeve step type only
			if (attr == null  || attr.getStatus() != 1 ||
								attr.getAttribType() != 1)
				continue;
			double val = attr.getDoubleValue();
			if (sort)
			{
				int index = 0;
				boolean alreadyExisis = false;
				Iterator<ValidSleeveStep> it2 = steps.iterator();
				while(it2.hasNext())
				{
					ValidSleeveStep offset = it2.next();

					//if not already there
					if (offset.getOffset() == val)
					{
						alreadyExisis = true;
						// Once a duplicate is seen, index no longer matters because nothing is
						// inserted.
						continue;
					}
					if (offset.getOffset() < val)
						index++;
					else
						break;

				}

				if (!alreadyExisis)
					steps.add(index, new ValidSleeveStep(val));
			}
			else
			{
				boolean alreadyExisis = false;
				Iterator<ValidSleeveStep> it2 = steps.iterator();
				while(it2.hasNext())
				{
					ValidSleeveStep offset = it2.next();

					//if not already there
					if (offset.getOffset() == val)
					{
						alreadyExisis = true;
					}
				}							
				
				if (!alreadyExisis)
					steps.add(new ValidSleeveStep(val));
			}
		}
		return steps;
	}
	/**
	 * Returns sleeve handle size values, sorted from smallest to largest
	 */
	private Vector<Double> getDrillKeyHeightValues()
	{
		// Ascending, duplicates kept. Each value goes before the first entry that is not smaller,
		// e.g. 3, 1, 3 gives [1, 3, 3].
		Vector<Double> handles = new Vector<Double>();
		if(null==m_Attributes)
			return handles;
		Iterator<SleeveLibAttr> it = m_Attributes.iterator();
		while(it.hasNext())
		{
			SleeveLibAttr attr = it.next();
			// active attributes of the drill key height type only
			if (attr == null  || attr.getStatus() != 1 ||
								attr.getAttribType() != 2)
				continue;
			double val = attr.getDoubleValue();
			int index = 0;
			Iterator<Double> it2 = handles.iterator();
			while(it2.hasNext())
			{
				double offset = it2.next();

				if (offset < val)
					index++;
				else
					break;

			}
			handles.add(index, val);
		}
		return handles;
	}

	private Vector<Double> getDrillValues()
	{
		// Same ordering rule as the key heights, applied to drill lengths.
		Vector<Double> drills = new Vector<Double>();
		if(null==m_Attributes)
			return drills;
		Iterator<SleeveLibAttr> it = m_Attributes.iterator();
		while(it.hasNext())
		{
			SleeveLibAttr attr = it.next();
			// active attributes of the drill length type only
			if (attr == null  || attr.getStatus() != 1 ||
								attr.getAttribType() != 3)
				continue;
			
			double val = attr.getDoubleValue();
			
			int index = 0;
			Iterator<Double> it2 = drills.iterator();
			while(it2.hasNext())
			{
				double offset = it2.next();

				if (offset < val)
					index++;
				else
					break;

			}
			drills.add(index, val);
		}
		return drills;
	}
	
	/**
	 * 
	 * @param implantHeight in mm
	 */
	public Vector<ValidSleeveStep> getValidOffsets(double implantHeight, boolean print)
	{
		// Steps are sorted here, so for the fixed and step types the result is ascending, and
		// getMinImplantOffset reads element 0 as the smallest.
		Vector<ValidSleeveStep> steps = getStepValues(true);
		Vector<Double> drills = getDrillValues();
		Vector<Double> keyHeights = getDrillKeyHeightValues();
		double sleeveHeight=	m_SleeveLib.getTotalHeight();
		int sleeveType =	m_SleeveLib.getSleeveType();
		boolean bIsUniversallyMapped = isUniversallyMapped();
		return getValidOffsets(steps, drills, keyHeights, sleeveHeight,sleeveType, implantHeight, bIsUniversallyMapped, print);
	}
	
	/**
	 * If implant height is negative, the sleeve is not compatible, so an empty list is returned
	 * @param steps
	 * @param drills
	 * @param keyHeights
	 * @param implantHeight
	 */
	
	public static Vector<ValidSleeveStep> getValidOffsets(Vector<ValidSleeveStep> steps, Vector<Double> drills, Vector<Double> keyHeights, double sleeveHeight, int sleeveType,double implantHeight, 
	boolean bIsUniversallyMapped, boolean print){
		// Always a new vector, empty for a negative implant height. For the fixed types it holds
		// the same ValidSleeveStep objects as steps.
		Vector<ValidSleeveStep> offsets = new Vector<ValidSleeveStep>();
		if (implantHeight < 0)
			return offsets;
		
		print= false;
		if (print) {
			RxLogWriter.LOG.debug("CSleeveLib::getValidOffsets implantHeight: " + implantHeight
					+ " sleeve totalHeight: " + sleeveHeight + "sleeve type: " + sleeveType + " / "
					+ sleeveTypeToString(sleeveType) + ":");
			RxLogWriter.LOG.debug("\ndrill lengths:");
			if (drills != null) {
				Iterator<Double> it = drills.iterator();

				while(it.hasNext())
				{
					double drill = it.next();
					RxLogWriter.LOG.debug(" " + drill);
				}
			}
			else
			{
				RxLogWriter.LOG.debug(" drill is null");
			}
			
			RxLogWriter.LOG.debug("\nsupported offsets:");
			if (steps != null) {
				Iterator<ValidSleeveStep> it = steps.iterator();
	
				while(it.hasNext())
				{
					ValidSleeveStep step = it.next();
					RxLogWriter.LOG.debug(" " + step.getOffset());
				}
			}
			else
			{
				RxLogWriter.LOG.debug(" offsets is null");
			}
	
			RxLogWriter.LOG.debug("\nall drill key heights:");
			if (keyHeights != null) {
				Iterator<Double> it = keyHeights.iterator();
	
				while(it.hasNext())
				{
					double key = it.next();
					RxLogWriter.LOG.debug(" " + key);
				}
			}
			else
			{
				RxLogWriter.LOG.debug(" keyHeights is null");
			}
	
			RxLogWriter.LOG.debug("\n");
		}
		// Every listed step is valid. Drills, key heights and implant height play no part beyond
		// the negative check.
		if(sleeveType == SLEEVE_FIXED_OFFSET || sleeveType == DRILL_KEY_FIXED_OFFSET)
		{
			//got mapped via height, given with every step in sleevelibs
			offsets.addAll(steps);
		}
		else if(sleeveType == SLEEVE_STEP_OFFSET || sleeveType == DRILL_KEY_STEP_OFFSET)
		{
			//the added values h of implant and sleeve length are fixed
			//each drill has a fixed key height
			double objectSum = sleeveHeight + implantHeight;

			Iterator<ValidSleeveStep> it = steps.iterator();

			//for all steps(=offsets of the sleeve) find the drill, if there is a drill with suitable length
			while(it.hasNext())
			{
				ValidSleeveStep step = it.next();
				double limitHeight = objectSum + step.getOffset();
				if (print) {
					RxLogWriter.LOG.debug(" height sum for step " + step.getOffset() + " : " + limitHeight);
				}

				Iterator<Double> it2 = drills.iterator();

				while(it2.hasNext())
				{
					double drill = it2.next();
					if (limitHeight == drill)
					{
						offsets.add(step);
						break;
					}
				}
			}
		}
		else if (sleeveType == SLEEVE_WITH_DRILL_KEY)
		{
			// Every step is paired with every key height, e.g. 2 steps and 3 key heights give 6
			// candidates. A candidate is valid when sleeve + implant + offset + key height equals
			// a drill length exactly.
			double objectSum = sleeveHeight+implantHeight;

			//combine steps with keyHeights
			Vector<ValidSleeveStep>stepPlusKeyHeight = new Vector<>();
			Iterator<ValidSleeveStep> iter = steps.iterator();
			while(iter.hasNext())
			{
				ValidSleeveStep step = iter.next();
				Iterator<Double> iter2 = keyHeights.iterator();
				while(iter2.hasNext())
				{
					double drillKeyHeight = iter2.next();
					stepPlusKeyHeight.add(new ValidSleeveStep(step.getOffset(), drillKeyHeight));
				}
			}

			Iterator<ValidSleeveStep> it = stepPlusKeyHeight.iterator();

			//for all steps(=offsets of the sleeve) find the drill, if there is a drill with suitable length
			while(it.hasNext())
			{
				ValidSleeveStep sh = it.next();
				double limitHeight = objectSum + sh.getOffset()+ sh.getDrillKeyHeight();
				if (print) {
					RxLogWriter.LOG.debug("checking stepPlusKeyHeight step: " + sh.toStringShort() + " height sum for step limitHeight:" + limitHeight);
				}

				Iterator<Double> it2 = drills.iterator();

				while(it2.hasNext())
				{
					double drill = it2.next();
					RxLogWriter.LOG.debug("\tchecking drill: " + drill);
					if (limitHeight == drill)
					{
						if (print) {
							RxLogWriter.LOG.debug("\t\t found suitable drill (limitHeight == drill) : " + drill);
						}
						int index = 0;
						if (offsets.isEmpty() == false) {
							Iterator<ValidSleeveStep> it3 = offsets.iterator();

							// look for the right insertation place in the keyght sorted list of steps
							while (it3.hasNext()) {
								ValidSleeveStep vos = it3.next();

								if (print) {
									RxLogWriter.LOG.debug("\t\t\tchecking index offsets step: " + vos.toStringShort());
								}
								if (vos.getSumOfOffsetAndDrillKeyHeight() >= sh.getSumOfOffsetAndDrillKeyHeight()) {
									if (print) {
										RxLogWriter.LOG.debug("\t\t\t found offsets step index: " + vos.toStringShort() + " index: " + index);
									}
									break;
								}
								index++;
							}
							offsets.add(index, sh);
						}
						else
							offsets.add(sh);

						if (print) {
							RxLogWriter.LOG.debug("\t\t\t added ValidOffset: " + sh.toStringShort() + " index: " + index);
						}

						// The first matching drill is enough, so each candidate is added at most
						// once.
						break;
					}
				}
			}
		}else{ // sleeves that are dependent on the drill and the implant height
			// Types 6, 7, 8 and unknown codes end here. Only universally mapped or freely
			// adjustable sleeves get offsets, and any other type returns an empty vector.
			if(bIsUniversallyMapped || isFreelyAdjustable(sleeveType)){
				double drillKeyHeight = 0.0;
				/**
				 * first check whether its a drill key. Handle implantHeights in general > 0 only
				 */
				if(sleeveType == SLEEVE_UNIVERSAL_WITH_DRILL_KEY){
					// Without drills, and for the other freely adjustable types, the result is a
					// grid from 0.0 up to MAX_IMPLANT_SLEEVE_DIST in UNIVERSAL_SLEEVE_STEP steps
					// with key height 0.0, roughly 120 entries. The step is added repeatedly, so
					// values carry rounding error: ten steps give 0.9999999999999999, not 1.0.
					if(!drills.isEmpty()){
						//get the drill key height for each of the drills.
						for(double drill : drills){
							// Every drill uses the first entry of keyHeights, or 0.0 if there is
							// none.
							if(!keyHeights.isEmpty())
								drillKeyHeight = keyHeights.get(0);
							// Offset left over once implant, sleeve and key are subtracted, e.g.
							// drill 20.0, implant 10.0, sleeve 5.0, key 1.0 gives 4.0, which is
							// kept. A 30.0 drill gives 14.0, which is skipped.
							double offsetval = drill - implantHeight - sleeveHeight - drillKeyHeight;
							RxLogWriter.LOG.debug("\tchecking drill: " + drill +", drillKey:" + drillKeyHeight+", implantHeight: " + implantHeight);
							if(offsetval < MIN_IMPLANT_SLEEVE_DIST||offsetval > MAX_IMPLANT_SLEEVE_DIST){
								RxLogWriter.LOG.debug("\tskipped, offset outside of range: " + offsetval);
								continue;
							}
							ValidSleeveStep sh = new ValidSleeveStep(offsetval, drillKeyHeight);
							double limitHeight = drill;

							if (limitHeight == drill)
							{
								if (print) {
									RxLogWriter.LOG.debug("\t\t found suitable drill (limitHeight == drill) : " + drill);
								}
								int index = 0;
								if(offsets.isEmpty())
									offsets.add(sh);
								else
								{
									Iterator<ValidSleeveStep> it3 = offsets.iterator();

									// walks the whole list, so the new step is appended at the end
									while (it3.hasNext()) {
										ValidSleeveStep vos = it3.next();
										index++;

										if (print) {

											RxLogWriter.LOG.debug("\t\t\tchecking index offsets step: " + vos.toStringShort());
										}
										if (vos.getSumOfOffsetAndDrillKeyHeight() >= sh.getSumOfOffsetAndDrillKeyHeight())
										{
											if (print) {

												RxLogWriter.LOG.debug("\t\t\t found offsets step index: " + vos.toStringShort() + " index: " + index);
											}
										}
									}
									offsets.add(index, sh);
								}

								if (print) {
									RxLogWriter.LOG.debug("\t\t\t added ValidOffset: " + sh.toStringShort() + " index: " + index);
								}
							}
						}
					}
					else{
						//no drills known: offer every offset in the allowed range
						for(double offsetSum = 0.0; offsetSum <= MAX_IMPLANT_SLEEVE_DIST; offsetSum +=UNIVERSAL_SLEEVE_STEP)
							offsets.add(new ValidSleeveStep(offsetSum, drillKeyHeight));
					}
				}else{
					//offer every offset in the allowed range
					for(double offsetSum = 0.0; offsetSum <= MAX_IMPLANT_SLEEVE_DIST; offsetSum +=UNIVERSAL_SLEEVE_STEP)
						offsets.add(new ValidSleeveStep(offsetSum, drillKeyHeight));
				}
			}

		}

		if(print){
			RxLogWriter.LOG.debug("\nRET VALID OFFSETS :");
			Iterator<ValidSleeveStep> it3 = offsets.iterator();
		
			while (it3.hasNext()) {
				ValidSleeveStep vos = it3.next();
				
				double summ = implantHeight + vos.getOffset() + sleeveHeight + vos.getDrillKeyHeight();
				
			    RxLogWriter.LOG.debug(" offset " + vos.getOffset() + " drillKey " + vos.getDrillKeyHeight()+ " implant: " + implantHeight + " + " + sleeveHeight + " = " + summ);
			}
		}
		if(offsets.isEmpty() && print)
			RxLogWriter.LOG.debug("getValidOffsets return empty offsets");
		return offsets;
	}
	
	public LinkedList <SleeveLibAttr> getSleeveAttributes()
	{
		// Only status 1 entries of any type. The list is new but holds the same attribute objects.
		LinkedList <SleeveLibAttr> attributes = new LinkedList <SleeveLibAttr> ();
		if(null==m_Attributes)
			return attributes;
		Iterator<SleeveLibAttr> it = m_Attributes.iterator();
		while(it.hasNext())
		{
			SleeveLibAttr attr = it.next();
			if (attr == null  || attr.getStatus() != 1)
				continue;
			attributes.add(attr);
		}
		return attributes;
	}

	/**
	 * 0 is returned both for freely adjustable sleeves and when no offset is valid, so 0 does not
	 * tell the two apart.
	 */
	public double getMinImplantOffset(double implantHeight)
	{
		if(isFreelyAdjustable())
			return 0;
		else
		{
			Vector<ValidSleeveStep> offsets = getValidOffsets(implantHeight, true);
			if(offsets.isEmpty())
				return 0;
			return offsets.get(0).getOffset();
		}
	}
		
	/**
	 * These accessors dereference m_SleeveLib unchecked.
	 */
	public String getProductLine()
	{
		return m_SleeveLib.getProductLine();
	}
	
	public String getModel()
	{
		return m_SleeveLib.getModel();
	}
	
	public String getManufacturer()
	{
		return m_SleeveLib.getManufacturer();
	}
	
	public Color getColor()
	{
		// Color(int) reads RGB from bits 0–23 and makes the color opaque, ignoring the top byte.
		return new Color(m_SleeveLib.getColor());
	}
	
	public double getTotalHeight()
	{
		return m_SleeveLib.getTotalHeight();
	}
	
	
	public String getSourceFile()
	{
		return m_SleeveLib.getSourceFile();
	}
	
	
	
	public int getExternalId()
	{
		return m_SleeveLib.getExternalID();
	}

	
	/**
	 * Unmatched codes, e.g. 0 or 9, give "Unknown sleeve type".
	 */
	static String sleeveTypeToString(int type)
	{
		switch(type)
		{
		case 1: return "SLEEVE_FIXED_OFFSET";
		case 2: return "DRILL_KEY_FIXED_OFFSET";
		case 3: return "SLEEVE_STEP_OFFSET";
		case 4: return "DRILL_KEY_STEP_OFFSET";
		case 5: return "SLEEVE_WITH_DRILL_KEY";
		case 6: return "SLEEVE_GENERIC";
		case 7: return "SLEEVE_UNIVERSAL";
		case 8: return "SLEEVE_UNIVERSAL_WITH_DRILL_KEY";
		}
		return "Unknown sleeve type";
	}
	public String toStringShort()
	{
		String str = new String();
		str = String.format("SleeveLib: STATUS: %d LibID: %d, ExtID: %d, Model: %s, TotalHeight: %.2f, OuterDiam: %.2f, SleeveHeight: %.2f, InnerDiam: %.2f", 
						m_SleeveLib.getStatus(),
						m_SleeveLib.getSleeveLibID(),
						m_SleeveLib.getExternalID(),
						m_SleeveLib.getModel(),
						m_SleeveLib.getTotalHeight(),
						m_SleeveLib.getOuterDiam(),
						m_SleeveLib.getSleeveHeight(),
						m_SleeveLib.getInnerDiam());
						
		return str;
	}
	
	public static String toStringShort(SleeveLibAttr attr)
	{
		if(null==attr)
			return "SleeveLibAttr is null";
		String str = String.format("SleeveLibAttr: ID:%d, Type:%d, ExtId:%d, Int:%d, s:%s, %f", 
								attr.getAttribID(),
								attr.getAttribType(),
								attr.getSleeveLibExternalID(),
								attr.getIntValue(),
								attr.getStringValue(),
								attr.getDoubleValue());
						
		return str;
	}
	
	public String toStringAttributes()
	{
		return toStringAttributes(m_Attributes);
	}
	
	/**
	 * Lists only status 1 or 2 entries. A null entry adds its note without a newline. The decimal
	 * separator follows the default locale.
	 */
	public static String toStringAttributes(LinkedList <SleeveLibAttr> attribs)
	{
		String str = new String();
		StringBuilder sb = new StringBuilder();
		
		if(null==attribs)
			return "SleeveLibAttr is null";
	

		Iterator<SleeveLibAttr> it = attribs.iterator();
		while (it.hasNext())
		{
			SleeveLibAttr att = it.next();
			if(null==att){
				sb.append("SleeveLibAttr is null");
				continue;
			}

			if(att.getStatus() != 1 && att.getStatus() != 2)
				continue;

			String strVal = att.getStringValue() == null?"":att.getStringValue();
			
			str = String.format("\t\tSleeveLibAttr: STATUS:%d, ID:%d, ExtId:%d, Type:%d, Int:%d, Str:%s, Double:%.2f \n",
								att.getStatus(),
								att.getAttribID(),
								att.getSleeveLibExternalID(),
								att.getAttribType(),
								att.getIntValue(),
								strVal,
								att.getDoubleValue());
			sb.append(str);
		}

		return sb.toString();
	}
	

	
	   /**
	    * A null argument gives a default SleeveAttr. Ids are not copied, only type, values and
	    * status.
	    */
	   public static SleeveAttr convertAttrib(SleeveLibAttr sleeveLibAttrib)
		{
			SleeveAttr att = new SleeveAttr();
			if(null != sleeveLibAttrib)
			{
				att.setAttribType(sleeveLibAttrib.getAttribType());
				att.setDoubleValue(sleeveLibAttrib.getDoubleValue());
				att.setIntValue(sleeveLibAttrib.getIntValue());
				att.setStatus(sleeveLibAttrib.getStatus());
				att.setStringValue(sleeveLibAttrib.getStringValue());
			}		
			return att;
		}

	
	/**
	 * Returns the name after the "AT_" prefix of the first declared field whose int value equals
	 * type, e.g. AT_X gives "X", or "?" if none matches. Instance, non-int or inaccessible fields
	 * throw in getInt and are skipped. Declared-field order is unspecified, so equal values pick
	 * an arbitrary name.
	 */
	public static String getAttrNameFromTypeInt(int type)
	{
		Field[] fields = SleeveLibAttributeTypes.class.getDeclaredFields();  
		  for(Field f: fields)
		    {
		        try
		        {           
		            String name = f.getName();
		            if( !name.startsWith("AT_"))
		                continue;
		          
		            int val = f.getInt(null);
		            if( val != type)
		                continue;
		          
		            return name.substring(3,name.length());        
		        }
		        catch(Exception e)
		        {
		            //NOP
		        }
		    }
		return "?";
	}
	

	public LinkedList<SleeveLibAttr> getAttributesByType(int attribType)
	{
		LinkedList<SleeveLibAttr> list = new LinkedList<>();
		if(null != m_Attributes)
		{
			Iterator<SleeveLibAttr> it = m_Attributes.iterator();
			while(it.hasNext())
			{
				SleeveLibAttr attr = it.next();
				// Accepts status 1 or 2, while the step, drill and key height readers use status 1
				// only.
				if (attr == null || (attr.getAttribType() != attribType) ||
					(attr.getStatus() != 1 && attr.getStatus() != 2))
					continue;
				list.add(attr);
				
			}
		}
		return list;
	}

}
