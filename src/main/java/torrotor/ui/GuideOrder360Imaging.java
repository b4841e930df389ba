/*
 * Runs a two-step Swing wizard for ordering external imaging services and then sends the resulting
 * order. In the first dialog the user ticks one or more `ServiceItem` rows. `onOK` then opens
 * `InfoDialog`, which shows only the form sections that match the ticked services and checks the
 * required fields. After the user confirms the send mode in a modal `OptionDialog`, a background
 * thread writes the order form as a text file into a temp folder, adds implant information, and
 * passes the file to the inherited `send`. The outer dialog's `ServiceItem` fields, together with
 * the `InfoDialog` inputs that it reads directly, are the shared state behind `writeOrderForm` and
 * `getTransferFileName`. The static maps translate the displayed combo entries into the values
 * that are written.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.tools.DbTools;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import solmetra.types.CPatient;

/**
 * First wizard step: the service-selection dialog. It owns the single `InfoDialog` instance that
 * is reused on every pass, and it supplies the file name and the order-form content that the
 * superclass needs for sending.
 */
public class GuideOrder360Imaging extends AbstractGuideOrder {

	private static final long serialVersionUID = 1L;
	
	private final int MIN_WIDTH = 350;
	/**
	 * Web pages opened through `openUrl`. The "more info" label uses the first constant and each
	 * of the three info buttons uses one of the others.
	 */
	private final String URL_MORE_INFO = "http://www.360imaging.com/Taltalor";
	private final String URL_RADIOLOGY_REPORTING = "http://www.360imaging.com/radiology-reports";
	private final String URL_SURGICAL_GUIDE = "http://www.360imaging.com/360ips-sx-guides";
	private final String URL_TREATMENT_PLANNING = "http://www.360imaging.com/treatment-planning";
	
	/**
	 * Owner for message dialogs and for `InfoDialog`. It must be assigned before `InfoDialog` is
	 * constructed, because that constructor passes it to its superclass.
	 */
	Frame m_parent;
	/**
	 * Source of the current patient in `InfoDialog.setDefaultValues` and of the proxy and device
	 * id used when saving settings. A null value disables both of those steps.
	 */
	Img3DModule m_module;
	/**
	 * List order sets the row order on screen and the iteration order in `onOK`, `updatePanels`
	 * and `checkRequiredFields`.
	 */
	List<ServiceItem> m_serviceItems;
	InfoDialog m_infoDialog;
	
	/**
	 * Direct references, so that `writeOrderForm` can read each service's selection without
	 * searching the list by type.
	 */
	ServiceItem m_siRadiologyReporting;
	ServiceItem m_siTreatmentPlanning;
	ServiceItem m_siOnlinePlanReview;
	ServiceItem m_siSurgicalGuide;
	
	/**
	 * The leading empty entry makes the race combo start blank. `checkValue` treats that blank as
	 * "not filled". `LinkedHashMap` keeps this insertion order for the combo items.
	 */
	private static Map<String, String> m_hmRaces = new LinkedHashMap<String, String>();
	static {
		// Key: Displayed name, Value: Value to write in OrderForm.txt
		m_hmRaces.put("", "");
		m_hmRaces.put("Native American", "Native American");
		m_hmRaces.put("African American", "African American");
		m_hmRaces.put("Caucasian", "Caucasian");
		m_hmRaces.put("Asian", "Asian");
		m_hmRaces.put("Hispanic", "Hispanic");
		m_hmRaces.put("Other", "Other");
	}
	
	/**
	 * Same pattern as the race map: a blank first entry, with display keys that map to written
	 * values. It fills `m_cbReason`.
	 */
	private static Map<String, String> m_hmReasonForScanning;
	static {
		m_hmReasonForScanning = new LinkedHashMap<String, String>();
		m_hmReasonForScanning.put("", "");
		m_hmReasonForScanning.put("Impaction", "Impaction");
		m_hmReasonForScanning.put("TMJ", "TMJ");
		m_hmReasonForScanning.put("Pathology", "Pathology");
		m_hmReasonForScanning.put("Implant", "Implant");
		m_hmReasonForScanning.put("Other", "Other");
	}
	
	/**
	 * Fills `m_cbGuideType`. A blank selection, or any key not listed here, is written as an empty
	 * string.
	 */
	private static Map<String, String> m_hmGuideType;
	static {
		m_hmGuideType = new LinkedHashMap<String, String>();
		m_hmGuideType.put("", "");
		m_hmGuideType.put("Pilot Guide", "Pilot Guide");
		m_hmGuideType.put("Multi Guide", "Multi Guide");
		m_hmGuideType.put("Depth Control", "Depth Control");
	}
	
	/**
	 * Fills `m_cbSupportType`, using the same blank-first and lookup-with-default rule as the
	 * other maps.
	 */
	private static Map<String, String> m_hmSupportTypes;
	static {
		m_hmSupportTypes = new LinkedHashMap<String, String>();
		m_hmSupportTypes.put("", "");
		m_hmSupportTypes.put("Bone Supported Guide", "Bone Supported Guide");
		m_hmSupportTypes.put("Tissue Supported Guide", "Tissue Supported Guide");
		m_hmSupportTypes.put("Tooth Supported Guide", "Tooth Supported Guide");
	}
	
	/**
	 * Builds the selection dialog from top to bottom: banner, three equal-width info buttons, the
	 * more-info link, the four service rows and a Next button. It then packs and centers the
	 * dialog on the parent.
	 */
	public GuideOrder360Imaging(Frame parent, Img3DModule module, ImageController imgController, ActionController action) {
		super(parent, module, imgController, action, ResImg3D.L_GUIDE_ORDER_360IMAGING);
		m_parent = parent;
		m_module = module;
		m_Recipient = 2;
		// Must come after `m_parent` and `m_module` are assigned. The `InfoDialog` constructor
		// uses the first as its owner and reads the second for patient defaults.
		m_infoDialog = new InfoDialog(this);
		
		// Layout
		JPanel borderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		borderPanel.setBorder(BorderFactory.createEmptyBorder(10, 8, 8, 8));
		
		// Title Panel
		JPanel titlePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel ltitle = new JLabel(ResImg3D.loadIcon("i_360_imaging.png"));
		JLabel lplanmeca = new JLabel(ResImg3D.loadIcon("i_taltalor_romexis_small.png"));
		titlePanel.add(Box.createHorizontalStrut(8));
		titlePanel.add(ltitle);
		titlePanel.add(Box.createHorizontalGlue());
		titlePanel.add(lplanmeca);
		
		borderPanel.add(titlePanel);
		borderPanel.add(Box.createVerticalStrut(8));
		
		// Info Buttons
		JButton info1 = new JButton("<html><body><center>" + ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_SURGICAL_GUIDE + "</html></body></center>");
		info1.addActionListener(l -> {
			openUrl(URL_SURGICAL_GUIDE);
		});
		JButton info2 = new JButton("<html><body><center>" + ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_TREATMENT_PLAN + "</html></body></center>");
		info2.addActionListener(l -> {
			openUrl(URL_TREATMENT_PLANNING);
		});
		JButton info3 = new JButton("<html><body><center>" + ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_RADIOLOGY_REPORT + "</html></body></center>");
		info3.addActionListener(l -> {
			openUrl(URL_RADIOLOGY_REPORTING);
		});
		// Picks the button with the largest preferred width and uses its whole `Dimension`, height
		// included. For example, widths of 120, 150 and 140 leave `d` equal to the 150-wide size.
		JButton[] buttons = new JButton[] {info1, info2, info3};
		Dimension d = null;
		// The round border is applied before the size is measured, so the measured width includes
		// the border.
		for (JButton b : buttons) {
			b.putClientProperty("CYREREX_PLAIN_HTML_BUTTON", true);
			PanelFactory.createRoundShadedBorder(b);
			// Find the widest preferred size for the 3 buttons
			if (d == null) {
				d = b.getPreferredSize();
			} else {
				if (d.width < b.getPreferredSize().width) {
					d = b.getPreferredSize();
				}
			}
		}
		// Set all buttons to the same size
		for (JButton b : buttons) {
			b.setMinimumSize(d);
			b.setPreferredSize(d);
			b.setMaximumSize(d);
		}
		
		JPanel infoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		infoPanel.add(info1);
		infoPanel.add(Box.createHorizontalGlue());
		infoPanel.add(info2);
		infoPanel.add(Box.createHorizontalGlue());
		infoPanel.add(info3);
		
		borderPanel.add(infoPanel);
		
		// More Info link
		JLabel gotoUrl = new JLabel("www.360imaging.com/Taltalor");
		// Makes the plain label behave like a link: a hand cursor while hovering, and the page
		// opens on release.
		gotoUrl.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent me) {
				// A right-button release is ignored. Any other button opens the page.
				if (SwingUtilities.isRightMouseButton(me)) return;
				GuideOrder360Imaging.this.openUrl(URL_MORE_INFO);
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				gotoUrl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent me) {
				gotoUrl.setCursor(Cursor.getDefaultCursor());
			}
		});
		JPanel gotoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		gotoPanel.add(Box.createHorizontalGlue());
		gotoPanel.add(new JLabel(ResImg3D.MSG_GUIDE_MORE_INFO + " "));
		gotoPanel.add(gotoUrl);
		gotoPanel.add(Box.createHorizontalGlue());
		borderPanel.add(gotoPanel);
		borderPanel.add(Box.createVerticalStrut(10));
		
		// Add title
		JLabel chooseLabel = new JLabel(ResImg3D.L_GUIDE_ORDER_360IMG_CHOOSE_SERVICES);
		borderPanel.add(chooseLabel);
		borderPanel.add(Box.createVerticalStrut(10));
		
		
		// Each row gets a type constant. The `switch` statements in `updatePanels` and
		// `checkRequiredFields` branch on that constant.
		m_siRadiologyReporting = new ServiceItem(ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_RADIOLOGY_REPORT, ResImg3D.loadIcon("i_360_imaging_radiology_reporting.png"), ServiceItem.ITEM_RADIOLOGY_SERVICE);
		m_siTreatmentPlanning = new ServiceItem(ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_TREATMENT_PLAN, ResImg3D.loadIcon("i_360_imaging_treatment_planning.png"), ServiceItem.ITEM_TREATMENT_PLANNING);
		m_siOnlinePlanReview = new ServiceItem(ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_ONLINE_PLAN, ResImg3D.loadIcon("i_360_imaging_online_plan_review.png"), ServiceItem.ITEM_ONLINE_PLAN);
		m_siSurgicalGuide = new ServiceItem(ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_SURGICAL_GUIDE, ResImg3D.loadIcon("i_360_imaging_surgical_guide.png"), ServiceItem.ITEM_GUIDE_ORDER);
		
		m_serviceItems = new ArrayList<ServiceItem>();
		m_serviceItems.add(m_siRadiologyReporting);
		m_serviceItems.add(m_siTreatmentPlanning);
		m_serviceItems.add(m_siOnlinePlanReview);
		m_serviceItems.add(m_siSurgicalGuide);
		
		// Each row is followed by a 4-pixel gap.
		for (ServiceItem si : m_serviceItems) {
			borderPanel.add(si.getPanel());
			borderPanel.add(Box.createVerticalStrut(4));
		}
		
		// Next Button
		JButton nextButton = new JButton(ResImg3D.L_NEXT);
		PanelFactory.createRoundShadedBorder(nextButton);
		nextButton.addActionListener(l -> {
			onOK();
		});
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(nextButton);
		
		borderPanel.add(Box.createVerticalStrut(8));
		borderPanel.add(buttonPanel);
		m_OutermostPanel.add(borderPanel);
		
		PanelFactory.setDockedLookAndFeel(m_OutermostPanel);
		
		gotoUrl.setForeground(new Color(93, 181, 232));
		titlePanel.setOpaque(true);
		titlePanel.setBackground(new Color(52, 54, 53));
		// Raises the minimum width to `MIN_WIDTH` and keeps the height the layout already
		// reported.
		this.setMinimumSize(new Dimension(MIN_WIDTH, this.getMinimumSize().height));
		
		pack();
		setLocationRelativeTo(m_parent);
	}
	
	@Override
	protected void onOK() {
		boolean bSelected = false;
		for (ServiceItem item : m_serviceItems) {
			if (item.isSelected()) {
				bSelected = true;
				break;
			}
		}
		if (!bSelected) {
			JOptionPane.showMessageDialog(m_parent, ResImg3D.MSG_GUIDE_ORDER_360IMG_SELECT_ATLEAST_ONE, ResImg3D.L_GUIDE_ORDER_360IMAGING, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Section visibility in the info dialog must be updated before that dialog is shown, so it
		// reflects the current ticks. This dialog is hidden rather than disposed, so the info
		// dialog's Previous button can show it again.
		m_infoDialog.updatePanels(m_serviceItems);
		setVisible(false);
		m_infoDialog.setVisible(true);
	}

	@Override
	protected String getTransferFileName() {
		// Patient last name . DoctorLastName DoctorFirstName currentDate currentTime
		String pat_name = m_infoDialog.m_tfCaseLastName.getText();
		String sTmp = pat_name
					  + "_Dr_"
					  + m_infoDialog.m_tfDrLastName.getText()
					  + "_"
					  + m_infoDialog.m_tfDrFirstName.getText()
					  + "_"
					  + RxTimeTools.getDateInt()
					  + "_"
					  + RxTimeTools.getTimeInt()
					  + ".zip";
		
		// Replace all but letters, digits and periods with _
		StringBuffer strBuf = new StringBuffer(sTmp.length());
		// `Character.isAlphabetic` accepts non-ASCII letters, so accented names are kept. For
		// example, "Ab-Cd Ef" becomes "Ab_Cd_Ef". Periods are kept so that ".zip" survives, and
		// the template's own underscores are simply rewritten as underscores.
		for (int i = 0; i < sTmp.length(); i++) {
			char c = sTmp.charAt(i);
			if (!Character.isAlphabetic(c) &&
				!Character.isDigit(c) &&
				c != '.') {
				strBuf.append('_');
			} else {
				strBuf.append(c);
			}
		}
		
		return strBuf.toString();
	}
	
	@Override
	void writeOrderForm(File outputFile) throws IllegalArgumentException, IOException {
		// Ensure that the directory exists
		File parentDir = outputFile.getParentFile();
		// A path with no parent directory cannot be placed in a folder, so the method rejects it
		// before touching the disk.
		if (parentDir == null) {
			throw new IllegalArgumentException(getClass().getSimpleName() + "::writeOrderForm: could not determine parent: "  + outputFile.getName());
		}

		// The return value of `mkdirs` is not checked. If the directory is still missing, the
		// `FileWriter` below fails with an `IOException`.
		parentDir.mkdirs();

		// Create file
		outputFile.createNewFile();

		// Open stream to file and write order form
		try (FileWriter fw = new FileWriter(outputFile)) {

			fw.write("// Taltalor Romexis Services Order Form\r\n");
			// Time
			writeValuePair("ORDER_TIME", RxTimeTools.getDateTimeString(), fw);

			// Doctor info
			fw.write("// Doctor Info\r\n");
			writeValuePair("DR_FIRST_NAME", m_infoDialog.m_tfDrFirstName.getText(), fw);
			writeValuePair("DR_LAST_NAME", m_infoDialog.m_tfDrLastName.getText(), fw);
			writeValuePair("DR_TELEPHONE", m_infoDialog.m_tfDrPhone.getText(), fw);
			writeValuePair("DR_EMAIL", m_infoDialog.m_tfDrEmail.getText(), fw);

			// Case Info
			fw.write("// Case Info\r\n");
			writeValuePair("PATIENT_FIRST_NAME", m_infoDialog.m_tfCaseFirstName.getText(), fw);
			writeValuePair("PATIENT_LAST_NAME", m_infoDialog.m_tfCaseLastName.getText(), fw);
			// Date fields are written as the integer that `getDateInt` returns, unconverted.
			writeValuePair("PATIENT_DATE_OF_BIRTH", Integer.toString(m_infoDialog.m_dcbBirthDate.getDateInt()), fw);
			writeValuePair("PATIENT_GENDER", (String) m_infoDialog.m_cbGender.getSelectedItem(), fw);
			String raceKey = (String) m_infoDialog.m_cbRace.getSelectedItem();
			// The displayed race is translated through the map. A null or unlisted selection
			// becomes an empty string, because no such key exists.
			writeValuePair("PATIENT_RACE", m_hmRaces.getOrDefault(raceKey, ""), fw);
			writeValuePair("PATIENT_NOTES", m_infoDialog.m_taCaseDrNotes.getText(), fw);

			// Radiology Reporting Info
			fw.write("// Radiology Reporting Info\r\n");
			writeValuePair("RADIOLOGY_REPORTING_SERVICE_SELECTED", m_siRadiologyReporting.isSelected() ? "YES" : "NO", fw);
			writeValuePair("RRS_SCAN_DATE", Integer.toString(m_infoDialog.m_dcbScanDate.getDateInt()), fw);
			String reasonForScanningKey = (String) m_infoDialog.m_cbReason.getSelectedItem();
			writeValuePair("RRS_REASON_FOR_SCANNING", m_hmReasonForScanning.getOrDefault(reasonForScanningKey, ""), fw);
			writeValuePair("RRS_HEALTH_DENTAL_HISTORY", m_infoDialog.m_taHistory.getText(), fw);
			writeValuePair("RRS_NOTES", m_infoDialog.m_taNotes.getText(), fw);

			// Treatment Planning and Surgical Guide Service Info
			fw.write("// Treatment Planning and Surgical Guide Service Info\r\n");
			writeValuePair("TREATMENT_PLANNING_SERVICE_SELECTED", m_siTreatmentPlanning.isSelected() ? "YES" : "NO", fw);
			writeValuePair("SURGICAL_GUIDE_SERVICE_SELECTED", m_siSurgicalGuide.isSelected() ? "YES" : "NO", fw);
			writeValuePair("TPSGS_SURGERY_DATE", Integer.toString(m_infoDialog.m_dcbSurgeryDate.getDateInt()), fw);
			writeValuePair("TPSGS_NO_SURGERY_DATE", m_infoDialog.m_cbNoSurgeryDate.isSelected() ? "TRUE" : "FALSE", fw);
			writeValuePair("TPSGS_NEED_BY_DATE", Integer.toString(m_infoDialog.m_dcbNeedByDate.getDateInt()), fw);
			writeValuePair("TPSGS_TEETH_TO_BE_EXTRACTED", m_infoDialog.m_tfExtracted.getText(), fw);
			writeValuePair("TPSGS_PLANNED_SURGICAL_PROCEDURE", m_infoDialog.m_tfProcedure.getText(), fw);
			writeValuePair("TPSGS_IMPLANT_SYSTEM", m_infoDialog.m_tfImplantSystem.getText(), fw);
			writeValuePair("TPSGS_SURGICAL_KIT", m_infoDialog.m_tfSurgicalKit.getText(), fw);
			String guideTypeKey = (String) m_infoDialog.m_cbGuideType.getSelectedItem();
			writeValuePair("TPSGS_GUIDE_TYPE", m_hmGuideType.getOrDefault(guideTypeKey, ""), fw);
			String supportTypeKey = (String) m_infoDialog.m_cbSupportType.getSelectedItem();
			writeValuePair("TPSGS_SUPPORT_TYPE", m_hmSupportTypes.getOrDefault(supportTypeKey, ""), fw);
			writeValuePair("TPSGS_MODEL_SEND_DATE", Integer.toString(m_infoDialog.m_dcbModelSendDate.getDateInt()), fw);
			writeValuePair("TPSGS_PROTHESIS_TYPE", m_infoDialog.m_tfProthesisType.getText(), fw);

			// Online Plan Review
			fw.write("// Online Plan Review Info\r\n");
			writeValuePair("ONLINE_PLAN_REVIEW_SERVICE_SELECTED", m_siOnlinePlanReview.isSelected() ? "YES" : "NO", fw);
			
			fw.write("\r\n");
		} catch (IOException e) {
			RxLogWriter.LOG.info(getClass().getSimpleName() + ":: writeOrderForm: Caught Exception!");
			throw e;
		}
	}
	
	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	
	
	/**
	 * One selectable row: a checkbox, a title and an icon panel. Its colours follow the checkbox
	 * state, and `getType` tells the dialogs which form sections the row controls.
	 */
	private class ServiceItem {
		static final int ITEM_OTHER = 0;
		static final int ITEM_RADIOLOGY_SERVICE = 1;
		static final int ITEM_TREATMENT_PLANNING = 2;
		static final int ITEM_GUIDE_ORDER = 3;
		static final int ITEM_ONLINE_PLAN = 4;
		
		/**
		 * Edge length of the square icon cell, in pixels: 60 by 60.
		 */
		private static final int HEIGHT = 60;
		private final Color COLOR_NOT_SELECTED = new Color(68, 68, 68);
		private final Color COLOR_SELECTED = new Color(93, 181, 232);
		
		JPanel m_panel;
		JPanel m_iconPanel;
		String m_title;
		JCheckBox m_checkBox;
		int m_type;
		
		public ServiceItem(String title, ImageIcon icon, int type) {
			m_panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_checkBox = new JCheckBox("");
			m_title = title;
			m_type = type;
			
			JLabel label = new JLabel(m_title);
			JLabel iconLabel = new JLabel(icon);
			iconLabel.setMinimumSize(new Dimension(HEIGHT, HEIGHT));
			iconLabel.setPreferredSize(new Dimension(HEIGHT, HEIGHT));
			iconLabel.setMaximumSize(new Dimension(HEIGHT, HEIGHT));
			
			// Always opaque so that the selection color is shown behind the icon
			m_iconPanel = new JPanel() {
				
				private static final long serialVersionUID = 1L;

				@Override
				public void setOpaque(boolean isOpaque) {
					// Any caller passing false, including look-and-feel setup code, still leaves
					// the icon panel opaque.
					super.setOpaque(true);
				}
			};
			BoxLayout bl = new BoxLayout(m_iconPanel, BoxLayout.Y_AXIS);
			m_iconPanel.setLayout(bl);
			m_iconPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
			m_iconPanel.add(iconLabel);
			
			// Rows start unselected, so they are drawn in the not-selected colour.
			setBorderColor(COLOR_NOT_SELECTED);
			
			// Clicking the checkbox itself fires this listener, which recolours the row.
			m_checkBox.addActionListener(l -> checkBoxSelectionChanged());
			
			m_panel.add(Box.createHorizontalStrut(4));
			m_panel.add(m_checkBox);
			m_panel.add(Box.createHorizontalStrut(4));
			m_panel.add(label);
			m_panel.add(Box.createHorizontalGlue());
			m_panel.add(m_iconPanel);
			
			// A click anywhere else on the row toggles the checkbox too. `setSelected` does not
			// fire the `ActionListener`, so `checkBoxSelectionChanged` is called explicitly to
			// keep the colours in step.
			m_panel.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					m_checkBox.setSelected(!m_checkBox.isSelected());
					checkBoxSelectionChanged();
				}
				
			});
		}
		
		public JPanel getPanel() {
			return m_panel;
		}
		
		public int getType() {
			return m_type;
		}
		
		public boolean isSelected() {
			return m_checkBox.isSelected();
		}
		
		/**
		 * The border and the icon background both switch between the two colours, so the whole row
		 * is highlighted when ticked.
		 */
		private void checkBoxSelectionChanged() {
			setBorderColor(m_checkBox.isSelected() ? COLOR_SELECTED : COLOR_NOT_SELECTED);
			m_iconPanel.setBackground(m_checkBox.isSelected() ? COLOR_SELECTED : COLOR_NOT_SELECTED);
		}
		
		/**
		 * The row outline leaves its right edge open. The icon panel's 5-pixel left and right
		 * bands in the same colour close the shape around the icon.
		 */
		private void setBorderColor(Color color) {
			m_panel.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 0, color));
			m_iconPanel.setBorder(BorderFactory.createMatteBorder(0, 5, 0, 5, color));
		}
	}
	
	/**
	 * Second wizard step. All four form sections are built once in the constructor. `updatePanels`
	 * only toggles their visibility, so entered values survive moving Previous and Next between
	 * the dialogs.
	 */
	private class InfoDialog extends RxDialog {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Cap on the scroll pane's preferred height, in pixels.
		 */
		private static final int MAX_HEIGHT = 600;
		/**
		 * Columns for each notes `JTextArea`. `TEXT_AREA_HEIGHT` is its row count, matching the
		 * `JTextArea(rows, columns)` constructor order.
		 */
		private static final int TEXT_AREA_WIDTH = 30;
		private static final int TEXT_AREA_HEIGHT = 8;
		
		private RxDialog m_previous;
		// Used to load and save settings when the dialog is opened and closed
		private Map<JComponent, Integer> m_savedComponents;
		private JPanel m_borderPanel;
		private JScrollPane m_scrollPane;
		private JPanel m_DoctorInfoPanel;
		private JPanel m_CaseInfoPanel;
		private JPanel m_RadiologyServiceInfoPanel;
		private JPanel m_TPSGSIPanel;
		
		/**
		 * `m_savedComponents` must exist before `createDoctorInfoPanel` registers fields in it.
		 * `setDefaultValues` runs after all the panels are built because it fills their fields.
		 * The component fields declared further down are created by their initializers, which run
		 * before this body.
		 */
		public InfoDialog(RxDialog previous) {
			super(m_parent, ResImg3D.L_GUIDE_ORDER_360IMAGING, true, true, true);
			m_previous = previous;
			m_savedComponents = new HashMap<JComponent, Integer>();
			m_borderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			
			m_DoctorInfoPanel = createDoctorInfoPanel();
			m_CaseInfoPanel = createCaseInfoPanel();
			m_RadiologyServiceInfoPanel = createRadiologyServiceInfoPanel();
			m_TPSGSIPanel = createTPSGSIPanel();
			
			m_borderPanel.add(m_DoctorInfoPanel);
			m_borderPanel.add(m_CaseInfoPanel);
			m_borderPanel.add(m_RadiologyServiceInfoPanel);
			m_borderPanel.add(m_TPSGSIPanel);
			
			JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			
			// Previous
			JButton previousButton = new JButton(ResImg3D.L_PREVIOUS);
			
			// Next
			JButton nextButton = new JButton(ResImg3D.L_NEXT);
			
			PanelFactory.createRoundShadedBorder(previousButton);
			PanelFactory.createRoundShadedBorder(nextButton);
			
			// Hides this dialog and shows the selection dialog again. Nothing is cleared, so the
			// entered data stays.
			previousButton.addActionListener(l -> {
				setVisible(false);
				m_previous.setVisible(true);
			});
			nextButton.addActionListener(l -> onOK());
			
			buttonPanel.add(previousButton);
			buttonPanel.add(Box.createHorizontalGlue());
			buttonPanel.add(nextButton);
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			
			// Add vertical scroll bar
			m_scrollPane = new JScrollPane(m_borderPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
				
				private static final long serialVersionUID = 1L;
				
				@Override
			    public Dimension getPreferredSize() {
			        // Caps only the height. For example, content with a preferred height of 800 is
			        // shown at 600 with a vertical scroll bar, while content of 500 keeps 500.
			        if (super.getPreferredSize().height < MAX_HEIGHT) {
			            return super.getPreferredSize();
			        }
			        return new Dimension(super.getPreferredSize().width, MAX_HEIGHT);
			    }
			};
			
			m_scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			m_OutermostPanel.add(m_scrollPane);
			m_OutermostPanel.add(buttonPanel);
			
			PanelFactory.setDockedLookAndFeel((JComponent)m_OutermostPanel);
			PanelFactory.setDockedLookAndFeel(m_OutermostPanel);
			
			setDefaultValues();
			
			pack();
			setLocationRelativeTo(m_previous);
		}
		
		/**
		 * Shows the radiology section only when its row is ticked, and passes the
		 * treatment-planning and surgical-guide ticks on to `updateTPSGSIPanel`. It then re-lays
		 * out, packs and re-centers the dialog.
		 */
		public void updatePanels(List<ServiceItem> serviceItems) {
			boolean treatmentPlanningSelected = false;
			boolean surgicalGuideSelected = false;
			for (ServiceItem si : serviceItems) {
				switch (si.getType()) {
				case ServiceItem.ITEM_RADIOLOGY_SERVICE:
					m_RadiologyServiceInfoPanel.setVisible(si.isSelected());
					break;
					
				case ServiceItem.ITEM_TREATMENT_PLANNING:
					treatmentPlanningSelected = si.isSelected();
					break;
					
				case ServiceItem.ITEM_GUIDE_ORDER:
					surgicalGuideSelected = si.isSelected();
					break;
				default:
					break;
				}
			}
			updateTPSGSIPanel(treatmentPlanningSelected, surgicalGuideSelected);
			// The first `revalidate` lets the scroll pane decide whether the vertical bar is
			// needed before its visibility is tested below.
			revalidate();
			// Add a border that represents the width of the scroll bar
			// The scroll bar expands the prefferedSize of the JScrollPane
			if (m_scrollPane.getVerticalScrollBar().isVisible()) {
				int scrollBarWidth = m_scrollPane.getVerticalScrollBar().getWidth();
				// Widens the right padding by the bar's width so the fields are not covered. For
				// example, a 15-pixel bar gives a right inset of 23.
				m_borderPanel.setBorder(BorderFactory.createEmptyBorder(8 ,8, 8, 8 + scrollBarWidth));
			} else {
				m_borderPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			}
			revalidate();
			pack();
			setLocationRelativeTo(m_previous);
		}
		
		private boolean checkRequiredFields() {
			// `LinkedHashMap` keeps insertion order, so the first empty field in form order is the
			// one reported. Only one message is shown per attempt.
			Map<JComponent, String> requiredFields = new LinkedHashMap<JComponent, String>();
			String lDr = ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_DOCTOR + ": ";
			requiredFields.put(m_tfDrFirstName, lDr + ResImg3D.L_FIRST_NAME);
			requiredFields.put(m_tfDrLastName, lDr + ResImg3D.L_LAST_NAME);
			requiredFields.put(m_tfDrPhone, lDr + ResResource.L_PHONE_NUMBER);
			requiredFields.put(m_tfDrEmail, lDr + ResResource.L_EMAIL);
			String lCase = ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_CASE + ": ";
			requiredFields.put(m_tfCaseFirstName, ResImg3D.L_GUIDE_ORDER_360IMAGING_PATIENT_FIRST_NAME);
			requiredFields.put(m_tfCaseLastName, ResImg3D.L_GUIDE_ORDER_360IMAGING_PATIENT_LAST_NAME);
			requiredFields.put(m_taCaseDrNotes, lCase + ResImg3D.L_GUIDE_ORDER_360IMAGING_DOCTOR_NOTES);
			// For each selected service item add the required fields
			for (ServiceItem item : m_serviceItems) {
				if (!item.isSelected()) continue;
				switch (item.getType()) {
				case ServiceItem.ITEM_OTHER:
					// Nothing to do
					break;
				
				case ServiceItem.ITEM_RADIOLOGY_SERVICE:
					String lRad = ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_RADIOLOGY_SERVICE + ": ";
					requiredFields.put(m_dcbScanDate, lRad + ResImg3D.L_GUIDE_ORDER_360IMAGING_SCAN_DATE);
					requiredFields.put(m_cbRace, lCase + ResImg3D.L_GUIDE_ORDER_360IMAGING_PATIENT_RACE);
					break;
				case ServiceItem.ITEM_TREATMENT_PLANNING:
				case ServiceItem.ITEM_GUIDE_ORDER:
					String lSurg = ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_SG + ": ";
					requiredFields.put(m_dcbSurgeryDate, lSurg + ResImg3D.L_GUIDE_ORDER_360IMAGING_SURGERY_DATE);
					break;

				default:
					RxLogWriter.LOG.info(getClass().getSimpleName() + "::checkRequiredFields: Unknown service item type: " + item.getType());
					break;
				}
			}
			
			for (JComponent comp : requiredFields.keySet()) {
				if (!checkValue(comp)) {
					JOptionPane.showMessageDialog(m_parent, ResImg3D.MSG_GUIDE_ORDER_360IMG_FILL_REQUIRED_FIELD + " " + requiredFields.getOrDefault(comp, ""), ResImg3D.L_GUIDE_ORDER_360IMAGING, JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
			}
			
			return true;
		}
		
		private boolean checkValue(JComponent comp) {
			// The `DateComboBox` branch is tested first, so its own date rule applies before the
			// `JComboBox` branch.
			if (comp instanceof DateComboBox) {
				// Special case for the surgery date DateComboBox
				if (comp == m_dcbSurgeryDate && m_cbNoSurgeryDate.isSelected()) {
					return true;
				}
				if (((DateComboBox)comp).getDateInt() > 0) {
					return true;
				}
			} else if (comp instanceof JComboBox) {
				Object item = ((JComboBox)comp).getSelectedItem();
				if (item instanceof String) {
					// A blank string, such as the leading empty entry in each map-filled combo,
					// fails the check.
					return !((String)item).isEmpty();
				} else {
					RxLogWriter.LOG.info(getClass().getSimpleName() + "::checkValue: Unknown component type: JComboBox<" + item.getClass().getSimpleName() + ">");
					return false;
				}
			} else if (comp instanceof JTextField) {
				// Any non-empty text passes, including text made only of spaces.
				if (!((JTextField)comp).getText().isEmpty()) {
					return true;
				}
			} else if (comp instanceof JTextArea) {
				if (!((JTextArea)comp).getText().isEmpty()) {
					return true;
				}
			} else {
				RxLogWriter.LOG.info(getClass().getSimpleName() + "::checkValue: Unknown component type: " + comp.getClass().getSimpleName());
			}
			return false;
		}
		
		/**
		 * Creates a JLabel with the given text, enlarges its font by 6 points
		 * and adds it to panel to be used as a title.
		 * @param panel JPanel to which the title label will be added.
		 * @param title Title text for the title label.
		 * @return the created title label
		 */
		private JLabel addTitle(JPanel panel, String title) {
			JLabel titleLabel = new JLabel(title);
			Font titleFont = titleLabel.getFont().deriveFont(titleLabel.getFont().getSize2D() + 6.0f);
			titleLabel.setFont(titleFont);
			panel.add(titleLabel);
			return titleLabel;
		}
		
		JTextField m_tfDrFirstName = new JTextField();
		JTextField m_tfDrLastName = new JTextField();
		JTextField m_tfDrPhone = new JTextField();
		JTextField m_tfDrEmail = new JTextField();
		
		/**
		 * Lays out the doctor fields in a four-column grid. Labels go in column 0, first name in
		 * column 1 and last name in column 3. Phone and email span columns 1 to 3.
		 */
		private JPanel createDoctorInfoPanel() {
			JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			panel.setOpaque(false);
			addTitle(panel, ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_DOCTOR);
			
			JComponent[] comps = new JComponent[] {m_tfDrFirstName, m_tfDrLastName, m_tfDrPhone, m_tfDrEmail};
			setRoundedAppearance(comps);
			// These integers are local-setting keys. `setDefaultValues` and `saveDefaultValues`
			// use them to load and store each doctor field.
			m_savedComponents.put(m_tfDrFirstName, 801);
			m_savedComponents.put(m_tfDrLastName, 802);
			m_savedComponents.put(m_tfDrPhone, 810);
			m_savedComponents.put(m_tfDrEmail, 809);
			
			JPanel inputPanel = new JPanel(new GridBagLayout());
			inputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(0, 0, 0, 2);
			c.anchor = GridBagConstraints.LINE_END;
			inputPanel.add(new JLabel(ResImg3D.L_FIRST_NAME), c);
			c.gridy++;
			inputPanel.add(new JLabel(ResResource.L_PHONE_NUMBER), c);
			c.gridy++;
			inputPanel.add(new JLabel(ResResource.L_EMAIL), c);
			
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 1;
			c.gridy = 0;
			c.insets = new Insets(0, 2, 0, 2);
			c.weightx = 1;
			inputPanel.add(m_tfDrFirstName, c);
			c.gridy++;
			// Lets phone and email stretch beneath both name fields.
			c.gridwidth = 3;
			c.insets = new Insets(0, 2, 0, 0);
			inputPanel.add(m_tfDrPhone, c);
			c.gridy++;
			inputPanel.add(m_tfDrEmail, c);
			
			c.gridx = 2;
			c.gridy = 0;
			// The span is reset to 1 and the weight to 0, so the last-name label keeps its natural
			// width while the field next to it grows.
			c.gridwidth = 1;
			c.weightx = 0;
			inputPanel.add(new JLabel(ResImg3D.L_LAST_NAME), c);
			c.gridx = 3;
			c.gridy = 0;
			c.insets = new Insets(0, 2, 0, 0);
			c.weightx = 1;
			inputPanel.add(m_tfDrLastName, c);
			
			panel.add(inputPanel);
			return panel;
		}
		
		JTextField m_tfCaseFirstName = new JTextField();
		JTextField m_tfCaseLastName = new JTextField();
		DateComboBox m_dcbBirthDate;
		JComboBox<String> m_cbGender;
		JComboBox<String> m_cbRace = new JComboBox<String>();
		JTextArea m_taCaseDrNotes = new JTextArea(TEXT_AREA_HEIGHT, TEXT_AREA_WIDTH);
		
		/**
		 * Builds the patient section: full-width name fields, birth date, race and gender combos,
		 * then a notes text area below the grid.
		 */
		private JPanel createCaseInfoPanel() {
			JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			panel.setOpaque(false);
			panel.add(Box.createVerticalStrut(8));
			addTitle(panel, ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_CASE);
			
			// Birth years run from 1900 to the current year.
			m_dcbBirthDate = new DateComboBox(1900, Calendar.getInstance().get(Calendar.YEAR), true);
			
			m_cbGender = new JComboBox<String>();
			// A blank first item shifts each gender string one place down. `setDefaultValues`
			// therefore selects index `i + 1` for a matching code at position `i`.
			m_cbGender.addItem("");
			for (String gender : ResResource.GENDER_STRINGS) {
				m_cbGender.addItem(gender);
			}
			
			for (String race : m_hmRaces.keySet()) {
				m_cbRace.addItem(race);
			}
			
			JComponent[] comps = new JComponent[] {m_tfCaseFirstName, m_tfCaseLastName, m_dcbBirthDate, m_cbGender, m_cbRace, m_taCaseDrNotes};
			setRoundedAppearance(comps);
			
			JPanel inputPanel = new JPanel(new GridBagLayout());
			inputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.LINE_END;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(0, 0, 0, 2);
			inputPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_PATIENT_FIRST_NAME), c);
			c.gridy++;
			inputPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_PATIENT_LAST_NAME), c);
			c.gridy++;
			inputPanel.add(new JLabel(ResResource.L_BIRTH_DATE), c);
			c.gridy++;
			inputPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_PATIENT_RACE), c);
			
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 1;
			c.gridy = 0;
			c.weightx = 1;
			c.gridwidth = 3;
			c.insets = new Insets(0, 2, 0, 0);
			inputPanel.add(m_tfCaseFirstName, c);
			c.gridy++;
			inputPanel.add(m_tfCaseLastName, c);
			c.gridy++;
			c.gridwidth = 1;
			c.insets = new Insets(0, 2, 0, 2);
			inputPanel.add(m_dcbBirthDate, c);
			c.gridy++;
			c.insets = new Insets(0, 2, 0, 2);
			inputPanel.add(m_cbRace, c);
			
			c.anchor = GridBagConstraints.LINE_END;
			c.fill = GridBagConstraints.NONE;
			c.gridx = 2;
			c.gridy = 2;
			c.weightx = 0;
			inputPanel.add(new JLabel(ResImg3D.L_PATIENT_GENDER), c);
			c.anchor = GridBagConstraints.LINE_START;
			c.gridx = 3;
			c.insets = new Insets(0, 2, 0, 0);
			inputPanel.add(m_cbGender, c);
			panel.add(inputPanel);
			panel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_DOCTOR_NOTES));
			m_taCaseDrNotes.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			panel.add(m_taCaseDrNotes);
			
			return panel;
		}
		
		DateComboBox m_dcbScanDate = new DateComboBox(true);
		JComboBox<String> m_cbReason = new JComboBox<String>();
		JTextArea m_taHistory = new JTextArea(TEXT_AREA_HEIGHT, TEXT_AREA_WIDTH);
		JTextArea m_taNotes = new JTextArea(TEXT_AREA_HEIGHT, TEXT_AREA_WIDTH);

		/**
		 * Builds the radiology section: scan date and reason combo in a grid, then the history and
		 * notes text areas.
		 */
		public JPanel createRadiologyServiceInfoPanel() {
			JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			panel.add(Box.createVerticalStrut(8));
			addTitle(panel, ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_RADIOLOGY_SERVICE);
			
			// Fills the reason combo from the map keys, blank entry first.
			for (String key : m_hmReasonForScanning.keySet()) {
				m_cbReason.addItem(key);
			}
			
			JComponent[] comps = {m_dcbScanDate, m_cbReason, m_taHistory, m_taNotes};
			setRoundedAppearance(comps);
			
			JPanel inputPanel = new JPanel(new GridBagLayout());
			inputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.LINE_END;
			c.insets = new Insets(0, 0, 0, 2);
			inputPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_SCAN_DATE), c);
			c.gridy++;
			inputPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_SCAN_REASON), c);
			c.anchor = GridBagConstraints.LINE_START;
			c.gridx = 1;
			c.gridy = 0;
			c.weightx = 1;
			c.insets = new Insets(0, 2, 0, 0);
			inputPanel.add(m_dcbScanDate, c);
			c.gridy++;
			inputPanel.add(m_cbReason, c);
			panel.add(inputPanel);
			
			panel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_HEALTH_DENTAL_HISTORY));
			
			m_taHistory.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(m_taHistory);
			panel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_RADIOLOGIST_NOTES));
			m_taNotes.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(m_taNotes);
			
			return panel;
		}

		// Treatment Planning and Surgical Guide Service Info
		JCheckBox m_cbNoSurgeryDate = new JCheckBox(ResImg3D.L_GUIDE_ORDER_360IMAGING_NO_SURGERY_DATE);
		DateComboBox m_dcbSurgeryDate;
		DateComboBox m_dcbNeedByDate;
		JTextField m_tfExtracted = new JTextField();
		JTextField m_tfProcedure = new JTextField();
		JTextField m_tfImplantSystem = new JTextField();
		JTextField m_tfSurgicalKit = new JTextField();
		JComboBox<String> m_cbGuideType = new JComboBox<String>();
		JComboBox<String> m_cbSupportType = new JComboBox<String>();
		DateComboBox m_dcbModelSendDate;
		JTextField m_tfProthesisType = new JTextField();
		
		JLabel m_TPSGSILabel;;
		JPanel m_TPSGSIUpperPanel;
		JPanel m_TPSGSILowerPanel;
		
		
		/**
		 * Builds the treatment-planning and surgical-guide section. Its title starts empty and is
		 * set by `updateTPSGSIPanel`. The upper and lower grids are kept in fields so they can be
		 * shown independently.
		 */
		public JPanel createTPSGSIPanel() {
			JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			panel.add(Box.createVerticalStrut(8));
			
			m_TPSGSILabel = addTitle(panel, "");
			
			m_dcbSurgeryDate = new DateComboBox(true);
			m_dcbNeedByDate = new DateComboBox(true);
			for (String guideItem : m_hmGuideType.keySet()) {
				m_cbGuideType.addItem(guideItem);
			}
			for (String supportItem : m_hmSupportTypes.keySet()) {
				m_cbSupportType.addItem(supportItem);
			}
			
			JComponent[] upperComponents = {m_dcbSurgeryDate, m_cbNoSurgeryDate, m_dcbNeedByDate, m_tfExtracted, m_tfProcedure, m_tfImplantSystem};
			setRoundedAppearance(upperComponents);
			
			m_TPSGSIUpperPanel = new JPanel(new GridBagLayout());
			m_TPSGSIUpperPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.LINE_END;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(0, 0, 0, 2);
			m_TPSGSIUpperPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_SURGERY_DATE), c);
			c.gridy++;
			m_TPSGSIUpperPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_NEED_BY_DATE), c);
			c.gridy++;
			m_TPSGSIUpperPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_EXTRACTED_TEETH), c);
			c.gridy++;
			m_TPSGSIUpperPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_PLANNED_SURGICAL_PROCEDURE), c);
			c.gridy++;
			m_TPSGSIUpperPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_IMPLANT_SYSTEM), c);
			c.gridy++;
			
			c.anchor = GridBagConstraints.LINE_START;
			c.gridx = 1;
			c.gridy = 0;
			c.weightx = 1;
			c.insets = new Insets(0, 2, 0, 0);
			// The surgery date and the "no surgery date" checkbox share one grid cell.
			// `checkValue` relies on that checkbox to waive the date.
			JPanel surgeryDatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			surgeryDatePanel.add(m_dcbSurgeryDate);
			surgeryDatePanel.add(Box.createHorizontalStrut(4));
			surgeryDatePanel.add(m_cbNoSurgeryDate);
			m_TPSGSIUpperPanel.add(surgeryDatePanel, c);
			c.gridy++;
			m_TPSGSIUpperPanel.add(m_dcbNeedByDate, c);
			// Fill is switched to HORIZONTAL only from the text fields onward, so the date combos
			// above keep their natural width.
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridy++;
			m_TPSGSIUpperPanel.add(m_tfExtracted, c);
			c.gridy++;
			m_TPSGSIUpperPanel.add(m_tfProcedure, c);
			c.gridy++;
			m_TPSGSIUpperPanel.add(m_tfImplantSystem, c);
			
			m_dcbModelSendDate = new DateComboBox(true);
			JComponent[] lowerComponents = {m_tfSurgicalKit, m_cbGuideType, m_cbSupportType, m_dcbModelSendDate, m_tfProthesisType};

			setRoundedAppearance(lowerComponents);
			
			m_TPSGSILowerPanel = new JPanel(new GridBagLayout());
			m_TPSGSILowerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			
			// Fresh constraints for the lower grid, so nothing carries over from the upper one.
			c = new GridBagConstraints();
			c.anchor = GridBagConstraints.LINE_END;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(0, 0, 0, 2);
			m_TPSGSILowerPanel.add(new JLabel(ResImg3D.L_3DDX_GUIDE_SURGICAL_KIT), c);
			c.gridy++;
			m_TPSGSILowerPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_GUIDE_TYPE), c);
			c.gridy++;
			m_TPSGSILowerPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_SUPPORT_TYPE), c);
			c.gridy++;
			m_TPSGSILowerPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_MODEL_SEND_DATE), c);
			c.gridy++;
			m_TPSGSILowerPanel.add(new JLabel(ResImg3D.L_GUIDE_ORDER_360IMAGING_PROTHESIS_TYPE), c);
			
			c.anchor = GridBagConstraints.LINE_START;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 1;
			c.gridy = 0;
			c.insets = new Insets(0, 2, 0, 0);
			c.weightx = 1;
			m_TPSGSILowerPanel.add(m_tfSurgicalKit, c);
			// The combo boxes and the model send date keep their natural width. Fill is restored
			// for the last text field.
			c.fill = GridBagConstraints.NONE;
			c.gridy++;
			m_TPSGSILowerPanel.add(m_cbGuideType, c);
			c.gridy++;
			m_TPSGSILowerPanel.add(m_cbSupportType, c);
			c.gridy++;
			m_TPSGSILowerPanel.add(m_dcbModelSendDate, c);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridy++;
			m_TPSGSILowerPanel.add(m_tfProthesisType, c);
			
			panel.add(m_TPSGSIUpperPanel);
			panel.add(m_TPSGSILowerPanel);
			
			return panel;
		}
		
		/**
		 * Neither ticked hides the section. Both ticked gives the combined title. Only treatment
		 * planning gives the TP title, otherwise the SG title. For example, treatment planning
		 * alone shows the upper grid and hides the lower one.
		 */
		public void updateTPSGSIPanel(boolean treatmentPlanning, boolean surgicalGuide) {
			// Both are NOT selected
			if (!treatmentPlanning && !surgicalGuide) {
				m_TPSGSIPanel.setVisible(false);
				return;
			}
			
			m_TPSGSIPanel.setVisible(true);
			
			// Which Title should be applied?
			String title = "";
			if (treatmentPlanning && surgicalGuide) {
				title = ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_TPSG;
			} else if (treatmentPlanning) {
				title = ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_TP;
			} else {
				title = ResImg3D.L_GUIDE_ORDER_360IMG_SERVICE_INFO_SG;
			}
			m_TPSGSILabel.setText(title);

			// Upper panel is visible when either treatment planning
			// or surgical guide service is selected.
			m_TPSGSIUpperPanel.setVisible(treatmentPlanning || surgicalGuide);
			// Lower panel is visible when surgical guide service is selected
			m_TPSGSILowerPanel.setVisible(surgicalGuide);
		}
		
		/**
		 * Send mode taken from `OptionDialog.getExportOption`: 0 for online, 1 for file. It is
		 * stored in a field so the send thread can read it.
		 */
		private int m_exportOption;
		@Override
		protected void onOK() {
			
			if (!checkRequiredFields()) {
				return;
			}
			
			OptionDialog od = new OptionDialog();
			od.setVisible(true);

			if (od.getReturnValue() != 0)
				return;

			m_exportOption = od.getExportOption();

			// Writing and sending run on a separate thread. Error messages are posted back to the
			// Swing event thread through `invokeLater`.
			Thread sendThread = new Thread(new Runnable() {

				private void showErrorDialog(String message) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							JOptionPane.showMessageDialog(m_parent, message, RxText.E_ERROR, JOptionPane.ERROR_MESSAGE);
						}

					});
				}

				@Override
				public void run() {

					// `cleanup()` runs before the form is written into `PATH_TEMP/FOLDER_GUIDE`.
					cleanup();

					// Create file for the OrderForm
					String ofFileDirPath = PATH_TEMP + File.separator + FOLDER_GUIDE;
					File ofFile = new File(ofFileDirPath + File.separator + "OrderForm.txt");

					try {
						writeOrderForm(ofFile);
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
						showErrorDialog("Could not create OrderForm.txt file\n" + e.getMessage());
						return;
					}
					
					writeImplantInfo(ofFileDirPath);

					// Sends the order form with an empty list of extra files.
					send(ofFile, m_exportOption, new ArrayList<File>());
				}
			});

			sendThread.start();
			
			// These run right after the thread starts, not after the send finishes. The doctor
			// fields are saved and the dialog closes while sending continues.
			saveDefaultValues();
			dispose();
		}
		
		@Override
		protected int getHelpCode() {
			return 0;
		}
		
		/**
		 * Loads each registered text field from local settings, defaulting to an empty string. It
		 * then prefills the patient name, birth date and gender from the module's current patient,
		 * if both the module and the patient exist.
		 */
		private void setDefaultValues() {
			
			for (Map.Entry<JComponent, Integer> entry : m_savedComponents.entrySet()) {
				JComponent comp = entry.getKey();
				Integer settingKey = entry.getValue();
				
				if (comp instanceof JTextField) {
					String text = CLocalSettings.getStringVal(settingKey, "");
					((JTextField)comp).setText(text);
				} else {
					RxLogWriter.LOG.info(getClass().getSimpleName() + "::setDefaultValues(): Unknown component type: " + comp.getClass());
				}
			}
			
			if (m_module == null) return;
			CPatient patient = m_module.getPatient();
			if (patient != null) {
				m_tfCaseFirstName.setText(patient.getFirstName());
				m_tfCaseLastName.setText(patient.getLastName());
				int dateOfBirth = patient.getBirthDateAsInt();
				// A birth date of 0 or below leaves the combo at its initial value.
				if (dateOfBirth > 0) {
					m_dcbBirthDate.setDateInt(dateOfBirth);
				}
				
				String gender = patient.getGender();
				if (!gender.isEmpty()) {
					for (int i=0; i < ResResource.GENDER_CODES.length; i++) {
						if (gender.equals(ResResource.GENDER_CODES[i])) {
							m_cbGender.setSelectedIndex(i + 1);
						}
					}
				}
				
			}
		}
		
		/**
		 * Writes a doctor field back to the settings store only when its text differs from the
		 * stored value. A failure on one key is logged, and the loop moves on to the next key.
		 */
		private void saveDefaultValues() {
			for (Map.Entry<JComponent, Integer> entry : m_savedComponents.entrySet()) {
				JComponent comp = entry.getKey();
				Integer settingKey = entry.getValue();
				String newValue = "";
				
				if (comp instanceof JTextField) {
					newValue = ((JTextField)comp).getText();
					
				} else {
					RxLogWriter.LOG.info(getClass().getSimpleName() + "::saveDefaultValues(): Unknown component type: " + comp.getClass());
					continue;
				}
				
				// With no module there is no proxy or device id, so this `return` ends the whole
				// method, not just the current entry.
				if (m_module == null) return;
				
				// Save the settings
				try {
					String currentValue = CLocalSettings.getStringVal(settingKey, "");
					// Update value only if it is different
					if (!currentValue.equals(newValue)) {
						LocalSetting setting = new LocalSetting();
						setting.setSKey(settingKey);
						setting.setStringValue(newValue);
						DbTools.updateSetting(m_module.m_BaseProxy, settingKey, m_module.getClientWorkstation().getDeviceID(), setting);
					}
				} catch (Exception e) {
					RxLogWriter.LOG.info(getClass().getSimpleName() + "::saveDefaultValues: caught Exception while saving settings");
					RxLogWriter.LOG.catching(e);
				}
			}
		}
		
		/**
		 * Changes the appearance of the given components to rounded shaded borders!
		 * @param comps components
		 */
		private void setRoundedAppearance(JComponent[] comps) {
			// A `DateComboBox` gets borders on its button and its date field rather than on
			// itself. Checkboxes are left unchanged, and any other type is only logged.
			for (JComponent comp : comps) {
				if (comp instanceof JComboBox ||
					comp instanceof JTextArea ||
					comp instanceof JTextField) {
					
					PanelFactory.createRoundShadedBorder(comp);
				} else if (comp instanceof DateComboBox) {
					PanelFactory.createRoundShadedBorder(((DateComboBox)comp).getComboButton());
					PanelFactory.createRoundShadedBorder(((DateComboBox)comp).getDateField());
				} else if (comp instanceof JCheckBox) {
					// Do nothing
					continue;
				} else {
					RxLogWriter.LOG.info(getClass().getSimpleName() + "::setRoundedAppearance: Unknown component:" + comp.getClass().getSimpleName());
				}
			}
		}
		
	}
	
	/**
	 * Modal child of the info dialog that picks the send mode, shows counts of prepared implants
	 * and fitted models, and shows help text. Its result is read by `InfoDialog.onOK` after it
	 * closes.
	 */
	class OptionDialog extends RxDialog {
		private static final long serialVersionUID = 1L;
		private JRadioButton m_jrbSendToFTP = new JRadioButton(ResImg3D.L_SEND_ONLINE);
		private JRadioButton m_jrbSendToFile = new JRadioButton(ResImg3D.L_GUIDE_ORDER_SEND_TO_FILE);

		public OptionDialog() {
			super(m_infoDialog, ResImg3D.L_GUIDE_ORDER_SEND_OPTIONS_3DDX, true, true);
			// Sending online is the default. The `ButtonGroup` keeps exactly one of the two
			// choices selected.
			m_jrbSendToFTP.setSelected(true);

			ButtonGroup expButtons = new ButtonGroup();
			expButtons.add(m_jrbSendToFTP);
			expButtons.add(m_jrbSendToFile);

			add(Box.createVerticalStrut(8));
			add(m_jrbSendToFTP);
			add(m_jrbSendToFile);
			add(Box.createVerticalStrut(8));

			// Initialise information of how much volumes are prepared
			int nImplants = getNumberOfImplants(m_Module);
			int nSurfaceOverlays = getNumberOfFittedModels(m_Module);
			// The first format argument is a fixed 1, followed by the implant count and the
			// fitted-model count.
			String infoText = String.format(ResImg3D.MSG_GUIDE_ORDER_SEND_INFO, 1, nImplants, nSurfaceOverlays);
			JLabel lVolInfoLabel = new JLabel(infoText);
			add(lVolInfoLabel);

			add(Box.createVerticalStrut(16));
			add(new JLabel(ResImg3D.MSG_GUIDE_ORDER_INFO1));

			String helpText = ResImg3D.TIP_GUIDE_ORDER_INFO_360IMAGING;
			
			setHelpText(helpText);
			addOkCancelPanel();
			
			// The OK and Cancel buttons are relabeled and then sized to match each other.
			m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
			m_ButtonCancel.setText(ResImg3D.L_PROMODEL_BACK);
			LayoutTools.makeSameSize(new JComponent[] { m_ButtonOK, m_ButtonCancel }, (short) 1);

			ImageIcon ticon = ResImg3D.loadIcon("i_360_imaging.png");
			m_TitleLabel.setIcon(ticon);

			pack();
			setLocationRelativeTo(m_infoDialog);
		}

		/**
		 * 0 when the online choice is selected, otherwise 1 for file export. The value is read
		 * after `dispose`, which leaves the radio button state intact.
		 */
		protected int getExportOption() {
			if (m_jrbSendToFTP.isSelected()) {
				return 0;
			}

			return 1;
		}

		@Override
		protected void onOK() {
			// Only closes the dialog. The calling `onOK` then reads `getReturnValue` and
			// `getExportOption`.
			this.dispose();
		}

		@Override
		protected void onCancel() {
			super.onCancel();
		}

		@Override
		protected int getHelpCode() {
			return 0;
		}

	}
}
