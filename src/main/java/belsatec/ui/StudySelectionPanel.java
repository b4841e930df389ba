/*
 * A Swing panel that shows a list of studies next to a preview of the chosen entry's template
 * layout. fill first turns the imaging proxy's templates into CStudy entries, then appends the
 * context's unlocked studies, all into the shared m_CStudies list. setStudyModel rebuilds the list
 * model over that list and selects the first entry. Choosing an entry lays out its template in the
 * preview, marks every image control selected and notifies the overview listener. The model reads
 * m_CStudies live, so a JList index is always a position in that list, and any swap of the list
 * must be followed by setStudyModel.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.types.ImgLoader;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.Study;

public class StudySelectionPanel extends RxPanel {

	private static final long serialVersionUID = 1094535364380693976L;

	private Frame m_Owner;
	private IImagingProxy m_ImagingProxy;
	/**
	 * Backing list for the list model; null means no entries, and the model then reports size 0.
	 */
	private ArrayList<CStudy> m_CStudies;
	private JList<String> m_StudyList;
	private StudyListModel m_ListModel;
	private StudyPreviewPanel m_StudyPanel;
	protected IImgOverviewListener m_ImgOverviewListener;
	/**
	 * When true, loaded templates get all their images preselected and the preview gets a
	 * multi-selection mouse listener.
	 */
	private boolean m_SelectionEnabled;

	public StudySelectionPanel(Frame owner, boolean selectionEnabled, int maxHeight, IImgOverviewListener imgOverviewListener){
		super(1,null);
		m_Owner = owner;
		m_SelectionEnabled = selectionEnabled;
		m_ImgOverviewListener = imgOverviewListener;
		create_GUI(maxHeight);
	}
	
	public ArrayList<CStudy> getStudies(){
		return m_CStudies;
	}
	
	public CStudy getSelectedStudy() {
		if (m_CStudies!=null){
			int index = m_StudyList.getSelectedIndex();
			if (index>=0){
				return m_CStudies.get(index);	
			}			
		}
		return null;
	}
	
	public LinkedList<String> getStudyNames(){
		LinkedList<String> names = new LinkedList<String>();
		int nSize = m_ListModel.getSize();
		if (nSize<1) return names;
		for (int index=0;index<nSize;index++) {
			names.add(m_ListModel.getElementAt(index));
		}
		return names;
	}
	public void setSelectedIndex(int nSelected) {
		if (m_CStudies!=null){
			m_StudyList.setSelectedIndex(nSelected);
		}	
	}
	
	public void updateSelectedStudy(Study newStudy) {
		if (m_CStudies!=null){
			int index = m_StudyList.getSelectedIndex();
			if (index>=0){
				CStudy c = m_CStudies.get(index);
				c.setStudy(newStudy);
				m_StudyList.repaint();
			}			
		}	
	}
	
	/**
	 * Scans in list order and selects the first entry whose study ID matches; with no match the
	 * current selection is left as it is.
	 */
	public void setSelectedStudy(int studyID) {
		if (m_CStudies!=null){
			int index = 0;
			for (CStudy std:m_CStudies){
				if (std.getStudy().getStudyID() == studyID){
					m_StudyList.setSelectedIndex(index);
					return;
				}
				index++;
			}
		}			
	}
	
	/**
	 * Selection and preview are cleared before the swap, and setStudyModel then selects entry 0
	 * when the new list has entries; for null or empty input the clearing is repeated after the
	 * model change.
	 */
	public void replaceStudies(ArrayList<CStudy> cstudies) {
		m_StudyList.setSelectedIndex(-1);
		m_StudyPanel.resetLayout(1);
		m_CStudies = cstudies;
		setStudyModel();
		if (cstudies==null||cstudies.isEmpty()){
			m_StudyList.setSelectedIndex(-1);
			m_StudyPanel.resetLayout(1);
		}
	}
	
	/**
	 * Oldsize stays -1 when there was no earlier list, so it can never equal the new size and the
	 * first entry is chosen instead.
	 */
	public void refreshStudies(ArrayList<CStudy> cstudies){
		int index = 0;
		int oldSize = -1;
		int newSize = -1;
		if (m_CStudies!=null&&m_CStudies.size()>0){
			index = m_StudyList.getSelectedIndex();			
			oldSize = m_CStudies.size();
		}
		m_CStudies = cstudies;
		setStudyModel();
		// Clearing first means the following setSelectedIndex is a real change, so the selection
		// listener fires even if the restored index is 0, the one setStudyModel already picked.
		m_StudyList.setSelectedIndex(-1);
		if (cstudies!=null){
			newSize = cstudies.size();
			// keep the previous selection when the list size is unchanged
			if (newSize==oldSize&&index<newSize){
				m_StudyList.setSelectedIndex(index);		
			}else if (newSize>0){
				m_StudyList.setSelectedIndex(0);		
			}		
		}
	}
		
	/**
	 * Unselects every image of the selected entry's template; does nothing when no entry is
	 * selected.
	 */
	public void clearSelection() {
		CStudy cstudy = getSelectedStudy();
		if (cstudy==null) return;
		CTemplate ctemplate = cstudy.getCTemplate();
		ctemplate.selectAll(false);
	}
	
	/**
	 * Returns false only when loading templates fails. Otherwise it returns true when templates
	 * were found or the context held any studies, even if every study was locked and filtered out.
	 */
	public boolean fill(IImagingProxy imagingProxy, ImgContext imgContext, boolean getStudies, boolean getTemplates){
		m_CStudies = null;
		m_ImagingProxy = imagingProxy;
		
		
		if (getTemplates){
			if (!loadTemplates(imagingProxy)){
				return false;
			}				
		}
		
		if (getStudies){
			ArrayList<CStudy> cstudies = imgContext.getCStudies();
			if (cstudies.size()>0) {
				if (m_CStudies==null){
					m_CStudies = new ArrayList<CStudy>();
				}				
				// Locked studies are dropped, and the rest keep their order after any template
				// entries.
				m_CStudies.addAll(cstudies.stream().filter(s -> !s.isLocked()).collect(Collectors.toList()));
			}
		}
		
		setStudyModel();
		
		return (m_CStudies!=null);		
	}

	/**
	 * Any Throwable from the proxy is shown in an error dialog and yields false. A null or empty
	 * result yields true and leaves m_CStudies untouched. Each template becomes a CStudy paired
	 * with a new Study that carries only the template ID.
	 */
	public boolean loadTemplates(IImagingProxy imagingProxy) {
		ArrayList<CTemplate> ctemplates = null;
		try {
			ctemplates = imagingProxy.selectCTemplates();
		}
		catch (Throwable ex){
			JOptionPane.showMessageDialog(m_Owner, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		if (ctemplates!=null&&!ctemplates.isEmpty()){
			
			if (m_CStudies==null){
				m_CStudies = new ArrayList<CStudy>(ctemplates.size());	
			}
			Study study;
			for (CTemplate ctemp : ctemplates){
				if (m_SelectionEnabled){
					ctemp.selectAll(true);	
				}				
				study = new Study();
				study.setTemplateID(ctemp.getTemplateID());
				CStudy cstudy = new CStudy(study, ctemp);
				m_CStudies.add(cstudy);
			}
			return true;
		}	
		return true;		
	}

	/**
	 * A fresh model is installed on each call. JList.setModel clears the selection, so the later
	 * setSelectedIndex(0) fires the listener.
	 */
	private void setStudyModel() {
		m_ListModel = new StudyListModel();
		m_StudyList.setModel(m_ListModel);
		
		if (m_CStudies != null && !m_CStudies.isEmpty()) {
			
			ListSelectionListener[] listeners = m_StudyList.getListSelectionListeners();
			// The listener is added only when the list has no selection listeners, so repeated
			// calls do not stack them.
			if (listeners==null||listeners.length==0){
				m_StudyList.addListSelectionListener(new StudyListListener());	
			}	
			
			m_StudyList.setSelectedIndex(0);
			
			// The listener has just selected every control; they are reset here, so after a reload
			// the first entry is shown with no images selected.
			for (ImageControl ctr : m_StudyPanel.m_ImageControls) {
				ctr.setSelected(false);
			}
			
			if (m_ImgOverviewListener!=null){
				m_ImgOverviewListener.selectionChanged();	
			}
			
		}
	}

	private void create_GUI(int maxHeight){
		
		add(PanelFactory.createFillerY());
		
		JSplitPane panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		m_StudyList = new JList<String>();
		JScrollPane sp = new JScrollPane();
		sp.getViewport().add(m_StudyList);
		sp.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.add(sp);
		panel.setOpaque(false);
		
		// A left click goes through listSelection, which also loads full-size images; keyboard
		// selection only reaches StudyListListener. listSelection uses the selected index, not the
		// clicked cell.
		m_StudyList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				if (SwingUtilities.isLeftMouseButton(me) && m_StudyList.getModel().getSize() >= 1) {
					int index = m_StudyList.locationToIndex(me.getPoint());
					if (index >= 0) {
						listSelection();
					}
				}
			}
		});
		
		m_StudyPanel = new StudyPreviewPanel(m_ImgOverviewListener);

		// The preview defaults to 512x384. With a positive maxHeight below 384 it is scaled at
		// 4:3, e.g. maxHeight 300 gives 300/768 × 1024 = 400 wide, 300 high.
		int width = 512;
		int height = 384;
		if (maxHeight>0&&height>maxHeight){
			double dscale = ((double)maxHeight)/768;	
			width = (int)(dscale*1024);
			height = maxHeight;
		}
		JComponent tp = m_StudyPanel.getMainPanel();		
		tp.setPreferredSize(new Dimension(width, height));
		tp.setMaximumSize(new Dimension(width, height));
		tp.setBorder(BorderFactory.createEtchedBorder());
		panel.add(tp);
		
		// The list is half the preview width plus 100, so 356 for the default 512.
		sp.setPreferredSize(new Dimension(width/2+100,height));
		
		add(panel);	
		add(PanelFactory.createFillerY());
		add(PanelFactory.createFillerY());		
	}

	
	private void onSelectionChanged(){
		repaint();
		super.repaint();				
	}
	
	/**
	 * Fetches the full-sized image for each decoded study image under the template; skipped until
	 * fill has set a proxy.
	 */
	private void refreshStudyImages(CTemplate ctemplate){
		if (m_ImagingProxy==null) return;

		LinkedList<CTemplateImage> ctimages = ctemplate.getCTemplateImages();
		for (CTemplateImage ctimage : ctimages){
			LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
			for (CStudyImage csimage : cstudyImages){
				CDecodedImage cdimage = csimage.getCDecodedImage();				
				if (cdimage!=null){
					ImgLoader.getFullSizedImage(cdimage, m_ImagingProxy, m_Owner);
				}
			}
		}
	}
	
	/**
	 * Controls are deselected before the new layout is applied and all selected after, so every
	 * image of the chosen template ends up selected.
	 */
	private void listSelection() {
		int nIndex = m_StudyList.getSelectedIndex();
		if (nIndex>=0){
			
			CStudy cstudy = m_CStudies.get(nIndex);
			CTemplate ctemplate = cstudy.getCTemplate();
			refreshStudyImages(ctemplate);
			for (ImageControl ctr : m_StudyPanel.m_ImageControls) {
				ctr.setSelected(false);
			}
			m_StudyPanel.setTemplateLayout(ctemplate);
			m_StudyPanel.repaintFrame();
			
			for (ImageControl ctr : m_StudyPanel.m_ImageControls) {
				ctr.setSelected(true);
			}
			if (m_ImgOverviewListener!=null){
				m_ImgOverviewListener.selectionChanged();	
			}
			onSelectionChanged();
			
		}else{
			m_StudyPanel.resetLayout(1);
		}
	}
	
	/**
	 * Same layout steps as listSelection but without loading full-size images.
	 */
	private class StudyListListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {			
			int nIndex = m_StudyList.getSelectedIndex();
			if (nIndex>=0){
				
				CStudy cstudy = m_CStudies.get(nIndex);
				CTemplate ctemplate = cstudy.getCTemplate();
				
				for (ImageControl ctr : m_StudyPanel.m_ImageControls) {
					ctr.setSelected(false);
				}
				
				m_StudyPanel.setTemplateLayout(ctemplate);
				m_StudyPanel.repaintFrame();
				
				for (ImageControl ctr : m_StudyPanel.m_ImageControls) {
					ctr.setSelected(true);
				}
				if (m_ImgOverviewListener!=null){
					m_ImgOverviewListener.selectionChanged();	
				}
				onSelectionChanged();
				
			}else{
				m_StudyPanel.resetLayout(1);
			}
		}		
	}
	
	private class StudyListModel extends AbstractListModel<String> {
		
		private static final long serialVersionUID = -2085062174063271506L;

		@Override
		public String getElementAt(int index) {
			// Studies with ID 0 show only the indented template description; others show the
			// formatted date, two spaces, the description and the comment if present.
			if (m_CStudies==null) return null;
			
			CStudy cstudy = m_CStudies.get(index);
			Study study = cstudy.getStudy();
			CTemplate ctemplate = cstudy.getCTemplate();
			String text = null;
			if (study.getStudyID() == 0) {
				text = "      " + ctemplate.getDescription();
				
			} else {
				String date = RxTimeTools.formatDate(study.getStudyDate());
				text = date + "  " + ctemplate.getDescription();
				if (study.getStudyComment()!= null) 
					text += " " + study.getStudyComment();
			}
			return text;
		}

		@Override
		public int getSize() {
			if (m_CStudies==null) return 0;
			return m_CStudies.size();
		}		
		
		public void elementAdded (int nIndex){
			fireIntervalAdded(this, nIndex, nIndex);			
		}
		
		public void elementChanged(int nIndex){
			fireContentsChanged(this, nIndex, nIndex);
		}		
	}

	/**
	 * Shares m_Owner and m_SelectionEnabled with the enclosing panel, so it must be built after
	 * both are set, as create_GUI does.
	 */
	private class StudyPreviewPanel extends MultiImageFrame {
		
		public StudyPreviewPanel(IImgOverviewListener imgOverviewListener) {
			super(m_Owner, null, null, imgOverviewListener,null);
			if (m_SelectionEnabled){
				m_MainPanel.addMouseListener(new MultiImageFrame.MultiSelectionListener());	
			}		
		}		
	}
}
