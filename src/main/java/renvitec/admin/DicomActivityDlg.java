/*
 * Shows a dialog with two tabs that query DICOM transfer activities and DICOM log entries through
 * the DICOM proxy, each query capped at 200 rows, and lets the operator resend a selected outbound
 * C-STORE or RDSR transfer. Each tab's date pickers, date text fields and hour/minute spinners
 * write into that tab's own SearchParams. Its date-time strings are split by parseDate and
 * parseTime into the date and time integers that the proxy queries take. The constructor must set
 * the proxies and the activity table model before create_GUI runs, because building the panels
 * already runs each tab's first query and wires the row sorters. A search replaces a table model's
 * rows, fires a data change and re-sorts. The resend paths gather the calling AE title, the called
 * AE, the image, the patient and the study for the selected row, send, and then click the activity
 * search button to refresh the table.
 */
package renvitec.admin;

import com.lansazo.utils.RxDBLogWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

import belsatec.res.AdmText;
import belsatec.uikit.DateChangedEvent;
import belsatec.uikit.DateChangedListener;
import belsatec.uikit.DatePicker;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import valroro.pmdicom.PMStructuredDoseReport;
import valroro.service.DcmImage;
import valroro.service.DcmStorageScu;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CLogEntry;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.StorageParameters;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.SurfaceOverlay;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class DicomActivityDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Remote proxies from the caller: m_DicomProxy serves both tables' queries and the log
	 * messages written by the resend paths, m_ImagingProxy serves images, AEs, studies and surface
	 * overlays, m_BaseProxy serves the local setting read for the calling AE title, and
	 * m_resourceProxy serves the patient lookup.
	 */
	private IBaseProxy m_BaseProxy;
	private IDicomProxy m_DicomProxy;
	private IImagingProxy m_ImagingProxy;
	private IResourceProxy m_resourceProxy;

	/**
	 * Kept as the owner of the start and end date picker dialogs.
	 */
	private Frame m_Owner;

	/**
	 * Both tables are created while the tab panels are built; their selection listeners drive the
	 * action buttons and the message text area.
	 */
	private RxTable<CDicomActivity> m_ActivityTable;
	private RxTable<CLogEntry> m_MessageLogTable;
	private JTabbedPane m_TabbedPane;
	private JPanel m_OutboundPanel;
	private JPanel m_MessageLogPanel;

	protected RxTextField m_AeTitleField = new RxTextField(16); // This field is not currently used
	/**
	 * The first activity query parses its dates from these fields' text, and the clear action
	 * empties them.
	 */
	protected RxTextField m_AoStartTime = new RxTextField(64);
	protected RxTextField m_AoEndTime = new RxTextField(64);
	/**
	 * Display fields for the chosen start and end dates; their document listeners keep
	 * m_AoSearchParams in step with whatever is typed or set there.
	 */
	protected RxTextField m_AoStartTimeValueField = new RxTextField(16);
	protected RxTextField m_AoEndTimeValueField = new RxTextField(16);
	protected DatePicker m_AoStartDatePicker = new DatePicker();
	protected DatePicker m_AoEndDatePicker = new DatePicker();
	/**
	 * Four status checkboxes and two direction checkboxes; create_GUI fills the null slots from
	 * the label arrays below.
	 */
	protected JCheckBox[] m_AoCheckboxes = { null, null, null, null };
	protected JCheckBox[] m_AoIOCheckboxes = { null, null };
	protected JButton m_AoSearchButton = new JButton(AdmText.L_SEARCH);
	protected JButton m_AoClearButton = new JButton(AdmText.L_CLEAR);
	/**
	 * Entry 0 is the heading shown beside the status checkbox group and entries 1 to 4 become the
	 * checkbox texts; createFilterArea needs exactly five entries.
	 */
	protected String[] m_AoCbLabels = { AdmText.L_STATUS, AdmText.L_ACTIVE, AdmText.L_SUCCESS, AdmText.L_FAILED,
			AdmText.L_QUEUED };
	protected String[] m_AoIOCbLabels = { AdmText.L_INBOUND, AdmText.L_OUTBOUND };
	/**
	 * Both action buttons start disabled and are enabled by the activity table's selection
	 * listener.
	 */
	protected JButton m_ShowMessageForRowButton = new JButton(AdmText.L_SHOW_MESSAGE_LOGS_FOR_ACTIVITY);
	protected JButton m_AoResendCStoreButton = new JButton(AdmText.L_RESEND_C_STORE);

	protected RxTextField m_MsgStartTime = new RxTextField(64);
	protected RxTextField m_MsgEndTime = new RxTextField(64);
	protected RxTextField m_MsgStartTimeValueField = new RxTextField(16);
	protected RxTextField m_MsgEndTimeValueField = new RxTextField(16);
	protected DatePicker m_MsgStartDatePicker = new DatePicker();
	protected DatePicker m_MsgEndDatePicker = new DatePicker();
	protected JCheckBox[] m_MsgCheckboxes = { null, null, null, null };
	/**
	 * Shown when the message tab holds the log entries of one activity rather than the result of
	 * its filters; the next message-log search or clear hides it again.
	 */
	protected JLabel m_CustomSearchWarning = new JLabel(AdmText.L_USING_CUSTOM_FILTER_FOR_ACTIVITY);
	protected JButton m_MsgSearchButton = new JButton(AdmText.L_SEARCH);
	protected JButton m_MsgClearButton = new JButton(AdmText.L_CLEAR);
	/**
	 * Same layout as the status labels: a heading, then four severity checkbox texts.
	 */
	String[] m_MsgCbLabels = { AdmText.L_SEVERITY, AdmText.L_DEBUG, AdmText.L_INFORMAL, AdmText.L_WARNING,
			AdmText.L_ERROR };
	/**
	 * Optional message-log filters; an activity ID that is not an integer, including an empty one,
	 * is sent as 0.
	 */
	protected RxTextField m_MsgStudyInstanceUID = new RxTextField(64);
	protected RxTextField m_MsgActivityID = new RxTextField(16);

	private TableModelDicomActivity m_AoTableModel; // Filtered & searched activities
	/**
	 * Its comparators and default sort keys are set in createActivityPanelOutbound.
	 */
	private TableRowSorter<TableModelDicomActivity> m_AoSorter;
	/**
	 * The message model and sorter are built here at declaration, while the activity model and
	 * sorter need the imaging proxy and are built in the constructor.
	 */
	private TableModelDicomMessageLog m_MsgTableModel = new TableModelDicomMessageLog();
	private TableRowSorter<TableModelDicomMessageLog> m_MsgSorter = new TableRowSorter<TableModelDicomMessageLog>(
			m_MsgTableModel);

	/**
	 * Each tab owns one SearchParams; that tab's pickers, date fields and spinners write into it,
	 * and the tab's search reads it.
	 */
	SearchParams m_AoSearchParams = new SearchParams();
	SearchParams m_MsgSearchParams = new SearchParams();

	/**
	 * Constructor
	 */
	public DicomActivityDlg(Frame owner, IDicomProxy dicom_proxy, IBaseProxy baseProxy, IImagingProxy imagingProxy,
			IResourceProxy resourceProxy) {
		// The fields must be assigned before create_GUI, because building the tabs issues the
		// first activity and log queries through m_DicomProxy and binds m_AoTableModel and
		// m_AoSorter to the activity table.
		super(owner, AdmText.L_VIEW_ACTIVITY, true, true, false);

		m_Owner = owner;
		m_BaseProxy = baseProxy;
		m_DicomProxy = dicom_proxy;
		m_ImagingProxy = imagingProxy;
		m_resourceProxy = resourceProxy;

		m_AoTableModel = new TableModelDicomActivity(m_ImagingProxy);
		m_AoSorter = new TableRowSorter<TableModelDicomActivity>(m_AoTableModel);

		create_GUI();

		// The dialog is positioned only when it has an owner; with a null owner it keeps its
		// default location.
		if (owner != null) {
			setLocationRelativeTo(owner);
		}
	}

	/**
	 * GUI setup
	 */
	private void create_GUI() {
		// Builds both tabs and registers all button listeners; the resend and show-messages
		// buttons stay disabled until the activity selection listener enables them.
		setResizable(true);
		setPreferredSize(new Dimension(1200, 768));

		// Slot i-1 takes label i, so the heading label at index 0 never becomes a checkbox.
		for (int i = 1; i <= 4; i++) {
			m_AoCheckboxes[i - 1] = new JCheckBox(m_AoCbLabels[i]);
			m_MsgCheckboxes[i - 1] = new JCheckBox(m_MsgCbLabels[i]);
		}
		for (int i = 0; i < m_AoIOCheckboxes.length; i++) {
			m_AoIOCheckboxes[i] = new JCheckBox(m_AoIOCbLabels[i]);
		}

		m_AoResendCStoreButton.setEnabled(false);
		m_ShowMessageForRowButton.setEnabled(false);

		// Turns the ticked status and direction checkbox texts into the model's numeric codes;
		// with none ticked, empty arrays are sent.
		m_AoSearchButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					ArrayList<Integer> temp_al = new ArrayList<Integer>();
					for (JCheckBox cb : m_AoCheckboxes) {
						if (cb.isSelected()) {
							temp_al.add(TableModelDicomActivity.parseTransferStatusType(cb.getText()));
						}
					}

					ArrayList<Integer> temp_io = new ArrayList<Integer>();
					for (JCheckBox cb : m_AoIOCheckboxes) {
						if (cb.isSelected()) {
							temp_io.add(TableModelDicomActivity.parseInboundOutboundType(cb.getText()));
						}
					}

					Integer[] temp = temp_al.toArray(new Integer[0]);
					Integer[] temp_ios = temp_io.toArray(new Integer[0]);

					// An empty string means SearchParams holds no date, for example after
					// unparsable text was typed into the date field, so the display field is
					// blanked to match what is actually searched.
					String dateTimeStart = m_AoSearchParams.getStartDateTimeString();
					if (dateTimeStart.isEmpty()) {
						m_AoStartTimeValueField.setText("");
					}
					String dateTimeEnd = m_AoSearchParams.getEndDateTimeString();
					if (dateTimeEnd.isEmpty()) {
						m_AoEndTimeValueField.setText("");
					}

					// An empty bound parses to 0 for both its date and its time. Example: a start
					// string made of an 8-digit date D followed by 093000000 gives date D and time
					// 93000000.
					ArrayList<CDicomActivity> activities = m_DicomProxy.selectCDicomActivities(200,
							parseDate(dateTimeStart), parseTime(dateTimeStart), parseDate(dateTimeEnd),
							parseTime(dateTimeEnd), temp, temp_ios);

					// The model is reset and refilled, and the change is fired before sorting so
					// that the sorter sees the new row count.
					m_AoTableModel.resetData();
					m_AoTableModel.setData(activities);
					m_AoTableModel.fireTableDataChanged();

					m_AoSorter.sort();

				} catch (RemoteException ex) {
					RxLogWriter.LOG.error(ex);
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
				}
			}
		});

		// A filter search hides the single-activity warning, since the table will again show the
		// filter result.
		m_MsgSearchButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				m_CustomSearchWarning.setVisible(false);

				ArrayList<Integer> selectedSeverities = new ArrayList<Integer>();

				for (JCheckBox cb : m_MsgCheckboxes) {
					if (cb.isSelected()) {
						selectedSeverities.add(TableModelDicomMessageLog.parseSeverity(cb.getText()));
					}
				}
				Integer[] selectedSeveritiesArray = selectedSeverities.toArray(new Integer[0]);

				try {

					String dateTimeStart = m_MsgSearchParams.getStartDateTimeString();
					String dateTimeEnd = m_MsgSearchParams.getEndDateTimeString();

					// A non-integer or empty activity ID field is sent as 0.
					int activityId = 0;
					try {
						activityId = Integer.parseInt(m_MsgActivityID.getText());
					} catch (NumberFormatException nfe) {
						activityId = 0;
					}

					// Also capped at 200 rows; the study UID text is passed as typed, possibly
					// empty.
					ArrayList<CLogEntry> log_entries = m_DicomProxy.selectCLogEntries(200, parseDate(dateTimeStart),
							parseTime(dateTimeStart), parseDate(dateTimeEnd), parseTime(dateTimeEnd),
							selectedSeveritiesArray, m_MsgStudyInstanceUID.getText(), activityId);

					// After the reset, rows are added one by one into a fresh empty list, so no
					// row from the previous search remains.
					m_MsgTableModel.resetData();
					m_MsgTableModel.setData(new ArrayList<CLogEntry>());

					for (CLogEntry row : log_entries) {
						m_MsgTableModel.addRow(row);
					}
					m_MsgTableModel.fireTableDataChanged();

					m_MsgSorter.sort();

				} catch (RemoteException ex) {
					RxLogWriter.LOG.error(ex);
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
				}
			}
		});

		// Resets the text filters and checkboxes of the message tab. createFilterArea registers
		// further listeners on this same button that reset the date fields and spinners. The
		// search then runs with the emptied filters.
		m_MsgClearButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				clearMessageLogFields();
				m_MsgSearchButton.doClick();
			}
		});

		// Same pattern for the activity tab: clear its fields, then rerun its search with no
		// filters.
		m_AoClearButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				clearActivityFields();
				m_AoSearchButton.doClick();
			}
		});

		// Each panel builder runs the first query for its tab, so the proxies and table models
		// must already be set.
		m_OutboundPanel = createActivityPanelOutbound();
		m_MessageLogPanel = createPanelMessageLog();

		m_TabbedPane = new JTabbedPane();
		m_TabbedPane.addTab(AdmText.L_DICOM_ACTIVITY, m_OutboundPanel);
		m_TabbedPane.addTab(AdmText.L_MESSAGE_LOG, m_MessageLogPanel);

		// Replaces the message-log result with the log entries of the selected activity,
		// identified by model columns 0 and 9. It shows the warning label so the operator knows
		// the filter fields do not describe the table.
		m_ShowMessageForRowButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				clearMessageLogFields();
				m_CustomSearchWarning.setVisible(true);

				// The selected view row is converted to a model row because the sorter may have
				// reordered the table.
				int row = m_ActivityTable.convertRowIndexToModel(m_ActivityTable.getSelectedRow());

				String selected_uid = (String) m_AoTableModel.getValueAt(row, 9);
				Integer activityId = (Integer) m_AoTableModel.getValueAt(row, 0);

				m_TabbedPane.setSelectedComponent(m_MessageLogPanel);

				ArrayList<CLogEntry> ents = null;

				// On any failure the message model is reset and left empty instead of keeping the
				// old rows.
				try {
					ents = m_DicomProxy.selectCLogEntriesForActivity(activityId, selected_uid);
				} catch (RemoteException e1) {
					m_MsgTableModel.resetData();
					return;
				} catch (Exception e1) {
					m_MsgTableModel.resetData();
					return;
				}

				m_MsgTableModel.resetData();
				m_MsgTableModel.setData(ents);
				m_MsgTableModel.fireTableDataChanged();
			}
		});

		// Dispatches on the command text in model column 3: "C-STORE (RDSR)" goes to
		// resendRDSRCStore, exactly "C-STORE" goes to a plain resend, and any text containing
		// "C-STORE (STL)" goes to the STL resend. Each of these texts matches only one of the
		// three tests, and other commands do nothing.
		m_AoResendCStoreButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int row = m_ActivityTable.getSelectedRow();
				if (row < 0) {
					return; // no selected row
				}
				row = m_ActivityTable.convertRowIndexToModel(row);

				String dicomCommand = (String) m_AoTableModel.getValueAt(row, 3);

				if (dicomCommand.equals("C-STORE (RDSR)")) {
					resendRDSRCStore(row);
				}

				if (dicomCommand.equals("C-STORE")) {
					resendCSTORE(row, false);
				} else if (dicomCommand.contains("C-STORE (STL)")) {
					resendCSTORE(row, true);
				}
			}
		});

		this.add(m_TabbedPane);
		add(PanelFactory.createFillerY());
		setSize(1200, 768);
		addOkPanel(getContentPane());
	}

	/**
	 * Builds the activity tab: the shared filter area extended with direction checkboxes and the
	 * search and clear buttons, the activity table with its selection listener and sorter, and the
	 * action button row. It also loads the first page of activities.
	 */
	private JPanel createActivityPanelOutbound() {
		JPanel aPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Create a more prominent title for the filter panel
		JLabel filterPanelTitle = new JLabel(AdmText.L_FILTERS);
		filterPanelTitle.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
		// Make font bold
		Font t = filterPanelTitle.getFont();
		filterPanelTitle.setFont(new Font(t.getFontName(), Font.BOLD, t.getSize()));

		JPanel filterPanel = createFilterAreaActivity();

		// In/Out checkboxes
		JPanel ioPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// The direction checkboxes and the buttons are appended to the filter row from
		// createFilterAreaActivity, after its date, time and status blocks.
		ioPanel.setBorder(BorderFactory.createEmptyBorder(5, 25, 0, 0));
		for (JCheckBox cb : m_AoIOCheckboxes) {
			ioPanel.add(cb);
		}
		filterPanel.add(ioPanel);

		JPanel sbPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		sbPanel.add(m_AoSearchButton);
		sbPanel.add(m_AoClearButton);
		sbPanel.setBorder(BorderFactory.createEmptyBorder(5, 25, 0, 0));
		filterPanel.add(sbPanel);

		m_ActivityTable = new RxTable<CDicomActivity>(m_AoTableModel);
		// Single selection, since both action buttons act on exactly one row.
		m_ActivityTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_ActivityTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Keeps the action buttons in step with the selection. No row disables show-messages, and
		// resend is enabled only for a row whose command is a String containing "C-STORE" and
		// whose raw activity has connection type 1.
		m_ActivityTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				int row;

				row = m_ActivityTable.getSelectedRow();
				if (row < 0) {
					m_ShowMessageForRowButton.setEnabled(false);
					return;
				}
				m_ShowMessageForRowButton.setEnabled(true);

				// A selected index at or beyond the model's current row count is ignored, so that
				// convertRowIndexToModel and getData are never asked for a row the model does not
				// have.
				if (row >= m_AoTableModel.getRowCount()) {
					return;
				}

				row = m_ActivityTable.convertRowIndexToModel(row);
				Object command = m_AoTableModel.getValueAt(row, 3);
				if (command == null || (command instanceof String == false)) {
					m_AoResendCStoreButton.setEnabled(false);
					return;
				}

				// The model's getData list is indexed by model row, not view row, so the
				// conversion above is required.
				int con_type = m_AoTableModel.getData().get(row).getRawActivity()
						.getConnectionType();

				if ((con_type == 1) && String.valueOf(command).contains("C-STORE")) {
					m_AoResendCStoreButton.setEnabled(true); // if cstore
				} else {
					m_AoResendCStoreButton.setEnabled(false);
				}
			}
		});

		// With empty status and direction arrays, the initial query reads its dates from
		// m_AoStartTime and m_AoEndTime; empty text yields 0 for both date and time.
		try {
			// Activity table does not include status parameter nor inbound /
			// outbound
			Integer[] temp = {};
			String dateTimeStart = m_AoStartTime.getText();
			String dateTimeEnd = m_AoEndTime.getText();
			ArrayList<CDicomActivity> activities = m_DicomProxy.selectCDicomActivities(200, parseDate(dateTimeStart),
					parseTime(dateTimeStart), parseDate(dateTimeEnd), parseTime(dateTimeEnd), temp, temp);

			m_AoTableModel.setData(activities);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		// Columns 1, 2 and 14 get the model's own comparators; the default keys then sort by
		// column 1 and then by column 2, both descending.
		m_AoSorter.setComparator(1, m_AoTableModel.getComparator(1));
		m_AoSorter.setComparator(2, m_AoTableModel.getComparator(2));
		m_AoSorter.setComparator(14, m_AoTableModel.getComparator(14));

		m_ActivityTable.setRowSorter(m_AoSorter);
		m_ActivityTable.setAutoCreateRowSorter(false);
		ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>(16);
		sortKeys.add(new RowSorter.SortKey(1, SortOrder.DESCENDING));
		sortKeys.add(new RowSorter.SortKey(2, SortOrder.DESCENDING));
		m_AoSorter.setSortKeys(sortKeys);

		// Fired after the sorter is installed, so the rows loaded above are sorted by the default
		// keys.
		m_AoTableModel.fireTableDataChanged();

		JScrollPane sp2 = new JScrollPane(m_ActivityTable);
		sp2.getViewport().setBackground(m_ActivityTable.getBackground());
		sp2.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0)); // top

		JPanel buttonsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 0, 0)); // top, left, bottom, right
		buttonsPanel.add(m_ShowMessageForRowButton);
		buttonsPanel.add(Box.createHorizontalStrut(10));
		buttonsPanel.add(m_AoResendCStoreButton);

		aPanel.add(filterPanelTitle);
		aPanel.add(filterPanel);
		aPanel.add(sp2);
		aPanel.add(buttonsPanel);

		return aPanel;
	}

	/**
	 * Builds one tab's filter row: start and end date panels, start and end hour/minute spinners,
	 * and the status or severity checkbox group. Every control writes into the given SearchParams.
	 * Each call registers a reset listener on both clear buttons of the dialog, whichever tab it
	 * builds for.
	 */
	private JPanel createFilterArea(String[] labels, DatePicker startDatePicker, DatePicker endDatePicker,
			JCheckBox[] checkboxes, SearchParams searchParams, RxTextField startDateValueField, RxTextField endDateValueField) {

		JPanel filterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		filterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		int label_amount = 5;
		// Returns the bare panel when the label array is not a heading plus four checkbox labels.
		if (labels.length != label_amount) {
			return filterPanel;
		}

		JLabel startDateLabel = new JLabel(AdmText.L_START_DATE);
		Border sdlpBorder = BorderFactory.createEmptyBorder(0, 25, 0, 0);
		JPanel startDatePanel = createStartDatePanel(startDateLabel, startDateValueField, startDatePicker, searchParams);

		JLabel endDateLabel = new JLabel(AdmText.L_END_DATE);
		Border edlpBorder = BorderFactory.createEmptyBorder(0, 25, 0, 0);
		JPanel endDatePanel = createEndDatePanel(endDateLabel, endDateValueField, endDatePicker, searchParams);

		JPanel datePanel = createDateFilterPanel(startDatePanel, endDatePanel);

		startDateLabel.setBorder(sdlpBorder);
		endDateLabel.setBorder(edlpBorder);

		JLabel startTimeLabel = new JLabel(AdmText.L_START_TIME);
		JSpinner startHours = new JSpinner();
		JSpinner startMinutes = new JSpinner();

		JLabel endTimeLabel = new JLabel(AdmText.L_END_TIME);
		JSpinner endHours = new JSpinner();
		JSpinner endMinutes = new JSpinner();

		JPanel startTimePanel = createTimePanel(startTimeLabel, startHours, startMinutes);
		JPanel endTimePanel = createTimePanel(endTimeLabel, endHours, endMinutes);
		JPanel timePanel = createTimeFilterPanel(startTimePanel, endTimePanel);

		// Start time spinner
		startTimeLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Hours run 0 to 23 and minutes 0 to 59, the same ranges SearchParams clamps to; each
		// change listener pushes the spinner value into searchParams at once.
		SpinnerNumberModel startHoursSNM = new SpinnerNumberModel(0, 0, 23, 1);
		startHours.setModel(startHoursSNM);
		JSpinner.NumberEditor startHoursNE = new JSpinner.NumberEditor(startHours);
		startHours.setEditor(startHoursNE);
		startHours.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				searchParams.setStartHours(startHours.getValue());
			}
		});

		SpinnerNumberModel startMinutesSNM = new SpinnerNumberModel(0, 0, 59, 1);
		startMinutes.setModel(startMinutesSNM);
		JSpinner.NumberEditor startMinutesNE = new JSpinner.NumberEditor(startMinutes);
		startMinutes.setEditor(startMinutesNE);
		startMinutes.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				searchParams.setStartMinutes(startMinutes.getValue());
			}
		});

		// End time spinner
		endTimeLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		SpinnerNumberModel endHoursSNM = new SpinnerNumberModel(0, 0, 23, 1);
		endHours.setModel(endHoursSNM);
		JSpinner.NumberEditor endHoursNE = new JSpinner.NumberEditor(endHours);
		endHours.setEditor(endHoursNE);
		endHours.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				searchParams.setEndHours(endHours.getValue());
			}
		});

		SpinnerNumberModel endMinutesSNM = new SpinnerNumberModel(0, 0, 59, 1);
		endMinutes.setModel(endMinutesSNM);
		JSpinner.NumberEditor endMinutesNE = new JSpinner.NumberEditor(endMinutes);
		endMinutes.setEditor(endMinutesNE);
		endMinutes.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				searchParams.setEndMinutes(endMinutes.getValue());
			}
		});

		// Resetting the spinners to 0 fires their change listeners, which set the hours and
		// minutes in searchParams back to 0; blanking the date fields clears the stored dates
		// through their document listeners.
		m_MsgClearButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				startDateValueField.setText("");
				endDateValueField.setText("");

				startHours.setValue(0);
				startMinutes.setValue(0);
				endHours.setValue(0);
				endMinutes.setValue(0);
			}
		});

		m_AoClearButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				startDateValueField.setText("");
				endDateValueField.setText("");

				startHours.setValue(0);
				startMinutes.setValue(0);
				endHours.setValue(0);
				endMinutes.setValue(0);
			}
		});

		JPanel statusFilterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		statusFilterPanel.setBorder(BorderFactory.createEmptyBorder(-50, 25, 0, 0));
		// labels[0] is the heading placed to the left of the checkbox group.
		JLabel statusTextLabel = new JLabel(labels[0]);
		statusTextLabel.setBorder(BorderFactory.createEmptyBorder(100, 0, 0, 15));
		statusTextLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		statusTextLabel.setAlignmentY(Component.CENTER_ALIGNMENT);

		JPanel checkBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		checkBoxPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

		// Add Check boxes.
		for (JCheckBox cb : checkboxes) {
			checkBoxPanel.add(cb);
		}

		statusFilterPanel.add(statusTextLabel);
		statusFilterPanel.add(checkBoxPanel);

		filterPanel.add(createDateTimeFilterPanel(datePanel, timePanel));
		filterPanel.add(statusFilterPanel);

		return filterPanel;
	}

	/**
	 * Equal minimum, preferred and maximum sizes fix both the container and the picker at 200 by
	 * 200, so BoxLayout neither stretches nor shrinks them.
	 */
	private JPanel createDateSelectorPanel(DatePicker picker) {
		JPanel dateSelector = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		dateSelector.add(picker);

		Dimension selectorSize = new Dimension(200, 200);
		Dimension pickerSize = new Dimension(200, 200);

		dateSelector.setMinimumSize(selectorSize);
		dateSelector.setPreferredSize(selectorSize);
		dateSelector.setMaximumSize(selectorSize);

		picker.setMaximumSize(pickerSize);
		picker.setPreferredSize(pickerSize);
		picker.setMinimumSize(pickerSize);

		return dateSelector;

	}

	/**
	 * Builds the start-date row: a label, the editable date field and a Calendar button that opens
	 * a dialog holding the date picker. Picking a date fills both the field and searchParams, and
	 * typing into the field updates searchParams through a document listener.
	 */
	private JPanel createStartDatePanel(JLabel startDateLabel, RxTextField startDateValue, DatePicker startDatePicker,
			SearchParams searchParams) {

		JPanel startDatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel imPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		final JButton calendarButton = new JButton("Calendar");

		// start date's dialog
		final RxDialog startDateDialog = new RxDialog(m_Owner, AdmText.L_START_DATE, true, false, false) {

			@Override
			protected void onOK() {

			}

			@Override
			protected int getHelpCode() {
				return 0;
			}
		};
		startDateDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JPanel startDateSelectorPanel = createDateSelectorPanel(startDatePicker);
		startDateDialog.getContentPane().add(startDateSelectorPanel);

		// on start date's button action listener
		calendarButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				startDateDialog.setLocationRelativeTo(startDatePanel);
				startDateDialog.pack();
				startDateDialog.setVisible(true);
			}
		});

		// on start date selected action listener
		startDatePicker.setMinYear(Calendar.getInstance().get(Calendar.YEAR) - 1);
		// Together with the minimum above, the picker offers only the previous, current and next
		// calendar year.
		startDatePicker.setMaxYear(Calendar.getInstance().get(Calendar.YEAR) + 1);
		startDatePicker.addDateChangedListener(new DateChangedListener() {
			@Override
			public void dateChanged(DateChangedEvent event) {
				startDateDialog.dispose();

				// Builds an 8-character year-month-day string with zero-padded month and day; for
				// example, year Y, month 3 and day 7 give Y followed by 0307.
				String year = String.valueOf(startDatePicker.getCalendar().get(Calendar.YEAR));
				String month = String.valueOf(startDatePicker.getCalendar().get(Calendar.MONTH) + 1);
				month = (month.length() < 2) ? "0" + month : month; // two digits for month
				String day = String.valueOf(startDatePicker.getCalendar().get(Calendar.DATE));
				day = (day.length() < 2) ? "0" + day : day; // two digit for day

				// The integer form Y*10000 + 3*100 + 7 feeds the display formatter; the padding
				// does not change it.
				int iyear = Integer.valueOf(year) * 10000;
				int imonth = Integer.valueOf(month) * 100;
				int iday = Integer.valueOf(day);
				startDateValue.setText(RxTimeTools.formatDate(iyear + imonth + iday));

				// setText above fires the field's document listener, which reparses the shown
				// text; setStartDate runs afterwards, so the picker's value is the one that stays
				// in searchParams.
				searchParams.setStartDate(year + month + day);
			}
		});

		// on change of start date field action listener
		startDateValue.getDocument().addDocumentListener(new DocumentListener() {

			// All three document events run the same code: parseAnyDate on the whole text, storing
			// the date when it is positive and clearing it otherwise, so a half-typed date leaves
			// no start bound.
			@Override
			public void removeUpdate(DocumentEvent e) {
				String rawDate = startDateValue.getText();
				int date = parseAnyDate(rawDate);
				if (date > 0) {
					// if it is parsable
					searchParams.setStartDate(String.valueOf(date));
				} else {
					// else clear the variable
					searchParams.setStartDate("");
				}

			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				String rawDate = startDateValue.getText();
				int date = parseAnyDate(rawDate);
				if (date > 0) {
					// if it is parsable
					searchParams.setStartDate(String.valueOf(date));
				} else {
					// else clear the variable
					searchParams.setStartDate("");
				}

			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				String rawDate = startDateValue.getText();
				int date = parseAnyDate(rawDate);
				if (date > 0) {
					// if it is parsable
					searchParams.setStartDate(String.valueOf(date));
				} else {
					// else clear the variable
					searchParams.setStartDate("");
				}

			}
		});

		startDatePanel.add(imPanel);
		imPanel.add(startDateLabel);
		imPanel.add(Box.createHorizontalStrut(10));
		imPanel.add(startDateValue);
		imPanel.add(Box.createHorizontalStrut(10));
		imPanel.add(calendarButton);

		// A fixed 248 by 40 size keeps the date row from stretching inside the vertical box.
		startDatePanel.setMinimumSize(new Dimension(248, 40));
		startDatePanel.setPreferredSize(new Dimension(248, 40));
		startDatePanel.setMaximumSize(new Dimension(248, 40));

		return startDatePanel;
	}

	/**
	 * Mirror of createStartDatePanel for the end bound, writing the end date into searchParams.
	 */
	private JPanel createEndDatePanel(JLabel endDateLabel, RxTextField endDateValue, DatePicker endDatePicker,
			SearchParams searchParams) {
		JPanel endDatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel imPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		final JButton calendarButton = new JButton("Calendar");

		// end date's dialog
		final RxDialog endDateDialog = new RxDialog(m_Owner, AdmText.L_END_DATE, true, false, false) {

			@Override
			protected void onOK() {

			}

			@Override
			protected int getHelpCode() {
				return 0;
			}
		};
		endDateDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JPanel endDateSelectorPanel = createDateSelectorPanel(endDatePicker);
		endDateDialog.getContentPane().add(endDateSelectorPanel);

		// on end date's button action listener
		calendarButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				endDateDialog.setLocationRelativeTo(endDatePanel);
				endDateDialog.pack();
				endDateDialog.setVisible(true);
			}
		});

		// on end date selected action listener
		endDatePicker.setMinYear(Calendar.getInstance().get(Calendar.YEAR) - 1);
		endDatePicker.setMaxYear(Calendar.getInstance().get(Calendar.YEAR) + 1);
		endDatePicker.addDateChangedListener(new DateChangedListener() {
			@Override
			public void dateChanged(DateChangedEvent event) {
				endDateDialog.dispose();

				String year = String.valueOf(endDatePicker.getCalendar().get(Calendar.YEAR));
				String month = String.valueOf(endDatePicker.getCalendar().get(Calendar.MONTH) + 1);
				month = (month.length() < 2) ? "0" + month : month; // two digits for month
				String day = String.valueOf(endDatePicker.getCalendar().get(Calendar.DATE));
				day = (day.length() < 2) ? "0" + day : day; // two digit for day

				int iyear = Integer.valueOf(year) * 10000;
				int imonth = Integer.valueOf(month) * 100;
				int iday = Integer.valueOf(day);
				endDateValue.setText(RxTimeTools.formatDate(iyear + imonth + iday));

				// As for the start date, the picker's value is stored after setText, so it
				// overrides what the document listener derived from the shown text.
				searchParams.setEndDate(year + month + day);
			}
		});

		// on change of end date field action listener
		endDateValue.getDocument().addDocumentListener(new DocumentListener() {

			// Same reparse-or-clear rule as the start field, applied to the end date.
			@Override
			public void removeUpdate(DocumentEvent e) {
				String rawDate = endDateValue.getText();
				int date = parseAnyDate(rawDate);
				if (date > 0) {
					// if it is parsable
					searchParams.setEndDate(String.valueOf(date));
				} else {
					// else clear the variable
					searchParams.setEndDate("");
				}
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				String rawDate = endDateValue.getText();
				int date = parseAnyDate(rawDate);
				if (date > 0) {
					// if it is parsable
					searchParams.setEndDate(String.valueOf(date));
				} else {
					// else clear the variable
					searchParams.setEndDate("");
				}

			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				String rawDate = endDateValue.getText();
				int date = parseAnyDate(rawDate);
				if (date > 0) {
					// if it is parsable
					searchParams.setEndDate(String.valueOf(date));
				} else {
					// else clear the variable
					searchParams.setEndDate("");
				}

			}
		});

		endDatePanel.add(imPanel);
		imPanel.add(endDateLabel);
		imPanel.add(Box.createHorizontalStrut(10));
		imPanel.add(endDateValue);
		imPanel.add(Box.createHorizontalStrut(10));
		imPanel.add(calendarButton);

		endDatePanel.setMaximumSize(new Dimension(248, 40));
		endDatePanel.setPreferredSize(new Dimension(248, 40));
		endDatePanel.setMaximumSize(new Dimension(248, 40));

		return endDatePanel;
	}

	/**
	 * Lays out one label with hour and minute spinners of 40 by 40 each, inside a bordered panel
	 * 187 wide.
	 */
	private JPanel createTimePanel(JLabel timeLabel, JSpinner hours, JSpinner minutes) {
		JPanel timePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		timePanel.add(timeLabel);
		timePanel.add(hours);
		timePanel.add(new JLabel(" h "));
		timePanel.add(minutes);
		timePanel.add(new JLabel(" m "));

		int spinnerWidth = 40;
		int spinnerHeight = 40;

		hours.setMaximumSize(new Dimension(spinnerWidth, spinnerHeight));
		hours.setPreferredSize(new Dimension(spinnerWidth, spinnerHeight));
		hours.setMaximumSize(new Dimension(spinnerWidth, spinnerHeight));

		minutes.setMaximumSize(new Dimension(spinnerWidth, spinnerHeight));
		minutes.setPreferredSize(new Dimension(spinnerWidth, spinnerHeight));
		minutes.setMaximumSize(new Dimension(spinnerWidth, spinnerHeight));

		timePanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

		timePanel.setMaximumSize(new Dimension(187, spinnerHeight));
		timePanel.setPreferredSize(new Dimension(187, spinnerHeight));
		timePanel.setMaximumSize(new Dimension(187, spinnerHeight));

		return timePanel;
	}

	/**
	 * Stacks the start and end date rows with 5 and 10 pixel gaps in a fixed 250 by 100 column.
	 */
	private JPanel createDateFilterPanel(JPanel startDatePanel, JPanel endDatePanel) {
		JPanel datePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		datePanel.add(Box.createVerticalStrut(5));
		datePanel.add(startDatePanel);
		datePanel.add(Box.createVerticalStrut(10));
		datePanel.add(endDatePanel);

		datePanel.setMinimumSize(new Dimension(250, 100));
		datePanel.setPreferredSize(new Dimension(250, 100));
		datePanel.setMaximumSize(new Dimension(250, 100));

		return datePanel;
	}

	private JPanel createTimeFilterPanel(JPanel startTimePanel, JPanel endTimePanel) {
		JPanel timePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		timePanel.add(Box.createVerticalStrut(5));
		timePanel.add(startTimePanel);
		timePanel.add(Box.createVerticalStrut(10));
		timePanel.add(endTimePanel);

		timePanel.setMinimumSize(new Dimension(250, 100));
		timePanel.setSize(new Dimension(250, 100));
		timePanel.setMaximumSize(new Dimension(250, 100));

		return timePanel;
	}

	/**
	 * Places the date column and the time column side by side in a fixed 500 by 100 block, which
	 * createFilterArea puts first in the filter row.
	 */
	private JPanel createDateTimeFilterPanel(JPanel datePanel, JPanel timePanel) {
		JPanel dateTimePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		dateTimePanel.add(datePanel);
		dateTimePanel.add(Box.createHorizontalStrut(3));
		dateTimePanel.add(timePanel);

		dateTimePanel.setMinimumSize(new Dimension(500, 100));
		dateTimePanel.setPreferredSize(new Dimension(500, 100));
		dateTimePanel.setMaximumSize(new Dimension(500, 100));

		return dateTimePanel;
	}

	/**
	 * Feeds the activity tab's labels, pickers, checkboxes, SearchParams and date fields into the
	 * shared filter builder.
	 */
	private JPanel createFilterAreaActivity() {
		return createFilterArea(m_AoCbLabels, m_AoStartDatePicker, m_AoEndDatePicker, m_AoCheckboxes, m_AoSearchParams,
				m_AoStartTimeValueField, m_AoEndTimeValueField);
	}

	/**
	 * Same binding for the message tab, so its filters write only into m_MsgSearchParams.
	 */
	private JPanel createFilterAreaMessagelog() {
		return createFilterArea(m_MsgCbLabels, m_MsgStartDatePicker, m_MsgEndDatePicker, m_MsgCheckboxes,
				m_MsgSearchParams, m_MsgStartTimeValueField, m_MsgEndTimeValueField);
	}

	/**
	 * Builds the message-log tab: the filter row extended with study UID and activity ID inputs
	 * and search and clear buttons, the warning label, the log table sorted by column 0
	 * descending, and a wrapping text area that shows the message of the selected row. It also
	 * loads the first page of entries.
	 */
	private JPanel createPanelMessageLog() {
		JPanel aPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Hidden at first, because the initial load follows the filters rather than one activity.
		m_CustomSearchWarning.setVisible(false);

		// Create a more prominent title for the filter panel
		JLabel filterPanelTitle = new JLabel(AdmText.L_FILTERS);
		filterPanelTitle.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
		// Make font bold
		Font t = filterPanelTitle.getFont();
		filterPanelTitle.setFont(new Font(t.getFontName(), Font.BOLD, t.getSize()));

		JPanel filterPanel = createFilterAreaMessagelog();

		JPanel txtPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel filterUIDPanel = PanelFactory.createInputPanel(AdmText.L_STUDY_INSTANCE_UID, m_MsgStudyInstanceUID);
		filterUIDPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

		JPanel filterActivityPanel = PanelFactory.createInputPanel(AdmText.L_ACTIVITY_ID, m_MsgActivityID);
		filterActivityPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

		txtPanel.setBorder(BorderFactory.createEmptyBorder(5, 25, 0, 0));
		txtPanel.add(filterUIDPanel);
		txtPanel.add(filterActivityPanel);
		filterPanel.add(txtPanel);

		JPanel sbPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		sbPanel.add(m_MsgSearchButton);
		sbPanel.add(m_MsgClearButton);
		sbPanel.setBorder(BorderFactory.createEmptyBorder(5, 50, 0, 0));
		filterPanel.add(sbPanel);

		m_MessageLogTable = new RxTable<CLogEntry>(m_MsgTableModel);
		m_MessageLogTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_MessageLogTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// The first load passes an empty severity array and the current UID and activity ID texts;
		// a non-integer activity ID becomes 0.
		try {
			Integer[] temp = {};
			String dateTimeStart = m_MsgStartTime.getText();
			String dateTimeEnd = m_MsgEndTime.getText();

			int activityId = 0;
			try {
				activityId = Integer.parseInt(m_MsgActivityID.getText());
			} catch (NumberFormatException nfe) {
				activityId = 0;
			}

			ArrayList<CLogEntry> log_entries = m_DicomProxy.selectCLogEntries(200, parseDate(dateTimeStart),
					parseTime(dateTimeStart), parseDate(dateTimeEnd), parseTime(dateTimeEnd), temp,
					m_MsgStudyInstanceUID.getText(), activityId);

			for (CLogEntry row : log_entries) {
				m_MsgTableModel.addRow(row);
			}
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		// Column 0 gets the model's comparator and becomes the only sort key, descending.
		m_MsgSorter.setComparator(0, m_MsgTableModel.getComparator(0));

		m_MessageLogTable.setRowSorter(m_MsgSorter);
		m_MessageLogTable.setAutoCreateRowSorter(false);
		ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>(5);
		sortKeys.add(new RowSorter.SortKey(0, SortOrder.DESCENDING));
		m_MsgSorter.setSortKeys(sortKeys);
		m_MsgTableModel.fireTableDataChanged();

		JScrollPane sp2 = new JScrollPane();
		sp2.getViewport().setBackground(m_MessageLogTable.getBackground());
		sp2.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0)); // top

		sp2.getViewport().add(m_MessageLogTable);

		final RxTable<CLogEntry> msgLogTable = m_MessageLogTable;

		final JTextArea selectedMessageLabel = new JTextArea();
		selectedMessageLabel.setLineWrap(true);
		selectedMessageLabel.setBackground(aPanel.getBackground());
		selectedMessageLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10)); // top, left, bottom, right
		selectedMessageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Shows view column 4 of the selected row in the text area, reading through the table so
		// view row and column indices apply; no selection or an out-of-range index blanks it.
		m_MessageLogTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent arg0) {

				int selectedRow = msgLogTable.getSelectedRow();
				if (selectedRow < 0 || selectedRow >= msgLogTable.getRowCount()) {
					selectedMessageLabel.setText("");
				} else {
					selectedMessageLabel.setText((String) msgLogTable.getValueAt(selectedRow, 4));
				}
			}
		});

		// Add a generic font style (bold) to the warning label related to a
		// custom filter for the message log
		Font f = m_CustomSearchWarning.getFont();
		m_CustomSearchWarning.setFont(f.deriveFont(f.getStyle() | Font.BOLD));

		m_CustomSearchWarning.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 3)); // top, left, bottom, right

		aPanel.add(filterPanelTitle);
		aPanel.add(filterPanel);
		aPanel.add(m_CustomSearchWarning);
		aPanel.add(sp2);
		aPanel.add(selectedMessageLabel);

		return aPanel;
	}

	/**
	 * @see RxDialog#onOK()
	 */
	@Override
	protected void onOK() {
		// Closing with OK only disposes the dialog; no filter or table state is kept.
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Resets the message tab's text filters, severity checkboxes and stored dates and hides the
	 * warning. The time spinners are reset by the listeners createFilterArea adds to the clear
	 * button. Show-messages calls this before loading one activity's entries.
	 */
	private void clearMessageLogFields() {
		m_MsgStartTime.setText("");
		m_MsgEndTime.setText("");
		m_MsgStartTimeValueField.setText("");
		m_MsgEndTimeValueField.setText("");
		m_MsgSearchParams.setStartDate("");
		m_MsgSearchParams.setEndDate("");

		for (JCheckBox cb : m_MsgCheckboxes) {
			cb.setSelected(false);
		}

		m_MsgStudyInstanceUID.setText("");
		m_MsgActivityID.setText("");

		m_CustomSearchWarning.setVisible(false);
	}

	/**
	 * Same reset for the activity tab, which also unticks both direction checkboxes; the warning
	 * label belongs to the message tab and is left alone.
	 */
	private void clearActivityFields() {
		m_AoStartTime.setText("");
		m_AoEndTime.setText("");
		m_AoStartTimeValueField.setText("");
		m_AoEndTimeValueField.setText("");
		m_AoSearchParams.setStartDate("");
		m_AoSearchParams.setEndDate("");
		for (JCheckBox cb : m_AoCheckboxes) {
			cb.setSelected(false);
		}
		for (JCheckBox cb : m_AoIOCheckboxes) {
			cb.setSelected(false);
		}
	}

	/**
	 * Looks up the patient by the external ID in model column 11 and takes the first match; no
	 * match or any exception gives null, which the resend paths pass on to their send calls.
	 */
	private CPatient getPatientForRow(int row) {
		try {
			Person person = new Person();
			String externalId = (String) m_AoTableModel.getValueAt(row, 11);
			person.setExternalID(externalId);
			ArrayList<CPatient> cpatients = m_resourceProxy.selectCPatient(person, true, null);
			if (cpatients == null || cpatients.isEmpty()) {
				return null;
			}
			return cpatients.get(0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Finds the study by its instance UID and returns the first match; a null or empty UID, no
	 * match or any exception gives null.
	 */
	private CStudy getStudyForRow(int row, String studyUID) {
		try {
			if (studyUID == null || studyUID.isEmpty()) {
				return null;
			}
			Study study = new Study();
			study.setStudyInstanceUID(studyUID);
			ArrayList<CStudy> studies = m_ImagingProxy.selectCStudies(study);
			if (studies == null || studies.isEmpty()) {
				return null;
			}
			return studies.get(0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Finds the configured AE whose title equals, case-sensitively, the title in model column 5,
	 * and the first match wins. Without a match it returns null silently, while an exception is
	 * written to the DICOM log before null is returned; both resend paths stop on null.
	 */
	private CDicomAe getDicomAeForRow(int row) {
		try {
			// Get DicomAe
			DicomAe ae = new DicomAe();
			ae.setAeTitle((String) m_AoTableModel.getValueAt(row, 5));
			ArrayList<CDicomAe> cdicomAes = m_ImagingProxy.selectDicomAes();
			for (CDicomAe cae : cdicomAes) {
				if (cae.getAe().getAeTitle().equals(ae.getAeTitle())) {
					return cae;
				}
			}
			return null;
		} catch (Exception ex) {
			RxDBLogWriter.writeLogMsg(m_DicomProxy, "Resend C-STORE: failed to construct cae. " + ex.getMessage(),
					4, null, null);
			return null;
		}
	}

	/**
	 * Resends one stored image for the activity in the given model row. When the current calling
	 * AE title differs from the one recorded in column 4, the proxy stores the image directly.
	 * Otherwise the image is either decoded or, for type 8, sent with its surface overlays, and
	 * plain images go through the proxy or a local storage SCU depending on the AE. The activity
	 * search is clicked to refresh the table only when the send block finishes without an
	 * exception.
	 */
	private void resendCSTORE(int row, boolean isEncSTL) {
		// Connection ID 1 is passed to every store call in this method.
		int connectionID = 1;
		String studyUID = (String) m_AoTableModel.getValueAt(row, 9);
		int activityID = (Integer) m_AoTableModel.getValueAt(row, 0);

		// Get calling AE Title from local settings.
		LocalSetting setting = new LocalSetting();
		// The first setting returned for key 45 supplies the calling AE title. If it cannot be
		// read or is absent, the title is an empty string, which differs from any non-empty
		// recorded title and so selects the direct proxy store.
		setting.setSKey(45);
		LinkedList<LocalSetting> lss = null;
		try {
			lss = m_BaseProxy.selectLocalSettings(setting);
		} catch (RemoteException e2) {
			RxDBLogWriter.writeLogMsg(m_DicomProxy, "Resend C-STORE: failed to fetch local AET. " + e2.getMessage(),
					3, null, null);
		} catch (Exception e2) {
			RxDBLogWriter.writeLogMsg(m_DicomProxy, "Resend C-STORE: failed to fetch local AET. " + e2.getMessage(),
					3, null, null);
		}
		String callingAeTitle = ((lss != null && lss.size() > 0) ? lss.get(0).getStringValue() : "");

		CDicomAe cdicomAe = getDicomAeForRow(row);
		if (cdicomAe == null) {
			return;
		}

		try {
			// isEncSTL decides the flag getCSTORECImage passes when fetching; a null image is
			// logged against the study and ends the resend.
			CImage cimage = getCSTORECImage(row, studyUID, isEncSTL);
			if (cimage == null) {
				RxDBLogWriter.writeLogMsg(m_DicomProxy, "Resend C-STORE: image not found.", 4, null, studyUID);
				return;
			}

			try {
				RxDBLogWriter.writeLogMsg(m_DicomProxy, "Resending activityId " + activityID, 2, null, studyUID);

				CPatient cpatient = getPatientForRow(row);
				String previousAeTitle = (String) m_AoTableModel.getValueAt(row, 4);
				CStudy cstudy = getStudyForRow(row, studyUID);
				boolean success = false;

				// if local AE has changed
				if (!(callingAeTitle.equals(previousAeTitle))) {
					success = m_DicomProxy.storeImage(connectionID, cpatient, cdicomAe, cimage, false, cstudy, null);
				}

				else {
					// The compression mode is used only by the local DcmStorageScu send below.
					int nCompressionMode = cdicomAe.getCompressionMode();
					CDecodedImage cdimage = new CDecodedImage(cimage);
					boolean storeNormalImage = true;
					StorageParameters params = null;
					// The inner block is skipped only for image type 5 with subtype 1 and a raw
					// image present; such an image is stored as it is. Type 8 takes the overlay
					// path, and every other case is decoded, returning early with a log entry if
					// decoding fails.
					if (cdimage.getImageType() != 5 || cdimage.getCImage().getImageSubType() != 1
							|| cdimage.getCImage().getRawImage() == null) {
						if (cdimage.getImageType() == 8) {
							storeNormalImage = false;

							// 3D model: send with its surface overlays
							try {
								// Overlays are fetched through the first active overlay when the
								// image has any, otherwise by the image ID, and are attached to
								// the image before sending.
								LinkedList<CSurfaceOverlay> sos = null;
								if (cdimage.getCImage().getActiveCSurfaceOverlays() != null
										&& !cdimage.getCImage().getActiveCSurfaceOverlays().isEmpty()) {
									sos = m_ImagingProxy.selectCSurfaceOverlay(
											cdimage.getCImage().getActiveCSurfaceOverlays().getFirst().getSurfaceOverlay(), true);
								} else {
									SurfaceOverlay qso = new SurfaceOverlay();
									qso.setImageID(cdimage.getCImage().getImageID());
									sos = m_ImagingProxy.selectCSurfaceOverlay(qso, true);
								}

								cdimage.getCImage().setCSurfaceOverlays(sos);
								success = send3dModelDicom(cdimage.getCImage(), cdicomAe, callingAeTitle, cpatient, cstudy);
							} catch (Exception e) {
								success = false;
							}
						} else {
							try {
								cdimage.decode(true);
							} catch (Exception ex) {
								RxDBLogWriter.writeLogMsg(m_DicomProxy, "Resend C-STORE: failed to decode 2d image",
										4, null, null);
								return;
							}
						}
					}

					// if an image can be sent through C-Store
					if (storeNormalImage) {
						// The proxy stores the image when the proxy exists and the AE's integer
						// attribute 9 is positive. Otherwise DcmStorageScu sends the decoded image
						// locally with the calling title and the AE's compression mode. In either
						// branch success becomes true whenever no exception is thrown.
						try {
							if (m_DicomProxy != null && cdicomAe.getIntAttrib(9) > 0) {
								m_DicomProxy.storeImage(connectionID, cpatient, cdicomAe, cimage, true, cstudy,
										params);
							} else {
								DcmStorageScu.storeImage(connectionID, cpatient, cdicomAe, callingAeTitle, cdimage,
										true, cstudy, params, nCompressionMode, m_ImagingProxy, 0);
							}
							success = true;
						} catch (Exception ex) {
							success = false;
						}
					} // if storeNormalImage
				} // if same aeTitle

				// A false result, from the overlay path or from a caught store exception, is
				// logged against the study before the refresh.
				if (!success) {
					RxDBLogWriter.writeLogMsg(m_DicomProxy,
							"Manual resend of activity " + activityID + " failed. storeImage fail. Reason unknown. ",
							4, null, studyUID);
				}

				// refresh current page
				m_AoSearchButton.doClick();

			} catch (RemoteException e1) {
				RxDBLogWriter.writeLogMsg(m_DicomProxy, "Manual resend of activity " + activityID + " failed: " + e1,
						4, null, studyUID);
				// Send exceptions are logged with the activity ID and reported through
				// DcmImage.updateActivityFinished; the table is not refreshed on this path.
				DcmImage.updateActivityFinished(9, null, m_DicomProxy);
			} catch (Exception e1) {
				RxDBLogWriter.writeLogMsg(m_DicomProxy, "Manual resend of activity " + activityID + " failed: " + e1,
						4, null, studyUID);
				DcmImage.updateActivityFinished(9, null, m_DicomProxy);
			}
		} catch (Exception e1) {
			// Catches failures outside the send block, such as a non-numeric image ID string in
			// getCSTORECImage, and logs them without a study UID.
			RxDBLogWriter.writeLogMsg(m_DicomProxy, "Resend C-STORE: uncaught error. " + e1.getMessage(),
					4, null, null);
		}
	}

	/**
	 * Maps the image's model MIME type to a model type for the encapsulated send: "model/stl"
	 * gives 1, "model/ply" gives 2 and any other non-empty type gives 0. A null image or a missing
	 * type returns false without sending.
	 */
	private boolean send3dModelDicom(CImage cimage, CDicomAe calledAE, String callingAETitle, CPatient cpatient,
			CStudy cstudy) throws Exception {
		if (cimage == null) {
			return false;
		}

		String mimeType = PMEncapsulatedSTLIOD.parseObjectMimeFromImage(cimage);
		if (mimeType == null || mimeType.length() == 0) {
			return false;
		}

		int modelType = 0;
		if (mimeType.equals("model/stl")) {
			modelType = 1;
		} else if (mimeType.equals("model/ply")) {
			modelType = 2;
		}

		boolean success = PMEncapsulatedSTLIOD.sendEncapsulatedSTL(cimage, modelType, calledAE, callingAETitle,
				cpatient, cstudy, m_ImagingProxy);
		return success;
	}

	/**
	 * Rebuilds and sends the RDSR message for the row's image. Only image types 5, 1, 2 and 3 are
	 * handled, and other types return silently. The calling AE title, called AE, study and patient
	 * are gathered as in resendCSTORE, and a one-image list goes to
	 * PMStructuredDoseReport.createRDSR_Message.
	 */
	private void resendRDSRCStore(int row) {

		String studyUID = (String) m_AoTableModel.getValueAt(row, 9); // study instance UID column
		// Passing true fetches the image with the same flag as an STL resend.
		CImage cimage = getCSTORECImage(row, studyUID, true);
		CDecodedImage cdimage = new CDecodedImage(cimage);

		if (cdimage.getImageType() != 5 && cdimage.getImageType() != 1
				&& cdimage.getImageType() != 2 && cdimage.getImageType() != 3) {
			// skip
			return;
		}

		// Get calling AE Title from local settings.
		LocalSetting setting = new LocalSetting();
		setting.setSKey(45);
		LinkedList<LocalSetting> lss = null;
		try {
			lss = m_BaseProxy.selectLocalSettings(setting);
		} catch (RemoteException e2) {
			RxDBLogWriter.writeLogMsg(m_DicomProxy, "Resend RDSR C-STORE: failed to fetch local AET. " + e2.getMessage(),
					3, null, null);
		} catch (Exception e2) {
			RxDBLogWriter.writeLogMsg(m_DicomProxy, "Resend RDSR C-STORE: failed to fetch local AET. " + e2.getMessage(),
					3, null, null);
		}
		String callingAeTitle = ((lss != null && lss.size() > 0) ? lss.get(0).getStringValue() : "");

		CDicomAe cdicomAe = getDicomAeForRow(row);
		if (cdicomAe == null) {
			return;
		}

		CStudy cstudy = getStudyForRow(row, studyUID);

		CPatient cpatient = getPatientForRow(row);

		// The success flag is only written to the local log, and the table is refreshed either
		// way; any Throwable is logged at info level and skips the refresh.
		try {
			RxDBLogWriter.writeLogMsg(m_DicomProxy, "Resending RDSR", 2, null,
					cdimage.getCImage().getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));

			LinkedList<CImage> cimages = new LinkedList<CImage>();
			cimages.add(cimage);

			boolean success = PMStructuredDoseReport.createRDSR_Message(cdicomAe, callingAeTitle, cstudy, cimages,
					cpatient, 0, m_DicomProxy);

			if (success) {
				RxLogWriter.LOG.info("Sending RDSR was successful");
			} else {
				RxLogWriter.LOG.info("Sending RDSR failed");
			}

			// refresh current page
			m_AoSearchButton.doClick();
		} catch (Throwable t) {
			String msg = "DicomSender.processStorageQueueEntry() - Exception occured while sending RDSR";
			RxLogWriter.LOG.info(msg + " : " + t);
		}

	}

	/**
	 * Reads the image ID from model column 12, accepting an Integer or a non-empty numeric String
	 * and using 0 otherwise, then fetches the image with !isEncSTL as the second flag. Fetch
	 * failures are logged and give null, but a non-numeric String throws before the try is
	 * reached.
	 */
	private CImage getCSTORECImage(int row, String studyUID, boolean isEncSTL) {

		Object objImageID = m_AoTableModel.getValueAt(row, 12);
		int imageID = 0;

		if (objImageID instanceof Integer) {
			imageID = (Integer) objImageID;
		} else if (objImageID instanceof String == true && ((String) objImageID).isEmpty() == false) {
			imageID = Integer.valueOf(objImageID.toString());
		}

		ImageInfo ii = new ImageInfo();
		ii.setImageID(imageID);
		try {
			CImage cimage = m_ImagingProxy.getCImage(ii, !isEncSTL, false);
			return cimage;

		} catch (RemoteException ex) {
			RxDBLogWriter.writeLogMsg(m_DicomProxy, "Resend C-STORE: failed to fetch cimage.", 4, null, null);
			return null;
		} catch (Exception ex) {
			RxDBLogWriter.writeLogMsg(m_DicomProxy, "Resend C-STORE: failed to fetch cimage.", 4, null, null);
			return null;
		}
	}

	/**
	 * Row filter over the activity table. It keeps a row when the filter start falls strictly
	 * inside the row's start-end span, or when the filter starts before the row and ends after the
	 * row's start. setStartTime and setEndTime must both be called first, since include unboxes
	 * both fields.
	 */
	class TimeFilterActivity extends RowFilter<TableModelDicomActivity, Object> {

		private Long start_time;
		private Long end_time;

		@Override
		public boolean include(javax.swing.RowFilter.Entry<? extends TableModelDicomActivity, ? extends Object> entry) {
			// Columns 1 and 2 are reduced to digits only. A row with no end digits keeps the
			// default end 999910100000, and if the start fails to parse, the start stays 0 and the
			// end is not parsed.
			String no_number_pattern = "[^0-9]+";
			String cmp_start_str = (String) entry.getValue(1);
			String cmp_end_str = (String) entry.getValue(2);
			cmp_start_str = cmp_start_str.replaceAll(no_number_pattern, "");
			cmp_end_str = cmp_end_str.replaceAll(no_number_pattern, "");

			Long cmp_start_time = (long) 0;
			Long cmp_end_time = 999910100000L;
			try {
				cmp_start_time = (Long) NumberFormat.getInstance().parse(cmp_start_str);

				if (cmp_end_str.length() > 0) {
					cmp_end_time = (Long) NumberFormat.getInstance().parse(cmp_end_str);
				}
			} catch (ParseException e) {
			}

			// Example with a row span of 100 to 200: filter start 150 gives true by the second
			// test, start 50 with end 120 gives true by the third, start 250 gives false by the
			// first, and a start equal to 100 gives false since no test allows equality.
			if ((start_time > cmp_start_time) && (start_time > cmp_end_time)) {
				return false;
			} else if ((start_time > cmp_start_time) && (start_time < cmp_end_time)) {
				return true;
			} else if ((start_time < cmp_start_time) && (end_time > cmp_start_time)) {
				return true;
			} else {
				return false;
			}
		}

		public void setStartTime(Long start_time) {
			this.start_time = start_time;
		}

		public void setEndTime(Long end_time) {
			this.end_time = end_time;
		}
	}

	/**
	 * Keeps a log row whose column 0 digits fall in the half-open range from start inclusive to
	 * end exclusive; with bounds 100 and 200, 100 passes and 200 does not. Unparsable column text
	 * counts as 0, and both setters must be called before include.
	 */
	class TimeFilterMsg extends RowFilter<TableModelDicomMessageLog, Object> {

		private Long start_time;
		private Long end_time;

		@Override
		public boolean include(javax.swing.RowFilter.Entry<? extends TableModelDicomMessageLog, ? extends Object> entry) {
			String no_number_pattern = "[^0-9]+";
			String cmp_time_str = (String) entry.getValue(0);
			cmp_time_str = cmp_time_str.replaceAll(no_number_pattern, "");

			Long cmp_time = (long) 0;
			try {
				cmp_time = (Long) NumberFormat.getInstance().parse(cmp_time_str);
			} catch (ParseException e) {
			}

			return ((start_time <= cmp_time) && (end_time > cmp_time));
		}

		public void setStartTime(Long start_time) {
			this.start_time = start_time;
		}

		public void setEndTime(Long end_time) {
			this.end_time = end_time;
		}
	}

	/**
	 * Drops every non-digit and parses at most the first 17 digits, enough for an 8-digit date
	 * plus the 9-digit time that SearchParams builds; text with no digits makes the parse fail and
	 * yields 0.
	 */
	public static Long parseLong(String number) {
		String no_number_pattern = "[^0-9]+";
		number = number.replaceAll(no_number_pattern, "");
		try {
			// keep at most 17 digits
			if (number.length() > 17) {
				number = number.substring(0, 17);
			}

			return (Long) NumberFormat.getInstance().parse(number);
		} catch (ParseException e) {
			return (Long) (long) 0;
		}
	}

	/**
	 * Returns the first eight digits of parseLong's result, which is the date part of a
	 * SearchParams string. Empty or digit-free input gives 0: the value 0 prints as "0", the cut
	 * index becomes 0, and the empty remainder returns 0.
	 */
	public static int parseDate(String dateTime) {
		Long fullTime = parseLong(dateTime);
		String dateStr = Long.toString(fullTime);
		int index = (dateStr.length() < 8) ? dateStr.length() - 1 : 8;
		dateStr = dateStr.substring(0, index);
		if (dateStr.length() == 0) {
			return 0;
		}
		return Integer.parseInt(dateStr);
	}

	/**
	 * Returns the digits after the eighth, at most nine of them, as an int, and nine digits always
	 * fit in an int. A string of 8 digits or fewer gives 0. Example: date digits followed by
	 * 093000000 give 93000000, with the leading zero lost in the int.
	 */
	public static int parseTime(String dateTime) {
		Long fullTime = parseLong(dateTime);
		String dateStr = Long.toString(fullTime);

		if (dateStr.length() > 8) {
			dateStr = dateStr.substring(8);
			if (dateStr.length() > 9) {
				dateStr = dateStr.substring(0, 9);
			}

			return Integer.parseInt(dateStr);
		}

		return 0;
	}

	/**
	 * Parses display text with RxTimeTools.parseDate and returns year*10000 + month*100 + day, so
	 * year Y, month 12 and day 31 give Y*10000 + 1231. Empty or unparsable text returns 0, which
	 * the date field listeners treat as no date.
	 */
	public static int parseAnyDate(String date) {
		String rawDate = date;

		if (rawDate.isEmpty()) {
			return 0;
		}

		Calendar calendar = Calendar.getInstance();

		try {
			calendar.setTime(RxTimeTools.parseDate(rawDate));
		} catch (ParseException e) {
			return 0;
		}

		// get year, month, day from calendar
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		month = (month.length() < 2) ? "0" + month : month; // two digits for month
		String day = String.valueOf(calendar.get(Calendar.DATE));
		day = (day.length() < 2) ? "0" + day : day; // two digit for day

		int iyear = Integer.valueOf(year) * 10000;
		int imonth = Integer.valueOf(month) * 100;
		int iday = Integer.valueOf(day);

		return iyear + imonth + iday;
	}

	/**
	 * Holds one tab's chosen dates as integers and its clock fields, and renders each bound as the
	 * digit string that parseDate and parseTime split again. A date of 0 means no bound, and then
	 * the whole date-time string for that bound is empty.
	 */
	class SearchParams {
		private int m_StartDate;
		private int m_EndDate;

		private int m_StartHours;
		private int m_StartMinutes;
		private int m_StartSeconds;

		private int m_EndHours;
		private int m_EndMinutes;
		private int m_EndSeconds;

		public SearchParams() {
		}

		/**
		 * Example: start date D with hours 9, minutes 30 and seconds 0 gives D followed by
		 * 093000000, 17 digits in all. With no start date the time is dropped and "" is returned
		 * even if the spinners are set.
		 */
		public String getStartDateTimeString() {
			String sdts = getStartDateString();

			if (sdts == null) {
				return "";
			}

			return sdts + getStartTimeString();
		}

		public String getEndDateTimeString() {
			String edts = getEndDateString();
			if (edts == null) {
				return "";
			}

			return edts + getEndTimeString();
		}

		/**
		 * Values that are not Integers are ignored, and out-of-range ones are clamped: hours to
		 * 0..23, minutes and seconds to 0..59. This keeps every rendered field at two digits.
		 */
		public void setStartHours(Object value) {
			if (value instanceof Integer) {
				m_StartHours = (Integer) value;
				if (m_StartHours < 0) {
					m_StartHours = 0;
				} else if (m_StartHours > 23) {
					m_StartHours = 23;
				}
			}
		}

		public void setStartMinutes(Object value) {
			if (value instanceof Integer) {
				m_StartMinutes = (Integer) value;
				if (m_StartMinutes < 0) {
					m_StartMinutes = 0;
				} else if (m_StartMinutes > 59) {
					m_StartMinutes = 59;
				}
			}
		}

		public void setStartSeconds(Object value) {
			if (value instanceof Integer) {
				m_StartSeconds = (Integer) value;
				if (m_StartSeconds < 0) {
					m_StartSeconds = 0;
				} else if (m_StartSeconds > 59) {
					m_StartSeconds = 59;
				}
			}
		}

		public void setEndHours(Object value) {
			if (value instanceof Integer) {
				m_EndHours = (Integer) value;
				if (m_EndHours < 0) {
					m_EndHours = 0;
				} else if (m_EndHours > 23) {
					m_EndHours = 23;
				}
			}
		}

		public void setEndMinutes(Object value) {
			if (value instanceof Integer) {
				m_EndMinutes = (Integer) value;
				if (m_EndMinutes < 0) {
					m_EndMinutes = 0;
				} else if (m_EndMinutes > 59) {
					m_EndMinutes = 59;
				}
			}
		}

		public void setEndSeconds(Object value) {
			if (value instanceof Integer) {
				m_EndSeconds = (Integer) value;
				if (m_EndSeconds < 0) {
					m_EndSeconds = 0;
				} else if (m_EndSeconds > 59) {
					m_EndSeconds = 59;
				}
			}
		}

		/**
		 * The string goes through parseDate, so only its first eight digits count, and text
		 * without digits stores 0, meaning no bound.
		 */
		public void setStartDate(String date) {
			m_StartDate = parseDate(date);
		}

		public void setEndDate(String date) {
			m_EndDate = parseDate(date);
		}

		private String getStartDateString() {
			if (m_StartDate == 0) {
				return null;
			}
			return String.valueOf(m_StartDate);
		}

		/**
		 * Each clock field is zero-padded to two digits and three zeros are appended, giving a
		 * fixed 9-digit time after the 8-digit date.
		 */
		private String getStartTimeString() {
			String hours = String.valueOf(m_StartHours);
			hours = (hours.length() < 2) ? "0" + hours : hours;
			String minutes = String.valueOf(m_StartMinutes);
			minutes = (minutes.length() < 2) ? "0" + minutes : minutes;
			String days = String.valueOf(m_StartSeconds);
			days = (days.length() < 2) ? "0" + days : days;
			// + "000" at the end of string to simulate milliseconds.
			return hours + minutes + days + "000";
		}

		private String getEndDateString() {
			if (m_EndDate == 0) {
				return null;
			}
			return String.valueOf(m_EndDate);
		}

		/**
		 * Mirror of getStartTimeString for the end bound, using the end clock fields.
		 */
		private String getEndTimeString() {
			String hours = String.valueOf(m_EndHours);
			hours = (hours.length() < 2) ? "0" + hours : hours;
			String minutes = String.valueOf(m_EndMinutes);
			minutes = (minutes.length() < 2) ? "0" + minutes : minutes;
			String days = String.valueOf(m_EndSeconds);
			days = (days.length() < 2) ? "0" + days : days;
			// + "000" at the end of string to simulate milliseconds.
			return hours + minutes + days + "000";
		}
	}
}
