/*
 * Builds a Swing panel for finding, listing and acting on patient records: a search row with an
 * ID/name mode combo, a text field and buttons sits above a table whose scroll pane overlays a
 * faded image with striped bands. Each button, or Enter in the field, routes to an on* handler.
 * onFind turns the text into a Person query, gets CPatient records from the resource proxy, may
 * filter them by regex, attaches providers from the cached user list and feeds the table.
 * m_PatientList holds the rows shown, so the selection helpers read it by table row index.
 * onRefresh and assigned-only searches dereference m_CUser, so setUser is expected before them.
 */
package vallanix.patient;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.admin.ResAdmin;
import belsatec.res.app.ResApp;
import belsatec.tools.DbTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CAssignment;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Assignment;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public final class PatientSelectionPanel
	extends RxPanel
{	private static final Color LIGHT_BLUE = new Color(242,242,255);
	private static final Color LIGHT_GRAY = new Color(245,245,245);

	// GUI members
	private RxTextField  m_NameOrIDField;
	/**
	 * Chooses between ID search (index 0) and name search (index 1). selectionTypeChanged saves
	 * the choice for this workstation.
	 */
	private JComboBox 	 m_SelectionCombo;
	/**
	 * Covers years from 1900 through the current year, as built in create_GUI.
	 */
	private DateComboBox m_DateOfBirthCombo;

	/**
	 * Created in createButtons. setUser shows or hides most of these by user permission, and the
	 * Enter action on the search field reads m_ButtonFind's visibility.
	 */
	private JButton      m_ButtonFind;
	private JButton      m_ButtonFindAssigned;
	private JButton      m_ButtonAddTemplate;
	private JButton      m_ButtonAddVirtual;
	private JButton      m_ButtonSelect;
	private JButton      m_ButtonAddPatient;
	private JButton      m_ButtonAssign;
	private JButton      m_ButtonAssignments;
	private JButton      m_ButtonInactivate;
	private JButton      m_ButtonDelete;

	/**
	 * Positions of the ID and name entries in the search-mode combo, in the order of labelStrings.
	 */
	private static final int IDX_ID   = 0;
	private static final int IDX_NAME = 1;

	/**
	 * Patients currently shown, in the same order as the table rows. Selection helpers index it
	 * with table row numbers, and null means there is no search result.
	 */
	protected AbstractList<CPatient> m_PatientList;
	/**
	 * Cached user list used to map provider IDs to users. Null means not loaded; getUsers then
	 * fills it from the server on demand.
	 */
	private LinkedList<CUser> m_CUsers;
	/**
	 * User the panel acts for, set by setUser and reloaded by onRefresh.
	 */
	private CUser m_CUser;
	private JPanel m_TablePanel;
	protected RxTable m_PatientTable;
	private IFiles m_FilesService;
	private IResourceProxy m_ResourceProxy;
	private IRxApplication m_App;
	/**
	 * Scroll panes registered through setPatientListScroll, each held at most once.
	 */
	private LinkedList<PatientListScrollPane> m_PatientListScrolls = new LinkedList<>();
	private IImagingProxy m_ImagingProxy;
	/**
	 * Shared by all instances. onSelect creates a monitor only while this is null, so it never
	 * replaces one that is already set.
	 */
	public static volatile ProgressMonitor m_ProgressMonitor = null;

	/**
	 * Keeps the services and builds the whole component tree at once, so every GUI field is
	 * non-null once construction ends.
	 */
	public PatientSelectionPanel(IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy, IFiles filesService)
	{
		super(BoxLayout.Y_AXIS, null);

		setAlignmentX(LEFT_ALIGNMENT);

		m_App = app;
		m_ResourceProxy = resourceProxy;
		m_FilesService = filesService;
		m_ImagingProxy = imagingProxy;

		create_GUI();

		revalidate();
	}

	/**
	 * Adds the pane unless it is already registered; a duplicate is only logged.
	 */
	public void setPatientListScroll(PatientListScrollPane pane)
	{	if (!m_PatientListScrolls.contains(pane))
			m_PatientListScrolls.add(pane);
		else
			RxLogWriter.LOG.debug("PatientSelectionPanel:setPatientListScroll:already contains:"+pane);
	}
	
	/**
	 * Focuses the panel and then the search field, so typing goes straight into the query.
	 */
	public void setInitialFocus()
	{	requestFocusInWindow();
		m_NameOrIDField.requestFocusInWindow();
	}

	public CUser getUser()
	{	return m_CUser;
	}

	/**
	 * Applies the new user's permissions to button visibility, and a null user hides every
	 * permission-gated button. The template and virtual buttons also need application feature 109
	 * licensed; otherwise they stay hidden whatever the permissions.
	 */
	public void setUser(CUser cuser)
	{
		m_CUser = cuser;
		m_ButtonFind.setVisible(m_CUser != null ? m_CUser.hasPermission(54) : false);
		m_ButtonAddPatient.setVisible(m_CUser != null ? m_CUser.hasPermission(57) : false);
		m_ButtonAssign.setVisible(m_CUser != null ? m_CUser.hasPermission(50) : false);
		m_ButtonAssignments.setVisible(m_CUser != null ? m_CUser.hasPermission(50) : false);
		if(!m_App.isFeatureLicensed(109))
		{
			m_ButtonAddTemplate.setVisible(false);
			m_ButtonAddVirtual.setVisible(false);
		} else {
			m_ButtonAddTemplate.setVisible(m_CUser != null ? m_CUser.hasPermission(51) : false);
			m_ButtonAddVirtual.setVisible(m_CUser != null ? m_CUser.hasPermission(57) : false);
		}
		m_ButtonInactivate.setVisible(m_CUser != null ? m_CUser.hasPermission(58) : false);
		m_ButtonDelete.setVisible(m_CUser != null ? m_CUser.hasPermission(58) : false);

		// Old results belong to the previous user, so the list and the table are cleared together
		// to keep row indexes aligned.
		m_PatientList = null;
		m_PatientTable.setTableData(null);
		repaint();
	}

	/**
	 * Showing the panel drops the cached user list, so the next lookup fetches a current one from
	 * the server.
	 */
	@Override
	public void setVisible(boolean b)
	{	if (b)
			m_CUsers = null;

		super.setVisible(b);
	}

	/**
	 * Border that paints an image centred in the component area without reserving space. For a
	 * 400-pixel-wide area and a 100-pixel image, x0 is x + 150. An image wider than the area gets
	 * a negative offset and is clipped on both sides.
	 */
	public class CentredBackgroundBorder implements Border
	{
		private final BufferedImage image;


		public CentredBackgroundBorder(BufferedImage image)
		{
			this.image = image;
		}


		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			int x0 = x + (width - image.getWidth()) / 2;
			int y0 = y + (height - image.getHeight()) / 2;
			g.drawImage(image, x0, y0, null);
		}


		/**
		 * Zero insets let the image lie under the content instead of pushing the content inward.
		 */
		@Override
		public Insets getBorderInsets(Component c)
		{
			return new Insets(0, 0, 0, 0);
		}


		@Override
		public boolean isBorderOpaque()
		{
			return true;
		}
	}


	/**
	 * Builds the search row and then the patient table, adding them top to bottom to this Y-axis
	 * panel. The search row is rebuilt with two button rows when its preferred width would not fit
	 * the screen.
	 */
	private void create_GUI()
	{
		String[] labelStrings =
		{
			ResResource.L_FIND_BY + " " + ResourceLabels.L_PersonID,
			ResResource.L_FIND_BY + " " + ResResource.L_NAME,
		};

		//Create panel for patient search.
		m_NameOrIDField = new RxTextField(32);
		m_NameOrIDField.setMaxLength(64);
		m_NameOrIDField.setAlignmentX(LEFT_ALIGNMENT);
		m_NameOrIDField.setAlignmentY(TOP_ALIGNMENT);
		// Enter in the search field runs an unrestricted find while the Find button is visible,
		// and an assigned-only find once setUser has hidden it.
		Action actionFind = new AbstractAction()
		{	public void actionPerformed(ActionEvent e)
			{
				boolean assignedOnly = false;
				if (m_ButtonFind.isVisible())
					assignedOnly = false;
				else
					assignedOnly = true;

				onFind(assignedOnly);
			}
		};
		m_NameOrIDField.addActionListener(actionFind);

		RxTextField[] fields =
		{
			m_NameOrIDField,
		};
		m_Fields = fields;

		//Patient identification: combo box ID/Name.
		m_SelectionCombo = new JComboBox<>(labelStrings);
		m_SelectionCombo.setEditable(false);
		m_SelectionCombo.setMaximumSize(m_SelectionCombo.getPreferredSize());
		m_SelectionCombo.setAlignmentX(LEFT_ALIGNMENT);
		m_SelectionCombo.setAlignmentY(TOP_ALIGNMENT);
		Action action = new AbstractAction()
		{	public void actionPerformed(ActionEvent e)
			{	selectionTypeChanged();
			}
		};
		m_SelectionCombo.addActionListener(action);
		
		m_App.getLocalSettings();
		// Restores the last search mode from local setting 200, defaulting to ID search (index 0).
		// selectionTypeChanged writes the same setting when the mode changes.
		m_SelectionCombo.setSelectedIndex(
			CLocalSettings.getIntVal(200, 0));

		//Date of birth
		m_DateOfBirthCombo = new DateComboBox(1900, Calendar.getInstance().get(Calendar.YEAR), true);
		m_DateOfBirthCombo.setMaximumSize(m_DateOfBirthCombo.getPreferredSize());

		// Single-line search row: mode combo, text field, then every button with a filler before
		// each one.
		JPanel inputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		inputPanel.add(m_SelectionCombo);
		inputPanel.add(PanelFactory.createFillerX());
		inputPanel.add(m_NameOrIDField);
		inputPanel.add(PanelFactory.createFillerX());

		JButton[] buttons = createButtons();

		for (int n = 0; n < buttons.length; n++)
		{
			buttons[n].setAlignmentX(LEFT_ALIGNMENT);
			buttons[n].setAlignmentY(TOP_ALIGNMENT);
			inputPanel.add(PanelFactory.createFillerX());
			inputPanel.add(buttons[n]);

			// Glue after the fifth button (Refresh) pushes the remaining buttons to the right end
			// of the row.
			if (n == 4)
				inputPanel.add(Box.createHorizontalGlue());
		}

		//validate correct size on screen:
		final int intSpacingBetweenPanels = 44;
		int scrw = UITools.getScreenSize(m_App.getMainFrame()).width;
		int panw = inputPanel.getPreferredSize().width;
		// Example: on a 1280-pixel screen a 1330-pixel row gives 1286 > 1280 and is rebuilt, while
		// a 1320-pixel row gives 1276 and stays on one line.
		if((panw - intSpacingBetweenPanels) > scrw)
		{	//Force layout break
			inputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			inputPanel.add(m_SelectionCombo);
			inputPanel.add(PanelFactory.createFillerX());
			inputPanel.add(m_NameOrIDField);
			inputPanel.add(PanelFactory.createFillerX());

			JPanel buttonsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS),
			buttonsUpperPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS),
			buttonsLowerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			buttonsPanel.setOpaque(false);
			buttonsUpperPanel.setOpaque(false);
			buttonsLowerPanel.setOpaque(false);
			buttonsPanel.add(buttonsUpperPanel);
			buttonsPanel.add(buttonsLowerPanel);
			inputPanel.add(buttonsPanel);

			// Buttons 0 to 7 (Find through Add virtual) go on the upper row and 8 to 11 (Assign
			// through Delete) on the lower row. Glue after Refresh (4) and after Assignments (9)
			// right-aligns what follows in each row.
			for(int n = 0; n < buttons.length; n++)
			{
				if(n <= 7)
				{
					buttonsUpperPanel.add(PanelFactory.createFillerX());				
					buttonsUpperPanel.add(buttons[n]);				
					if(n == 4) buttonsUpperPanel.add(Box.createHorizontalGlue());
				}
				else
				{
					buttonsLowerPanel.add(PanelFactory.createFillerX());				
					buttonsLowerPanel.add(buttons[n]);				
					if(n == 9) buttonsLowerPanel.add(Box.createHorizontalGlue());
				}
			}
			inputPanel.revalidate();
			
			panw = inputPanel.getPreferredSize().width;
		}

		inputPanel.setCursor(null);
		inputPanel.setBackground(LAFConstants.TAB_BLUE);
		this.add(inputPanel);
		revalidate();

		//Create panel for patient selection.
		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null);

		//Create Patient Table
		String[] columnHeaders =
		{
			ResourceLabels.L_PersonID,
			ResourceLabels.L_LastName,
			ResourceLabels.L_FirstName,
			ResourceLabels.L_DateOfBirth,
			ResResource.L_AGE,
			ResourceLabels.L_Gender,
			ResResource.L_PHONE_NUMBER,
			ResResource.L_PROVIDER,
			ResResource.L_TYPE,
			ResResource.L_ASSIGNMENTS,
		};

		// When the KEY_B_IS_VET property is set, only the first three headers change (ID, name,
		// owner); the other columns keep their order and meaning.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET))
		{
			columnHeaders = new String[]
			{
				ResResource.L_ANIMAL_ID,
				ResResource.L_ANIMAL_NAME,
				ResResource.L_OWNER,
				ResourceLabels.L_DateOfBirth,
				ResResource.L_AGE,
				ResourceLabels.L_Gender,
				ResResource.L_PHONE_NUMBER,
				ResResource.L_PROVIDER,
				ResResource.L_TYPE,
				ResResource.L_ASSIGNMENTS,
			};
		}

		// The table model starts without data; onFind fills it through setTableData after each
		// search.
		final TableModelPatient tableModel = new TableModelPatient(columnHeaders, null);
		m_PatientTable = new RxTable<>(tableModel);
		m_PatientTable.setCursor(null);

		// Offscreen ARGB buffer the size of the icon, reused on every paint of the scroll pane
		// below.
		final ImageIcon imsplash = ResBase.loadIcon("romexis_splash_black.png");
		final BufferedImage bi = new BufferedImage(imsplash.getIconWidth(), imsplash.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

        // After normal painting, this scroll pane overlays the icon faintly, 20 pixels below its
        // top and centred horizontally. Translucent yellow bands are drawn into the icon buffer on
        // alternate unselected rows.
        JScrollPane sp = new JScrollPane(m_PatientTable)
        {	@Override
			public void paint(Graphics g)
	    	{
	    		super.paint(g);

	    		// Setup rendering to use alpha
    			Graphics2D g2 = (Graphics2D) g;
				Composite oldc = g2.getComposite();
   				// SRC_ATOP at 0.1 alpha draws the overlay only where pixels are already painted,
   				// and then only faintly.
   				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, .1f));   			

    			// Draw the image on an offscreen buffer
    			Graphics2D gb = bi.createGraphics();
    			imsplash.paintIcon(this, gb, 0, 0);
    			
    			// Compute first visible line number
    			int vp = getViewport().getViewPosition().y;
    			int rh = m_PatientTable.getRowHeight();
				vp += 20; // Align at splash image
    			int tr = vp/rh;
   				Color c = new Color(255, 255, 85, 165);
				gb.setColor(c);
    			// An odd tr is moved one row down so bands always begin on even rows. With rh 16
    			// and no scrolling, vp is 20, tr is 1 and ovp is 32, and the bands keep to the
    			// same rows while scrolling.
    			int ovp = tr * rh  + (tr%2==0?0:rh);
    			int maxy = vp + imsplash.getIconHeight();
    			
    			// Highlight every other unselected row on the offscreen buffer
   				gb.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1));
    			// Bands are drawn only once the rows reach far enough down to meet the image area.
    			if(m_PatientTable.getRowCount()*rh > 20 - rh) // Do not draw selection if splash image not visible yet
    				while(ovp - vp < maxy)
				{
					// Buffer y ovp - vp + 6 pairs with table y ovp - 14 given to rowAtPoint, so
					// the band over a selected row is skipped. Positions past the last row give -1
					// and get no band.
					int row = m_PatientTable.rowAtPoint(new Point(0, ovp - vp + 6 + vp - 20));
					if(row >= 0 && m_PatientTable.isRowSelected(row) == false)
						gb.fillRect(0, ovp - vp + 6, imsplash.getIconWidth(), rh);
					// Stepping two rows at a time gives every other row a band.
					ovp += 2*rh;
				}
				gb.dispose();
    			int xpos=(getWidth()-imsplash.getIconWidth())/2;
    			g2.drawImage(bi, xpos, 20, null);
    			
    			g2.setComposite(oldc);
	    	}
		};
		// Matches the viewport to the table, so the area below the last row has the table's
		// colour.
		sp.getViewport().setBackground(m_PatientTable.getBackground());
		// SIMPLE_SCROLL_MODE repaints the whole view on each scroll instead of copying pixels,
		// which the position-dependent overlay needs to keep its bands from smearing.
		sp.getViewport().setScrollMode(javax.swing.JViewport.SIMPLE_SCROLL_MODE);
		if (!UITools.isMac())
			sp.getVerticalScrollBar().setUnitIncrement(m_PatientTable.getRowHeight() / 3);
		sp.setCursor(null);

        // Update the panel when the selected rows has changed
        m_PatientTable.getSelectionModel().
        	addListSelectionListener
			(
			new ListSelectionListener()
			{
				@Override
				public void valueChanged(ListSelectionEvent event)
				{
					// The overlay skips selected rows, so each selection change repaints the whole
					// scroll pane.
					sp.repaint();
				}
			}
			);
		m_PatientTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		m_TablePanel.add(sp);
		m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
		setBackground(LAFConstants.TAB_BLUE);

		MouseListener mouseListener = new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double-click opens the selected patient, like the Select button.
				if (e.getClickCount() == 2)
				{
					onSelect();
				}
			}
		};

		m_PatientTable.addMouseListener(mouseListener);

		this.add(PanelFactory.createFillerY());

		this.add(m_TablePanel);
		// Column widths come from the table panel's preferred width once the panel is in place.
		tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		
		setBorder(BorderFactory.createEmptyBorder(4,1,1,1));
	}

	/**
	 * Creates one button per action and registers each with usage tracking under its label key.
	 * The returned order fixes layout positions, and create_GUI's glue and row-break indexes (4,
	 * 7, 9) depend on it.
	 */
	private JButton[] createButtons()
	{
		Action actionFind = new AbstractAction(RxText.L_FIND)
		{	public void actionPerformed(ActionEvent e)
			{
				boolean assignedOnly = false;
				onFind(assignedOnly);
			}
		};
		Action actionFindAssigned = new AbstractAction(ResResource.L_FIND_ASSIGNED)
		{	public void actionPerformed(ActionEvent e)
			{
				boolean assignedOnly = true;
				onFind(assignedOnly);
			}
		};
		Action actionClear = new AbstractAction(RxText.L_CLEAR)
		{	public void actionPerformed(ActionEvent e)
			{
				onClear();
			}
		};
		Action actionRefresh = new AbstractAction(RxText.L_REFRESH)
		{	public void actionPerformed(ActionEvent e)
			{
				onRefresh();
			}
		};
		Action actionSelect = new AbstractAction(RxText.L_SELECT)
		{	public void actionPerformed(ActionEvent e)
			{
				onSelect();
			}
		};
		Action actionAddPatient = new AbstractAction(ResResource.L_ADD_PATIENT)
		{	public void actionPerformed(ActionEvent e)
			{
				onAddPatient();
			}
		};
		new AbstractAction(ResResource.L_EDIT_PATIENT)
		{	public void actionPerformed(ActionEvent e)
			{
				onEditPatient();
			}
		};
		Action actionAddTemplate = new AbstractAction(ResResource.L_ADD_TEMPLATE)
		{	public void actionPerformed(ActionEvent e)
			{
				onAddTemplate();
			}
		};
		Action actionAddVirtual = new AbstractAction(ResResource.L_ADD_VIRTUAL)
		{	public void actionPerformed(ActionEvent e)
			{
				onAddVirtual();
			}
		};
		Action actionAssign = new AbstractAction(ResResource.L_ASSIGN_PATIENT)
		{	public void actionPerformed(ActionEvent e)
			{
				onAssignPatient();
			}
		};
		Action actionAssignments = new AbstractAction(ResResource.L_ASSIGNMENTS)
		{	public void actionPerformed(ActionEvent e)
			{
				onViewAssignments();
			}
		};
		Action actionInactivate = new AbstractAction(RxText.L_INACTIVATE)
		{	public void actionPerformed(ActionEvent e)
			{
				onInactivate(false);
			}
		};
		Action actionDelete = new AbstractAction(RxText.L_DELETE)
		{	public void actionPerformed(ActionEvent e)
			{
				onInactivate(true);
			}
		};

		m_ButtonFind = new JButton(actionFind);
		m_ButtonFindAssigned = new JButton(actionFindAssigned);
		JButton buttonClear = new JButton(actionClear);
		JButton buttonRefresh = new JButton(actionRefresh);
		m_ButtonSelect = new JButton(actionSelect);
		m_ButtonAddPatient = new JButton(actionAddPatient);
		m_ButtonAddTemplate = new JButton(actionAddTemplate);
		m_ButtonAddVirtual = new JButton(actionAddVirtual);
		m_ButtonAssign = new JButton(actionAssign);
		m_ButtonAssignments = new JButton(actionAssignments);
		m_ButtonInactivate = new JButton(actionInactivate);
		m_ButtonDelete = new JButton(actionDelete);

		UsageTrackingTools.register(m_ButtonFind, "RxText.L_FIND");
		UsageTrackingTools.register(m_ButtonFindAssigned, "ResResource.L_FIND_ASSIGNED");
		UsageTrackingTools.register(m_ButtonSelect, "RxText.L_SELECT");
		UsageTrackingTools.register(buttonClear, "RxText.L_CLEAR");
		UsageTrackingTools.register(buttonRefresh, "RxText.L_REFRESH");
		UsageTrackingTools.register(m_ButtonAddPatient, "ResResource.L_ADD_PATIENT");
		UsageTrackingTools.register(m_ButtonAddTemplate, "ResResource.L_ADD_TEMPLATE");
		UsageTrackingTools.register(m_ButtonAddVirtual, "ResResource.L_ADD_VIRTUAL");
		UsageTrackingTools.register(m_ButtonAssign, "ResResource.L_ASSIGN_PATIENT");
		UsageTrackingTools.register(m_ButtonAssignments, "ResResource.L_ASSIGNMENTS");
		UsageTrackingTools.register(m_ButtonInactivate, "RxText.L_INACTIVATE");
		UsageTrackingTools.register(m_ButtonDelete, "RxText.L_DELETE");

		JButton[] buttons =
		{
			m_ButtonFind,
			m_ButtonFindAssigned,
			m_ButtonSelect,
			buttonClear,
			buttonRefresh,
			m_ButtonAddPatient,
			m_ButtonAddTemplate,
			m_ButtonAddVirtual,
			m_ButtonAssign,
			m_ButtonAssignments,
			m_ButtonInactivate,
			m_ButtonDelete,
		};

		return buttons;
	}

	/**
	 * Colours the search field by mode and saves the index as local setting 200 under this
	 * workstation's device ID. A failed save is only logged, and the new mode still applies for
	 * this session.
	 */
	private void selectionTypeChanged()
	{	int index = m_SelectionCombo.getSelectedIndex();
		if (index == 0)
			m_NameOrIDField.setBackground(LIGHT_GRAY);
		else if (index == 1)
			m_NameOrIDField.setBackground(LIGHT_BLUE);

		LocalSetting newSetting = new LocalSetting();
		newSetting.setIntValue(index);
		try
		{	DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(), 200, m_App.getClientWorkstation().getDeviceID(), newSetting);
		}
		catch (Throwable e)
		{	RxLogWriter.LOG.catching(e);
		}
	}
	
	/**
	 * Puts the search text into the ID field chosen by the person-ID-usage setting. With 2, the
	 * trimmed text must parse as an int and becomes the person ID; with 1 it becomes the other ID;
	 * otherwise it is the external ID. Returns null only when mode 2 gets non-numeric text such as
	 * "A12", which onFind reports as invalid input.
	 */
	static Person getPersonWithID(Person person, String text)
	{	int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
		if (pidUsage == 2)
		{	int id = 0;
			try
			{	id = Integer.parseInt(text.trim());
			}
			catch (NumberFormatException e)
			{	return null;
			}
			person.setPersonID(id);

			return person;
		}
		else if (pidUsage == 1)
		{	person.setOtherID(text);
			return person;
		}

		person.setExternalID(text);
		return person;
	}
	
	/**
	 * Splits "last, first" text: for "Smith,  John" the last name is "Smith" and, after spaces and
	 * control characters are skipped, the first name is "John". Text with no comma, or with the
	 * comma first, becomes the whole last name, and "Smith," sets no first name.
	 */
	static Person getPersonWithName(Person person, String text)
	{	int idx = text.indexOf(',');
		int len = text.length();
		if (idx > 0)
		{	person.setLastName(text.substring(0, idx));
			idx++;
			while (idx < len && text.charAt(idx) <= ' ')
				idx++;

			if (idx < len)
				person.setFirstName(text.substring(idx, len));
		}
		else
			person.setLastName(text);

		// Each single quote is doubled, so O'Neil becomes O''Neil before the name goes into the
		// query.
		text = person.getLastName();
		if (text != null && text.length() > 0)
		{	text = text.replaceAll("[']", "''");
			person.setLastName(text);
		}

		text = person.getFirstName();
		if (text != null && text.length() > 0)
		{	text = text.replaceAll("[']", "''");
			person.setFirstName(text);
		}

		return person;
	}

	/**
	 * Returns the patient of the first selected row. When no row is selected, no list is loaded or
	 * the entry is null, it shows a please-select message and returns null.
	 */
	private CPatient getSelectedPatient(Component source)
	{	int nIndex = m_PatientTable.getSelectedRow();
		if (nIndex >= 0 && m_PatientList != null)
		{	CPatient cpatient = m_PatientList.get(nIndex);
			if (cpatient != null)
				return cpatient;
		}

		JOptionPane.showMessageDialog(source, ResResource.MSG_PLEASE_SELECT_PATIENT, null, JOptionPane.PLAIN_MESSAGE);
		return null;
	}

	/**
	 * This version allows for multiple selections
	 */
	private LinkedList<CPatient> getSelectedPatients(Component source)
	{	LinkedList<CPatient> list = new LinkedList<>();

		// Collects the patients of all selected rows in row order, skipping null entries. The
		// message appears only when nothing is collected, and an empty list is returned rather
		// than null.
		for (int nIndex : m_PatientTable.getSelectedRows())
		{	if (nIndex >= 0 && m_PatientList != null)
			{	CPatient cpatient = m_PatientList.get(nIndex);
				if (cpatient != null)
					list.add(cpatient);
			}
		}

		if(list.isEmpty())
			JOptionPane.showMessageDialog(source, ResResource.MSG_PLEASE_SELECT_PATIENT, null, JOptionPane.PLAIN_MESSAGE);
		return list;
	}
	
	/**
	 * Loads users from the server only when the cache is empty; callers set m_CUsers to null to
	 * force a reload.
	 */
	private void getUsers()
	{	if (m_CUsers == null)
		{	boolean getFromServer = true;
			m_CUsers = m_App.getUserList(getFromServer);
		}
	}

	/**
	 * Linear search of the cached users by person ID. Returns null when the cache is not loaded or
	 * no user matches.
	 */
	private CUser getCUser(int personID)
	{
		if (m_CUsers != null)
		{
			for (CUser cuser : m_CUsers)
			{
				if (cuser.getPersonID() == personID)
					return cuser;
			}
		}

		return null;
	}

	/**
	 * Pairs each assignment with the cached user whose person ID equals its provider ID.
	 * Assignments whose provider is not cached are dropped, so the result can be shorter than the
	 * input.
	 */
	private ArrayList<CAssignment> getCAssignments(CPatient cpatient, LinkedList<Assignment> assignments)
	{	ArrayList<CAssignment> cassignments = new ArrayList<CAssignment>(assignments.size());
		for (Assignment assignment : assignments)
		{	CUser cuser = getCUser(assignment.getProviderID());
			if (cuser != null)
			{	CAssignment cassignment = new CAssignment(assignment, cpatient, cuser.getCPerson());
				cassignments.add(cassignment);
			}
		}

		return cassignments;
	}

	protected void onOK() {}
	protected void onCancel() {}

	/**
	 * Reloads the current user from the proxy, then drops and refetches the user cache. A failed
	 * user reload is only logged, and the done message is shown either way.
	 */
	protected void onRefresh()
	{
		try
		{	m_CUser = m_ResourceProxy.getCUser(m_CUser.getUser());
		}
		catch (Exception ex)
		{	RxLogWriter.LOG.error("PatientSelectionPanel: onRefresh: ", ex);
		}

		m_CUsers = null;
		getUsers();

		JOptionPane.showMessageDialog(this, ResResource.MSG_REFRESH_DONE, ResResource.L_REFRESH_DONE, JOptionPane.INFORMATION_MESSAGE);
	}

	protected void onClear()
	{	if (m_PatientTable != null)
			m_PatientTable.resetTable();
		clearFields();
		revalidate();
	}

	/**
	 * Runs a patient search from the field text and the current mode, fills m_PatientList and the
	 * table, and warns when nothing is found. With assignedOnly and empty text, it skips the text
	 * search and loads the current user's assigned patients. Once the wait cursor is set, every
	 * exit path resets it.
	 */
	protected void onFind(boolean assignedOnly)
	{	boolean found = false;
		boolean findall = false;
		String title = ResResource.L_FIND_PATIENTS;
		String szDBPathName = null;
		boolean isFirebird = false;
		try
		{	szDBPathName = m_ResourceProxy.getFirebirdDBInfo();
			if (szDBPathName != null)
				isFirebird = true;
		}
		catch (Exception e1)
		{
		}
		boolean warnForSelectAll = RxSettings.getGN(RxSettings.KEY_GN_PATIENT_SELECT_ALL_WARNING, 0) == 1;
		// In that database-path case the fetch-all confirmation is never shown.
		if (isFirebird)
			warnForSelectAll = false;

		//Check if user wants to fetch all patients which might be a
		//very expensive operation.
		String text = m_NameOrIDField.getText();
		// Empty text, % or * mean all patients for a normal search. For an assigned-only search
		// they clear the text, so the assignments branch runs.
		if (text == null || text.length() == 0 ||
			text.equals("%") || text.equals("*"))
		{	if (!assignedOnly)
			{	if (warnForSelectAll)
				{	String msg = ResResource.MSG_FETCH_ALL;
					int opt = JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (opt != JOptionPane.YES_OPTION)
						return;
				}
				findall = true;
				text = "%";
			}
			else
				text = null;
		}

		int index = m_SelectionCombo.getSelectedIndex();
		Person person = new Person();

		setCursor(UITools.WAIT_CURSOR);
		m_PatientTable.setTableData(null);
		// The table is emptied before querying, so stale rows are not shown while the search runs.
		repaint(0);

		if (text != null)
		{
			// * is accepted as a wildcard and turned into %, so "Sm*" is searched as "Sm%".
			text = text.replaceAll("[*]", "%");
	
			// A bare % leaves the Person empty and skips building any criteria.
			if (!text.equals("%"))
			{	if (index == 0)
				{
					person = getPersonWithID(person, text);
					if (person == null)
					{	setCursor(null);
						String strTitle = RxText.E_ERROR;
						String strMsg = ResResource.E_FAILED_TO_FIND_PATIENTS + "\n\n" +
							RxText.E_INVALID_INPUT + ": " + text;
						JOptionPane.showMessageDialog(this, strMsg, strTitle, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				else
					person = getPersonWithName(person, text);
			}
	
			try
			{	boolean caseSensitive = index == 0;
				//It is possible that we have encountered a name containing
				//a 2 byte character. Test if this is the case since case
				//insensitive queries do not seem to handle this.
				if (!caseSensitive && (person.getLastName() != null || person.getFirstName() != null))
				{	String s = person.getLastName();
					if (s != null)
					{	for (int i = 0; i < s.length(); i++)
						{	char c = s.charAt(i);
							if (c > 0xFF)
							{	caseSensitive = true;
								break;
							}
						}
					}
					s = person.getFirstName();
					if (!caseSensitive && s != null)
					{	for (int i = 0; i < s.length(); i++)
						{	char c = s.charAt(i);
							if (c > 0xFF)
							{	caseSensitive = true;
								break;
							}
						}
					}
				}
				//We use approximate query; get at most max records.
				int max = RxSettings.getGN(RxSettings.KEY_GN_PATIENTS_SEARCH_MAX, 200);
				// In the database-path case getCPatients() is called with no criteria and no cap,
				// and matching is left to the regex filter afterwards.
				if (isFirebird)
				{	
					m_PatientList = m_ResourceProxy.getCPatients();
				}
				else if (findall)
				{	long t1 = System.currentTimeMillis();
					RxLogWriter.LOG.debug("PatientSelectionPanel:onFind:calling getCPatients");
					m_PatientList = m_ResourceProxy.getCPatients(max);
					RxLogWriter.LOG.debug("PatientSelectionPanel:onFind:FOUND:"+
						(m_PatientList != null ? m_PatientList.size() : "null")+":took:"+
						(float)((System.currentTimeMillis()-t1)/1000.0)+"s");
				}
				else
				{	long t1 = System.currentTimeMillis();
					RxLogWriter.LOG.debug("PatientSelectionPanel:onFind:calling selectCPatient");
					m_PatientList = m_ResourceProxy.selectCPatient(person, caseSensitive, null, max);
					RxLogWriter.LOG.debug("PatientSelectionPanel:onFind:FOUND:"+
						(m_PatientList != null ? m_PatientList.size() : "null")+":took:"+
						(float)((System.currentTimeMillis()-t1)/1000.0)+"s");
				}
	
				//If not found, try again but append % on last name.
				if ((m_PatientList == null || m_PatientList.isEmpty()))
				{	String strLastName = person.getLastName();
					if (strLastName != null && strLastName.length() > 0)
					{	strLastName = strLastName + "%%";
						person.setLastName(strLastName);
						long t1 = System.currentTimeMillis();
						RxLogWriter.LOG.debug("PatientSelectionPanel:onFind:calling selectCPatient");
						m_PatientList = m_ResourceProxy.selectCPatient(person, caseSensitive, null, max);
						RxLogWriter.LOG.debug("PatientSelectionPanel:onFind:FOUND:"+
							(m_PatientList != null ? m_PatientList.size() : "null")+":took:"+
							(float)((System.currentTimeMillis()-t1)/1000.0)+"s");
					}
				}

				if (m_PatientList != null && !m_PatientList.isEmpty() && m_PatientTable != null)
				{
					/*
					 * Special regular expression search for Firebird DB's 
					 * since LIKE is too unforgiving in that it does not 
					 * ignore accented characters, for example when searching
					 * for patients named isis find Isis!
					 * The Java method Pattern.compile() works much better.
					 * Note: We use a custom function to transform the string
					 * so that is act more like LIKE, that is any "%" in the
					 * string transforms to ".*", the symbol which tells the 
					 * searcher to search for anything...
					 * This means the search strings "%is%", and "is" in effect
					 * does the same thing, maximum compatibility with other 
					 * DB's...
					 */
					String strPatternLast = person.getLastName();
					String strPatternFirst = person.getFirstName();
					String strPatternID = person.getExternalID();
					// Name filter for name mode in the database-path case. A patient is kept only
					// if every non-null pattern finds a match in the matching name, compared
					// case-insensitively, Unicode included.
					if (isFirebird && (strPatternLast != null || strPatternFirst != null) && index != 0)
					{
						String strRegExpLast = null;
						Pattern patternLast = null;
						String strRegExpFirst = null;
						Pattern patternFirst = null;

						if (strPatternLast != null)
						{	strRegExpLast = StrTools.makeRegExp(strPatternLast);
							patternLast = Pattern.compile(strRegExpLast, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
						}
						if (strPatternFirst != null)
						{	strRegExpFirst = StrTools.makeRegExp(strPatternFirst);
							patternFirst = Pattern.compile(strRegExpFirst, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
						}

						AbstractList<CPatient> newPatList = new LinkedList<CPatient>();
						boolean bFound = false;
						Person test;
						for(CPatient cpatient : m_PatientList)
						{
							test = cpatient.getPerson();
							if (patternLast != null)
							{
								bFound = false;
								Matcher matcherLast = patternLast.matcher(test.getLastName());
								if (!matcherLast.find())
									continue;
								else
									bFound = true;
							}
							if (patternFirst != null)
							{
								bFound = false;
								Matcher matcherFirst = patternFirst.matcher(test.getFirstName());
								if (!matcherFirst.find())
									continue;
								else
									bFound = true;
							}
							if (bFound)
								newPatList.add(cpatient);
						}
						m_PatientList = newPatList;
					}
					/*
					 * Same regular expression search for Firebird DB's 
					 * but now for the external id search.
					 * Note: uses same regular expression mechanism as above
					 */
					else if (isFirebird && (strPatternID != null) && (index == 0))
					{
						String strRegExpID = null;
						Pattern patternID = null;

						strRegExpID = StrTools.makeRegExp(strPatternID);
						patternID = Pattern.compile(strRegExpID, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

						AbstractList<CPatient> newPatList = new LinkedList<CPatient>();
						boolean bFound = false;
						Person test;
						for(CPatient cpatient : m_PatientList)
						{
							test = cpatient.getPerson();
							if (patternID != null)
							{
								bFound = false;
								Matcher matcherLast = patternID.matcher(test.getExternalID());
								if (!matcherLast.find())
									continue;
								else
									bFound = true;
							}
							if (bFound)
								newPatList.add(cpatient);
						}
						m_PatientList = newPatList;
					}

					// Reaching the cap, for example 200 rows with the default, warns that more
					// patients may exist.
					if (max > 0 && m_PatientList.size() >= max)
					{	String msg = String.format(ResResource.E_TOO_MANY_PATIENTS, max);
						JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
					}
		
					// Assigned-only searches pass the list through ResTools.removeNotOwned for
					// m_CUser after the cap check.
					if (assignedOnly)
						ResTools.removeNotOwned(m_CUser, m_PatientList);

					// Providers are attached from the user cache, which getUsers loads first if it
					// is empty.
					getUsers();
					ResTools.setProvidersToPatients(m_PatientList, m_CUsers);
	
					m_PatientTable.setTableData(m_PatientList);
					found = true;
				}
			}
			catch (Throwable e)
			{	setCursor(null);
				// Any failure, runtime errors included, ends the search with a database error
				// dialog instead of the not-found message.
				RxLogWriter.LOG.error(ResResource.E_FIND_PATIENT, e);
				String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
				JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		else if (assignedOnly)
		{	LinkedList<Assignment> assignments = m_CUser.getAssignments();
			if (assignments != null && !assignments.isEmpty())
			{
				try
				{
					m_PatientList = m_ResourceProxy.selectAssignedPatients(assignments);
				}
				catch (Exception e)
				{	setCursor(null);
					RxLogWriter.LOG.error(ResResource.E_FIND_PATIENT, e);
					String strMsg = ResResource.E_FIND_PATIENT + "\n" + e.getMessage();
					JOptionPane.showMessageDialog(this, strMsg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					return;
				}

				if (m_PatientList != null && !m_PatientList.isEmpty() && m_PatientTable != null)
				{
					getUsers();
					ResTools.setProvidersToPatients(m_PatientList, m_CUsers);
					m_PatientTable.setTableData(m_PatientList);
					found = true;
				}
			}
		}


		if (!found)
			JOptionPane.showMessageDialog(m_App.getMainFrame(), ResResource.MSG_NO_PATIENTS_FOUND, title, JOptionPane.WARNING_MESSAGE);

		setCursor(null);
		repaint();
	}

	/**
	 * Opens the patient of the first selected row, or stops after the please-select message.
	 */
	protected void onSelect()
	{	CPatient cpatient = getSelectedPatient(m_ButtonSelect);
		if (cpatient == null)
			return;

		onSelect(cpatient);
	}

	/**
	 * Set while onSelect opens a patient, so another request, such as a repeated double-click, is
	 * ignored until the open finishes.
	 */
	public volatile boolean m_PatientOpening = false;

	protected void onSelect(CPatient cpatient)
	{
		onSelect(cpatient, true);
	}

	/**
	 * Opens a patient as the active one with an access reason. A reason already on the patient
	 * wins; otherwise the reason is 5 when the record was last updated on another day and 1 when
	 * it was updated today or never. When the access-reason setting is 1, a dialog lets the user
	 * confirm or change it, and cancelling aborts the open.
	 */
	protected void onSelect(CPatient cpatient, boolean show_progress)
	{
		// The cursor is reset first, so an early return never leaves a wait cursor.
		m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		if (m_PatientOpening)
		{	RxLogWriter.LOG.debug("PatientSelectionPanel:onSelect:Patient already being opened");
			return;
		}

		// Selecting the patient that is already current does nothing.
		if (cpatient != null && cpatient == m_App.getCurrentPatient())
		{	RxLogWriter.LOG.debug("PatientSelectionPanel:onSelect:Patient already selected");
			return;
		}

		m_PatientOpening = true;

		int accessReason = 0;

		int updated = cpatient.getPerson().getUpdatedDate();
		RxDateTime dateTime = RxTimeTools.getRxDateTime();
		if (cpatient.getAccessReason() > 0)
			accessReason = cpatient.getAccessReason();
		else if ((updated != 0) && (updated != dateTime.m_Date))
			accessReason = 5; //Patients last edited on another day
		else
			accessReason = 1; //Patients edited today or never edited

		if (RxSettings.getGN(RxSettings.KEY_GN_PATIENT_ACCESS_REASON_REQUIRED, 0) == 1)
		{
			AccessReasonDlg reasonDlg = new AccessReasonDlg(m_App.getMainFrame(), m_ButtonFind, accessReason);
			reasonDlg.setVisible(true);

			if (reasonDlg.getReturnValue() != JOptionPane.OK_OPTION)
			{
				// The guard must be cleared on cancel, or every later open would be refused.
				m_PatientOpening = false;
				return;
			}

			cpatient.setAccessReason(reasonDlg.getReason());
		}
		else
			cpatient.setAccessReason(accessReason);

		m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// The monitor spans 0 to 1 and pops up at once. It is created only when progress is
		// requested and none is set.
		if(cpatient != null && m_ProgressMonitor == null && show_progress)
		{
			m_ProgressMonitor = new ProgressMonitor(
				m_App.getMainFrame(),
				ResResource.L_SELECT_PATIENT,
				ResApp.MSG_SPLASH_INIT_UI+"...",
				0,
				1);
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(0);
		}

		m_App.setActivePatient(cpatient);
		m_FilesService.patientSelected();

		m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		m_PatientOpening = false;
	}

	/**
	 * Clears the search, closes any open patient and leaves creating the new one to the files
	 * service.
	 */
	protected void onAddPatient()
	{	clearFields();

		if (m_App.getCurrentPatient() != null)
			m_App.closePatientAndUpdatePanel();

		m_FilesService.addPatient();
	}

	protected void onEditPatient()
	{	CPatient cpatient = getSelectedPatient(m_ButtonSelect);
		if (cpatient != null)
			m_FilesService.editPatient(cpatient);
	}

	protected void onAddTemplate()
	{	m_FilesService.addTemplatePatient();
	}

	/**
	 * Creates virtual patients from a selected patient of person type 1: either one through the
	 * files service, or one per chosen provider. Any other selection shows the
	 * template-not-selected warning.
	 */
	protected void onAddVirtual()
	{
		int nIndex = m_PatientTable.getSelectedRow();
		if (nIndex >= 0 && m_PatientList != null)
		{	CPatient cpatient = m_PatientList.get(nIndex);
			if (cpatient != null && cpatient.isPersonType(1))
			{
				Object[] selections = { ResResource.L_CREATE_VIRTUAL_SINGLE, ResResource.L_CREATE_VIRTUAL_MULTIPLE,
						RxText.L_CANCEL };
				int sel = JOptionPane.showOptionDialog(this, null, ResResource.L_CREATE_VIRTUAL_PATIENT,
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, selections, selections[0]);

				// Option 1 opens an assignment dialog for providers, a group seed and an end date;
				// a result of 0 means it was confirmed.
				if (sel == 1) // When selecting multiple
				{
					String title = ResResource.MSG_CREATE_VIRTUAL_PATIENT + " " + cpatient.getName(RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0));
					AssignmentDlg assignmentDlg = new AssignmentDlg(m_App.getMainFrame(), m_ButtonAssign, m_ResourceProxy,
							cpatient, true, m_CUsers, m_CUser, title, true);
					assignmentDlg.setVisible(true);
					if(assignmentDlg.getResult() == 0)
					{
						int count = 0;
						int[] selectedRows = assignmentDlg.m_ProviderTable.getSelectedRows(); 
						if (selectedRows != null && selectedRows.length != 0)
						{
							for (int row : selectedRows)
							{
								CPerson user = assignmentDlg.m_Providers.get(row);
								// count numbers the chosen providers from 0 in three digits, so
								// with seed "V" the second provider gets ID "V001" and names
								// ending in "001".
								String add = String.format("%03d", count);
								String sid = assignmentDlg.m_GroupSeed.getText() + add;
								String firstName = cpatient.getFirstName().trim() + add;
								String lastName = cpatient.getLastName().trim() + add;
								// With the include-provider box ticked, the last name becomes the
								// template's display name and the first name the provider's, with
								// no suffix.
								if(assignmentDlg.m_IncludeProvider.isSelected())
								{
									lastName = cpatient.getName(RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0));
									firstName = user.getName(RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0));
								}

								LinkedList<Person> personList = ResTools.findPersonByID(m_ResourceProxy, sid);
								// An existing person with the same ID is skipped, but count still
								// advances, so suffixes stay tied to selection order.
								if (personList != null && !personList.isEmpty())
								{
									RxLogWriter.LOG.info("PatientSelectionPanel.onAddVirtual:patient already exists with id:"+sid);
								}
								else
								{
									Person person = new Person();
									int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
									// In numeric-ID mode a non-numeric seed is logged and the ID
									// stays 0.
									if (pidUsage == 2)
									{	int id = 0;
										try
										{	id = Integer.parseInt(sid.trim());
										}
										catch (NumberFormatException e)
										{	RxLogWriter.LOG.error(
												"PatientSelectionPanel: onAddVirtual: invalid parameter: sid = " + sid, e);
										}
										person.setPersonID(id);
									}
									else
									{	person.setOtherID(sid);
										person.setExternalID(sid);
									}

									person.setFirstName(firstName);
									person.setLastName(lastName);

									RxLogWriter.LOG.debug("PatientSelectionPanel:onAddVirtual:creating virtual patient:"+sid+":"+firstName+":"+lastName);
									CPatient virtual = m_FilesService.addVirtualPatient(cpatient, person);
									if (virtual != null)
									{
										Assignment assignment = new Assignment();
										assignment.setPatientID(virtual.getPersonID());
										assignment.setProviderID(user.getPersonID());

										LinkedList<Assignment> assignments = null;
										try
										{
											assignments = m_ResourceProxy.selectAssignments(assignment);
										} catch (Throwable e)
										{
											RxLogWriter.LOG.error("PatientSelectionPanel: onAddVirtual: selectAssignments: ", e);
										}

										// A new primary assignment to the provider is inserted
										// only when that patient-provider pair has none; a failed
										// lookup counts as none.
										if (assignments != null && !assignments.isEmpty())
										{
											RxLogWriter.LOG.info("PatientSelectionPanel.onAddVirtual:patient already assigned");
										} else
										{
											assignment.setEndDate(assignmentDlg.m_ComboEndDate.getDateInt());
											assignment.setUpdatedBy(m_CUser.getPersonID());
											assignment.setIsPrimary(1);
											Assignment ass = null;
											try
											{
												ass = m_ResourceProxy.insertAssignment(assignment);
											} catch (Exception ex)
											{
												RxLogWriter.LOG.error("PatientSelectionPanel: onAddVirtual: insertAssignment: ", ex);
											}
										}
									}
									else
										RxLogWriter.LOG.info("PatientSelectionPanel:onAddVirtual:error adding virtual patient:"+sid);
								}

								count++;
							}
							// onRefresh reloads the user and the cache and shows its own done
							// message.
							onRefresh();
						} else
						{
							JOptionPane.showMessageDialog(this, null, ResResource.MSG_SELECT_PROVIDER,
									JOptionPane.INFORMATION_MESSAGE);
						}
					}
				}

				// Option 0 leaves creation entirely to the files service. Cancel or closing the
				// dialog returns without the warning.
				if(sel == 0)
				{
					RxLogWriter.LOG.debug("PatientSelectionPanel:onAddVirtual:template patient id:"+cpatient.getPersonID());
					m_FilesService.addVirtualPatient(cpatient);
				}

				return;
			}
		}

		JOptionPane.showMessageDialog(m_App.getMainFrame(), ResResource.E_TEMPLATE_NOT_SELECTED, ResResource.L_ADD_VIRTUAL,
			JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Opens the assignment dialog for the selected patient, loading users first if needed. It then
	 * refreshes the table and restores the previously selected row.
	 */
	protected void onAssignPatient()
	{	
		int selrow = m_PatientTable.getSelectedRow();
		if (m_CUsers == null)
			getUsers();

		onAssignPatient(m_App.getMainFrame(), m_App.getResourceProxy(),
			getSelectedPatient(m_ButtonAssign), m_CUser, m_CUsers);
		m_PatientTable.onTableChanged();
		if (selrow >= 0)
			m_PatientTable.setRowSelectionInterval(selrow, selrow);
	}

	/**
	 * Uses only its arguments. Null patients and person type 1 are refused. When the patient
	 * already has a provider, the user can replace the primary (YES) or add a secondary (NO, the
	 * default button); cancel or closing the dialog aborts.
	 */
	public static void onAssignPatient(Frame frameParent, IResourceProxy resourceProxy, CPatient cpatient,
			CUser cuser, LinkedList<CUser> CUsers)
	{
		if (cpatient == null)
		{
			return;
		}

		if (cpatient.isPersonType(1))
		{
			JOptionPane.showMessageDialog(frameParent, ResResource.E_ASSIGN_TEMPLATE_PATIENT, ResResource.L_ASSIGN_PATIENT,
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		boolean isPrimary = true;
		if (cpatient.getProvider() != null)
		{
			String[] options = { ResResource.L_ASSIGNMENT_REPLACE_PRIMARY, ResResource.L_ASSIGNMENT_SECONDARY,
					RxText.L_CANCEL };
			int ret = JOptionPane.showOptionDialog(frameParent, ResResource.MSG_PRIMARY_ASSIGNMENT_EXISTS,
					ResResource.L_REG_ASSIGNMENT, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE,
					null, options, options[1]);

			if (ret == JOptionPane.YES_OPTION)
			{
				isPrimary = true;
			}
			else if (ret == JOptionPane.NO_OPTION)
			{
				isPrimary = false;
			}
			else
			{
				return;
			}
		}

		String title = ResResource.L_ASSIGN_PATIENT + " " + cpatient.getName(RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0));
		AssignmentDlg assignmentDlg = new AssignmentDlg(frameParent, null, resourceProxy, cpatient, isPrimary, CUsers, cuser, title, false);
		UsageTrackingTools.setOnlyIdForRobot(assignmentDlg, "AssignPatientDlg");
		assignmentDlg.setVisible(true);
	}

	/**
	 * Shows the selected patient's assignments as CAssignment objects. Assignments whose provider
	 * is not a cached user are left out, and an empty result gives a no-assignments message.
	 */
	protected void onViewAssignments()
	{	CPatient cpatient = getSelectedPatient(m_ButtonAssign);
		if (cpatient != null)
		{
			if (cpatient.isPersonType(1))
			{
				JOptionPane.showMessageDialog(m_ButtonAssignments, ResResource.E_ASSIGN_TEMPLATE_PATIENT,
					ResResource.L_ASSIGNMENTS, JOptionPane.WARNING_MESSAGE);
				return;
			}

			if (m_CUsers == null)
				getUsers();

			LinkedList<Assignment> assignments = null;
			ArrayList<CAssignment> cassignments = null;
			try
			{	Assignment assignment = new Assignment();
				assignment.setPatientID(cpatient.getPersonID());
				assignments = m_ResourceProxy.selectAssignments(assignment);
				cassignments = getCAssignments(cpatient, assignments);
			}
			catch (Exception e)
			{	JOptionPane.showMessageDialog(m_ButtonAssignments,
					ResResource.ERR_FAILED_TO_GET_ASSIGNMENTS+"\n"+e,
					RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}

			int numAss = cassignments.size();
			if (numAss == 0)
			{
				JOptionPane.showMessageDialog(m_ButtonAssignments, ResResource.MSG_NO_ASSIGNMENTS, ResResource.L_ASSIGNMENTS,
					JOptionPane.WARNING_MESSAGE);
				return;
			}
			AssignmentViewDlg assignmentsDlg =
				new  AssignmentViewDlg(m_App.getMainFrame(), m_ButtonAssign,
					m_ResourceProxy, cpatient, cassignments, m_CUser);
			assignmentsDlg.setVisible(true);
		}
	}
	
	protected void onInactivate(boolean delete)
	{
		// The Delete or Inactivate button serves as the message source, matching the action.
		onInactivate(m_App, getSelectedPatient(delete ? m_ButtonDelete : m_ButtonInactivate), delete);
	}
	
	/**
	 * After a yes confirmation, sets the patient attribute's status to 3 for delete or 5
	 * otherwise. Any RFID attribute is blanked and given the same status, and the patient's
	 * assignments are removed. A patient without the patient attribute is only logged, and the
	 * first failing update shows an error and stops.
	 */
	public static void onInactivate(IRxApplication app, CPatient patient, boolean delete)
	{
		if (patient == null)
			return;

		LinkedList<CPatient> cpatients = new LinkedList<CPatient>();
		cpatients.add(patient);

		String msg = "";
		if (cpatients.size() == 1)
		{
			String name = cpatients.getFirst().getName(RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0));
			msg = (delete ? RxText.L_DELETE : RxText.L_INACTIVATE) + "   " + name + "?";
		}
		else
			msg = (delete ? RxText.L_DELETE : RxText.L_INACTIVATE) + "   " + cpatients.size() + " patients?";

		int opt = JOptionPane.showConfirmDialog(app.getMainFrame(), msg, 
			delete ? RxText.L_DELETE : RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (opt != JOptionPane.YES_OPTION)
			return;

		// For each patient:
		for (CPatient cpatient : cpatients)
		{
			PersonAttrib attrib = cpatient.getAttrib(CPerson.AT_IS_PATIENT);
			if (attrib == null)
			{
				String name = cpatient.getName(RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0));
				RxLogWriter.LOG.debug("Error: person is not marked as a patient\n" + name);
				return;
			}

			// updatedBy stays 0 when no user is logged in.
			int updatedBy = 0;
			if (app.getCurrentUser() != null)
				updatedBy = app.getCurrentUser().getPersonID();

			PersonAttrib newAttrib = new PersonAttrib(attrib);
			newAttrib.setStatus(
				delete ? 3 : 5);
			if (app.getCurrentUser() != null)
				newAttrib.setUpdatedBy(updatedBy);

			//proxCard
			PersonAttrib oldRFID = cpatient.getAttrib(CPerson.AT_PATIENT_RFID);
			PersonAttrib newRFID = null;
			if (oldRFID != null)
			{
				newRFID = new PersonAttrib(oldRFID);
				newRFID.setStringValue("");
				newRFID.setStatus(
					delete ? 3 : 5);
				if (app.getCurrentUser() != null)
					newRFID.setUpdatedBy(updatedBy);
			}

			try
			{	if (delete)
				{	LinkedList<CImage> images = null;
					try
					{	ImageInfo ii = new ImageInfo();
						ii.setPatientID(cpatient.getPerson().getPersonID());
						LinkedList<ImageInfo> infos =
							app.getImagingProxy().getImageInfos(ii);

						if (infos != null && infos.size() > 0)
						{	images =
								app.getImagingProxy().getCImagesForImageInfos(infos);
							if (images != null && images.size() > 0)
							{	CImage image;
								for (Iterator<CImage> it = images.iterator(); it.hasNext();)
								{	image = it.next();
									try
									{	image.getImageInfo().setUpdatedBy(updatedBy);
										app.getImagingProxy().deleteImage(image);
										RxLogWriter.LOG.debug("PatientSelectionPanel:onInactivate:deleted image:"+image.getImageID());
									} 
									catch (Exception ee)
									{
										String strCaption = ResAdmin.E_IMAGE_DELETE+": " + image.getImageID();
										String strMsg = strCaption + "\n" +  ee;
										RxLogWriter.LOG.catching(ee);
										strMsg = strCaption + "\n\n" +  ee.getMessage();
										JOptionPane.showMessageDialog(
											app.getMainFrame(), strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						RxLogWriter.LOG.error("Patient: delete: error getting images from server: ", e);
					}
				}

				// The patient attribute is updated first, then the RFID attribute, then the
				// assignments are removed; an exception in any step skips the rest.
				app.getResourceProxy().updatePersonAttrib(attrib, newAttrib);
				if (oldRFID != null)
				{
					app.getResourceProxy().updatePersonAttrib(oldRFID, newRFID);
				}

				app.getResourceProxy().deletePatientsAssignments(attrib.getPersonID());

				if (delete)
					RxLogWriter.LOG.debug("PatientSelectionPanel:onInactivate:deleted patient:"+attrib.getPersonID());
			}
			catch (Exception e)
			{	String strCaption = ResResource.E_UPDATE_PATIENT;
				String strMsg = strCaption + "\n" + e;
				RxLogWriter.LOG.info(strMsg, true);
				RxLogWriter.LOG.catching(e);
				strMsg = strCaption + "\n\n" + e.getMessage();
				JOptionPane.showMessageDialog(
					app.getMainFrame(), strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	}
}
