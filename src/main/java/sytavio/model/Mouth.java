package sytavio.model;

import java.util.LinkedList;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import sellemex.types.CImage;
import sytavio.enums.ActionType;
import sytavio.enums.AreaType;
import sytavio.enums.MeasurementType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.ui.ProgressMenuView;

/**
 * The model of the patient's mouth behind the dental chart: the 32 permanent teeth and the 20
 * primary teeth (sites of FDI position 1 to 5), indexed by ToothSiteType, each site showing its
 * permanent or its primary tooth. The oral status of the teeth follows the dental notes replayed
 * into it (it is a DentalNoteListener). It also keeps the chart's selection, the menu in use,
 * the images selected for the radiology findings and the state of periodontal charting (the
 * tooth and measuring point being registered, edit, recession and comparison modes). Views
 * register a ChangeListener and are told after each change.
 */
public class Mouth implements DentalNoteListener
{
	/**
	 * Both arrays are indexed by ToothSiteType.intValue. Every permanent slot is filled. A primary
	 * slot stays null where the site has no primary tooth (FDI position 6 to 8), so code reaching
	 * into m_Primary checks for null.
	 */
	private final Tooth[] m_Permanent = new Tooth[ToothSiteType.size];
	private final Tooth[] m_Primary = new Tooth[ToothSiteType.size];
	/** per site: true while the primary tooth stands there */
	private final boolean[] m_ShowsPrimary = new boolean[ToothSiteType.size];

	private Selection m_Selection = new Selection();
	private PlainSelection m_InitialSelection;
	private ProgressMenuView m_CurrentMenu;
	private LinkedList<CImage> m_ImageSelection = new LinkedList<CImage>();

	private ToothSiteType m_ActivePerioTooth = ToothSiteType.NONE;
	private PerioLocType m_ActivePerioLocation;
	private boolean m_PerioEditMode;
	private boolean m_ShowRecession;
	private boolean m_PerioDeltaMode;

	private final EventListenerList m_Listeners = new EventListenerList();

	public Mouth()
	{
		for (ToothSiteType t = ToothSiteType.FIRST; t != ToothSiteType.END; t = (ToothSiteType) t.next())
		{
			m_Permanent[t.intValue()] = new Tooth(t, false);
			if (hasPrimarySite(t))
				m_Primary[t.intValue()] = new Tooth(t, true);
		}
	}

	/**
	 * @return the site of a two-digit FDI code (primary codes 51..85 give the site they
	 *         precede), NONE for a code that names no tooth
	 */
	public static ToothSiteType fromFDICode(int fdi)
	{
		return ToothSiteType.fromFDIInt(fdi);
	}

	/**
	 * @return the quadrant of the site, 1 (upper right) to 4 (lower right), 0 for NONE or null
	 */
	public static int getQuadrant(ToothSiteType site)
	{
		if (site == null || site == ToothSiteType.NONE)
			return 0;
		// There are eight sites per quadrant in intValue order, so intValue 0 to 7 gives quadrant
		// 1 and 8 to 15 gives quadrant 2.
		return site.intValue() / 8 + 1;
	}

	/**
	 * @return whether a primary tooth precedes the permanent tooth of the site (FDI positions 1
	 *         to 5)
	 */
	public static boolean hasPrimarySite(ToothSiteType site)
	{
		// The last FDI digit is the position in the quadrant. Site 15 gives 5 and has a primary
		// site; site 16 gives 6 and has none.
		return site != null && site != ToothSiteType.NONE && site.toFDIInt() % 10 <= 5;
	}

	/**
	 * @return the tooth standing at the site (the primary one while the site shows it), null for
	 *         NONE
	 */
	public Tooth getTooth(ToothSiteType site)
	{
		if (site == null || site == ToothSiteType.NONE)
			return null;
		int i = site.intValue();
		return m_ShowsPrimary[i] ? m_Primary[i] : m_Permanent[i];
	}

	/**
	 * @return the permanent or the primary tooth of the site, null when the site has no such tooth
	 */
	public Tooth getTooth(ToothSiteType site, boolean primary)
	{
		if (site == null || site == ToothSiteType.NONE)
			return null;
		return primary ? m_Primary[site.intValue()] : m_Permanent[site.intValue()];
	}

	/**
	 * Shows the primary (true) or permanent tooth at the site.
	 */
	public void setPrimary(ToothSiteType site, boolean primary)
	{
		if (site == null || site == ToothSiteType.NONE)
			return;
		// A site without a primary tooth never shows one, so getTooth(site) never returns null for
		// a real site.
		m_ShowsPrimary[site.intValue()] = primary && m_Primary[site.intValue()] != null;
	}

	// ----------------------------------------------------------------- notes

	/**
	 * Starts again from sound permanent teeth, without notes or perio charts.
	 */
	@Override
	public void clearNotes()
	{
		// Every site goes back to showing its permanent tooth. Tooth.clearPerio keeps each tooth's
		// registration order.
		for (int i = 0; i < ToothSiteType.size; i++)
		{
			m_ShowsPrimary[i] = false;
			m_Permanent[i].clear();
			m_Permanent[i].clearPerio();
			if (m_Primary[i] != null)
			{
				m_Primary[i].clear();
				m_Primary[i].clearPerio();
			}
		}
	}

	/**
	 * Charts the note on the teeth of its selection: a note of a treatment plan is recorded as
	 * planned, a perio measurement note fills the tooth's perio chart, any other note changes the
	 * tooth's oral status by its action.
	 */
	@Override
	public void addNote(ADentalNote note)
	{
		PlainSelection selection = note.getSelection();
		if (selection == null)
			return;
		ActionType action = ActionType.fromInt(note.getActionID());
		for (SelectionEntry e : selection)
		{
			ToothSiteType site = e.getToothSite();
			if (site == null || site == ToothSiteType.NONE)
				continue;
			// The entry's primary flag counts only where a primary tooth exists, so getTooth(site,
			// primary) below never returns null.
			boolean primary = e.isPrimary() && m_Primary[site.intValue()] != null;
			// Plan notes are checked before the action. They are kept on the tooth but never
			// change its oral status or perio chart, whatever their action.
			if (note.getTreamentPlanID() != 0)
			{
				getTooth(site, primary).addPlanned(note);
				continue;
			}
			if (action == ActionType.PERIO_MEASUREMENT)
			{
				// Perio values go to the tooth the site shows now, not to the one the entry names.
				note.applyPerioMeasurements(getTooth(site));
				continue;
			}
			// These actions name the tooth themselves and override the entry's flag.
			// EXISTS_PRIMARY or ERUPTING_PRIMARY at a site without a primary tooth charts the
			// permanent one.
			if (action == ActionType.EXISTS_PRIMARY || action == ActionType.ERUPTING_PRIMARY)
				primary = m_Primary[site.intValue()] != null;
			else if (action == ActionType.EXISTS_PERMANENT)
				primary = false;
			Tooth tooth = getTooth(site, primary);
			tooth.apply(note, action, e.getAreas());
			// The site switches only after the tooth has taken the note, so the note is recorded
			// on the tooth it names.
			if (action == ActionType.EXISTS_PRIMARY || action == ActionType.ERUPTING_PRIMARY)
				setPrimary(site, primary);
			else if (action == ActionType.EXISTS_PERMANENT)
				setPrimary(site, false);
			else if (primary && action == ActionType.MISSING)
				// the primary tooth is lost: the permanent one takes the site
				setPrimary(site, false);
		}
	}

	@Override
	public void addedLastNote()
	{
		// addNote does not notify, so the views are told once after the whole replay.
		invalidate();
	}

	@Override
	public boolean receivesNoLongerAppliesNotes()
	{
		return false;
	}

	// ----------------------------------------------------------------- perio

	/**
	 * Empties the perio charts of the teeth registered in the given order.
	 */
	public void clearPerioMeasurements(MeasurementType type)
	{
		// Primary slots may be null, and clearPerio skips them. Teeth charted in another
		// registration order keep their charts.
		for (int i = 0; i < ToothSiteType.size; i++)
		{
			clearPerio(m_Permanent[i], type);
			clearPerio(m_Primary[i], type);
		}
		invalidate();
	}

	private static void clearPerio(Tooth t, MeasurementType type)
	{
		if (t != null && t.getPerio().getMeasurementType() == type)
			t.clearPerio();
	}

	/**
	 * Shows the perio charts of one registration session (its notes, one per tooth).
	 */
	public void setPerioMeasurements(LinkedList<ADentalNote> notes)
	{
		// All three orders are cleared first, so a tooth without a note in this session shows an
		// empty chart instead of one from an earlier session.
		clearPerioMeasurements(MeasurementType.TWO_POINT);
		clearPerioMeasurements(MeasurementType.FOUR_POINT);
		clearPerioMeasurements(MeasurementType.SIX_POINT);
		if (notes != null)
			for (ADentalNote note : notes)
				for (SelectionEntry e : note.getSelection())
				{
					Tooth t = getTooth(e.getToothSite());
					if (t != null)
						note.applyPerioMeasurements(t);
				}
		invalidate();
	}

	/**
	 * Loads the session's notes as the earlier (start) or later (end) examination of a
	 * comparison.
	 */
	public void setPerioDeltaMeasurements(LinkedList<ADentalNote> notes, boolean isStartMeasure)
	{
		// Nothing is cleared here, so the start and the end session are loaded onto the same
		// charts by two calls.
		if (notes != null)
			for (ADentalNote note : notes)
				for (SelectionEntry e : note.getSelection())
				{
					Tooth t = getTooth(e.getToothSite());
					if (t != null)
						note.applyPerioDeltaMeasurements(t, isStartMeasure);
				}
		invalidate();
	}

	/**
	 * @return the perio chart of the tooth being registered, null when none is
	 */
	public Perio getActivePerio()
	{
		return getActivePerio(m_ActivePerioTooth);
	}

	/**
	 * @return the perio chart of the tooth at the site, null for NONE
	 */
	public Perio getActivePerio(ToothSiteType site)
	{
		Tooth t = getTooth(site);
		return t == null ? null : t.getPerio();
	}

	/**
	 * @return the site of the tooth being registered, NONE when none is
	 */
	public ToothSiteType getActivePerioTootNo()
	{
		return m_ActivePerioTooth;
	}

	/**
	 * @return the measuring point being registered, null when none is
	 */
	public PerioLocType getActivePerioLocation()
	{
		return m_ActivePerioLocation;
	}

	/**
	 * Moves the registration to the tooth and measuring point (NONE and null end it).
	 */
	public void setActivePerioEntry(ToothSiteType site, PerioLocType loc)
	{
		// A null site counts as NONE. Without a tooth the location is dropped, so
		// getActivePerioLocation is null whenever the site is NONE.
		m_ActivePerioTooth = site == null ? ToothSiteType.NONE : site;
		m_ActivePerioLocation = m_ActivePerioTooth == ToothSiteType.NONE ? null : loc;
		invalidate();
	}

	public boolean isPerioEditMode()
	{
		return m_PerioEditMode;
	}

	public void setPerioEditMode(boolean b)
	{
		m_PerioEditMode = b;
		invalidate();
	}

	public boolean isShowRecession()
	{
		return m_ShowRecession;
	}

	public void setShowRecession(boolean b)
	{
		m_ShowRecession = b;
		invalidate();
	}

	public boolean isPerioDeltaMode()
	{
		return m_PerioDeltaMode;
	}

	/**
	 * In delta mode the chart shows the change between two examinations.
	 */
	public void setPerioDeltaMode(boolean b)
	{
		m_PerioDeltaMode = b;
		invalidate();
	}

	// ----------------------------------------------------------------- selection and menu

	/**
	 * @return the teeth selected in the chart
	 */
	public Selection getSelection()
	{
		return m_Selection;
	}

	/**
	 * Selects the teeth of the selection (a copy of it).
	 */
	public void setSelection(PlainSelection selection)
	{
		m_Selection.setPlainSelection(selection == null ? null : (PlainSelection) selection.clone());
		invalidate();
	}

	/**
	 * Selects the tooth at the site when it is not selected, else unselects it.
	 */
	public void toggleSelection(ToothSiteType site)
	{
		toggleSelection(site, null);
	}

	/**
	 * Selects the crown surface of the tooth at the site when it is not selected, else
	 * unselects it (the whole tooth when area is null).
	 */
	public void toggleSelection(ToothSiteType site, AreaType area)
	{
		// The entry takes the primary flag of the tooth the site shows now. NONE and null sites
		// are ignored.
		Tooth t = getTooth(site);
		if (t == null)
			return;
		if (area == null)
			m_Selection.toggle(t.isPrimary(), site);
		else
			m_Selection.toggleArea(t.isPrimary(), site, area);
		invalidate();
	}

	public void clearSelection()
	{
		m_Selection.clear();
		invalidate();
	}

	/**
	 * Keeps the current selection as the initial one (the span of a bridge being made) until
	 * unfreezeInitialSelection.
	 */
	public void freezeInitialSelection()
	{
		m_InitialSelection = (PlainSelection) m_Selection.getPlainSelection().clone();
	}

	public void unfreezeInitialSelection()
	{
		m_InitialSelection = null;
	}

	public ProgressMenuView getCurrentMenu()
	{
		return m_CurrentMenu;
	}

	public void setCurrentMenu(ProgressMenuView menu)
	{
		m_CurrentMenu = menu;
	}

	/**
	 * @return the images selected for the radiology findings
	 */
	public LinkedList<CImage> getImageSelection()
	{
		return m_ImageSelection;
	}

	public void setImageSelection(LinkedList<CImage> images)
	{
		// Null becomes an empty list, so getImageSelection never returns null. A given list is
		// kept as it is, so later changes by the caller show here.
		m_ImageSelection = images == null ? new LinkedList<CImage>() : images;
	}

	// ----------------------------------------------------------------- listeners

	public void addChangeListener(ChangeListener l)
	{
		m_Listeners.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l)
	{
		m_Listeners.remove(ChangeListener.class, l);
	}

	/**
	 * Tells the views that the model changed (on the event thread).
	 */
	public void invalidate()
	{
		final ChangeEvent ev = new ChangeEvent(this);
		Runnable r = new Runnable()
		{
			public void run()
			{
				// getListeners returns an array, so a listener added or removed while the event is
				// delivered takes effect at the next change.
				for (ChangeListener l : m_Listeners.getListeners(ChangeListener.class))
					l.stateChanged(ev);
			}
		};
		// On the event thread the views are updated before invalidate returns. From another
		// thread, delivery is queued and the views read the model as it is by then.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
