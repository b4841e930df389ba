/*
 * A modal dialog that lets the user choose which slice and rendering panels go into a print or a
 * saved 2D snapshot, and then paints the chosen panels into images. Callers set the controller and
 * data parameters, add upper and lower panel groups with addPanelGroup, and call setupDialog.
 * setupDialog lays the groups out with setupOrientations and shows a toggle-button thumbnail for
 * each panel. After the dialog closes, getPrintableImages filters each group to its selection,
 * recomputes the layout and paints every group through OrientationInfo.getShortImage and
 * paintPanelImage. Painting changes the static SlicePanel print scale and label sizes for its
 * duration and resets them afterwards.
 */
package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import renvitec.ui.ImgPrintEditor;

import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.types_3d.Constant3D;

/**
 * Dialog for selecting which panels to include in print (image saving).
 */
public class ViewSaveDlg extends RxDialog {

	/**
	 * Replaced in createGUI by a factory panel; it holds the upper and lower areas and, after
	 * setupDialog, the BorderLayout arrangement of the two thumbnail containers.
	 */
	JPanel m_BasePanel = new JPanel();

	/**
	 * Thumbnail containers created by setupOrientations. Each group's button grid goes into the
	 * first or the second one according to its m_First flag, and the second one is placed at the
	 * BorderLayout position that setupOrientations returns.
	 */
	JPanel m_FirstPanel = null;
	JPanel m_SecondPanel = null;
	
	/**
	 * Holds the per-group range division controls in side-by-side columns; its children stay
	 * disabled until the specify-division radio button is selected.
	 */
	JPanel m_DivisionPanel;
	JPanel m_OptionsPanel;
	/**
	 * The multipanel division box, which setupDialog hides when no added group is a non-renderer
	 * group.
	 */
	JPanel m_MultiPanel;
	
	private boolean m_MultipanelPossible = false;
	
	/**
	 * The specify-division radio button. While it is selected, OrientationInfo sizing, selection
	 * and painting switch to range mode for every group whose range checkbox is on.
	 */
	JRadioButton m_SpecifyRange;
	
	JPanel m_DivisionPanelC1;
	JPanel m_DivisionPanelC2;
	JPanel m_DivisionPanelC3;
	JPanel m_DivisionPanelC4;
	JPanel m_DivisionPanelC5;
	JPanel m_DivisionPanelC6;
	JPanel m_DivisionPanelC7;
	
	JPanel m_LowerPanel = new JPanel();
	JPanel m_UpperPanel = new JPanel();
	
	protected Vector<JToggleButton> m_UpperButtons = new Vector<JToggleButton>();
	protected Vector<JToggleButton> m_LowerButtons = new Vector<JToggleButton>();
	

	IPrintablePanel m_UpperRightPanel;
	IPrintablePanel m_UpperLeftPanel;
	
	/**
	 * Panel groups in insertion order. getPrintableImages replaces them with vectors that hold
	 * only the groups that still have a selection, and onCancel empties them.
	 */
	Vector<OrientationInfo> m_UpperPanels = new Vector<>();
	Vector<OrientationInfo> m_LowerPanels = new Vector<>();

	Hashtable<OrientationInfo,JToggleButton[]> m_Buttons = new Hashtable<OrientationInfo,JToggleButton[]>();

	/**
	 * Pixel size of the whole composed layout as computed by setupOrientations; it scales the
	 * thumbnails and sizes the single output image.
	 */
	int m_TotalW = 0;
	int m_TotalH = 0;
	
	IPrintablePanel m_LowPanels[];
	AffineTransform m_Transform = new AffineTransform();

	/**
	 * Target thumbnail extent: setupDialog scales the layout so that its longer side becomes this
	 * many pixels.
	 */
	int m_DlgWidth = 400;
	
	
	protected int m_UpperGroups = 0;
	protected int m_LowerGroups = 0;
	protected int m_LowerRows = 0;
	protected int m_LowerCols = 1;
	
	/**
	 * Multiplied by pixel counts to give the millimetre sizes shown in the division columns, and
	 * inverted into the pixels-per-unit value passed to the scale painters.
	 */
	protected double m_PixelSize;
	/**
	 * Side length that scaled renderer images are fitted to, applied to the larger of their width
	 * and height.
	 */
	protected int m_DataDim;
		

	/**
	 * Gap in pixels that every layout width, height and draw position adds around each panel
	 * image.
	 */
	static protected int BORDER = 6;
	
	JCheckBox m_ColorsCB;
	JCheckBox m_SingleImageCB;
	JCheckBox m_LargeImagesCB;
	JCheckBox m_LargeFontsCB;
	JCheckBox m_WysiwygCB;
	JCheckBox m_SetAsDefaultCB;
	

	private boolean m_PrintDialog;
	private boolean m_ShowColorOption;
	/**
	 * m_ScaleOption and m_FontsOption are read from their checkboxes only in getPrintableImages,
	 * so any layout computed earlier in setupDialog uses their initial false values.
	 */
	private boolean m_ScaleOption;
	private boolean m_FontsOption;
	private boolean m_WysiwygOption = false;
	@SuppressWarnings("unused")
	private boolean m_IsDicom = false;

	/**
	 * Supplies the slice distance, pixel size, current slice, data range and slice moves for each
	 * module key. OrientationInfo uses it for every group whose key is not "R", so it must be set
	 * before such groups are added.
	 */
	private ActionController m_Controller;

	private boolean m_IsSurfaceScanSnapshot = false;

	/**
	 * One metadata array per output image, filled by getPrintableImages. Entry 0 holds the panel
	 * type, 1 the distance, 2 the thickness, 3 to 6 the orientation labels and vectors, 7 the
	 * scale and 8 the mixed-scale flag.
	 */
	Object[][] m_PanelInfos;
	
	/**
	 * The fields that createGUI reads are assigned first, because the GUI is built right here and
	 * the checkbox defaults depend on them.
	 */
	public ViewSaveDlg(Window frameParent, boolean printDialog,
			boolean showColorOption, boolean isSurfaceScanSnapshot, boolean dicom) {

		super(frameParent, printDialog ? ResImg3D.L_SELECT_PRINT_VIEWS
				: ResImg3D.L_SAVE_2D, true, true, true);

		m_PrintDialog = printDialog;
		m_ShowColorOption = showColorOption;
		m_IsSurfaceScanSnapshot = isSurfaceScanSnapshot;
		m_IsDicom = dicom;
		createGUI();
	}


	public void setActionController(ActionController controller)
	{
		m_Controller = controller;
	}

	/**
	 * Builds the black thumbnail area, the two option columns and the OK/Cancel row. setupDialog
	 * adds the thumbnails later, and each OrientationInfo constructor fills the division columns.
	 */
	private void createGUI() 
	{
		m_BasePanel = PanelFactory.createEmptyPanel(0);
		m_BasePanel.setBackground(Color.BLACK);

		m_UpperPanel = PanelFactory.createEmptyPanel(0);
		m_UpperPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_UpperPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		m_UpperPanel.setBackground(Color.BLACK);
		m_LowerPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		m_LowerPanel.setBackground(Color.BLACK);
		
		
		JPanel checkBoxPanel = PanelFactory.createEmptyPanel(0);
		JPanel cPanel1 = PanelFactory.createEmptyPanel(1);
		
		// Surface-scan snapshots always start with color on; otherwise color starts on only for a
		// print dialog that offers the color option.
		m_ColorsCB = null;
		if(!m_IsSurfaceScanSnapshot)
		{
			m_ColorsCB = new JCheckBox(ResImg3D.L_COLOR_IMAGE, 
				m_PrintDialog && m_ShowColorOption);
		}
		else
		{
			m_ColorsCB = new JCheckBox(ResImg3D.L_COLOR_IMAGE, true);
		}
		
		// The color checkbox is created even when it is not shown, so colorImage and
		// getPrintableImages can always query it.
		if(m_ShowColorOption) 
		{
			cPanel1.add(m_ColorsCB);
		}
		// Saving starts with one combined image, and printing starts with separate images.
		m_SingleImageCB = new JCheckBox(ResImg3D.L_CREATE_SINGLE_IMAGE, !m_PrintDialog);
		cPanel1.add(m_SingleImageCB);
		m_SingleImageCB.setAlignmentX(0f);
		
		m_WysiwygCB = new JCheckBox(ResImg3D.L_SAVE2D_PRINT_AS_SHOWN);
		// Checking print-as-shown clears and disables large fonts; unchecking it only re-enables
		// that box. The listener refers to m_LargeFontsCB, which is created further down, and it
		// runs only on a user click after construction has finished.
		AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (((JCheckBox)ae.getSource()).isSelected()) {
					m_LargeFontsCB.setSelected(false);
					m_LargeFontsCB.setEnabled(false);
				}
				else {
					m_LargeFontsCB.setEnabled(true);
				}
			}
		};
		m_WysiwygCB.addActionListener(action);
		// The checkbox is created for every dialog, so setDefaultOptions and printAsShown work,
		// but it is shown only outside surface-scan snapshots.
		if(!m_IsSurfaceScanSnapshot)
		{
			cPanel1.add(m_WysiwygCB);
		}

		JPanel cPanel2 = PanelFactory.createEmptyPanel(1);
		
		m_LargeImagesCB = new JCheckBox(ResImg3D.L_SAVE2D_LARGE_IMAGES);
			
		cPanel2.add(m_LargeImagesCB);
		
		m_LargeFontsCB = new JCheckBox(ResImg3D.L_SAVE2D_LARGE_FONTS);
		cPanel2.add(m_LargeFontsCB);
		m_LargeFontsCB.setAlignmentX(0f);

		
		m_SetAsDefaultCB = new JCheckBox(ResImg3D.L_SET_AS_DEFAULT_PRESET);
		cPanel2.add(m_SetAsDefaultCB);
		m_SetAsDefaultCB.setAlignmentX(0f);
		
		checkBoxPanel.add(cPanel1);
		// Surface-scan snapshots omit the second column, but its checkboxes still exist and keep
		// their states.
		if(!m_IsSurfaceScanSnapshot)
		{
			checkBoxPanel.add(Box.createHorizontalGlue());
			checkBoxPanel.add(cPanel2);
		}
		
		
		// ui holds the thumbnail column ui1 and the option column ui2, and ui2 in turn holds the
		// division box ui21 and the snapshot options ui22.
		JPanel ui = PanelFactory.createEmptyPanel(0);
		JPanel ui1 = PanelFactory.createEmptyPanel(1);
		JPanel ui2 = PanelFactory.createEmptyPanel(1);
		
		JPanel ui21 = PanelFactory.createEmptyPanel(1);
		JPanel ui22 = PanelFactory.createEmptyPanel(1);
		
		
		ui.add(ui1);
		ui.add(ui2);
		
		ui2.add(ui21);
		ui2.add(ui22);
		
		m_BasePanel.add(m_UpperPanel);
		m_BasePanel.add(m_LowerPanel);

		m_OptionsPanel = ui2;
		m_MultiPanel = ui21;
		
		ui1.add(m_BasePanel);
		ui22.add(checkBoxPanel);
		
		ui21.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_MULTIPANEL_DIVISION));
		
		ui22.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SNAPSHOT_OPTIONS));
		
		//*********************** MULTIPANEL DIVISION ******************************
		m_DivisionPanel = PanelFactory.createEmptyPanel(0);
		m_DivisionPanelC1 = PanelFactory.createEmptyPanel(1);
		m_DivisionPanelC2 = PanelFactory.createEmptyPanel(1);
		m_DivisionPanelC3 = PanelFactory.createEmptyPanel(1);
		m_DivisionPanelC4 = PanelFactory.createEmptyPanel(1);
		m_DivisionPanelC5 = PanelFactory.createEmptyPanel(1);
		m_DivisionPanelC6 = PanelFactory.createEmptyPanel(1);
		m_DivisionPanelC7 = PanelFactory.createEmptyPanel(1);
		
		// The columns are added in the order panel, range, divide-into, cols, rows, size, so the
		// cols field comes before the rows field.
		m_DivisionPanel.add(m_DivisionPanelC2);
		m_DivisionPanel.add(Box.createHorizontalStrut(1));
		m_DivisionPanel.add(m_DivisionPanelC3);
		m_DivisionPanel.add(Box.createHorizontalStrut(1));
		m_DivisionPanel.add(m_DivisionPanelC4);
		m_DivisionPanel.add(Box.createHorizontalStrut(1));
		m_DivisionPanel.add(m_DivisionPanelC6);
		m_DivisionPanel.add(Box.createHorizontalStrut(1));
		m_DivisionPanel.add(m_DivisionPanelC5);
		m_DivisionPanel.add(Box.createHorizontalStrut(1));
		m_DivisionPanel.add(m_DivisionPanelC7);
		
		JLabel c1l = new JLabel(" ");
		JLabel c2l = new JLabel(ResImg3D.L_PANEL);
		JLabel c3l = new JLabel(ResImg3D.L_RANGE);
		JLabel c4l = new JLabel(ResImg3D.L_DIVIDE_INTO);
		JLabel c5l = new JLabel(ResImg3D.L_ROWS);
		JLabel c6l = new JLabel(ResImg3D.L_COLS);
		JLabel c7l = new JLabel(ResImg3D.L_IMAGE_SIZE + " " + ResImg3D.L_IMAGE_SIZE_W_H);

		c1l.setAlignmentX(0f); c2l.setAlignmentX(0f);
		c3l.setAlignmentX(0f); c4l.setAlignmentX(0f);
		c5l.setAlignmentX(0f); c6l.setAlignmentX(0f); c7l.setAlignmentX(0f);
		
		m_DivisionPanelC1.add(c1l);
		m_DivisionPanelC2.add(c2l);
		m_DivisionPanelC3.add(c3l);
		m_DivisionPanelC4.add(c4l);
		m_DivisionPanelC5.add(c5l);
		m_DivisionPanelC6.add(c6l);
		m_DivisionPanelC7.add(c7l);
		
		JRadioButton b1 = new JRadioButton(ResImg3D.L_SNAPSHOTS_AS_SHOWN);
		JRadioButton b2 = new JRadioButton(ResImg3D.L_SPECIFY_PANEL_DIV);
		m_SpecifyRange = b2;
		// Range division and print-as-shown exclude each other. Choosing the specify option
		// enables the division controls and clears and disables print-as-shown. Returning to
		// as-shown snapshots re-enables that checkbox without checking it again.
		AbstractAction al = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				
				enableAllChildren(m_DivisionPanel, b2.isSelected());
				if (b2.isSelected()) {
					m_WysiwygCB.setSelected(false);
					m_WysiwygCB.setEnabled(false);
					m_LargeFontsCB.setEnabled(true);
				}
				else {
					m_WysiwygCB.setEnabled(true);
				}
			}
		};
		ui21.add(b1);
		ui21.add(b2);
		
		b1.addActionListener(al);
		b2.addActionListener(al);
		ui21.add(Box.createVerticalStrut(8));
		ui21.add(m_DivisionPanel);

		
		// The as-shown option starts selected. setSelected fires no action here, and every
		// OrientationInfo constructor disables the whole division panel after adding its controls,
		// so the division controls stay off.
		b1.setSelected(true);
		ButtonGroup bg = new ButtonGroup();
		bg.add(b1);
		bg.add(b2);
		
		JComponent[] c = {ui21, ui22};
		
		add(ui);

		setHelpText(ResImg3D.L_CLICK_SELECT);
		// pack runs before any thumbnails exist; setupDialog packs again after adding them.
		addOkCancelPanel();
		pack();
	}
	
	/**
	 * Walks the component tree depth first. Every Swing component is a Container, so Swing
	 * children go through the recursive call, whose final setEnabled covers the child itself; only
	 * plain AWT leaves take the else branch.
	 */
	private void enableAllChildren(Container c, boolean enable)
	{
		int i = c.getComponentCount();
		for(int j=0; j< i; j++)
		{
			if(c.getComponent(j) instanceof Container)
			{
				enableAllChildren(((Container)c.getComponent(j)),enable);
			}
			else
			{
				c.getComponent(j).setEnabled(enable);
			}
		}
		c.setEnabled(enable);

	}

	/**
	 * Call this before addPanelGroup, because each OrientationInfo constructor builds its
	 * millimetre size label from m_PixelSize. Call it also before setupDialog, because scaled
	 * renderer layout uses m_DataDim.
	 */
	public void setDataParameters(double pixelSize, int dataDim)
	{
		m_PixelSize = pixelSize;
		m_DataDim = dataDim;
	}
	
	/**
	 * A programmatic setSelected fires no ActionEvent, so the print-as-shown rule that the
	 * checkbox listener enforces is repeated here. m_WysiwygOption is also set, so setupDialog
	 * builds its thumbnails in the chosen mode.
	 */
	public void setDefaultOptions(boolean colorImg, boolean largeImg, boolean singleImg, boolean largeFonts, boolean printAsShown)
	{
		m_ColorsCB.setSelected(colorImg);
		m_SingleImageCB.setSelected(singleImg);
		m_LargeImagesCB.setSelected(largeImg);
		m_WysiwygCB.setSelected(printAsShown);
		m_WysiwygOption = printAsShown;
		if (m_WysiwygOption) {
			m_LargeFontsCB.setSelected(false);
			m_LargeFontsCB.setEnabled(false);
		}
		else {
			m_LargeFontsCB.setEnabled(true);
			m_LargeFontsCB.setSelected(largeFonts);
		}
	}

	/**
	 * Adds one group laid out as rows by ceil(n / rows) columns; for example, 5 panels in 2 rows
	 * give 3 columns and one empty cell. Null or empty arrays, and groups with fewer panels than
	 * rows, are ignored. Any non-renderer group makes the multipanel division box available.
	 */
	public void addPanelGroup(IPrintablePanel[]panels, int rows, boolean upper, boolean widthVary, boolean renderer, boolean scaledRenderer) 
	{
		if(panels == null || panels.length == 0) return;
		if(panels.length < rows) return;
		
		int cols = (int)Math.ceil((double)panels.length/(double)rows);

		// The OrientationInfo constructor adds this group's controls to the division columns and,
		// for keys other than "R", needs m_Controller.
		if(upper)
			m_UpperPanels.add(new OrientationInfo(panels,cols,rows,widthVary,renderer, scaledRenderer));
		else
			m_LowerPanels.add(new OrientationInfo(panels,cols,rows,widthVary,renderer, scaledRenderer));
		
		if(!renderer)
			m_MultipanelPossible = true;
		
	}
	
	/**
	 * Computes the layout, builds a grid of toggle buttons with scaled thumbnails for each group,
	 * and arranges the two containers. It does nothing when no group was added, and any exception
	 * is logged and leaves the dialog partly built.
	 */
	@SuppressWarnings("deprecation")
	public void setupDialog()
	{
		if(m_UpperPanels.size() == 0 && m_LowerPanels.size() == 0)
			return;
		try
		{
			BufferedImage miniImage;
			BufferedImage iconImage = null;
			int h = 0;
			int w = 0;
			
			String layoutPos = setupOrientations();
			
			// Scales the longer side of the composed layout to m_DlgWidth; for example, a 1600 by
			// 800 layout gives 400/1600 = 0.25.
			double scale = (double)m_DlgWidth/(double)Math.max(m_TotalW,m_TotalH);
			
			m_BasePanel.setLayout(new BorderLayout());
		
			
			for(OrientationInfo info : m_UpperPanels)
			{
				IPrintablePanel panels[] = info.m_Panels;
				JToggleButton buttons[] = new JToggleButton[panels.length];
				
				JPanel jpanel = PanelFactory.createEmptyPanel(0);
				// GridLayout takes rows first, so m_DimY is the row count and m_DimX the column
				// count.
				jpanel.setLayout(new GridLayout(info.m_DimY, info.m_DimX));
				jpanel.setBackground(Color.BLACK);

				for(int i=0; i<panels.length; i++)
				{
					// A renderer group paints only its first panel, so every button of that group
					// shows the same grayscale thumbnail, built through the short-image path.
					if(info.isRenderer())
					{
						miniImage = info.getShortImage(true,false, true, null, 0);
						miniImage = ImageTools.scaleImage(miniImage, scale, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
					}
					else
					{
						// Thumbnails use the current print-as-shown flag, so a preset applied by
						// setDefaultOptions changes what they show.
						miniImage = panels[i].getImage(m_WysiwygOption);
						miniImage = ImageTools.scaleImage(miniImage, scale, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
					}
					h = miniImage.getHeight();
					w = miniImage.getWidth();
					if(i == 0)
					{
						// The first thumbnail's size sets one fresh, unpainted gray image, which
						// serves as the unselected icon for all buttons of the group.
						iconImage = new BufferedImage(w,h,BufferedImage.TYPE_BYTE_GRAY);
					}
					JToggleButton button = new JToggleButton();
					setButtonImage(miniImage,iconImage,button,h,w);
					
					buttons[i] = button;
					jpanel.add(button);
				}
				info.setButtons(buttons);
				// setupOrientations decided m_First; groups marked otherwise go into the second
				// container.
				if(info.m_First)
				{
					m_FirstPanel.add(jpanel);
				}
				else
					m_SecondPanel.add(jpanel);
				
			}
			for(OrientationInfo info : m_LowerPanels)
			{
				IPrintablePanel panels[] = info.m_Panels;
				JToggleButton buttons[] = new JToggleButton[panels.length];
				
				JPanel jpanel = PanelFactory.createEmptyPanel(0);
				jpanel.setLayout(new GridLayout(info.m_DimY, info.m_DimX));
				jpanel.setBackground(Color.BLACK);

				for(int i=0; i<panels.length; i++)
				{
					if(info.isRenderer())
					{
						boolean bColor = false;
						// Lower renderer thumbnails are drawn in color when the color checkbox is
						// enabled; whether it is checked does not matter here.
						if(m_ColorsCB != null && m_ColorsCB.isEnabled())
						{
							bColor = true;
						}
						miniImage = info.getShortImage(!bColor,bColor, true, null, 0);
						miniImage = ImageTools.scaleImage(miniImage, scale, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
					}
					else
					{
						miniImage = panels[i].getImage(m_WysiwygOption);
						miniImage = ImageTools.scaleImage(miniImage, scale, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
					}
					h = miniImage.getHeight();
					w = miniImage.getWidth();
					if(i == 0)
					{
						iconImage = new BufferedImage(w,h,BufferedImage.TYPE_BYTE_GRAY);
					}
					JToggleButton button = new JToggleButton();
					setButtonImage(miniImage,iconImage,button,h,w);
					
					buttons[i] = button;
					jpanel.add(button);
					
				}
				info.setButtons(buttons);
				if(info.m_First)
				{
					m_FirstPanel.add(jpanel);
				}
				else
					m_SecondPanel.add(jpanel);
			}
			if (m_FirstPanel != null)
			{
				// The first container is added without a constraint, so BorderLayout puts it in
				// the center; the second goes to the position that setupOrientations chose.
				m_FirstPanel.add(Box.createHorizontalGlue());
				m_FirstPanel.add(Box.createVerticalGlue());
				m_FirstPanel.setBackground(Color.BLACK);
				m_FirstPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
				m_BasePanel.add(m_FirstPanel);
			}
			if (m_SecondPanel != null)
			{
				m_SecondPanel.add(Box.createHorizontalGlue());
				m_SecondPanel.add(Box.createVerticalGlue());
				m_SecondPanel.setBackground(Color.BLACK);
				m_SecondPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
				m_BasePanel.add(m_SecondPanel, layoutPos);
			}

			if(!m_MultipanelPossible)
			{
				m_MultiPanel.setVisible(false);
			}
			else
			{
				m_MultiPanel.setVisible(true);
			}

			// validate and pack resize the dialog to fit the thumbnails just added.
			m_BasePanel.validate();

		pack();	
		}
		catch(Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Gives each group its pixel offset in the composed image, accumulates m_TotalW and m_TotalH,
	 * creates fresh thumbnail containers and returns where the second container goes. It runs from
	 * setupDialog, and again in getPrintableImages after the selection and options have changed
	 * the group sizes. The first two groups of each list are placed in fixed patterns chosen by
	 * how many upper and lower groups exist, and groups at list index 2 to 4 become extra columns
	 * on the right.
	 */
	private String setupOrientations(){
		String layoutPos = BorderLayout.EAST;
		int upperCnt = m_UpperPanels.size();
		int lowerCnt = m_LowerPanels.size();
		int panelCnt = upperCnt + lowerCnt;
		
		int h = 0;
		int w = 0;

		int minx = 0;
		int miny = 0;
		// With one group, that group sits at the origin and alone defines the total size.
		if(panelCnt == 1)
		{
			OrientationInfo orientInfo;
			if(upperCnt == 1)
				orientInfo = m_UpperPanels.get(0);
			else
				orientInfo = m_LowerPanels.get(0);
			orientInfo.setOffsets(minx, miny);
			m_FirstPanel = PanelFactory.createEmptyPanel(0);
			m_TotalH = orientInfo.getHeight();
			m_TotalW = orientInfo.getWidth();

		}
		else if(panelCnt == 2)
		{
			// One upper and one lower group are stacked. For example, an upper group of 300 by 200
			// and a lower group of 250 by 100 put the lower group at y 200, for a total of 300 by
			// 300.
			if(upperCnt == 1)
			{
				OrientationInfo orientInfo = m_UpperPanels.get(0);
				orientInfo.setOffsets(minx, miny);
				m_TotalW = orientInfo.getWidth();
				m_TotalH = orientInfo.getHeight();
				orientInfo = m_LowerPanels.get(0);
				orientInfo.setOffsets(minx, m_TotalH);
				m_TotalW = Math.max(m_TotalW , orientInfo.getWidth());
				m_TotalH = m_TotalH + orientInfo.getHeight();
				m_FirstPanel = PanelFactory.createEmptyPanel(1);
			}
			else if(upperCnt == 2)
			{
				// Two upper groups sit side by side, and the second one starts at the first one's
				// width.
				OrientationInfo orientInfo = m_UpperPanels.get(0);
				orientInfo.setOffsets(minx, miny);
				m_TotalW = orientInfo.getWidth();
				m_TotalH = orientInfo.getHeight();
				orientInfo = m_UpperPanels.get(1);
				orientInfo.setOffsets(m_TotalW, miny);
				m_TotalH = Math.max(m_TotalH , orientInfo.getHeight());
				m_TotalW = m_TotalW + orientInfo.getWidth();
				m_FirstPanel = PanelFactory.createEmptyPanel(0);
			}
			else if(lowerCnt == 2)
			{
				// Two lower groups also sit side by side, but both are marked not first, so their
				// thumbnails go into the second container.
				OrientationInfo orientInfo = m_LowerPanels.get(0);
				orientInfo.setOffsets(minx, miny);
				orientInfo.setFirst(false);
				m_TotalW = orientInfo.getWidth();
				m_TotalH = orientInfo.getHeight();
				orientInfo = m_LowerPanels.get(1);
				orientInfo.setOffsets(m_TotalW, miny);
				orientInfo.setFirst(false);
				m_TotalH = Math.max(m_TotalH , orientInfo.getHeight());
				m_TotalW = m_TotalW + orientInfo.getWidth();
				m_SecondPanel = PanelFactory.createEmptyPanel(0);
			}
		}
		else if(panelCnt > 2)
		{
			// With only lower groups, the first two sit side by side in the first container, and
			// the column loop below adds the rest.
			if(upperCnt == 0)
			{
				layoutPos = BorderLayout.SOUTH;
				OrientationInfo orientInfo = m_LowerPanels.get(0);
				orientInfo.setOffsets(minx, miny);
				m_TotalW = orientInfo.getWidth();
				m_TotalH = orientInfo.getHeight();
				orientInfo = m_LowerPanels.get(1);
				orientInfo.setOffsets(m_TotalW, miny);
				m_TotalW = m_TotalW + orientInfo.getWidth();
				m_TotalH = Math.max(m_TotalH , orientInfo.getHeight());
				m_FirstPanel = PanelFactory.createEmptyPanel(0);
			}
			else if(upperCnt == 1)
			{
				// One upper group over a row of up to three lower groups. For example, an upper
				// group of 500 by 300 and lower groups of 200 by 150 and 250 by 180 get offsets
				// (0,300) and (200,300), for a total of 500 by 480.
				layoutPos = BorderLayout.SOUTH;
				OrientationInfo orientInfo = m_UpperPanels.get(0);
				orientInfo.setOffsets(minx, miny);
				m_TotalW = orientInfo.getWidth();
				m_TotalH = orientInfo.getHeight();
				m_FirstPanel = new JPanel();
				orientInfo = m_LowerPanels.get(0);
				orientInfo.setOffsets(minx, m_TotalH);
				orientInfo.setFirst(false);
				w = orientInfo.getWidth();
				h = orientInfo.getHeight();
				orientInfo = m_LowerPanels.get(1);
				orientInfo.setOffsets(w, m_TotalH);
				orientInfo.setFirst(false);
				w += orientInfo.getWidth();
				h = Math.max(h , orientInfo.getHeight());
				if(lowerCnt > 2)
				{
					orientInfo = m_LowerPanels.get(2);
					orientInfo.setOffsets(w, m_TotalH);
					orientInfo.setFirst(false);
					w += orientInfo.getWidth();
					h = Math.max(h , orientInfo.getHeight());
				}
				m_TotalH = m_TotalH + h;
				m_TotalW = Math.max(m_TotalW , w);
				m_SecondPanel = new JPanel();
			}
			else if(upperCnt > 1) // upperCnt >= 2
			{
				OrientationInfo orientInfo = m_UpperPanels.get(0);
				OrientationInfo orientInfo2 = m_UpperPanels.get(1);
				int uh1 = orientInfo.getHeight();
				int uh2 = orientInfo2.getHeight();
				// A first upper group at least twice as tall as the second stands alone on the
				// left, and the second upper group and up to two lower groups are stacked in a
				// column to its right. For example, heights of 400 and 150 choose this layout.
				if(uh1 >= 2*uh2)
				{
					layoutPos = BorderLayout.EAST;
					orientInfo = m_UpperPanels.get(0);
					orientInfo.setOffsets(minx, miny);
					m_TotalW = orientInfo.getWidth();
					m_TotalH = orientInfo.getHeight();
					m_FirstPanel = PanelFactory.createEmptyPanel(0);
					orientInfo = m_UpperPanels.get(1);
					orientInfo.setOffsets(m_TotalW, miny);
					orientInfo.setFirst(false);
					h = orientInfo.getHeight();
					w = orientInfo.getWidth();
					m_SecondPanel = PanelFactory.createEmptyPanel(1);
					if(lowerCnt > 0)
					{
						orientInfo = m_LowerPanels.get(0);
						orientInfo.setOffsets(m_TotalW, h);
						orientInfo.setFirst(false);
						w = Math.max(w, orientInfo.getWidth());
						h += orientInfo.getHeight();
						if(lowerCnt > 1)
						{
							orientInfo = m_LowerPanels.get(1);
							orientInfo.setOffsets(m_TotalW, h);
							orientInfo.setFirst(false);
							w = Math.max(w, orientInfo.getWidth());
							h += orientInfo.getHeight();
						}
					}
					m_TotalH = Math.max(h, m_TotalH);
					m_TotalW += w;
				}
				else if(uh2 >= 2 * uh1)
				{
					// The mirror case: the first upper group has up to two lower groups stacked
					// under it on the left, and the taller second upper group is placed to the
					// right, at the widest width of the left column.
					orientInfo = m_UpperPanels.get(0);
					orientInfo.setOffsets(minx, miny);
					m_TotalW = orientInfo.getWidth();
					m_TotalH = orientInfo.getHeight();
					m_FirstPanel = PanelFactory.createEmptyPanel(1);
					if(lowerCnt > 0)
					{
						orientInfo = m_LowerPanels.get(0);
						orientInfo.setOffsets(minx, m_TotalH);
						m_TotalH += orientInfo.getHeight();
						m_TotalW = Math.max(m_TotalW, orientInfo.getWidth());
						w = orientInfo.getWidth();
						if(lowerCnt > 1)
						{
							orientInfo = m_LowerPanels.get(1);
							orientInfo.setOffsets(minx, m_TotalH);
							m_TotalH += orientInfo.getHeight();
							m_TotalW = Math.max(m_TotalW, orientInfo.getWidth());
						}
					}
					layoutPos = BorderLayout.EAST;
					orientInfo = m_UpperPanels.get(1);
					orientInfo.setOffsets(m_TotalW, miny);
					orientInfo.setFirst(false);
					w = orientInfo.getWidth();
					h = orientInfo.getHeight();
					m_SecondPanel = PanelFactory.createEmptyPanel(0);
					m_TotalH = Math.max(m_TotalH, h);
					m_TotalW += w;
				}
				else
				{
					// For similar heights, the two upper groups share a row and up to two lower
					// groups form a row beneath it, starting at the height of the taller upper
					// group.
					layoutPos = BorderLayout.SOUTH;
					orientInfo = m_UpperPanels.get(0);
					orientInfo.setOffsets(minx, miny);
					m_TotalW = orientInfo.getWidth();
					m_TotalH = orientInfo.getHeight();
					m_FirstPanel = PanelFactory.createEmptyPanel(0);
					orientInfo = m_UpperPanels.get(1);
					orientInfo.setOffsets(m_TotalW, miny);
					m_TotalH = Math.max(m_TotalH, orientInfo.getHeight());
					m_TotalW += orientInfo.getWidth();
					if(lowerCnt > 0)
					{
						orientInfo = m_LowerPanels.get(0);
						orientInfo.setOffsets(minx, m_TotalH);
						orientInfo.setFirst(false);
						w = orientInfo.getWidth();
						h = orientInfo.getHeight();
						if(lowerCnt > 1)
						{
							orientInfo = m_LowerPanels.get(1);
							orientInfo.setOffsets(w, m_TotalH);
							orientInfo.setFirst(false);
							w += orientInfo.getWidth();
							h = Math.max(h, orientInfo.getHeight());
						}
						m_TotalH = m_TotalH + h;
						m_TotalW = Math.max(m_TotalW , w);
					}
					m_SecondPanel = PanelFactory.createEmptyPanel(0);
			   }
			}
			// Groups at index 2, 3 and 4 of each list become extra columns on the right. Each
			// upper group sits at the top with the lower group of the same index under it, and a
			// lower group stays first only if no upper group sits above it in that column.
			for (int i = 2; i < 5; i++) {
				h = 0;
				w = 0;
				if (upperCnt > i) {
					OrientationInfo orientInfo = m_UpperPanels.get(i);
					orientInfo.setOffsets(m_TotalW, h);
					h = orientInfo.getHeight();
					w = orientInfo.getWidth();
				}
				if (lowerCnt > i) {
					OrientationInfo orientInfo = m_LowerPanels.get(i);
					orientInfo.setOffsets(m_TotalW, h);
					if (h > 0)
						orientInfo.setFirst(false);
					h = h + orientInfo.getHeight();
					w = Math.max(w, orientInfo.getWidth());
				}
				m_TotalH = Math.max(m_TotalH, h);
				m_TotalW = m_TotalW + w;
			}
		}
		return layoutPos;
	}

	/**
	 * The thumbnail is the selected, pressed and rollover-selected icon, and the blank image is
	 * the normal one, so a selected button shows its panel. The size is fixed to the thumbnail,
	 * and every button starts selected, so all panels are included until the user deselects some.
	 */
	private void setButtonImage(BufferedImage pressed, BufferedImage unpressed, JToggleButton button,int h, int w)
	{
		ImageIcon pressedIcon = new ImageIcon(pressed);
		ImageIcon icon = new ImageIcon(unpressed);
		button.putClientProperty("CYREREX_PLAIN_BUTTON",true);
		button.setSelectedIcon(pressedIcon);
		button.setPressedIcon(pressedIcon);
		button.setRolloverSelectedIcon(pressedIcon);
		button.setIcon(icon);
		button.setMinimumSize(new Dimension(w,h));
		button.setPreferredSize(new Dimension(w,h));
		button.setMaximumSize(new Dimension(w,h));
		button.setSelected(true);

	}

	/**
	 * OK only closes the dialog; callers then read the checkbox accessors and call
	 * getPrintableImages, which work on the components of the disposed dialog.
	 */
	@Override
	protected void onOK() {
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	/**
	 * Each accessor reads its checkbox live, so the answer reflects the last change made by the
	 * user or by setDefaultOptions.
	 */
	public boolean colorImage()
	{
		return m_ColorsCB.isSelected();
	}
	
	public boolean largeImage() {
		return m_LargeImagesCB.isSelected();
	}
	
	public boolean singleImage() {
		return m_SingleImageCB.isSelected();
	}
	
	public boolean largeFonts() {
		return m_LargeFontsCB.isSelected();
	}
	
	public boolean printAsShown() {
		return m_WysiwygCB.isSelected();
	}

	public boolean setAsDefault() {
		return m_SetAsDefaultCB.isSelected();
	}

	/**
	 * Filled by getPrintableImages; before that call it is null.
	 */
	public Object[][] getPrintablePanelInfos()
	{
		return m_PanelInfos;
	}
	/**
	 * Turns the current selection into images: it filters the groups, recomputes the layout with
	 * the chosen options, then either composes one canvas or returns one image per group or per
	 * range division. pm receives progress notes without a null check. Afterwards the group
	 * vectors hold only the selected groups and panels, so a later call works on the reduced
	 * selection.
	 */
	public Vector<BufferedImage> getPrintableImages(ProgressMonitor pm)
	{
		boolean colorImg = m_ColorsCB.isSelected();
		boolean singleImg = m_SingleImageCB.isSelected();
		// Short grayscale output is used only when saving without color; prints and color saves
		// use 8-bit gray or RGB.
		boolean shortImg = !m_PrintDialog && !colorImg ? true : false;
		m_ScaleOption = m_LargeImagesCB.isSelected();
		m_FontsOption = m_LargeFontsCB.isSelected();
		m_WysiwygOption = m_WysiwygCB.isSelected();
		
		
		String debugStr = String.format("getPrintableImages() m_TotalW=%d, m_TotalH=%d, colorImg:%d, singleImg:%d, shortImg:%d, m_ScaleOption:%d, m_WysiwygOption:%d",
				m_TotalW, m_TotalH, colorImg ? 1 : 0, singleImg ? 1 : 0, shortImg ? 1 : 0, m_ScaleOption ? 1 : 0, m_WysiwygOption ? 1: 0);
		RxLogWriter.LOG.debug(debugStr);


		Vector<BufferedImage> outputImages = new Vector<BufferedImage>();
		Vector<OrientationInfo> infos = new Vector<OrientationInfo>();
		for(OrientationInfo info: m_UpperPanels)
		{
			// oraganizeSelection rewrites each group's panels and grid to match its selected
			// buttons, or in range mode to the focused grid panel; groups with nothing selected
			// drop out.
			boolean noneSelected = info.oraganizeSelection();
			if(!noneSelected)
				infos.add(info);
		}
		m_UpperPanels = infos;
		
		infos = new Vector<OrientationInfo>();
		for(OrientationInfo info: m_LowerPanels)
		{
			boolean noneSelected = info.oraganizeSelection();
			if(!noneSelected)
				infos.add(info);
		}
		m_LowerPanels = infos;
		
		// Offsets and totals are recomputed because the panel counts and the large-image option
		// may now differ from the thumbnail layout.
		setupOrientations();

		Graphics2D graph = null;
		BufferedImage outputImage = null;
		// The combined canvas is one BORDER larger than the layout in both directions.
		if(singleImg)
		{
			pm.setNote(ResImg3D.L_SAVE2D_ALLOCATING);
			if(shortImg)
				outputImage = ImageTools.createGrayscaleImage(m_TotalW + BORDER,m_TotalH + BORDER,12);
			else
				if(colorImg)
					outputImage = new BufferedImage(m_TotalW + BORDER,m_TotalH + BORDER,BufferedImage.TYPE_INT_RGB);
				else
					outputImage = new BufferedImage(m_TotalW + BORDER,m_TotalH + BORDER,BufferedImage.TYPE_BYTE_GRAY);
			graph = outputImage.createGraphics();
			graph.setRenderingHint(
					RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		}
		int infoc = 0;
		// In range mode, each ranged group yields m_Division entries and every other group yields
		// one. Otherwise there is one entry for a combined image, or one entry per group.
		if(m_SpecifyRange.isSelected())
		{
			int c = 0;
			for(OrientationInfo info : m_UpperPanels)
			{
				if(info.m_RangeSpecified)
					c += info.m_Division;
				else
					c++;
			}
			for(OrientationInfo info : m_LowerPanels)
			{
				if(info.m_RangeSpecified)
					c += info.m_Division;
				else
					c++;
			}
			m_PanelInfos = new Object[c][];
		}
		else
		{
			m_PanelInfos = singleImg ? new Object[1][] : new Object[m_UpperPanels.size() + m_LowerPanels.size()][];
		}
			
		Vector<OrientationInfo> pans[] = new Vector[2];
		pans[0] = m_UpperPanels;
		pans[1] = m_LowerPanels;
		BufferedImage bi;
		// Upper groups are processed before lower ones, and c numbers the groups within each list
		// for the progress note.
		for(Vector<OrientationInfo> pan : pans)
		{
			int c = 1;
			for(OrientationInfo info : pan)
			{
				
				if(pan == m_UpperPanels)
				{
					pm.setNote(ResImg3D.L_SAVE2D_GETTING_UPPER + " " + c + "/" + pan.size());
				}
				else
				{
					pm.setNote(ResImg3D.L_SAVE2D_GETTING_LOWER + " " + c + "/" + pan.size());
				}
				
				// Splits the group's included slice positions into up to m_Division images. sp
				// moves to the next included position, one image is painted starting there, and
				// then sp skips past Rows*Cols included positions. For example, with positions 0
				// to 9 included, a 2 by 2 grid and 3 divisions, the images start at 0, 4 and 8,
				// and the last one holds 8 and 9.
				if(m_SpecifyRange.isSelected() && info.m_RangeSpecified)
				{
					int sp = 0;
					int ep = info.m_NotIncluded.length;
					int iiisd = info.m_Rows*info.m_Cols;
					for(int i=0; i<info.m_Division; i++)
					{
						boolean hassome = false;
						for(int k=sp; k<ep; k++)
						{
							if(!info.m_NotIncluded[k])
							{
								hassome = true;
								sp = k;
								break;
							}
						}
						// Stops when no included position remains from sp onward.
						if(!hassome)
							break;
						bi = info.getShortImage(shortImg,colorImg, singleImg, pm, sp);
						if(singleImg)
						{
							// With a single canvas, each division is drawn at the group's offset;
							// the division listener disables single-image output once more than
							// one division is chosen.
							graph.drawImage(bi, info.getOffsetX(), info.getOffsetY(), null);
						}
						else
							outputImages.add(bi);
						int ic = 0;
						for(int k=sp; k<ep; k++)
						{
							if(!info.m_NotIncluded[k])
							{
								ic++;
								if(ic == iiisd)
								{
									sp = k+1;
									break;
								}
							}
						}
						// The guard keeps extra divisions from writing past the array, which was
						// sized before painting.
						if(infoc < m_PanelInfos.length)
							 m_PanelInfos[infoc] = info.getPanelInfo(0);
						infoc++;
					}
				}
				else
				{
					bi = info.getShortImage(shortImg,colorImg, singleImg, pm, 0);
					if(singleImg)
					{
						//if panel is a renderer panel, center the image within graph
						int dx = 0;
						int dy = 0;
						if(info.isRenderer() && pans.length == 1)
						{
							dx = (outputImage.getWidth()-info.getOffsetX()-bi.getWidth())/2;
							dy = (outputImage.getHeight()-info.getOffsetY()-bi.getHeight())/2;
						}
						graph.drawImage(bi, info.getOffsetX()+dx, info.getOffsetY()+dy, null);

						RxLogWriter.LOG.debug("drawSingleImage: outputImage: "+outputImage.getWidth()+","+outputImage.getHeight()+" bi: "+bi.getWidth()+","+bi.getHeight()+" info.offset: "+info.getOffsetX()+","+info.getOffsetY());
					}
					else
					{
						outputImages.add(bi);

						m_PanelInfos[infoc] = info.getPanelInfo(0);
						infoc++;
						RxLogWriter.LOG.debug("non single image, adding: bi: "+bi.getWidth()+","+bi.getHeight());
					}
				}
				c++;
			}
		}
		// A combined image is flagged when any group mixes panel scales or when the groups differ
		// in scale. The flag goes to index 8 of the single metadata entry, which is taken from the
		// first upper group, or from the first lower group if there is no upper group.
		if(singleImg)
		{
			outputImages.add(outputImage);
			boolean incoherentScale = false;
			double scale = -1;
			for(OrientationInfo oi : m_UpperPanels)
			{
				if(oi.hasIncoherentScale()){
					incoherentScale = true;
					break;
				}
				if(scale < 0)
					scale = oi.m_Scale;
				else
					if(scale != oi.m_Scale)
					{
						incoherentScale = true;
						break;
					}
			}
			for(OrientationInfo oi : m_LowerPanels)
			{
				if(oi.hasIncoherentScale()){
					incoherentScale = true;
					break;
				}
				if(scale < 0)
					scale = oi.m_Scale;
				else
					if(scale != oi.m_Scale)
					{
						incoherentScale = true;
						break;
					}
			}
			if(m_UpperPanels.size() > 0)
				m_PanelInfos[0] = m_UpperPanels.get(0).getPanelInfo(0);
			else
				if(m_LowerPanels.size() > 0)
					m_PanelInfos[0] = m_LowerPanels.get(0).getPanelInfo(0);
			if(m_PanelInfos[0] != null)
				m_PanelInfos[0][8] = new Boolean(incoherentScale);
			return outputImages;
		}
		
		return outputImages;
	}
	
	/**
	 * Emptying the groups makes getPrintablePanels return an empty list after a cancel.
	 */
	@Override
	protected void onCancel()
	{
		m_UpperPanels.clear();
		m_LowerPanels.clear();
		super.onCancel();
	}
	
	/**
	 * Only in range mode and only for "CP" and "CA" panels does this return the inclusion mask of
	 * the "CC" group, which paintCursors receives. Every other case returns null, as does a
	 * missing "CC" group.
	 */
	public boolean[] getReferenceHideList(String moduleKey)
	{
		if(!m_SpecifyRange.isSelected())
			return null;
		if(!moduleKey.equals("CP") &&
				!moduleKey.equals("CA"))
			return null;
		return getHideList("CC");
	}

	/**
	 * Returns the mask of the first group with this key, searching upper groups before lower ones.
	 * It returns null if no group matches or if the match is an "R" group, whose mask is never
	 * created.
	 */
	public boolean[] getHideList(String moduleKey)
	{
		for(OrientationInfo info : m_UpperPanels)
		{
			String key = info.getModuleKey();
			if(key.equals(moduleKey)) return info.getNotIncludedList();
		}
		for(OrientationInfo info : m_LowerPanels)
		{
			String key = info.getModuleKey();
			if(key.equals(moduleKey)) return info.getNotIncludedList();
		}
		return null;
	}

	/**
	 * True for null and for every key outside the five listed. These panels get whole-canvas
	 * orientation labels, while the five listed keys get labels per grid cell in getShortImage.
	 */
	public static boolean singleLabelPanel(String mKey)
	{
		if(mKey == null) return true;
		if(!(mKey.equals("CC") ||
				mKey.equals("PAL") ||
				mKey.equals("PAR") ||
				mKey.equals("CL") ||
				mKey.equals("CR")))
			return true;
		return false;
	}

	/**
	 * Numeric code stored at index 0 of each metadata entry and passed to ImgPrintEditor for the
	 * group's title. "CR" and "PAR" share 11, "CL" and "PAL" share 12, and null or unknown keys
	 * give 0. Code 13 makes OrientationInfo skip range division.
	 */
	public static int getPanelType(String mKey)
	{
		if(mKey == null) return 0;
		if(mKey.equals("X")) return 2;
		if(mKey.equals("Y")) return 1;
		if(mKey.equals("Z")) return 3;
		if(mKey.equals("PA")) return 5;
		if(mKey.equals("PS")) return 4;
		if(mKey.equals("PP")) return 6;
		if(mKey.equals("CA")) return 7;
		if(mKey.equals("CP")) return 8;
		if(mKey.equals("CC")) return 9;
		if(mKey.equals("TA")) return 10;
		if(mKey.equals("CR")) return 11;
		if(mKey.equals("CL")) return 12;
		if(mKey.equals("PAR")) return 11;
		if(mKey.equals("PAL")) return 12;
		if(mKey.equals("R")) return 13;
		return 0;
	}



	/**
	 * One group of panels shown as a grid. It holds the group's toggle buttons, its offset in the
	 * composed image and its metadata. For keys other than "R" it also holds the range and
	 * division controls it adds to the dialog's columns, and the state they edit. As an inner
	 * class it reads the dialog's option flags and controller directly.
	 */
	public class OrientationInfo
	{
		/**
		 * Grid columns and rows for the as-shown layout; oraganizeSelection shrinks them to the
		 * number of selected panels.
		 */
		int m_DimX;
		int m_DimY;
		boolean m_WidthVary;
		IPrintablePanel m_Panels[];
		/**
		 * Metadata arrays filled by getShortImage, with one slot per panel position.
		 */
		Object[][] m_PanelInfo;
		JToggleButton m_Buttons[];
		boolean m_First = true;
		boolean m_Renderer = false;
		boolean m_ScaledRenderer = true;
		int m_OffsetX = 0;
		int m_OffsetY = 0;
		/**
		 * The range-mode grid for each output image and the number of output images, updated by
		 * the division combo box and the row and column fields.
		 */
		int m_Rows = 1;
		int m_Cols = 1;
		int m_Division = 1;
		String m_Range = "";
		/**
		 * True unless the key is "R"; the group's range checkbox toggles it.
		 */
		boolean m_RangeSpecified = true;
		/**
		 * One entry per slice position, where true means excluded. Index k corresponds to number k
		 * + 1 in the range text, and m_InclusionCount counts the false entries.
		 */
		boolean m_NotIncluded[];
		int m_InclusionCount;
		String m_ModuleKey;
		/**
		 * Scale of the first panel; m_IncoherentScale records whether any panel of the group
		 * differs from it.
		 */
		double m_Scale = 1;
		boolean m_IncoherentScale = false;
		
		
		/**
		 * panels must hold at least one panel, because the module key and the scale come from the
		 * first one.
		 */
		OrientationInfo(IPrintablePanel panels[], int dimX, int dimY, boolean widthVary, boolean renderer, boolean scaledRenderer)
		{
			m_DimX = dimX;
			m_DimY = dimY;
			m_WidthVary = widthVary;
			m_Panels = panels;
			m_PanelInfo = new Object[m_Panels.length][];
			m_Renderer = renderer;
			m_ScaledRenderer = scaledRenderer;
			m_ModuleKey = panels[0].getModuleKey();
			m_Scale = panels[0].getScale();

			for(IPrintablePanel pp : panels)
			{
				double scale = pp.getScale();
				if(scale != m_Scale)
				{
					m_IncoherentScale = true;
					break;
				}
			}
			int panelType = getPanelType(m_ModuleKey);
			if(panelType == 13)
			{
				m_RangeSpecified = false;
			}
			else
			{
				String ptitle = ImgPrintEditor.snapshotTypeToString(panelType);
				JLabel titleLabel = new JLabel(ptitle);
				titleLabel.setAlignmentX(0f);
				
				
				// maxr counts the slice positions, one slice distance apart, that fit on both
				// sides of the current slice, plus the current one. For example, distance 2.0 and
				// pixel size 0.5 give voxDist 4, and current 10 with range 30 gives 2 + 5 + 1 = 8.
				// "CC" divides by the exact voxDist, and other keys divide by voxDist rounded to a
				// whole number.
				double voxDist = m_Controller.getDistance(m_ModuleKey)/m_Controller.getPixelSize(m_ModuleKey);
				double current = m_Controller.getCurrentSlice(m_ModuleKey);
				double total = m_Controller.getDataRange(m_ModuleKey);
				int maxr;
				if(m_ModuleKey.equals("CC"))
					maxr = (int)(current/voxDist) + (int)((total-current)/voxDist) + 1;
				else
					maxr = (int)(current/(int)(voxDist+0.5)) + (int)((total-current)/(int)(voxDist+0.5)) + 1;
				// Counts below 1 or above one million fall back to a single position.
				if(maxr < 1 || maxr > 1000000)
					maxr = 1;
				// Picks a near-square grid: rows = maxr / floor(sqrt(maxr)), columns = maxr /
				// rows, plus one column if the product falls short. For example, 8 gives 4 rows
				// and 2 columns, and 10 gives 3 rows and 4 columns.
				int root = (int)Math.sqrt(maxr);
				if (root == 0)
				{
					root = 1;
				}
				int rows = maxr/root;
				if (rows == 0)
				{
					rows = 1;
				}
				int columns = maxr/rows;
				if (columns == 0)
				{
					columns = 1;
				}
				if (columns*rows < maxr)
				{
					columns++;
				}
				// Each group adds one control to every division column, so a group's controls line
				// up across the columns in insertion order.
				final JCheckBox rangeCheckBox = new JCheckBox(ptitle);
				m_DivisionPanelC2.add(rangeCheckBox);
				rangeCheckBox.setAlignmentX(0f);

				// The text field starts with the full range, which matches the all-included mask
				// created below.
				String range = "1-" + maxr;
				JPanel rangep = PanelFactory.createEmptyPanel(0);
				JLabel availableRange = new JLabel("(" + range + ") ");
				final JTextField rangeTextField = new JTextField(range);
				rangeTextField.setColumns(6);
				availableRange.setAlignmentX(RIGHT_ALIGNMENT);
				rangeTextField.setAlignmentX(RIGHT_ALIGNMENT);
				rangep.add(rangeTextField);
				rangep.add(Box.createHorizontalGlue());
				rangep.add(availableRange);
				m_DivisionPanelC3.add(rangep);
				
				JPanel divP = PanelFactory.createEmptyPanel(0);
				String[] divs = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
				final JComboBox divComboBox = new JComboBox<String>(divs);
				m_DivisionPanelC4.add(divComboBox);
				divP.add(divComboBox);
				divP.add(Box.createHorizontalStrut(1));
				JLabel iwith = new JLabel(ResImg3D.L_IMAGES_WITH);
				divP.add(iwith);
				m_DivisionPanelC4.add(divP);

				final JTextField rowTextField = new JTextField(""+rows);
				rowTextField.setColumns(3);
				m_DivisionPanelC5.add(rowTextField);
				rowTextField.setAlignmentX(LEFT_ALIGNMENT);
				
				final JTextField colTextField = new JTextField(""+columns);
				colTextField.setColumns(3);
				m_DivisionPanelC6.add(colTextField);
				colTextField.setAlignmentX(LEFT_ALIGNMENT);
				
				final JLabel sizeLabel = new JLabel(getDivisionSize(
						panels[0], rows, columns));
				m_DivisionPanelC7.add(sizeLabel);
				sizeLabel.setAlignmentX(LEFT_ALIGNMENT);


				final JComponent[] c = {titleLabel,
						rangeCheckBox, availableRange,rangeTextField,
						rangep, divComboBox, iwith, divP, rowTextField, colTextField, sizeLabel};

				LayoutTools.makeSameSize(c,(short) 2);
				
				// Unchecking the range checkbox disables this group's other controls and turns
				// range mode off for this group only.
				rangeCheckBox.setSelected(true);
				rangeCheckBox.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						for (JComponent jc: c) {
							if(!(jc instanceof JCheckBox))
								jc.setEnabled(rangeCheckBox.isSelected());
							m_RangeSpecified = rangeCheckBox.isSelected(); 
						}
					}
				});
				final int fmaxr = maxr;
				final IPrintablePanel p = panels[0];
				// A new boolean array is all false, so every position starts included.
				m_NotIncluded = new boolean[maxr];
				m_InclusionCount = maxr;
				// Parses the range text again whenever it changes; the parse is deferred with
				// invokeLater and rebuilds m_NotIncluded.
				class RangeListener implements DocumentListener
				{
					public volatile boolean dontcheck = false;

					// Parses a range text such as "1-3,5,8-" into the inclusion mask
					private void checkRange(DocumentEvent e)
					{
						if (dontcheck)
						{
							return;
						}
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								String range = rangeTextField.getText();
								RxLogWriter.LOG.debug(range);
								m_Range = range;
								int i = range.length();
								boolean rangeon = false;
								// Every position is excluded before parsing, so only the numbers
								// present in the text end up included.
								for(int j=0; j< fmaxr; j++)
								{
									m_NotIncluded[j] = true;
								}
								int firstno = -1;
								// Characters other than digits, commas and dashes are skipped. A
								// number followed by a dash opens a range, the next number closes
								// it inclusively, and a lone number counts when a comma or the end
								// follows it. For example, "1-3,5,8-" with 10 positions includes 1
								// to 3, 5, and 8 to 10, seven in all, while a reversed range such
								// as 5-3 includes nothing.
								for(int j=0; j<i; j++)
								{
									char c = range.charAt(j);
									if(!(Character.isDigit(c) ||
											c == ',' ||
											c == '-'))
										continue;
									if(Character.isDigit(c))
									{
										String n = new String();
										do
										{
											n += c;
											j++;
											if(j<i)
												c = range.charAt(j);
										}
										while(j<i && Character.isDigit(c));
										
										int no = -1;
										try
										{
											no = Integer.parseInt(n);
										}
										catch(NumberFormatException e)
										{
										}
										// An unparsable or out-of-range number beeps and stops
										// parsing. The positions parsed so far stay in the mask,
										// and the previous inclusion count is kept.
										if(no < 1 || no > fmaxr)
										{
											Toolkit.getDefaultToolkit().beep();
											return;
										}
										if(!rangeon)
										{	
											if(j<i && range.charAt(j) == '-')
											{
												firstno = no;
												rangeon = true;
											}
											else if(j == i || (j < i && range.charAt(j) == ','))
											{
												m_NotIncluded[no-1] = false;
											}
										}
										else
										{
											for(int k=firstno; k<=no; k++)
											{
												m_NotIncluded[k-1] = false;
											}
											rangeon = false;
										}
									}
								}
								// An open range at the end runs up to the last position.
								if(rangeon)
								{
									for(int k=firstno; k<=fmaxr; k++)
									{
										m_NotIncluded[k-1] = false;
									}
								}
								m_InclusionCount = 0;
								for(int j=0; j< fmaxr; j++)
								{
									if(!m_NotIncluded[j])
									{
										m_InclusionCount++;
									}
								}
								// Selecting the same index again still fires the combo box's
								// action listener, which recomputes rows and columns from the new
								// count.
								if(m_InclusionCount > 0){
									divComboBox.setSelectedIndex(divComboBox.getSelectedIndex());
								}
							}
						});
					}

					@Override
					public void insertUpdate(DocumentEvent e)
					{
						checkRange(e);
					}

					@Override
					public void removeUpdate(DocumentEvent e)
					{
						checkRange(e);
					}
					@Override
					public void changedUpdate(DocumentEvent e)
					{
						checkRange(e);
					}
				};
				rangeTextField.getDocument().addDocumentListener(new RangeListener());

				// Keeps the row and column fields consistent with the number of included positions
				// per image; dontcheck mutes the document events caused by writing the corrected
				// values back.
				class MyDocumentListener implements DocumentListener
				{
					public volatile boolean dontcheck = false;

					private void checkRowCols(DocumentEvent e)
					{
						if (dontcheck)
						{
							return;
						}
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								int rows = 1;
								int cols = 1;
								int nmax;
								try{
									rows = Integer.parseInt(rowTextField.getText());
									cols = Integer.parseInt(colTextField.getText());
								}
								catch(Exception e){}
								
								// nmax is the number of positions per image, ceil(count /
								// divisions), and at least 1.
								int div = divComboBox.getSelectedIndex()+1;
								nmax = (m_InclusionCount)/div;
								if(nmax*div < m_InclusionCount)
									nmax++;
								if(nmax < 1)
									nmax = 1;
								
								// Values that fail to parse stay at 1, and both values are then
								// clamped to 1..nmax.
								if(rows<1)
									rows = 1;
								if(cols<1)
									cols = 1;
								
								if(rows > nmax)
								{
									rows = nmax;
								}
								if(cols > nmax)
								{
									cols = nmax;
								}

								// The field just edited keeps its value, and the other becomes
								// ceil(nmax / edited). For example, 20 included positions in 2
								// images give nmax 10, and typing 3 rows yields 4 columns.
								if(e.getDocument().equals(rowTextField.getDocument()))
								{
									cols = nmax/rows;
									if(cols<1)
										cols = 1;
									if(cols*rows < nmax)
										cols++;

								}
								else
								{
									rows = nmax/cols;
									if(rows<1)
										rows = 1;
									if(cols*rows < nmax)
										rows++;
								}
								sizeLabel.setText(getDivisionSize(
										p, rows, cols));
								dontcheck = true;
								final int frows = rows;
								final int fcolumns = cols;
								rowTextField.setText(""+frows);
								colTextField.setText(""+fcolumns);
								dontcheck = false;
								// Range painting in getShortImage and the width and height
								// computations read these fields.
								m_Rows = rows;
								m_Cols = cols;
								m_Division = div;
							}
						});
					}

					@Override
					public void insertUpdate(DocumentEvent e)
					{
						checkRowCols(e);
					}

					@Override
					public void removeUpdate(DocumentEvent e)
					{
						checkRowCols(e);
					}

					@Override
					public void changedUpdate(DocumentEvent e)
					{
						checkRowCols(e);
					}
				}
				MyDocumentListener rowcol = new MyDocumentListener();
				rowTextField.getDocument().addDocumentListener(rowcol);
				colTextField.getDocument().addDocumentListener(rowcol);
				// Choosing a division count recomputes a near-square grid for ceil(count /
				// divisions) positions per image and writes it to the fields while their listener
				// is muted.
				divComboBox.addActionListener(new ActionListener() {
					@Override
		            public void actionPerformed(ActionEvent ae) {

						int nmax, rows, columns;
						
						int sel =  divComboBox.getSelectedIndex();
						// The division count cannot exceed the number of included positions; for
						// example, with 3 included, choosing 5 resets the box to 3.
						if(sel+1 > m_InclusionCount){
							sel = m_InclusionCount-1;
							divComboBox.setSelectedIndex(sel);
						}
						sel = sel+1;
						if(sel<1) sel = 1;

						nmax = (m_InclusionCount)/sel;
						if(nmax*sel < m_InclusionCount)
							nmax++;

						// For example, 7 included positions in 2 images give nmax 4 and a 2 by 2
						// grid.
						int root = (int)Math.sqrt(nmax);
						if (root == 0)
						{
							root = 1;
						}
						rows = nmax/root;
						if (rows == 0)
						{
							rows = 1;
						}
						columns = nmax/rows;
						if (columns == 0)
						{
							columns = 1;
						}
						if (columns*rows < nmax)
						{
							columns++;
						}

						rowcol.dontcheck = true;
						rowTextField.setText(""+rows);
						colTextField.setText(""+columns);
						rowcol.dontcheck = false;
						sizeLabel.setText(getDivisionSize(
								p, rows, columns));
						m_Rows = rows;
						m_Cols = columns;
						m_Division = sel;			
						
						// More than one division forces separate images by clearing and disabling
						// the single-image checkbox.
						if(m_Division>1){
							m_SingleImageCB.setSelected(false);
							m_SingleImageCB.setEnabled(false);
						}else{
							m_SingleImageCB.setEnabled(true);
						}

		            }
	        	});
				
				m_Rows = rows;
				m_Cols = columns;
				m_Range = rangeTextField.getText();
				
				// The division controls stay disabled until the specify-division radio button is
				// chosen. This runs for every non-"R" group, so it also disables the controls that
				// earlier groups added.
				enableAllChildren(m_DivisionPanel, false);
				PanelFactory.setDockedLookAndFeel(m_DivisionPanel);
			}
		}
		
		public String getModuleKey()
		{
			return m_ModuleKey;
		}
		public boolean[] getNotIncludedList()
		{
			return m_NotIncluded;
		}
		
		/**
		 * Estimates the printed size in millimetres from the first panel's image: pixel size times
		 * image width times columns, and likewise for the height. For example, a 200 by 150 image
		 * with 3 columns, 2 rows and pixel size 0.1 gives 60 × 30 mm. Returns N/A when the panel
		 * has no image.
		 */
		private String getDivisionSize(IPrintablePanel p, int rows, int cols)
		{
			BufferedImage i = p.getImage(m_WysiwygOption);
			if(i == null)
				return "N/A";
			int w = i.getWidth();
			int h = i.getHeight();
			int mmw = (int)(w*cols*m_PixelSize);
			int mmh = (int)(h*rows*m_PixelSize);
			return mmw + " \u00D7 " + mmh + " mm";
		}
		public Object[] getPanelInfo(int panel)
		{
			return m_PanelInfo[panel];
		}
		
		public boolean hasIncoherentScale()
		{
			return m_IncoherentScale;
		}
		
		/**
		 * Width in pixels that this group needs in the composed image, including a BORDER per
		 * cell, doubled when large images are on.
		 */
		public int getWidth()
		{
			int width = 0;
			if(m_Renderer)
			{
				width = m_Panels[0].getImage(m_WysiwygOption).getWidth();
				// Scaled renderers fit their larger side to m_DataDim unless printing as shown;
				// for example, 512 by 256 with m_DataDim 400 gives width 400.
				if (m_ScaledRenderer && !m_WysiwygOption) {
					int height = m_Panels[0].getImage(m_WysiwygOption).getHeight();
					
					int scaleDim = width;
					if(height > width) scaleDim = height;
					double scale = (double)m_DataDim/(double)scaleDim;
					width = (int)(width*scale+0.5);
				}
				// A renderer's width gets a single BORDER, added after the doubling.
				return (m_ScaleOption ? (width*2 + BORDER) : (width+BORDER));
			}
			if(m_SpecifyRange.isSelected() && m_RangeSpecified)
			{
					// Range mode with varying widths walks the first Rows*Cols slot positions,
					// starting from the lowest position aligned with the focus slice, and keeps
					// the widest included slice. For example, a focus at 13 with distance 5 gives
					// positions 3, 8, 13 and so on.
					if(m_WidthVary)
					{
						double pixelSize = m_Controller.getPixelSize(m_ModuleKey);
						double oldpos = m_Controller.getCurrentSlice(m_ModuleKey);
						double focuspos = oldpos*pixelSize;
						double maxpos = pixelSize*m_Controller.getDataRange(m_ModuleKey);
						double dist = m_Controller.getDistance(m_ModuleKey);
						int maxsteps = (int)(maxpos/dist);
						int focusstep = (int)(focuspos/dist);
						double pos = focuspos - focusstep*dist;
						if(pos < 0) pos += dist;
						int maxW = 0;
						int index = 0;
						
						for(int i=0; i<m_Rows; i++)
						{
							for(int j=0; j< m_Cols; j++)
							{
								if(index < m_NotIncluded.length)
								{
									if(!m_NotIncluded[index])
									{
										int w = m_Controller.getSliceWidth((int)(pos/pixelSize + 0.5), m_ModuleKey);
										if(w > maxW)
											maxW = w;
									}
									pos += dist;
									index++;
								}
								else
									break;
							}
						}
						width  = (maxW + BORDER)*m_Cols;
							
						
					}
					else
					{
						int w = m_Panels[0].getImage(m_WysiwygOption).getWidth();
						width = (w + BORDER)*m_Cols;
					}
			}
			else
			{
				// For panels of different widths, the group width is the widest row, where each
				// cell adds its image width plus BORDER.
				if(m_WidthVary)
				{
					int rowWidth = 0;
					int maxRowWidth = 0;
					for(int i=0; i< m_DimY; i++)
					{
						for(int j=0; j< m_DimX; j++)
						{
							int index = i*m_DimX + j;
							if(index < m_Panels.length)
								rowWidth += (m_Panels[index].getImage(m_WysiwygOption).getWidth() + BORDER);
						}
						if(maxRowWidth < rowWidth)
							maxRowWidth = rowWidth;
						rowWidth = 0;
					}
					width = maxRowWidth;
				}
				else
					width = m_DimX*(m_Panels[0].getImage(m_WysiwygOption).getWidth() + BORDER);
			}
			
			return m_ScaleOption ? width*2 : width;
			
		}
		
		/**
		 * Height mirrors the width rules: renderers fit to m_DataDim, range mode uses m_Rows cells
		 * of the first panel's height, and the as-shown layout uses m_DimY cells.
		 */
		public int getHeight()
		{
			if(m_Renderer)
			{
				int height = m_Panels[0].getImage(m_WysiwygOption).getHeight();
				
				if (m_ScaledRenderer && !m_WysiwygOption) {
					int width = m_Panels[0].getImage(m_WysiwygOption).getWidth();
					
					int scaleDim = width;
					if(height > width) scaleDim = height;
					double scale = (double)m_DataDim/(double)scaleDim;
					height = (int)(height*scale+0.5);
				}
				return (m_ScaleOption ? (height*2 + BORDER) : (height+BORDER));
			}
			int h = 0;
			if(m_SpecifyRange.isSelected() && m_RangeSpecified)
			{
				int ph = m_Panels[0].getImage(m_WysiwygOption).getHeight();
				h = (ph + BORDER)*m_Rows;
			}
			else
				h = m_DimY*(m_Panels[0].getImage(m_WysiwygOption).getHeight() + BORDER);
			return m_ScaleOption ? h*2 : h;
		
		}

		public void setFirst(boolean first)
		{
			m_First = first;
		}

		public boolean isRenderer()
		{
			return m_Renderer;
		}
		
		public void setOffsets(int x, int y)
		{
			m_OffsetX = x;
			m_OffsetY = y;
		}
		public int getOffsetX()
		{
			return m_OffsetX;
		}

		public int getOffsetY()
		{
			return m_OffsetY;
		}

		public void setButtons(JToggleButton buttons[])
		{
			m_Buttons = buttons;
		}
		
		/**
		 * Reduces the group to what will be painted and returns true when nothing is left. Outside
		 * range mode it needs the buttons set by setupDialog. For example, 5 of 6 panels selected
		 * with 3 columns give a 3 by 2 grid, and 2 selected give a single row of 2.
		 */
		public boolean oraganizeSelection()
		{
			Vector<IPrintablePanel> v = new Vector<IPrintablePanel>();
			boolean noneSelected = false;
			if(m_SpecifyRange.isSelected() && m_RangeSpecified)
			{
				// Range mode keeps only the panel focused in the controller's grid, because ranged
				// painting uses only the first panel and moves it through the slice positions.
				SliceView grid = m_Controller.getPanelGrid(m_ModuleKey);
				v.add(m_Panels[grid.getGridFocus()]);
			}
			else
			{
				for(int i=0; i<m_Buttons.length; i++)
				{
					if(m_Buttons[i].isSelected())
					{
						v.add(m_Panels[i]);
					}
				}
			}
			int selectCnt = v.size();
			if(selectCnt == 0)
			{
				noneSelected = true;
			}
			else
			{
				m_Panels = new IPrintablePanel[selectCnt];
				for(int i=0; i<v.size(); i++)
				{
					m_Panels[i] = v.get(i);
				}
				if(selectCnt <= m_DimX)
				{
					m_DimX = selectCnt;
					m_DimY = 1;
				}
				else
				{
					m_DimY = (int)Math.ceil((double)selectCnt/(double)m_DimX);
				}
			}
			return noneSelected;
		}

		/**
		 * Paints this group into a new image sized by getWidth and getHeight, adding a BORDER when
		 * it is a separate image. Renderer groups draw one picture. Other groups paint each panel
		 * with paintPanelImage, either through the range positions from startpos or through the
		 * selected panels in grid order, and fill m_PanelInfo as they go.
		 */
		public BufferedImage getShortImage(boolean shortImage, boolean color, boolean singleImage, ProgressMonitor pm, int startpos)
		{
			BufferedImage image;
			int w = getWidth();
			int h = getHeight();
			double mmUnit;
			double scale;
			Graphics2D graph;
			BufferedImage outputImage;
			IPrintablePanel panel;
			int posX;
			int posY;
			int index = 0;
			
			String debugStr = String.format("getShortImage() m_TotalW=%d, m_TotalH=%d, m_DataDim=%d, colorImg:%d, singleImg:%d, shortImg:%d, m_ScaleOption:%d, m_WysiwygOption:%d",
					m_TotalW, m_TotalH, m_DataDim, color ? 1 : 0, singleImage ? 1 : 0, shortImage ? 1 : 0, m_ScaleOption ? 1 : 0, m_WysiwygOption ? 1: 0);
			RxLogWriter.LOG.debug(debugStr);
			
			if(!singleImage)
			{
				w = w + BORDER;
				h = h + BORDER;
			}
			// Color takes precedence over shortImage; otherwise short images get 12-bit grayscale
			// and the rest 8-bit gray.
			if(color)
				outputImage = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
			else if(shortImage)
				outputImage = ImageTools.createGrayscaleImage(w,h,12);
			else
				outputImage = new BufferedImage(w,h,BufferedImage.TYPE_BYTE_GRAY);
			graph = outputImage.createGraphics();
			graph.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
	
			graph.setRenderingHint(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			graph.setRenderingHint(
					RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			index = 0;
			panel = null;
			scale = 1.0;
			image = null;
			mmUnit = 1;
			// Drawing starts one BORDER in, or one and a half BORDERs (9 pixels) when large images
			// are on.
			posX = m_ScaleOption ? BORDER*3/2 : BORDER;
			posY = m_ScaleOption ? BORDER*3/2 : BORDER;
			if(m_Renderer)
			{
				m_PanelInfo[index] = new Object[9];
				m_PanelInfo[index][0] = new Integer(getPanelType(m_ModuleKey));
				m_PanelInfo[index][1] = new Double(0);
				m_PanelInfo[index][2] = new Double(0);
				
				if(shortImage)
				{
					image = m_Panels[0].getImage16(m_WysiwygOption);
				}
				else
				{
					image = m_Panels[0].getImage(m_WysiwygOption);					
				}
				scale = 1;
				// Because dataDim is set to the image width, scale reduces to scaleF: 1, or 2 with
				// large images.
				if(m_WysiwygOption)
				{
					int dataDim = m_DataDim;
					double scaleF = m_ScaleOption ? 2.0 : 1.0;
					dataDim = image.getWidth();
					scale = (dataDim*scaleF)/(double)(image.getWidth());
					image = ImageTools.scaleImage(image, scale, AffineTransformOp.TYPE_BILINEAR);
					w = image.getWidth() + BORDER;
					h = image.getHeight() + BORDER; 
				}
				else
				{
					// Otherwise the image is fitted into the canvas with its aspect ratio kept,
					// and centered by adding half the leftover space to the start position.
					double scalex2 = (double)(w)/(double)(image.getWidth());
					double scaley2 = (double)(h)/(double)(image.getHeight());
					double scale2 = Math.min(scalex2, scaley2);
					if(scale2 != 1){
						image = ImageTools.scaleImage(image, scale2, AffineTransformOp.TYPE_BILINEAR);
					}
					int dx = (w-image.getWidth())/2;
					int dy = (h-image.getHeight())/2;
					posX += dx;
					posY += dy;
				}
				m_PanelInfo[index][7] = new Double(scale);	
				m_PanelInfo[index][8] = new Boolean(true);	
				graph.drawImage(image, posX, posY, null);
				graph.dispose();
			}
			else
			{
				// mmUnit is pixels per millimetre for the scale painters, doubled with large
				// images.
				mmUnit = m_ScaleOption ? 1/m_PixelSize*2 : 1/m_PixelSize;
				scale = m_ScaleOption ? 2.0 : 1.0;
				if(m_ScaleOption)
				{
					// The static print scale and label sizes are shared with all SlicePanel
					// painting and are restored at the end of this branch.
					SlicePanel.m_PrintScale = 2.0;
				}
				if(!shortImage && m_FontsOption)
				{
					float fs = graph.getFont().getSize();
					float sc = 2;
					graph.setFont(graph.getFont().deriveFont(sc*fs));
					SlicePanel.m_OrientationLabelSize = 28f;
					SlicePanel.m_MeasurementLabelSize = 24f;
				}	

				panel = m_Panels[index];
				int iw = panel.getImage(m_WysiwygOption).getWidth();
				int ih = panel.getImage(m_WysiwygOption).getHeight();
				if(m_ScaleOption)
				{
					iw *= 2;
					ih *= 2;
				}
				// Range mode paints one panel repeatedly, moving the module's slice to each
				// included position. Generation is switched off and full-range printing on for the
				// duration, and both are restored afterwards along with the original slice.
				if(m_SpecifyRange.isSelected() && m_RangeSpecified)
				{
					if(m_WidthVary)
					{
						iw = w/m_Cols - BORDER;
					}
					m_Controller.setGenerationState(Constant3D.getUIKey(m_ModuleKey), false);
					m_Controller.setFullRangePrint(Constant3D.getUIKey(m_ModuleKey), true);
					m_PanelInfo[index] = new Object[9];
					m_PanelInfo[index][0] = new Integer(getPanelType(m_ModuleKey));
					m_PanelInfo[index][1] = new Double(m_Controller.getDistance(m_ModuleKey));
					m_PanelInfo[index][2] = new Double(panel.getThickness());
					double pixelSize = m_Controller.getPixelSize(m_ModuleKey);
					double oldpos = m_Controller.getCurrentSlice(m_ModuleKey);
					double focuspos = oldpos*pixelSize;
					double maxpos = pixelSize*m_Controller.getDataRange(m_ModuleKey);
					double dist = m_Controller.getDistance(m_ModuleKey);
					// zeropos is the lowest position aligned with the focus slice, and curpos
					// steps one distance per slot from startpos. For example, a focus at 13,
					// distance 5 and startpos 4 give zeropos 3 and curpos 23.
					int focusstep = (int)(focuspos/dist);
					double zeropos = focuspos - focusstep*dist;
					if(zeropos < 0) zeropos += dist;
					double curpos = zeropos + dist*startpos;
					if(curpos < 0) curpos = 0;
					
					RxLogWriter.LOG.debug("ViewSaveDlg:getShortImage:zeropos:"+(float)zeropos+":curpos:"+(float)curpos+":maxpos:"+(float)maxpos+":focuspos:"+(float)focuspos);
					
					int startindex = index;
					int includedX = 0;
					int includedY = 0;
					// Each grid cell consumes slots until it finds an included one, and curpos
					// advances for every slot. Positions past the data range still use up a cell
					// and its space but are not painted.
					cells:
					for(int i=0; i<m_Rows; i++)
					{
						for(int j=0; j< m_Cols; j++)
						{
							if(startpos+index >= m_NotIncluded.length)
								break cells;
							boolean foundimage = false;
							do{
								if(!m_NotIncluded[startpos+index] )
								{
									if(pm != null)
									{
										String note = ResImg3D.MSG_GENERATING_SNAPSHOT + " " + m_ModuleKey + " " + (index+1) + "/" + (m_Rows*m_Cols);
										pm.setNote(note);
									}
									if(curpos < maxpos)
									{
										m_Controller.sliceChange(m_ModuleKey, curpos/pixelSize, false);
										panel.setFullRangePrintPosition(startpos+index+1);
										if(m_FontsOption){
											SlicePanel.m_OrientationLabelSize = 28f;
											SlicePanel.m_MeasurementLabelSize = 24f;
										}
										// Metadata is written into the entry at startindex, so
										// every cell of this image shares one entry.
										ViewSaveDlg.paintPanelImage(panel,shortImage,color,posX,posY,scale,mmUnit, graph, m_ScaleOption, m_FontsOption, m_WysiwygOption, m_PixelSize, getReferenceHideList(panel.getModuleKey()),m_PanelInfo[startindex]);
										m_PanelInfo[startindex][7] = new Double(panel.getScale());
										m_PanelInfo[startindex][8] = new Boolean(false);
										if(!m_WysiwygOption && !singleLabelPanel(m_ModuleKey))
										{
											// Labels are painted per cell; the last-column flag
											// also turns on when the next position would leave the
											// data range.
											panel.paintOrientationLabels(graph, includedX, includedY, iw+(m_ScaleOption ? BORDER*2 : BORDER), ih+(m_ScaleOption ? BORDER*2 : BORDER), includedX == 0, (includedX==m_Cols-1 || curpos+dist>maxpos) );
										}
										includedX++;
										if(includedX == m_Cols)
										{
											includedX = 0;
											includedY++;
										}
										SlicePanel.m_OrientationLabelSize = 14f;
										SlicePanel.m_MeasurementLabelSize = 12f;
									}
									posX += iw + (m_ScaleOption ? BORDER*2 : BORDER);
									foundimage = true;
								}
								curpos += dist;
								index++;
							}while(!foundimage && startpos+index < m_NotIncluded.length);
							// For single-label keys, whole-canvas labels are painted after each
							// cell.
							if(!m_WysiwygOption && singleLabelPanel(m_ModuleKey))
							{
								if(m_FontsOption)
								{
									SlicePanel.m_OrientationLabelSize = 28f;
									SlicePanel.m_MeasurementLabelSize = 24f;
								}
								panel.paintOrientationLabels(graph, w, h);
								SlicePanel.m_OrientationLabelSize = 14f;
								SlicePanel.m_MeasurementLabelSize = 12f;
							}
						}
						posX = m_ScaleOption ? BORDER*3/2 : BORDER;
						posY += ih + (m_ScaleOption ? BORDER*2 : BORDER);
					}
					m_Controller.setFullRangePrint(Constant3D.getUIKey(m_ModuleKey), false);
					m_Controller.sliceChange(m_ModuleKey, (int)oldpos, false);
					m_Controller.setGenerationState(Constant3D.getUIKey(m_ModuleKey), true);
				}
				else
				{
					for(int i=0; i<m_DimY; i++)
					{
						for(int j=0; j< m_DimX; j++)
						{
							if(index < m_Panels.length)
							{
								panel = m_Panels[index];
								String moduleKey = null;
								// The key used for the type code comes from the first panel only
								// when that panel is scrollable; otherwise the code is 0.
								if(m_Panels[0] instanceof IScrollablePanel)
								{
									moduleKey = ((IScrollablePanel)(m_Panels[0])).getModuleKey();
								}
								if(pm != null)
								{
									pm.setNote(ResImg3D.MSG_GENERATING_SNAPSHOT + " " + moduleKey + " " + (index+1) + "/" + m_Panels.length);
								}
								m_PanelInfo[index] = new Object[10];
								m_PanelInfo[index][0] = new Integer(getPanelType(moduleKey));
								m_PanelInfo[index][1] = new Double(m_Controller.getDistance(m_ModuleKey));
								m_PanelInfo[index][2] = new Double(m_Panels[0].getThickness());
								m_PanelInfo[index][7] = new Double(panel.getScale());
								m_PanelInfo[index][8] = new Boolean(m_IncoherentScale);
								// Implant-centric panels are painted as shown and get no per-cell
								// orientation labels.
								boolean implant_centric = panel.getImplantCentricMode();
								m_PanelInfo[index][9] = new Boolean(implant_centric);
								RxLogWriter.LOG.debug("ViewSaveDlg:getShortImage:ICM:" + implant_centric + ":" + panel.getClass().getName());
								if(m_FontsOption){
									SlicePanel.m_OrientationLabelSize = 28f;
									SlicePanel.m_MeasurementLabelSize = 24f;
								}

								ViewSaveDlg.paintPanelImage(panel, shortImage, color, posX, posY, scale, mmUnit, graph, m_ScaleOption, m_FontsOption, m_WysiwygOption || implant_centric, m_PixelSize, getReferenceHideList(panel.getModuleKey()), m_PanelInfo[index]);

								if(!m_WysiwygOption && (!implant_centric) && !singleLabelPanel(m_ModuleKey))
								{
									// The cell size for labels is the canvas divided evenly by the
									// grid.
									panel.paintOrientationLabels(graph, j, i, w/m_DimX, h/m_DimY, j == 0, j==m_DimX-1 || index == m_Panels.length-1);
								}
								SlicePanel.m_OrientationLabelSize = 14f;
								SlicePanel.m_MeasurementLabelSize = 12f;

							}
								
	
							posX += iw + (m_ScaleOption ? BORDER*2 : BORDER);
							index++;
						}
						posX = m_ScaleOption ? BORDER*3/2 : BORDER;
						posY += ih + (m_ScaleOption ? BORDER*2 : BORDER);
					}
					// Single-label keys get one whole-canvas label pass, drawn with the last panel
					// painted.
					if(!m_WysiwygOption)
					{
						if(singleLabelPanel(m_ModuleKey))
						{
							panel.paintOrientationLabels(graph, w, h);
						}
					}
				}
				SlicePanel.m_PrintScale = 1.0;
				SlicePanel.m_OrientationLabelSize = 14f;
				SlicePanel.m_MeasurementLabelSize = 12f;
			}
			return outputImage;
		}
	}
	
	/**
	 * Fills entries 3 to 6 of panelInfo from the panel's orientation: two labels, and the width
	 * and height vectors as "x;y;z" strings. A four-element orientation gives a cube orientation,
	 * a direction and two signs that flip its width and height vectors, while a three-element one
	 * gives the vectors directly. Any other length, or no labels, leaves the entries unchanged.
	 */
	public static void storeOrientationInfo(IPrintablePanel panel,Object[] panelInfo)
	{
		Object[] orientation = panel.getOrientationInfo();
		if(orientation != null){
			CubeOrientation m_Orientation;
			Object m_Dir; 
			int m_WDir, m_HDir;
	
			String[] labels = null;
			RxVector3 uw = null;
			RxVector3 uh = null;
			RxLogWriter.LOG.debug("ViewSaveDlg:storeOrientationInfo:got Orientation Info:"+orientation.length);
			if(orientation.length == 4){
				m_Orientation = (CubeOrientation)orientation[0];
				m_Dir = orientation[1];
				m_WDir = ((Integer)orientation[2]).intValue();
				m_HDir = ((Integer)orientation[3]).intValue();
				labels = m_Orientation.getLabels(m_Dir , m_WDir , m_HDir);
				uw = new RxVector3(m_Orientation.getWidthVec(m_Dir));
				uw = uw.scale(m_WDir);
				uh = new RxVector3(m_Orientation.getHeightVec(m_Dir));
				uh = uh.scale(m_HDir);
			}
			if(orientation.length == 3){
				m_Orientation = (CubeOrientation)orientation[0];
				uw = (RxVector3)orientation[1];
				uh = (RxVector3)orientation[2];
				labels = m_Orientation.getLabels(uw, uh);
			}
			if(labels != null){
				panelInfo[3] = labels[1];
				panelInfo[4] = labels[2];
				// A missing second label is replaced by F or H, depending on the sign of the
				// height vector's z component.
				if(labels[2] == null){
					if (uh.z >= 0)
						panelInfo[4] = new String("F");
					else
						panelInfo[4] = new String("H");
				}
				panelInfo[5] = new String(uw.x+";"+uw.y+";"+uw.z);
				panelInfo[6] = new String(uh.x+";"+uh.y+";"+uh.z);
			}
		}
	}

	
	/**
	 * Draws one panel image at posX, posY on graph and, unless printing as shown, paints its
	 * accessories, scales and cursors over it. Short images take a detour through a separate
	 * buffer and are drawn only at the end.
	 */
	public static void paintPanelImage(IPrintablePanel panel, boolean shortImage, boolean color, int posX, int posY, double scale, double mmUnit, Graphics2D graph, boolean scaleOption, boolean fontsOption, boolean wysiwygOption, double pixelSize, boolean referenceHideList[], Object[] panelInfo)
	{
		graph.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		graph.setRenderingHint(
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graph.setRenderingHint(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		BufferedImage image = null;
		if(shortImage)
		{
			image = panel.getImage16(wysiwygOption);					
		}
		else
		{
			image = panel.getImage(wysiwygOption);
		}
		
		storeOrientationInfo(panel,panelInfo);
		
		int w = image.getWidth();
		int h = image.getHeight();
		// Large images are doubled with bilinear interpolation into a new image of the same kind.
		if(scaleOption)
		{
			w *= 2;
			h *= 2;
			BufferedImage dub;
			if(shortImage)
				dub = ImageTools.createGrayscaleImage(w, h, 12);
			else
				dub = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gd2 = dub.createGraphics();
			gd2.setRenderingHint(
					RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			gd2.drawImage(image, 0, 0, w, h, null);
			gd2.dispose();
			image = dub;
		}
		Graphics2D bg2 = graph;
		BufferedImage simage = null;
		short[] ddata = null;
		short[] bbdata = null;

		bg2.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		bg2.setRenderingHint(
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		bg2.setRenderingHint(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		if(shortImage)
		{
			// 12-bit data is stretched to 16 bits so overlays can be drawn on it, then reduced back
			BufferedImage bulle = new BufferedImage(w,h, BufferedImage.TYPE_USHORT_GRAY);
			bg2 = bulle.createGraphics();
			bg2.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			bg2.setRenderingHint(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			bg2.setRenderingHint(
					RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// bbdata and ddata index the same pixels because both images are w wide; simage is
			// BORDER rows taller, and those extra rows are never written here.
			bbdata = ImageTools.getArray16(bulle);
			simage = ImageTools.createGrayscaleImage(w,h+BORDER , 12);
			ddata = ImageTools.getArray16(simage);
			DataBuffer db = image.getRaster().getDataBuffer();
			if(db instanceof DataBufferUShort)
			{
				short[] data =((DataBufferUShort)db).getData();
				for(int ij=0; ij<data.length; ij++)
				{
					// Values are multiplied by 16, so 4095 becomes 65520, and anything above 65535
					// becomes all ones.
					int v = ((data[ij] & 0xffff)*16);
					if(v <= 65535 && v >= 0)
					{
						bbdata[ij] = (short)v;
					}
					else
					{
						bbdata[ij] = -1;
					}
				}
			}
			else
			if(db instanceof DataBufferInt)
			{
				// Int-backed images are drawn through Graphics instead; any other buffer kind
				// leaves the buffer blank.
				bg2.drawImage(image, 0,0, null);
			}
			// A second Graphics on the same buffer draws the overlays, with large fonts applied
			// when that option is on.
			bg2 = bulle.createGraphics();
			bg2.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			
			bg2.setRenderingHint(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			bg2.setRenderingHint(
					RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if(fontsOption){
				float fs = bg2.getFont().getSize();
				float sc = 2;
				bg2.setFont(bg2.getFont().deriveFont(sc*fs));
				SlicePanel.m_OrientationLabelSize = 28f;
				SlicePanel.m_MeasurementLabelSize = 24f;
			}	
		}

		int cposX = posX;
		int cposY = posY;
		if(!shortImage)
		{
			bg2.drawImage(image, posX, posY, null);
		}
		else
		{
			// Short images get their overlays at the buffer origin, and the result is drawn at
			// posX, posY at the end.
			cposX = 0;
			cposY = 0;
		}
		if(!wysiwygOption)
		{
			panel.paintAccessories(bg2,cposX + 0,cposY + 0,true,color);
			panel.paintScaleX(bg2,0,cposX + 0,cposY + h-1,w-1,scale,color,mmUnit,true);
			// The vertical scale receives the image height in millimetres; with large images h was
			// doubled, so it is halved first. For example, 400 rows at pixel size 0.2 give 80.
			panel.paintScaleY(bg2,(int)((scaleOption ? h/2 : h)*pixelSize + 0.5),cposX + 0,cposY + 0,h-1,scale,color,mmUnit,true);
			panel.paintCursors(bg2,SlicePanel.m_PrintScale,cposX + 0,cposY + 0,true,color, referenceHideList);
		}
		if(shortImage)
		{
			bg2.dispose();
			int v;
			for(int ij=0; ij<bbdata.length; ij++)
			{
				// Dividing by 16 maps values back to 0..4095, and anything outside that range is
				// clamped to 4095.
				v = (bbdata[ij] & 0xffff)/16;
				if(v <= 4095 && v >= 0)
				{
					ddata[ij] = (short)v;
				}
				else
				{
					ddata[ij] = 4095;
				}
			}
			graph.drawImage(simage, posX, posY, null);

		}
	}

    /**
     * @return all printable panels of the upper and lower panel groups
     */
    public List<IPrintablePanel> getPrintablePanels() {
        // After getPrintableImages this lists only the panels kept by the selection, and after a
        // cancel it is empty.
        ArrayList<IPrintablePanel> panels = new ArrayList<IPrintablePanel>();
        if (m_UpperPanels != null) {
            for (OrientationInfo oi : m_UpperPanels) {
                if (oi.m_Panels != null) {
                    for (IPrintablePanel ipp : oi.m_Panels) {
                        panels.add(ipp);
                    }
                }
            }
        }
        if (m_LowerPanels != null) {
            for (OrientationInfo oi : m_LowerPanels) {
                if (oi.m_Panels != null) {
                    for (IPrintablePanel ipp : oi.m_Panels) {
                        panels.add(ipp);
                    }
                }
            }
        }
        return panels;
    }
    
  	
}
