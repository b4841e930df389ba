package renvitec.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageList;
import belsatec.ui.IncrementPanel;
import belsatec.ui.QuickColorChooser;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import renvitec.module.XRayModule;

import cyrerex.LAFConstants;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import sellemex.types.CDecodedImage;

/**
 * Dialog for arranging images and text boxes on printable pages, with page thumbnails, print,
 * export and layout templates.
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage
{

	private RxTextField m_XField;
	private RxTextField m_YField;
	private RxTextField m_WField;
	private RxTextField m_HField;
	/**
	 * Image Border Width text field
	 */
	private RxTextField m_BorderWField;
	/**
	 * Image Border Height text field
	 */
	private RxTextField m_BorderHField;
	/**
	 * Image Border Radius text field
	 */
	private RxTextField m_BorderRField;
	private JTextField m_MarginLeftField;
	private JTextField m_MarginRightField;
	private JTextField m_MarginTopField;
	private JTextField m_MarginBottomField;
	private JComboBox m_OrientationCombo;
	private IRxApplication m_App;
	private FontSelectorPane ofont;
	private AbstractButton m_ButtonShowOverview;
	private AbstractButton m_ButtonPrintSetup;
	private AbstractButton m_ButtonPrint;
	private AbstractButton m_ButtonSavePrint;
	private AbstractButton m_ButtonCrop;
	private AbstractButton m_ButtonAddTextBox;
	private AbstractButton m_ButtonAddToothgraphics;
	private AbstractButton m_ButtonAddPage;
	private AbstractButton m_ButtonNextPage;
	private AbstractButton m_ButtonPrevPage;
	private AbstractButton m_ButtonShowAnnotations;
	private AbstractButton m_ButtonShowMeasurements;
	private AbstractButton m_ButtonShowPages;
	private AbstractButton m_ButtonSave;
	private AbstractButton m_ButtonSelect;
	private AbstractButton m_ButtonDelete;
	private AbstractButton m_ButtonZoomIn;
	private AbstractButton m_ButtonZoomOut;
	private AbstractButton m_ButtonZoomToFit;
	private AbstractButton m_ButtonClose;
	private AbstractButton m_ButtonExport;
	protected boolean m_DICOMMode;
	boolean m_SelectPosForAll = true;
	/**
	 * One entry per page. The list position is the page index shared with m_Layouts and
	 * m_PageNumber.
	 */
	LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<ImgPrintEditorPage>();
	/**
	 * The layout objects of each page, kept at the same index as the page in m_Pages.
	 */
	protected LinkedList<LinkedList<ImgPrintEditor.LayoutObject>> m_Layouts = new LinkedList<LinkedList<ImgPrintEditor.LayoutObject>>();
	/**
	 * Index of the page shown in the editor, valid for both m_Pages and m_Layouts.
	 */
	private int m_PageNumber;
	private ImgPrintEditorDocument m_Document;
	private JPanel m_ObjectPanel;
	private JLabel m_ObjectLabel;
	TextPositionSelection m_TextPositionPane;
	JLabel m_TextPositionLabel;
	JLabel m_NotCalibratedLabel;
	JPanel m_InnerProperties;
	LayoutObject m_Selected;
	JComboBox m_ScaleCombo;
	JCheckBox snapToEdges;
	JCheckBox snapToObjects;
	JCheckBox scaleWithBox;
	JPanel m_PagesPanel;
	/**
	 * List of page thumbnails
	 */
	public ImageList m_PageThumbnails;
	JScrollPane m_PageScroll;
	protected EditorPane editorPane;
	protected EditorPane editorPane2;
	protected EditorPane editorPane3;
	/**
	 * Text box transparency range widget
	 */
	JSlider m_AlphaSlider;
	/**
	 * Text box transparency label
	 */
	JLabel m_AlphaLabel;
	JPanel bgcolor;
	JPanel fgcolor;
	/**
	 * Text box contents table
	 */
	JTable m_ContentTable;
	JCheckBox m_SetForAll;
	JCheckBox m_ShowTextBox;
	ProgressMonitor m_ProgressMonitor;
	JScrollPane m_EditorScroll;
	ContentTablePanel m_ContentPanel;
	/**
	 * Preset scale factors offered in the scale combo. Other values can be typed because the combo
	 * is editable.
	 */
	String scale_strings[] = new String[] { "0.5", "1.0", "1.5", "2.0", "2.5", "3.0", "3.5", "4.0", "4.5", "5.0" };
	private boolean m_SmileDesign;
	JPanel m_ToolsPanel;
	JPanel m_ToolBarPanel;

	/**
	 * Builds the toolbar groups, the object properties column, the canvas and the page thumbnail
	 * strip. The scale combo is created before addActions and addActionListeners run.
	 */
	private void createGUI()
	{
		Container contentPane = getContentPane();
		JPanel background = new GradientJPanel(new Color(110, 155, 191), false, false, 0, 0, 0, null);
		background.setBackground(new Color(66, 119, 161));
		background.setLayout(new BoxLayout(background, BoxLayout.Y_AXIS));
		background.setAlignmentX(0f);
		background.setAlignmentY(0f);
		/* toolbar */
		JPanel toolbar = new JPanel();
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
		toolbar.setAlignmentX(0f);
		toolbar.setAlignmentY(0f);
		AbstractAction action;
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowOverview(e);
			}
		};
		m_ButtonShowOverview = XRayModule.createButton(
				action, ResImg.loadIcon("icon_navigator.png", false), ResImg.loadIcon("icon_navigator_s.png", false), null,
				ResImg.L_OVERVIEW, true, false, ResImg.L_TB_PE_BROWSER, "ResImg.L_TB_PE_BROWSER");
		m_ButtonShowOverview.setSelected(true);
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onPrintSetup();
			}
		};
		m_ButtonPrintSetup = XRayModule.createButton(
			action, ResImg.loadIcon("icon_print.png", false), ResImg.loadIcon("icon_print_s.png", false), null, ResImg.L_PAGE_SETUP,
			false, false, ResImg.L_TB_PE_PAGE_SETUP, "ResImg.L_TB_PE_PAGE_SETUP");
		m_ButtonPrintSetup.putClientProperty("Romexis.cornerMenu", Boolean.TRUE);
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The progress text key is global to UIManager. The previous value is put back
					// once the monitor is built, so other progress dialogs keep their own text.
					String old = UIManager.getString("ProgressMonitor.progressText");
					UIManager.put("ProgressMonitor.progressText", ResImg.MSG_PRINT_EDITOR_PRINTING);
					m_ProgressMonitor = new ProgressMonitor(ImgPrintEditor.this, null,
							ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + "     ", 0, 100);
					// With both delays at zero and a first progress of 1, the monitor is allowed
					// to appear without waiting.
					m_ProgressMonitor.setMillisToDecideToPopup(0);
					m_ProgressMonitor.setMillisToPopup(0);
					m_ProgressMonitor.setProgress(1);
					// Printing runs on its own thread so the dialog stays responsive. The monitor
					// is closed when printing returns, and in the catch block if setup fails
					// before the thread starts.
					Thread printThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// The current page's thumbnail is refreshed before printing so the
							// thumbnail strip shows the state that was printed.
							updateCurrentThumbnail();
							onPrint();
							m_ProgressMonitor.close();
						}
					});
					printThread.start();
					UIManager.put("ProgressMonitor.progressText", old);
				}
				catch (Throwable ex)
				{
					RxLogWriter.LOG.error(ex);
					m_ProgressMonitor.close();
				}
			}
		};
		m_ButtonPrint = XRayModule.createButton(
				action, ResImg.loadIcon("icon_print.png", false), ResImg.loadIcon("icon_print_s.png", false), null,
				RxText.L_PRINT, false, false, ResImg.L_TB_PE_PRINT, "ResImg.L_TB_PE_PRINT");
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onCrop();
			}
		};
		m_ButtonCrop = XRayModule.createButton(
				action, ResImg.loadIcon("icon_print_crop.png", false), ResImg.loadIcon("icon_print_crop_s.png", false), null,
				ResImg.TIP_ADJUST_PRINT_CROP, true, false, ResImg.L_TB_PE_ADJUST_CROP, "ResImg.L_TB_PE_ADJUST_CROP");
		// Crop, annotations and measurements start disabled.
		m_ButtonCrop.setEnabled(false);
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowAnno();
			}
		};
		m_ButtonShowAnnotations = XRayModule.createButton(
				action, ResImg.loadIcon("i_show_annotations.png", false), ResImg.loadIcon("i_show_annotations_s.png", false),
				null, ResImg.TIP_SHOW_ANNOTATIONS, true, false, ResImg.L_TB_PE_SHOW_ANNOTATIONS,
				"ResImg.L_TB_PE_SHOW_ANNOTATIONS");
		m_ButtonShowAnnotations.setEnabled(false);
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowAnno();
			}
		};
		// The measurements button calls the same handler as the annotations button.
		m_ButtonShowMeasurements = XRayModule.createButton(
				action,	ResImg.loadIcon("i_show_measurements.png", false), ResImg.loadIcon("i_show_measurements_s.png", false),
				null, ResImg.TIP_SHOW_MEASUREMENTS, true, false, ResImg.L_TB_PE_SHOW_MEASUREMENTS, "ResImg.TIP_SHOW_MEASUREMENTS");
		m_ButtonShowMeasurements.setEnabled(false);
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowPages();
			}
		};
		m_ButtonShowPages = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_show_pages.png", false), ResImg.loadIcon("i_print_editor_show_pages.png",
						false), null, ResImg.TIP_PRINT_EDITOR_SHOW_PAGE_THUMBNAILS, true, false,
				ResImg.L_PRINT_EDITOR_PAGE_THUMBNAILS, "ResImg.L_PRINT_EDITOR_PAGE_THUMBNAILS");
		m_ButtonShowPages.setEnabled(true);
		/* save template */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				JPopupMenu p = new JPopupMenu();
				AbstractAction saveDefault = new AbstractAction(ResImg.L_PRINT_EDITOR_SAVE_AS_DEFAULT_TEMPLATE)
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// The default template is saved under a separate name in DICOM mode, so
						// DICOM and normal layouts keep their own defaults.
						if (m_DICOMMode)
						{
							onSaveLayout("Default DICOM", true);
						}
						else
						{
							onSaveLayout("Default", true);
						}
					}
				};
				AbstractAction saveNamed = new AbstractAction(ResImg.L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE)
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						String[] vals = null;
						// The template name is prefilled with the current date string.
						String inputs = new String(RxTimeTools.getDateString());
						Object input = (Object) JOptionPane.showInputDialog(
								ImgPrintEditor.this, ResImg.L_PRINT_EDITOR_ENTER_NAME_FOR_TEMPLATE, ResImg.L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE,
								JOptionPane.PLAIN_MESSAGE, null, vals,
								inputs);
						// Cancel (null) or an empty name saves nothing.
						if ((input == null) || ((String) input).length() <= 0) { return; }
						onSaveLayout((String) input, true);
					}
				};
				JMenuItem i = new JMenuItem(saveDefault);
				JMenuItem n = new JMenuItem(saveNamed);
				p.add(i);
				p.addSeparator();
				p.add(n);
				if (e.getSource() instanceof JComponent)
				{
					JComponent source = (JComponent) e.getSource();
					// When the button itself is not on screen, the menu is anchored to the panel
					// stored in its "Romexis.TextButtonPanel" client property.
					if (source.isShowing())
					{
						p.show(source, 16, 16);
					}
					else
					{
						JPanel pa = (JPanel) source.getClientProperty("Romexis.TextButtonPanel");
						RxLogWriter.LOG.debug("LOCATION ON SCREEN:" + pa.getLocationOnScreen());
						p.show(pa, 16, 16);
					}
				}
			}
		};
		m_ButtonSave = XRayModule.createButton(action,
				ResImg.loadIcon("i_print_editor_save.png", false), ResImg.loadIcon("i_print_editor_save_s.png", false),
				null, ResImg.TIP_PRINT_EDITOR_SAVE, false, false, ResImg.L_TB_PE_SAVE_TEMPLATE, "ResImg.L_TB_PE_SAVE_TEMPLATE");
		m_ButtonSave.setEnabled(true);
		/* select template */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowTemplates(false, (Component) e.getSource());
			}
		};
		m_ButtonSelect = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_select.png", false), ResImg.loadIcon("i_print_editor_select_s.png", false),
				null, ResImg.TIP_PRINT_EDITOR_SELECT, false, false, ResImg.L_TB_PE_SELECT_TEMPLATE,
				"ResImg.L_TB_PE_SELECT_TEMPLATE");
		m_ButtonSelect.setEnabled(true);
		/* delete template */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowTemplates(true, (Component) e.getSource());
			}
		};
		m_ButtonDelete = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_delete.png", false), ResImg.loadIcon("i_print_editor_delete_s.png", false),
				null, ResImg.TIP_PRINT_EDITOR_DELETE, false, false, ResImg.L_TB_PE_DELETE_TEMPLATE,
				"ResImg.L_TB_PE_DELETE_TEMPLATE");
		m_ButtonDelete.setEnabled(true);
		/* zoom in */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onZoomIn(e);
			}
		};
		m_ButtonZoomIn = XRayModule.createButton(
				action, ResImg.loadIcon("i_zoom_in.png", false), ResImg.loadIcon("i_zoom_in_s.png", false), null,
				ResImg.L_ZOOM_IN, false, false, ResImg.L_TB_PE_ZOOM_IN, "ResImg.L_TB_PE_ZOOM_IN");
		/* zoom out */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onZoomOut(e);
			}
		};
		m_ButtonZoomOut = XRayModule.createButton(
				action, ResImg.loadIcon("i_zoom_out.png", false), ResImg.loadIcon("i_zoom_out_s.png", false), null,
				ResImg.L_ZOOM_OUT, false, false, ResImg.L_TB_PE_ZOOM_OUT, "ResImg.L_TB_PE_ZOOM_OUT");
		/* zoom to fit */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onZoomToFit(e);
			}
		};
		m_ButtonZoomToFit = XRayModule.createButton(
				action, ResImg.loadIcon("i_zoom_to_fit.png", false), ResImg.loadIcon("i_zoom_to_fit_s.png", false),
				null, ResImg.L_ZOOM_TO_FIT, false, false, ResImg.L_TB_PE_ZOOM_FIT, "ResImg.L_TB_PE_ZOOM_FIT");
		/* add text box */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAddTextBox((Component) e.getSource());
			}
		};
		m_ButtonAddTextBox = XRayModule.createButton(
				action, ResImg.loadIcon("i_draw_text.png", false), ResImg.loadIcon("i_draw_text_s.png", false), null,
				ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX, false, false, ResImg.L_TB_PE_ADD_TEXT_BOX,
				"ResImg.L_TB_PE_ADD_TEXT_BOX");
		/* add tooth graphics */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAddToothgraphics((Component) e.getSource());
			}
		};
		m_ButtonAddToothgraphics = XRayModule.createButton(
				action, ResImg.loadIcon("i_dentalreco2.png", false), ResImg.loadIcon("i_dentalreco2_s.png", false), null,
				ResImg.L_ADD_MOUTH_GRAPHICS, false, false, ResImg.L_ODONTOGRAM, "ResImg.L_ODONTOGRAM");
		/* add page */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAddNewPage((Component) e.getSource());
			}
		};
		m_ButtonAddPage = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_add_page.png", false), ResImg.loadIcon("i_print_editor_add_page.png",
						false), null, ResImg.TIP_PRINT_EDITOR_ADD_NEW_PAGE, false, false,
				ResImg.L_PRINT_EDITOR_ADD_NEW_PAGE, "ResImg.L_PRINT_EDITOR_ADD_NEW_PAGE");
		/* next page */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onNextPage();
			}
		};
		m_ButtonNextPage = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_next_page.png", false), ResImg.loadIcon("i_print_editor_next_page.png",
						false), null, ResImg.TIP_PRINT_EDITOR_NEXT_PAGE, false, false, ResImg.L_PRINT_EDITOR_NEXT_PAGE,
				"ResImg.L_PRINT_EDITOR_NEXT_PAGE");
		/* previous page */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onPrevPage();
			}
		};
		m_ButtonPrevPage = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_prev_page.png", false), ResImg.loadIcon("i_print_editor_prev_page.png",
						false), null, ResImg.TIP_PRINT_EDITOR_PREV_PAGE, false, false, ResImg.L_PRINT_EDITOR_PREV_PAGE,
				"ResImg.L_PRINT_EDITOR_PREV_PAGE");
		/* export */
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					String old = UIManager.getString("ProgressMonitor.progressText");
					UIManager.put("ProgressMonitor.progressText", ResImg.MSG_PRINT_EDITOR_EXPORTING);
					// Export follows the same pattern as print: the progress text is swapped
					// during construction and restored afterwards, and the work runs on a separate
					// thread that closes the monitor at the end.
					m_ProgressMonitor = new ProgressMonitor(ImgPrintEditor.this, null,
							ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + "     ", 0, 100);
					Thread printThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							onExport();
							m_ProgressMonitor.close();
						}
					});
					printThread.start();
					UIManager.put("ProgressMonitor.progressText", old);
				}
				catch (Throwable ex)
				{
					RxLogWriter.LOG.error(ex);
					m_ProgressMonitor.close();
				}
			}
		};
		m_ButtonExport = XRayModule.createButton(
				action, ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32_s.png", false), null,
				ResImg.T_EXPORT_IMAGES, false, false, ResImg.L_TB_PE_EXPORT, "ResImg.L_TB_PE_EXPORT");
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onSavePrint(e);
			}
		};
		m_ButtonSavePrint = XRayModule.createButton(
				action, ResImg.loadIcon("i_print_editor_save.png", false), ResImg.loadIcon("i_print_editor_save_s.png", false),
				null, ResImg.TIP_PRINT_EDITOR_SAVE_PRINT, false, false, ResImg.L_PRINT_EDITOR_SAVE_PRINT,
				"ResImg.L_PRINT_EDITOR_SAVE_PRINT");
		/* close button */
		m_ButtonClose = new JButton(ResImg.L_PRINT_EDITOR_CLOSE);
		m_ButtonClose.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onOK();
			}
		});
		m_ButtonClose.setAlignmentX(0f);
		m_ButtonClose.setAlignmentY(0f);
		RomexisToolBar.registerMainToolBar(toolbar, RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL, ResBase.L_TOOLBAR_PRINTEDITOR_HORIZONTAL);
		/* print operations, G1 */
		LinkedList<AbstractButton> buts = new LinkedList<AbstractButton>();
		buts.add(m_ButtonPrint);
		buts.add(m_ButtonPrintSetup);
		buts.add(m_ButtonExport);
		// The save-print button joins the first group only outside Smile Design mode, although it
		// is enabled either way.
		if (!m_SmileDesign)
		{
			buts.add(m_ButtonSavePrint);
		}
		m_ButtonPrint.setEnabled(true);
		m_ButtonPrintSetup.setEnabled(true);
		m_ButtonExport.setEnabled(true);
		m_ButtonSavePrint.setEnabled(true);
		JPanel ftb = RomexisToolBar.createToolBarPanel(
				ResImg.L_TB_PE_G1, buts, 0, RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S1, false, false);
		toolbar.add(ftb);
		/* overview, text box & pages G2 */
		toolbar.add(Box.createHorizontalGlue());
		buts = new LinkedList<AbstractButton>();
		buts.add(m_ButtonShowOverview);
		buts.add(m_ButtonAddTextBox);
		// The tooth graphics button is added only when feature 125 is licensed.
		boolean radiologyLicensed = m_App.isFeatureLicensed(125);
		if (radiologyLicensed)
		{
			buts.add(m_ButtonAddToothgraphics);
			m_ButtonAddToothgraphics.setEnabled(true);
		}
		buts.add(m_ButtonAddPage);
		m_ButtonShowOverview.setEnabled(true);
		m_ButtonAddTextBox.setEnabled(true);
		m_ButtonAddPage.setEnabled(true);
		toolbar.add(RomexisToolBar.createToolBarPanel(
				ResImg.L_TB_PE_G2, buts, 0, RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S2, false, false));
		/* adjust crop, annotations & measurements G3 */
		toolbar.add(Box.createHorizontalGlue());
		buts = new LinkedList<AbstractButton>();
		buts.add(m_ButtonCrop);
		buts.add(m_ButtonShowAnnotations);
		buts.add(m_ButtonShowMeasurements);
		m_ButtonShowPages.setSelected(true);
		toolbar.add(RomexisToolBar.createToolBarPanel(
				ResImg.L_TB_PE_G3, buts, 0, RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S3, false, false));
		/* save, select & delete template G4 */
		toolbar.add(Box.createHorizontalGlue());
		buts = new LinkedList<AbstractButton>();
		buts.add(m_ButtonSave);
		buts.add(m_ButtonSelect);
		buts.add(m_ButtonDelete);
		toolbar.add(RomexisToolBar.createToolBarPanel(
				ResImg.L_TB_PE_G4, buts, 0, RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S4, false, false));
		/* zoom in, out & fit , G5*/
		toolbar.add(Box.createHorizontalGlue());
		buts = new LinkedList<AbstractButton>();
		buts.add(m_ButtonZoomIn);
		buts.add(m_ButtonZoomOut);
		buts.add(m_ButtonZoomToFit);
		m_ButtonZoomIn.setEnabled(true);
		m_ButtonZoomOut.setEnabled(true);
		m_ButtonZoomToFit.setEnabled(true);
		toolbar.add(RomexisToolBar.createToolBarPanel(
				ResImg.L_TB_PE_G5, buts, 0, RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S5, false, false));
		/* text fields */
		m_XField = new RxTextField(3, 5);
		m_YField = new RxTextField(3, 5);
		m_WField = new RxTextField(3, 5);
		m_HField = new RxTextField(3, 5);
		m_BorderWField = new RxTextField(3, 5);
		m_BorderHField = new RxTextField(3, 5);
		m_BorderRField = new RxTextField(3, 5);
		// Each numeric field accepts at most 8 characters.
		m_XField.setMaxLength(8);
		m_YField.setMaxLength(8);
		m_WField.setMaxLength(8);
		m_HField.setMaxLength(8);
		m_BorderWField.setMaxLength(8);
		m_BorderHField.setMaxLength(8);
		m_BorderRField.setMaxLength(8);
		/* object panel holds position, size, scale and border elements */
		m_ObjectPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ObjectPanel.setAlignmentX(0.5f);
		/* 1. position & size */
		JPanel oi0 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		oi0.setAlignmentX(0.5f);
		oi0.setOpaque(false);
		JPanel oi1 = new JPanel();
		oi1.setAlignmentX(0.5f);
		oi1.setAlignmentY(0f);
		oi1.setLayout(new GridLayout(2, 2, 0, 2));
		oi1.setOpaque(false);
		JPanel oi11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		oi11.setAlignmentX(1f);
		oi11.setOpaque(false);
		oi11.add(Box.createHorizontalGlue());
		oi11.add(new JLabel("X: "));//X
		oi11.add(m_XField);
		oi11.add(new IncrementPanel(m_XField, 1.0));
		JPanel oi12 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		oi12.setAlignmentX(1f);
		oi12.setOpaque(false);
		oi12.add(Box.createHorizontalGlue());
		oi12.add(new JLabel("Y: "));//Y
		oi12.add(m_YField);
		oi12.add(new IncrementPanel(m_YField, 1.0));
		JPanel oi13 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		oi13.setAlignmentX(1f);
		oi13.setOpaque(false);
		oi13.add(Box.createHorizontalGlue());
		oi13.add(new JLabel(ResImg.L_PRINT_EDITOR_WIDTH_SHORT + ": "));
		oi13.add(m_WField);
		oi13.add(new IncrementPanel(m_WField, 1.0));
		JPanel oi14 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		oi14.setAlignmentX(1f);
		oi14.setOpaque(false);
		oi14.add(Box.createHorizontalGlue());
		oi14.add(new JLabel(ResImg.L_PRINT_EDITOR_HEIGHT_SHORT + ": "));
		oi14.add(m_HField);
		oi14.add(new IncrementPanel(m_HField, 1.0));
		oi1.add(oi11);
		oi1.add(oi12);
		oi1.add(oi13);
		oi1.add(oi14);
		// The position grid is sized to two label-and-field cells across and two field rows down.
		// The extra 3 pixels cover the grid's 2-pixel vertical gap plus 1, so a 20-pixel field
		// gives 43.
		Dimension whxyd = new Dimension(oi13.getPreferredSize().width * 2,
				(m_XField.getPreferredSize().height * 2) + 3);
		oi1.setPreferredSize(whxyd);
		oi1.setMaximumSize(whxyd);
		/* 2. scale */
		JPanel oi2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		oi2.setAlignmentX(0.5f);
		oi2.setOpaque(false);
		oi2.add(new JLabel(RxText.L_SCALE + ": "));
		// The scale combo shows every preset without scrolling. It is made editable so a factor
		// that is not in the list can be typed.
		m_ScaleCombo = new JComboBox(scale_strings);
		m_ScaleCombo.setMaximumRowCount(scale_strings.length);
		addActions();
		addActionListeners();
		// The combo's preferred and maximum width are double its minimum width, for example 40
		// becomes 80.
		Dimension cd = m_ScaleCombo.getMinimumSize();
		cd.width *= 2;
		m_ScaleCombo.setPreferredSize(cd);
		m_ScaleCombo.setMaximumSize(cd);
		m_ScaleCombo.setEditable(true);
		oi2.add(m_ScaleCombo);
		/* 3. check boxes */
		JPanel oi3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		oi3.setAlignmentX(0.5f);
		oi3.setOpaque(false);
		snapToEdges = new JCheckBox(ResImg.L_PRINT_EDITOR_SNAP_TO_AREA_EDGES);
		snapToEdges.setSelected(true);
		// Each snap and scale check box writes its state straight into the selected object. With
		// nothing selected, only the box itself changes.
		snapToEdges.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				if (m_Selected != null)
				{
					if (snapToEdges.isSelected())
					{
						m_Selected.m_SnapToEdges = true;
					}
					else
					{
						m_Selected.m_SnapToEdges = false;
					}
				}
			}
		});
		snapToObjects = new JCheckBox(ResImg.L_PRINT_EDITOR_SNAP_TO_OBJECT_EDGES);
		snapToObjects.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				if (m_Selected != null)
				{
					if (snapToObjects.isSelected())
					{
						m_Selected.m_SnapToObjects = true;
					}
					else
					{
						m_Selected.m_SnapToObjects = false;
					}
				}
			}
		});
		// setSelected fires no ActionEvent, so setting these defaults does not write into any
		// selected object.
		snapToObjects.setSelected(true);
		scaleWithBox = new JCheckBox(ResImg.L_PRINT_EDITOR_SCALE_IMAGE_WITH_SLOT);
		scaleWithBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				if (m_Selected != null)
				{
					if (scaleWithBox.isSelected())
					{
						m_Selected.m_ScaleWithBox = true;
					}
					else
					{
						m_Selected.m_ScaleWithBox = false;
					}
				}
			}
		});
		scaleWithBox.setSelected(true);
		oi3.add(snapToEdges);
		oi3.add(snapToObjects);
		oi3.add(scaleWithBox);
		oi0.add(oi2);
		oi0.add(Box.createVerticalStrut(8));
		JLabel posSizeLabel = new JLabel(ResImg.L_PRINT_EDITOR_POSITION_AND_SIZE);
		posSizeLabel.setAlignmentX(0.5f);
		posSizeLabel.setAlignmentY(0f);
		posSizeLabel.setHorizontalAlignment(JLabel.CENTER);
		oi0.add(posSizeLabel);
		oi0.add(Box.createVerticalStrut(4));
		oi0.add(oi1);
		oi0.add(Box.createVerticalStrut(8));
		JLabel borderLabel = new JLabel(ResImg.L_PRINT_EDITOR_IMAGE_BORDER);
		borderLabel.setAlignmentX(0.5f);
		borderLabel.setAlignmentY(0f);
		borderLabel.setHorizontalAlignment(JLabel.CENTER);
		JPanel borderColorsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		borderColorsPanel.setAlignmentX(0.5f);
		borderColorsPanel.setOpaque(false);
		bgcolor = new JPanel();
		bgcolor.setSize(new Dimension(40, 40));
		bgcolor.setBackground(Color.BLACK);
		bgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
		borderColorsPanel.add(new JLabel(ResImg.L_PRINT_EDITOR_BACKGROUND_SHORT + " "));
		borderColorsPanel.add(bgcolor);
		bgcolor.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
				// A null colour from the chooser means it was dismissed. The fill, the swatch and
				// the canvas stay as they were.
				Color c = new QuickColorChooser(ImgPrintEditor.this, bgcolor, m_Selected.m_BorderFill, true, false).getColor();
				if (c == null) { return; }
				m_Selected.m_BorderFill = c;
				bgcolor.setBackground(c);
				editorPane.repaint();
			}
		});
		borderColorsPanel.add(Box.createHorizontalStrut(4));
		fgcolor = new JPanel();
		fgcolor.setSize(new Dimension(40, 40));
		fgcolor.setBackground(Color.GRAY);
		fgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
		borderColorsPanel.add(new JLabel(ResImg.L_PRINT_EDITOR_FOREGROUND_SHORT + " "));
		borderColorsPanel.add(fgcolor);
		fgcolor.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
				Color c = new QuickColorChooser(ImgPrintEditor.this, fgcolor, m_Selected.m_BorderEdge, true, false).getColor();
				if (c == null) { return; }
				m_Selected.m_BorderEdge = c;
				fgcolor.setBackground(c);
				editorPane.repaint();
			}
		});
		JPanel boi1 = new JPanel();
		boi1.setAlignmentX(0.5f);
		boi1.setAlignmentY(0f);
		boi1.setLayout(new GridLayout(2, 2, 0, 2));
		boi1.setOpaque(false);
		JPanel boi11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		boi11.setAlignmentX(1f);
		boi11.setOpaque(false);
		boi11.add(Box.createHorizontalGlue());
		boi11.add(new JLabel(ResImg.L_PRINT_EDITOR_WIDTH_SHORT + ": "));
		boi11.add(m_BorderWField);
		boi11.add(new IncrementPanel(m_BorderWField, 1.0));
		JPanel boi12 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		boi12.setAlignmentX(1f);
		boi12.setOpaque(false);
		boi12.add(Box.createHorizontalGlue());
		boi12.add(new JLabel(ResImg.L_PRINT_EDITOR_HEIGHT_SHORT + ": "));
		boi12.add(m_BorderHField);
		boi12.add(new IncrementPanel(m_BorderHField, 1.0));
		JPanel boi13 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		boi13.setAlignmentX(1f);
		boi13.setOpaque(false);
		boi13.add(Box.createHorizontalGlue());
		boi13.add(borderColorsPanel);
		JPanel boi14 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		boi14.setAlignmentX(1f);
		boi14.setOpaque(false);
		boi14.add(Box.createHorizontalGlue());
		boi14.add(new JLabel(ResImg.L_PRINT_EDITOR_RADIUS_SHORT + ": "));
		boi14.add(m_BorderRField);
		boi14.add(new IncrementPanel(m_BorderRField, 1.0));
		boi1.add(boi11);
		boi1.add(boi12);
		boi1.add(boi13);
		boi1.add(boi14);

		// The border grid reuses the position grid's size so both 2x2 blocks line up in the
		// column.
		boi1.setPreferredSize(whxyd);
		boi1.setMaximumSize(whxyd);
		// The border label gets the grid's width with its own text height, so its centred text
		// sits over the grid below.
		Dimension borderLabelD = new Dimension(whxyd);
		borderLabelD.height = borderLabel.getPreferredSize().height;
		borderLabel.setMinimumSize(borderLabelD);
		borderLabel.setPreferredSize(borderLabelD);
		borderLabel.setMaximumSize(borderLabelD);
		oi0.add(borderLabel);
		oi0.add(Box.createVerticalStrut(4));
		oi0.add(boi1);
		oi0.add(Box.createVerticalStrut(4));
		oi0.add(oi3);
		m_ObjectPanel.add(Box.createHorizontalStrut(16));
		m_ObjectPanel.add(oi0);
		m_ObjectPanel.add(Box.createHorizontalStrut(32));
		m_ObjectPanel.setOpaque(false);
		/* paper size panel */
		m_MarginLeftField = new RxTextField(4, 5);
		m_MarginRightField = new RxTextField(4, 5);
		m_MarginTopField = new RxTextField(4, 5);
		m_MarginBottomField = new RxTextField(4, 5);
		String orientations[] = new String[] { "PORTRAIT", "LANDSCAPE" };
		m_OrientationCombo = new JComboBox(orientations);
		/* page properties panel */
		Dimension d = m_ObjectPanel.getPreferredSize();
		JPanel middlePane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel propertiesPane = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ObjectLabel = new JLabel(ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECTED);
		m_ObjectLabel.setVisible(true);
		JPanel tposPane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		tposPane.setAlignmentX(0.5f);
		tposPane.setOpaque(false);
		m_TextPositionPane = new TextPositionSelection();
		m_TextPositionPane.setAlignmentX(0.5f);
		m_TextPositionPane.setAlignmentY(0f);
		tposPane.add(Box.createHorizontalGlue());
		tposPane.add(m_TextPositionPane);
		tposPane.add(Box.createHorizontalGlue());
		propertiesPane.add(getLabelPanel(m_ObjectLabel));
		propertiesPane.add(Box.createVerticalStrut(4));
		m_InnerProperties = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_InnerProperties.setAlignmentX(0.5f);
		m_InnerProperties.setOpaque(false);
		m_NotCalibratedLabel = new JLabel(ResImg.MSG_PRINT_EDITOR_NOT_CALIBRATED);
		m_NotCalibratedLabel.setFont(m_NotCalibratedLabel.getFont().deriveFont(Font.BOLD));
		m_NotCalibratedLabel.setForeground(LAFConstants.DARK87);
		m_NotCalibratedLabel.setVisible(false);
		m_NotCalibratedLabel.setAlignmentX(0.5f);
		m_NotCalibratedLabel.setAlignmentY(0f);
		JLabel ol = new JLabel(RxText.L_SCALE);
		ol.setAlignmentX(0.5f);
		ol.setAlignmentY(0f);
		m_InnerProperties.add(m_NotCalibratedLabel);
		m_InnerProperties.add(m_ObjectPanel);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_TextPositionLabel = new JLabel(ResImg.L_PRINT_EDITOR_RELATIVE_POSITION);
		m_TextPositionLabel.setAlignmentX(0.5f);
		m_TextPositionLabel.setAlignmentY(0f);
		JLabel tbl = new JLabel(ResImg.L_PRINT_EDITOR_TEXT_BOX);
		m_InnerProperties.add(getLabelPanel(tbl));
		m_InnerProperties.add(Box.createVerticalStrut(4));
		action = new AbstractAction(ResImg.L_PRINT_EDITOR_SHOW_TEXT_BOX)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The text box visibility flag belongs to the selected object and is repainted at
				// once.
				m_Selected.m_ShowTextBox = m_ShowTextBox.isSelected();
				editorPane.repaint();
			}
		};
		m_ShowTextBox = new JCheckBox(action);
		m_ShowTextBox.setAlignmentX(0.5f);
		m_ShowTextBox.setAlignmentY(0f);
		m_ShowTextBox.setSelected(true);
		m_InnerProperties.add(m_ShowTextBox);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(m_TextPositionLabel);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(tposPane);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		action = new AbstractAction(ResImg.L_PRINT_EDITOR_SET_FOR_ALL_FIELDS)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The "set for all fields" choice is kept in m_SelectPosForAll. Both the field and
				// this box start as true, so they agree before any click.
				m_SelectPosForAll = m_SetForAll.isSelected();
			}
		};
		m_SetForAll = new JCheckBox(action);
		m_SetForAll.setAlignmentX(0.5f);
		m_SetForAll.setAlignmentY(0f);
		m_SetForAll.setSelected(true);
		m_InnerProperties.add(m_SetForAll);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		JLabel tl = new JLabel(ResImg.L_PRINT_EDITOR_FONT);
		tl.setAlignmentX(0.5f);
		tl.setAlignmentY(0f);
		JPanel fontChoosePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		ofont = new FontSelectorPane(this, null, null, null);
		ofont.registerChangeListener(this);
		fontChoosePanel.setAlignmentX(0.5f);
		fontChoosePanel.add(ofont);
		fontChoosePanel.setBackground(LAFConstants.BACKGROUND);
		fontChoosePanel.setOpaque(false);
		m_InnerProperties.add(tl);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(fontChoosePanel);
		m_InnerProperties.add(Box.createVerticalStrut(8));
		JLabel al = new JLabel(ResImg.L_PRINT_EDITOR_OPACITY);
		al.setAlignmentX(0.5f);
		al.setAlignmentY(0f);
		JPanel transparencyPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		transparencyPanel.setOpaque(false);
		transparencyPanel.setAlignmentX(0.5f);
		m_AlphaSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
		m_AlphaSlider.setOpaque(false);
		m_AlphaLabel = new JLabel("100%");
		transparencyPanel.add(m_AlphaSlider);
		transparencyPanel.add(Box.createHorizontalStrut(4));
		transparencyPanel.add(m_AlphaLabel);
		// The label's size is fixed to the width of "100%", the widest value it can show. The
		// slider therefore does not shift as the percentage changes.
		Dimension ald = new Dimension(m_AlphaLabel.getPreferredSize());
		m_AlphaLabel.setMinimumSize(ald);
		m_AlphaLabel.setPreferredSize(ald);
		m_AlphaLabel.setMaximumSize(ald);
		// A width of 9999 lets the slider take all free width in its row, minus the 16-pixel side
		// insets set below.
		Dimension trd = new Dimension(9999, m_AlphaSlider.getPreferredSize().height);
		m_AlphaSlider.setPreferredSize(trd);
		m_AlphaSlider.setMaximumSize(trd);
		transparencyPanel.setPreferredSize(trd);
		transparencyPanel.setMaximumSize(trd);
		transparencyPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
		m_AlphaSlider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				int val = m_AlphaSlider.getValue();
				m_AlphaLabel.setText(val + "%");
				if (m_Selected != null)
				{
					// The slider's 0..100 range maps to a 0..1 opacity. For example, 75 becomes
					// 0.75. With nothing selected, only the label follows the slider.
					m_Selected.m_TextBoxAlpha = val / 100d;
					editorPane.repaint();
				}
			}
		});
		m_InnerProperties.add(al);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(transparencyPanel);
		m_InnerProperties.add(Box.createVerticalStrut(8));
		JLabel cl = new JLabel(ResImg.L_PRINT_EDITOR_CONTENTS);
		cl.setAlignmentX(0.5f);
		cl.setAlignmentY(0f);
		m_ContentPanel = new ContentTablePanel();
		m_ContentPanel.setAlignmentX(0.5f);
		m_ContentPanel.setOpaque(false);
		m_ContentPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		m_ContentTable = m_ContentPanel.getTable();
		m_ContentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				int row = m_ContentTable.getSelectedRow();
				// Rows are bounded by the length of the selected object's position array, so a row
				// without a stored position leaves the position selector unchanged.
				if (row >= 0 && row < m_Selected.m_TextBoxPos.length)
				{
					m_TextPositionPane.setPosition(m_Selected.m_TextBoxPos[row]);
				}
			}
		});
		m_InnerProperties.add(cl);
		m_InnerProperties.add(Box.createVerticalStrut(4));
		m_InnerProperties.add(m_ContentPanel);
		m_InnerProperties.add(Box.createVerticalGlue());
		propertiesPane.add(m_InnerProperties);
		// Object properties start hidden and the "not calibrated" note starts invisible.
		m_InnerProperties.setVisible(false);
		propertiesPane.setBackground(LAFConstants.BACKGROUND);
		// The properties column is fixed to the object panel's preferred width, measured after all
		// its fields were added, and may grow to 9999 in height.
		propertiesPane.setMinimumSize(d);
		propertiesPane.setPreferredSize(new Dimension(d.width, 9999));
		propertiesPane.setMaximumSize(new Dimension(d.width, 9999));
		propertiesPane.add(Box.createVerticalGlue());
		new RoundedBorder(10, 2f, LAFConstants.DARK_BLUE);
		Border outer = BorderFactory.createEmptyBorder(0, 5, 0, 5);
		propertiesPane.setBorder(outer);
		/* tooltips */
		m_XField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_X);
		m_YField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_Y);
		m_WField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_WIDTH);
		m_HField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_HEIGHT);
		m_BorderWField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_WIDTH);
		m_BorderHField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_HEIGHT);
		m_BorderRField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_RADIUS);
		bgcolor.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_FILL);
		fgcolor.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_EDGE);
		m_SetForAll.setToolTipText(ResImg.TIP_PRINT_EDITOR_APPLY_POS_FOR_ALL);
		m_TextPositionPane.setToolTipText(ResImg.TIP_PRINT_EDITOR_SET_TEXT_BOX_POS);
		/* canvas */
		editorPane = new EditorPane();
		editorPane2 = new EditorPane();
		editorPane3 = new EditorPane();
		editorPane.setLayout(new BoxLayout(editorPane, BoxLayout.X_AXIS));
		editorPane.setAlignmentX(0f);
		editorPane.setAlignmentY(0f);
		editorPane.setBackground(Color.WHITE);
		// A 9999 size lets the canvas take all free space in the box layout inside its scroll
		// pane.
		editorPane.setPreferredSize(new Dimension(9999, 9999));
		editorPane.setMaximumSize(new Dimension(9999, 9999));
		editorPane.add(new JLabel(" "));
		editorPane.add(Box.createHorizontalGlue());
		JPanel right = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_EditorScroll = new JScrollPane(editorPane);
		// Scrolling moves 10 pixels per arrow step and 100 per block.
		m_EditorScroll.getHorizontalScrollBar().setUnitIncrement(10);
		m_EditorScroll.getHorizontalScrollBar().setBlockIncrement(100);
		m_EditorScroll.getVerticalScrollBar().setUnitIncrement(10);
		m_EditorScroll.getVerticalScrollBar().setBlockIncrement(100);
		m_EditorScroll.setOpaque(false);
		m_EditorScroll.getViewport().setOpaque(false);
		m_PagesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// The page strip is as wide as the first toolbar group plus 4 pixels, but never narrower
		// than 200. A 150-pixel group gives 200; a 230-pixel group gives 234.
		int pw = ftb.getPreferredSize().width + 4;
		if (pw < 200)
		{
			pw = 200;
		}
		m_PagesPanel.setPreferredSize(new Dimension(pw, 9999));
		m_PagesPanel.setOpaque(false);
		new RoundedBorder(10, 2f, LAFConstants.DARK_BLUE);
		BorderFactory.createEmptyBorder(0, 2, 0, 5);
		m_PagesPanel.setOpaque(false);
		m_PageThumbnails = new ImageList(Color.white);
		m_PageThumbnails.setBackground(Color.WHITE);
		m_PageThumbnails.setOpaque(false);
		m_PageScroll = new JScrollPane(m_PageThumbnails);
		m_PageScroll.setPreferredSize(new Dimension(pw, 9999));
		m_PageScroll.setOpaque(false);
		m_PagesPanel.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent ce)
			{
				// The cell size depends on the panel's laid-out width, which is known only after
				// layout. It is therefore computed later on the event thread, both when the panel
				// is shown and once after construction.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						// Cells are 50 pixels narrower than the panel and 100 pixels tall, so a
						// 234-pixel panel gives 184-pixel cells.
						m_PageThumbnails.setCellSize(m_PagesPanel.getWidth() - 50, 100);
						m_PagesPanel.invalidate();
						m_PagesPanel.validate();
						m_PagesPanel.revalidate();
					}
				});
			}
		});
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				m_PageThumbnails.setCellSize(m_PagesPanel.getWidth() - 50, 100);
				m_PagesPanel.invalidate();
				m_PagesPanel.validate();
				m_PagesPanel.revalidate();
			}
		});
		class ImageListMouseAdapter extends MouseAdapter
		{
			private ImageList m_List;

			public ImageListMouseAdapter(ImageList list)
			{
				m_List = list;
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					// Platforms differ on whether the popup trigger arrives on press or on
					// release. Forwarding the press here makes the page menu open either way.
					mouseReleased(e);
					return;
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					final int index = m_List.locationToIndex(e.getPoint());
					// Removal is offered only when the click hits a thumbnail and more than one
					// page exists, so a layout always keeps at least one page.
					if ((index >= 0) && (m_List.getModel().getSize() > 1))
					{
						JPopupMenu del = new JPopupMenu();
						JMenuItem delmi = new JMenuItem(new AbstractAction(ResImg.L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT) {
							@Override
							public void actionPerformed(ActionEvent ae)
							{
								int i = JOptionPane.showConfirmDialog(m_List, ResImg.MSG_PRINT_EDITOR_REMOVE_PAGE, ResImg.L_PRINT_EDITOR_REMOVE_PAGE + " "
										+ (index + 1), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
								if (i == JOptionPane.NO_OPTION) { return; }
								// m_Pages and m_Layouts are indexed in parallel, one layout list
								// per page, so both must lose the same index together or every
								// later page would be paired with the wrong layout.
								m_Pages.remove(index);
								m_Layouts.remove(index);
								// When the removed page was the one on screen, the editor moves to
								// the page before it. At index 0 it stays at 0, which now holds
								// what used to be the second page.
								if (index == m_PageNumber)
								{
									if (m_PageNumber == 0)
									{
										changePage(0);
									}
									else
									{
										changePage(m_PageNumber - 1);
									}
								}
								// Thumbnails are rebuilt from the document after the lists change,
								// so the strip matches the pages that are left.
								setThumbnails(m_Document);
							}
						});
						del.add(delmi);
						del.show(m_List, e.getX(), e.getY());
					}
					e.consume();
					return;
				}
				// A plain single click switches pages. Double clicks and popup triggers never
				// reach this branch.
				if (e.getClickCount() < 2)
				{
					Object image = m_List.getSelectedImage();
					m_List.clearSelection();
					if (image != null)
					{
						if (image instanceof CDecodedImage)
						{
							((CDecodedImage) image).setSelected(true);
							// The thumbnail's position in the image list is used directly as the
							// page index, so the thumbnail order must follow the order of m_Pages.
							int index = m_List.getCDImages().indexOf(image);
							RxLogWriter.LOG.debug("ImgPrintEditor:Image List Mouse Listener:changing page:" + index);
							changePage(index);
						}
					}
					m_List.repaint();
				}
			}
		}
		m_PageThumbnails.addMouseListener(new ImageListMouseAdapter(m_PageThumbnails));
		m_PageScroll.setBorder(null);
		// Both scroll bars of the thumbnail strip are turned off.
		m_PageScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_PageScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		middlePane.add(right);
		middlePane.setPreferredSize(new Dimension(9999, 9999));
		middlePane.setMaximumSize(new Dimension(9999, 9999));
		middlePane.setOpaque(false);
		m_PagesPanel.setOpaque(false);
		propertiesPane.setBackground(LAFConstants.GREY1);
		toolbar.setOpaque(true);
		toolbar.setBackground(Color.WHITE);
		background.add(middlePane);
		add(background);
		contentPane.setBackground(LAFConstants.BACKGROUND);
		m_ToolsPanel = propertiesPane;
		m_ToolBarPanel = toolbar;
		m_ToolBarPanel.setPreferredSize(new Dimension(9999, 32));
	}

}
