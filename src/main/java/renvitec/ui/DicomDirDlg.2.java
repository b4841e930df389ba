package renvitec.ui;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomDirectory;
import com.pixelmed.dicom.DicomDirectoryRecord;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.TagFromName;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageList;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.patient.IPatientSelection;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import valroro.pmdicom.PMDcmTools;
import sellemex.types.CDecodedImage;

@SuppressWarnings("serial")
public class DicomDirDlg extends RxDialog implements IPatientSelection
{
	protected boolean					m_ExportMode;

	protected JTree						m_Tree;
	protected JTree						m_OldTree;
	protected DicomDirectory			treeModel;
	protected String					parentFilePath;
	protected JScrollPane				m_TreeScrollPane;
	protected JScrollPane				attributeBrowserScrollPane;
	protected JSplitPane				m_SplitPane;
	JPanel								treeInnerPanel;
	protected HashMap					m_ChkBoxes;
	protected HashMap					m_OldChkBoxes;
	protected HashMap					m_ItemPanels;
	protected HashMap					m_PatientChkBoxes;
	protected ChkBoxAction				m_ChkBoxAction;
	protected CheckRenderer				m_Renderer;
	protected CheckEditor				m_Editor;

	protected Hashtable<Integer, String>	m_Imported3DFilePaths	= new Hashtable<Integer, String>();

	protected Runnable					m_PrevImgRunnable;
	protected ImageList					m_ImgList				= new ImageList(Color.WHITE);
	protected boolean					m_PrevImgsLoaded		= false;
	// sopInstanceUID; decoded image
	protected HashMap<String, CDecodedImage>	m_PrevImgMap		= new HashMap<String, CDecodedImage>();
	protected int						m_nPrevImgTempID		= -1;

	private boolean						m_multiplePatientsEnabled	= true;
	private boolean						m_allowOnlyTaltalorStorages	= false;

	private String						m_lastOpenedFileName	= "";

	protected volatile boolean			m_OKButtonPressed		= false;

	public void enableMultiplePatientSelection(boolean enabled)
	{
		m_multiplePatientsEnabled = enabled;
	}

	public Hashtable<Integer, String> getImported3dFilePaths()
	{
		return m_Imported3DFilePaths;
	}

	public String getLastOpenedFilename()
	{
		return m_lastOpenedFileName;
	}

	public void allowOnlyTaltalorStorages(boolean allow)
	{
		m_allowOnlyTaltalorStorages = allow;
	}

	private boolean loadDicomDirFromFile(String filename)
	{
		boolean bOK = true;
		AttributeList list = new AttributeList();
		try
		{
			parentFilePath = new File(filename).getParent();
			DicomInputStream dis = new DicomInputStream(
					new BufferedInputStream(new FileInputStream(filename)));
			// Reading stops at the PixelData tag, so only the directory records are parsed and no
			// pixel data is loaded.
			list.read(dis, TagFromName.PixelData);
			dis.close();
			bOK = updateDicomDirTree(list);

			// Create the image preview list in its own thread.
			Thread previewthread = new Thread("DicomDirPreviewThread "
					+ RxTimeTools.getDateTimeString())
			{
				@Override
				public void run()
				{
					m_PrevImgsLoaded = false;
					fillPrevImgMap(m_Tree.getPathForRow(0));
					m_PrevImgsLoaded = true;
					SwingUtilities.invokeLater(m_PrevImgRunnable);
				}
			};
			previewthread.start();
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
			bOK = false;
		}
		return bOK;
	}

	/**
	 * Depth-first walk that makes a thumbnail for every leaf record, keyed by its SOP instance
	 * UID. After each thumbnail the preview runnable is queued, so the list fills in step by step.
	 */
	private void fillPrevImgMap(TreePath path)
	{
		TreeNode node = (TreeNode) path.getLastPathComponent();
		Enumeration children = node.children();
		while (children != null && children.hasMoreElements())
		{
			TreeNode tn = (TreeNode) children.nextElement();
			TreePath tp = path.pathByAddingChild(tn);
			if (tn.isLeaf())
			{
				String filename = getReferencedFileName((DicomDirectoryRecord) tn,
						parentFilePath);
				String SOPInstance = getImageInstanceUID((DicomDirectoryRecord) tn);
				if (filename != null && SOPInstance != null)
				{
					CDecodedImage cdimage = PMDcmTools.getImageThumb(filename, false);
					if (cdimage != null)
					{
						updatePrevImgMap(SOPInstance, cdimage);
						SwingUtilities.invokeLater(m_PrevImgRunnable);
					}
				}
			}
			// m_OKButtonPressed is volatile because this runs off the event thread. Each recursion
			// level checks it before going deeper, so once OK is pressed every level stops at its
			// next child.
			if (m_OKButtonPressed)
			{
				break;
			}
			else
			{
				fillPrevImgMap(tp);
			}
		}
	}

	private synchronized void updatePrevImgMap(String sopInstance, CDecodedImage cdimage)
	{
		m_PrevImgMap.put(sopInstance, cdimage);
	}

	private boolean updateDicomDirTree(AttributeList list)
	{
		try
		{
			treeModel = new DicomDirectory(list);
			// The previous checkboxes and tree (m_OldTree below) must be saved before they are
			// replaced; updateCheckBoxes copies their states into the new tree in export mode.
			m_OldChkBoxes = m_ChkBoxes;
			m_ChkBoxes = new HashMap();
			m_PatientChkBoxes = new HashMap();
			JCheckBox chkBox = new JCheckBox();
			// Enable selecting at all patients tree root or not
			if (m_multiplePatientsEnabled)
			{
				chkBox.setSelected(true);
				chkBox.addActionListener(m_ChkBoxAction);
				m_ChkBoxes.put((TreeNode) treeModel.getRoot(), chkBox);
			}
			m_ItemPanels = new HashMap();
			JPanel rootPanel = PanelFactory.createEmptyPanel(0);
			JLabel rootLabel = new JLabel("All Patients");
			rootPanel.setBackground(m_Tree.getBackground());
			if (m_multiplePatientsEnabled)
				rootPanel.add(chkBox);
			rootPanel.add(rootLabel);
			m_ItemPanels.put((TreeNode) treeModel.getRoot(), rootPanel);

			createChkBoxes((TreeNode) treeModel.getRoot());
			m_OldTree = m_Tree;
			m_Tree = new JTree(treeModel);
			m_Tree.setEditable(true);
			m_Tree.setCellRenderer(m_Renderer);
			m_Tree.setCellEditor(m_Editor);
			m_Tree.addTreeSelectionListener(buildTreeSelectionListenerToDisplayAttributesOfSelectedRecord(attributeBrowserScrollPane));
			m_Tree.setVisible(true);
			m_Tree.updateUI();
			m_Tree.repaint();
			// Small directories (1 to 5 visible rows) are opened fully; larger ones stay
			// collapsed.
			if (m_Tree.getRowCount() > 0 && m_Tree.getRowCount() < 6)
				expandAll(m_Tree, m_Tree.getPathForRow(1), true);
			if (m_ExportMode && m_OldChkBoxes != null)
				updateCheckBoxes();
			// If multiple patients not allowed, select the first patient
			if (!m_multiplePatientsEnabled)
				selectFirstPatientBox();
			updateSelImgCount();
			// The split pane is rebuilt around the new tree, so the old one must come off the
			// panel first or both would be added.
			treeInnerPanel.remove(m_SplitPane);
			treeInnerPanel.revalidate();
			m_Tree.revalidate();
			m_TreeScrollPane = new JScrollPane();
			m_TreeScrollPane.setViewportView(m_Tree);
			m_SplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_TreeScrollPane,
					attributeBrowserScrollPane);
			m_SplitPane.setDividerLocation(425);
			// Weight 1.0 gives all extra height to the tree pane; the attribute pane keeps its
			// size.
			m_SplitPane.setResizeWeight(1.0);
			treeInnerPanel.add(m_SplitPane, BorderLayout.CENTER);
			treeInnerPanel.revalidate();
			return true;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("DicomDirDlg: updateDicomDirTree: ", e);
			JOptionPane.showMessageDialog(this, ResImg.T_DICOMDIR_NOT_VALID, getTitle(),
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
	}

	private void expandAll(JTree tree, TreePath parent, boolean expand)
	{
		// The parameters are not used. getRowCount() is read again on every pass, so rows that
		// appear after an expand are expanded too, opening the whole tree.
		for (int i = 0; i < m_Tree.getRowCount(); i++)
		{
			m_Tree.expandRow(i);
		}
	}

	private void createChkBoxes(TreeNode node)
	{
		for (int i = 0; i < node.getChildCount(); i++)
		{
			TreeNode tn = node.getChildAt(i);
			JCheckBox chkBox = new JCheckBox();
			m_ChkBoxes.put(tn, chkBox);
			// Everything starts checked in multi-patient mode and unchecked otherwise.
			chkBox.setSelected(m_multiplePatientsEnabled);
			chkBox.addActionListener(m_ChkBoxAction);
			JPanel panel = PanelFactory.createEmptyPanel(0);
			panel.setBackground(m_Tree.getBackground());
			JLabel label = new JLabel(((DicomDirectoryRecord) tn).toString());
			AttributeList list = ((DicomDirectoryRecord) tn).getAttributeList();
			// Patient root
			String directoryRecordType = Attribute.getSingleStringValueOrNull(list,
					TagFromName.DirectoryRecordType);
			if (directoryRecordType != null && directoryRecordType.equalsIgnoreCase("PATIENT"))
			{
				Font f = label.getFont();
				Font newFont = f.deriveFont(Font.BOLD);
				label.setFont(newFont);
				// Patient checkboxes are tracked apart so single-patient mode can clear the other
				// patients.
				m_PatientChkBoxes.put(tn, chkBox);
			}
			panel.add(chkBox);
			panel.add(label);
			m_ItemPanels.put(tn, panel);
			createChkBoxes(node.getChildAt(i));
		}
	}

	/**
	 * Builds the root-to-node path by counting the depth, then filling from the end. For root,
	 * patient, study the depth is 3 and path[0] is the root.
	 */
	private TreePath getPathForNode(TreeNode node)
	{
		int depth = 0;
		TreeNode current = node;
		while(current != null)
		{
			depth++;
			current = current.getParent();
		}

		TreeNode[] path = new TreeNode[depth];
		// fill from bottom to top
		current = node;
		while(current != null)
		{
			depth--;
			path[depth] = current;
			current = current.getParent();
		}
		return new TreePath(path);
	}

	/**
	 * Carries checkbox states from the previous tree to the new one, matching patients by Patient
	 * ID. Below the patient, children are paired by position.
	 */
	private void updateCheckBoxes()
	{
		TreePath tpNew = null;
		TreePath rootPath = m_OldTree.getPathForRow(0);
		JCheckBox chkBoxOld = (JCheckBox) m_OldChkBoxes.get((TreeNode) m_OldTree.getModel()
				.getRoot());
		JCheckBox chkBoxNew = (JCheckBox) m_ChkBoxes.get((TreeNode) m_Tree.getModel().getRoot());
		if (chkBoxOld != null && chkBoxNew != null)
			chkBoxNew.setSelected(chkBoxOld.isSelected());
		TreeNode node = (TreeNode) rootPath.getLastPathComponent();
		Enumeration<?> children = node.children();

		while (children != null && children.hasMoreElements())
		{
			TreeNode tnOld = (TreeNode) children.nextElement();
			DicomDirectoryRecord ddr = (DicomDirectoryRecord) tnOld;
			// Each patient tree old path
			TreePath tpOld = rootPath.pathByAddingChild(tnOld);

			// Get identical tree from the new tree through the patient ID
			String ID = getPatientID(ddr);
			if (ID != null)
			{
				boolean treesOK = false;
				int i = 0;
				// When several patients share an ID, the i-th match is tried in turn until one
				// equals the old path or none are left.
				while (!treesOK)
				{
					// Try the next patient tree with the same ID
					tpNew = getPatientTreePathWithUID(ID, i++);
					treesOK = tpOld.equals(tpNew);
					if (tpNew == null)
						break;
				}
				if (treesOK)
				{
					// First go through the checkbox states
					updateCheckBoxState(tpNew, tpOld);
					chkBoxOld = (JCheckBox) m_OldChkBoxes.get(tnOld);
					chkBoxNew = (JCheckBox) m_ChkBoxes.get(tpNew.getLastPathComponent());
					if (chkBoxOld != null && chkBoxNew != null)
						chkBoxNew.setSelected(chkBoxOld.isSelected());
				}
				else
					RxLogWriter.LOG.info("DicomDirDlg::updateCheckBoxes: Could not find equal trees to update");
			}
		}
	}

	/**
	 * Returns the i-th (0-based) child of the root whose Patient ID matches, ignoring case, or
	 * null if there are fewer matches.
	 */
	private TreePath getPatientTreePathWithUID(String ID, int i)
	{
		TreePath rootPath = m_Tree.getPathForRow(0);
		int n = 0;
		TreeNode node = (TreeNode) rootPath.getLastPathComponent();
		Enumeration children = node.children();
		while (children != null && children.hasMoreElements())
		{
			TreeNode tn = (TreeNode) children.nextElement();
			DicomDirectoryRecord ddr = (DicomDirectoryRecord) tn;
			TreePath tp = rootPath.pathByAddingChild(tn);
			String testUID = getPatientID(ddr);
			if (testUID != null && testUID.equalsIgnoreCase(ID))
			{
				if (i == n)
					return tp;
				else
					n++;
			}
		}
		return null;
	}

	private void updateCheckBoxState(TreePath tpN, TreePath tpO)
	{
		TreeNode nodeNew = (TreeNode) tpN.getLastPathComponent();
		TreeNode nodeOld = (TreeNode) tpO.getLastPathComponent();
		Enumeration childrenNew = nodeNew.children();
		Enumeration childrenOld = nodeOld.children();
		while (childrenOld != null && childrenOld.hasMoreElements())
		{
			TreeNode tnOld = (TreeNode) childrenOld.nextElement();
			TreePath tpOld = tpO.pathByAddingChild(tnOld);
			TreeNode tnNew = (TreeNode) childrenNew.nextElement();
			TreePath tpNew = tpN.pathByAddingChild(tnNew);
			JCheckBox chkBoxOld = (JCheckBox) m_OldChkBoxes.get(tnOld);
			JCheckBox chkBoxNew = (JCheckBox) m_ChkBoxes.get(tnNew);
			if (chkBoxOld != null && chkBoxNew != null)
				chkBoxNew.setSelected(chkBoxOld.isSelected());
			updateCheckBoxState(tpNew, tpOld);
		}
	}

	/**
	 * Null when the record has no attributes or no PatientID; an empty string when the attribute
	 * is present with no value.
	 */
	private String getPatientID(DicomDirectoryRecord ddr)
	{
		AttributeList al = ddr.getAttributeList();
		if (al != null && al.size() > 0)
		{
			LongStringAttribute patientID = (LongStringAttribute) al.get(TagFromName.PatientID);
			if (patientID != null)
				return patientID.getSingleStringValueOrEmptyString();
		}
		return null;
	}

	private void selectFirstPatientBox()
	{
		// Row 0 is the root, so row 1 is the first patient.
		if (m_Tree.getRowCount() > 1)
		{
			TreePath path = m_Tree.getPathForRow(1);
			TreeNode firstNode = (TreeNode) path.getLastPathComponent();
			JCheckBox patientBox = (JCheckBox) m_ChkBoxes.get(firstNode);
			if (patientBox != null)
				patientBox.setSelected(true);
			setChildrenSelected(path, true);
		}
	}

	private class ChkBoxAction extends AbstractAction
	{

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			JCheckBox chkBox = (JCheckBox) ae.getSource();
			// The tree is found from the top-left corner of the panel that holds the checkbox.
			Rectangle rect = chkBox.getParent().getBounds();
			TreePath tp = m_Tree.getPathForLocation(rect.x, rect.y);
			boolean select = chkBox.isSelected();
			// If we're only allowed to select a single patient, then uncheck the other patients
			if (!m_multiplePatientsEnabled && select)
			{
				Set patientNodeSet = m_PatientChkBoxes.keySet();
				for (Object o: patientNodeSet)
				{
					TreeNode searchNode = (TreeNode) o;
					TreePath patientPath = getPathForNode(searchNode);
					// If the selected node is this patient or lies below it
					if (patientPath.isDescendant(tp))
					{
						setChildrenSelected(tp, true);
					}
					else
					{
						JCheckBox patientBox = (JCheckBox) m_ChkBoxes.get(searchNode);
						patientBox.setSelected(false);
						setChildrenSelected(patientPath, false);
					}
				}
			}
			else
				setChildrenSelected(tp, select);
			m_Tree.revalidate();
			m_Tree.repaint();
			updateSelImgCount();

			// Until the preview thread finishes, the list is refreshed by its own runnable
			// instead.
			if (m_PrevImgsLoaded)
				updatePrevImgList();
		}
	}

	private void updatePrevImgList()
	{
		Vector<String> v = getSelImgUIDs(m_Tree.getPathForRow(0));
		ArrayList<CDecodedImage> imgs = new ArrayList<CDecodedImage>();
		for (String s : v)
		{
			CDecodedImage cdimage = m_PrevImgMap.get(s);
			if (cdimage != null)
			{
				// Images with ID 0 get a unique negative temporary ID: -1, then -2, and so on.
				if (cdimage.getImageID() == 0)
				{
					cdimage.getCImage().getImageInfo().setImageID(m_nPrevImgTempID--);
				}
				imgs.add(cdimage);
			}
			else
			{
				// UIDs with no thumbnail get a placeholder that is stored in the map, so later
				// refreshes reuse it instead of making a new one.
				CDecodedImage cdimageTemp = createTempPreviewImage(s);
				cdimageTemp.getCImage().getImageInfo().setImageID(m_nPrevImgTempID--);
				imgs.add(cdimageTemp);
				updatePrevImgMap(s, cdimageTemp);
			}
		}
		m_ImgList.setImages(imgs, false);
		m_ImgList.repaint();
	}

}
