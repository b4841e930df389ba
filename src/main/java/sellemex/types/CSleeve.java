/*
 * Extends the generated sleeve record with a list of typed SleeveAttr entries that sits beside the
 * scalar fields. Flange diameter, flange height, cut width, drill key height and implant offset
 * are mirrored into attributes of type 11, 12, 31, 2 and 1. Each setter writes the field and then
 * the first active attribute of that type, creating one if there is none. Each of the first four
 * getters falls back to that attribute when the field is zero. Type 1, 2 and 3 attributes with
 * status 1 are collected into sorted lists, which getValidOffsets hands to
 * CSleeveLib.getValidOffsets for filtering against an implant length.
 */
package sellemex.types;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.Vector;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ValidSleeveStep;
import sellemex.typesg.Sleeve;
import sellemex.typesg.SleeveAttr;
import sellemex.typesg.SleeveLib;
import sellemex.typesg.SleeveLibAttr;

public class CSleeve extends Sleeve 
{
	private static final long serialVersionUID = 7099332472875354448L;
	
	/**
	 * Kept out of JSON output. Every attribute read and write below goes through this list, and
	 * the setAttributes methods clear it in place rather than replacing it.
	 */
	@JsonIgnore
	private LinkedList <SleeveAttr> m_Attributes = new LinkedList <SleeveAttr>();  

	public CSleeve()
	{
		super();
	}

	/**
	 * Copies fields first and attributes second. The overridden setters that setData calls add or
	 * update attributes, and setAttributes then clears those and installs the source's list. Each
	 * element goes through the SleeveAttr copy constructor. A null argument leaves a default
	 * instance.
	 */
	public CSleeve (CSleeve sleeve)
	{
		super();
		if (sleeve!=null)
		{
			this.setData(sleeve);
			this.setAttributes(sleeve.getAttributes());
		}
	}
	
	/**
	 * Copies the fields a library entry carries. The implant and sleeve IDs, comment, rotation,
	 * visibility, drill heights and implant offset are left as they were. The external ID is set
	 * before the flange and cut setters run, so any attribute those setters create is linked to
	 * the copied ID.
	 */
	public void setData(SleeveLib sleeve)
	{
		setModel(sleeve.getModel());
		setProductLine(sleeve.getProductLine());
		setManufacturer(sleeve.getManufacturer());
		setPlatformDiam(sleeve.getPlatformDiam());
		setSleeveType(sleeve.getSleeveType());

		setColor(sleeve.getColor());
		setTotalHeight(sleeve.getTotalHeight());
		setOuterDiam(sleeve.getOuterDiam());
		setSleeveHeight(sleeve.getSleeveHeight());
		setInnerDiam(sleeve.getInnerDiam());
		setExternalID(sleeve.getExternalID());
		setSourceFile(sleeve.getSourceFile());
		setHistoryID(sleeve.getHistoryID());
		setStatus(sleeve.getStatus());
		setUpdatedBy(sleeve.getUpdatedBy());
		setUpdatedDate(sleeve.getUpdatedDate());
		setUpdatedTime(sleeve.getUpdatedTime());
		setFlangeDiam(sleeve.getFlangeDiam());
		setFlangeHeight(sleeve.getFlangeHeight());
		setCutWidth(sleeve.getCutWidth());
	}
	
	/**
	 * Copies every listed field, again setting the external ID before the mirrored setters so that
	 * the attributes they create carry it. Because the overridden setters run, this also adds or
	 * updates attributes of type 11, 12, 31, 2 and 1.
	 */
	@JsonIgnore
	public void setData(Sleeve sleeve)
	{
		setModel(sleeve.getModel());
		setProductLine(sleeve.getProductLine());
		setManufacturer(sleeve.getManufacturer());
		setPlatformDiam(sleeve.getPlatformDiam());
		setSleeveType(sleeve.getSleeveType());

		setColor(sleeve.getColor());
		setTotalHeight(sleeve.getTotalHeight());
		setOuterDiam(sleeve.getOuterDiam());
		setSleeveHeight(sleeve.getSleeveHeight());
		setInnerDiam(sleeve.getInnerDiam());
		setExternalID(sleeve.getExternalID());
		setSourceFile(sleeve.getSourceFile());
		setCommentText(sleeve.getCommentText());
		setHistoryID(sleeve.getHistoryID());
		setImplantID(sleeve.getImplantID());
		setRotation(sleeve.getRotation());
		setSleeveID(sleeve.getSleeveID());
		setStatus(sleeve.getStatus());
		setUpdatedBy(sleeve.getUpdatedBy());
		setUpdatedDate(sleeve.getUpdatedDate());
		setUpdatedTime(sleeve.getUpdatedTime());
		setVisibility(sleeve.getVisibility());
		setFlangeDiam(sleeve.getFlangeDiam());
		setFlangeHeight(sleeve.getFlangeHeight());
		setCutWidth(sleeve.getCutWidth());
		setDrillKeyHeight(sleeve.getDrillKeyHeight());
		setDrillHeight(sleeve.getDrillHeight());
		setImplantOffset(sleeve.getImplantOffset());
	}
	
	/**
	 * Zero means unset here. If the field is 0 and an active type 11 attribute holds 4.5, the
	 * method returns 4.5 and stores it in the field, so later calls skip the search. With no such
	 * attribute it returns 0.
	 */
	@Override
	public double getFlangeDiam ()
	{
		double val = super.getFlangeDiam();
		if (val==0)	
		{
			SleeveAttr attr = getFirstAttributeByType(11);
			if (attr != null)
			{
				val = attr.getDoubleValue();
				super.setFlangeDiam (val);
			}
		}
		return val;
	}
	
	/**
	 * Keeps the field and the type 11 attribute in step. A newly created attribute gets int value
	 * 1 and the current external ID, so the external ID should be set before this call.
	 */
	@Override
	public void setFlangeDiam (double val)	
	{
		super.setFlangeDiam (val);
		SleeveAttr attr = getFirstAttributeByType(11);
		if (attr != null)
		{
			attr.setDoubleValue(val);
		}
		else
		{
			attr = new SleeveAttr();
			attr.setAttribType(11);
			attr.setDoubleValue (val);
			attr.setIntValue(1);
			attr.setSleeveLibExternalID(getExternalID());
			m_Attributes.add(attr);
		}
	}

	/**
	 * Same fallback as the flange diameter getter, using attribute type 12.
	 */
	@Override
	public double getFlangeHeight ()
	{
		double val = super.getFlangeHeight();
		if (val==0)	
		{
			SleeveAttr attr = getFirstAttributeByType(12);
			if (attr != null)
			{
				val = attr.getDoubleValue();
				super.setFlangeHeight (val);
			}
		}
		return val;
	}
	
	/**
	 * Same mirroring as setFlangeDiam, into attribute type 12.
	 */
	@Override
	public void setFlangeHeight (double val)	
	{
		super.setFlangeHeight (val);
		SleeveAttr attr = getFirstAttributeByType(12);
		if (attr != null)
		{
			attr.setDoubleValue(val);
		}
		else
		{
			attr = new SleeveAttr();
			attr.setAttribType(12);
			attr.setDoubleValue (val);
			attr.setIntValue(1);
			attr.setSleeveLibExternalID(getExternalID());
			m_Attributes.add(attr);
		}
	}
	
	/**
	 * Same fallback, using attribute type 31.
	 */
	@Override
	public double getCutWidth ()
	{
		double val = super.getCutWidth();
		if (val==0)	
		{
			SleeveAttr attr = getFirstAttributeByType(31);
			if (attr != null)
			{
				val = attr.getDoubleValue();
				super.setCutWidth (val);
			}
		}
		return val;
	}
	
	/**
	 * Same mirroring, into attribute type 31.
	 */
	@Override
	public void setCutWidth (double val)	
	{
		super.setCutWidth (val);
		SleeveAttr attr = getFirstAttributeByType(31);
		if (attr != null)
		{
			attr.setDoubleValue(val);
		}
		else
		{
			attr = new SleeveAttr();
			attr.setAttribType(31);
			attr.setDoubleValue (val);
			attr.setIntValue(1);
			attr.setSleeveLibExternalID(getExternalID());
			m_Attributes.add(attr);
		}
	}

	/**
	 * Same fallback, using attribute type 2, the type that getDrillKeyHeightValues also reads.
	 */
	@Override
	public double getDrillKeyHeight ()
	{
		double val = super.getDrillKeyHeight();
		if (val==0)	
		{
			SleeveAttr attr = getFirstAttributeByType(2);
			if (attr != null)
			{
				val = attr.getDoubleValue();
				super.setDrillKeyHeight (val);
			}
		}
		return val;
	}
	
	/**
	 * Same mirroring, into attribute type 2. This overwrites the first active key-height option
	 * instead of adding a new one.
	 */
	@Override
	public void setDrillKeyHeight (double val)	
	{
		super.setDrillKeyHeight(val);
		SleeveAttr attr = getFirstAttributeByType(2);
		if (attr != null)
		{
			attr.setDoubleValue(val);
		}
		else
		{
			attr = new SleeveAttr();
			attr.setAttribType(2);
			attr.setDoubleValue (val);
			attr.setIntValue(1);
			attr.setSleeveLibExternalID(getExternalID());
			m_Attributes.add(attr);
		}
	}

	/**
	 * Replaces the contents of the existing list, so callers holding the reference from
	 * getAttributes see the change. Each converted attribute has its external ID overwritten with
	 * getSleeveID(). Null entries are skipped.
	 */
	public void setAttributesFromLibrary (LinkedList <SleeveLibAttr> attributes)
	{
		if (m_Attributes!=null)	m_Attributes.clear();
		else 	m_Attributes = new LinkedList <SleeveAttr>();
		if (attributes!=null)
		{
			for (SleeveLibAttr libAttr : attributes)
			{
				if (libAttr!=null)
				{
					SleeveAttr attr = CSleeve.convertAttrib(libAttr);
					attr.setSleeveLibExternalID(getSleeveID());
					m_Attributes.add(attr);
				}
			}
		}
	}

	public void setAttributes(LinkedList <SleeveAttr>  attributes)
	{
		if (m_Attributes!=null)	m_Attributes.clear();
		else 	m_Attributes = new LinkedList <SleeveAttr>();
		if (attributes!=null)
		{
			for (SleeveAttr libAttr : attributes)
			{
				if (libAttr!=null)
				{
					SleeveAttr attr = new SleeveAttr(libAttr);
					m_Attributes.add(attr);
				}
			}
		}
	}
	
	/**
	 * Returns the live list, not a copy, so edits by the caller change this sleeve.
	 */
	@JsonIgnore
	public LinkedList <SleeveAttr> getAttributes()
	{
		return m_Attributes;
	}
	
	/**
	 * Status 1 or 2 counts as active in this lookup. The result is always a new list, empty when
	 * nothing matches.
	 */
	public LinkedList <SleeveAttr> getAttributesByType (int attribType)
	{
		LinkedList <SleeveAttr> list = new LinkedList <SleeveAttr>();
		if (m_Attributes!=null)
		{
			for (SleeveAttr attr : m_Attributes)
			{
				if (attr==null) continue;
				if (attr.getAttribType() == attribType && (attr.getStatus() == 1 || attr.getStatus() == 2) ) 
					list.add(attr);
			}
		}
		return list;
	}
	
	/**
	 * Returns the first active match in list order, or null.
	 */
	public SleeveAttr getFirstAttributeByType (int attribType)
	{
		SleeveAttr attribute = null;
		if (m_Attributes!=null)
		{
			for (SleeveAttr attr : m_Attributes)
			{
				if (attr==null) continue;
				if (attr.getAttribType() == attribType && (attr.getStatus() == 1 || attr.getStatus() == 2)) 
					return attr;
			}
		}
		return attribute;
	}

	/**
	 * The getters called here can write cached attribute values into the fields as a side effect.
	 * Platform diameter is formatted with %s.
	 */
	public String toStringShort()
	{
		String text = new String();
		text =String.format("Sleeve: STATUS: %d LibID: %d, ExtID: %d, ImplID: %d, Model: %s, Manuf: %s, TotalHeight: %.2f, OuterDiam: %.2f, SleeveHeight: %.2f, PlatformDiam: %s, InnerDiam: %.2f, ImplOffset: %.2f, CutWidth: %.2f,  FlangeDiam: %.2f, FlangeHeight: %.2f, DrillKeyHeight: %.2f,  DrillHeight: %.2f,   "
				, getStatus(), getSleeveID(), getExternalID(), getImplantID(), getModel(), getManufacturer(), getTotalHeight(),  getOuterDiam(), getSleeveHeight(), getPlatformDiam(), getInnerDiam(), getImplantOffset(), getCutWidth(),  getFlangeDiam(), getFlangeHeight(), getDrillKeyHeight(), getDrillHeight());
		return text;
	}


	/**
	 * Inactive attributes are left out. A null entry appends a marker with no line break.
	 */
	public String toStringAttributes()
	{
		String text = new String();
		StringBuilder sb = new StringBuilder();

		if (m_Attributes==null) return "SleeveAttr is null";
		for (SleeveAttr att : m_Attributes)
		{
			if (att == null) { sb.append("SleeveAttr is null"); continue; }
			if (att.getStatus() != 1 && att.getStatus() != 2) continue;
			String strVal = (att.getStringValue()==null)?"":att.getStringValue();
			text =String.format("\t\tSleeveAttr: STATUS:%d, ID:%d, ExtId:%d, Type:%d, Int:%d, Str:%s, Double:%.2f \n"
					, att.getStatus(), att.getAttribID(), att.getSleeveLibExternalID(), att.getAttribType(), att.getIntValue(), strVal,  att.getDoubleValue());
			sb.append(text);
		}
		return sb.toString();
	}

	/**
	 * Compares the base fields first, then the attributes pairwise by position, so the same
	 * attributes in a different order are not equal. Pairs where either side is null are skipped.
	 */
	public boolean isEqual(CSleeve sleeve) 
	{
		if (sleeve==null) return false;
		boolean eq = super.isEqual(sleeve);
		if (!eq)
			return eq;
		LinkedList<SleeveAttr> otherAttrib = sleeve.getAttributes();
		if (m_Attributes == null && otherAttrib!= null || m_Attributes != null  && otherAttrib== null)
			return false;
		if (m_Attributes.size() != otherAttrib.size())
			return false;
		
		for (int i=0; i<m_Attributes.size(); i++)
		{
			SleeveAttr att = m_Attributes.get(i);
			SleeveAttr attOther = otherAttrib.get(i);
			if (att!=null && attOther!=null)
			{
				boolean atteq = att.isEqual(attOther);
				if (!atteq)
				{
					RxLogWriter.LOG.debug("isEqual: SleeveAttr diff: "+att.toString()+ " other: "+attOther.toString());
					return false;
				}
			}
		}
		
		return true;
	}


	/**
	 * A null input yields a blank SleeveAttr. Only type, the three values and the external ID are
	 * copied.
	 */
	public static SleeveAttr convertAttrib (SleeveLibAttr sleeveLibAttr)
	{
		SleeveAttr att = new SleeveAttr();
		if (sleeveLibAttr!=null)
		{
			att.setAttribType(sleeveLibAttr.getAttribType());
			att.setDoubleValue(sleeveLibAttr.getDoubleValue());
			att.setIntValue(sleeveLibAttr.getIntValue());
			att.setStringValue(sleeveLibAttr.getStringValue());
			att.setSleeveLibExternalID(sleeveLibAttr.getSleeveLibExternalID());
		}
		return att;
	}

	/**
	 * Matches on type and external ID and ignores status. Returns the first match, or null when
	 * either the list or the argument is null.
	 */
	public SleeveAttr getAttributeMatched(SleeveAttr sleeveAttr) 
	{
		SleeveAttr attFound = null;
		if (m_Attributes==null)
			return null;
		for (SleeveAttr attribute : m_Attributes)
		{
			if (attribute!=null && sleeveAttr!=null)
			{
				if (attribute.getAttribType()==sleeveAttr.getAttribType() && attribute.getSleeveLibExternalID()==sleeveAttr.getSleeveLibExternalID())
				{
					attFound = attribute;
					break;
				}
			}
		}
		return attFound;
	}
	
	/**
	 * The argument must not be null, since its getters are called directly.
	 */
	public static String toStringShort(SleeveAttr attr) 
	{
		String text = String.format("SleeveAttr: ID:%d, Type:%d, ExtId:%d, Int:%d, s:%s, %f", attr.getAttribID(), attr.getAttribType(), attr.getSleeveLibExternalID(),  attr.getIntValue(), attr.getStringValue(), attr.getDoubleValue());
		return text;
	}

	/**
	 * Status 2 counts here. getStepValues takes status 1 only, so a sleeve whose type 1 attributes
	 * all have status 2 returns true here but yields an empty step list.
	 */
	public boolean hasOffsetOptions() 
	{
		LinkedList <SleeveAttr> list = getAttributesByType(1);
		if (list.isEmpty())
			return false;
		else
			return true;
			
	}

	
	/**
	 * Collects unique type 1 values with status 1. With sort, each value is inserted before the
	 * first larger entry. For the inputs 2.0, 1.0, 2.0, the steps are first [2.0], then [1.0,
	 * 2.0], and the second 2.0 is found equal and dropped. Without sort, unique values keep their
	 * list order.
	 */
	public Vector <ValidSleeveStep> getStepValues(boolean sort) 
	{
		Vector <ValidSleeveStep> steps = new Vector <ValidSleeveStep>();
		if (m_Attributes==null)
			return steps;
		for (SleeveAttr attr : m_Attributes)
		{
			if (attr == null)
				continue;
			if (attr.getStatus() == 1 && attr.getAttribType() == 1 )
			{
				double val = attr.getDoubleValue();
				if (sort)
				{
					int index=0;
					boolean alreadyExisis= false;
					for (ValidSleeveStep offset : steps)
					{
						if (offset.getOffset()==val)
						{
							alreadyExisis = true;
							continue;
						}
						else if (offset.getOffset()<val)
							index++;	
						else
							break;
					}
					if (!alreadyExisis)
						steps.add(index, new ValidSleeveStep(val));
				}
				else
				{
					boolean alreadyExisis= false;
					for (ValidSleeveStep offset : steps)
					{
						if (offset.getOffset()==val)
						{
							alreadyExisis = true;
						}
					}
					if (!alreadyExisis)
						steps.add(new ValidSleeveStep(val));
				}
			}
		}
		return steps;
	}

	/**
	 * Sorted ascending by insertion. Duplicates are kept: the inputs 3, 1, 3 give [1, 3, 3].
	 */
	private Vector<Double> getDrillKeyHeightValues() 
	{
		Vector<Double> handles = new Vector <Double>();
		if (m_Attributes==null)
			return handles;
		for (SleeveAttr attr : m_Attributes)
		{
			if (attr == null)
				continue;
			if (attr.getStatus() == 1 && attr.getAttribType() == 2 )
			{
				double val = attr.getDoubleValue();
				int index=0;
				for (double offset : handles)
				{
					if (offset<val)
						index++;	
					else
						break;
				}
				handles.add(index, val);
			}
		}
		return handles;
	}

	/**
	 * Same insertion sort as the key heights, over type 3 attributes with status 1.
	 */
	private Vector<Double> getDrillValues() 
	{
		Vector<Double> drills = new Vector<Double>();
		if (m_Attributes==null)
			return drills;
		for (SleeveAttr attr : m_Attributes)
		{
			if (attr == null)
				continue;
			if (attr.getStatus() == 1 && attr.getAttribType() == 3)
			{
				double val = attr.getDoubleValue();
				int index=0;
				for (double offset : drills)
				{
					if (offset<val)
						index++;	
					else
						break;
				}
				drills.add(index, val);
			}
		}
		return drills;
	}

	/**
	 * True only for the three sleeve type constants listed from CSleeveLib.
	 */
	public boolean isFreelyAdjustable() 
	{
		if (getSleeveType() == CSleeveLib.SLEEVE_GENERIC || getSleeveType() == CSleeveLib.SLEEVE_UNIVERSAL || getSleeveType() == CSleeveLib.SLEEVE_UNIVERSAL_WITH_DRILL_KEY)
			return true;
		else
			return false;
	}


	/**
	 * Produces one line per step with its offset, drill key height and their sum.
	 */
	public String dumpOffsets(Vector<ValidSleeveStep> steps)
	{
		String result = "";
		for (ValidSleeveStep step : steps)
		{
			result += String.format("\n\t step.offset "+step.getOffset()+ " step.drillKey "+step.getDrillKeyHeight()+" summ: "+step.getSumOfOffsetAndDrillKeyHeight());
		}
		return result;
	}
	
	/**
	 * Dumps the sorted step values without any implant-length filtering.
	 */
	public String dumpOffsets()
	{
		Vector<ValidSleeveStep> steps = getStepValues(true);
		return dumpOffsets(steps);
	}
	
	public String dumpValidOffsets(double implantLength)
	{
		String header = "dumpValidOffsets for implantLength: "+implantLength;
		Vector<ValidSleeveStep> validOffsets = getValidOffsets(implantLength,true);
		String result = header+dumpOffsets(validOffsets);
		return result;
	}
	
	/**
	 * Passes the sorted unique steps, the ascending drill and key-height lists, the total height
	 * as the sleeve height, and the type. The last two arguments are fixed at false and true, and
	 * the print parameter is not forwarded.
	 */
	public Vector<ValidSleeveStep> getValidOffsets(double implantLength, boolean print) 
	{
		Vector<ValidSleeveStep> steps = getStepValues(true);
		Vector<Double> drills = getDrillValues();
		Vector<Double> keyHeights = getDrillKeyHeightValues();
		double sleeveHeight = getTotalHeight();
		int sleeveType = getSleeveType();

		Vector <ValidSleeveStep> validOffsets = CSleeveLib.getValidOffsets(steps, drills, keyHeights, sleeveHeight, sleeveType, implantLength,false,true);
		return validOffsets;
	}

	/**
	 * Type 1 is also the step-option type. Setting the implant offset therefore overwrites the
	 * first active option value, or adds a new option with int value 1 when there is none.
	 */
	@Override
	public void setImplantOffset (double dImplantOffset)	
	{
		super.setImplantOffset(dImplantOffset);
		SleeveAttr attr = getFirstAttributeByType(1);
		if (attr != null)
		{
			attr.setDoubleValue(dImplantOffset);
		}
		else
		{
			attr = new SleeveAttr();
			attr.setAttribType(1);
			attr.setDoubleValue (dImplantOffset);
			attr.setIntValue(1);
			attr.setSleeveLibExternalID(getExternalID());
			m_Attributes.add(attr);
		}
	}


}
