package belsatec.ui;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import ralradex.types.RxProperties;
import sellemex.types.CAnnotation;

/**
 * Toolbar part of an image view: annotation color and width controls, previous/next study image
 * buttons and the zoom, properties, window and close buttons.
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener
{
	private boolean isPopup = false;

	public MultiImageFrame                  m_Parent;
	protected Frame                         m_ParentFrame;
	protected TitlePanel                    m_TitlePanel;

	/******************************************************************************/
	/*   Button ToolBar                                                           */
	/******************************************************************************/
	private JPanel m_PrevNextPanel;

	private JPanel m_AnnotationPanel;
	private RxTextField m_AnnotationWidth;
	private JPanel m_AnnotationColor;
	private CAnnotation m_AnnotationSelection;

	private JPanel m_ToolBarPanel;
	private JPanel m_ToolBar;
	private JButton m_ButtonMaximizeFullScreen;
	private JButton m_ButtonMaximize;
	private boolean m_Maximized;
	private JButton m_ButtonClose;
	protected JButton m_ButtonZoomToFit;
	protected JButton m_ButtonProperties;
	protected JButton m_ButtonDiagnosis;
	protected JButton m_ButtonRotate;
	protected JButton m_ButtonCopyToClipboard;

	private LinkedList<AbstractButton> m_Buttons;

	/**
	 * These are static, so they are shared by every ImageControl. Here they change only when a
	 * type 53 annotation is edited, and until then they stay null and -1.
	 */
	private static Color m_SketchColor = null;
	private static double m_SketchWidth = -1;

	public boolean SMILEDESIGN;


	/**
	 * Builds the toolbar row from the annotation panel, the previous/next panel and the registered
	 * title toolbar. SMILEDESIGN, isPopup and m_Parent are read only here, so they must be set
	 * before this runs. Changing them later does not rebuild the buttons.
	 */
	protected void createToolbarPanel()
	{
		m_ToolBar = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_Buttons = new LinkedList<AbstractButton>();

		boolean sizeByIcon = true;

		Action action = null;

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				prevStudyImage();
			}
		};
		JButton prevbtn = UITools.createButton(action,
					    				    ResUI.loadIcon("i_previous_primary.png"),
					    				    ResUI.loadIcon("i_previous_selected.png"),
					    				    ResUI.loadIcon("i_previous_selected.png"),
					                           ResImg.L_PREV_STUDY_IMAGE,
					    				    " ResImg.L_PREV_STUDY_IMAGE",
					    				    new Dimension(16,16));

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				nextStudyImage();
			}
		};
		JButton nextbtn = UITools.createButton(action,
										 ResUI.loadIcon("i_next_primary.png"),
										 ResUI.loadIcon("i_next_selected.png"),
										 ResUI.loadIcon("i_next_selected.png"),
										 ResImg.L_NEXT_STUDY_IMAGE,
	                                    "ResImg.L_NEXT_STUDY_IMAGE",
									    new Dimension(16,16));
		prevbtn.setOpaque(false);
		nextbtn.setOpaque(false);
		m_PrevNextPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_PrevNextPanel.setOpaque(false);
		m_PrevNextPanel.setLayout(new BoxLayout(m_PrevNextPanel, BoxLayout.X_AXIS));
		m_PrevNextPanel.add(prevbtn);
		m_PrevNextPanel.add(Box.createHorizontalStrut(4));
		m_PrevNextPanel.add(nextbtn);
		m_PrevNextPanel.setBorder(BorderFactory.createEmptyBorder(2, 1, 1, 1));
		// The trailing strut separates the previous/next buttons from the title toolbar that
		// follows.
		m_PrevNextPanel.add(Box.createHorizontalStrut(8));

		m_AnnotationPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_AnnotationPanel.setOpaque(false);
		m_AnnotationPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		// The title is re-fitted whenever the annotation panel is shown or hidden. m_TitlePanel
		// may still be null when this panel is built, hence the checks.
		m_AnnotationPanel.addComponentListener(new ComponentListener()
		{
			public void componentResized(ComponentEvent e)
			{
			}

			public void componentMoved(ComponentEvent e)
			{
			}

			@Override
			public void componentShown(ComponentEvent e)
			{
				if(m_TitlePanel != null)
					m_TitlePanel.resizeTitle();
			}

			@Override
			public void componentHidden(ComponentEvent e)
			{
				if(m_TitlePanel != null)
					m_TitlePanel.resizeTitle();
			}
		});

		m_AnnotationColor = new JPanel();
		m_AnnotationColor.setSize(new Dimension(18,18));
		m_AnnotationColor.setBackground(Color.RED);
		m_AnnotationColor.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		JLabel colorl = new JLabel(ResBase.L_IMAGE_TOOLBAR_COLOR + ":");
		// Labels are drawn at the default size divided by 1.2, e.g. 12pt becomes 10pt.
		colorl.setFont(colorl.getFont().deriveFont(colorl.getFont().getSize2D() / 1.2f));
		colorl.setForeground(LAFConstants.OBJECT_BROWSER_TEXT_DARK);
		m_AnnotationColor.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent me)
			{
				Dialog dlg = new Dialog(m_ParentFrame);
				dlg.setLocationRelativeTo(m_AnnotationColor);
				Color c = new QuickColorChooser(dlg, m_AnnotationColor, Color.RED, true, (SMILEDESIGN ? false : true)).getColor();
				// A null result leaves the swatch, the selection and the shared sketch color
				// unchanged.
				if(c == null)
					return;

				m_AnnotationColor.setBackground(c);

				if(m_AnnotationSelection != null)
				{
					m_AnnotationSelection.setColor(c);
					if(m_AnnotationSelection.getType() == 53)
						m_SketchColor = new Color(c.getRGB());
				}
				updateAnnotationBrowser();
				repaintFrame();
			}
		});

		m_AnnotationPanel.add(colorl);
		m_AnnotationPanel.add(Box.createHorizontalStrut(2));
		m_AnnotationPanel.add(m_AnnotationColor);
		m_AnnotationPanel.add(Box.createHorizontalStrut(4));


		// The field starts at 12.0 with one decimal place, and the increment panel below steps it
		// by 0.1.
		m_AnnotationWidth = new RxTextField(4, 5);
		m_AnnotationWidth.setDoubleValue(12.0);
		m_AnnotationWidth.setNumberOfDecimals(1);
		LayoutTools.setComponentSize(m_AnnotationWidth, 40, 18);
		m_AnnotationWidth.setFont(RomexisLookAndFeel.getFont().deriveFont(12f));
		PanelFactory.setDockedLookAndFeel(m_AnnotationWidth);

		m_AnnotationWidth.setForeground(LAFConstants.CTA_BLUE);

		m_AnnotationWidthDocumentListener = new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				// Only inserted text applies a width. Deletions alone leave the selected
				// annotation unchanged, and nothing happens while no annotation is selected.
				if(m_AnnotationSelection != null)
				{
					Double val = m_AnnotationWidth.getDoubleValue();
					// Values from 0.1 to 50.0 inclusive are applied. Anything outside that range
					// is not applied but is rewritten to the nearest bound.
					if(val >= 0.1 && val <= 50.0)
					{
						// The size is stored as hundredths in an int, so 12.0 becomes 1200, 0.1
						// becomes 10 and 50.0 becomes 5000.
						m_AnnotationSelection.getAnnotation().setAnnotationSize((int) (val * 100.0));
						// Type 2 rebuilds its shapes after the size change.
						if(m_AnnotationSelection.getType() == 2)
							m_AnnotationSelection.resetShapes();
						else if(m_AnnotationSelection.getType() == 53)
						{
							// The width is kept in the static shared by all controls, as it is for
							// the color, but only for type 53.
							m_SketchWidth = val;
						}
						// The repaint is deferred until the document event has finished.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								repaintFrame();
							}
						});
					}
					else
					{
						// Clamp the entered width to the allowed range
						if(val < 0.1)
						{
							// Changing a text field's document from inside its own
							// DocumentListener makes Swing throw IllegalStateException, so the
							// clamped value is written back later on the event thread.
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_AnnotationWidth.setDoubleValue(0.1);
								}
							});
						}
						if(val > 50.0)
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									m_AnnotationWidth.setDoubleValue(50.0);
								}
							});
						}
					}
				}

			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
			}
		};
		m_AnnotationWidth.getDocument().addDocumentListener(m_AnnotationWidthDocumentListener);

		JLabel saizul = new JLabel(ResBase.L_IMAGE_TOOLBAR_WIDTH + ":");
		saizul.setFont(saizul.getFont().deriveFont(saizul.getFont().getSize2D() / 1.2f));
		saizul.setForeground(LAFConstants.OBJECT_BROWSER_TEXT_DARK);
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setOpaque(false);
		p.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		p.add(m_AnnotationWidth);
		m_AnnotationPanel.add(saizul);
		m_AnnotationPanel.add(Box.createHorizontalStrut(2));
		m_AnnotationPanel.add(p);

		IncrementPanel mp = new IncrementPanel(m_AnnotationWidth, 0.1, true);
		m_AnnotationPanel.add(mp);
		m_AnnotationPanel.add(Box.createHorizontalStrut(8));

		m_ToolBar.add(m_AnnotationPanel);
		m_ToolBar.add(m_PrevNextPanel);

		// tb holds what actually appears on the toolbar. m_Buttons holds only the zoom,
		// properties, diagnosis, maximize and full-screen buttons, never copy-to-clipboard,
		// rotate, close or previous/next.
		LinkedList<AbstractButton> tb = new LinkedList<AbstractButton>();

		if(SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					copyToClipboardSmileDesign();
				}
			};
			m_ButtonCopyToClipboard = UITools.createButton(action,
					                                             ResUI.loadIcon("i_camera_primary.png"),
												    		  ResUI.loadIcon("i_camera_selected.png"),
												    		  ResUI.loadIcon("i_camera_selected.png"),
												    		  ResImg.L_SNAPSHOT_TO_CLIPBOARD,
												    		  "ResImg.L_SNAPSHOT_TO_CLIPBOARD",
												    		  new Dimension(16,16));
			tb.add(m_ButtonCopyToClipboard);

		}

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				zoomActual();
			}
		};
		JButton btn = UITools.createButton(action,
				                             ResUI.loadIcon("i_image_onetoone_primary.png"),
										  ResUI.loadIcon("i_image_onetoone_selected.png"),
										  ResUI.loadIcon("i_image_onetoone_selected.png"),
										  ResImg.L_ZOOM_ACTUAL,
										  "ResImg.L_ZOOM_ACTUAL",
										  new Dimension(16,16));
		m_Buttons.add(btn);
		tb.add(btn);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				zoomToFit();
			}
		};
		m_ButtonZoomToFit = UITools.createButton(action,
				                                    ResUI.loadIcon("i_zoom_to_fit_primary.png"),
												 ResUI.loadIcon("i_zoom_to_fit_selected.png"),
												 ResUI.loadIcon("i_zoom_to_fit_selected.png"),
												 ResImg.L_ZOOM_TO_FIT,
												 "ResImg.L_ZOOM_TO_FIT",
												 new Dimension(16,16));
		m_Buttons.add(m_ButtonZoomToFit);
		tb.add(m_ButtonZoomToFit);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				zoomInOnce();
			}
		};
		btn = UITools.createButton(action,
				                             ResUI.loadIcon("i_zoom_in_primary.png"),
										  ResUI.loadIcon("i_zoom_in_selected.png"),
										  ResUI.loadIcon("i_zoom_in_selected.png"),
										  ResImg.L_ZOOM_IN,
										  "ResImg.L_ZOOM_IN",
										  new Dimension(16,16));
		m_Buttons.add(btn);
		tb.add(btn);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				zoomOutOnce();
			}
		};
		btn = UITools.createButton(action,
				                   ResUI.loadIcon("i_zoom_out_primary.png"),
						ResUI.loadIcon("i_zoom_out_selected.png"),
						ResUI.loadIcon("i_zoom_out_selected.png"),
						ResImg.L_ZOOM_OUT,
						"ResImg.L_ZOOM_OUT",
						new Dimension(16,16));
		m_Buttons.add(btn);
		tb.add(btn);

		if(!SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					showProperties();
				}
			};

			m_ButtonProperties = UITools.createButton(action,
													  ResUI.loadIcon("i_image_properties_primary.png"),
													  ResUI.loadIcon("i_image_properties_selected.png"),
													  ResUI.loadIcon("i_image_properties_selected.png"),
													  ResImg.TIP_IMAGE_PROPERTIES,
													  "ResImg.TIP_IMAGE_PROPERTIES",
													  new Dimension(16,16));
			m_Buttons.add(m_ButtonProperties);
			tb.add(m_ButtonProperties);

			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					showProperties(1);
				}
			};
			m_ButtonDiagnosis = UITools.createButton(action,
					            ResUI.loadIcon("i_note_primary.png"),
								ResUI.loadIcon("i_note_selected.png"),
								ResUI.loadIcon("i_note_selected.png"),
											ResImg.TIP_IMAGE_DIAGNOSE,
								"ResImg.TIP_IMAGE_DIAGNOSE",
											new Dimension(16,16));
			m_Buttons.add(m_ButtonDiagnosis);
			tb.add(m_ButtonDiagnosis);

			// Popup controls get no maximize button, so m_Maximized is only initialised when the
			// button exists.
			if (!isPopup)
			{
				action = new AbstractAction()
				{
				@Override
					public void actionPerformed(ActionEvent e)
					{
						toggleMaximize(true);
					}
				};

				m_ButtonMaximize = UITools.createButton(
						action,
						ResUI.loadIcon("i_maximize_primary.png"),
						ResUI.loadIcon("i_maximize_selected.png"),
						ResUI.loadIcon("i_maximize_selected.png"),
						ResImg.TIP_IMAGE_MAXIMIZE,
						"ResImg.TIP_IMAGE_MAXIMIZE",
						new Dimension(16,16) );

				m_Buttons.add(m_ButtonMaximize);
				tb.add(m_ButtonMaximize);
				m_Maximized = false;
			}

			// The full-screen button is left off when the viewer property is set.
			if(!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER))
			{
				action = new AbstractAction()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						setMaximizeFullScreen(true);
					}
				};

				ImageIcon buttonMaximizeFullScreenIcon = null;

				m_ButtonMaximizeFullScreen = UITools.createButton(action,
																	   ResUI.loadIcon("i_expand_primary.png"),
																	   ResUI.loadIcon("i_expand_selected.png"),
																	   ResUI.loadIcon("i_expand_selected.png"),
																	   ResImg.L_FULLSCREENMODE_TOOLTIP,
																	   "ResImg.L_FULLSCREENMODE_TOOLTIP",
																	   new Dimension(16,16));
				m_Buttons.add(m_ButtonMaximizeFullScreen);
				tb.add(m_ButtonMaximizeFullScreen);
			}

			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// When bit 0x200 is set in the action's modifiers, every image is closed;
					// otherwise only this one is.
					if((e.getModifiers() & 0x200) != 0)
						closeAllImages();
					else
						closeImage();
				}
			};
			m_ButtonClose = UITools.createButton(action,
													ResUI.loadIcon("i_image_close_primary.png"),
													ResUI.loadIcon("i_image_close_selected.png"),
													ResUI.loadIcon("i_image_close_selected.png"),
													ResImg.TIP_IMAGE_CLOSE,
											        "ResImg.TIP_IMAGE_CLOSE",
											        new Dimension(16,16));
			// The close button is always built but is only shown when a parent exists and is not
			// in study mode. m_Parent must therefore be set before this method runs, or the button
			// is left off.
			if (m_Parent!=null && !m_Parent.isInStudyMode())
				tb.add(m_ButtonClose);
		}

		if (SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					rotateImage();
				}
			};

			m_ButtonRotate = UITools.createButton(action,
												  ResImg.loadIcon("i_edit_rotate_16.png"),
												  null,
												  ResImg.loadIcon("i_edit_rotate_16_s.png"),
												  "Rotate image 90 degrees",
												  "Rotate image 90 degrees",
												  new Dimension(16,16));
			tb.add(m_ButtonRotate);
		}


		JPanel tp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		tp.setOpaque(false);
		RomexisToolBar.registerMainToolBar(tp, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_TITLE, ResBase.L_TOOLBAR_2DIMAGING_TITLE);
		m_ToolBarPanel = RomexisToolBar.createToolBarPanel("TITLE", tb, -1, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_TITLE, RomexisToolBar.TOOLBAR_SUB_2DIMAGING_TITLE_S1, true, false);
		m_ToolBarPanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		m_ToolBarPanel.setOpaque(false);
		tp.add(m_ToolBarPanel);

		tp.setOpaque(false);
		m_ToolBar.add(tp);

		m_ToolBar.setOpaque(false);

		// Both panels start hidden. Showing the annotation panel later triggers the title re-fit
		// above.
		m_AnnotationPanel.setVisible(false);
		m_PrevNextPanel.setVisible(false);
	}

	private DocumentListener m_AnnotationWidthDocumentListener;


}
