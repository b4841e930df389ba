package vallanix.tools;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.res.img.ResImg;
import belsatec.types.ClientLanguage;
import belsatec.types.ClientLanguageList;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import vallanix.res.ResResource;

import ralradex.tools.RxLogWriter;

public class ExportGUIComponentFactory
{
	private ExportGUIComponentFactory() {};
	
	/**
	 * Components are collected in a set, so passing the same component twice counts once; with
	 * fewer than two distinct components nothing is resized.
	 */
	public static void makeSameWidth(ExportComponent... ecs)
	{
		Set<JComponent> hs_jComponents = new HashSet<JComponent>();
		for (ExportComponent comp : ecs)
		{
			hs_jComponents.add(comp.getComponent());
		}
		if (hs_jComponents.size() >= 2)
		{
			LayoutTools.makeSameSize(hs_jComponents.toArray(new JComponent[0]), (short) 1);
		}
	}
	
	
	
	
	public static abstract class ExportComponent
	{
		public abstract JComponent getComponent();
		
		public void setVisible(boolean visible)
		{
			getComponent().setVisible(visible);
		}
	}
	
	
	
	
	
	private static class ExportComboBoxObject<T> extends ExportComponent
	{
		protected JComboBox<T> m_ComboBox;
		
		public void setEnabled(boolean b)
		{
			m_ComboBox.setEnabled(b);
		}

		@Override
		public JComboBox<T> getComponent()
		{
			return m_ComboBox;
		}
	}
	
	
	
	/**
	 * m_viewerPlatformKeys and m_viewerPlatformValues are parallel arrays: the combo index of a
	 * display name is the index of its platform type, so both must keep the same length and order.
	 * The keys are not ascending, so the list order differs from the numeric order.
	 */
	public static class PlatformComboBox extends ExportComboBoxObject<String>
	{
		// platform types, in the same order as the display names below
		private final int[] m_viewerPlatformKeys = new int[]{1, 2, 4, 3};
		private final String[] m_viewerPlatformValues = new String[]{ResResource.L_PLATFORM_ALL_PLATFORMS, 
				ResResource.L_PLATFORM_MAC_OS_X, ResResource.L_PLATFORM_WINDOWS_64_BIT, ResResource.L_PLATFORM_WINDOWS_32_BIT};
		
		
		public PlatformComboBox()
		{
			super();
			m_ComboBox = new JComboBox<String>();
			for(String item : m_viewerPlatformValues)
			{
				m_ComboBox.addItem(item);
			}
			
			setPlatform(1);
		}
		
		public int getPlatform()
		{
			// With no selection the index is -1, which lands in the catch and yields 1, the same
			// type the constructor selects.
			int selectedIndex = m_ComboBox.getSelectedIndex();
			try
			{
				return m_viewerPlatformKeys[selectedIndex];
			}
			catch (IndexOutOfBoundsException e)
			{
				RxLogWriter.LOG.catching(e);
				return 1;
			}
		}
		
		/**
		 * An unknown type returns false and leaves the current selection unchanged.
		 */
		public boolean setPlatform(int platformType)
		{
			int i = 0;
			for (i = 0; i < m_viewerPlatformKeys.length; i++)
			{
				if(platformType == m_viewerPlatformKeys[i])
				{
					try
					{
						m_ComboBox.setSelectedIndex(i);
						return true;
					}
					catch (IllegalArgumentException e)
					{
						RxLogWriter.LOG.catching(e);
					}
				}
			}
			return false;
		}
	}
	
	
	
	
	
	
	public static class LanguageComboBox extends ExportComboBoxObject<String>
	{
		private static final String DEFAULT_LANGUAGE_ABBREVIATION = "en";
		private final List<ClientLanguage> m_ClientLanguageList;
		
		
		public LanguageComboBox()
		{
			super();
			m_ComboBox = new JComboBox<String>();
			
			// The combo items follow the list order after sorting, and getLanguageAbbreviation
			// walks the same list.
			ClientLanguageList cll = new ClientLanguageList();
			cll.sortLanguageList(true);
			m_ClientLanguageList = cll.getLanguageList();
			
			for (ClientLanguage lang : m_ClientLanguageList)
			{
				m_ComboBox.addItem(lang.toString());
			}
			
			this.setLanguage(DEFAULT_LANGUAGE_ABBREVIATION);
		}
		
		/**
		 * The first language with an equal abbreviation wins. The combo is searched by
		 * getDescription(), while the constructor filled it with toString(). An unknown
		 * abbreviation returns false and keeps the selection.
		 */
		public boolean setLanguage(String abbreviation)
		{
			for(ClientLanguage lang : m_ClientLanguageList)
			{
				if(lang.getAbbreviation().equals(abbreviation))
				{
					m_ComboBox.setSelectedItem(lang.getDescription());
					return true;
				}
			}
			
			return false;
		}
		
		public String getLanguageAbbreviation()
		{
			String currentLanguage = (String) m_ComboBox.getSelectedItem();

			for(ClientLanguage lang : m_ClientLanguageList)
			{
				if (currentLanguage.equals(lang.getDescription()))
				{
					return lang.getAbbreviation();
				}
			}
			// Empty string when the selected text matches no description.
			return "";
		}
	}
	
	
	
	
	/**
	 * m_jComponents is indexed by the IDX_COMP_ constants, so COMPONENT_COUNT must stay one more
	 * than the largest index.
	 */
	public static class ViewerExportPanel extends ExportComponent
	{
		public static final int IDX_COMP_CHECKBOX_EXPORT_WITH_VIEWER = 0;
		public static final int IDX_COMP_CHECKBOX_SKIP_VIEWER_LAUNCHER = 1;
		public static final int IDX_COMP_COMBOBOX_VIEWER_PLATFORM = 2;
		public static final int IDX_COMP_COMBOBOX_VIEWER_LANGUAGE = 3;
		
		public static final int COMPONENT_COUNT = 4;
		
		
		public JComponent[] m_jComponents = new JComponent[COMPONENT_COUNT];
		JPanel m_Panel;
		
		LanguageComboBox m_languageCB;
		PlatformComboBox m_platformCB;
		
		
		public ViewerExportPanel()
		{
			m_languageCB = new LanguageComboBox();
			m_platformCB = new PlatformComboBox();
			
			m_Panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			
			JCheckBox checkExportWithViewer = new JCheckBox(ResImg.L_EXP_WITHVIEWER);
			m_Panel.add(checkExportWithViewer);
			m_jComponents[IDX_COMP_CHECKBOX_EXPORT_WITH_VIEWER] = checkExportWithViewer;
			// Clicking the checkbox fires this action listener and syncs the dependent controls.
			// Programmatic selection goes through setExportWithViewerSelected instead, because
			// setSelected on a checkbox fires no ActionEvent.
			checkExportWithViewer.addActionListener(l -> { setExportWithViewerSelected(checkExportWithViewer.isSelected()); });
			
			JCheckBox checkSkipViewerLauncher = new JCheckBox(ResImg.L_EXP_SKIPLAUNCHER);
			m_Panel.add(checkSkipViewerLauncher);
			m_jComponents[IDX_COMP_CHECKBOX_SKIP_VIEWER_LAUNCHER] = checkSkipViewerLauncher;

			JPanel platformPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			platformPanel.add(new JLabel(ResResource.L_PLATFORM));
			platformPanel.add(PanelFactory.createFillerX(3));
			platformPanel.add(m_platformCB.getComponent());
			LayoutTools.makeSameSize(new JComponent[] {platformPanel, m_platformCB.getComponent()}, (short) 2);
			m_Panel.add(platformPanel);
			m_jComponents[IDX_COMP_COMBOBOX_VIEWER_PLATFORM] = m_platformCB.getComponent();
					
			JPanel languagePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			languagePanel.add(new JLabel(ResImg.L_EXP_VIEWERLANGUAGE));
			languagePanel.add(PanelFactory.createFillerX(3));
			languagePanel.add(m_languageCB.getComponent());
			LayoutTools.makeSameSize(new JComponent[] {languagePanel, m_languageCB.getComponent()}, (short) 2);
			m_Panel.add(languagePanel);
			m_jComponents[IDX_COMP_COMBOBOX_VIEWER_LANGUAGE] = m_languageCB.getComponent();
			
			// The dependent controls start disabled to match the initially unselected
			// export-with-viewer checkbox.
			checkSkipViewerLauncher.setEnabled(false);
			m_platformCB.setEnabled(false);
			m_languageCB.setEnabled(false);
		}
		
		/**
		 * Adding ActionListener to specific element
		 * @param idx use constants {@literal IDX_COMP_CHECKBOX_ ...} or {@literal IDX_COMP_COMBOBOX_ ...}
		 * @param l ActionListener
		 */
		public void addActionListener(int idx, ActionListener l)
		{
			// An invalid index gives null, which matches neither instanceof, so the listener is
			// silently dropped.
			JComponent c = getChildComponent(idx);
			if (c instanceof JCheckBox) ((JCheckBox) c).addActionListener(l);
			if (c instanceof JComboBox<?>) ((JComboBox<?>) c).addActionListener(l);
		}

		@Override
		public JComponent getComponent()
		{
			return m_Panel;
		}
		
		/**
		 * Returning specific element inside this component
		 * @param idx use constants {@literal IDX_COMP_CHECKBOX_ ...} or {@literal IDX_COMP_COMBOBOX_ ...}
		 * @return JComponent at index, or null, if invalid index
		 */
		public JComponent getChildComponent(int idx)
		{
			if (0 <= idx && idx < COMPONENT_COUNT)
			{
				return m_jComponents[idx];
			}
			
			return null;
		}

		/**
		 * Hiding specific element inside this component
		 * @param idx use constants {@literal IDX_COMP_CHECKBOX_ ...} or {@literal IDX_COMP_COMBOBOX_ ...}
		 */
		public void hideChildComponent(int idx)
		{
			JComponent c = getChildComponent(idx);
			if (c != null) c.setVisible(false);
		}
		
		/**
		 * Checking if exportWithViewer is selected in GUI
		 * @return exportWithViewer is selected in GUI
		 */
		public boolean isExportWithViewerSelected()
		{
			return isSelected(IDX_COMP_CHECKBOX_EXPORT_WITH_VIEWER);
		}
		
		/**
		 * Setting enabled state of exportWithViewer checkbox
		 * @param enabled boolean
		 */
		public void setExportWithViewerEnabled(boolean enabled)
		{
			setEnabled(IDX_COMP_CHECKBOX_EXPORT_WITH_VIEWER, enabled);
			// Disabling also clears the selection, which disables the launcher checkbox and both
			// combos. Enabling leaves the selection as it was.
			if (!enabled) setExportWithViewerSelected(enabled);
		}
		
		/**
		 * Setting selection of exportWithViewer checkbox in GUI
		 * @param selected boolean
		 */
		public void setExportWithViewerSelected(boolean selected)
		{
			// This keeps the launcher checkbox and both combos enabled exactly when
			// export-with-viewer is selected.
			setSelected(IDX_COMP_CHECKBOX_EXPORT_WITH_VIEWER, selected);
			setEnabled(IDX_COMP_CHECKBOX_SKIP_VIEWER_LAUNCHER, selected);
			m_languageCB.setEnabled(selected);
			m_platformCB.setEnabled(selected);
		}
		
		/**
		 * Checking if skipViewerLauncher is selected in GUI
		 * @return skipViewerLauncher is selected in GUI
		 */
		public boolean isSkipViewerLauncherSelected()
		{
			return isSelected(IDX_COMP_CHECKBOX_SKIP_VIEWER_LAUNCHER);
		}
		
		/**
		 * Setting selection of skipViewerLauncher checkbox in GUI
		 * @param selected boolean
		 */
		public void setSkipViewerLauncherSelected(boolean selected)
		{
			setSelected(IDX_COMP_CHECKBOX_SKIP_VIEWER_LAUNCHER, selected);
		}
		
		/**
		 * Setting enabled state of the nth element in GUI
		 * @param idx use constants {@literal IDX_COMP_CHECKBOX_ ...} or {@literal IDX_COMP_COMBOBOX_ ...}
		 * @param enabled boolean
		 */
		private void setEnabled(int idx, boolean enabled)
		{
			// These private helpers do no range check, so callers must pass the IDX_COMP_
			// constants.
			JComponent c = m_jComponents[idx];
			if (c != null) c.setEnabled(enabled);
		}
		
		/**
		 * Checking selection state of the nth element in GUI
		 * @param idx use constants {@literal IDX_COMP_CHECKBOX_ ...} or {@literal IDX_COMP_COMBOBOX_ ...}
		 * @return element is selected in GUI, or false if not a checkbox
		 */
		private boolean isSelected(int idx)
		{
			JComponent c = m_jComponents[idx];
			if (c == null) return false;
			
			// The combo entries always report false here.
			if (c instanceof JCheckBox) return ((JCheckBox) c).isSelected();
			
			return false;
		}
		
		/**
		 * Setting selection state of the nth element in GUI
		 * @param idx use constants {@literal IDX_COMP_CHECKBOX_ ...} or {@literal IDX_COMP_COMBOBOX_ ...}
		 * @param selected boolean
		 */
		private void setSelected(int idx, boolean selected)
		{
			JComponent c = m_jComponents[idx];
			if (c == null) return;
			if (c instanceof JCheckBox) ((JCheckBox) c).setSelected(selected);
		}
		
		/**
		 * use {@link ExportGUIComponentFactory#LanguageComboBox LanguageCombobox}
		 * @see ExportGUIComponentFactory#LanguageComboBox LanguageCombobox
		 * @return the viewerLanguage abbreviation
		 */
		public String getLanguageAbbreviation()
		{
			return m_languageCB.getLanguageAbbreviation();
		}
		/**
		 * use {@link ExportGUIComponentFactory#LanguageComboBox LanguageCombobox}
		 * @see ExportGUIComponentFactory#LanguageComboBox LanguageCombobox
		 * @param abbreviation abbreviation 
		 * @return true when viewerLanguage set to abbreviation is a valid abbv in the list of available languages
		 */
		public boolean setLanguage(String abbreviation)
		{
			return m_languageCB.setLanguage(abbreviation);
		}
		
		/**
		 * use {@link ExportGUIComponentFactory#PlatformComboBox PlatformComboBox}
		 * @see ExportGUIComponentFactory#PlatformComboBox PlatformComboBox
		 * @return the platform type selected in the platformComboBox
		 */
		public int getPlatform()
		{
			return m_platformCB.getPlatform();
		}
		
		/**
		 * use {@link ExportGUIComponentFactory#PlatformComboBox PlatformComboBox}
		 * @see ExportGUIComponentFactory#PlatformComboBox PlatformComboBox
		 * @param platformType int platform type
		 * @return true when platformType is one of the platforms of the platformComboBox 
		 */
		public boolean setPlatform(int platformType)
		{
			return m_platformCB.setPlatform(platformType);
		}
	}
	
	
	
	
	
	public static class ExportMediaPanel extends ExportComponent
	{
		private JPanel m_panel;
		private JRadioButton[] m_radioButtons;
		private BurningSpeedComboBox m_cbBurnSpeed;
		
		public static final int IDX_RB_EXPORT_FILE = 0;
		public static final int IDX_RB_EXPORT_ISO_IMAGE = 1;
		public static final int IDX_RB_EXPORT_CD = 2;
		public static final int IDX_RB_EXPORT_AS_NEW_IMAGE = 3;
		
		private final int RB_BUTTON_GROUP_SIZE = 4;
		
		
		
		public ExportMediaPanel()
		{
			m_panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			
			m_radioButtons = new JRadioButton[RB_BUTTON_GROUP_SIZE];
			
			m_radioButtons[IDX_RB_EXPORT_FILE] = new JRadioButton(ResImg.L_EXP_TOFOLDER);
			m_radioButtons[IDX_RB_EXPORT_ISO_IMAGE] = new JRadioButton(ResImg.L_EXP_TOISO);
			m_radioButtons[IDX_RB_EXPORT_CD] = new JRadioButton(ResImg.L_EXP_BURNTOCD);
			m_radioButtons[IDX_RB_EXPORT_AS_NEW_IMAGE] = new JRadioButton(ResImg.L_EXP_ASNEWIMAGE);

			// select first button not disabled
			selectFirstEnabledRadioButton();
			
			ButtonGroup bg = new ButtonGroup();
			for(int i=0;i< m_radioButtons.length;i++)
			{
				JRadioButton jrb = m_radioButtons[i];
				jrb.setMargin(new Insets(0, 0, 0, 0));
				m_panel.add(jrb);
				bg.add(jrb);
				
				// Add the burn speed dropdown fields at the suited index
				if (i == IDX_RB_EXPORT_CD )
				{
					m_cbBurnSpeed = new BurningSpeedComboBox();
					// At this point the file button is selected, so the combo starts disabled.
					m_cbBurnSpeed.setEnabled(m_radioButtons[IDX_RB_EXPORT_CD].isSelected());					
					JPanel burnSpeedPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
					burnSpeedPanel.add(PanelFactory.createFillerX(20));
					burnSpeedPanel.add(m_cbBurnSpeed.getComponent());
					m_panel.add(burnSpeedPanel);
				}
			}
			// This is attached after the loop because m_cbBurnSpeed is only created inside it. An
			// ItemListener fires on both selection and deselection, so the combo tracks the CD
			// button either way.
			m_radioButtons[IDX_RB_EXPORT_CD].addItemListener(l -> {
				m_cbBurnSpeed.setEnabled(m_radioButtons[IDX_RB_EXPORT_CD].isSelected());
			});
		}

		@Override
		public JPanel getComponent()
		{
			return m_panel;
		}
		
		public void addActionListenerToRadioButton(int idx, ActionListener l)
		{
			if(idx < 0 || idx >= RB_BUTTON_GROUP_SIZE)
			{
				throw new IllegalArgumentException("Invalid index: "+idx);
			}
			
			m_radioButtons[idx].addActionListener(l);
		}

		public void addItemListenerToRadioButton(int idx, ItemListener l)
		{
			if (idx < 0 || idx >= RB_BUTTON_GROUP_SIZE)
			{
				throw new IllegalArgumentException("Invalid index: " + idx);
			}

			m_radioButtons[idx].addItemListener(l);
		}
		
		/**
		 * @return the selected burn speed from combobox
		 */
		public int getSelectedBurnSpeed()
		{
			return m_cbBurnSpeed.getSelectedBurnSpeed();
		}
		
		/**
		 * @return the index of selected radio button or -1 if none is selected
		 */
		public int getSelectedRadioButtonIndex()
		{
			for(int i=0;i< m_radioButtons.length;i++)
			{
				if(m_radioButtons[i].isSelected())
				{
					return i;
				}
			}
			
			return -1;
		}
		
		/**
		 * Selection of first Radiobutton, that is enabled and visible
		 */
		private void selectFirstEnabledRadioButton()
		{
			for (JRadioButton jrb : m_radioButtons)
			{
				// isVisible() checks only the button's own flag. If no button qualifies, the
				// selection is left unchanged.
				if(jrb.isEnabled() && jrb.isVisible())
				{
					jrb.setSelected(true);
					break;
				}
			}
		}		
		
		/**
		 * if disables an enabled but selected Radiobutton a different Radiobutton is selected, that is enabled and visible
		 * @param idx index of the target RadioButton
		 * @param bEnabled enable or disable the target RadioButton
		 * @param surgery disables auto-selection of different radiobutton
		 * @throws IllegalArgumentException when invalid index (see constants {@literal IDX_RB_EXPORT_ ...})
		 */
		public void setRadioButtonEnabled(int idx, boolean bEnabled, boolean surgery) throws IllegalArgumentException
		{
			if(idx < 0 || idx >= RB_BUTTON_GROUP_SIZE)
			{
				throw new IllegalArgumentException("Invalid index: "+idx);
			}
			m_radioButtons[idx].setEnabled(bEnabled);
			
			// enable/disable the burn speed combo box when the CD RadioButton is enabled/disabled
			if (idx == IDX_RB_EXPORT_CD )
			{
				// This follows the enabled state alone. The item listener changes it again on the
				// next change in CD selection.
				m_cbBurnSpeed.setEnabled(bEnabled);
			}
			
			// Inside a ButtonGroup, setSelected(false) does not clear the group's selection. The
			// selection moves only when selectFirstEnabledRadioButton selects another button. With
			// surgery set, the disabled button therefore stays selected.
			if(!bEnabled && m_radioButtons[idx].isSelected())
			{
				m_radioButtons[idx].setSelected(false);
				if(!surgery)
					selectFirstEnabledRadioButton();
			}
		}

		/**
		 * Change of selection, if target RadioButton is visible and not disabled
		 * @param idx index of the target RadioButton
		 * @throws IllegalArgumentException when invalid index (see constants {@literal IDX_RB_EXPORT_ ...})
		 */
		public void setRadioButtonSelected(int idx) throws IllegalArgumentException
		{
			if (idx < 0 || idx >= RB_BUTTON_GROUP_SIZE)
			{
				throw new IllegalArgumentException("Invalid index: " + idx);
			}
			
			// A disabled or hidden button is silently not selected.
			if(m_radioButtons[idx].isEnabled() && m_radioButtons[idx].isVisible())
				m_radioButtons[idx].setSelected(true);
		}
		
		/**
		 * if not visible a different Radiobutton is selected, that is enabled and visible
		 * @param idx index of the target RadioButton
		 * @param bVisible show or hide the target RadioButton
		 * @throws IllegalArgumentException when invalid index (see constants {@literal IDX_RB_EXPORT_ ...})
		 */
		public void setRadioButtonVisible(int idx, boolean bVisible) throws IllegalArgumentException
		{
			if(idx < 0 || idx >= RB_BUTTON_GROUP_SIZE)
			{
				throw new IllegalArgumentException("Invalid index: "+idx);
			}
			m_radioButtons[idx].setVisible(bVisible);
			
			// show/hide the burn speed combo box when the CD RadioButton is shown/hidden
			if (idx == IDX_RB_EXPORT_CD )
			{
				// Only the combo is hidden. Its filler row stays in the panel.
				m_cbBurnSpeed.setVisible(bVisible);
			}
			
			if(!bVisible && m_radioButtons[idx].isSelected())
			{
				m_radioButtons[idx].setSelected(false);
				selectFirstEnabledRadioButton();
			}
		}
		
		/**
		 * Sets the selected burn speed for combobox
		 * @param speed burn speed
		 */
		public void setSelectedBurnSpeed(int speed)
		{
			m_cbBurnSpeed.setSelectedBurnSpeed(speed);
		}
	}
	
	
	
	public static class BurningSpeedComboBox extends ExportComboBoxObject<String>
	{
		// LinkedHashMap obeys order of creation (insertion-order) (to sort by speed rather than alphabeth)
        private static LinkedHashMap<String, Integer> m_hmWriteOptions = new LinkedHashMap<String, Integer>();
        static
        {
        	
        	m_hmWriteOptions.put(ResResource.L_CD_BURN_FASTEST_SPEED, -1);
        	m_hmWriteOptions.put("32X", 32);
        	m_hmWriteOptions.put("16X", 16);
        	m_hmWriteOptions.put("8X", 8);
        	m_hmWriteOptions.put("4X", 4);
        	m_hmWriteOptions.put("2X", 2);
        	m_hmWriteOptions.put("1X", 1);
        	m_hmWriteOptions.put(ResResource.L_CD_BURN_SLOWEST_SPEED, 0);
        }
        
        public BurningSpeedComboBox()
        {        	
        	super();

        	m_ComboBox = new JComboBox<String>();
            m_ComboBox = new JComboBox<String>(m_hmWriteOptions.keySet().toArray(new String[0]));
    		// Capping the maximum at the preferred size keeps the X_AXIS row from stretching the
    		// combo.
    		m_ComboBox.setMaximumSize(m_ComboBox.getPreferredSize());
        }
      	/**
		 * @return the selected burn speed from combobox
		 */
		public int getSelectedBurnSpeed()
		{
			// Every combo item is a key of the map, so any selected item finds its value.
			return m_hmWriteOptions.get(m_ComboBox.getSelectedItem());
		}
		
		public void setSelectedBurnSpeed(int speed)
		{
			for(Map.Entry<String, Integer> entry : m_hmWriteOptions.entrySet())
			{
				// The Integer is unboxed, so this compares values, not references. Values are
				// distinct, so at most one entry matches. An unmatched speed is only logged and
				// leaves the selection unchanged.
				if(entry.getValue() == speed)
				{
					m_ComboBox.setSelectedItem(entry.getKey());
					return;
				}
			}
			RxLogWriter.LOG.info(getClass().getSimpleName()+"::setSelectedBurnSpeed: no matching value found for speed: "+speed);
		}
	}
}
