/*
 * Builds and drives one row of an object-browser list in Swing: a basic object row, a group
 * header, a group-wide toolbar, an image slider, a gradient color bar or a comment row, depending
 * on which create method is called. The show and style setters store flags that the create methods
 * read, so they must run before the panel is built; later setters then restyle the built
 * components. Each button, checkbox, slider and comment edit reports back to the owning
 * ObjectSelectionGroup by id, group key or object type. Grouped child elements are nested inside
 * the parent's base panel, and color, alert, bold and selection changes recurse into them.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.BoxIconButton;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.compare.SuperimposeUI;
import torrotor.implant.UserSettingsImplantsTab;
import torrotor.implant.UserSettingsTMJTab;
import torrotor.module.ImageController;
import torrotor.panoramic.UserSettingsExplorerTab;
import torrotor.panoramic.UserSettingsGeneral;
import torrotor.panoramic.UserSettingsPanoramicTab;
import torrotor.res.ResImg3D;
import torrotor.surgery.OperationStepObjectBrowserGroup;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

/**
 * Elements sort by their display text through compareTo. Grouped child elements form a tree
 * through m_GroupedElements and m_ParentElement, and a click on a child row is handled on behalf
 * of its parent.
 */
public class ObjectSelectionElement implements Comparable {
	/**
	 * Row kind. Among the shown code, only HEADER_ELEMENT changes behavior: it sends eye button
	 * clicks to the group by group key instead of by id. BASIC_ELEMENT is the default.
	 */
	private enum elementType {
		BASIC_ELEMENT,
		HEADER_ELEMENT,
		TOOL_ELEMENT
	}

	private elementType			m_Type					= elementType.BASIC_ELEMENT;
	/**
	 * Runs the comment placeholder fade-in. It is non-null only while a fade is running, which
	 * also blocks a second one from starting; m_FadeInColor counts the fade steps from 1 to 10.
	 */
	private Timer				m_FadeInTimer			= null;
	private int					m_FadeInColor			= 0;
	private ObjectSelectionGroup m_OBGroup;
	/**
	 * Id and object type are passed back in the per-element group callbacks. Both stay -1 until
	 * set; the object type is set only by the four-argument createBasicElementPanel.
	 */
	private int					m_Id					= -1;
	private int					m_ObjectType			= -1;
	private String				m_GroupKey;
	private JPanel				m_ElementPanel;
	private JPanel				m_BasePanel;
	private JLabel				m_TextLabel;
	private JTextField			m_TextField;
	private JCheckBox			m_Checkbox;
	private JButton				m_UpButton;
	private JButton				m_DownButton;
	private JButton				m_ColorButton;
	private JButton				m_DeleteButton;
	private JButton				m_AlignButton;
	private JToggleButton		m_EyeButton;
	private JToggleButton		m_GroupButton;
	private JButton				m_DistanceMeasurementButton;
	private JToggleButton		m_VerticalArrowButton;
	private JButton				m_PropButton;
	protected JButton			m_LockButton;
	private JButton				m_AddButton;
	private String				m_Text;
	private String				m_CommentText;
	private JLabel				m_CommentTextLabel;
	private JPanel				m_CommentPanel;
	private JTextField			m_CommentTextField;
	/**
	 * Placeholder used when no comment exists. A null comment is replaced by this text. An empty
	 * comment shows it in the background color, so it only appears during the hover fade-in.
	 */
	private String				m_EmptyCommentText		= "Add comment";
	private String				m_TooltipText			= null;
	private String				m_SliderValueUnit		= "";
	/**
	 * Full row width in pixels. Each create method starts from it and subtracts the width of every
	 * strut and button it adds, and the text label gets what is left.
	 */
	private int					m_MaxWidth;
	private int					m_Height				= 20;
	private Color				m_ElementColor;
	/**
	 * When set, the label is forced to red in createPanel, setMousePressColor and setDefaultColor
	 * alike.
	 */
	private boolean				m_Undefined				= false;
	private Color				m_GroupColor			= LAFConstants.DARK_BLUE;
	private Color				m_HeaderTextColor		= Color.WHITE;
	private Color				m_ColumnTextColor		= Color.BLACK;
	private Color				m_AlertBgColor			= new Color(0xd50000);
	private Color				m_AlertFgColor			= Color.WHITE;
	/**
	 * The m_Show flags below are mostly read while a panel is being built, so changing them
	 * afterwards does not add or remove controls. setSelected and isCheckboxSelected also consult
	 * m_ShowCheckBox, and the enable setters consult their button's flag.
	 */
	private boolean				m_ShowCheckBox			= true;
	private boolean				m_ShowColorButton		= true;
	private boolean				m_ShowProperties		= false;
	private boolean				m_ShowUp				= false;
	private boolean				m_ShowDown				= false;
	private boolean				m_ShowDeleteButton		= false;
	private boolean				m_ShowLockButton		= false;
	private boolean				m_ShowAlignButton		= false;
	private boolean				m_ShowEyeButton			= false;
	private boolean				m_ShowGroupButton		= false;
	private boolean				m_ShowDistanceMeasurementButton = false;
	private boolean				m_ShowComment			= false;
	private boolean				m_ShowVerticalArrowButton = false;
	/**
	 * In toggle mode a click flips m_PanelToggled and reports elementToggled instead of
	 * elementSelected.
	 */
	private boolean				m_ToggleMode			= false;
	private boolean				m_PanelToggled			= false;
	private boolean				m_ShowAddButton			= false;
	private boolean				m_CheckBoxFirst			= false;
	/**
	 * When false, a click on the row flips the checkbox instead of selecting the element, unless
	 * m_LockState is set.
	 */
	private boolean				m_PanelSelectingAllowed	= true;
	/**
	 * createImageSliderElementPanel replaces this instance. The default one keeps the slider
	 * getters and setters usable on other row kinds.
	 */
	private JSlider				m_Slider				= new JSlider();
	private boolean				m_AlignButtonEnabled	= false;
	/**
	 * Child rows shown inside this row's base panel. The list must be filled before a create
	 * method runs, because that is the only time their panels are added.
	 */
	private Vector<ObjectSelectionElement> m_GroupedElements = new Vector<ObjectSelectionElement>();
	private ObjectSelectionElement m_ParentElement;
	private boolean				m_HeaderColors			= false;
	private boolean				m_AlertState			= false;
	private boolean				m_LockState				= false;
	/**
	 * Plain and undefined fonts derive a 12 pt size from the look-and-feel's medium font; the bold
	 * and header fonts use that font unchanged.
	 */
	private Font				m_PlainFont				= RomexisLookAndFeel.getMediumFont().deriveFont(12f);
	private Font				m_UndefinedFont			= RomexisLookAndFeel.getMediumFont().deriveFont(Font.ITALIC, 12f);
	private Font				m_BoldFont				= RomexisLookAndFeel.getMediumFont();
	private Font				m_HeaderFont			= RomexisLookAndFeel.getMediumFont();
	/**
	 * m_ValueFormat and m_SliderScale turn the raw slider integer into the label text; the group
	 * still receives the unscaled value.
	 */
	DecimalFormat				m_ValueFormat			= new DecimalFormat("0");
	private double				m_SliderScale			= 1;
	private String				m_UpButtonTooltip		= ResImg3D.L_INCREASE_IMPLANT_SLEEVE_DIST;
	private String				m_DownButtonTooltip		= ResImg3D.L_DECREASE_IMPLANT_SLEEVE_DIST;
	private String				m_GroupButtonTooltip	= ResImg3D.L_GROUP_IMPLANT_AND_CROWN;
	private String				m_VerticalArrowTooltip	= ResImg3D.L_ATTACHED_TO_UPPER_LOWER_JAW;
	private String				m_DownwardArrowTooltip	= ResImg3D.L_ATTACHED_TO_LOWER_JAW;
	private String				m_UpwardArrowTooltip	= ResImg3D.L_ATTACHED_TO_UPPER_JAW;
	private String				m_DistanceMeasumentTooltip = "Create a distance measurement";

	/**
	 * Selects the dark variants of the loaded icons and marks the checkboxes with the dark-button
	 * client property.
	 */
	boolean						m_IsDark				= true;

	/**
	 * BORDER draws a line border in the group's select color around a selected row. BACKGROUND
	 * fills the row and its children with that color instead.
	 */
	private SelectedStateRenderingMode m_selectedStateRenderingMode = SelectedStateRenderingMode.BORDER;
	public enum SelectedStateRenderingMode {
		BACKGROUND,
		BORDER
	}

	/**
	 * Together with the grouped elements and the rendering mode, this decides in mustCreateBorder
	 * whether a row gets an initial line border.
	 */
	private ElementBorderStyle m_borderStyle = ElementBorderStyle.NONE;
	public enum ElementBorderStyle {
		NONE,
		INVISIBLE,
		VISIBLE
	}



	public ObjectSelectionElement(ObjectSelectionGroup group, int maxWidth) {
		this(group, maxWidth, true);
	}

	/**
	 * The group's element text color becomes the row text color, so the group must already be
	 * non-null here.
	 */
	public ObjectSelectionElement(ObjectSelectionGroup group, int maxWidth, boolean dark) {
		m_OBGroup    = group;
		m_MaxWidth   = maxWidth;
		m_IsDark     = dark;
		m_ColumnTextColor = m_OBGroup.m_ElementTextColor;
	}

	/**
	 * Leaves the group and the width unset, so initElement has to run before any create method.
	 * initElement does not copy the group's text color, which stays at its default black.
	 */
	public ObjectSelectionElement() {
	}

	public void initElement(ObjectSelectionGroup group, int maxWidth) {
		m_OBGroup  = group;
		m_MaxWidth = maxWidth;
	}

	/**
	 * A null list is ignored and the existing list is kept. The error is logged because the create
	 * methods add the grouped panels only once, while building, so a list set afterwards never
	 * appears in the row.
	 */
	public void setGroupedElements(Vector<ObjectSelectionElement> groupedElements) {
		if (groupedElements != null) {
			m_GroupedElements = groupedElements;
		}

		if (m_BasePanel != null) {
			RxLogWriter.LOG.error("grouped elements should be set before GUI of main element is created! Otherwise grouped elements are not noted.");
		}
	}

	public Vector<ObjectSelectionElement> getGroupedElements() {
		return m_GroupedElements;
	}

	/**
	 * Counts this row plus all its descendants recursively. For example, one child that has two
	 * children of its own gives 1 + (1 + 1 + 1) = 4.
	 */
	public int getRowCnt() {
		int cnt = 1;

		for (ObjectSelectionElement elem : m_GroupedElements) {
			cnt += elem.getRowCnt();
		}

		return cnt;
	}

	public void setParentElement(ObjectSelectionElement parentElement) {
		m_ParentElement = parentElement;
	}

	public ObjectSelectionElement getParentElement() {
		return m_ParentElement;
	}

	public void setHeaderColors(boolean headerColors) {
		m_HeaderColors = headerColors;
	}

	/**
	 * Builds the group-wide toolbar row, whose buttons act on whatever is selected in the group
	 * rather than on one object. Each enabled control is appended left to right in this order:
	 * eye, label, align, group, distance, lock, add, delete, color. The checkbox goes either first
	 * or last. Each control's width plus its surrounding struts is subtracted from textWidth, so
	 * the label fills the remaining space.
	 */
	public void createToolPanel(String text) {
		// Reserved width for the checkbox column. For example, a 13 px icon reserves 21 px, and
		// the checkbox then costs 4 + 21 = 25 px including its leading strut.
		int checkWid = UIManager.getIcon("CheckBox.icon").getIconWidth() + 8;
		int textWidth = m_MaxWidth;

		m_Text     = text;
		m_TextLabel = new JLabel(m_Text);
		m_TextLabel.setHorizontalTextPosition(JLabel.CENTER);

		m_TextLabel.setFont(m_HeaderFont);
		m_TextLabel.setBackground(m_OBGroup.getHeaderBackgroudColor());
		m_TextLabel.setForeground(m_OBGroup.getHeadertextColor());
		m_BasePanel                              = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setBackground(m_OBGroup.getHeaderBackgroudColor());
		m_ElementPanel                           = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setBackground(m_OBGroup.getHeaderBackgroudColor());
		// A double click anywhere on the toolbar row is passed to the group through
		// toolDoubleClicked.
		m_ElementPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (me.getClickCount() > 1) {
					m_OBGroup.toolDoubleClicked();
				}
			}
		});
		m_ElementPanel.add(Box.createHorizontalStrut(6));
		textWidth -= 6;
		m_Checkbox                           = new JCheckBox();

		if (m_IsDark) {
			m_Checkbox.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		}

		// The single checkbox is placed either here or at the end of the row. In both places it
		// checks or unchecks every element through allSelected.
		if (m_ShowCheckBox && m_CheckBoxFirst) {
			m_Checkbox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					m_OBGroup.allSelected(m_Checkbox.isSelected());
				}
			});
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			JPanel p =  new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.add(m_Checkbox);
			p.add(Box.createVerticalStrut(5));
			p.setOpaque(false);
			m_ElementPanel.add(p);
			textWidth = textWidth - 4 - checkWid;
		}

		if (m_ShowEyeButton) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The same eye state is sent twice, first to allEyesSelected and then to
					// eyeSelected, in that order.
					m_OBGroup.allEyesSelected(m_EyeButton.isSelected());
					m_OBGroup.eyeSelected(m_EyeButton.isSelected());
				}
			};


			m_EyeButton = (JToggleButton)ButtonFactory.createButton(action, ResUI.loadImageIcon("i_eye_d_primary.png", m_IsDark), ResUI.loadImageIcon("i_eye_s_primary.png", m_IsDark), ResUI.loadImageIcon("i_eye_s_selected.png", m_IsDark), ResImg.L_SHOW_HIDE, true, "");
			m_EyeButton.setOpaque(false);
			// Eye buttons start in the selected state, matching the element rows built by
			// createPanel.
			m_EyeButton.setSelected(true);
			m_ElementPanel.add(m_EyeButton);
			m_ElementPanel.add(Box.createHorizontalStrut(8));
			textWidth = textWidth - m_EyeButton.getPreferredSize().width - 8;
		}

		m_ElementPanel.add(m_TextLabel);


		if (m_ShowAlignButton) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_OBGroup.alignSelected();
				}
			};

			m_AlignButton = (JButton)ButtonFactory.createButton(action, ResUI.loadImageIcon("i_align_20_primary.png", m_IsDark), ResUI.loadImageIcon("i_align_20_selected.png", m_IsDark), ResUI.loadImageIcon("i_align_20_selected.png", m_IsDark), ResImg3D.L_ALIGN_IMPLANTS, false, "");
			m_AlignButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_AlignButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			textWidth = textWidth - 4 - m_AlignButton.getPreferredSize().width - 4;
		}

		if (m_ShowGroupButton) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_OBGroup.groupSelected(m_GroupButton.isSelected());
				}
			};
			m_GroupButton = (JToggleButton)ButtonFactory.createButton(action, ResUI.loadImageIcon("i_link_20.png", m_IsDark), ResUI.loadImageIcon("i_link_20_s.png", m_IsDark), ResUI.loadImageIcon("i_link_20_s.png", m_IsDark), m_GroupButtonTooltip, true, "");
			m_GroupButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_GroupButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			textWidth = textWidth - 4 - m_GroupButton.getPreferredSize().width - 4;
		}

		if (m_ShowDistanceMeasurementButton) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// After one request the button disables itself; it is only re-enabled through
					// setDistanceMeasurementButtonEnabled.
					m_OBGroup.createDistanceMeasurement();
					m_DistanceMeasurementButton.setEnabled(false);
				}
			};
			m_DistanceMeasurementButton = (JButton)ButtonFactory.createButton(action, ResUI.loadImageIcon("i_link_20.png", m_IsDark), ResUI.loadImageIcon("i_link_20_s.png", m_IsDark), ResUI.loadImageIcon("i_link_20_s.png", m_IsDark), m_DistanceMeasumentTooltip, false, "");
			m_DistanceMeasurementButton.setOpaque(false);
			m_DistanceMeasurementButton.setEnabled(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_DistanceMeasurementButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			textWidth = textWidth - 4 - m_DistanceMeasurementButton.getPreferredSize().width - 4;
		}

		if (m_ShowLockButton) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Locking needs at least one selected object. Otherwise an information dialog
					// is shown and nothing is locked.
					if (m_OBGroup.hasSelectedObjects()) {
						m_OBGroup.lockSelected(true);
					} else {
						JOptionPane.showMessageDialog(m_OBGroup.getDialogOwner(), ResImg3D.L_LOCKING_INFO_MSG, ResImg3D.L_LOCKING_INFO_TITLE, JOptionPane.INFORMATION_MESSAGE);
					}
				}
			};
			m_LockButton = (JButton)ButtonFactory.createButton(action, ResUI.loadImageIcon("i_locked_primary.png", m_IsDark), ResUI.loadImageIcon("i_locked_selected.png", m_IsDark), ResUI.loadImageIcon("i_locked_selected.png", m_IsDark), ResImg.l_LOCK, false, "");
			m_LockButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_LockButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			textWidth = textWidth - 4 - m_LockButton.getPreferredSize().width - 4;
		}

		if (m_ShowAddButton) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_OBGroup.addNew();
				}
			};
			m_AddButton = (JButton)ButtonFactory.createButton(action, ResImg.loadIcon("i_add_20_primary.png"), ResImg.loadIcon("i_add_20_selected.png"), ResImg.loadIcon("i_add_20_selected.png"), RxText.L_ADD, false, "");
			m_AddButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_AddButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			textWidth = textWidth - 4 - m_AddButton.getPreferredSize().width - 4;
		}

		if (m_ShowDeleteButton) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The selected objects are deleted only on an explicit Yes; No or closing the
					// dialog leaves everything unchanged.
					int opt = JOptionPane.showConfirmDialog(m_OBGroup.getDialogOwner(), m_OBGroup.m_DeleteConfirmText, RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);

					if (opt == JOptionPane.YES_OPTION) {
						m_OBGroup.deleteSelected();
					}
				}
			};
			m_DeleteButton = (JButton)ButtonFactory.createButton(action, ResUI.loadImageIcon("i_trash.png", m_IsDark), ResUI.loadImageIcon("i_trash_s.png", m_IsDark), ResUI.loadImageIcon("i_trash_s.png", m_IsDark), ResImg.L_DELETE_SELECTED, false, "");
			m_DeleteButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_DeleteButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			textWidth = textWidth - 4 - m_DeleteButton.getPreferredSize().width - 4;
		}

		if (m_ShowColorButton) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					QuickColorChooser qcc = null;

					// The chooser is parented to the group's JDialog owner when one exists,
					// otherwise to its general dialog owner. A null color from getColor leaves the
					// selection unchanged.
					if (m_OBGroup.getJDialogOwner() != null) {
						qcc = new QuickColorChooser(m_OBGroup.getJDialogOwner(), m_ElementPanel, null, false, m_IsDark);
					} else {
						qcc = new QuickColorChooser(m_OBGroup.getDialogOwner(), m_ElementPanel, null, false, m_IsDark);
					}

					Color col = qcc.getColor();

					if (col != null) {
						m_OBGroup.colorOfSelectedChanged(col);
					}
				}
			};
			m_ColorButton = (JButton)ButtonFactory.createButton(action, ResUI.loadImageIcon("i_color.png", m_IsDark), ResUI.loadImageIcon("i_color_s.png", m_IsDark), ResUI.loadImageIcon("i_color_s.png", m_IsDark), ResImg.L_CHOOSE_COLOR, false, "");
			m_ColorButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(2));
			m_ElementPanel.add(m_ColorButton);
			m_ElementPanel.add(Box.createHorizontalStrut(2));
			textWidth = textWidth - 2 - m_ColorButton.getPreferredSize().width - 2;
		}

		if (m_ShowCheckBox && (!m_CheckBoxFirst)) {
			m_Checkbox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					m_OBGroup.allSelected(m_Checkbox.isSelected());
				}
			});
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.add(m_Checkbox);
			p.add(Box.createVerticalStrut(5));
			p.setOpaque(false);
			m_ElementPanel.add(p);
			textWidth = textWidth - 4 - checkWid;
		}

		m_ElementPanel.add(Box.createHorizontalStrut(6));
		textWidth -= 6;

		// Grouped child rows stack below the toolbar inside the vertical base panel.
		m_BasePanel.add(m_ElementPanel);

		// Add grouped elements to base element
		for (ObjectSelectionElement element : m_GroupedElements) {
			m_BasePanel.add(element.getBasePanel());
		}

		// Set position and size of text-label with calculated text-width
		Dimension d = new Dimension(textWidth, m_Height);
		// The label is pinned to the computed width so the buttons keep their places. For example,
		// with m_MaxWidth 300, a 20 px eye button and a trailing checkbox: 300 − 6 − 28 − 25 − 6 =
		// 235 px remain for the text.
		m_TextLabel.setSize(d);
		m_TextLabel.setPreferredSize(d);
		m_TextLabel.setMaximumSize(d);
		m_TextLabel.setMinimumSize(d);
		// The base panel is fixed to the full width and to the toolbar row's preferred height.
		d = new Dimension(m_MaxWidth, m_ElementPanel.getPreferredSize().height);
		m_BasePanel.setSize(d);
		m_BasePanel.setPreferredSize(d);
		m_BasePanel.setMaximumSize(d);
		m_BasePanel.setMinimumSize(d);
	}

	public void setTextColor(Color col) {
		m_ColumnTextColor = col;
	}

	/**
	 * This overload is the only one that records an object type; the others leave m_ObjectType as
	 * it was.
	 */
	public void createBasicElementPanel(int id, int objectType, String text, Color color) {
		m_ObjectType = objectType;
		createBasicElementPanel(id, text, color, false);
	}

	public void createBasicElementPanel(int id, String text, Color color) {
		createBasicElementPanel(id, text, color, false);
	}

	/**
	 * Builds a normal object row through createPanel with the group's column colors. It then wires
	 * the row click, the checkbox and the color swatch to per-id group callbacks. The undefined
	 * flag is stored and keeps the label red through every later color change.
	 */
	public void createBasicElementPanel(int id, String text, Color color, boolean undefined) {
		m_Id           = id;
		m_ElementColor = color;
		m_Undefined    = undefined;

		createPanel(text, m_OBGroup.getColumnBackgroudColor(), m_ColumnTextColor, undefined);
		// A tooltip given earlier through setTooltipText takes precedence over the row text.
		m_ElementPanel.setToolTipText(m_TooltipText == null ? text : m_TooltipText);
		m_ElementPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// A click on a child row acts on its parent: it either flips the parent's toggle
				// or selects the parent, and the group receives the parent's id. Grouped rows
				// therefore behave as one object.
				if (m_PanelSelectingAllowed) {
					if (m_ParentElement != null) {
						if (m_ParentElement.isToggleMode()) {
							if (m_ParentElement.isToggled()) {
								m_ParentElement.setToggled(false);
							} else {
								m_ParentElement.setToggled(true);
							}

							m_OBGroup.elementToggled(m_ParentElement.getId(), m_ParentElement.m_PanelToggled);
						} else {
							m_ParentElement.setMousePressColor();
							m_OBGroup.elementSelected(m_ParentElement.getId());
						}
					} else {
						if (isToggleMode()) {
							if (isToggled()) {
								// For an OperationStepObjectBrowserGroup, a toggled row stays
								// toggled when clicked again, and elementToggled is still sent
								// with true. In other groups the click untoggles it.
								if (!(m_OBGroup instanceof OperationStepObjectBrowserGroup)) {
									setToggled(false);
								}
							} else {
								setToggled(true);
							}

							m_OBGroup.elementToggled(m_Id, m_PanelToggled);
						} else {
							setMousePressColor();
							m_OBGroup.elementSelected(m_Id);
						}
					}
				} else {
					// With panel selection disabled, the click flips the checkbox instead. That
					// fires the checkbox listener below and so reaches elementCheckboxSelected. A
					// locked row ignores the click.
					if (!m_LockState) {
						m_Checkbox.setSelected(!m_Checkbox.isSelected());
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent me) {
			}
		});

		if (m_ShowCheckBox) {
			m_Checkbox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Fires for user clicks and also for programmatic setSelected calls, because
					// an ItemListener reacts to any change of the selected state.
					m_OBGroup.elementCheckboxSelected(m_Id, m_Checkbox.isSelected());
				}
			});
		}

		if (m_ShowColorButton) {
			// Opens the chooser. Only a non-null color that differs from the current one updates
			// the swatch and is reported with the id and object type. Cancelling, or picking the
			// same color again, sends nothing.
			m_ColorButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					QuickColorChooser qcc = null;

					if (m_OBGroup.getJDialogOwner() != null) {
						qcc = new QuickColorChooser(m_OBGroup.getJDialogOwner(), m_ElementPanel, null, false, m_IsDark);
					} else {
						qcc = new QuickColorChooser(m_OBGroup.getDialogOwner(), m_ElementPanel, null, false, m_IsDark);
					}

					Color col = qcc.getColor();

					if ((col != null) && (!col.equals(m_ElementColor))) {
						setElementColor(col);
						m_OBGroup.elementColorChanged(m_Id, col, m_ObjectType);
					}
				}
			});
		}
	}

	/**
	 * Header rows use the group's header background and the header text color. The group key
	 * identifies the group in the checkbox and eye callbacks.
	 */
	public void createHeaderElementPanel(String groupKey, String text) {
		m_GroupKey     = groupKey;
		m_Type         = elementType.HEADER_ELEMENT;

		createPanel(text, m_OBGroup.getHeaderBackgroudColor(), m_HeaderTextColor, false);

		if (m_ShowCheckBox) {
			m_Checkbox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					m_OBGroup.groupCheckboxSelected(m_GroupKey, m_Checkbox.isSelected());
				}
			});
		}
	}

	/**
	 * Builds a row with an optional icon, a value label and a slider, and switches off the
	 * checkbox and color button flags for this element. The label shows the formatted value of
	 * labelScale × value. For example, scale 0.1 with format "0.0" and value 25 shows "2.5", while
	 * the group receives the raw 25 through sliderValueChanged.
	 */
	public void createImageSliderElementPanel(int id, ImageIcon image, int sliderMin, int sliderMax, int sliderValue, int textWidth, String sliderTooltip, DecimalFormat format, double labelScale) {
		m_Id             = id;
		m_ShowCheckBox   = false;
		m_ShowColorButton = false;
		m_SliderScale    = labelScale;
		m_ValueFormat    = format;
		m_TextLabel      = new JLabel(m_ValueFormat.format(m_SliderScale * sliderValue));
		m_TextLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_TextLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
		m_TextLabel.setForeground(LAFConstants.GREY0);
		m_TextLabel.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));

		Dimension dim = new Dimension(textWidth, m_Height);

		// The label has a fixed width, so the slider does not move when the length of the value
		// text changes.
		LayoutTools.setComponentSize(m_TextLabel, textWidth, m_Height);
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_BasePanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		m_ElementPanel.add(Box.createHorizontalStrut(5));

		if (image != null) {
			JLabel imageLabel = new JLabel("");
			imageLabel.setFont(PanelFactory.m_SmallFont);
			imageLabel.setIcon(image);
			imageLabel.setBackground(m_OBGroup.getColumnBackgroudColor());
			m_ElementPanel.add(imageLabel);
			m_ElementPanel.add(Box.createHorizontalStrut(8));
		}

		m_ElementPanel.add(Box.createHorizontalStrut(8));
		m_ElementPanel.add(m_TextLabel);
		m_ElementPanel.add(Box.createHorizontalStrut(8));

		m_Slider = new JSlider(JSlider.HORIZONTAL, sliderMin, sliderMax, sliderValue);
		m_Slider.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_Slider.setAlignmentY(Component.CENTER_ALIGNMENT);
		m_Slider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				m_TextLabel.setText(m_ValueFormat.format(m_SliderScale * m_Slider.getValue()));
				m_OBGroup.sliderValueChanged(m_Id, m_Slider.getValue());
			}
		});
		m_Slider.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) { }

			@Override
			public void mousePressed(MouseEvent e) {
				// Presses on a disabled slider still reach the group through
				// disabledSliderPressed. Presses on an enabled slider are not reported by this
				// listener.
				if (!m_Slider.isEnabled()) {
					m_OBGroup.disabledSliderPressed(m_Id);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) { }

			@Override
			public void mouseEntered(MouseEvent e) { }

			@Override
			public void mouseExited(MouseEvent e) { }
		});
		m_Slider.setOpaque(false);
		m_Slider.setToolTipText(sliderTooltip);
		m_ElementPanel.add(m_Slider);
		m_ElementPanel.add(Box.createHorizontalStrut(33));
		m_BasePanel.add(m_ElementPanel);

		// Add grouped elements to base element
		for (ObjectSelectionElement element : m_GroupedElements) {
			m_BasePanel.add(element.getBasePanel());
		}

		// The base panel width is fixed to m_MaxWidth; its height follows the slider row plus any
		// grouped rows.
		LayoutTools.setComponentSize(m_BasePanel, m_MaxWidth, m_BasePanel.getPreferredSize().height);
	}

	/**
	 * Builds a row holding the gradient color bar from GradientPanelElement at the full row width.
	 * The points, colors, image controller and parent UI are passed straight through.
	 */
	public void createColorBarElementPanel(int id, Point2D[] pseudoPoints, Color[] pseudoColors, ImageController imageController, SuperimposeUI parentUI) {
		m_Id             = id;
		m_ShowCheckBox   = false;
		m_ShowColorButton = false;

		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		if (mustCreateBorder()) {
			m_BasePanel.setBorder(BorderFactory.createLineBorder(getDefaultBorderColor()));
		}

		m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_BasePanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());

		GradientPanelElement gradientPanel = new GradientPanelElement(parentUI, imageController, m_MaxWidth, pseudoPoints, pseudoColors);

		m_ElementPanel.add(gradientPanel.getColorPanel());
		m_BasePanel.add(m_ElementPanel);

		// Add grouped elements to base element
		for (ObjectSelectionElement element : m_GroupedElements) {
			m_BasePanel.add(element.getBasePanel());
		}

		LayoutTools.setComponentSize(m_BasePanel, m_MaxWidth, m_BasePanel.getPreferredSize().height);
	}

	/**
	 * Builds a plain text row whose label takes the full width. Like the slider row, it turns off
	 * the checkbox and the color button.
	 */
	public void createCommentElementPanel(int id, String text) {
		m_Id             = id;
		m_ShowCheckBox   = false;
		m_ShowColorButton = false;
		m_TextLabel      = new JLabel(text);
		m_TextLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_TextLabel.setAlignmentY(Component.CENTER_ALIGNMENT);

		Dimension dim = new Dimension(m_MaxWidth, m_Height);

		LayoutTools.setComponentSize(m_TextLabel, m_MaxWidth, m_Height);
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		if (mustCreateBorder()) {
			m_BasePanel.setBorder(BorderFactory.createLineBorder(getDefaultBorderColor()));
		}

		m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_BasePanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		m_ElementPanel.add(m_TextLabel);
		m_ElementPanel.add(Box.createHorizontalStrut(8));
		m_BasePanel.add(m_ElementPanel);

		// Add grouped elements to base element
		for (ObjectSelectionElement element : m_GroupedElements) {
			m_BasePanel.add(element.getBasePanel());
		}

		LayoutTools.setComponentSize(m_BasePanel, m_MaxWidth, m_BasePanel.getPreferredSize().height);
	}

	/**
	 * Shared builder for basic and header rows. Controls are added left to right in this order:
	 * checkbox if first, eye, vertical arrow, label, comment, down, up, properties, delete, color
	 * swatch, checkbox if last. Each control's width is taken from textWidth. The alert state and
	 * the undefined flag are applied here as well.
	 */
	private void createPanel(String text, Color bgColor, Color fgColor, boolean undefined) {
		m_Text            = text;

		int checkWid      = UIManager.getIcon("CheckBox.icon").getIconWidth() + 8;
		int textWidth     = m_MaxWidth;
		m_TextLabel        = new JLabel(m_Text);
		m_TextLabel.setHorizontalTextPosition(JLabel.CENTER);

		m_TextLabel.setFont(m_PlainFont);


		if (undefined) {
			m_TextLabel.setForeground(Color.RED);
		} else {
			m_TextLabel.setForeground(fgColor);
		}

		m_TextLabel.setBackground(m_OBGroup.getHeaderBackgroudColor());

		m_TextLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_BasePanel               = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setBackground(m_OBGroup.getHeaderBackgroudColor());
		m_BasePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		// mustCreateBorder reads the grouped elements, border style and rendering mode, so these
		// must be set before building.
		if (mustCreateBorder()) {
			m_BasePanel.setBorder(BorderFactory.createLineBorder(getDefaultBorderColor()));
		}

		m_ElementPanel            = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		m_ElementPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_ElementPanel.add(Box.createHorizontalStrut(6));
		textWidth -= 6;

		// An element put into alert state before building gets the alert colors from the start.
		if (m_AlertState) {
			m_TextLabel.setBackground(m_AlertBgColor);
			m_BasePanel.setBackground(m_AlertBgColor);
			m_ElementPanel.setBackground(m_AlertBgColor);
			m_TextLabel.setForeground(m_AlertFgColor);
		}

		m_Checkbox = new JCheckBox();

		if (m_IsDark) {
			m_Checkbox.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		}

		if (m_ShowCheckBox && m_CheckBoxFirst) {
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.add(m_Checkbox);
			p.add(Box.createVerticalStrut(5));
			p.setOpaque(false);
			m_ElementPanel.add(p);
			textWidth = textWidth - 4 - checkWid;
		}

		if (m_ShowEyeButton) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// One eye action serves both row kinds. m_Type is read at click time to choose
					// between the header callback with the group key and the element callback with
					// the id.
					if (m_Type == elementType.HEADER_ELEMENT) {
						m_OBGroup.headerEyeSelected(m_GroupKey, m_EyeButton.isSelected());
					} else {
						m_OBGroup.eyeSelected(m_Id, m_EyeButton.isSelected());
					}
				}
			};

			m_EyeButton = (JToggleButton)ButtonFactory.createButton(action, ResUI.loadImageIcon("i_eye_d_primary.png", m_IsDark), ResUI.loadImageIcon("i_eye_s_primary.png", m_IsDark), ResUI.loadImageIcon("i_eye_s_selected.png", m_IsDark), ResImg.L_SHOW_HIDE, true, "");
			m_EyeButton.setOpaque(false);
			m_EyeButton.setSelected(true);
			m_ElementPanel.add(m_EyeButton);
			m_ElementPanel.add(Box.createHorizontalStrut(8));
			textWidth = textWidth - m_EyeButton.getPreferredSize().width - 8;
		}

		if (m_ShowVerticalArrowButton) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The group is notified first, then the tooltip is refreshed to match the new
					// state.
					m_OBGroup.verticalArrowSelected(m_Id, m_VerticalArrowButton.isSelected());
					setArrowButtonTooltipText();
				}
			};
			m_VerticalArrowButton = (JToggleButton)ButtonFactory.createButton(action, ResImg.loadIcon("d_threshold_up.png"), ResImg.loadIcon("d_threshold_down.png"), ResImg.loadIcon("d_threshold_up.png"), m_VerticalArrowTooltip, true, "");
			m_VerticalArrowButton.setOpaque(false);
			m_ElementPanel.add(m_VerticalArrowButton);
			m_ElementPanel.add(Box.createHorizontalStrut(8));
			textWidth = textWidth - m_VerticalArrowButton.getPreferredSize().width - 8;
			// The initial tooltip is set from the button's state right after creation, since
			// setArrowButtonTooltipText needs the button to exist.
			setArrowButtonTooltipText();
		}

		m_ElementPanel.add(m_TextLabel);

		if (m_ShowComment) {
			// m_CommentPanel must be assigned before any comment listener fires, because
			// updateCommentLabel writes its tooltip.
			m_CommentPanel = createCommentPanel(m_CommentText);
			m_CommentPanel.setToolTipText(m_CommentText);
			m_CommentPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_CommentPanel);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			textWidth -= 8;
		}

		if (m_ShowDown) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_OBGroup.onDownButton(m_Id);
				}
			};

			m_DownButton = (JButton)ButtonFactory.createButton(action, ResUI.loadImageIcon("i_arrow_down_primary.png", m_IsDark), ResUI.loadImageIcon("i_arrow_down_selected.png", m_IsDark), ResUI.loadImageIcon("i_arrow_down_selected.png", m_IsDark), m_DownButtonTooltip, false, "");
			m_DownButton.setOpaque(false);
			m_ElementPanel.add(m_DownButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			textWidth = textWidth - 4 - m_DownButton.getPreferredSize().width - 4;
		}

		if (m_ShowUp) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_OBGroup.onUpButton(m_Id);
				}
			};

			m_UpButton = (JButton)ButtonFactory.createButton(action, ResUI.loadImageIcon("i_arrow_up_primary.png", m_IsDark), ResUI.loadImageIcon("i_arrow_up_selected.png", m_IsDark), ResUI.loadImageIcon("i_arrow_up_selected.png", m_IsDark), m_UpButtonTooltip, false, "");
			m_UpButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_UpButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			textWidth = textWidth - m_UpButton.getPreferredSize().width - 4;
		}

		if (m_ShowProperties) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_OBGroup.onElementProperties(m_Id, m_ObjectType);
				}
			};
			m_PropButton = (JButton)ButtonFactory.createButton(action, ResUI.loadImageIcon("i_browser_settings_primary.png", m_IsDark), ResUI.loadImageIcon("i_browser_settings_selected.png", m_IsDark), ResUI.loadImageIcon("i_browser_settings_selected.png", m_IsDark), ResImg3D.TIP_PROPERTIES, false, "");
			m_PropButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_PropButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			textWidth = textWidth - 4 - m_PropButton.getPreferredSize().width - 4;
		}

		if (m_ShowDeleteButton) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_OBGroup.deleteElement(m_Id, m_ObjectType);
				}
			};

			m_DeleteButton = (JButton)ButtonFactory.createButton(action, ResUI.loadImageIcon("i_trash.png", m_IsDark), ResUI.loadImageIcon("i_trash_s.png", m_IsDark), ResUI.loadImageIcon("i_trash_s.png", m_IsDark), ResImg3D.TIP_DELETE_MEASUREMENT, false, "");
			m_DeleteButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_DeleteButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			textWidth = textWidth - 4 - m_DeleteButton.getPreferredSize().width - 4;
		}

		// The swatch is a fixed 16 × 16 square showing m_ElementColor; createBasicElementPanel
		// adds its click listener.
		if (m_ShowColorButton) {
			Dimension dim = new Dimension(16, 16);
			m_ColorButton = new BoxIconButton(m_ElementColor);
			m_ColorButton.setSize(dim);
			m_ColorButton.setPreferredSize(dim);
			m_ColorButton.setMaximumSize(dim);
			m_ColorButton.setMinimumSize(dim);
			m_ColorButton.setBorder(BorderFactory.createEmptyBorder());
			m_ColorButton.setToolTipText(ResImg3D.TIP_SELECT_COLOR);
			m_ColorButton.setOpaque(false);

			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_ColorButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			textWidth = textWidth - 4 - m_ColorButton.getPreferredSize().width - 4;
		}

		if (m_ShowCheckBox && (!m_CheckBoxFirst)) {
			if (m_IsDark) {
				m_Checkbox.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
			}

			m_ElementPanel.add(Box.createHorizontalStrut(4));
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.add(m_Checkbox);
			p.add(Box.createVerticalStrut(5));
			p.setOpaque(false);
			m_ElementPanel.add(p);
			textWidth = textWidth - 4 - checkWid;
		}


		m_ElementPanel.add(Box.createHorizontalStrut(6));
		textWidth -= 6;

		// The comment panel takes all the space left after the label text itself. For example,
		// with 200 px remaining and text 80 px wide, the comment gets 120 px and the label exactly
		// 80 px. The metrics use m_PlainFont, the font the label was given.
		if (m_ShowComment) {
			FontMetrics metrics = new FontMetrics(m_PlainFont) {};
			Rectangle2D bounds = metrics.getStringBounds(text, null);
			int widthInPixels = (int)bounds.getWidth();
			int commentWidth = textWidth - widthInPixels;
			LayoutTools.setComponentSize(m_CommentPanel, commentWidth, m_Height);
			textWidth -= commentWidth;
		}

		// Without a comment, the label gets all the remaining width.
		LayoutTools.setComponentSize(m_TextLabel, textWidth, m_Height);
		m_BasePanel.add(m_ElementPanel);

		// Add grouped elements to base element
		for (ObjectSelectionElement element : m_GroupedElements) {
			m_BasePanel.add(element.getBasePanel());
		}

		LayoutTools.setComponentSize(m_BasePanel, m_MaxWidth, m_BasePanel.getPreferredSize().height);
	}

	/**
	 * Marks the row as selected. It applies the selected text color (undefined rows stay red). It
	 * then applies either a select-color background to this row and each child, or a single
	 * select-color border around the base panel, which encloses the children too.
	 */
	public void setMousePressColor() {
		if (m_TextLabel != null) {
			m_TextLabel.setForeground(getTextSelectedColor());

			if (m_Undefined) {
				m_TextLabel.setForeground(Color.RED);
			}
		}

		if (m_selectedStateRenderingMode == SelectedStateRenderingMode.BACKGROUND) {
			m_ElementPanel.setBackground(m_OBGroup.getSelectColor());
			m_BasePanel.setBackground(m_OBGroup.getSelectColor());
			for (ObjectSelectionElement element : m_GroupedElements) {
				element.setMousePressColor();
			}
		} else if (m_selectedStateRenderingMode == SelectedStateRenderingMode.BORDER) {
			m_BasePanel.setBorder(BorderFactory.createLineBorder(m_OBGroup.getSelectColor()));
		}
	}

	public void setToggleMode(boolean mode) {
		m_ToggleMode = mode;
	}

	public boolean isToggleMode() {
		return m_ToggleMode;
	}

	/**
	 * Only records the state and applies the press or default colors; it does not notify the
	 * group, which the click handler does.
	 */
	public void setToggled(boolean toggled) {
		m_PanelToggled = toggled;

		if (toggled) {
			setMousePressColor();
		} else {
			setDefaultColor();
		}
	}

	public boolean isToggled() {
		return m_PanelToggled;
	}

	/**
	 * Restores the unselected look. Alert colors take priority over both rendering modes, and the
	 * red label of an undefined row overrides everything. The reset recurses into each child.
	 */
	public void setDefaultColor() {
		if (m_AlertState) {
			m_TextLabel.setBackground(m_AlertBgColor);
			m_ElementPanel.setBackground(m_AlertBgColor);
			m_BasePanel.setBackground(m_AlertBgColor);
			m_TextLabel.setForeground(m_AlertFgColor);
		} else {
			if (m_selectedStateRenderingMode == SelectedStateRenderingMode.BACKGROUND) {
				m_TextLabel.setBackground(m_OBGroup.getColumnBackgroudColor());
				m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());
				m_BasePanel.setBackground(m_OBGroup.getColumnBackgroudColor());
			} else if (m_selectedStateRenderingMode == SelectedStateRenderingMode.BORDER) {
				// children should not reset the border
				if (m_ParentElement == null) {
					m_BasePanel.setBorder(BorderFactory.createLineBorder(getDefaultBorderColor()));
				}
			}

			m_TextLabel.setForeground(m_ColumnTextColor);
		}

		if (m_Undefined) {
			m_TextLabel.setForeground(Color.RED);
		}

		for (ObjectSelectionElement element : m_GroupedElements) {
			element.setDefaultColor();
		}
	}

	public void setText(final String text) {
		m_Text = text;
		m_TextLabel.setText(text);
	}

	/**
	 * Before a comment panel exists, the text is only stored; createPanel picks it up when it
	 * builds the panel.
	 */
	public void setCommentText(final String text) {
		m_CommentText = text;

		if (m_CommentTextLabel != null) {
			updateCommentLabel();
		}
	}

	/**
	 * Must be set before createPanel to take effect.
	 */
	public void showCommentField(boolean show) {
		m_ShowComment = show;
	}

	public void setSliderValue(final int value) {
		m_Slider.setValue(value);
	}

	public int getSliderValue() {
		return m_Slider.getValue();
	}

	public void enableSlider(boolean value) {
		m_Slider.setEnabled(value);
	}

	public boolean isSliderEnabled() {
		return m_Slider.isEnabled();
	}

	/**
	 * Each checkbox change fires its item listener, so one call can send a group callback for
	 * every element in the tree whose state actually changes. Rows without a checkbox are skipped,
	 * but their children still receive the call.
	 */
	public void setSelected(boolean selected) {
		if (m_ShowCheckBox) {
			m_Checkbox.setSelected(selected);
		}

		// Apply selection state to grouped elements
		for (ObjectSelectionElement element : m_GroupedElements) {
			element.setSelected(selected);
		}
	}

	public void setGroupButtonSelected(boolean selected) {
		if (m_GroupButton != null) {
			m_GroupButton.setSelected(selected);
		}
	}

	public void setDistanceMeasurementButtonSelected(boolean selected) {
		if (m_DistanceMeasurementButton != null) {
			m_DistanceMeasurementButton.setSelected(selected);
		}
	}

	public void showCheckBox(boolean show) {
		m_ShowCheckBox = show;
	}

	public void showColorButton(boolean show) {
		m_ShowColorButton = show;
	}

	public void showPropertiesButton(boolean show) {
		m_ShowProperties = show;
	}

	public void showUpButton(boolean show) {
		m_ShowUp = show;
	}

	public void showDownButton(boolean show) {
		m_ShowDown = show;
	}

	public void showAlignButton(boolean show) {
		m_ShowAlignButton = show;
	}

	public void showEyeButton(boolean show) {
		m_ShowEyeButton = show;
	}

	public void setBorderStyle(ElementBorderStyle borderStyle) {
		m_borderStyle = borderStyle;
	}

	public ElementBorderStyle getBorderStyle() {
		return m_borderStyle;
	}

	public void setSelectedStateRenderingMode(SelectedStateRenderingMode mode) {
		m_selectedStateRenderingMode = mode;
	}

	public void showGroupButton(boolean show) {
		m_ShowGroupButton = show;
	}

	public void showDistanceMeasumentButton(boolean show) {
		m_ShowDistanceMeasurementButton = show;
	}

	public void showVerticalArrowButton(boolean show) {
		m_ShowVerticalArrowButton = show;
	}

	public void setEyeButtonSelected(boolean selected) {
		if (m_EyeButton != null) {
			m_EyeButton.setSelected(selected);
		}
	}

	public void setVerticalArrowButtonSelected(boolean selected) {
		if (m_VerticalArrowButton != null) {
			m_VerticalArrowButton.setSelected(selected);
			setArrowButtonTooltipText();
		}
	}

	public void showLockButton(boolean show) {
		m_ShowLockButton = show;
	}

	public void setCheckBoxFirst(boolean setFirst) {
		m_CheckBoxFirst = setFirst;
	}

	/**
	 * Applies the alert colors or the plain column colors immediately, so the panels must already
	 * exist, and passes the state to every child. Clearing the alert sets backgrounds directly
	 * rather than through setDefaultColor, so borders are left unchanged.
	 */
	public void setAlertState(boolean state) {
		m_AlertState = state;

		if (m_AlertState) {
			m_TextLabel.setBackground(m_AlertBgColor);
			m_BasePanel.setBackground(m_AlertBgColor);
			m_ElementPanel.setBackground(m_AlertBgColor);
			m_TextLabel.setForeground(m_AlertFgColor);
		} else {
			m_TextLabel.setBackground(m_OBGroup.getColumnBackgroudColor());
			m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());
			m_BasePanel.setBackground(m_OBGroup.getColumnBackgroudColor());
			m_TextLabel.setForeground(m_ColumnTextColor);
		}

		for (ObjectSelectionElement element : m_GroupedElements) {
			element.setAlertState(state);
		}
	}

	/**
	 * Only affects the click-to-flip checkbox path used when panel selection is disallowed.
	 */
	public void setLockState(boolean state) {
		m_LockState = state;
	}

	/**
	 * Needs a built label, and recurses into the children.
	 */
	public void setBoldText(boolean bold) {
		m_TextLabel.setFont((bold ? m_BoldFont : m_PlainFont));

		for (ObjectSelectionElement element : m_GroupedElements) {
			element.setBoldText(bold);
		}
	}

	/**
	 * Ignored unless the align button was requested and built, so calls made before
	 * createToolPanel have no effect.
	 */
	public void setAlignButtonEnabled(boolean enabled) {
		if (m_ShowAlignButton && (m_AlignButton != null)) {
			m_AlignButton.setEnabled(enabled);
			m_AlignButtonEnabled = enabled;
		}
	}

	/**
	 * Disabling the button also clears its selected state.
	 */
	public void setDistanceMeasurementButtonEnabled(boolean enabled) {
		if (m_ShowDistanceMeasurementButton && (m_DistanceMeasurementButton != null)) {
			m_DistanceMeasurementButton.setEnabled(enabled);

			if (!enabled) {
				m_DistanceMeasurementButton.setSelected(false);
			}
		}
	}

	public void setGroupButtonEnabled(boolean enabled) {
		if (m_ShowGroupButton && (m_GroupButton != null)) {
			m_GroupButton.setEnabled(enabled);

			if (!enabled) {
				m_GroupButton.setSelected(false);
			}
		}
	}

	public void setUpButtonEnabled(boolean enabled) {
		if (m_UpButton != null) {
			m_UpButton.setEnabled(enabled);
		}
	}

	public void setDownButtonEnabled(boolean enabled) {
		if (m_DownButton != null) {
			m_DownButton.setEnabled(enabled);
		}
	}

	/**
	 * Only a BoxIconButton swatch shows the new color; the toolbar's plain color button only
	 * stores it. The row panel must already exist for the repaint.
	 */
	public void setElementColor(Color newColor) {
		m_ElementColor = newColor;

		if (m_ColorButton instanceof BoxIconButton) {
			((BoxIconButton)m_ColorButton).setColor(newColor);
		}

		m_ElementPanel.repaint();
	}

	/**
	 * Null keeps the current tooltip. Set before createBasicElementPanel, the text replaces the
	 * row text as the tooltip; set later, it is applied at once.
	 */
	public void setTooltipText(String text) {
		if (text == null) {
			return;
		}

		m_TooltipText = text;

		if (m_ElementPanel != null) {
			m_ElementPanel.setToolTipText(text);
		}
	}

	public void showDeleteButton(boolean show) {
		m_ShowDeleteButton = show;
	}

	public void showAddButton(boolean show) {
		m_ShowAddButton = show;
	}

	public void allowPanelSelecting(boolean allow) {
		m_PanelSelectingAllowed = allow;
	}

	public boolean panelSelectingAllowed() {
		return m_PanelSelectingAllowed;
	}

	public JPanel getBasePanel() {
		return m_BasePanel;
	}

	public int getHeight() {
		return m_BasePanel.getHeight();
	}

	public String getText() {
		return m_Text;
	}

	/**
	 * Same effect as setText: stores the text and updates the built label.
	 */
	public void updateText(String newText) {
		m_Text = newText;
		m_TextLabel.setText(m_Text);
	}

	public boolean isCheckboxSelected() {
		if (m_ShowCheckBox) {
			return m_Checkbox.isSelected();
		}

		return false;
	}

	/**
	 * Checks this row and its direct children only; grandchildren are not checked, because the
	 * children are asked through isCheckboxSelected.
	 */
	public boolean isAnyCheckboxSelected() {
		if (!isCheckboxSelected()) {
			for (ObjectSelectionElement element : m_GroupedElements) {
				if (element.isCheckboxSelected()) {
					return true;
				}
			}

			return false;
		}

		return true;
	}

	public int getId() {
		return m_Id;
	}

	public int getType() {
		return m_ObjectType;
	}

	/**
	 * Orders elements by case-sensitive display text through String.compareTo. This element needs
	 * its text set by a create method, since a null m_Text throws NullPointerException.
	 */
	@Override
	public int compareTo(Object o) {
		return m_Text.compareTo(((ObjectSelectionElement)o).getText());
	}

	/**
	 * Builds the inline editable comment. A label and a hidden text field share one panel, and a
	 * click swaps the label for the field. Enter or focus loss stores the text and reports it
	 * through commentValueChanged. A null text becomes the placeholder itself, shown in the normal
	 * text color; an empty text shows the placeholder in the background color.
	 */
	public JPanel createCommentPanel(String text) {
		if (text == null) {
			m_CommentText = m_EmptyCommentText;
		} else {
			m_CommentText = text;
		}

		if (m_CommentText.isEmpty()) {
			m_CommentTextLabel = new JLabel(m_EmptyCommentText, SwingConstants.LEFT);
			m_CommentTextLabel.setForeground(m_OBGroup.getColumnBackgroudColor());
		} else {
			m_CommentTextLabel = new JLabel(m_CommentText, SwingConstants.LEFT);
			m_CommentTextLabel.setForeground(m_ColumnTextColor);
		}

		m_CommentTextLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
		m_CommentTextLabel.setHorizontalAlignment(SwingConstants.LEFT);
		JPanel commentPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		commentPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
		commentPanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		commentPanel.setOpaque(false);
		// The column count of 2 has no layout effect, because the preferred size is set explicitly
		// below.
		m_CommentTextField = new JTextField(m_CommentText, 2);
		m_CommentTextField.setFont(PanelFactory.m_SmallFont.deriveFont(Font.BOLD));
		m_CommentTextField.setBorder(null);
		m_CommentTextField.setHorizontalAlignment(SwingConstants.LEFT);
		m_CommentTextField.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// On Enter, this action stores and reports the text, and the key listener below
				// then swaps the label back in when the key is released.
				m_CommentText = m_CommentTextField.getText();
				updateCommentLabel();
				m_OBGroup.commentValueChanged(m_Id, m_CommentText);
			}
		});
		m_CommentTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {

			}

			@Override
			public void focusLost(FocusEvent e) {
				// Focus loss also stores and reports the text, so leaving the field without
				// pressing Enter still saves the edit.
				m_CommentText = m_CommentTextField.getText();
				updateCommentLabel();
				m_OBGroup.commentValueChanged(m_Id, m_CommentText);
			}
		});
		m_CommentTextField.setVisible(false);
		m_CommentTextField.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent ke) {
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					updateCommentLabel();
					m_CommentTextField.setVisible(false);
					m_CommentTextLabel.setVisible(true);
				}
			}

			@Override
			public void keyPressed(KeyEvent ke) {
			}

			@Override
			public void keyTyped(KeyEvent ke) {
			}
		});
		Dimension dim = new Dimension(m_MaxWidth, m_CommentTextLabel.getPreferredSize().height);
		m_CommentTextLabel.setPreferredSize(dim);
		m_CommentTextLabel.setMaximumSize(dim);
		m_CommentTextField.setPreferredSize(dim);
		m_CommentTextField.setMaximumSize(dim);

		m_CommentTextLabel.setFont(PanelFactory.m_SmallFont.deriveFont(Font.BOLD));
		// These CENTER settings replace the LEFT alignment set earlier for both label and field.
		m_CommentTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
		m_CommentTextField.setHorizontalAlignment(SwingConstants.CENTER);
		commentPanel.add(m_CommentTextLabel);
		commentPanel.add(m_CommentTextField);
		commentPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// A click while already editing is ignored. Otherwise the field replaces the
				// label, takes focus and selects its whole text so that typing overwrites it.
				if (m_CommentTextField.isVisible()) {
					return;
				}

				m_CommentTextLabel.setVisible(false);
				m_CommentTextField.setVisible(true);
				m_CommentTextField.requestFocus();
				m_CommentTextField.setSelectionStart(0);
				m_CommentTextField.setSelectionEnd(m_CommentTextField.getText().length());
			}

			@Override
			public void mouseEntered(MouseEvent me) {
				// Fades in only the background-colored placeholder; a non-empty comment, or a fade
				// already running, returns at once.
				if ((m_FadeInTimer != null) || (!m_CommentText.isEmpty())) {
					return;
				}

				// Color fade-in for comments, when exiting the element text will change back to original value
				m_FadeInColor = 1;
				m_FadeInTimer = new Timer(20, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						int fromRed   = LAFConstants.BACKGROUND.getRed();
						int fromGreen = LAFConstants.BACKGROUND.getGreen();
						int fromBlue  = LAFConstants.BACKGROUND.getBlue();
						int toRed     = 0;
						int toGreen   = 0;
						int toBlue    = 0;
						// On each 20 ms tick, every channel moves a tenth of the way from
						// LAFConstants.BACKGROUND toward black. For example, a channel of 200
						// becomes 180 at step 1 and 0 at step 10. Integer division leaves a
						// remainder: a channel of 205 moves by 20 per step and ends at 5.
						int curRed    = fromRed - (((fromRed - toRed) / 10) * m_FadeInColor);
						int curGreen  = fromGreen - (((fromGreen - toGreen) / 10) * m_FadeInColor);
						int curBlue   = fromBlue - (((fromBlue - toBlue) / 10) * m_FadeInColor);

						// Clamping keeps each channel in 0..255, outside which the Color
						// constructor throws IllegalArgumentException.
						if (curRed < 0) {
							curRed = 0;
						}

						if (curRed > 255) {
							curRed = 255;
						}

						if (curGreen < 0) {
							curGreen = 0;
						}

						if (curGreen > 255) {
							curGreen = 255;
						}

						if (curBlue < 0) {
							curBlue = 0;
						}

						if (curBlue > 255) {
							curBlue = 255;
						}

						m_CommentTextLabel.setForeground(new Color(curRed, curGreen, curBlue));
						m_FadeInColor++;

						// After the tenth step, about 200 ms, the timer stops and clears itself so
						// a later hover can fade again.
						if (m_FadeInColor > 10) {
							m_FadeInTimer.stop();
							m_FadeInTimer = null;
						}
					}
				});
				m_FadeInTimer.start();
			}

			@Override
			public void mouseExited(MouseEvent me) {
				// Leaving the panel cancels a running fade, and updateCommentLabel restores the
				// placeholder color. While the field is being edited the label is hidden, so it is
				// left alone.
				if (m_FadeInTimer != null) {
					m_FadeInTimer.stop();
					m_FadeInTimer = null;
				}

				if (m_CommentTextLabel.isVisible()) {
					updateCommentLabel();
				}
			}
		});
		return commentPanel;
	}

	/**
	 * Refreshes the label, field and tooltip from m_CommentText. It requires the comment panel to
	 * be fully built, including m_CommentPanel.
	 */
	private void updateCommentLabel() {
		if (m_CommentText.isEmpty()) {
			m_CommentTextLabel.setText(m_EmptyCommentText);
			m_CommentTextField.setText("");
			m_CommentPanel.setToolTipText(m_EmptyCommentText);
			m_CommentTextLabel.setForeground(m_OBGroup.getColumnBackgroudColor());
		} else {
			m_CommentTextLabel.setText(m_CommentText);
			m_CommentTextField.setText(m_CommentText);
			m_CommentTextLabel.setForeground(m_ColumnTextColor);
			m_CommentPanel.setToolTipText(m_CommentText);
		}
	}

	/**
	 * Requires the vertical arrow button to exist. The selected state gets the downward tooltip
	 * and the unselected state the upward one; m_VerticalArrowTooltip serves only as the tooltip
	 * passed at creation.
	 */
	public void setArrowButtonTooltipText() {
		if (m_VerticalArrowButton.isSelected()) {
			m_VerticalArrowButton.setToolTipText(m_DownwardArrowTooltip);
		}

		if (!m_VerticalArrowButton.isSelected()) {
			m_VerticalArrowButton.setToolTipText(m_UpwardArrowTooltip);
		}
	}

	/**
	 * Returns false, meaning no border, for rows in the user-settings groups, and for rows that
	 * have no children, border style NONE and BACKGROUND rendering. Every other row gets a border.
	 * With the defaults (BORDER mode, NONE style), a row outside those groups is bordered.
	 */
	private boolean mustCreateBorder() {
		return (((m_GroupedElements.isEmpty() && m_borderStyle == ElementBorderStyle.NONE) && m_selectedStateRenderingMode != SelectedStateRenderingMode.BORDER) || isUserSettingDlgElement()) ? false : true;
	}

	private boolean isUserSettingDlgElement() {
		if ((m_OBGroup instanceof UserSettingsGeneral) ||
				(m_OBGroup instanceof UserSettingsExplorerTab) ||
				(m_OBGroup instanceof UserSettingsPanoramicTab) ||
				(m_OBGroup instanceof UserSettingsImplantsTab) ||
				(m_OBGroup instanceof UserSettingsTMJTab)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The default border is drawn in the column background color and has the same width as the
	 * selection border, so switching between them does not shift the row's contents.
	 */
	private Color getDefaultBorderColor() {
		return m_OBGroup.getColumnBackgroudColor();
	}

	private Color getTextSelectedColor() {
		return m_OBGroup.getElementTextSelectedColor();
	}
}
