/*
 * Shows the implants of a case in a Swing object browser and turns the user's clicks on its rows
 * into changes on the CImplant models. Each implant gets a header row, with its implant, abutment,
 * sleeve and crown rows grouped under it. setImplants fills the id map and the sorted list, and
 * updateImplants rebuilds every row from them into the single "Implants" group. Row callbacks
 * inherited from ObjectSelectionGroup go to the inner ImplantController, which edits the models,
 * tells the ImplantActionController which implant is current and refreshes the MainImageFrame.
 * Model change events feed the current implant back in, so setMainImageFrame and setImplants must
 * run before rows are clicked or events arrive.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.implant.IImplantStateNotifier;
import belsatec.implant.ImplantActionController;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.tools.ImplantSorter;
import sellemex.types.CAnnotation;
import sellemex.types.CImplant;
import sellemex.types.CSleeve;
import sellemex.types.ToothMask;
import sellemex.typesg.Abutment;

public class ImplantObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener
{
	/**
	 * Row type codes stored in each ObjectSelectionElement. deleteSelected, deleteElement,
	 * elementColorChanged, colorOfSelectedChanged and onElementProperties branch on them. Because
	 * several rows can share one id, the type is what tells these handlers which part a row stands
	 * for.
	 */
	private static int IMPLANT = 1;
	private static int ABUTMENT = 2;
	private static int SLEEVE = 3;

	/**
	 * Id of the implant that was last activated and whose header is shown bold; null means none.
	 * elementSelected and modelChangePerformed set it, and a second click on the same row,
	 * deselect-all or deleteSelected clears it.
	 */
	private Integer m_CurrentImplantID = null;

	/**
	 * Implants keyed by implant id, holding only those that were not deleted when setImplants last
	 * ran. Every controller action looks ids up here and skips ids it does not find.
	 */
	private HashMap<Integer, CImplant> m_Implants = new HashMap<Integer, CImplant>();

	/**
	 * Carries out row actions on the models and refreshes the views. It shares m_Implants,
	 * m_MainImageFrame and m_ImplantActionController with the outer group.
	 */
	ImplantController m_Controller = new ImplantController();

	/**
	 * Display order of the header rows, as produced by ImplantSorter. It stays null until
	 * setImplants first runs, and updateImplants iterates it, so setImplants must come first.
	 */
	private LinkedList<CImplant> m_SortedImplants;
	/**
	 * Image control handed to the last setImplants call, reused when updateImplants(CImplant) runs
	 * setImplants again.
	 */
	private ImageControl m_ImageControl;

	/**
	 * Each public method takes element ids as the rows show them and resolves them through
	 * m_Implants. The methods that change models end by refreshing the main frame through
	 * updateImageFrame.
	 */
	final class ImplantController
	{
		/**
		 * Highlights the implant in the selected image control and marks it selected in the main
		 * frame. It then makes the implant the action controller's current implant, but only if
		 * the id is known. The three activate methods do the same steps, and setMainImageFrame
		 * must have run so that m_ImplantActionController is set.
		 */
		public void activateImplantWithAbutment(int elementId)
		{
			RxLogWriter.LOG.debug("activateImplantWithAbutment :" + elementId);

			if (m_MainImageFrame != null)
			{
				ImageControl ctrl = m_MainImageFrame.getSelectedImageControl();
				if (ctrl != null)
				{
					ctrl.activateImplant(elementId, true);
				}
				m_MainImageFrame.setSelectedImplant(elementId, true);
			}

			CImplant impl = m_Implants.get(elementId);
			if (impl != null)
				m_ImplantActionController.setCurrentImplant(impl);
		}

		public void activateImplantWithSleeve(int elementId)
		{
			RxLogWriter.LOG.debug("activateImplantWithSleeve :" + elementId);

			if (m_MainImageFrame != null)
			{
				ImageControl ctrl = m_MainImageFrame.getSelectedImageControl();
				if (ctrl != null)
				{
					ctrl.activateImplant(elementId, true);
				}
				m_MainImageFrame.setSelectedImplant(elementId, true);
			}

			CImplant impl = m_Implants.get(elementId);
			if (impl != null)
				m_ImplantActionController.setCurrentImplant(impl);
		}

		public void activateImplant(int elementId)
		{
			RxLogWriter.LOG.debug("activateImplant : " + elementId);

			if (m_MainImageFrame != null)
			{
				ImageControl ctrl = m_MainImageFrame.getSelectedImageControl();
				if (ctrl != null)
				{
					ctrl.activateImplant(elementId, true);
				}
				m_MainImageFrame.setSelectedImplant(elementId, true);
			}

			CImplant impl = m_Implants.get(elementId);
			if (impl != null)
				m_ImplantActionController.setCurrentImplant(impl);
		}

		/**
		 * The id is not used: deactivation clears the action controller's current implant
		 * whichever row was deselected.
		 */
		public void deActivateObject(int elementId)
		{
			RxLogWriter.LOG.debug("deActivateObject");
			m_ImplantActionController.setCurrentImplant(null);
		}

		/**
		 * Marks each known id's implant as deleted through delete() and skips unknown ids. The
		 * objects stay in m_Implants and m_SortedImplants, and updateImplants leaves them out
		 * through its isDeleted check. Rows and frame are refreshed only when at least one implant
		 * was found; for example, ids {7, 99} with only 7 known delete 7 and refresh once.
		 */
		public void deleteImplantsWithId(Vector<Integer> impIds)
		{
			RxLogWriter.LOG.debug("deleteImplantsWithId count: " + impIds.size());
			if (m_Implants == null)
				return;

			boolean bDeleted = false;
			for (Integer id : impIds)
			{
				CImplant impl = m_Implants.get(id);
				if (impl == null)
					continue;

				impl.delete();
				bDeleted = true;
			}
			if (bDeleted)
			{
				updateImplants();
				updateImageFrame();
			}
		}

		/**
		 * Works like deleteImplantsWithId but removes only the abutment of each implant found,
		 * keeping the implant itself; the ids are implant ids.
		 */
		public void deleteAbutmentsWithId(Vector<Integer> abutIds)
		{
			RxLogWriter.LOG.debug("deleteAbutmentsWithId count: " + abutIds.size());
			if (m_Implants == null)
				return;
			boolean bDeleted = false;
			for (Integer id : abutIds)
			{
				CImplant impl = m_Implants.get(id);
				if (impl == null)
					continue;

				impl.deleteAbutment();
				bDeleted = true;
			}
			if (bDeleted)
			{
				updateImplants();
				updateImageFrame();
			}
		}

		/**
		 * Follows the same pattern for sleeves: each implant found loses its sleeve through
		 * deleteSleeve, and a rebuild follows only if at least one was found.
		 */
		public void deleteSleevesWithId(Vector<Integer> sleeveIds)
		{
			RxLogWriter.LOG.debug("deleteSleevesWithId count: " + sleeveIds.size());
			if (m_Implants == null)
				return;

			boolean bDeleted = false;
			for (Integer id : sleeveIds)
			{
				CImplant impl = m_Implants.get(id);
				if (impl == null)
					continue;

				impl.deleteSleeve();
				bDeleted = true;
			}
			if (bDeleted)
			{
				updateImplants();
				updateImageFrame();
			}
		}

		/**
		 * Stores the color on each found implant's abutment as the packed ARGB int from
		 * Color.getRGB, passing over implants that have no abutment. The selected image control
		 * redraws its 2D implants before the frame repaints. A null color returns before anything
		 * changes.
		 */
		public void setAbutmentsColor(Vector<Integer> ids, Color newColor)
		{
			RxLogWriter.LOG.debug("setAbutmentsColor count: " + ids.size());
			if (m_Implants == null || newColor == null)
				return;

			for (Integer id : ids)
			{
				CImplant impl = m_Implants.get(id);
				if (impl == null)
					continue;
				Abutment abutment = impl.getAbutment();
				if (abutment != null)
					abutment.setColor(newColor.getRGB());
			}

			if (m_MainImageFrame != null)
			{
				ImageControl ctrl = m_MainImageFrame.getSelectedImageControl();
				if (ctrl != null)
				{
					ctrl.update2DImplants(-1);
				}
			}

			updateImageFrame();
		}

		/**
		 * Same flow as setAbutmentsColor, applied to the sleeve of each implant found.
		 */
		public void setSleeveColor(Vector<Integer> ids, Color newColor)
		{
			RxLogWriter.LOG.debug("setSleeveColor count: " + ids.size());
			if (m_Implants == null || newColor == null)
				return;

			for (Integer id : ids)
			{
				CImplant impl = m_Implants.get(id);
				if (impl == null)
					continue;
				CSleeve sleeve = impl.getSleeve();
				if (sleeve != null)
					sleeve.setColor(newColor.getRGB());
			}

			if (m_MainImageFrame != null)
			{
				ImageControl ctrl = m_MainImageFrame.getSelectedImageControl();
				if (ctrl != null)
				{
					ctrl.update2DImplants(-1);
				}
			}

			updateImageFrame();
		}

		// Updates the image control in which the implant is rendered,
		// which differs between the localized and the normal 3D view
		public void setImplantsColor(Vector<Integer> ids, Color newColor)
		{
			RxLogWriter.LOG.debug("setImplantsColor count: " + ids.size());
			if (m_Implants == null || newColor == null)
				return;

			// Ends up holding the last implant found in ids, and that implant picks the image
			// control refreshed below. For example, ids {3, 8} with both known refresh the control
			// that holds implant 8.
			CImplant impl = null;

			for (Integer id : ids)
			{
				if (m_Implants.get(id) == null)
					continue;
				impl = m_Implants.get(id);
				impl.getImplant().setColor(newColor.getRGB());
			}

			if (m_MainImageFrame != null)
			{
				if (impl != null)
				{
					ImageControl ctrlWithImplant = m_MainImageFrame.findImageControlHasImplant(impl);
					if (ctrlWithImplant != null)
					{
						ctrlWithImplant.update2DImplants(-1);
					}
					else
					{
						// ??? should never happen
						ctrlWithImplant = m_MainImageFrame.getLastSelectedImageControl();
						ctrlWithImplant.update2DImplants(-1);
					}
				}
				else
				{
					// no implant found - take the last selected control as best possible
					ImageControl ctrlWithImplant = m_MainImageFrame.getLastSelectedImageControl();
					if (ctrlWithImplant != null)
						ctrlWithImplant.update2DImplants(-1);
				}
			}

			updateImageFrame();
		}

		/**
		 * An ids array whose first entry is 0 means every implant, which is how
		 * eyeSelected(boolean) passes the tool-level eye; otherwise each known id is switched. ids
		 * must hold at least one entry because ids[0] is read first. Only the models' visibility
		 * is changed here before the repaint.
		 */
		public void setImplantVisibility(int[] ids, boolean selected)
		{
			RxLogWriter.LOG.debug("setImplantsColor count: " + ids.length);

			if (m_Implants == null)
				return;

			if (ids[0] == 0)
			{
				for (CImplant impl : m_Implants.values())
				{
					if (impl == null)
						continue;
					impl.setVisible(selected);
				}
			}
			else
			{
				for (Integer id : ids)
				{
					CImplant impl = m_Implants.get(id);
					if (impl != null)
						impl.setVisible(selected);
				}
			}
			updateImageFrame();
		}
	}

	/**
	 * Dark mode uses the look-and-feel's dark browser background, otherwise white; the dark flag
	 * is also passed on to the superclass.
	 */
	public ImplantObjectBrowserGroup(Frame parent, int maxWidth, boolean dark)
	{
		super(parent, maxWidth, dark ? LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK : Color.WHITE, dark);
	}

	public void setTitle(String title)
	{
		m_ToolElement.setText(title);
	}

	@Override
	protected void createToolPanels()
	{
		RxLogWriter.LOG.debug("AnnotationObjectBrowserGroup::createToolPanels()");

		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.setHeaderGradient(false);
		m_ToolElement.createToolPanel("Implants");

		m_ToolPanel.add(m_ToolElement.getBasePanel());

		m_BasePanel.add(m_ToolPanel);
		m_BasePanel.setOpaque(false);
	}

	/**
	 * Replaces the whole content. Deleted implants are dropped and the rest are keyed by id, so a
	 * repeated id keeps the later object. The survivors are copied into a fresh list sorted by
	 * ImplantSorter, and then the rows are rebuilt.
	 */
	public void setImplants(ImageControl ctrl, LinkedList<CImplant> implants)
	{
		m_ImageControl = ctrl;

		m_Implants.clear();
		for (CImplant implant : implants)
		{
			if (!implant.isDeleted())
				m_Implants.put(implant.getImplantId(), implant);
		}

		m_SortedImplants = new LinkedList<CImplant>();

		for (Integer implantId : m_Implants.keySet())
		{
			CImplant sortedImplant = m_Implants.get(implantId);
			m_SortedImplants.add(sortedImplant);
		}

		ImplantSorter.sortCImplants(m_SortedImplants);

		updateImplants();
	}

	/**
	 * Fills in one implant row: it creates the row when updateElement is null, otherwise it
	 * updates text and color on the given row. Header text and tooltip are worked out as in
	 * updateImplants, but only the row text and color are applied.
	 */
	private ObjectSelectionElement createImplantElement(CImplant implant, ObjectSelectionElement updateElement)
	{
		String implantText = "";
		String implantHeaderText = "";
		String comment = "";
		String model = "";
		String impTooltipText = null;

		int implantId = implant.getImplantId();

		int toothSystem = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);

		if (!implant.isGenericCrown() && implant.getImplant() != null && implant.getImplant().getToothNumber() != 0)
		{
			ToothMask tm = new ToothMask(implant.getImplant().getToothNumber());
			String tms = tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
			if (tms != null)
				implantHeaderText += tms + ": ";
		}

		if (!implant.isRealistic() && implant.getImplant().getManufacturer() == null)
		{
			implantText += getDimensionsString(implant, false);
			comment = implant.getImplant().getName();
			if (comment != null && !comment.isEmpty())
				implantText += " - " + comment;
			implantHeaderText = ResImg.L_GENERIC_IMPLANT;

			impTooltipText = implantHeaderText;
		}
		else
		{
			implantText += getDimensionsString(implant, false);

			comment = implant.getImplant().getName();
			if (comment != null && !comment.isEmpty())
				implantText += " - " + comment;

			model = implant.getImplant().getModel();

			if (implant.isGenericCrown())
			{
				implantHeaderText += ResImg.L_GENERIC_CROWN + " - ";

				if (toothSystem == 1)
				{
					model = ToothMask.convertPermanentToothLabel(model, 0);
				}
			}

			implantHeaderText += implant.getImplant().getProductLine() + " : " + model;
			impTooltipText = implant.getImplant().getManufacturer() + " : " + implantHeaderText;
		}

		// update or create the element
		if (updateElement == null)
		{
			ObjectSelectionElement implantElement = new ObjectSelectionElement(this, m_MaxWidth);

			implantElement.showPropertiesButton(true);
			implantElement.showColorButton(true);

			implantElement.createBasicElementPanel(implantId, IMPLANT, implantText, new Color(implant.getImplant().getColor()));

			return implantElement;
		}

		updateElement.showPropertiesButton(true);
		updateElement.showColorButton(true);
		updateElement.setText(implantText);
		updateElement.setElementColor(new Color(implant.getImplant().getColor()));

		return updateElement;
	}

	/**
	 * Rebuilds m_ElementGroups from m_SortedImplants, then redraws through updateElements. Each
	 * implant that is neither deleted nor a grouped generic crown gets a header row with an eye
	 * button and a list of children. The list holds the implant row, then, when present, an
	 * abutment header and row, a sleeve header and row and a crown header and row. The tool eye is
	 * on when at least one listed implant is visible, and the current implant's header is bold.
	 */
	public void updateImplants()
	{
		RxLogWriter.LOG.debug("updateImplants>");

		// The map is replaced before the null check, so an early return still leaves an empty
		// browser.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

		if (m_Implants == null)
			return;
		
		String comment = null;
		String model = null;
		String groupKey = "Implants";   // don't need multiple groups
		
		int toothSystem = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0); 
		Vector<ObjectSelectionElement> elements; 
		boolean visible = false;
		// Counts the visible implants among the headers built, so the tool-level eye shows whether
		// any of them is shown.
		int visibleCnt = 0;
		
		for (CImplant implant : m_SortedImplants)
		{
			Integer implantId = implant.getImplantId();
			
			if (implant.isDeleted())
			{
				RxLogWriter.LOG.debug("ImplantObjectBrowser::updateImplants - skipped deleted: id:" + implant.getImplantId() + " " + implant.getImplant().getModel());
				continue;
			}
			
			String sleevestr = "";
			if (implant.hasSleeve())
			{ 
				CSleeve sleeve = implant.getSleeve();
				if (sleeve != null)
				{
					sleevestr = " sleeve id: " + sleeve.getSleeveID()+ " " + sleeve.getManufacturer() + " " + sleeve.getModel();
				}
			}
			String abutmentstr = "";
			if (implant.hasAbutment())
			{
				Abutment abutment = implant.getAbutment();
				if (abutment != null)
				{
					abutmentstr = " abutment id: " + abutment.getAbutmentID() + " "+ abutment.getManufacturer() + " " + abutment.getModel();
				}
			}
			
			RxLogWriter.LOG.debug("ImplantObjectBrowser::updateImplants - adding: id: " + implant.getImplantId() + " " + implant.getImplant().getModel() + sleevestr + abutmentstr);

			if (implant.isGenericCrown() && implant.isGrouped())  // don't show generic crowns which are grouped with implants
				continue;
			
			Vector<ObjectSelectionElement> groupedElements = new Vector<ObjectSelectionElement>();
			
			// implant header element without properties
			ObjectSelectionElement implantHeaderElement = new ObjectSelectionElement(this, m_MaxWidth);
			implantHeaderElement.showCheckBox(false);
			implantHeaderElement.showColorButton(false);
			implantHeaderElement.showEyeButton(true);

			String implantText = "";
			String implantHeaderText = "";
			String tooltipText = null;
			String impTooltipText = null;

			// The tooth label from makeQuadString in the configured tooth id system, followed by
			// ": ", is added only for implants that are not generic crowns and that have a tooth
			// number. For a generic implant the branch below assigns the header text outright, so
			// that label does not appear.
			if (!implant.isGenericCrown() && implant.getImplant() != null && implant.getImplant().getToothNumber() != 0)
			{
				ToothMask tm = new ToothMask(implant.getImplant().getToothNumber());
				String tms = tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
				if (tms != null)
					implantHeaderText += tms + ": ";
			}

			// Generic implants, neither realistic nor with a manufacturer, use the fixed generic
			// label as header and tooltip. All others use product line and model, with the
			// manufacturer leading the tooltip. Both use the dimensions plus any name as row text;
			// for example, name "A" gives "4.1 x 10.0 - A".
			if (!implant.isRealistic() && implant.getImplant().getManufacturer() == null)
			{
				implantText += getDimensionsString(implant, false);
				comment = implant.getImplant().getName();
				if (comment != null && !comment.isEmpty())
					implantText += " - " + comment;
				implantHeaderText = ResImg.L_GENERIC_IMPLANT;

				impTooltipText = implantHeaderText;
			}
			else
			{
				implantText += getDimensionsString(implant, false);

				comment = implant.getImplant().getName();
				if (comment != null && !comment.isEmpty())
					implantText += " - " + comment;

				model = implant.getImplant().getModel();

				if (implant.isGenericCrown())
				{
					implantHeaderText += ResImg.L_GENERIC_CROWN + " - ";

					// With tooth id system setting 1, the crown's model label goes through
					// ToothMask.convertPermanentToothLabel before it is shown.
					if (toothSystem == 1)
					{
						model = ToothMask.convertPermanentToothLabel(model, 0);
					}
				}

				implantHeaderText += implant.getImplant().getProductLine() + " : " + model;
				impTooltipText = implant.getImplant().getManufacturer() + " : " + implantHeaderText;
			}

			// The implant row is the first child and carries the properties and color buttons; the
			// header rows above hide their color buttons.
			ObjectSelectionElement implantElement = new ObjectSelectionElement(this, m_MaxWidth);

			implantElement.showPropertiesButton(true);
			implantElement.showColorButton(true);

			implantElement.createBasicElementPanel(implantId, IMPLANT, implantText,	new Color(implant.getImplant().getColor()));
			implantElement.setParentElement(implantHeaderElement);

			groupedElements.add(implantElement);

			// abutment element
			if (implant.hasAbutment())
			{
				// group with header
				String abutmentText = "  ";
				String abutmentHeaderText = "  ";
				
				Abutment abutment = implant.getAbutment();
				// Abutment rows carry the owning implant's id, since the handlers look up m_Implants by it.
				int abutmentId = implant.getImplantId();

				// The abutment row shows the implant's dimensions, not the abutment's, with the
				// abutment name appended.
				abutmentText += getDimensionsString(implant, false);
				comment = abutment.getName();
				if (comment != null && !comment.isEmpty())
					abutmentText += " - " + comment;
				abutmentHeaderText += abutment.getProductLine() + " : " + abutment.getModel();
				tooltipText = abutment.getManufacturer() + " : ";
				tooltipText += abutmentHeaderText;

				// grouped header
				ObjectSelectionElement abutmentHeaderElement = new ObjectSelectionElement(this, m_MaxWidth);
				abutmentHeaderElement.showCheckBox(false);
				abutmentHeaderElement.showColorButton(false);

				abutmentHeaderElement.createBasicElementPanel(abutmentId, ABUTMENT, abutmentHeaderText, new Color(abutment.getColor()));
				abutmentHeaderElement.setTooltipText(tooltipText);
				abutmentHeaderElement.setParentElement(implantHeaderElement);
				
				groupedElements.add(abutmentHeaderElement);

				// grouped element with properties button
				ObjectSelectionElement abutmentElement = new ObjectSelectionElement(this, m_MaxWidth);
				abutmentElement.showPropertiesButton(true);

				abutmentElement.createBasicElementPanel(abutmentId, ABUTMENT, abutmentText, new Color(abutment.getColor()));
				abutmentElement.setParentElement(implantHeaderElement);
				
				groupedElements.add(abutmentElement);
			}

			// sleeve element
			if (implant.hasSleeve())
			{
				// grouped element
				CSleeve sleeve = implant.getSleeve();

				String sleeveText = "  " + getSleeveDimensionsString(sleeve);
				comment = sleeve.getCommentText();
				if (comment != null && !comment.isEmpty())
					sleeveText += " - " + comment;

				// Like abutment rows, sleeve rows take the implant id, so deleteSleevesWithId and
				// setSleeveColor find the owning implant by it.
				int id = implant.getImplantId();
				String sleeveHeaderText = "  " + ResImg.L_SLEEVE + " - " + sleeve.getModel();

				// Drill depth adds the sleeve offset, the sleeve height and the implant length.
				// For example, 2.0 + 5.0 + 10.0 gives the tooltip "distance: 2.0 drill length:
				// 17.0".
				double drillDepth = sleeve.getImplantOffset() + sleeve.getTotalHeight() + implant.getImplant().getImplantLength();

				tooltipText = "distance: " + m_ValueFormat.format(sleeve.getImplantOffset()) + " drill length: " + m_ValueFormat.format(drillDepth);

				// grouped header
				ObjectSelectionElement sleeveHeaderElement = new ObjectSelectionElement(this, m_MaxWidth);
				sleeveHeaderElement.showCheckBox(false);
				sleeveHeaderElement.showColorButton(false);

				sleeveHeaderElement.createBasicElementPanel(id, SLEEVE, sleeveHeaderText, new Color(sleeve.getColor()));
				sleeveHeaderElement.setTooltipText(tooltipText);
				sleeveHeaderElement.setParentElement(implantHeaderElement);
				
				groupedElements.add(sleeveHeaderElement);

				// grouped element
				ObjectSelectionElement sleeveElement = new ObjectSelectionElement(this, m_MaxWidth);
				sleeveElement.showPropertiesButton(true);

				sleeveElement.createBasicElementPanel(id, SLEEVE, sleeveText, new Color(sleeve.getColor()));
				// Up and down buttons are disabled on the sleeve row, so the reordering controls
				// stay inert for it.
				sleeveElement.setDownButtonEnabled(false);
				sleeveElement.setUpButtonEnabled(false);
				sleeveElement.setParentElement(implantHeaderElement);
				
				groupedElements.add(sleeveElement);
			}

			// crown element, listed after the implant
			if (implant.hasCrown())
			{
				CImplant crown = implant.getCrown();

				// Crown rows have their own id, the crown's implant id. They use the crown path of
				// getDimensionsString, which shows the implant's display diameter and length.
				String crownText = "  " + getDimensionsString(implant, true);

				comment = crown.getImplant().getName();
				if (comment != null && !comment.isEmpty())
					crownText += " - " + comment;

				int crownId = crown.getImplantId();

				model = crown.getImplant().getModel();

				if (toothSystem == 1)
				{
					model = ToothMask.convertPermanentToothLabel(model, 0);
				}

				String crownHeaderText = "  " + ResImg.L_CROWN + " : " + crown.getImplant().getProductLine() + " : " + model;
				tooltipText = crown.getImplant().getManufacturer() + " : " + crownHeaderText;

				// grouped header
				ObjectSelectionElement crownHeaderElement = new ObjectSelectionElement(this, m_MaxWidth);
				crownHeaderElement.showCheckBox(false);
				crownHeaderElement.showColorButton(false);

				// Crown rows are typed IMPLANT, so deleting or recoloring them goes through the
				// implant handlers with the crown's id.
				crownHeaderElement.createBasicElementPanel(crownId, IMPLANT, crownHeaderText, new Color(crown.getImplant().getColor()));
				crownHeaderElement.setTooltipText(tooltipText);
				crownHeaderElement.setParentElement(implantHeaderElement);
				
				groupedElements.add(crownHeaderElement);

				// grouped element
				ObjectSelectionElement crownElement = new ObjectSelectionElement(this, m_MaxWidth);
				crownElement.showPropertiesButton(true);

				crownElement.createBasicElementPanel(crownId, IMPLANT, crownText, new Color(crown.getImplant().getColor()));

				crownElement.setParentElement(implantHeaderElement);
				
				groupedElements.add(crownElement);
			}

			implantHeaderElement.setGroupedElements(groupedElements);
			implantHeaderElement.createBasicElementPanel(implantId, IMPLANT, implantHeaderText, new Color(implant.getImplant().getColor()));
			
			visible = implant.isVisible();
			implantHeaderElement.setEyeButtonSelected(visible);
			
			if (visible)
				visibleCnt++;
			
			implantHeaderElement.setTooltipText(impTooltipText);

			// Comparing with equals copes with a null m_CurrentImplantID and leaves every header
			// plain.
			if (implantId.equals(m_CurrentImplantID))
				implantHeaderElement.setBoldText(true);

			// All headers go into the one "Implants" group, which is created with the first
			// header.
			if (m_ElementGroups.containsKey(groupKey))
			{
				elements = m_ElementGroups.get(groupKey);
			}
			else
			{
				elements = new Vector<ObjectSelectionElement>();
				m_ElementGroups.put(groupKey, elements);
			}
			elements.add(implantHeaderElement);
		}
		
		m_ToolElement.setEyeButtonSelected(visibleCnt > 0);

		updateElements(false, false);
		RxLogWriter.LOG.debug("updateImplants<");

	}

	/**
	 * Adds one implant to the current set and rebuilds everything through setImplants, using the
	 * image control kept from before. An implant whose id is already listed replaces the older
	 * object, because the map keeps the later entry. null returns with no change, and setImplants
	 * must have run before.
	 */
	public void updateImplants(CImplant implant)
	{
		if (implant == null)
			return;
		LinkedList<CImplant> currentImplants = new LinkedList<CImplant>();
		currentImplants.addAll(m_SortedImplants);
		currentImplants.add(implant);
		setImplants(m_ImageControl, currentImplants);

	}

	/**
	 * Refreshes an existing row for the implant and recolors all of its grouped child rows to the
	 * implant color.
	 */
	private void updateElement(ObjectSelectionElement obe, CImplant implant)
	{
		Color color = new Color(implant.getImplant().getColor());

		createImplantElement(implant, obe);

		for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
		{
			obeGrp.setElementColor(color);
			RxLogWriter.LOG.debug("ImplantObject updateElement :" + obeGrp.getId() + " text:" + obeGrp.getText()
					+ " selected: " + obeGrp.isCheckboxSelected());
		}

	}

	/**
	 * Sleeve height by outer diameter at one decimal; for example, 5 and 4.5 give "5.0 x 4.5".
	 */
	private String getSleeveDimensionsString(CSleeve sleeve)
	{
		String dimensions = m_ValueFormat.format(sleeve.getSleeveHeight()) + " x " + m_ValueFormat.format(sleeve.getOuterDiam());
		return dimensions;
	}

	@Override
	public void elementSelected(int elementId, int clickCount)
	{
		int id = elementId;
		RxLogWriter.LOG.debug("ImplantObjectBrowserGroup::elementSelected: " + elementId + " m_CurrentImplantID: "
				+ m_CurrentImplantID);

		// m_CurrentImplantID is unboxed for the comparison, and the null check before it keeps
		// that from throwing.
		if (m_CurrentImplantID != null && m_CurrentImplantID == id)
		{
			m_Controller.deActivateObject(id);
			m_CurrentImplantID = null;
		}
		else
		{
			if (m_CurrentImplantID != null)
			{
				m_Controller.deActivateObject(m_CurrentImplantID);
			}

			m_Controller.activateImplant(id);
			m_CurrentImplantID = id;
		}

		updateSelectState();

		super.elementSelected(elementId, clickCount);
	}

	@Override
	public void elementCheckboxSelected(int id, boolean selected)
	{
		// Only checking acts here, and only for ids in m_Implants: every top-level row with that
		// id gets its checkbox set. Unchecking leaves the rows unchanged.
		if (selected && m_Implants.containsKey(id))
		{
			for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
			{
				Vector<ObjectSelectionElement> elements = entry.getValue();

				for (ObjectSelectionElement obe : elements)
				{
					if (id == obe.getId())
					{
						obe.setCheckBoxSelected(selected);
						RxLogWriter.LOG.debug("ImplantObject elementCheckboxSelected obe:" + entry.getKey() + " obe: "
								+ obe.getId() + " text:" + obe.getText() + " selected: " + obe.isCheckboxSelected());
					}
				}
			}
		}
	}

	/**
	 * Bolds only the top-level header rows whose id equals the current implant id and unbolds all
	 * others. The tool's group button is kept disabled.
	 */
	protected void updateSelectState()
	{
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements)
			{
				if (m_CurrentImplantID != null && obe.getId() == m_CurrentImplantID)
					obe.setBoldText(true);
				else
					obe.setBoldText(false);
			}
		}

		m_ToolElement.setGroupButtonEnabled(false);
	}

	@Override
	public void allSelected(boolean selected)
	{
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements)
			{
				obe.setCheckBoxSelected(selected);
				RxLogWriter.LOG.debug("ImplantObject allSelected obe:" + entry.getKey() + " obe: " + obe.getId()
						+ " text:" + obe.getText() + " selected: " + obe.isCheckboxSelected());

				for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
				{
					obeGrp.setCheckBoxSelected(selected);
					RxLogWriter.LOG.debug("ImplantObject allSelected group:" + entry.getKey() + " obeGrp: "
							+ obeGrp.getId() + " text:" + obeGrp.getText() + " selected: " + obeGrp.isCheckboxSelected());
				}
			}
		}

		if (!selected)
			m_CurrentImplantID = null;

		updateSelectState();
		super.allSelected(selected);
	}

	@Override
	public void groupSelected(boolean selected)
	{
		// TODO: implement
		RxLogWriter.LOG.debug("group.selected");
	}

	@Override
	public void deleteSelected()
	{
		Vector<Integer> impIds = new Vector<Integer>();
		Vector<Integer> abutIds = new Vector<Integer>();
		Vector<Integer> sleeveIds = new Vector<Integer>();

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements)
			{
				for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
				{
					if (obeGrp.isCheckboxSelected())
					{
						int id = obeGrp.getId();
						int type = obeGrp.getType();

						if (type == ABUTMENT)
							abutIds.add(new Integer(id));
						else if (type == IMPLANT)
							impIds.add(new Integer(id));
						else if (type == SLEEVE)
							sleeveIds.add(new Integer(id));
					}
				}
			}
		}

		if (!impIds.isEmpty())
		{
			m_Controller.deleteImplantsWithId(impIds);
			m_ToolElement.setSelected(false);
		}

		if (!abutIds.isEmpty())
		{
			m_Controller.deleteAbutmentsWithId(abutIds);
			m_ToolElement.setSelected(false);
		}

		if (!sleeveIds.isEmpty())
		{
			m_Controller.deleteSleevesWithId(sleeveIds);
			m_ToolElement.setSelected(false);
		}

		m_CurrentImplantID = null;

		updateImplants();
		updateImageFrame();
	}

	@Override
	public void deleteElement(int elementId, int elementType)
	{
		Vector<Integer> ids = new Vector<Integer>();

		if (elementType == IMPLANT)
		{
			ids.add(new Integer(elementId));
			m_Controller.deleteImplantsWithId(ids);
		}
		else if (elementType == ABUTMENT)
		{
			ids.add(new Integer(elementId));
			m_Controller.deleteAbutmentsWithId(ids);
		}
		else if (elementType == SLEEVE)
		{
			ids.add(new Integer(elementId));
			m_Controller.deleteSleevesWithId(ids);
		}

		// remove element from m_ElementGroups:
		ArrayList<ObjectSelectionElement> toDelete = new ArrayList<ObjectSelectionElement>();
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();
			ArrayList<ObjectSelectionElement> toDelete2 = new ArrayList<ObjectSelectionElement>();

			for (ObjectSelectionElement obe : elements)
			{
				if (obe.getId() == elementId)
				{
					toDelete.add(obe);

					RxLogWriter.LOG.debug("ImplantObject removing element obe:" + entry.getKey() + " obe: "
							+ obe.getId() + " text:" + obe.getText() + " selected: " + obe.isCheckboxSelected());
				}

				for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
				{
					if (obeGrp.getId() == elementId)
					{
						RxLogWriter.LOG.debug("ImplantObject removing element obeGrp:" + entry.getKey() + " obeGrp: "
								+ obeGrp.getId() + " text:" + obeGrp.getText() + " selected: "
								+ obeGrp.isCheckboxSelected());

						toDelete2.add(obeGrp);
					}
				}

				obe.getGroupedElements().removeAll(toDelete2);
			}

			elements.removeAll(toDelete2);
		}

		updateImageFrame();

		super.deleteElement(elementId, elementType);
	}

	@Override
	public void elementColorChanged(int elementId, Color newColor, int objectType)
	{
		Vector<Integer> ids = new Vector<Integer>();
		if (objectType == ABUTMENT)
		{
			ids.add(new Integer(elementId));
			m_Controller.setAbutmentsColor(ids, newColor);
		}
		else if (objectType == SLEEVE)
		{
			ids.add(new Integer(elementId));
			m_Controller.setSleeveColor(ids, newColor);
		}
		else
		{
			ids.add(new Integer(elementId));
			m_Controller.setImplantsColor(ids, newColor);
		}
	}

	@Override
	public void eyeSelected(boolean selected)
	{
		// The tool-level eye switches every implant: the superclass first updates all eye buttons,
		// then 0 is passed to setImplantVisibility as the all-implants marker.
		int[] ids = new int[1];
		ids[0] = 0;

		super.allEyesSelected(selected);
		m_Controller.setImplantVisibility(ids, selected);
	}

	@Override
	public void eyeSelected(int elementId, boolean selected)
	{
		// A header's eye switches just that implant.
		int[] ids = new int[1];
		ids[0] = elementId;

		m_Controller.setImplantVisibility(ids, selected);
	}

	@Override
	public void colorOfSelectedChanged(Color newColor)
	{
		// Unlike deleteSelected, this collects checked header rows as well as checked children.
		// Each checked row is recolored at once, and then the models are updated per type. If a
		// header and its implant row are both checked, the same id lands in impIds twice, which
		// only sets the same color twice.
		Vector<Integer> impIds = new Vector<Integer>();
		Vector<Integer> abutIds = new Vector<Integer>();
		Vector<Integer> sleeveIds = new Vector<Integer>();

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
		{
			Vector<ObjectSelectionElement> elements = entry.getValue();

			for (ObjectSelectionElement obe : elements)
			{
				if (obe.isCheckboxSelected())
				{
					int elementId = obe.getId();
					int type = obe.getType();

					if (type == ABUTMENT)
						abutIds.add(new Integer(elementId));
					else if (type == IMPLANT)
						impIds.add(new Integer(elementId));
					else if (type == SLEEVE)
						sleeveIds.add(new Integer(elementId));

					obe.setElementColor(newColor);
				}

				for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
				{
					if (obeGrp.isCheckboxSelected())
					{
						int elementId = obeGrp.getId();
						int type = obeGrp.getType();

						if (type == ABUTMENT)
							abutIds.add(new Integer(elementId));
						else if (type == IMPLANT)
							impIds.add(new Integer(elementId));
						else if (type == SLEEVE)
							sleeveIds.add(new Integer(elementId));

						obeGrp.setElementColor(newColor);
					}
				}

			}
		}

		if (!impIds.isEmpty())
		{
			m_Controller.setImplantsColor(impIds, newColor);
			m_ToolElement.setSelected(false);
		}

		if (!abutIds.isEmpty())
		{
			m_Controller.setAbutmentsColor(abutIds, newColor);
			m_ToolElement.setSelected(false);
		}

		if (!sleeveIds.isEmpty())
		{
			m_Controller.setSleeveColor(sleeveIds, newColor);
			m_ToolElement.setSelected(false);
		}

		updateSelectState();
	}

	@Override
	public void onElementProperties(int elementId, int type)
	{
		// Activates the implant for the row's type, then opens the main frame's properties dialog,
		// so the dialog finds this implant already current.
		if (type == ABUTMENT)
			m_Controller.activateImplantWithAbutment(elementId);
		else if (type == SLEEVE)
			m_Controller.activateImplantWithSleeve(elementId);
		else
			m_Controller.activateImplant(elementId);

		m_MainImageFrame.onShowImplantPropertiesDialog();
	}

	private void updateImageFrame()
	{
		// Refreshes the image panel title bar and repaints the frame; without a main frame nothing
		// is redrawn.
		if (m_MainImageFrame != null)
		{
			m_MainImageFrame.updateImagePanelTitleBar();
			m_MainImageFrame.repaintFrame();
		}
	}

	@Override
	public void toolDoubleClicked()
	{
		super.toolDoubleClicked();
		RxLogWriter.LOG.debug("toolDoubleClicked");
	}

	/**
	 * Outer panel created by createObjectBrowserGroup and handed to the panel FIFO; null before
	 * that.
	 */
	JPanel m_ObjectBrowserPanel = null;
	JPanel m_ObjectBrowserLabelPanel = null;

	private PanelFiFo m_PanelFiFo;
	private MainImageFrame m_MainImageFrame;

	/**
	 * Position passed to PanelFiFo.addElement; stays -1 until setFifoIndex is called.
	 */
	protected int m_fifoIndex = -1;

	private JLabel m_ObjectBrowserLabel;
	private ImplantActionController m_ImplantActionController;

	public JPanel getObjectBrowserPanel()
	{
		return m_ObjectBrowserPanel;
	}

	public JPanel getObjectBrowserLabelPanel()
	{
		return m_ObjectBrowserLabelPanel;
	}

	/**
	 * Registers the browser panel and its label with the FIFO at m_fifoIndex, as they stand at
	 * this call. A null FIFO only clears the stored reference.
	 */
	public void setFifoPanel(PanelFiFo fifo)
	{
		m_PanelFiFo = fifo;

		if (m_PanelFiFo != null)
		{
			int index = m_PanelFiFo
					.addElement(m_fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabel, null, true);
			RxLogWriter.LOG.debug("\nAnnoBrowserGroup::setFifoPanel()  index: " + index);
		}
	}

	public void setFifoIndex(int fifo)
	{
		m_fifoIndex = fifo;
	}

	/**
	 * Keeps the frame and fetches its ImplantActionController, which the activate and deactivate
	 * handlers need; mainFrame must not be null.
	 */
	public void setMainImageFrame(MainImageFrame mainFrame)
	{
		m_MainImageFrame = mainFrame;
		m_ImplantActionController = mainFrame.getImplantActionControl();
	}

	public void createObjectBrowserGroup()
	{
		// Wraps the base panel in a vertical box panel, renders the current rows and adds a
		// 10-pixel strut below. It revalidates at the end so the layout picks up the new children.
		JPanel basePanel = getBasePanel();
		m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_ObjectBrowserPanel.add(basePanel);

		m_ObjectBrowserPanel.setOpaque(false);
		m_ObjectBrowserPanel.setAlignmentX(0.5f);
		m_ObjectBrowserPanel.setVisible(true);

		updateElements(false, false);

		m_ObjectBrowserPanel.add(Box.createVerticalStrut(10));
		m_ObjectBrowserPanel.revalidate();
	}

	public static void main(String[] args)
	{
		// Stand-alone check of the browser layout: builds a dark browser 300 pixels wide inside a
		// JFrame with no implants loaded, and exits when the window closes.
		PanelFiFo fifo = new PanelFiFo();
		JFrame frame = new JFrame("AnnotationObjectBrowserGroup test");
		ImplantObjectBrowserGroup br = new ImplantObjectBrowserGroup(frame, 300, true);
		br.setTitle("test title");

		br.setFifoPanel(fifo);
		br.createObjectBrowserGroup();
		br.setFifoIndex(1);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(br.getObjectBrowserLabelPanel());
		panel.add(br.getObjectBrowserPanel());

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(panel, BorderLayout.CENTER);

		frame.pack();
		frame.setVisible(true);
	}

	public Hashtable<Integer, CAnnotation> createTestSet()
	{
		// Returns 13 annotations keyed 0 to 12: three with length texts, then ten with "text:0" to
		// "text:9", each numbered with its key. Any exception during construction is logged, and
		// the entries made so far are returned.
		Hashtable<Integer, CAnnotation> annotations = new Hashtable<Integer, CAnnotation>();

		try
		{
			CAnnotation ann1 = new CAnnotation(1000, 20);
			ann1.setText("Length: 10.1");
			CAnnotation ann2 = new CAnnotation(1000, 20);
			ann2.setText("Length: 20.2");
			CAnnotation ann3 = new CAnnotation(1000, 20);
			ann3.setText("Length: 300.3");

			CAnnotation[] annos = new CAnnotation[]
			{ ann1, ann2, ann3 };
			int anncount = 0;
			for (CAnnotation annotation : annos)
			{
				annotation.setAnnotationNumber(anncount);
				annotations.put(anncount, annotation);
				anncount++;
			}

			for (int i = 0; i < 10; i++)
			{
				CAnnotation ann = new CAnnotation(1000, 11);
				ann.setText("text:" + i);
				ann.setAnnotationNumber(anncount);
				annotations.put(anncount, ann);
				anncount++;
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug(e);
		}

		return annotations;
	}

	/**
	 * One decimal place for every dimension and distance shown; for example, 4.1 stays "4.1" and
	 * 10 becomes "10.0".
	 */
	protected DecimalFormat m_ValueFormat = new DecimalFormat("0.0");

	public double getDisplayDiameter_mm(CImplant impl)
	{
		// Prefers the display diameter and falls back to the occlusal diameter when the display
		// diameter is zero or negative; for example, display 0 and occlusal 4.8 give 4.8.
		double diam = impl.getImplant().getDisplayDiam();
		if (diam > 0)
			return diam;

		diam = impl.getImplant().getOcclusalDiam();
		return diam;
	}

	public String getDimensionsString(CImplant impl, boolean isCrown)
	{
		String dimensions;

		// Implants with a non-zero implant type show catalog diameter by catalog length. Type 0
		// and crown rows show the display diameter by the implant length. For example, catalog
		// values 3.5 and 11 give "3.5 x 11.0".
		if (impl.getImplant().getImplantType() !=0 && !isCrown)
			dimensions = m_ValueFormat.format(impl.getImplant().getCatalogDiam()) + " x "
					+ m_ValueFormat.format(impl.getImplant().getCatalogLength());
		else
			dimensions = m_ValueFormat.format(getDisplayDiameter_mm(impl)) + " x "
					+ m_ValueFormat.format(impl.getImplant().getImplantLength());

		return dimensions;
	}

	@Override
	public Frame getDialogOwner()
	{
		// Dialogs open over the main frame's dialog parent when a main frame is set, otherwise
		// over the superclass's owner.
		if (m_MainImageFrame != null)
			return m_MainImageFrame.getDialogParent();
		return super.getDialogOwner();
	}

	// not supported in implant browser
	@Override
	public void onUpButton(int elementId)
	{
	}

	@Override
	public void onDownButton(int elementId)
	{
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		// For event ids 1, 2, 3 and 5, the source is cast to IImplantStateNotifier, and its
		// current implant is merged into the list and made current before the bold state is
		// refreshed. Other ids are only logged. A null current implant leaves the id unchanged,
		// and updateImplants(null) returns at once.
		RxLogWriter.LOG.debug("ImplantObjectBrowserGroup: Model changed: " + event.getID());
		int id = event.getID();
		CImplant cimpl = null;

		if (id == 2 || id == 5 || id == 1 || id == 3)
		{
			IImplantStateNotifier isn = (IImplantStateNotifier) event.getSource();
			cimpl = isn.getCurrentImplant();

			if (cimpl != null)
				m_CurrentImplantID = cimpl.getImplantId();

			updateImplants(cimpl); // this causes update of implant browser
			updateSelectState();
		}

	}
}
