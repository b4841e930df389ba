/*
 * Swing dialog that drives an airways extraction: it shows an info label, a threshold slider and
 * cancel/done buttons, and hands the chosen threshold to the owner UI's AirwaysTool before asking
 * the owner to run the extraction into a new ROI or the given redo ROI. The redo ROI passed to the
 * constructor switches the dialog into redo mode, which changes the texts, the initial slider
 * value and whether Done starts enabled. The redo flag is static, so it is shared by all dialog
 * instances and reflects the most recently constructed one. The owner enables Done via enableDone
 * and swaps the info text for a spinner via indicateCalculationInProgress.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.panoramic.ROI3D;
import torrotor.res.ResImg3D;

import cyrerex.BusyIndicator;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

/**
 * Dialog of the airways tool that has the threshold slider and the
 * done/cancel buttons.
 */
public class AirwaysToolDialog extends RxDialog {

	/**
	 * For busy indication while calculation is running
	 */
	public static BusyIndicator m_BusyIndicator;

	private VoxelCubeUI m_OwnerUI;
	private JLabel infoLabel;
	private JPanel indicatorPanel;
	private JButton doneButton;

	// GUI handles for Thresholding
	private JLabel m_ThresholdValueLb;
	private JSlider m_ThresholdSlider;
	private ChangeListener m_SliderListener;

	// The tool this dialog is controlling...
	private AirwaysTool m_AirwaysTool;

	/**
	 * Null for a first extraction; otherwise the ROI whose region is regrown and whose stored
	 * threshold seeds the slider.
	 */
	private ROI3D m_RedoROI;

	/**
	 * Static, so isRedoCase answers for the last dialog built rather than for a particular
	 * instance.
	 */
	private static boolean m_RedoCase = false;

	/**
	 * The constructor
	 */
	public AirwaysToolDialog(IRxApplication app, VoxelCubeUI ownerUI,
			AirwaysTool csTool, ROI3D redoROI) {
		super(app.getMainFrame(), ResImg3D.L_AIRWAYS_TOOL, false, false, true);
		// The redo flag and the ROI must be set before createContentPanel runs, because it reads
		// both to pick label and button texts and the slider's start value.
		m_RedoCase = redoROI != null;
		m_OwnerUI = ownerUI;
		m_AirwaysTool = csTool;

		m_RedoROI = redoROI;
		JPanel contentPanel = createContentPanel();
		contentPanel.setOpaque(false);
		m_OutermostPanel.add(contentPanel);

		// Content border
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
		PanelFactory.setDockedLookAndFeel((JComponent) m_OutermostPanel);
		PanelFactory.setDockedLookAndFeel(m_OutermostPanel);

		// Fixed Dimension
		Dimension dim = new Dimension(300, 180);
		setPreferredSize(dim);
		setMinimumSize(dim);
		setMaximumSize(dim);
		pack();

		BorderFactory.createLineBorder(Color.BLACK, 1);
		BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR, 1);
	}

	public static boolean isRedoCase() {
		return m_RedoCase;
	}

	public void enableDone() {
		infoLabel.setText(ResImg3D.L_AIRWAYS_TOOL_INFO_DONE);
		doneButton.setEnabled(true);
	}

	/**
	 * Replaces the info text with a running busy indicator
	 */
	public void indicateCalculationInProgress() {
		// The label is hidden and removed so the spinner takes its place in the same centered flow
		// panel.
		infoLabel.setVisible(false);
		indicatorPanel.remove(infoLabel);
		// A new indicator is created on every call and stored in the static field, replacing the
		// reference to any earlier one.
		m_BusyIndicator = new BusyIndicator(null);
		Dimension d = new Dimension(60, 60);
		m_BusyIndicator.setOpaque(false);
		m_BusyIndicator.setMinimumSize(d);
		m_BusyIndicator.setSize(d);
		m_BusyIndicator.setPreferredSize(d);
		m_BusyIndicator.setMaximumSize(d);
		m_BusyIndicator.setBackground(Color.BLACK);
		m_BusyIndicator.setAlignmentX(0.0f);
		m_BusyIndicator.setVisible(true);

		m_BusyIndicator.start();
		indicatorPanel.add(m_BusyIndicator);
	}

	/**
	 * unused stub
	 */
	@Override
	protected void onOK() {
	}

	/**
	 * Creates the Content Panel (text, busy indicator, threasholding slider,
	 * done and cancel buttons...)
	 * 
	 * @return the newly allocated panel with the whole content needed
	 */
	private JPanel createContentPanel() {
		if (m_RedoCase)
			infoLabel = new JLabel(ResImg3D.L_AIRWAYS_TOOL_INFO_REDO);
		else
			infoLabel = new JLabel(ResImg3D.L_AIRWAYS_TOOL_INFO_NORMAL);
		infoLabel.setAlignmentX(0.5f);

		Font font = RomexisLookAndFeel.getFont();
		infoLabel.setFont(font);

		infoLabel.setOpaque(false);
		infoLabel.setForeground(Color.LIGHT_GRAY);

		// Fixed label size
		Dimension d = new Dimension(200, 60);
		infoLabel.setMinimumSize(d);
		infoLabel.setSize(d);
		infoLabel.setPreferredSize(d);
		infoLabel.setMaximumSize(d);

		indicatorPanel = new JPanel();
		indicatorPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		indicatorPanel.setOpaque(false);

		indicatorPanel.add(infoLabel);

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonsPanel.setAlignmentX(0.5f);
		buttonsPanel.setAlignmentY(0.0f);
		buttonsPanel.setOpaque(false);
		final JButton cancelButton = new JButton(ResImg3D.L_CANCEL); // final
																		// because
																		// used in
																		// done
																		// listener

		cancelButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(cancelButton);
		// Cancel ends airways mode with false, in both the new and the redo case.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Just cancel whole processing
				m_OwnerUI.endAirwaysMode(false);
			}
		});
		UsageTrackingTools.register(cancelButton, "ResImg3D.L_CANCEL",
				"AirwaysToolDlg");

		doneButton = new JButton(m_RedoCase ? ResImg3D.L_REDO : ResImg3D.L_DONE);

		doneButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(doneButton);
		doneButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				/*
				 * If the slider threshold was not changed when redoing, just
				 * end the airways mode.
				 */
				if (m_RedoCase && m_RedoROI != null
						&& m_RedoROI.getGlobalThreshold() == m_ThresholdSlider
								.getValue()) {
					// Just cancel whole processing when redoing
					m_OwnerUI.endAirwaysMode(false);
				} else // run the extraction into the new or the given ROI3D
						// instance.
				{
					// The slider value reaches the tool only here; moving the slider alone changes
					// just the value label.
					m_OwnerUI.getAirwaysTool().setThreshold(
							m_ThresholdSlider.getValue());
					m_OwnerUI.runAirwaysExtraction(m_RedoROI);
					// Both buttons are disabled once extraction starts, so neither a second run
					// nor a cancel can be triggered from this dialog while it works.
					doneButton.setEnabled(false);
					cancelButton.setEnabled(false); // used final because of
													// this
				}
			}
		});
		// A new extraction starts with Done disabled until enableDone is called; a redo can be
		// confirmed at once.
		doneButton.setEnabled(m_RedoCase);
		UsageTrackingTools.register(doneButton,
				m_RedoCase ? "ResImg3D.L_REDO" : "ResImg3D.L_DONE",
				"AirwaysToolDlg");

		buttonsPanel.add(cancelButton);
		buttonsPanel.add(Box.createHorizontalStrut(10));
		buttonsPanel.add(doneButton);

		JPanel contentPanel = new JPanel();
		{
			contentPanel.setLayout(new BoxLayout(contentPanel,
					BoxLayout.Y_AXIS));
			contentPanel.setAlignmentX(0.0f);
			contentPanel.setAlignmentY(0.0f);
			contentPanel.setOpaque(false);

			contentPanel.add(Box.createHorizontalGlue());

			contentPanel.add(indicatorPanel);
			JPanel t = createGlobalThresholdPanel();
			t.setAlignmentX(0.5f);

			contentPanel.add(t);

			contentPanel.add(buttonsPanel);
		}
		return contentPanel;
	}

	/**
	 * @return the panel with label and slider for doing the intensity
	 *         thresholding for the extraction inclusion
	 */
	private JPanel createGlobalThresholdPanel() {
		JLabel thresholdLabel = new JLabel(ResImg3D.L_THRESHOLD + ": ");
		thresholdLabel.setOpaque(false);
		thresholdLabel.setAlignmentX(0.0f);
		thresholdLabel.setForeground(Color.LIGHT_GRAY);

		// 500 is the same default the tool itself starts with; in redo mode the ROI's stored
		// global threshold replaces it.
		int t = 500;
		if (m_RedoROI != null) {
			t = m_RedoROI.getGlobalThreshold();
			RxLogWriter.LOG.debug("DEBUG: Global Threshold is: " + t);
		}

		// Pushing the start value into the tool keeps the tool and the slider in agreement before
		// the user touches anything.
		m_AirwaysTool.setThreshold(t);

		m_ThresholdValueLb = new JLabel("" + t);
		m_ThresholdValueLb.setAlignmentX(0.0f);
		m_ThresholdValueLb.setOpaque(false);
		m_ThresholdValueLb.setForeground(Color.LIGHT_GRAY);

		// The slider spans 1 to 1000; a redo ROI threshold outside that range would make the
		// JSlider constructor throw IllegalArgumentException.
		m_ThresholdSlider = new JSlider(SwingConstants.HORIZONTAL, 1, 1000, t);
		m_ThresholdSlider.setAlignmentX(0.0f);

		m_SliderListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The listener only mirrors the slider value into the label; it does not change
				// the tool or the ROI.
				m_ThresholdValueLb
						.setText("" + m_ThresholdSlider.getValue() + ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		};

		m_ThresholdSlider.addChangeListener(m_SliderListener);
		m_ThresholdSlider.setOpaque(false);

		JPanel thresholdPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel valuePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		valuePanel.add(thresholdLabel);
		valuePanel.add(PanelFactory.createFillerX());
		valuePanel.add(m_ThresholdValueLb);
		valuePanel.setOpaque(false);
		thresholdPanel.setOpaque(false);
		thresholdPanel.add(valuePanel);
		thresholdPanel.add(m_ThresholdSlider);
		return thresholdPanel;
	}

	/**
	 * Override this method to add your specific onhelp code
	 * 
	 * @return the help code to show
	 */
	@Override
	protected int getHelpCode() {
		return 0;
	}
}
