/*
 * Lets the user pick a second volume of the same patient and register it onto the current one
 * through three landmark pairs before it is added as comparison image 1. Two ray-tracing renderers
 * sit side by side: the left one shows the selected volume and the right one shows image 0 of the
 * controller. The shared counter m_HintStep drives the hint text, landmark-ball creation, the back
 * arrow, the marker masks and when Done is allowed. On Done the landmarks give a rigid transform
 * whose inverse is stored with the new image, or an identity transform when matching is skipped.
 * Every closing path calls clear(), which nulls both renderers, so nothing that touches them may
 * run after it.
 */
package torrotor.compare;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.util.BitSet;
import java.util.LinkedList;

import javax.media.j3d.Transform3D;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.tools.PseudoColors;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.typesg.ImageInfo;

/**
 * Compare volume import dialog: select a second volume and match it to the current one with landmarks
 *
 * @see CompareVolumeRenderer
 */
public class ImportCompareVolumeDialog extends RxDialog
{

	private JToggleButton m_ButtonVFront;
	private JToggleButton m_ButtonVBack;
	private JToggleButton m_ButtonVLeft;
	private JToggleButton m_ButtonVRight;
	private ActionListener m_FrontVListener;
	private ActionListener m_BackVListener;
	private ActionListener m_RightVListener;
	private ActionListener m_LeftVListener;
	/**
	 * Right-hand renderer; set up in the constructor with the controller's image 0 and named
	 * "Volume Import Right".
	 */
	private CompareVolumeRenderer m_Renderer;
	/**
	 * Left-hand renderer; named "Volume Import Left", which is the id the marker methods compare
	 * against. It stays empty until openImage loads a volume into it.
	 */
	private CompareVolumeRenderer m_CompareRenderer;
	private Img3DModule m_Module;
	private JTextField m_NameField;
	private JTextField m_HintField;
	/**
	 * Number of hint steps done. nextStep caps it at m_StepHints.length (8), and the back arrow
	 * never lowers it below 1.
	 */
	private int m_HintStep = 0;
	private JCheckBox m_ImportAsIs;
	ImageController m_ImageController;
	SuperimposeUI m_UI;
	Thread m_VolumeMatch;
	/**
	 * Image info of the last volume chosen in openImage; addVolume reads the image again from the
	 * database with it, so a volume must be chosen before Done.
	 */
	private ImageInfo m_SelectedImageInfo = null;
	/**
	 * Eight hints: index 0 is shown at start, indices 1 to 6 follow the landmark picks, and index
	 * 7 is the final one.
	 */
	private String m_StepHints[] = { ResImg3D.L_VOLUME_IMPORT_STEP0, ResImg3D.L_VOLUME_IMPORT_STEP1, ResImg3D.L_VOLUME_IMPORT_STEP2, ResImg3D.L_VOLUME_IMPORT_STEP3, ResImg3D.L_VOLUME_IMPORT_STEP4, ResImg3D.L_VOLUME_IMPORT_STEP5, ResImg3D.L_VOLUME_IMPORT_STEP6, ResImg3D.L_VOLUME_IMPORT_BACK_DONE };
	private RendererPanelRT m_RenderingPanel;



	/**
	 * Sets the hint for the given step
	 *
	 * @param step the step
	 */
	public void setStep(int step)
	{
		// Out-of-range steps are ignored, so the field keeps its old text.
		if (step >= 0 && step < m_StepHints.length)
			m_HintField.setText(m_StepHints[step]);
	}

	/**
	 * Gets the actual step
	 *
	 * @return int
	 */
	public int getStep()
	{
		return m_HintStep;
	}

	/**
	 * Forwards to next step
	 */
	public void nextStep()
	{
		// Past the last hint the counter stays at 8 and the text stays on the final hint, e.g. 7
		// goes to 8 and stays 8 on every later call.
		m_HintStep += 1;

		if (m_HintStep < m_StepHints.length)
			m_HintField.setText(m_StepHints[m_HintStep]);
		else
			m_HintStep = m_StepHints.length;

		// From step 1 on, both ray-tracing panels are told to create landmark balls.
		if (m_HintStep >= 1)
		{
			this.m_Renderer.m_RayTracingPanel.m_CreateBalls=true;
			this.m_CompareRenderer.m_RayTracingPanel.m_CreateBalls=true;
		}
		else
		{
			this.m_Renderer.m_RayTracingPanel.m_CreateBalls=false;
			this.m_CompareRenderer.m_RayTracingPanel.m_CreateBalls=false;
		}
		// Step 6 means six picks, three per side, which the matching in onOK needs; Done then
		// stays enabled even if the back arrow later lowers the step.
		if (m_HintStep >= 6)
		{
			m_ButtonOK.setEnabled(true);
		}

	}

	/**
	 * Creates the dialog
	 *
	 * @param img3DModule the Img3DModule instance
	 * @param renderingPanel the rendering panel
	 * @param ui the superimpose UI
	 * @param controller the image controller
	 * @param owner the owner frame
	 * @param title the dialog title
	 * @param modal the modal flag
	 */
	public ImportCompareVolumeDialog(Img3DModule img3DModule, RendererPanelRT renderingPanel, SuperimposeUI ui, ImageController controller, Frame owner, String title, boolean modal)
	{
		// The left (compare) renderer is built before the right one, and each init gets the
		// instance id later passed back to the marker methods.
		super(owner, title, modal, true);
		m_Module = img3DModule;
		m_UI=ui;
		m_ImageController=controller;
		this.m_RenderingPanel = renderingPanel;

		this.m_CompareRenderer = new CompareVolumeRenderer(this);
		this.m_CompareRenderer.init(m_Module, m_ImageController, this, "Volume Import Left");
		this.m_CompareRendPanel = this.m_CompareRenderer.getRendPanel();
		
		this.m_Renderer = new CompareVolumeRenderer(this);
		this.m_Renderer.init(m_Module,m_ImageController, this, "Volume Import Right");
		this.m_RendPanel = this.m_Renderer.getRendPanel();

                // Right renderer panel with a black background; its options strip is added to the
                // south edge further down.
                JPanel rend = new JPanel();
                rend.setLayout(new BorderLayout());
                rend.setAlignmentY(0.f);
                rend.setBackground(Color.BLACK);
                rend.add(this.m_Renderer.m_RayTracingPanel, BorderLayout.CENTER);
                // The right side shows image 0 of the controller with no scale and no progress
                // monitor.
                this.m_Renderer.setCImage(m_ImageController.getCImage(0),null,null);

		// Left renderer, a 16-pixel gap, then the right renderer, laid out horizontally.
		JPanel gui = new JPanel();
		gui.setLayout(new BoxLayout(gui, BoxLayout.X_AXIS));
		gui.add(this.m_CompareRenderer.m_RayTracingPanel);
		gui.add(Box.createHorizontalStrut(16));
		gui.add(rend);

		// Starts at view 2 (pan 180 degrees), matching the right-view button that is selected
		// below.
		this.changeView(2);

		//------------------------------------------------------------------
		// : Orthogonal View Buttons

		m_ButtonVFront = (JToggleButton) SuperimposeUI.createButton(ResImg3D.loadIcon("i_skull_front_32.png"),
                                                                            ResImg3D.loadIcon("i_skull_front_32_s.png"),
                                                                            ResImg3D.loadIcon("i_skull_front_32_h.png"),
                                                                            null,
                                                                            "ResOrtho.TIP_VIEW_FRONT",
                                                                            true);
		// Front selects view 3, a pan of -90 degrees.
		m_FrontVListener = new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				changeView(3);
			}
		};
		m_ButtonVFront.addActionListener(m_FrontVListener);

		m_ButtonVBack = (JToggleButton) SuperimposeUI.createButton(ResImg3D.loadIcon("i_skull_back_32.png"),
                                                                           ResImg3D.loadIcon("i_skull_back_32_s.png"),
                                                                           ResImg3D.loadIcon("i_skull_back_32_h.png"),
                                                                           null,
                                                                           "ResOrtho.TIP_VIEW_BACK",
                                                                           true);
		// Back selects view 1, a pan of 90 degrees.
		m_BackVListener = new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				changeView(1);
			}
		};
		m_ButtonVBack.addActionListener(m_BackVListener);

		m_ButtonVLeft = (JToggleButton) SuperimposeUI.createButton(ResImg3D.loadIcon("i_skull_left_32.png"),
                                                                           ResImg3D.loadIcon("i_skull_left_32_s.png"),
                                                                           ResImg3D.loadIcon("i_skull_left_32_h.png"),
                                                                           null,
                                                                           "ResOrtho.TIP_VIEW_LEFT",
                                                                           true);
		m_ButtonVLeft.setAlignmentY(0.f);
		// Left selects view 0, a pan of 0 degrees.
		m_LeftVListener = new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				changeView(0);
			}
		};
		m_ButtonVLeft.addActionListener(m_LeftVListener);

		m_ButtonVRight = (JToggleButton) SuperimposeUI.createButton(ResImg3D.loadIcon("i_skull_right_32.png"),
                                                                            ResImg3D.loadIcon("i_skull_right_32_s.png"),
                                                                            ResImg3D.loadIcon("i_skull_right_32_h.png"),
                                                                            null,
                                                                            "ResOrtho.TIP_VIEW_RIGHT",
                                                                            true);
		m_ButtonVRight.setAlignmentY(0.f);
		// Right selects view 2, a pan of 180 degrees.
		m_RightVListener = new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				changeView(2);
			}
		};
		m_ButtonVRight.addActionListener(m_RightVListener);
 
		m_ButtonVFront.setAlignmentX(0.5f);
		m_ButtonVBack.setAlignmentX(0.5f);
		m_ButtonVLeft.setAlignmentX(0.5f);
		m_ButtonVRight.setAlignmentX(0.5f);

		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		buttons.setAlignmentY(0.f);

		JLabel dirlab = new JLabel(ResImg3D.L_CEPH_DIRECTION);
		dirlab.setAlignmentX(0.5f);
		buttons.add(dirlab);
		buttons.add(Box.createVerticalStrut(4));
		buttons.add(m_ButtonVFront);
		buttons.add(m_ButtonVBack);
		buttons.add(m_ButtonVLeft);
		buttons.add(m_ButtonVRight);

		// The group keeps only one direction button selected at a time.
		ButtonGroup bg = new ButtonGroup();
		bg.add(m_ButtonVFront);
		bg.add(m_ButtonVBack);
		bg.add(m_ButtonVLeft);
		bg.add(m_ButtonVRight);
		m_ButtonVRight.setSelected(true);

		gui.add(Box.createHorizontalStrut(4));
		gui.add(buttons);

		// Threshold for the right renderer, 1 to 4095 and starting at 1500; each change marks the
		// panel for a new trace and repaints.
		final JSlider threshold1Slider = new JSlider(JSlider.VERTICAL, 1, 4095, 1500);
		final JLabel threshold1Label = new JLabel("1500");
		threshold1Label.setPreferredSize(new Dimension(threshold1Label.getMinimumSize()));
		threshold1Label.setMaximumSize(new Dimension(threshold1Label.getMinimumSize()));
		threshold1Label.setFont(PanelFactory.m_SmallFont);
		javax.swing.event.ChangeListener threshold1SliderChangeListener = new javax.swing.event.ChangeListener()
		{

			public void stateChanged(javax.swing.event.ChangeEvent e)
			{
				int thress = threshold1Slider.getValue();
				threshold1Label.setText(Integer.toString(thress));
				m_Renderer.m_RayTracingPanel.setThreshold(thress);
				m_Renderer.m_RayTracingPanel.m_NeedToTrace=true;
				m_Renderer.m_RayTracingPanel.repaint();
		    }
		};
		threshold1Slider.addChangeListener(threshold1SliderChangeListener);
		ImageIcon icon = ResImg.loadIcon("d_threshold_up.png");
		JPanel wpanel1 = PanelFactory.createSliderPanel(icon, threshold1Slider, threshold1Label, false, 80, 80, true);
		wpanel1.setOpaque(false);
		wpanel1.setAlignmentX(0.5f);
		JLabel thLabel1=new JLabel(" Threshold 1");
		thLabel1.setAlignmentX(0.5f);

		// Threshold for the left renderer; the listener checks the panel for null because it can
		// be nulled by clear().
		final JSlider threshold2Slider = new JSlider(JSlider.VERTICAL, 1, 4095, 1500);
		final JLabel threshold2Label = new JLabel("1500");
		threshold2Label.setPreferredSize(new Dimension(threshold2Label.getMinimumSize()));
		threshold2Label.setMaximumSize(new Dimension(threshold2Label.getMinimumSize()));
		threshold2Label.setFont(PanelFactory.m_SmallFont);
		javax.swing.event.ChangeListener threshold2SliderChangeListener = new javax.swing.event.ChangeListener()
		{

			public void stateChanged(javax.swing.event.ChangeEvent e)
			{
				int thress = threshold2Slider.getValue();
				threshold2Label.setText(Integer.toString(thress));
				if(m_CompareRenderer.m_RayTracingPanel!=null)
				{
				m_CompareRenderer.m_RayTracingPanel.setThreshold(thress);
				m_CompareRenderer.m_RayTracingPanel.m_NeedToTrace=true;
				m_CompareRenderer.m_RayTracingPanel.repaint();
				}
		    }
		};
		threshold2Slider.addChangeListener(threshold2SliderChangeListener);
		JPanel wpanel2 = PanelFactory.createSliderPanel(icon, threshold2Slider, threshold2Label, false, 80, 80, true);
		wpanel2.setOpaque(false);
		wpanel2.setAlignmentX(0.5f);
		JLabel thLabel2=new JLabel(" Threshold 2");
		thLabel2.setAlignmentX(0.5f);
		
		
		JPanel threspanel = new JPanel();
		threspanel.setLayout(new BoxLayout(threspanel, BoxLayout.Y_AXIS));
		threspanel.setAlignmentX(0.5f);
		threspanel.add(thLabel1);
		threspanel.add(wpanel1);
		threspanel.add(Box.createVerticalStrut(16));
		threspanel.add(thLabel2);
		threspanel.add(wpanel2);

                buttons.add(threspanel);
		buttons.add(Box.createVerticalGlue());

		JPanel opts = new JPanel();
		opts.setLayout(new BoxLayout(opts, BoxLayout.X_AXIS));


		// Fixes the right renderer panel at 450 by 450 pixels.
		Dimension d = new Dimension(450, 450);
		rend.setMaximumSize(d);
		rend.setPreferredSize(d);
		rend.setSize(d);

		// : Options Panel
                rend.add(opts, BorderLayout.SOUTH);

		JPanel ogui = new JPanel();
		ogui.setLayout(new BoxLayout(ogui, BoxLayout.Y_AXIS));
		//
		//------------------------------------------------------------------

		ogui.add(Box.createVerticalStrut(8));
		JPanel browsePanel = new JPanel();
		browsePanel.setLayout(new BoxLayout(browsePanel, BoxLayout.X_AXIS));
		// Shows the date and time of the loaded volume once openImage succeeds; the text field and
		// buttons get a fixed width with their preferred height.
		m_NameField = new JTextField("Volume", 30);
		int h = m_NameField.getPreferredSize().height;
		m_NameField.setMinimumSize(new Dimension(330, h));
		m_NameField.setPreferredSize(new Dimension(330, h));
		m_NameField.setMaximumSize(new Dimension(330, h));
		m_NameField.setSize(new Dimension(330, h));

		JButton selectButton = new JButton(RxText.L_SELECT + "...");
		selectButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent ae)
			{
				openImage();
			}
		});
		h = selectButton.getPreferredSize().height;
		Dimension bd = new Dimension(80, h);
		selectButton.setMinimumSize(bd);
		selectButton.setPreferredSize(bd);
		selectButton.setMaximumSize(bd);
		selectButton.setSize(bd);

		browsePanel.add(m_NameField);
		browsePanel.add(selectButton);

		// Read-only hint field that setStep and nextStep update.
		JTextField hint = new JTextField(m_StepHints[0]);
		m_HintField = hint;
		hint.setEditable(false);
		h = hint.getPreferredSize().height;
		hint.setMinimumSize(new Dimension(420, h));
		hint.setPreferredSize(new Dimension(420, h));
		hint.setMaximumSize(new Dimension(420, h));
		hint.setSize(new Dimension(420, h));

		browsePanel.add(Box.createHorizontalStrut(16));
		browsePanel.add(hint);

		// Back arrow that removes the last landmark ball.
		JButton backarrow = new JButton("\u2190");
		Font font = new Font("SansSerif", Font.BOLD, 18);

		backarrow.setFont(font);
		backarrow.setMinimumSize(new Dimension(30, h));
		backarrow.setPreferredSize(new Dimension(30, h));
		backarrow.setMaximumSize(new Dimension(30, h));
		backarrow.setSize(new Dimension(30, h));
		backarrow.setToolTipText(ResImg3D.TIP_STLIMPORT_GO_BACK);

		backarrow.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent ae)
			{
				// Runs only above step 1, so step 1 is the lowest it can reach. An odd step takes
				// the ball from the right renderer and an even step from the left one, e.g. at
				// step 3 the right renderer loses its ball and the hint goes back to step 2.
				if (m_HintStep > 1)
				{
			
				if ((m_HintStep % 2) == 1)
				{
					m_Renderer.m_RayTracingPanel.revertBall();
					m_Renderer.m_RayTracingPanel.m_NeedToTrace=true;
					m_Renderer.m_RayTracingPanel.repaint();
				}
				else
				{
					m_CompareRenderer.m_RayTracingPanel.revertBall();
					m_CompareRenderer.m_RayTracingPanel.m_NeedToTrace=true;
					m_CompareRenderer.m_RayTracingPanel.repaint();
				}
				m_HintStep -= 1;
				setStep(m_HintStep);
				}
			}
		});
		browsePanel.add(backarrow);		
		browsePanel.add(Box.createHorizontalStrut(buttons.getPreferredSize().width));

		ogui.add(browsePanel);
		ogui.add(Box.createVerticalStrut(4));
		ogui.add(gui);

		this.add(ogui);

                setHelpText(ResImg3D.TIP_VOLUME_IMPORT);

		// Done starts disabled and is enabled by nextStep at step 6 or by the
		// import-without-matching box.
		JPanel p = addOkCancelPanel();
		m_ButtonOK.setText(RxText.L_DONE);
		m_ButtonOK.setEnabled(false);
		p.getComponentCount();
		// Import-without-matching box, disabled until openImage has loaded a volume.
		m_ImportAsIs = new JCheckBox(ResImg3D.L_VOLUME_IMPORT_IMPORT_WITHOUT_MATCHING);
		m_ImportAsIs.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ImportAsIs.setOpaque(false);
		m_ImportAsIs.setSelected(false);
		m_ImportAsIs.setEnabled(false);
		// The box goes in first in the OK/Cancel panel, and a 16-pixel strut goes at index 5.
		p.add(m_ImportAsIs, 0);
		p.add(Box.createHorizontalStrut(16), 5);

		// Unchecking the box leaves Done enabled only if step 6 has been reached.
		m_ImportAsIs.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent ae)
			{
				if (m_ImportAsIs.isSelected())
					m_ButtonOK.setEnabled(true);
				else if (m_HintStep >= 6)
					m_ButtonOK.setEnabled(true);
				else
					m_ButtonOK.setEnabled(false);
			}
		});

		// Turns on perspective and traces the right renderer after the constructor has finished
		// and the dialog is laid out.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				m_Renderer.m_RayTracingPanel.showPerspective(true);
				m_Renderer.m_RayTracingPanel.m_NeedToTrace = true;
				m_Renderer.m_RayTracingPanel.repaint();
			}
		});

		// Sizes the dialog to the preferred sizes of the panels set above.
		pack();
	}

	/**
	 * Sets the transform for the sphere marker
	 *
	 * @param tf the sphere marker transform3d
	 */
	public void setSphereTransform(Transform3D tf, BitSet children, String instanceId)
	{
		// Only the exact id "Volume Import Left" selects the left panel; any other id goes to the
		// right panel. Marker group 0 gets the transform.
		if (instanceId.equals("Volume Import Left"))

		{
			m_CompareRendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
			m_CompareRendPanel.getCubeRenderer().m_MarkerGroups[0].setTransform(tf);
		}
		else
		{
			m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
			m_RendPanel.getCubeRenderer().m_MarkerGroups[0].setTransform(tf);
		}
	}

	/**
	 * Sets the transform for the cylinder marker
	 *
	 * @param tf the cylinder marker transform3d
	 */
	public void setCylinderTransform(Transform3D tf, BitSet children, String instanceId)
	{

		// Same id routing as setSphereTransform, using marker group 1.
		if (instanceId.equals("Volume Import Left"))

		{
			m_CompareRendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
			m_CompareRendPanel.getCubeRenderer().m_MarkerGroups[1].setTransform(tf);
		}
		else
		{
			m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
			m_RendPanel.getCubeRenderer().m_MarkerGroups[1].setTransform(tf);
		}
	}

	/**
	 * Sets the transform for the box marker
	 *
	 * @param tf the box marker transform3d
	 */
	public void setBoxTransform(Transform3D tf, BitSet children, String instanceId)
	{
		// Same id routing, using marker group 2.
		if (instanceId.equals("Volume Import Left"))

		{
			m_CompareRendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
			m_CompareRendPanel.getCubeRenderer().m_MarkerGroups[2].setTransform(tf);
		}
		else
		{
			m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
			m_RendPanel.getCubeRenderer().m_MarkerGroups[2].setTransform(tf);
		}
	}

	/**
	 * Sets the child mask for the rendered balls
	 *
	 * @param instanceId the Sphere Instance ID
	 */
	public void setChildMask(String instanceId)
	{
		// Picks a switch mask from the step: up to 3 all three children are off, at 4 and 5 only
		// child 0 is on, at 6 and 7 children 0 and 1 are on. At step 8 the mask is left unchanged.
		int step = getStep();
		RxLogWriter.LOG.debug("STEP:" + step);

		if (step <= 3)
		// BALL PHASE
		{
			// Sets all three bits to false, so the mask hides every child.
			BitSet children = new BitSet(3);
			children.set(0, false);
			children.set(1, false);
			children.set(2, false);
			if (instanceId.equals("Volume Import Left"))

				m_CompareRendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
			else
				m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
		}
		else if (step <= 5)
		// Cylinder PHASE
		{
			BitSet children = new BitSet(3);
			children.set(0, true);
			children.set(1, false);
			children.set(2, false);
			if (instanceId.equals("Volume Import Left"))

				m_CompareRendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
			else
				m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
		}
		else if (step <= 7)
		// Box PHASE
		{
			BitSet children = new BitSet(3);
			children.set(0, true);
			children.set(1, true);
			children.set(2, false);
			if (instanceId.equals("Volume Import Left"))
				m_CompareRendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
			else
				m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
		}
	}
	/**
	 * Static, so these hold the panels of the most recently constructed dialog; the constructor
	 * sets them.
	 */
	public static RendererPanelRT m_RendPanel;
	public static RendererPanelRT m_CompareRendPanel;

	/**
	 * Opens an image for import
	 */
	private void openImage()
	{
                // Offers only closed images of the same patient; a return value of 0 means one was
                // chosen.
                VolumeSelectionDlg volumeSelectionDlg = new VolumeSelectionDlg(null,m_Module,m_ImageController.getClosedImagesOfThisPatient());
                volumeSelectionDlg.setPreferredSize(new Dimension(400,400));
                volumeSelectionDlg.setMinimumSize(new Dimension(400,400));
                volumeSelectionDlg.setVisible(true);
                
                
                if(volumeSelectionDlg.getReturnValue() == 0)
                {
                		CImage cimage = volumeSelectionDlg.getSelectedImage();
                        int id=cimage.getImageID();
                        m_SelectedImageInfo=cimage.getImageInfo();
                		// If the chosen image is already in a superimpose group with the current
                		// one, the UI is told and the dialog is cancelled instead of loading it.
                		CImageGroup commonGroup= m_ImageController.findExistingSuperimposeImageGroup(id);
                		if (commonGroup!=null)
                		{
                			m_UI.onAlreadyFitted(commonGroup);
                			this.onCancel();
                			
                		}
                		else
                		{
                        String dateTime = cimage.getImageDateTime();
                        if (cimage != null)
                        {

                              // Progress monitor that shows at once while the volume is rescaled
                              // and loaded into the left renderer.
                              ProgressMonitor pm = new ProgressMonitor(this, "Rescaling volume", ResImg.L_PLEASE_WAIT+"...", 0, 100);
                              pm.setMillisToDecideToPopup(0);
                              pm.setMillisToPopup(0);
                              pm.setProgress(1);

            				   // Ratio of the chosen pixel size to the current one, e.g. 0.3 mm
            				   // over 0.2 mm gives 1.5.
            				   double scale=cimage.getPixelSize_mm()/m_Renderer.getCImage().getPixelSize_mm();

                                m_CompareRenderer.setCImage(cimage, scale, pm);

                              // Write name to the name field
                              if (m_CompareRenderer.m_CImage != null)
                              {
                                    // Filled only when the left renderer has accepted the image;
                                    // that is also when importing without matching becomes
                                    // possible.
                                    m_NameField.setText(dateTime);

                                    m_ImportAsIs.setEnabled(true);
                              }
                              if (pm != null)
                                    pm.close();
                        }
                		}
                	}
		}

	/**
	 * Clear the rendering components
	 */
	public void clear()

	{
		// Only logs worker threads that are still alive, and swallows any exception while reading
		// them.
		try {
			Thread[] workerThreads = m_Renderer.m_RayTracingPanel.getWorkerThreads();
			int ts = workerThreads.length;
			for (int i = 0; i < ts; i++) {
				Thread t = workerThreads[i];
				if (t.isAlive()) {
					RxLogWriter.LOG.debug("ImportCompareVolumeDialog:clear:stopping worker threads");
				}
			}
		} catch (Exception e) {
		}

		// Buffers are cleared before the panel reference is dropped and the renderer destroyed;
		// afterwards every method that dereferences m_Renderer or m_CompareRenderer would fail.
		m_Renderer.m_RayTracingPanel.clearBuffers();
		m_Renderer.m_RayTracingPanel = null;
		m_Renderer.destroy();
		m_Renderer = null;

		m_CompareRenderer.m_RayTracingPanel.clearBuffers();
		m_CompareRenderer.m_RayTracingPanel = null;
		m_CompareRenderer.destroy();
		m_CompareRenderer = null;

		m_Module = null;
	}

	/**
	 * Changes the view of the 3d view
	 *
	 * @param pos 0=left,1=back,2=right 3=front
	 */
	public void changeView(int pos)
	{
		// Position maps to pan degrees: 0 gives 0, 1 gives 90, 2 gives 180, 3 gives -90; any other
		// value keeps 0.
		double r = 0, t = 0;
		switch (pos)
		{
			case 0:
				r = 0;
				break;

			case 1:
				r = 90;
				break;

			case 2:
				r = 180;
				break;

			case 3:
				r = -90;
				break;
		}

		// Degrees to radians, e.g. 180 gives pi.
		double pan = r * Math.PI / 180.;
		double tilt = t * Math.PI / 180.;

		// Both renderers get the same pan with tilt and roll reset to zero, so the two views stay
		// aligned for landmark picking.
		if (m_Renderer.m_RayTracingPanel != null)
		{
			m_Renderer.m_RayTracingPanel.setPan(pan);
			m_Renderer.m_RayTracingPanel.setTilt(0.0);
			m_Renderer.m_RayTracingPanel.setRoll(0.0);
			m_Renderer.m_RayTracingPanel.m_NeedToTrace=true;
		}
		if (m_CompareRenderer.m_RayTracingPanel != null)
		{
			m_CompareRenderer.m_RayTracingPanel.setPan(pan);
			m_CompareRenderer.m_RayTracingPanel.setTilt(0.0);
			m_CompareRenderer.m_RayTracingPanel.setRoll(0.0);
			m_CompareRenderer.m_RayTracingPanel.m_NeedToTrace=true;
		}
		
		
			if (m_Renderer.m_RayTracingPanel != null)
				m_Renderer.m_RayTracingPanel.repaint();
			if (m_CompareRenderer.m_RayTracingPanel != null)
				m_CompareRenderer.m_RayTracingPanel.repaint();
	}

	/**
	 * Sets the lookup table
	 *
	 * @param lookupTable lookup table as short array
	 */
	public void setLookupTable(short[] lookupTable)
	{
		// Only the right renderer gets the table; it sets the surface-draw flag and clears the
		// trace flag before repainting.
		m_Renderer.m_RayTracingPanel.m_LUT = lookupTable;
		m_Renderer.m_RayTracingPanel.m_NeedToTrace=false;
		m_Renderer.m_RayTracingPanel.m_NeedToDrawSurface=true;
		m_Renderer.m_RayTracingPanel.repaint();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}

	int m_CloudCount = 15000;
	Point4d[][] m_PointCloud;
	Point3d[][][] m_TPointCloud;
	double m_RotCenterX, m_RotCenterY, m_RotCenterZ;
	double[][] m_Positions;
	Point3f[] vertices;
	int[] indices;

	 ProgressMonitor m_ProgressMonitor;
	 double m_Progress;
	 double m_ProgressStep;

	 Thread m_STLMatch;
	 int m_XSize,m_YSize,m_ZSize;

@Override
	protected void onOK()
	{

         // Monitor that pops up at once and is closed on every path below, including the retry
         // returns.
         this.m_ProgressMonitor = new ProgressMonitor(this, "Importing Volume", ResImg.L_PLEASE_WAIT+"...", 0, 100);
         RxLogWriter.LOG.debug("ImportCompareVolumeDialog:onOK:fine tuning match...                                  ");
        this.m_ProgressMonitor.setMillisToDecideToPopup(0);
        this.m_ProgressMonitor.setMillisToPopup(0);
        this.m_ProgressMonitor.setProgress(1);

// Import without matching: the three landmark balls per side are removed and image 1 is added with
// an identity transform.
if(m_ImportAsIs.isSelected())
{

 setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
	m_Renderer.m_RayTracingPanel.revertBall();
	m_Renderer.m_RayTracingPanel.revertBall();
	m_Renderer.m_RayTracingPanel.revertBall();

	m_CompareRenderer.m_RayTracingPanel.revertBall();
	m_CompareRenderer.m_RayTracingPanel.revertBall();
	m_CompareRenderer.m_RayTracingPanel.revertBall();

	// Import without matching: identity transform
	
	Matrix4d tfx = new Matrix4d();
	tfx.setIdentity();
	addVolume(tfx);
	
        if (this.m_ProgressMonitor != null)
        {
        this.m_ProgressMonitor.close();
        }
	clear();

	dispose();
return;
}	


		// Matching runs on the calling (event) thread. It ends by disposing the dialog, or
		// returns early with the dialog still open when the user picks retry.
		this.m_VolumeMatch= new Thread(
				new Runnable()
					{
						public void run()
						
	{
		
	setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
	
	
	// Result is discarded.
	Runtime.getRuntime().availableProcessors();

	// Landmark coordinates recorded by each renderer; matching needs exactly three on each side,
	// otherwise the else branch asks what to do.
	LinkedList<double[]> coord_list_r = m_Renderer.m_RayTracingPanel.m_BallBackupsCoordsVolumeImport;
	LinkedList<double[]> coord_list_l = m_CompareRenderer.m_RayTracingPanel.m_BallBackupsCoordsVolumeImport;

	if (!(coord_list_r == null || coord_list_l == null || coord_list_r.size() != 3 || coord_list_l.size() != 3))

		{

        	
        	
			m_ProgressMonitor.setProgress(10);


		// Copies the three right and three left landmarks into points, keeping their pick order so
		// the i-th left point pairs with the i-th right point.
		Point3d p1r = new Point3d();
		p1r.x=coord_list_r.get(0)[0];
		p1r.y=coord_list_r.get(0)[1];
		p1r.z=coord_list_r.get(0)[2];

		Point3d p2r = new Point3d();
		p2r.x=coord_list_r.get(1)[0];
		p2r.y=coord_list_r.get(1)[1];
		p2r.z=coord_list_r.get(1)[2];

		Point3d p3r = new Point3d();
		p3r.x=coord_list_r.get(2)[0];
		p3r.y=coord_list_r.get(2)[1];
		p3r.z=coord_list_r.get(2)[2];

		Point3d p1l = new Point3d();
		p1l.x=coord_list_l.get(0)[0];
		p1l.y=coord_list_l.get(0)[1];
		p1l.z=coord_list_l.get(0)[2];
		
		Point3d p2l = new Point3d();
		p2l.x=coord_list_l.get(1)[0];
		p2l.y=coord_list_l.get(1)[1];
		p2l.z=coord_list_l.get(1)[2];
		
		Point3d p3l = new Point3d();
		p3l.x=coord_list_l.get(2)[0];
		p3l.y=coord_list_l.get(2)[1];
		p3l.z=coord_list_l.get(2)[2];
		
		// Builds an orthonormal frame from the left landmarks: x is the unit vector from p1 to p2,
		// y is p1 to p3 with its x part removed (Gram-Schmidt), and z is their cross product. The
		// three points must not be collinear for y to be defined.
		Vector3d xl =new Vector3d();
		xl.sub(p2l, p1l);
		xl.normalize();

		Vector3d yl =new Vector3d();
		yl.sub(p3l, p1l);

		double dotl=yl.dot(xl);

		Vector3d yls =new Vector3d();
		yls.sub(p3l, p1l);
		yl.scale(dotl, xl);
		yl.sub(yls, yl);
		yl.normalize();
		Vector3d zl =new Vector3d();
		zl.cross(xl, yl);

		// Columns are the left frame axes, so Rl turns frame coordinates into left volume
		// coordinates.
		Matrix3d Rl = new Matrix3d();
		Rl.setColumn(0, xl);
		Rl.setColumn(1, yl);
		Rl.setColumn(2, zl);

		// Same frame construction for the right landmarks.
		Vector3d xr =new Vector3d();
		xr.sub(p2r, p1r);
		xr.normalize();

		Vector3d yr =new Vector3d();
		yr.sub(p3r, p1r);
		double dotr=yr.dot(xr);
		Vector3d yrs =new Vector3d();
		yrs.sub(p3r, p1r);
		yr.scale(dotr, xr);
		yr.sub(yrs, yr);
		yr.normalize();
		Vector3d zr =new Vector3d();
		zr.cross(xr, yr);

		Matrix3d Rr = new Matrix3d();
		Rr.setColumn(0, xr);
		Rr.setColumn(1, yr);
		Rr.setColumn(2, zr);
		// Rl is orthonormal, so its transpose is its inverse.
		Matrix3d RlT=new Matrix3d(Rl);
		RlT.transpose();

		// Rr times Rl transposed turns left-frame directions into right-frame directions, e.g.
		// equal frames give the identity.
		Matrix3d rotRtoL=new Matrix3d();
		rotRtoL.mul(Rr,RlT);

		// Translation for each landmark pair is the right point minus the rotated left point; the
		// three are averaged below to spread pick errors.
		Vector3d transRtoL =new Vector3d();
		Point3d p1l_trans = new Point3d(p1l);
		rotRtoL.transform(p1l_trans);
		transRtoL.sub(p1r,p1l_trans);

		Vector3d transRtoL2 = new Vector3d();
		Point3d p2l_trans = new Point3d(p2l);
		rotRtoL.transform(p2l_trans);
		transRtoL2.sub(p2r,p2l_trans);

		Vector3d transRtoL3 = new Vector3d();
		Point3d p3l_trans = new Point3d(p3l);
		rotRtoL.transform(p3l_trans);
		transRtoL3.sub(p3r,p3l_trans);

		// Averaging example: if every right point is its left point plus (5,0,0) and the frames
		// match, each offset is (5,0,0) and so is the mean.
		transRtoL.x=(transRtoL.x+transRtoL2.x+transRtoL3.x)/3.0;
		transRtoL.y=(transRtoL.y+transRtoL2.y+transRtoL3.y)/3.0;
		transRtoL.z=(transRtoL.z+transRtoL2.z+transRtoL3.z)/3.0;


		// TEST MATCHING LANDMARKS
		m_ProgressMonitor.setProgress(30);
		// Rotation goes in the upper 3x3 and translation in column 3, giving a left-to-right
		// transform.
		Matrix4d tfx = new Matrix4d();
		tfx.setIdentity();
		tfx.set(rotRtoL);

		tfx.setColumn(3, new Vector4d(transRtoL.x,transRtoL.y,transRtoL.z,1));

		// Sum of the distances between each right landmark and its transformed left landmark; 0
		// means a perfect rigid fit.
		Point3d test = new Point3d(p1l);
		tfx.transform(test);
		RxLogWriter.LOG.debug("p1l:"+p1l+":p1r:"+p1r+":Tp1l:"+test);

		double dist= p1r.distance(test);

		Point3d test2 = new Point3d(p2l);
		tfx.transform(test2);
		RxLogWriter.LOG.debug("p2l:"+p2l+":p2r:"+p2r+":Tp2l:"+test2);

		dist+= p2r.distance(test2);

		Point3d test3 = new Point3d(p3l);
		tfx.transform(test3);
		RxLogWriter.LOG.debug("p3l:"+p3l+":p3r:"+p3r+":Tp3l:"+test3);

		dist+= p3r.distance(test3);
		
		RxLogWriter.LOG.debug("DISTANCE:"+dist);

		// A sum above 10 coordinate units asks whether to use the match anyway or retry.
		if (dist>10.0)
		{
			String[] ops = {ResImg3D.L_STLIMPORT_INVALID_USE_ANYWAY, ResImg3D.L_STLIMPORT_INVALID_RETRY};
			int i = JOptionPane.showOptionDialog(ImportCompareVolumeDialog.this, ResImg3D.MSG_STLIMPORT_INVALID_LANDMARKS,
				ResImg3D.L_STLIMPORT_INVALID_LANDMARKS, JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, ops, ops[0]);
			RxLogWriter.LOG.debug("SELECTION:"+i);

			// Retry (index 1) returns with the dialog still open and the balls kept; use anyway
			// (0) or closing the option dialog (-1) continues the import.
			if (i==1)
			{

				ImportCompareVolumeDialog.this.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));

				if (	ImportCompareVolumeDialog.this.m_ProgressMonitor != null)
					ImportCompareVolumeDialog.this.m_ProgressMonitor.close();

					return;

				}
			}



	m_ProgressMonitor.setProgress(50);

		// forget the landmark balls
		m_Renderer.m_RayTracingPanel.revertBall();
		// Removes the three landmark balls from each renderer.
		m_Renderer.m_RayTracingPanel.revertBall();
		m_Renderer.m_RayTracingPanel.revertBall();

		m_CompareRenderer.m_RayTracingPanel.revertBall();
		m_CompareRenderer.m_RayTracingPanel.revertBall();
		m_CompareRenderer.m_RayTracingPanel.revertBall();

		// Rebuilds the same matrix and inverts it, so the stored transform maps right coordinates
		// into left ones.
		tfx.setIdentity();
		tfx.set(rotRtoL);
		tfx.setColumn(3, new Vector4d(transRtoL.x,transRtoL.y,transRtoL.z,1));
		tfx.invert();

		m_ProgressMonitor.setProgress(70);
		// Replaces comparison image 1 with the matched volume.
		addVolume(tfx);
		
		m_ProgressMonitor.setProgress(90);

		ImportCompareVolumeDialog.this.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));

			if (ImportCompareVolumeDialog.this.m_ProgressMonitor != null)
				ImportCompareVolumeDialog.this.m_ProgressMonitor.close();

				clear();

				dispose();

		}
	else
	{
		
	// Shown when either side does not have exactly three landmarks: option 0 imports without
	// matching and option 1 retries.
	String[] ops =
	{ ResImg3D.L_VOLUME_IMPORT_IMPORT_WITHOUT_MATCHING, ResImg3D.L_VOLUME_IMPORT_INVALID_RETRY};
	int i = JOptionPane.showOptionDialog(ImportCompareVolumeDialog.this, null,
		ResImg3D.L_VOLUME_IMPORT_INVALID_LANDMARKS, JOptionPane.YES_NO_CANCEL_OPTION,
		JOptionPane.QUESTION_MESSAGE, null, ops, ops[0]);

	// The balls are removed whatever was chosen, so a retry starts over with no balls.
	m_Renderer.m_RayTracingPanel.revertBall();
	m_Renderer.m_RayTracingPanel.revertBall();
	m_Renderer.m_RayTracingPanel.revertBall();

	m_CompareRenderer.m_RayTracingPanel.revertBall();
	m_CompareRenderer.m_RayTracingPanel.revertBall();
	m_CompareRenderer.m_RayTracingPanel.revertBall();

	// Retry returns with the dialog open; option 0 and closing the option dialog both import with
	// the identity transform.
	if (i==1)
	{

		ImportCompareVolumeDialog.this.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));

	if (ImportCompareVolumeDialog.this.m_ProgressMonitor != null)
		ImportCompareVolumeDialog.this.m_ProgressMonitor.close();

		return;
		}
	else
	{
		
	 setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

	// Add Matrix unity
	Matrix4d tfx = new Matrix4d();
	// Identity: the volume is placed with no rotation and no offset.
	tfx.setIdentity();
        m_ProgressMonitor.setProgress(30);
	addVolume(tfx);
		m_ProgressMonitor.setProgress(90);
		
if (m_ProgressMonitor != null)
	m_ProgressMonitor.close();

 clear();

	dispose();
	}

	}
}	
	});
	
	// run() is called directly, so it runs before onOK returns.
	m_VolumeMatch.run();
		
	}

	/**
	 * Puts the chosen volume in comparison slot 1. The current image 1 is removed from the
	 * superimpose group and cleared, the volume is read again from the database, rescaled to image
	 * 0's pixel size when the ratio is not 1.0, given the default compare colours and opened, and
	 * tfx is stored on orientation 1.
	 */
	private void addVolume(Matrix4d tfx) 
	{	

            // Remove image from group
            m_ImageController.removeImageFromCurrentSuperimposeGroup(m_ImageController.getImageID(1));

            // Slot 1 is emptied before the fresh image is set, so no data from the earlier
            // comparison image remains.
            m_ImageController.setCImage(null, 1);
            m_ImageController.clearImage(1);
            // The volume is read again instead of reusing the copy rescaled in the left renderer.
            CImage cimage=m_Module.readImageFromDB(m_SelectedImageInfo, false);
			   // Same ratio as in openImage, but against image 0 of the controller, e.g. 0.4 mm
			   // over 0.2 mm gives 2.0.
			   double scale=cimage.getPixelSize_mm()/m_ImageController.getCImage(0).getPixelSize_mm();

			   m_ImageController.setCImage(cimage, 1);
			   if (scale!=1.0)
			   {
				   m_ImageController.scaleData(scale,1);
			   }
			   
			   m_ImageController.setComparePseudoColors(PseudoColors.getDefaultPseudoColors(1));
			   m_ImageController.setComparePseudoPoints(PseudoColors.getDefaultPseudoPointsFor3D());
			   m_ImageController.openImage(1);

			   // The orientation object at index 1 holds the transform used to place image 1;
			   // resetView then redraws the view.
			   CrossCubeOrientation orientation=m_ImageController.getCompareOrientations()[1];
			   orientation.setCompareTfx(tfx);
               m_UI.resetView();


	}

	@Override
	public void onCancel()
	{
		// Three reverts per side match the three landmarks a side can hold; clear() must run
		// before the base cancel because it nulls the renderers.
		m_Renderer.m_RayTracingPanel.revertBall();
		m_Renderer.m_RayTracingPanel.revertBall();
		m_Renderer.m_RayTracingPanel.revertBall();

		m_CompareRenderer.m_RayTracingPanel.revertBall();
		m_CompareRenderer.m_RayTracingPanel.revertBall();
		m_CompareRenderer.m_RayTracingPanel.revertBall();

		clear();
		super.onCancel();
	}

}
