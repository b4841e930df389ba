package sytavio.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import sytavio.enums.ActionType;
import sytavio.enums.AreaType;
import sytavio.enums.MaskType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.ADentalNote;
import sytavio.notes.AreaSet;

/**
 * One tooth of the mouth model: its site, whether it is the primary or the permanent tooth of
 * that site, and the oral status charted for it by the dental notes replayed into the model
 * (missing, impacted, implant, crown, fillings and caries per crown surface, root filling...),
 * the treatments planned for it, the notes that touched it, and its periodontal chart.
 */
public class Tooth implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final ToothSiteType m_Site;
	private final boolean m_Primary;

	private boolean m_Missing;
	private boolean m_Impacted;
	private boolean m_Erupting;
	private boolean m_Implant;
	private boolean m_RootTip;
	private boolean m_Pontic;
	private boolean m_Abutment;
	private boolean m_Denture;
	private boolean m_PostAndCore;
	private boolean m_RetentionPins;
	private boolean m_Apical;
	private boolean m_FissureSealing;
	private ActionType m_Crown;
	private ActionType m_RootFilling;
	private ActionType m_Fracture;
	/**
	 * This is a bit mask of AreaType.intValue values, and hasCaries tests one bit.
	 */
	private int m_CariesAreas;
	/**
	 * There is one filling per area, so a later filling on the same area replaces the earlier one.
	 */
	private Map<AreaType, ActionType> m_Fillings = new LinkedHashMap<AreaType, ActionType>();
	private Set<ActionType> m_Conditions = new LinkedHashSet<ActionType>();
	private LinkedList<ADentalNote> m_Notes = new LinkedList<ADentalNote>();
	private LinkedList<ADentalNote> m_Planned = new LinkedList<ADentalNote>();
	private Perio m_Perio = new Perio();

	/**
	 * @param site the tooth site
	 * @param primary true for the primary tooth of the site
	 */
	public Tooth(ToothSiteType site, boolean primary)
	{
		m_Site = site;
		m_Primary = primary;
	}

	public ToothSiteType getSite()
	{
		return m_Site;
	}

	public boolean isPrimary()
	{
		return m_Primary;
	}

	/**
	 * @return the two-digit FDI number (51..85 for a primary tooth)
	 */
	public int getFDI()
	{
		int fdi = m_Site.toFDIInt();
		// A primary tooth's number is the permanent one plus 40, so site 11 gives 51 and site 45
		// gives 85.
		return m_Primary ? fdi + 40 : fdi;
	}

	public boolean isMissing()
	{
		return m_Missing;
	}

	/**
	 * @return whether the tooth can be charted for perio: it is there, or an implant stands in
	 *         its place
	 */
	public boolean hasPerio()
	{
		// IMPLANT also sets m_Missing, so the implant is checked separately to keep the site
		// chartable.
		return !m_Missing || m_Implant;
	}

	public Perio getPerio()
	{
		return m_Perio;
	}

	/**
	 * Starts an empty periodontal chart of the same registration order.
	 */
	public void clearPerio()
	{
		// This makes a new chart object instead of emptying the old one, so whoever still holds
		// the old Perio keeps its values. Carrying the order over lets
		// Mouth.clearPerioMeasurements still match the tooth by type.
		Perio p = new Perio();
		p.MeasurementType(m_Perio.getMeasurementType());
		m_Perio = p;
	}

	public boolean isImpacted()
	{
		return m_Impacted;
	}

	public boolean isErupting()
	{
		return m_Erupting;
	}

	public boolean isImplant()
	{
		return m_Implant;
	}

	public boolean isRootTip()
	{
		return m_RootTip;
	}

	public boolean isPontic()
	{
		return m_Pontic;
	}

	public boolean isAbutment()
	{
		return m_Abutment;
	}

	public boolean hasDenture()
	{
		return m_Denture;
	}

	public boolean hasPostAndCore()
	{
		return m_PostAndCore;
	}

	public boolean hasApicalLesion()
	{
		return m_Apical;
	}

	public boolean hasFissureSealing()
	{
		return m_FissureSealing;
	}

	/**
	 * @return the crown (or abutment crown) type, null without a crown
	 */
	public ActionType getCrown()
	{
		return m_Crown;
	}

	/**
	 * @return the root filling type, null without one
	 */
	public ActionType getRootFilling()
	{
		return m_RootFilling;
	}

	/**
	 * @return the kind of fracture, null without one
	 */
	public ActionType getFracture()
	{
		return m_Fracture;
	}

	/**
	 * @return whether the crown surface has caries
	 */
	public boolean hasCaries(AreaType area)
	{
		return (m_CariesAreas & area.intValue()) != 0;
	}

	/**
	 * @return the filling on the area, null without one
	 */
	public ActionType getFilling(AreaType area)
	{
		return m_Fillings.get(area);
	}

	/**
	 * @return the other conditions charted (abrasion, sensitivity, pulpitis, drift...)
	 */
	public Set<ActionType> getConditions()
	{
		return m_Conditions;
	}

	/**
	 * @return the notes that were applied to this tooth, oldest first
	 */
	public LinkedList<ADentalNote> getNotes()
	{
		return m_Notes;
	}

	/**
	 * @return the notes of treatment plans that name this tooth
	 */
	public LinkedList<ADentalNote> getPlannedNotes()
	{
		return m_Planned;
	}

	/**
	 * @return whether a treatment plan holds treatments for the tooth
	 */
	public boolean hasPlannedTreatment()
	{
		return !m_Planned.isEmpty();
	}

	/**
	 * Back to a sound tooth with no notes (the perio chart is kept: the perio notes are applied
	 * by the model separately).
	 */
	public void reset()
	{
		m_Missing = false;
		m_Impacted = false;
		m_Erupting = false;
		m_Implant = false;
		m_RootTip = false;
		m_Pontic = false;
		m_Abutment = false;
		m_Denture = false;
		m_PostAndCore = false;
		m_RetentionPins = false;
		m_Apical = false;
		m_FissureSealing = false;
		m_Crown = null;
		m_RootFilling = null;
		m_Fracture = null;
		m_CariesAreas = 0;
		m_Fillings.clear();
		m_Conditions.clear();
	}

	/**
	 * Forgets the notes, the plan and the oral status.
	 */
	public void clear()
	{
		reset();
		m_Notes.clear();
		m_Planned.clear();
	}

	/**
	 * Records a planned treatment for the tooth; the oral status is unchanged until it is done.
	 */
	public void addPlanned(ADentalNote note)
	{
		m_Planned.add(note);
	}

	/**
	 * Applies the action of a note to the oral status of the tooth.
	 *
	 * @param note the note (kept in the tooth's note list), or null
	 * @param action what the note charts
	 * @param areas the areas of the tooth the note names (crown surfaces etc.), or null
	 */
	public void apply(ADentalNote note, ActionType action, AreaSet areas)
	{
		// The note is stored before the action runs, so a RESET_TEETH note stays in the list after
		// reset clears the status.
		if (note != null)
			m_Notes.add(note);
		if (action == null)
			return;
		// Fillings take crown surfaces only. Caries also takes root surfaces, so ROOT_CARIES can
		// chart a root surface.
		int crownAreas = areas == null ? 0 : areas.asInt() & MaskType.CROWN_MASK.intValue();
		// Caries named without areas falls back to the occlusal surface below. Excavation without
		// areas removes nothing, since its mask is 0.
		int cariesAreas = areas == null ? 0
				: areas.asInt() & (MaskType.CROWN_MASK.intValue() | MaskType.ROOT_SURFACE_MASK.intValue());
		// Each action takes the first branch it matches. An action with no branch of its own,
		// other than NONE, TEXTUAL_NOTE and PERIO_MEASUREMENT, falls to the last one and is added
		// to the conditions. Conditions are cleared only by reset.
		if (action == ActionType.RESET_TEETH)
			reset();
		else if (action == ActionType.MISSING)
			{
			m_Missing = true;
			m_Impacted = false;
			m_Erupting = false;
			}
		else if (action == ActionType.EXISTS_PERMANENT || action == ActionType.EXISTS_PRIMARY)
			{
			m_Missing = false;
			m_Erupting = false;
			}
		else if (action == ActionType.ERUPTING_PRIMARY)
			{
			m_Missing = false;
			m_Erupting = true;
			}
		else if (action == ActionType.IMPACTED)
			{
			m_Missing = false;
			m_Impacted = true;
			}
		else if (action == ActionType.EXPOSURE_OF_UNERUPTED_TOOTH)
			m_Impacted = false;
		else if (action == ActionType.IMPLANT)
			{
			// An implant marks the tooth missing while hasPerio still holds, and it replaces a
			// pontic at the site.
			m_Missing = true;
			m_Implant = true;
			m_Pontic = false;
			}
		else if (action == ActionType.ROOT_TIP)
			m_RootTip = true;
		else if (action == ActionType.CARIES || action == ActionType.CARIES_INCIPIENT_1
				|| action == ActionType.CARIES_INCIPIENT_2 || action == ActionType.CARIES_SICCA
				|| action == ActionType.RECURRING || action == ActionType.ROOT_CARIES)
			m_CariesAreas |= cariesAreas != 0 ? cariesAreas : AreaType.CROWN_OCCLUSAL.intValue();
		else if (action == ActionType.CARIES_EXCAVATION)
			m_CariesAreas &= ~cariesAreas;
		else if (action == ActionType.ALL_CARIES_EXCAVATION)
			m_CariesAreas = 0;
		else if (isFilling(action))
			{
			// A filling without areas goes on the occlusal surface, and the filled surfaces lose
			// their caries.
			int a = crownAreas != 0 ? crownAreas : AreaType.CROWN_OCCLUSAL.intValue();
			for (AreaType t : new AreaSet(a))
				m_Fillings.put(t, action);
			m_CariesAreas &= ~a;
			}
		else if (action == ActionType.REMOVE_INLAY)
			{
			// Removing through the values view removes the map entries. Only the inlay kinds go;
			// other fillings stay.
			m_Fillings.values().removeIf(f -> f == ActionType.FILLING_INLAY || f == ActionType.FILLING_CERAMIC_INLAY
					|| f == ActionType.FILLING_ONLAY || f == ActionType.INLAY_ABUTMENT);
			}
		else if (action == ActionType.FISSURE_SEALING)
			m_FissureSealing = true;
		else if (isCrown(action))
			{
			m_Crown = action;
			// A crown removes caries from crown surfaces only, so root caries stays.
			m_CariesAreas &= ~MaskType.CROWN_MASK.intValue();
			}
		else if (action == ActionType.REMOVE_CROWN)
			m_Crown = null;
		else if (isAbutment(action))
			{
			m_Abutment = true;
			m_Crown = action;
			}
		else if (isPonticAction(action))
			{
			// A pontic stands where the tooth is gone, so the tooth counts as missing and m_Crown
			// holds the pontic type.
			m_Missing = true;
			m_Pontic = true;
			m_Crown = action;
			}
		else if (action == ActionType.REMOVE_BRIDGE)
			{
			// The crown goes only if it belonged to the bridge, so a single crown stays.
			if (m_Abutment || m_Pontic)
				m_Crown = null;
			m_Abutment = false;
			m_Pontic = false;
			}
		else if (action == ActionType.DENTURE_PARTIAL || action == ActionType.DENTURE_OVERDENTURE
				|| action == ActionType.DENTURE_FULL)
			m_Denture = true;
		else if (action == ActionType.ROOT_FILLING_FULL || action == ActionType.ROOT_FILLING_HALF
				|| action == ActionType.ROOT_FILLING_TEMPORARY || action == ActionType.ROOT_FILLING_OVER_APEX)
			m_RootFilling = action;
		else if (action == ActionType.ROOT_FILLING_REMOVE)
			m_RootFilling = null;
		else if (action == ActionType.POST_AND_CORE)
			m_PostAndCore = true;
		else if (action == ActionType.REMOVE_POST_AND_CORE)
			m_PostAndCore = false;
		else if (action == ActionType.RETENTION_PINS)
			m_RetentionPins = true;
		else if (action == ActionType.PERIODONTITIS_ACUTE || action == ActionType.PERIODONTITIS_CHRONIC)
			m_Apical = true;
		else if (action == ActionType.APIC_CHRONIC_REMOVE)
			m_Apical = false;
		else if (action == ActionType.ROOT_FRACTURE || action == ActionType.CROWN_FRACTURE
				|| action == ActionType.CROWN_ROOT_FRACTURE)
			m_Fracture = action;
		else if (action == ActionType.REMOVE_SUB_GINGEVAL)
			m_Perio.setSubGingeval(false);
		else if (action == ActionType.REMOVE_SUPRA_GINGEVAL)
			m_Perio.setSupraGingeval(false);
		else if (action != ActionType.NONE && action != ActionType.TEXTUAL_NOTE
				&& action != ActionType.PERIO_MEASUREMENT)
			m_Conditions.add(action);
	}

	/**
	 * @return whether the action puts a filling on crown surfaces
	 */
	public static boolean isFilling(ActionType a)
	{
		return a == ActionType.FILLING_TEMPORARY || a == ActionType.FILLING_COMPOSITE
				|| a == ActionType.FILLING_GLASIONOMER || a == ActionType.FILLING_AMALGAM
				|| a == ActionType.FILLING_INLAY || a == ActionType.FILLING_CERAMIC_INLAY
				|| a == ActionType.FILLING_ONLAY || a == ActionType.FILLING_PREVENTIVE_RESIN
				|| a == ActionType.INLAY_ABUTMENT;
	}

	/**
	 * @return whether the action puts a single crown on the tooth
	 */
	public static boolean isCrown(ActionType a)
	{
		return a == ActionType.CROWN_METAL_CERAMIC || a == ActionType.CROWN_RESIN_BONDED
				|| a == ActionType.CROWN_FULL_CAST || a == ActionType.CROWN_CERAMIC
				|| a == ActionType.CROWN_TELESCOPIC || a == ActionType.CROWN_QUARTER
				|| a == ActionType.CROWN_VENEER || a == ActionType.CROWN_TEMPORARY
				|| a == ActionType.CROWN_PREFABRICATED_METAL;
	}

	/**
	 * @return whether the action makes the tooth a bridge abutment
	 */
	public static boolean isAbutment(ActionType a)
	{
		return a == ActionType.ABUTMENT_METAL_CERAMIC_CONVENTIONAL || a == ActionType.ABUTMENT_FULL_CAST_CONVENTIONAL
				|| a == ActionType.ABUTMENT_CERAMIC_CONVENTIONAL || a == ActionType.ABUTMENT_RESIN_BONDED_CONVENTIONAL
				|| a == ActionType.ABUTMENT_TELESCOPIC_CONVENTIONAL || a == ActionType.ABUTMENT_RESIN_BONDED
				|| a == ActionType.ABUTMENT_METAL_CERAMIC_ADHESIVE || a == ActionType.ABUTMENT_FULL_CAST_ADHESIVE
				|| a == ActionType.ABUTMENT_RESIN_BONDED_ADHESIVE || a == ActionType.TEMPORARY_BRIDGE;
	}

	/**
	 * @return whether the action puts a bridge pontic in place of the tooth
	 */
	public static boolean isPonticAction(ActionType a)
	{
		return a == ActionType.PONTIC_METAL_CERAMIC || a == ActionType.PONTIC_FULL_CAST
				|| a == ActionType.PONTIC_CERAMIC || a == ActionType.PONTIC_RESIN_BONDED;
	}

	@Override
	public String toString()
	{
		return Integer.toString(getFDI());
	}
}
