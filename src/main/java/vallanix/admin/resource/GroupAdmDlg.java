/*
 * Modal dialog for adding a user group or updating an existing one. It covers the group's name and
 * description, its permission codes, the toolbar buttons selected for it (packed into encoded
 * permission codes), an optional clinic panel and, when AD authentication is enabled, the AD group
 * names mapped to it. The constructor builds the UI through create_GUI first; only then, for an
 * existing group, does setGroupFields load the stored permissions into the list builders, after
 * which the AD names are loaded from the resource proxy. On OK, onOK reads the fields and selected
 * lists back into a new CGroup, then either inserts it after a duplicate-name check, or saves the
 * AD attributes and updates the group when anything changed. The permission catalogue and the list
 * of selected-but-hidden dental-record permissions are static, so every instance of the dialog
 * shares them.
 */
package vallanix.admin.resource;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.iadmin.IGroupAdminPanel;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.ResPermission;
import belsatec.res.app.ResApp;
import belsatec.ui.RomexisToolBar;
import belsatec.ui.ToolBarInfo;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ListBuilder;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.typesg.Group;
import solmetra.typesg.GroupAttrib;
import solmetra.typesg.GroupPermission;

/**
 * Implements IAddADGroup so that ADGroupDlg can call back into ADNameSelected with the chosen AD
 * group.
 */
public final class GroupAdmDlg extends RxDialog implements IAddADGroup
{
	private static final long serialVersionUID=4608777461934504006L;
	/**
	 * Group being edited. It is null while adding a new group until onOK stores the inserted
	 * result, which is what getCGroup then returns.
	 */
	private CGroup							m_CGroup;
	private final IResourceProxy			m_ResourceProxy;
	private final IRxApplication			m_App;
	/**
	 * Labels parallel to m_Fields; createFields fills only indices 6 and 7.
	 */
	private String							m_LabelStrings[];
	private ListBuilder						m_PermBuilder;
	/**
	 * One builder per toolbar that has infos, in the order createToolbarConfigPanel builds them;
	 * setGroupFields and getPermissionsFromUI both walk it.
	 */
	private ArrayList<ListBuilder>			m_ToolbarBuilders;
	private ADGroupDlg m_ADGroupDlg=null;
	/**
	 * AD group names shown in m_adGroupText; ADNameSelected appends to it and checkADGroupList
	 * resyncs it from the text field.
	 */
	private LinkedList<String> m_strADNames=null;
	/**
	 * Read once from settings in the constructor; decides whether the AD panel is added to the
	 * dialog at all.
	 */
	boolean m_bADAuthenticationRequired=false;
	RxTextField m_adGroupText;
	/**
	 * Stored attribute chunks for the group, replaced by the proxy result in the constructor and
	 * used by updateGroupAttribute to pair each new chunk with the old chunk at the same index.
	 */
	LinkedList<GroupAttrib> m_GroupAttribs=new LinkedList<GroupAttrib>();
	boolean m_bUpdateADGroup=false;
	JButton m_browseButton=null;
	private IGroupAdminPanel  m_groupPanelClinic;
	/**
	 * Static: the static initializer fills it once in display order, and every dialog shares it.
	 */
	private static ArrayList<PermissionItem>	m_PermissionItems=new ArrayList<PermissionItem>();
	/**
	 * Also static. It holds selected dental-record permissions that are not shown because the
	 * feature is unlicensed, so that getPermissions can write them back.
	 */
	private static ArrayList<PermissionItem>	m_SelectedHiddenItems=new ArrayList<PermissionItem>();
	/**
	 * Maps each toolbar button label to its encoded toolbar permission code, keyed by identity
	 * because JLabel does not override equals.
	 */
	private Hashtable<JLabel,Integer> m_ToolbarPermissions; 

	/**
	 * Builds the permission catalogue in display order: each title item heads the permission items
	 * added after it. The numeric codes are the values stored in GroupPermission, so reordering
	 * these lines changes the list order but not the codes.
	 */
	static
	{
		PermissionItem.createTitleItem(ResPermission.TITLE_ADMINISTRATIVE_GROUP);
		PermissionItem.createPermissionItem(1, ResPermission.PERM_ALL, ResPermission.PERM_ALL_HELP);
		PermissionItem.createPermissionItem(20, ResPermission.MANAGE_GLOBAL_SETTINGS, ResPermission.MANAGE_GLOBAL_SETTINGS_HELP);
		PermissionItem.createPermissionItem(21, ResPermission.MANAGE_USERS, ResPermission.MANAGE_USERS_HELP);
		PermissionItem.createPermissionItem(30, ResPermission.MANAGE_MATERIALS, ResPermission.MANAGE_MATERIALS_HELP);
		PermissionItem.createPermissionItem(22, ResPermission.MANAGE_TOOLBARS, ResPermission.MANAGE_TOOLBARS_HELP);

		PermissionItem.createTitleItem(ResPermission.TITLE_REPORTING_GROUP);
		PermissionItem.createPermissionItem(45, ResPermission.VIEW_REPORTS, ResPermission.VIEW_REPORTS_HELP);
		PermissionItem.createPermissionItem(46, ResPermission.CONFIGURE_REPORTS, ResPermission.CONFIGURE_REPORTS_HELP);

		PermissionItem.createTitleItem(ResPermission.TITLE_PATIENT_MANAGEMENT_GROUP);
		PermissionItem.createPermissionItem(57, ResPermission.ADD_PATIENTS, ResPermission.ADD_PATIENTS_HELP);
		PermissionItem.createPermissionItem(50, ResPermission.ASSIGN_PATIENTS, ResPermission.ASSIGN_PATIENTS_HELP);
		PermissionItem.createPermissionItem(51, ResPermission.MANAGE_TEMPLATE_PATIENTS, ResPermission.MANAGE_TEMPLATE_PATIENTS_HELP);
		PermissionItem.createPermissionItem(52, ResPermission.VIEW_PATIENTS, ResPermission.VIEW_PATIENTS_HELP);
		PermissionItem.createPermissionItem(53, ResPermission.UPDATE_PATIENTS, ResPermission.UPDATE_PATIENTS_HELP);
		PermissionItem.createPermissionItem(58, ResPermission.INACTIVATE_PATIENTS, ResPermission.INACTIVATE_PATIENTS_HELP);
		PermissionItem.createPermissionItem(54, ResPermission.VIEW_ALL_PATIENTS, ResPermission.VIEW_ALL_PATIENTS_HELP);
		PermissionItem.createPermissionItem(55, ResPermission.UPDATE_ALL_PATIENTS, ResPermission.UPDATE_ALL_PATIENTS_HELP);

		PermissionItem.createTitleItem(ResPermission.TITLE_PATIENT_QUERIES_GROUP);
		PermissionItem.createPermissionItem(150, ResPermission.VIEW_WORKLIST, ResPermission.VIEW_WORKLIST_HELP);
		PermissionItem.createPermissionItem(152, ResPermission.VIEW_QR, ResPermission.VIEW_QR_HELP);
		PermissionItem.createPermissionItem(151, ResPermission.FIND_BY_IMAGE, ResPermission.FIND_BY_IMAGE_HELP);

		PermissionItem.createTitleItem(ResPermission.TITLE_CLINIC_MANAGEMENT_GROUP);
		PermissionItem.createPermissionItem(40, ResPermission.VIEW_CLINIC_STATUS, ResPermission.VIEW_CLINIC_STATUS_HELP);
		PermissionItem.createPermissionItem(41, ResPermission.CONFIGURE_CLINIC, ResPermission.CONFIGURE_CLINIC_HELP);
		PermissionItem.createPermissionItem(140, ResPermission.VIEW_OWN_DEVICE, ResPermission.VIEW_OWN_DEVICE_HELP);
		PermissionItem.createPermissionItem(141, ResPermission.VIEW_ALL_DEVICES, ResPermission.VIEW_ALL_DEVICES_HELP);
		PermissionItem.createPermissionItem(142, ResPermission.VIEW_DIAGNOSTIC_LOG, ResPermission.VIEW_DIAGNOSTIC_LOG_HELP);
		PermissionItem.createPermissionItem(143, ResPermission.VIEW_DEVICE_SUMMARY, ResPermission.VIEW_DEVICE_SUMMARY_HELP);
		PermissionItem.createPermissionItem(144, ResPermission.EDIT_SERVICE_HISTORY, ResPermission.EDIT_SERVICE_HISTORY_HELP);

		PermissionItem.createTitleItem(ResPermission.TITLE_CLINICAL_INFORMATION_GROUP);
		PermissionItem.createPermissionItem(61, ResPermission.VIEW_CLINICAL_INFO, ResPermission.VIEW_CLINICAL_INFO_HELP);
		PermissionItem.createPermissionItem(62, ResPermission.UPDATE_CLINICAL_INFO, ResPermission.UPDATE_CLINICAL_INFO_HELP);
		PermissionItem.createPermissionItem(63, ResPermission.PRINT_CLINICAL_INFO, ResPermission.PRINT_CLINICAL_INFO_HELP);
		PermissionItem.createPermissionItem(100, ResPermission.APPROVE_CLINICAL_INFO, ResPermission.APPROVE_CLINICAL_INFO_HELP);
		PermissionItem.createPermissionItem(170, ResPermission.BYPASS_MDH_REVIEW, ResPermission.BYPASS_MDH_REVIEW_HELP);
		PermissionItem.createPermissionItem(171, ResPermission.RECORD_WITHOUT_TXPLAN, ResPermission.RECORD_WITHOUT_TXPLAN_HELP);
		PermissionItem.createPermissionItem(172, ResPermission.PERM_BYPASS_IMG_INTERPR_LOCKDOWN, ResPermission.PERM_BYPASS_IMG_INTERPR_LOCKDOWN_HELP);

		PermissionItem.createTitleItem(ResPermission.TITLE_IMAGING_GROUP);
		PermissionItem.createPermissionItem(70, ResPermission.MANAGE_TEMPLATES, ResPermission.MANAGE_TEMPLATES_HELP);
		PermissionItem.createPermissionItem(71, ResPermission.CAPTURE_XRAY, ResPermission.CAPTURE_XRAY_HELP);
		PermissionItem.createPermissionItem(74, ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL, ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_HELP);
		PermissionItem.createPermissionItem(79, ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL, ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL_HELP);
		PermissionItem.createPermissionItem(80, ResPermission.CAPTURE_TWAIN, ResPermission.CAPTURE_TWAIN_HELP);
		PermissionItem.createPermissionItem(72, ResPermission.IMPORT_IMAGE, ResPermission.IMPORT_IMAGE_HELP);
		PermissionItem.createPermissionItem(73, ResPermission.EXPORT_IMAGE, ResPermission.EXPORT_IMAGE_HELP);
		PermissionItem.createPermissionItem(77, ResPermission.INACTIVATE_IMAGE, ResPermission.INACTIVATE_IMAGE_HELP);
		PermissionItem.createPermissionItem(75, ResPermission.DELETE_IMAGE, ResPermission.DELETE_IMAGE_HELP);
		PermissionItem.createPermissionItem(76, ResPermission.MOVE_IMAGE, ResPermission.MOVE_IMAGE_HELP);
		PermissionItem.createPermissionItem(78, ResPermission.DELETE_STUDY, ResPermission.DELETE_STUDY_HELP);
		PermissionItem.createPermissionItem(81, ResPermission.UNLOCK_IMAGE, ResPermission.UNLOCK_IMAGE_HELP);

		PermissionItem.createTitleItem(ResPermission.TITLE_MODULES_GROUP);
		PermissionItem.createPermissionItem(160, ResPermission.ACCESS_PATIENTS, ResPermission.ACCESS_PATIENTS_HELP);
		PermissionItem.createPermissionItem(161, ResPermission.ACCESS_FILES, ResPermission.ACCESS_FILES_HELP);
		PermissionItem.createPermissionItem(163, ResPermission.ACCESS_RECORD, ResPermission.ACCESS_RECORD_HELP);
		PermissionItem.createPermissionItem(164, ResPermission.ACCESS_2D_IMAGING, ResPermission.ACCESS_2D_IMAGING_HELP);
		// Items made with two arguments reuse the title as help text.
		PermissionItem.createPermissionItem(180, ResPermission.ACCESS_SMILE_DESIGN);
		PermissionItem.createPermissionItem(165, ResPermission.ACCESS_3D_IMAGING, ResPermission.ACCESS_3D_IMAGING_HELP);
		PermissionItem.createPermissionItem(181, ResApp.T_ORTHO);
		PermissionItem.createPermissionItem(169, ResPermission.ACCESS_CADCAM);
		PermissionItem.createPermissionItem(166, ResPermission.ACCESS_CLINIC, ResPermission.ACCESS_CLINIC_HELP);
		PermissionItem.createPermissionItem(167, ResPermission.ACCESS_REPORT, ResPermission.ACCESS_REPORT_HELP);
		PermissionItem.createPermissionItem(168, ResPermission.ACCESS_ADMIN, ResPermission.ACCESS_ADMIN_HELP);
	}

	/**
	 * One row of the permission list: either a group title, or a permission with its code and help
	 * text. Title items keep permissionCode -1, which is not in dentalRecordCodes, so
	 * isDentalRecordItem is false for them.
	 */
	private static class PermissionItem
	{
		private enum Type
		{
			TITLE,
			PERMISSION,
		}
		// Permissions that are only offered when the dental record feature is licensed
		private static HashSet<Integer> dentalRecordCodes = new HashSet<>(Arrays.asList(100, 172, 170, 79, 163,
								30, 51, 171, 62, 61));
		private Type type;
		private int permissionCode = -1;
		private String titleStr;
		private String helpStr;
		/**
		 * Both factories append to the static m_PermissionItems instead of returning the item, so
		 * call order is list order.
		 */
		static void createTitleItem(String title)
		{
			PermissionItem item = new PermissionItem();
			item.type = Type.TITLE;
			item.titleStr = title;
			m_PermissionItems.add(item); 
		}
		static void createPermissionItem(int permissionCode, String title)
		{
			createPermissionItem(permissionCode, title, title);
		}
		static void createPermissionItem(int permissionCode, String title, String helpStr)
		{
			PermissionItem item = new PermissionItem();
			item.permissionCode = permissionCode;
			item.type = Type.PERMISSION;
			item.titleStr = title;
			item.helpStr = helpStr;
			m_PermissionItems.add(item); 
		}
		public boolean isDentalRecordItem()
		{
			return dentalRecordCodes.contains(permissionCode);
		}
		/**
		 * Title rows return their text behind an HTML bold prefix; permission rows return the
		 * plain title.
		 */
		@Override
		public String toString()
		{
			if (type == Type.TITLE)
				return "<html><b>" + titleStr;
			else	
				return titleStr;
		}
	}
	
	/**
	 * A null cgroup means add mode. create_GUI must run before setGroupFields, because
	 * setGroupFields adds items to m_PermBuilder and to the toolbar builders that create_GUI
	 * creates.
	 */
	public GroupAdmDlg(Frame frameParent, CGroup cgroup, IResourceProxy resourceProxy, IRxApplication app)
	{
		super(frameParent, (cgroup == null) ? AdmText.L_ADD_GROUP : AdmText.L_UPDATE_GROUP, true, true, false);

		m_ResourceProxy = resourceProxy;
		m_App = app;
		// Any stored value above 0 enables AD mapping; the default of 0 leaves it off.
		m_bADAuthenticationRequired=RxSettings.getGN(RxSettings.KEY_GN_AD_AUTH_ENABLED, 0)>0;
		create_GUI(frameParent);
		setLocationRelativeTo(frameParent);
		m_strADNames=new LinkedList<String>();
		if (cgroup == null)
		{
			// The hidden list is static, so entries left by an earlier dialog must be dropped
			// before a new group is built.
			m_SelectedHiddenItems.clear();
			m_bUpdateADGroup=false;
			if (m_browseButton!=null)
			{
				m_browseButton.setEnabled(false);
				m_adGroupText.setEnabled(false);
			}
		}
		else
		{
			// Editing mode enables the AD controls that create_GUI left disabled.
			m_bUpdateADGroup=true;
			if(m_browseButton!=null)
			{
				m_browseButton.setEnabled(true);
				m_adGroupText.setEnabled(true);
			}
			m_CGroup = cgroup;
			setGroupFields();
			GroupAttrib selAttrib=new GroupAttrib();
			selAttrib.setGroupID(m_CGroup.getGroup().getGroupID());
			// Stored chunks are concatenated without separators, which reverses the 258-character
			// split done by updateGroupAttribute. Each chunk also becomes one m_strADNames entry
			// until checkADGroupList rebuilds the list from the text.
			String fieldADNames="";
			try
			{
				m_GroupAttribs=m_ResourceProxy.getGroupAttrib(selAttrib);
				for (GroupAttrib grAttr : m_GroupAttribs)
				{
					m_strADNames.add(grAttr.getStringValue());
					fieldADNames+=grAttr.getStringValue();
					m_adGroupText.setText(fieldADNames);
				}
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.info(e.toString());
				RxLogWriter.LOG.catching(e);
				// On failure the AD controls are disabled so the AD data that was not loaded is
				// left as stored.
				m_browseButton.setEnabled(false);
				m_adGroupText.setEnabled(false);
			}
			// If the application provides a clinic panel, it is handed the stored group.
			m_groupPanelClinic=m_App.getGroupAdminPanel("Clinic");
			if(m_groupPanelClinic!=null)
			{
				m_groupPanelClinic.setGroup(cgroup.getGroup());
			}
		}
		pack();
	}

	public CGroup getCGroup()
	{
		return m_CGroup;
	}

	/**
	 * Lays out the group fields, the optional AD panel, and a tab pane holding permissions,
	 * toolbars and, if present, the clinic panel; always returns true.
	 */
	private boolean create_GUI(Frame frameParent)
	{
		createFields();
		JPanel panelGroup = PanelFactory.createInputPanel(m_LabelStrings, m_Fields, null);

		// Accepts up to 10000 characters, the same limit ADNameSelected applies when joining
		// names.
		m_adGroupText=new RxTextField(50);
		m_adGroupText.setMaxLength(10000);
		JPanel panelADGroup = PanelFactory.createInputPanel(new String(AdmText.L_AD_GROUP), m_adGroupText);
		JPanel panelADBrowse=PanelFactory.createEmptyPanel(1);
		Action action=null;
		action = new AbstractAction(AdmText.L_BROWSE_AD_GROUPS)
		{
			private static final long serialVersionUID=1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				onBrowseADGroups();
			}
		};
		m_browseButton=new JButton(action);
		// On the constructor's call m_bUpdateADGroup is still false, so this branch disables the
		// controls; the constructor re-enables them for an existing group.
		if (!m_bUpdateADGroup)
		{
			m_browseButton.setEnabled(false);
			m_adGroupText.setEnabled(false);
		}
		else
		{
			m_browseButton.setEnabled(true);
			m_adGroupText.setEnabled(true);
		}
		panelADBrowse.add(panelADGroup);
		panelADBrowse.add(m_browseButton);
		panelADBrowse.setBorder(BorderFactory.createTitledBorder(AdmText.L_AD_MAP));

		// The license check decides whether dental-record permissions are offered; when it fails,
		// they are filtered out of the available side.
		boolean drLicensed = m_App.isFeatureLicensed(109, true);
		PermissionItem[] m_Left = m_PermissionItems.stream().filter(i -> i.isDentalRecordItem() ? drLicensed : true).toArray(PermissionItem[]::new); 
		// The current side starts with only the title rows; setGroupFields then adds the selected
		// permission items.
		PermissionItem[] m_Right = m_PermissionItems.stream().filter(i -> i.type == PermissionItem.Type.TITLE).toArray(PermissionItem[]::new); 
		// Collectors.toMap throws IllegalStateException on a duplicate key, so every permission
		// title in the catalogue must be distinct.
		Map<String, String> help = m_PermissionItems.stream().filter(i -> i.type == PermissionItem.Type.PERMISSION).collect(
				Collectors.toMap(pi -> pi.titleStr, pi -> pi.helpStr));
		m_PermBuilder = new ListBuilder(m_Left, m_Right, help, ResResource.L_AVAILABLE, ResResource.L_CURRENT);
		JPanel panelPermissions = m_PermBuilder;
		panelPermissions.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Also creates m_ToolbarBuilders and m_ToolbarPermissions, which setGroupFields and
		// getPermissionsFromUI need.
		JPanel panelToolBars = createToolbarConfigPanel(); 

		panelGroup.setBorder(BorderFactory.createTitledBorder(AdmText.L_GROUP));

		JPanel contentPane = (JPanel)getContentPane();

		LayoutTools.makeSameSize(new JComponent[] { panelGroup, panelADBrowse, panelPermissions, panelToolBars }, (short) 1);

		JTabbedPane tabs=new JTabbedPane();
		tabs.setAlignmentX(Component.LEFT_ALIGNMENT);
		tabs.addTab(AdmText.L_PERMISSIONS, panelPermissions);
		tabs.addTab(ResBase.L_TOOLBAR_TOOLBARS, panelToolBars);
		m_groupPanelClinic=m_App.getGroupAdminPanel("Clinic");
		if(m_groupPanelClinic!=null)
		{
			m_groupPanelClinic.createUI();
			tabs.add(ResResource.L_CLINIC,m_groupPanelClinic);
		}

		contentPane.add(panelGroup);
		// The AD mapping panel is only placed in the dialog when AD authentication is enabled in
		// settings.
		if(m_bADAuthenticationRequired)
		{
			contentPane.add(panelADBrowse);
		}
		contentPane.add(PanelFactory.createFillerY());
		contentPane.add(tabs);
		contentPane.add(PanelFactory.createFillerY());
		addOkCancelPanel();

		pack();

		// Index 6 is the group name field.
		m_Fields[6].requestFocusInWindow();
		return true;
	}

	/**
	 * Creates only slots 6 and 7 of the 11: group name and description, each capped at 100
	 * characters. Every other method in the dialog uses just these two indices.
	 */
	private void createFields()
	{
		final int n = 11;
		m_LabelStrings = new String[n];
		m_Fields = new RxTextField[n];

		m_LabelStrings[6]	= ResourceLabels.L_GroupName;
		m_LabelStrings[7]	= ResourceLabels.L_Description;

		m_Fields[6] = new RxTextField(50);
		((RxTextField)m_Fields[6]).setMaxLength(100);

		m_Fields[7] = new RxTextField(50);
		((RxTextField)m_Fields[7]).setMaxLength(100);
	}

	/**
	 * Copies the stored group into the UI: the name (made read-only, so the dialog cannot rename a
	 * group), the description, the selected permissions and the selected toolbar buttons.
	 */
	private final void setGroupFields()
	{
		Group group = m_CGroup.getGroup();
		((JTextField)m_Fields[6]).setText(group.getGroupName());
		((JTextField)m_Fields[6]).setEditable(false);
		((JTextField)m_Fields[7]).setText(group.getDescription());

		boolean drLicensed = m_App.isFeatureLicensed(109, true);
		// Only status 1 counts as selected. Dental-record permissions hidden by the license go to
		// m_SelectedHiddenItems instead of the builder, so saving does not drop them.
		m_SelectedHiddenItems.clear();
		for (PermissionItem pi : m_PermissionItems)
		{
			if (pi.type != PermissionItem.Type.PERMISSION)
				continue;
			GroupPermission perm = m_CGroup.getPermission(pi.permissionCode);
			if (perm != null && perm.getStatus() == 1)
				if (pi.isDentalRecordItem() && !drLicensed)
					m_SelectedHiddenItems.add(pi);
				else	
					m_PermBuilder.addItem(pi);
		}

		// Toolbar permissions: upper 16 bits identify the toolbar, lower 16 bits flag the hidden buttons
		LinkedList<GroupPermission> permissions = m_CGroup.getPermissions();
		// Worked example: a stored code 0x00030005 has bits 0 and 2 set, giving 0x00030001 and
		// 0x00030004. Codes not above 65536, including every code in the static catalogue, are
		// skipped here.
		LinkedList<Integer> hidden = new LinkedList<>();
		for( GroupPermission perm : permissions)
		{
			if (perm.getStatus() == 1)
			{
				int code = perm.getPermissionCode();
				if (code > 65536)
				{
					RxLogWriter.LOG.debug("PERM:"+Integer.toHexString(perm.getPermissionCode()));
					for (int i = 0; i < 16; ++i)
					{
						if ((code & (1 << i)) != 0)
						{
							int toadd = code & 0xFFFF0000;
							toadd |= 1 << i;
							hidden.add(toadd);
							RxLogWriter.LOG.debug("TOADD1:"+Integer.toHexString(toadd));
						}
					}
				}
			}
		}
		// Debug trace of every known button code.
		for(Integer i : m_ToolbarPermissions.values())
		{
			RxLogWriter.LOG.debug("TPERM:"+Integer.toHexString(i));
		}
		// A button label moves to the selected side only when its code equals one of the
		// single-bit values in hidden. Labels are collected before any addItem call, so the walk
		// over m_DataL finishes first.
		for(ListBuilder lb : m_ToolbarBuilders)
		{
			LinkedList<Object> toadd = new LinkedList<>();
			for(Object o : lb.m_DataL)
			{
				Integer lperm = m_ToolbarPermissions.get(o);  
				if (lperm != null && hidden.contains(lperm))
				{
					toadd.add(o);
					RxLogWriter.LOG.debug("TOADD2:"+Integer.toHexString(lperm));
				}	
			}
			for(Object o : toadd)
			{
				lb.addItem(o);
			}
		}
	}

	/**
	 * Returns a panel with the toolbar name list at index 0 and, at index 1, the builder for the
	 * selected toolbar; selecting a name swaps that second component.
	 */
	@SuppressWarnings("rawtypes")
	private JPanel createToolbarConfigPanel()
	{
		JPanel panel = PanelFactory.createEmptyPanel(1);
		JPanel toolbars = PanelFactory.createEmptyPanel(0);
		String names[] = RomexisToolBar.m_ToolBarNames.values().toArray(new String[0]);
		JList<String> list = new JList<>(names);
		JScrollPane spane = new JScrollPane(list);
		toolbars.add(spane);
		toolbars.setBorder(BorderFactory.createTitledBorder(ResResource.L_TOOLBAR_EDIT));
		toolbars.setPreferredSize(new Dimension(100,100));
		m_ToolbarBuilders = new ArrayList<ListBuilder>();
		m_ToolbarPermissions = new Hashtable<JLabel,Integer>();
		ListBuilder[] builders = new ListBuilder[names.length];
		for(int k = 0; k < names.length; ++k)
		{
			// Pairs the k-th key with the k-th name, which relies on the map's keySet and values
			// iterating in the same order.
			Integer i = (Integer)RomexisToolBar.m_ToolBarNames.keySet().toArray()[k];
			LinkedList<ToolBarInfo> tbs = RomexisToolBar.m_ToolbarInfos.getToolbarInfos(i, -1);
			// A toolbar with no infos gets no builder, so builders[k] stays null, which the
			// selection listener ignores.
			if (!tbs.isEmpty())
			{
				ArrayList<JLabel> left = new ArrayList<>();
				ArrayList<JLabel> right = new ArrayList<>();
				Set<Integer> added = new HashSet<>();
				HashMap<String, String> help = new HashMap<>();
				for(ToolBarInfo tb : tbs)
				{
					Integer id = new Integer(tb.subID);
					// Infos sharing a subID are listed once; the first one wins.
					if (!added.add(id))
						continue;
					String lt = "<html><b>" + tb.title;
					JLabel t = new JLabel(lt);
					// The title label goes into both sides while button labels go only to the
					// left, so the right side starts with titles only.
					left.add(t);
					right.add(t);
					int count = 0;
					for(AbstractButton but : tb.buttons)
					{
						String btitle = (String)but.getClientProperty("Romexis.ButtonTitle");
						if (btitle == null)
							btitle = but.getToolTipText();
						// count is the button's position within this toolbar info, starting at 0.
						int perm = RomexisToolBar.encodeToolBarButton(tb.mainID, tb.subID, count); 
						Icon icon = null;
						// An icon failure is logged, and the label is built without an icon.
						try
						{
							icon = RomexisToolBar.getScaledIcon(but);
						}
						catch(Exception ex)
						{
							RxLogWriter.LOG.error(ex);
						}
						JLabel bl = new JLabel(btitle, icon,SwingConstants.LEFT);
						left.add(bl);
						// Help is keyed by button title, so two buttons with the same title keep
						// the tooltip of the later one.
						help.put(btitle, but.getToolTipText());
						m_ToolbarPermissions.put(bl, perm);
						++count;
					}
				}
				JLabel[] m_Left = new JLabel[left.size()];
				for (int j = 0; j < left.size(); ++j)
					m_Left[j] = left.get(j);
				JLabel[] m_Right = new JLabel[right.size()];
				for (int j = 0; j < right.size(); ++j)
					m_Right[j] = right.get(j);
				ListBuilder l = new ListBuilder(m_Left, m_Right, help, ResResource.L_TOOLBAR_VISIBLE, ResResource.L_TOOLBAR_HIDDEN, 300);
				l.setAlignmentX(Component.LEFT_ALIGNMENT);
				m_ToolbarBuilders.add(l);
				builders[k] = l;
			}	
		}
		list.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent lse)
			{
				int sel = list.getSelectedIndex();
				// A negative index means nothing is selected.
				if (sel < 0 || builders[sel] == null)
					return;
				ListBuilder l = builders[sel];
				// Index 0 holds the toolbar list, so anything at index 1 is the previously shown
				// builder.
				if (panel.getComponentCount() > 1)
				{	
					panel.remove(1);
				}
				panel.add(l);
				// Once the panel sits in the tab pane, the toolbar tab at index 1 is removed,
				// re-inserted and selected so the pane shows the new content. During construction
				// there is no parent yet, so this is skipped.
				if (panel.getParent() != null)
				{
					JTabbedPane par = (JTabbedPane)panel.getParent();
					par.removeTabAt(1);
					par.insertTab(ResBase.L_TOOLBAR_TOOLBARS, null, panel, null, 1);
					par.setSelectedIndex(1);
				}
			}
		});
		panel.add(toolbars);
		// Runs after toolbars is added, so the listener places the first toolbar's builder at
		// index 1.
		list.setSelectedIndex(0);
		return panel;
	}
	
	/**
	 * Builds a Group with only name and description set. An empty description is stored as null,
	 * and the name is taken as typed.
	 */
	private final Group getGroupFromUI()
	{
		Group group = new Group();

		group.setGroupName(((JTextField)m_Fields[6]).getText());

		String desc = ((JTextField)m_Fields[7]).getText();
		if(desc != null && desc.length() == 0) desc = null;
		group.setDescription(desc);

		return group;
	}

	/**
	 * Only a zero-length name fails; whitespace is not trimmed, so a name of spaces passes. On
	 * failure the name field gets focus and an error dialog names the missing label.
	 */
	private boolean isInputOk(Group group)
	{
		String strMissingField = null;

		if(group.getGroupName().length() == 0)
		{
			m_Fields[6].requestFocusInWindow();
			strMissingField = m_LabelStrings[6];
		}

		if(strMissingField != null)
		{
			String strCaption = RxText.E_REQ_FIELD_MISSING;
			String strMsg = strCaption + "\n" + strMissingField;
			JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Returns one GroupPermission per selected catalogue permission, followed by the packed
	 * toolbar codes.
	 */
	List<GroupPermission> getPermissionsFromUI()
	{
		ArrayList<GroupPermission> list = new ArrayList<>();
		for(Object t : m_PermBuilder.m_DataR)
		{
			if (((PermissionItem)t).type == PermissionItem.Type.TITLE)
				continue;
			GroupPermission perm = new GroupPermission();
			perm.setPermissionCode(((PermissionItem)t).permissionCode);
			list.add(perm);
		}
		// Consecutive selected buttons sharing the upper 16 bits are OR-ed into one code. Example:
		// 0x00030001, 0x00030004, 0x00040002 give 0x00030005, added when the upper half changes,
		// then 0x00040002, added after the loop. A return to an earlier upper half starts a
		// separate permission.
		for(ListBuilder tbs : m_ToolbarBuilders)
		{
			GroupPermission gperm = new GroupPermission();
			int curperm = -1;
			for(Object t : tbs.m_DataR)
			{
				if (t instanceof JLabel)
				{
					JLabel l = (JLabel)t;
					String tx = l.getText();
					// Title labels begin with the HTML prefix and are not in m_ToolbarPermissions,
					// so they are skipped.
					if (tx.toLowerCase().startsWith("<html"))
						continue;
					int perm = m_ToolbarPermissions.get(l);
					if (curperm == -1)
					{
						curperm = perm;
					}
					else
					{	
						int ctbi = curperm & 0xFFFF0000;
						int tbi = perm & 0xFFFF0000;
						if (ctbi == tbi)
						{
							curperm |= perm & 0x0000FFFF;	
						}
						else
						{
							list.add(gperm);
							RxLogWriter.LOG.debug("GroupAdmDlg:getPermissionsFromUI:adding toolbar permission:"+Integer.toHexString(gperm.getPermissionCode()));
							gperm = new GroupPermission();
							curperm = perm;
						}	
					}
					// The running accumulation is written at every step, so gperm always holds the
					// latest merged code.
					gperm.setPermissionCode(curperm);
				}
			}
			// A builder with no selected buttons never sets a code; only a nonzero code is added.
			if (gperm.getPermissionCode() != 0)
			{
				list.add(gperm);
				RxLogWriter.LOG.debug("GroupAdmDlg:getPermissionsFromUI:adding toolbar permission:"+Integer.toHexString(gperm.getPermissionCode()));
			}	
		}	
		return list;
	}

	/**
	 * Adds the license-hidden selections back, so the saved set keeps them.
	 */
	LinkedList<GroupPermission> getPermissions()
	{
		LinkedList<GroupPermission> permissions = new LinkedList<GroupPermission>();
		permissions.addAll(getPermissionsFromUI());
		for(PermissionItem pi : m_SelectedHiddenItems)
		{
			GroupPermission perm = new GroupPermission();
			perm.setPermissionCode(pi.permissionCode);
			permissions.add(perm);
		}
		return permissions;
	}

	/**
	 * For each old permission whose code the new group lacks, appends a copy with status 3 to the
	 * new group, so the proxy receives those entries too. This must run after permissionsAreEqual,
	 * because the appended copies change the list size it compares.
	 */
	private void markRemovedPermissions(CGroup cgroup_old, CGroup cgroup_new)
	{
		LinkedList<GroupPermission> permissions_old = cgroup_old.getPermissions();
		LinkedList<GroupPermission> permissions_new = cgroup_new.getPermissions();

		if(permissions_old != null)
		{
			for(GroupPermission perm_old : permissions_old)
			{
				GroupPermission perm_new = cgroup_new.getPermission(perm_old.getPermissionCode());

				if(perm_new == null)
				{
					perm_new = new GroupPermission(perm_old);
					perm_new.setStatus(3);
					permissions_new.add(perm_new);
				}
			}
		}
	}

	/**
	 * Equal means the same size and, for each old code, a new permission with the same status. As
	 * a side effect, each matching new permission is marked clean even when the result is false,
	 * and every new permission is marked clean when it is true. Two null lists return true without
	 * marking.
	 */
	private boolean permissionsAreEqual(CGroup cgroup_old, CGroup cgroup_new)
	{
		boolean equal = true;

		LinkedList<GroupPermission> permissions_old = cgroup_old.getPermissions();
		LinkedList<GroupPermission> permissions_new = cgroup_new.getPermissions();

		final int size1 = (permissions_old != null) ? permissions_old.size() : 0;
		final int size2 = (permissions_new != null) ? permissions_new.size() : 0;

		if(size1 != size2)
		{
			equal = false;
		}

		if(permissions_old != null)
		{
			for(GroupPermission perm_old : permissions_old)
			{
				GroupPermission perm_new = cgroup_new.getPermission(perm_old.getPermissionCode());

				if(perm_new == null || perm_old.getStatus() != perm_new.getStatus())
				{
					equal = false;
				}
				else
				{
					if(perm_new != null)
					{
						perm_new.setClean();
					}
				}
			}
		}
		else if(permissions_new == null)
		{
			return true;
		}
		else
		{
			equal = false;
		}

		if(equal == true)
		{
			for(GroupPermission perm : permissions_new)
			{
				perm.setClean();
			}
		}

		return equal;
	}

	/**
	 * Queries by name only; onOK treats any non-empty result as a name already taken.
	 */
	private LinkedList<Group> findGroup(Group group) throws Exception
	{
		Group qgroup = new Group();
		qgroup.setGroupName(group.getGroupName());
		return m_ResourceProxy.selectGroup(qgroup);
	}

	// The AD group names are stored in chunks of at most 258 characters, in up to five attributes
	private boolean updateGroupAttribute() throws Exception
	{
		// The old text is the concatenation of all loaded chunks; the new text comes from the
		// field.
		GroupAttrib oldAttrib=null;
		GroupAttrib newAttrib=new GroupAttrib();
		String strADNamesOld="";
		int nIndOldAttr=0;
		if(!m_GroupAttribs.isEmpty())
		{
			oldAttrib=m_GroupAttribs.getFirst();
			newAttrib.setAttribID(oldAttrib.getAttribID());
			for(GroupAttrib attr: m_GroupAttribs)
			{
				strADNamesOld+=attr.getStringValue();
			}
		}

		String strADNames=m_adGroupText.getText();
		// Nothing is saved when both texts are empty, or when the old text is non-empty and
		// matches ignoring case. Clearing a previously filled field falls through and writes an
		// empty chunk.
		if(strADNames.isEmpty() && strADNamesOld.isEmpty())
		{
			return true;
		}
		if(!strADNamesOld.isEmpty() && strADNames.compareToIgnoreCase(strADNamesOld)==0)
		{
			return true;
		}
		int nGroupID=m_CGroup.getGroup().getGroupID();

		int nChars=strADNames.length();
		int nType=1;
		// Example with 600 characters: chunks [0,258), [258,516) and [516,600) get attribute types
		// 1, 2 and 3, paired with the old chunks at indices 0, 1 and 2 when those exist.
		// Afterwards n is 4, so the cleanup loop starts at old index 3.
		if (nChars>258)
		{
			int beg=0;
			int len=nChars;
			String s=null;
			int n=1;
			oldAttrib=null;
			do
			{
				// Text longer than 5 × 258 = 1290 characters stops here after five chunks, so the
				// rest is not written and the cleanup loop is skipped.
				if(n>5)
					return true;
				int end=Math.min(beg+258, len);
				s=strADNames.substring(beg, end);
				newAttrib.setGroupID(nGroupID);
				newAttrib.setAttribType(n++);
				newAttrib.setStringValue(s);
				oldAttrib=null;
				if(!m_GroupAttribs.isEmpty())
				{
					try
					{
						// An out-of-range index throws and is swallowed, leaving oldAttrib null,
						// so the proxy gets a chunk with no old counterpart.
						oldAttrib=m_GroupAttribs.get(nIndOldAttr++);
					}
					catch(Exception x)
					{}
				}
				if(oldAttrib!=null)
				{
					newAttrib.setAttribID(oldAttrib.getAttribID());
				}
				m_ResourceProxy.updateGroupAttrib(oldAttrib, newAttrib);
				beg=end;
			}while(beg<len);
			// Old chunks beyond those just written are passed with status 3; the first
			// out-of-range index sets i to 5 to end the loop.
			for(int i=n-1;i<=5;i++)
			{
				oldAttrib=null;
				try
				{
					oldAttrib=m_GroupAttribs.get(i);
				}
				catch(Exception x)
				{
					i=5;
				}
				if(oldAttrib!=null)
				{
					oldAttrib.setStatus(3);
					m_ResourceProxy.updateGroupAttrib(oldAttrib, newAttrib);
				}
			}
		}
		else
		{
			// Short text goes into a single type-1 attribute that replaces the first old chunk;
			// old chunks at indices 1 to 5 are then passed with status 3.
			oldAttrib=null;
			if(!m_GroupAttribs.isEmpty())
			{
				oldAttrib=m_GroupAttribs.getFirst();
			}
			newAttrib.setGroupID(nGroupID);
			newAttrib.setAttribType(nType);
			newAttrib.setStringValue(strADNames);
			m_ResourceProxy.updateGroupAttrib(oldAttrib, newAttrib);
			for(int i=1;i<=5;i++)
			{
				oldAttrib=null;
				if(!m_GroupAttribs.isEmpty())
				{
					try
					{
						oldAttrib=m_GroupAttribs.get(i);
					}
					catch(Exception x)
					{
						i=5;
					}	
				}
				if(oldAttrib!=null)
				{
					oldAttrib.setStatus(3);
					m_ResourceProxy.updateGroupAttrib(oldAttrib, newAttrib);
				}
			}
		}
		return true;
	}

	/**
	 * Saves only when the name, description or permissions differ. When the name or description
	 * differs, the short-circuit skips permissionsAreEqual, so no permission is marked clean.
	 * Returns true on both paths.
	 */
	private boolean updateGroup(CGroup cgroup) throws Exception
	{
		Group group_old = m_CGroup.getGroup();
		Group group_new = cgroup.getGroup();

		boolean isDirty=false;
		if(StrTools.safeEquals(group_old.getGroupName(), group_new.getGroupName()) == false ||
				StrTools.safeEquals(group_old.getDescription(), group_new.getDescription()) == false)
		{
			isDirty = true;
		}

		if(isDirty || permissionsAreEqual(m_CGroup, cgroup) == false)
		{
			markRemovedPermissions(m_CGroup, cgroup);

			// The new group takes the stored ID, and its updated date and time are zeroed before
			// the proxy call; the proxy's result is merged into m_CGroup.
			group_new.setGroupID(group_old.getGroupID());
			group_new.setUpdatedDate(0);
			group_new.setUpdatedTime(0);

			cgroup = m_ResourceProxy.updateGroup(m_CGroup, cgroup);
			m_CGroup.updateContents(cgroup);
			return true;
		}

		return true;
	}

	/**
	 * Opens ADGroupDlg with this dialog as both owner and IAddADGroup callback; the chosen name
	 * arrives in ADNameSelected.
	 */
	protected boolean onBrowseADGroups()
	{
		m_ADGroupDlg=new ADGroupDlg(this,this);
		m_ADGroupDlg.setVisible(true);
		return true;
	}

	@Override
	protected int getHelpCode()
	{
		return 911;
	}

	/**
	 * Steps in order: validate the name, let the clinic panel read the group, collect permissions,
	 * confirm an empty set, then insert or update. Any exception from the proxy shows a database
	 * error and keeps the dialog open.
	 */
	@Override
	protected void onOK()
	{
		Group group = getGroupFromUI();
		if(!isInputOk(group))
		{
			return;
		}
		m_groupPanelClinic = m_App.getGroupAdminPanel("Clinic");
		if(m_groupPanelClinic!=null)
		{
			m_groupPanelClinic.onOK(group);
		}
		// Confirm no permissions
		LinkedList<GroupPermission> permissions = getPermissions();
		// Only an explicit Cancel aborts; closing the confirmation returns CLOSED_OPTION, and the
		// save continues.
		if (permissions.isEmpty() 
			&& JOptionPane.showConfirmDialog(this, AdmText.Q_GROUP_NO_PERMISSIONS, getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.CANCEL_OPTION)
		{
			return;
		}	

		CGroup cgroup = new CGroup(group, permissions);

		try
		{
			// Add mode rejects a name that already exists before inserting, and the inserted group
			// becomes m_CGroup.
			if(m_CGroup == null)
			{
				LinkedList<Group> list = findGroup(cgroup.getGroup());
				if(list != null && list.size() > 0)
				{
					JOptionPane.showMessageDialog(this, AdmText.M_GROUP_EXISTS, getTitle(),  JOptionPane.OK_CANCEL_OPTION);
					return;
				}
				m_CGroup = m_ResourceProxy.insertGroup(cgroup);
			}
			else
			{			
				// A failed AD attribute save is only logged, so the group update still runs.
				try
				{
					updateGroupAttribute();
				}
				catch(Exception ex)
				{
					RxLogWriter.LOG.debug("ERROR: Could not save attribute for the group");
				}
				if (!updateGroup(cgroup))
				{
					return;
				}	
			}
		}
		catch(Exception ex)
		{
			RxLogWriter.LOG.error(ex);
			JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return;
		}

		dispose();
	}

	/**
	 * Closes without saving; m_CGroup keeps its value.
	 */
	@Override
	protected final void onCancel()
	{
		dispose();
	}
	/**
	 * Callback from ADGroupDlg. It first resyncs m_strADNames from the text, so the list follows
	 * hand edits that change the name count. It then drops the first three characters of the
	 * chosen name and appends it unless it is already present, ignoring case.
	 */
	@Override
	public void ADNameSelected()
	{
		if(m_ADGroupDlg!=null)
		{
			checkADGroupList();
			String name=m_ADGroupDlg.getSelectedADName();
			RxLogWriter.LOG.debug("(GroupAdmDlg) Selected name= "+name);
			name=name.substring(3);

			int nSizeNow=m_strADNames.size();
			for(int i=0;i<nSizeNow;i++)
			{
				if(name.compareToIgnoreCase(m_strADNames.get(i))==0)
				{
					return;
				}
			}
			m_strADNames.add(name);
			int nSize=m_strADNames.size();
			// Rebuilds the field as a comma-joined list; for example, [A, BB] gives A,BB. The
			// running length counts names but not commas. Passing 10000 shows a warning and leaves
			// the field as it was, though the new name stays in m_strADNames.
			final int nCharsMax=10000;
			int nCharsShow=0;
			if(nSize>0)
			{
				String showName=m_strADNames.get(0);
				nCharsShow=showName.length();

				for(int i=1;i<nSize;i++)
				{
					nCharsShow+=m_strADNames.get(i).length();
					if(nCharsShow>nCharsMax)
					{
						JOptionPane.showMessageDialog(this, "Too long AD group string", "Warning! Can not show all AD groups",JOptionPane.ERROR_MESSAGE);
						return;
					}
					showName+=","+m_strADNames.get(i);
				}
				m_adGroupText.setText(showName);
			}
		}
	}
   /**
    * An empty field clears the list. Otherwise the text is split on commas with any surrounding
    * whitespace, so "a , b" gives [a, b]. The list is replaced only when the count differs, so an
    * edit that keeps the same number of names leaves the old entries.
    */
   private void checkADGroupList()
    {
        String name = m_adGroupText.getText();
        if (name.length() < 1)
        {
            if (m_strADNames != null)
            {
                m_strADNames.clear();
            }
            return;
        }
        String ops[] = name.split("\\s*,\\s*");
        int opSize = ops.length;
        if (opSize != m_strADNames.size())
        {
            m_strADNames.clear();
            for (int i = 0; i < opSize; ++i)
            {
                m_strADNames.add(ops[i]);
            }
        }
    }
}
