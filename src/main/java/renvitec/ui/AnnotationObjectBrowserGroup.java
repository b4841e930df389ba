/*
 * Shows a list of image annotations as selectable rows, grouped under "Draw" or "Measure"
 * depending on the mode, and routes row actions back to the annotations and the main image frame.
 * updateAnnotations rebuilds m_Annotations and m_ElementGroups together, reusing old rows whose
 * id, text and color still match. Every row action turns the row id back into a CAnnotation
 * through the same id rule: the annotation ID when non-zero, else the annotation number. Changes
 * then go to MainImageFrame, which is only reached after setMainImageFrame, followed by a refresh
 * of the bold state and the title bar.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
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

import belsatec.res.img.ResImg;
import belsatec.ui.CAnnotationDescription;
import belsatec.ui.ImageControl;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;

import static ralradex.tools.RxLogWriter.LOG;

import sellemex.types.CAnnotation;
import sellemex.typesg.Annotation;

public class AnnotationObjectBrowserGroup extends ObjectSelectionGroup {

	// attributes
	public static final int DRAW        = 1;
	/**
	 * Modes are compared with ==, so a value such as 3 matches neither branch in updateAnnotations
	 * and every annotation is filtered out.
	 */
	public static final int MEASURE     = 2;
	
	public int						m_AnnotationTypes = DRAW;
	private ArrayList<CAnnotation>	m_Annotations;
	/**
	 * Id of the annotation last clicked; single-selection bolding looks only at this row, and it
	 * is cleared when all items are deselected.
	 */
	private Integer                 m_CurrentId = null;
	private DecimalFormat           m_TreeDigitFormat = new DecimalFormat("0.000");
	private Frame					m_Parent;

	/**
	 * In dark mode the background comes from LAFConstants, otherwise it is white; the mode flag is
	 * also passed on so rows are built to match.
	 */
	public AnnotationObjectBrowserGroup(Frame dialogParent, int width, int annotationTypes, boolean bDarkMode) {
		super(dialogParent, width,
			  bDarkMode	? LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK : Color.WHITE,
			  bDarkMode);
		m_Parent = dialogParent;
		m_AnnotationTypes = annotationTypes;
	}

    /**
     * Relies on m_ToolElement, which exists only after createToolPanels has run.
     */
    public void setTitle(String title) {
        m_ToolElement.setText(title); 
    }
	
	@Override
    protected void createToolPanels() {
        LOG.debug("AnnotationObjectBrowserGroup::createToolPanels()");

        // This header row carries the delete and eye buttons whose callbacks are deleteSelected
        // and eyeSelected(boolean).
        m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
        m_ToolElement.showDeleteButton(true);
        m_ToolElement.showEyeButton(true);
        m_ToolElement.setHeaderGradient(false);
        m_ToolElement.createToolPanel(ResImg.L_ANNOTATIONS);
        m_ToolPanel.add(m_ToolElement.getBasePanel());

        m_BasePanel.add(m_ToolPanel);
        m_BasePanel.setOpaque(false);
    }
    
	/**
	 * The previous group map is kept until the end so matching rows can be reused, which keeps
	 * their checkbox and other row state. Clearing it in finally drops the rows that were not
	 * carried over.
	 */
	public void updateAnnotations(Hashtable<Integer, CAnnotation> h) {

		// store old elements for config lookups
		HashMap<String, Vector<ObjectSelectionElement>> oldElementGroups = m_ElementGroups;
		
		// make a new annotation table
		m_Annotations = new ArrayList<CAnnotation>();
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		
		// create elements for annotations
		if (h == null || h.isEmpty()) {
			LOG.debug("AnnotationObjectBrowserGroup::updateAnnotations - null");
			// With no annotations the new maps stay empty, so the refresh shows an empty list;
			// updateSelectState then returns at once because m_Annotations is empty.
			updateElements(false, false);
			updateSelectState(true);
			return;
		}
		
		try {
			double pixelSize = 0.2;
			boolean show = false;	// visible flag
			
			// walk the elements
			String name = null;
			String groupKey = "default";
			int id;
			int i = 0;
			
			Enumeration<Integer> e = h.keys();
			while (e.hasMoreElements()) {
				Integer k = e.nextElement();
				CAnnotation annotation = h.get(k);

				boolean isDrawAnno = annotation.isDrawAnnotation();
				boolean isMeasureAnno = annotation.isMeasurementAnnotation();
				// In DRAW mode only draw annotations are kept and in MEASURE mode only measurement
				// ones; anything else is skipped before it reaches m_Annotations, so later id
				// lookups never see it.
				if (m_AnnotationTypes == DRAW && isDrawAnno) {
					groupKey = "Draw";
				}
				else if (m_AnnotationTypes == MEASURE && isMeasureAnno) {
					groupKey = "Measure";
				}
				else {
					continue;
				}
				
				m_Annotations.add(annotation);
				
				// Annotation ID 42 gives row id 42; an annotation with ID 0 and number 5 gives row
				// id 5.
				id = getAnnotationId(annotation);
				name = getDesc(annotation);
				
				// search an old element where things match
				Vector<ObjectSelectionElement> elements = null;
				Vector<ObjectSelectionElement> oldElements = null;
				ObjectSelectionElement element = null;

				if (m_ElementGroups.containsKey(groupKey))
					elements = m_ElementGroups.get(groupKey);
				else {
					elements = new Vector<ObjectSelectionElement>();
					m_ElementGroups.put(groupKey, elements);
				}
				if (oldElementGroups.containsKey(groupKey))
					oldElements = oldElementGroups.get(groupKey);
				
				if (oldElements != null) {
					for (ObjectSelectionElement ose : oldElements) {
						// A row is reused only if the id matches, its text is unset or equal to
						// the new description, and the annotation has no color or the same color
						// as the row. A changed description or color therefore builds a new row.
						if (id == ose.getId() &&
								(ose.getText() == null || ose.getText().equals(name)) &&
								(annotation.getColor() == null || annotation.getColor().equals(ose.getElementColor())
							    ) ) {
							element = ose;
							break;
						}
					}
				}
						
				if (element == null) {
					element = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
					element.setPadding(0, 0, 0, 0);
					element.showEyeButton(true);
					// The color button is shown only for annotations that say they support color.
					element.showColorButton(annotation.isColorSupported());
					element.createBasicElementPanel(id, name, annotation.getColor());
				}
				elements.add(element);

				// sort elements
				Collections.sort(elements);
				
				i++;
			}
			
			updateElements(false, false);
			updateSelectState(true);

		} catch (Exception ex) {
			// An exception is only logged, so the groups may stay partly built and the final
			// refresh calls are skipped.
			LOG.debug(ex);
		} finally {
			if (oldElementGroups != null)
				oldElementGroups.clear();
		}
	}

    /**
     * The text and prefix strings start empty, so the result is just the browser description from
     * CAnnotationDescription; the annotation type read has no effect on it.
     */
    public String getDesc(CAnnotation cann) {
        Annotation m_Annotation = cann.getAnnotation();
        m_Annotation.getAnnotationType();
        String text = "";
        String prefix = "";
        
        text = text.trim();
        text = text + CAnnotationDescription.getAnnoObjectBrowserDesc(cann);

        prefix = prefix + text;
        return prefix;
    }

    /**
     * Refreshes in single-selection mode, so only the row for this id can turn bold.
     */
    public void setCurrentId(Integer id) {
    	m_CurrentId = id;	
        updateSelectState(false);
    }
    
	/**
	 * With true, each row is made bold if its annotation is selected. With false, only the row of
	 * the annotation matching m_CurrentId is bold, and only if that annotation is selected; all
	 * other rows are set to plain.
	 */
	protected void updateSelectState(boolean multiplySelected) {
		
		if (m_Annotations == null || m_Annotations.isEmpty()) {
			return;
		}
		try {
			int annoId;
			boolean bSelected;
			
			int elementId = -1;
			CAnnotation annCurrent = null;
			if (!multiplySelected) {
				
				// find the selected annotation
				if (m_CurrentId != null) {
					for (CAnnotation ann : m_Annotations) {
						annoId = getAnnotationId(ann);
						if (annoId == m_CurrentId.intValue()) {
							annCurrent = ann;
							break;
						}
					}
				}
					
				for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
					Vector<ObjectSelectionElement> elements = entry.getValue();
					
					for (ObjectSelectionElement obe : elements) {
						
						if (annCurrent != null) {
							LOG.debug("checking selectedAnn: id:" + annCurrent.getAnnotationID() + ", num:  " + annCurrent.getAnnotationNumber() + " elem.Id: " + obe.getId());
						}
						else {
							LOG.debug("checking selectedAnn = null, elem.Id: " + obe.getId());
						}
						
						if ((annCurrent != null) && obe.getId() == getAnnotationId(annCurrent)) {
							if (annCurrent.isSelected())  
								obe.setBoldText(true);
							else 
								obe.setBoldText(false);
						}
						else {
							obe.setBoldText(false);
						}
					}
				}			
			}
			else {
				
				for (CAnnotation ann : m_Annotations) {
					
					annoId = getAnnotationId(ann);
					bSelected = ann.isSelected();
					
					for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
						Vector<ObjectSelectionElement> elements = entry.getValue();
						
						for (ObjectSelectionElement obe : elements) {
							
							if (obe.getId() == annoId) {
								obe.setBoldText(bSelected);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.debug(e);
		}
	}
	
	/**
	 * Two passes give non-zero annotation IDs priority. For id 3, an annotation with ID 3 is found
	 * before one with ID 0 and number 3, and numbers count only for annotations whose ID is 0.
	 */
	protected CAnnotation getElementWithId(int elementId) {
		
		for (CAnnotation anno : m_Annotations) {
			if ((elementId == anno.getAnnotationID()) && anno.getAnnotationID() != 0)
				return anno;
		}
		for (CAnnotation anno : m_Annotations) {
			if ((elementId == anno.getAnnotationNumber()) && anno.getAnnotationID() == 0)
				return anno;
		}
		return null;
	}
	
	public int getAnnotationId(CAnnotation ann) {
		// This rule must match getElementWithId, or rows and annotations would stop pairing up.
		return (ann.getAnnotationID() != 0) ? ann.getAnnotationID() : ann.getAnnotationNumber();
	}
	
	@Override
	public void elementSelected(int elementId, int clickCount) {
		
	    LOG.debug("elementSelected() elementId: " + elementId + " clickCount: " + clickCount + " m_CurrentId: " + m_CurrentId);
		CAnnotation annSelected = null;
		boolean bSetSelected = false;
	
		// Clicking toggles: the target is to become selected only if it was not selected. Every
		// other annotation is deselected here, but the clicked one's own flag is not set by this
		// method.
		for (CAnnotation anno : m_Annotations) {
			
			if (elementId == getAnnotationId(anno)) {
				m_CurrentId = elementId;
				annSelected = anno;
				
				bSetSelected = !annSelected.isSelected();
			}
			else {
				anno.setSelected(false);
			}
		}
		
		
		if (m_MainImageFrame != null && annSelected != null) {
			if (bSetSelected) {
				// Clearing with null before passing the new annotation resets the frame's earlier
				// selection first.
				m_MainImageFrame.setSelectedAnnotation(m_ImageControl, null, clickCount);
			    m_MainImageFrame.setSelectedAnnotation(m_ImageControl, annSelected, clickCount);			
			}
			else {
			    m_MainImageFrame.setSelectedAnnotation(m_ImageControl, null, clickCount);
			}
		}
		
		// The single-selection refresh runs after the loop so it uses the m_CurrentId just set.
		updateSelectState(false);
	 	
		super.elementSelected(elementId, clickCount);
	}
	
	
	@Override
	public void allSelected(boolean selected) {	
		// Each annotation's flag changes, and deselecting also forgets m_CurrentId so no row keeps
		// a single-selection bold.
		for (CAnnotation anno : m_Annotations) {
			anno.setSelected(selected);
		}
		if (!selected)
			m_CurrentId = null;
		updateSelectState(false);
		super.allSelected(selected);
	}
	
	/**
	 * Selection here means a checked row checkbox, not the annotation's selected flag; rows
	 * without a matching annotation are skipped.
	 */
	protected LinkedList<CAnnotation> getSelectedList() {
		
		LinkedList<CAnnotation> list = new LinkedList<CAnnotation>(); 
		
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			
			for (ObjectSelectionElement obe : elements) {
				if (obe.isCheckboxSelected()) {
					CAnnotation anno = getElementWithId(obe.getId());
					if (anno != null)
						list.add(anno);
				}
			}
		}
		return list;
	}
	
    @Override
    public void deleteSelected() {
		// The frame is told before the local list changes, and only when something is checked.
		LinkedList<CAnnotation> listToDelete = getSelectedList();
		
		// Update image frame.
		if (m_MainImageFrame != null && !listToDelete.isEmpty()) {
			m_MainImageFrame.onDeleteAnnotations(m_ImageControl, listToDelete, false);	
		}
		
	
		m_Annotations.removeAll(listToDelete);
		LinkedList<CAnnotation> annos = new LinkedList<CAnnotation>();
		annos.addAll(m_Annotations);
		// The rebuild goes through the ImageControl overload, so if m_ImageControl is still null
		// the browser is cleared instead of showing what is left.
		updateAnnotations(m_ImageControl, annos);	
		// Unchecks the header row once its action is done.
		m_ToolElement.setSelected(false);
    }

    @Override
    public void deleteElement(int elementId, int elementType) {
        LOG.debug("deleteElement : " + elementId + " type:" + elementType);

    	
		// Update image frame.
		if (m_MainImageFrame != null) {
			// The frame gets the annotation found by the same two-pass lookup used for the local
			// removal below.
			CAnnotation canno = getElementWithId(elementId);
			LinkedList<CAnnotation> list = new LinkedList<CAnnotation>();
			list.add(canno);
			m_MainImageFrame.onDeleteAnnotations(m_ImageControl, list, false);	
		}
			
		CAnnotation toDelete = null;
		for (CAnnotation anno : m_Annotations) {
			if ((elementId == anno.getAnnotationID()) && anno.getAnnotationID() != 0){
				toDelete = anno;
				break;
			}
		}
		// Fallback to compare by annotation number:
		if (toDelete == null) {
			// This fallback loop does not break, so if several annotations with ID 0 share the
			// number, the last one is removed.
			for (CAnnotation anno : m_Annotations) {
				if ((elementId == anno.getAnnotationNumber()) && anno.getAnnotationID() == 0){
					toDelete = anno;
				}
			}
		}
		
		m_Annotations.remove(toDelete);

		LinkedList<CAnnotation> annos = new LinkedList<CAnnotation>();
		annos.addAll(m_Annotations);
		updateAnnotations(m_ImageControl, annos);
    }

	
    @Override
	public void elementColorChanged(int elementId, Color newColor, int objectType) {
    	
        LOG.debug("elementColorChanged : " + elementId + " type:" + objectType);
        
		// The model color is changed before the base class updates the row, and the repaint comes
		// last so the frame draws the new color.
		CAnnotation canno = getElementWithId(elementId);
		if (canno != null) {
			canno.setColor(newColor);
		}
        super.elementColorChanged(elementId, newColor, objectType);
        
        updateImageFrame();
    }

    /**
     * Called when user press eye button for all items. 
     */
    @Override
    public void eyeSelected(boolean bSelected) {
        
        LOG.debug("AnnotationObjectBrowser::eyeSelected");

		if (m_MainImageFrame != null)
		{
			ArrayList<CAnnotation> annos = new ArrayList<CAnnotation> ();
			// Visibility is applied to the annotations behind all rows in every group, not to the
			// whole image.
			for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
				Vector<ObjectSelectionElement> elements = entry.getValue();
				
				for (ObjectSelectionElement obe : elements) {
					CAnnotation canno = getElementWithId(obe.getId());
					if (canno != null) {
						annos.add(canno);
					}
				}	
			}
			m_MainImageFrame.setAnnotationVisibility(m_ImageControl, annos, bSelected);
			// The frame's global show mode changes only for the type this browser lists; a MEASURE
			// browser leaves the draw mode alone.
			if (m_AnnotationTypes == DRAW)
			{
				m_MainImageFrame.setShowAnnotationsMode(bSelected);
			}
			if (m_AnnotationTypes == MEASURE)
			{
				m_MainImageFrame.setShowMeasurementsMode(bSelected);
			}
		}

        super.eyeSelected(bSelected);
        updateImageFrame();
    }

    /**
     * Called when user press eye button for an item. 
     */
    @Override
    public void eyeSelected(int elementId, boolean bSelected) {
        
        LOG.debug("AnnotationObjectBrowser::eyeSelected for " + elementId);

		if (m_MainImageFrame != null)
		{
			ArrayList<CAnnotation> annos = new ArrayList<CAnnotation> ();
			
			// An unknown id gives an empty list, which still reaches the frame.
			CAnnotation canno = getElementWithId(elementId);
			if (canno != null)
				annos.add(canno);
			
			m_MainImageFrame.setAnnotationVisibility(m_ImageControl, annos, bSelected);

		}
		
        super.eyeSelected(elementId, bSelected);
        updateImageFrame();
    }


	@Override
	public void colorOfSelectedChanged(Color newColor) {

		LOG.debug("colorOfSelectedChanged");

		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			Vector<ObjectSelectionElement> elements = entry.getValue();
			
			// Only checked rows change, and both the annotation and its row get the color so the
			// two stay in step without a rebuild.
			for (ObjectSelectionElement obe : elements) {
				if (obe.isCheckboxSelected()) {
					CAnnotation canno = getElementWithId(obe.getId());
					if (canno != null) {
						canno.setColor(newColor);
						obe.setElementColor(newColor);
					}
				}
			}
		}
		m_ToolElement.setSelected(false);
		updateImageFrame();
		super.colorOfSelectedChanged(newColor);
	}

	/**
	 * Refresh the image frame. Used for update title bar annotation count, etc. 
	 */
	private void updateImageFrame() {

		if (m_MainImageFrame != null) {
			m_MainImageFrame.updateImagePanelTitleBar();
			m_MainImageFrame.repaintFrame();
		}
	}
	
	@Override
	public void onElementProperties(int elementId, int type) {
		
        LOG.debug("onElementProperties : " + elementId + " type:" + type);

		super.onElementProperties(elementId, type);
	}

	
	@Override
	public void onUpButton(int elementId) {
        LOG.debug("onUpButton : " + elementId);
	}

	@Override
	public void onDownButton(int elementId) {		
        LOG.debug("onDownButton : " + elementId);
	}
	
    @Override
    public void toolDoubleClicked() {
		super.toolDoubleClicked();
        LOG.debug("toolDoubleClicked");
    }
	
	/**
	 * Built by createObjectBrowserGroup; null until then.
	 */
	JPanel m_ObjectBrowserPanel = null;
	JPanel m_ObjectBrowserLabelPanel = null;
	private PanelFiFo m_PanelFiFo;
	private MainImageFrame m_MainImageFrame;
	/**
	 * Position given to PanelFiFo.addElement; -1 unless setFifoIndex was called before
	 * setFifoPanel.
	 */
	protected int m_fifoIndex = -1;
	private JLabel m_ObjectBrowserLabel;
	private ImageControl m_ImageControl;

	public JPanel getObjectBrowserPanel() {
		return m_ObjectBrowserPanel;
	}

	public JPanel getObjectBrowserLabelPanel() {
		return m_ObjectBrowserLabelPanel;
	}

	/**
	 * Registers whatever m_ObjectBrowserPanel holds at the time of the call, so the order of this
	 * call and createObjectBrowserGroup decides which panel the fifo gets.
	 */
	public void setFifoPanel(PanelFiFo fifo) {
		m_PanelFiFo = fifo;
		if (m_PanelFiFo != null) {
			int index = m_PanelFiFo.addElement(m_fifoIndex, m_ObjectBrowserPanel,
					m_ObjectBrowserLabel, null, true);
			LOG.debug("\nAnnoBrowserGroup::setFifoPanel()  index: " + index);
		}
	}

	public void setFifoIndex(int fifo) {
		m_fifoIndex = fifo;
	}

	public void setMainImageFrame(MainImageFrame mainFrame) {
		m_MainImageFrame = mainFrame;
	}

	/**
	 * Wraps the base panel from getBasePanel in a vertical panel with a 10-pixel strut below it,
	 * then fills it with the current rows.
	 */
	public void createObjectBrowserGroup() {
		
		JPanel basePanel = getBasePanel();
		
		m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    
		 m_ObjectBrowserPanel.add(basePanel);
			
		m_ObjectBrowserPanel.setOpaque(false);
		m_ObjectBrowserPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		m_ObjectBrowserPanel.setVisible(true);
				
		updateElements(false, false);

		m_ObjectBrowserPanel.add(Box.createVerticalStrut(10));
		m_ObjectBrowserPanel.revalidate();
	}
	
	/**
	 * Stand-alone window that fills a dark DRAW browser with the sample set from createTestSet.
	 */
	public static void main(String[] args) {
		
		PanelFiFo fifo = new PanelFiFo();
		
		JFrame frame = new JFrame("AnnotationObjectBrowserGroup test");
		AnnotationObjectBrowserGroup br = new AnnotationObjectBrowserGroup(frame, 300, DRAW, true);
		br.setFifoPanel(fifo);
		br.createObjectBrowserGroup();
		br.setFifoIndex(1);
		br.updateAnnotations(br.createTestSet());
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(br.getObjectBrowserLabelPanel());
		panel.add(br.getObjectBrowserPanel());
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(panel,BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);
	}	
	
	/**
	 * Keys run from 0 to 12: three length-text annotations first, then ten text annotations. Each
	 * annotation's number equals its key. Any failure is logged and the entries added so far are
	 * returned.
	 */
	public Hashtable<Integer, CAnnotation> createTestSet() {
		Hashtable<Integer, CAnnotation> annotations = new Hashtable<Integer, CAnnotation>(); 
		try {
			CAnnotation ann1 = new CAnnotation(1000, 20);
			ann1.setText("Length: 10.1");
			CAnnotation ann2 = new CAnnotation(1000, 20);
			ann2.setText("Length: 20.2");
			CAnnotation ann3 = new CAnnotation(1000, 20);
			ann3.setText("Length: 300.3");
			CAnnotation[] annos = { ann1, ann2, ann3 };
			int anncount = 0;	
			
			for (CAnnotation anno : annos) {
				anno.setAnnotationNumber(anncount);
				annotations.put(anncount++, anno);
			}
			
			for (int i=0;i<10;i++) {
				CAnnotation ann = new CAnnotation(1000, 11);
				ann.setText("text:" + i);
				ann.setAnnotationNumber(anncount);
				annotations.put(anncount++, ann);
			}
		}
		catch (Exception e) {
			LOG.debug(e);
		}
		return annotations;
	}

	/**
	 * Stores the control used by later delete and frame calls. A null control clears the browser.
	 */
	public void updateAnnotations(ImageControl ctrl, LinkedList<CAnnotation> annos) {
		m_ImageControl = ctrl;
		
		if (ctrl == null) {
			updateAnnotations(new Hashtable<Integer, CAnnotation>());
			return;
		}
			
		try {
			Hashtable<Integer, CAnnotation> annotations = new Hashtable<Integer, CAnnotation>();
			
			if (annos != null) {
				for (CAnnotation ann : annos) {
					// Measurement-text annotations are passed on here, but the table overload
					// still keeps only those that report draw or measurement for the current mode.
					// Two annotations with the same id leave only the later one in the table.
					if (ann.isDrawAnnotation() || ann.isMeasurementAnnotation() || ann.isMeasurementText())
						annotations.put(getAnnotationId(ann), ann);
				}
			}
			updateAnnotations(annotations);
		}
		catch (Exception e) {
			LOG.debug(e);
		}
	}

	public void setAnnotationTypes(int annotationTypes) {
		m_AnnotationTypes = annotationTypes;
	}

	/**
	 * Refreshes the text and color of an existing row without a rebuild. A null annotation color
	 * keeps the row's current color.
	 */
	public void updateAnnotation(CAnnotation selectedAnnotation) {

		if (selectedAnnotation == null)
			return;
		
		try {			
			for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
				Vector<ObjectSelectionElement> elements = entry.getValue();
				
				for (ObjectSelectionElement obe : elements) {
					
					if ((selectedAnnotation != null) && obe.getId() == getAnnotationId(selectedAnnotation)) 
					{
						String text = getDesc(selectedAnnotation);
						obe.setText(text);
						if (selectedAnnotation.getColor() != null) {
							obe.setElementColor(selectedAnnotation.getColor());
						}
					}
				}
			}
		}
		catch (Exception e) {
			LOG.debug(e);
		}
	}
	
	@Override
	public Frame getDialogOwner() {
		// Dialogs open over the main frame's own dialog parent once a main frame is set.
		if (m_MainImageFrame != null) {
			return m_MainImageFrame.getDialogParent();
		}
		else { 
			return super.getDialogOwner();
		}
	}


}
