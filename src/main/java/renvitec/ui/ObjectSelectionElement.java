/*
 * An element is first configured through its setters: show flags, padding, tooltip and grouped
 * elements. Then exactly one create method builds a vertical base panel. It holds this row's
 * horizontal panel followed by the base panels of the grouped elements, and finishPanel fixes
 * their sizes. Checkbox, eye, colour, delete and slider actions call back into m_OBGroup with this
 * row's id, or with the group key for a header. setCheckBoxSelected and setSliderValue change the
 * controls without those callbacks by detaching the listeners for the moment. The row type chosen
 * by the create method decides which callback a control uses and whether selection recolours the
 * row.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;

/**
 * One row of a 2D object browser group: the tool row of the group, a group header, an object
 * row (checkbox, eye, text, colour, properties, up/down, delete) or a slider row. Grouped child
 * rows are shown beneath it in the same base panel. User actions go to the owning
 * ObjectSelectionGroup.
 */
public class ObjectSelectionElement implements Comparable<ObjectSelectionElement>
{
	/**
	 * Chosen by the create method that ran. It picks the checkbox and eye callbacks, the label
	 * font, whether a delete button is built and whether selection recolours the row.
	 */
	private enum ElementType
	{
		BASIC_ELEMENT,
		HEADER_ELEMENT,
		TOOL_ELEMENT,
		SLIDER_ELEMENT
	}

	private ElementType			m_Type					= ElementType.BASIC_ELEMENT;
	private ObjectSelectionGroup m_OBGroup;
	/**
	 * Stays -1 unless a create method that takes an id has run.
	 */
	private int					m_Id					= -1;
	/**
	 * Stays -1 unless the four-argument createBasicElementPanel set it. It is passed along with
	 * properties, delete and colour callbacks.
	 */
	private int					m_ObjectType			= -1;
	/**
	 * Set only by createHeaderElementPanel, and reported in place of the id by header checkbox and
	 * eye.
	 */
	private String				m_GroupKey;
	/**
	 * The row itself, inside m_BasePanel. Both are null until a create method runs.
	 */
	private JPanel				m_ElementPanel;
	private JPanel				m_BasePanel;
	private JLabel				m_TextLabel;
	/**
	 * Created eagerly, so isCheckboxSelected and setCheckBoxSelected work even when no checkbox is
	 * shown.
	 */
	private JCheckBox			m_Checkbox				= new JCheckBox();
	private JButton				m_ColorButton;
	private JButton				m_DeleteButton;
	private JButton				m_PropButton;
	private JToggleButton		m_EyeButton;
	private JToggleButton		m_GroupButton;
	private String				m_Text;
	private String				m_TooltipText;
	/**
	 * finishPanel fixes both the row and its base panel to this width.
	 */
	private int					m_MaxWidth;
	/**
	 * Minimum row height. finishPanel uses the larger of this and the row's preferred height.
	 */
	private int					m_Height				= 20;
	private Color				m_ElementColor;
	private Color				m_ColumnTextColor		= Color.BLACK;
	private int					m_PadTop				= 0;
	private int					m_PadLeft				= 0;
	private int					m_PadBottom				= 0;
	private int					m_PadRight				= 0;
	/**
	 * The show flags decide which controls a create method builds; changing them afterwards adds
	 * or removes nothing.
	 */
	private boolean				m_ShowCheckBox			= true;
	private boolean				m_ShowColorButton		= true;
	private boolean				m_ShowProperties		= false;
	private boolean				m_ShowDeleteButton		= false;
	private boolean				m_ShowEyeButton			= false;
	private boolean				m_HeaderGradient		= true;
	private boolean				m_AskDeleteConfirmation	= true;
	private String				m_DeleteConfirmationContent;
	/**
	 * Changes the background only for object rows without a checkbox; see updateSelectionColor.
	 */
	private boolean				m_Selected				= false;
	/**
	 * A placeholder, so setSliderValue on a row that is not a slider row finds a slider.
	 * createImageSliderElementPanel replaces it.
	 */
	private JSlider				m_Slider				= new JSlider();
	private DecimalFormat		m_ValueFormat			= new DecimalFormat("0");
	/**
	 * Scales only the displayed value. With 0.1, format "0.0" and value 25, the label shows 2.5
	 * while the group receives 25.
	 */
	private double				m_SliderScale			= 1;
	/**
	 * Empty by default, so getRowCnt counts 1 and finishPanel adds no child panels.
	 */
	private Vector<ObjectSelectionElement> m_GroupedElements = new Vector<ObjectSelectionElement>();
	/**
	 * When set, a click on this row reports the parent's id instead of its own.
	 */
	private ObjectSelectionElement m_ParentElement;
	private Font				m_PlainFont				= RomexisLookAndFeel.getMediumFont().deriveFont(12f);
	private Font				m_BoldFont				= RomexisLookAndFeel.getMediumFont().deriveFont(Font.BOLD, 12f);
	/**
	 * Selects the icon variants, the checkbox client property and the style of the colour chooser.
	 */
	private boolean				m_IsDark				= true;

	public ObjectSelectionElement(ObjectSelectionGroup group, int maxWidth)
	{
		this(group, maxWidth, true);
	}

	public ObjectSelectionElement(ObjectSelectionGroup group, int maxWidth, boolean dark)
	{
		m_OBGroup = group;
		m_MaxWidth = maxWidth;
		m_IsDark = dark;
		// Read once here. A later reassignment of the group's field does not reach this row.
		m_ColumnTextColor = m_OBGroup.m_ElementTextColor;
		if (m_IsDark)
		{
			m_Checkbox.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		}
	}

	/**
	 * Grouped elements must be set, and built, before this element's panel is created.
	 */
	public void setGroupedElements(Vector<ObjectSelectionElement> groupedElements)
	{
		// Null keeps the current vector, so the field is never null. The given vector itself is
		// kept, not copied.
		if (groupedElements != null)
		{
			m_GroupedElements = groupedElements;
		}
	}

	public Vector<ObjectSelectionElement> getGroupedElements()
	{
		return m_GroupedElements;
	}

	/**
	 * This row plus the rows of all grouped elements, counted recursively.
	 */
	public int getRowCnt()
	{
		int cnt = 1;
		for (ObjectSelectionElement elem : m_GroupedElements)
		{
			// Recursive sum. Two children, one of which has a child of its own, give 1 + 1 + (1 +
			// 1) = 4.
			cnt += elem.getRowCnt();
		}
		return cnt;
	}

	public void setParentElement(ObjectSelectionElement parentElement)
	{
		m_ParentElement = parentElement;
	}

	public void setPadding(int top, int left, int bottom, int right)
	{
		m_PadTop = top;
		m_PadLeft = left;
		m_PadBottom = bottom;
		m_PadRight = right;
	}

	public void setHeaderGradient(boolean gradient)
	{
		m_HeaderGradient = gradient;
	}

	public void setAskDeleteConfirmation(boolean ask)
	{
		m_AskDeleteConfirmation = ask;
	}

	public void setAskDeleteConfirmationContent(String content)
	{
		m_DeleteConfirmationContent = content;
	}

	public void setTooltipText(String text)
	{
		m_TooltipText = text;
		// Before the panel exists the text is only stored; createBasicElementPanel applies it
		// later.
		if (m_ElementPanel != null)
		{
			m_ElementPanel.setToolTipText(text);
		}
	}

	public void showCheckBox(boolean show)
	{
		m_ShowCheckBox = show;
	}

	public void showColorButton(boolean show)
	{
		m_ShowColorButton = show;
	}

	public void showPropertiesButton(boolean show)
	{
		m_ShowProperties = show;
	}

	public void showDeleteButton(boolean show)
	{
		m_ShowDeleteButton = show;
	}

	public void showEyeButton(boolean show)
	{
		m_ShowEyeButton = show;
	}

	/**
	 * Rows of the 2D browsers have no up and down buttons, so there is nothing to enable.
	 */
	public void setUpButtonEnabled(boolean enabled)
	{
	}

	/**
	 * Rows of the 2D browsers have no up and down buttons, so there is nothing to enable.
	 */
	public void setDownButtonEnabled(boolean enabled)
	{
	}

	public void setGroupButtonEnabled(boolean enabled)
	{
		if (m_GroupButton != null)
			m_GroupButton.setEnabled(enabled);
	}

	/**
	 * The tool row of the group: its controls act on the whole group or on its selection.
	 */
	public void createToolPanel(String text)
	{
		m_Type = ElementType.TOOL_ELEMENT;
		m_Text = text;
		// Final so the anonymous panel's paint method can use it.
		final Color bg = m_OBGroup.getHeaderBackgroudColor();
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_BasePanel.setBackground(bg);
		m_ElementPanel = new JPanel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g)
			{
				if (m_HeaderGradient)
				{
					Graphics2D g2 = (Graphics2D) g;
					// Vertical gradient from a brighter shade at the top to bg at the bottom,
					// painted in place of the plain background fill.
					g2.setPaint(new GradientPaint(0, 0, bg.brighter(), 0, getHeight(), bg));
					g2.fillRect(0, 0, getWidth(), getHeight());
				}
				else
				{
					super.paintComponent(g);
				}
			}
		};
		m_ElementPanel.setLayout(new BoxLayout(m_ElementPanel, BoxLayout.X_AXIS));
		m_ElementPanel.setBackground(bg);
		m_ElementPanel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
				// Only a press with a click count above 1 (a double click) reaches the group.
				// Single presses are ignored.
				if (me.getClickCount() > 1)
				{
					m_OBGroup.toolDoubleClicked();
				}
			}
		});
		m_ElementPanel.add(Box.createHorizontalStrut(6));

		if (m_ShowEyeButton)
		{
			m_EyeButton = createEyeButton(new AbstractAction()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The eye reports twice, first through allEyesSelected and then through the
					// one-argument eyeSelected, both with the new state.
					m_OBGroup.allEyesSelected(m_EyeButton.isSelected());
					m_OBGroup.eyeSelected(m_EyeButton.isSelected());
				}
			});
			m_ElementPanel.add(m_EyeButton);
			m_ElementPanel.add(Box.createHorizontalStrut(8));
		}

		m_TextLabel = new JLabel(m_Text);
		m_TextLabel.setFont(m_BoldFont);
		m_TextLabel.setForeground(m_OBGroup.m_HeaderTextColor);
		m_ElementPanel.add(m_TextLabel);
		m_ElementPanel.add(Box.createHorizontalGlue());

		if (m_ShowDeleteButton)
		{
			m_DeleteButton = (JButton) ButtonFactory.createButton(new AbstractAction()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					if (m_AskDeleteConfirmation)
					{
						// A text set on this element takes precedence over the group's default
						// confirmation text.
						String content = m_DeleteConfirmationContent != null ? m_DeleteConfirmationContent : m_OBGroup.m_DeleteConfirmText;
						int opt = JOptionPane.showConfirmDialog(m_OBGroup.getDialogOwner(), content, RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
						// only an explicit Yes deletes
						if (opt != JOptionPane.YES_OPTION)
						{
							return;
						}
					}
					m_OBGroup.deleteSelected();
				}
			}, ResUI.loadImageIcon("i_trash.png", m_IsDark), ResUI.loadImageIcon("i_trash_s.png", m_IsDark), ResUI.loadImageIcon("i_trash_s.png", m_IsDark), ResImg.L_DELETE_SELECTED, false, "");
			m_DeleteButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_DeleteButton);
		}

		if (m_ShowColorButton)
		{
			m_ColorButton = (JButton) ButtonFactory.createButton(new AbstractAction()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					Color col = new QuickColorChooser(m_OBGroup.getDialogOwner(), m_ElementPanel, null, false, m_IsDark).getColor();
					// null: the chooser was cancelled
					if (col != null)
					{
						m_OBGroup.colorOfSelectedChanged(col);
					}
				}
			}, ResUI.loadImageIcon("i_color.png", m_IsDark), ResUI.loadImageIcon("i_color_s.png", m_IsDark), ResUI.loadImageIcon("i_color_s.png", m_IsDark), ResImg.L_CHOOSE_COLOR, false, "");
			m_ColorButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_ColorButton);
		}

		if (m_ShowCheckBox)
		{
			m_Checkbox.setOpaque(false);
			m_Checkbox.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// Reports every state change made by the user. setCheckBoxSelected detaches
					// this listener, so changes made by code do not report.
					m_OBGroup.allSelected(m_Checkbox.isSelected());
				}
			});
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_Checkbox);
		}
		m_ElementPanel.add(Box.createHorizontalStrut(6));
		finishPanel();
	}

	public void createBasicElementPanel(int id, int objectType, String text, Color color)
	{
		m_ObjectType = objectType;
		// The object type is stored first because the three-argument overload leaves it untouched.
		createBasicElementPanel(id, text, color);
	}

	/**
	 * An object row. Show flags, tooltip and grouped elements must be set before this call.
	 */
	public void createBasicElementPanel(int id, String text, Color color)
	{
		m_Id = id;
		m_ElementColor = color;
		m_Type = ElementType.BASIC_ELEMENT;
		createPanel(text, m_OBGroup.getColumnBackgroudColor(), m_ColumnTextColor);
		// Without an explicit tooltip, the row text serves as its tooltip.
		m_ElementPanel.setToolTipText(m_TooltipText == null ? text : m_TooltipText);
		m_ElementPanel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
				// A grouped child row reports its parent's id, so a click anywhere in the block
				// selects the parent object. The click count lets the group tell single clicks
				// from double clicks.
				ObjectSelectionElement target = m_ParentElement != null ? m_ParentElement : ObjectSelectionElement.this;
				m_OBGroup.elementSelected(target.getId(), me.getClickCount());
			}
		});
	}

	/**
	 * A row that shows the given component (a colour stripe, a spacer) instead of a text.
	 */
	public void createBasicElementPanel(int id, JPanel content)
	{
		m_Id = id;
		m_Type = ElementType.BASIC_ELEMENT;
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		m_ElementPanel.setOpaque(true);
		m_ElementPanel.add(content);
		// Set before finishPanel, whose updateSelectionColor then uses the select colour whenever
		// this row is selected.
		m_ShowCheckBox = false;
		finishPanel();
	}

	/**
	 * The header row of a group; its checkbox and eye report the group key.
	 */
	public void createHeaderElementPanel(String groupKey, String text)
	{
		m_GroupKey = groupKey;
		m_Type = ElementType.HEADER_ELEMENT;
		createPanel(text, m_OBGroup.getHeaderBackgroudColor(), m_OBGroup.m_HeaderTextColor);
	}

	/**
	 * A slider row: icon, slider and the value label (value times labelScale in the format,
	 * whole numbers without one). Moving the slider reports sliderValueChanged with the id.
	 */
	public void createImageSliderElementPanel(int id, ImageIcon image, int sliderMin, int sliderMax, int sliderValue,
			int valueColumns, String sliderTooltip, String uiKey, DecimalFormat format, double labelScale)
	{
		m_Id = id;
		m_Type = ElementType.SLIDER_ELEMENT;
		m_ShowCheckBox = false;
		m_ShowColorButton = false;
		m_SliderScale = labelScale;
		if (format != null)
		{
			m_ValueFormat = format;
		}
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setBackground(m_OBGroup.getColumnBackgroudColor());
		m_ElementPanel.setOpaque(true);
		m_ElementPanel.setName(uiKey);
		m_ElementPanel.add(Box.createHorizontalStrut(6));
		if (image != null)
		{
			m_ElementPanel.add(new JLabel(image));
			m_ElementPanel.add(Box.createHorizontalStrut(4));
		}
		// The value is clamped into range, which the JSlider constructor requires. With a range of
		// 0 to 100, a value of 130 starts at 100.
		m_Slider = new JSlider(sliderMin, sliderMax, Math.max(sliderMin, Math.min(sliderMax, sliderValue)));
		m_Slider.setOpaque(false);
		m_Slider.setToolTipText(sliderTooltip);
		m_ElementPanel.add(m_Slider);
		m_TextLabel = new JLabel(m_ValueFormat.format(m_SliderScale * m_Slider.getValue()));
		m_TextLabel.setForeground(m_ColumnTextColor);
		m_TextLabel.setFont(m_PlainFont);
		// Room for valueColumns digit widths plus 4 px. With '0' 7 px wide and 3 columns, that is
		// 25 px, so the row does not jump as digits change. Values below 1 count as 1.
		int labelWidth = m_TextLabel.getFontMetrics(m_PlainFont).charWidth('0') * Math.max(1, valueColumns) + 4;
		LayoutTools.setComponentSize(m_TextLabel, labelWidth, m_Height);
		m_ElementPanel.add(Box.createHorizontalStrut(4));
		m_ElementPanel.add(m_TextLabel);
		m_ElementPanel.add(Box.createHorizontalStrut(6));
		m_Slider.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// The label shows the scaled value, while the group receives the raw slider value
				// with the row's id.
				m_TextLabel.setText(m_ValueFormat.format(m_SliderScale * m_Slider.getValue()));
				m_OBGroup.sliderValueChanged(m_Id, m_Slider.getValue());
			}
		});
		finishPanel();
	}

	/**
	 * Builds a header or object row with the controls the show flags ask for.
	 */
	private void createPanel(String text, Color background, Color foreground)
	{
		m_Text = text;
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ElementPanel.setBackground(background);
		m_ElementPanel.setOpaque(true);
		m_ElementPanel.add(Box.createHorizontalStrut(6));

		if (m_ShowCheckBox)
		{
			m_Checkbox.setOpaque(false);
			m_Checkbox.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// One checkbox serves both row kinds: a header reports its group key, and an
					// object row reports its id.
					if (m_Type == ElementType.HEADER_ELEMENT)
						m_OBGroup.groupCheckboxSelected(m_GroupKey, m_Checkbox.isSelected());
					else
						m_OBGroup.elementCheckboxSelected(m_Id, m_Checkbox.isSelected());
				}
			});
			m_ElementPanel.add(m_Checkbox);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
		}

		if (m_ShowEyeButton)
		{
			m_EyeButton = createEyeButton(new AbstractAction()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					if (m_Type == ElementType.HEADER_ELEMENT)
						m_OBGroup.headerEyeSelected(m_GroupKey, m_EyeButton.isSelected());
					else
						m_OBGroup.eyeSelected(m_Id, m_EyeButton.isSelected());
				}
			});
			m_ElementPanel.add(m_EyeButton);
			m_ElementPanel.add(Box.createHorizontalStrut(4));
		}

		m_TextLabel = new JLabel(text);
		// Header text is bold, object text plain.
		m_TextLabel.setFont(m_Type == ElementType.HEADER_ELEMENT ? m_BoldFont : m_PlainFont);
		m_TextLabel.setForeground(foreground);
		m_ElementPanel.add(m_TextLabel);
		m_ElementPanel.add(Box.createHorizontalGlue());

		if (m_ShowProperties)
		{
			m_PropButton = (JButton) ButtonFactory.createButton(new AbstractAction()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					m_OBGroup.onElementProperties(m_Id, m_ObjectType);
				}
			}, ResUI.loadImageIcon("i_browser_settings_primary.png", m_IsDark), ResUI.loadImageIcon("i_browser_settings_selected.png", m_IsDark), ResUI.loadImageIcon("i_browser_settings_selected.png", m_IsDark), "", false, "");
			m_PropButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(2));
			m_ElementPanel.add(m_PropButton);
		}

		// Only object rows get a delete button here, even when a header's flag asks for one.
		if (m_ShowDeleteButton && m_Type == ElementType.BASIC_ELEMENT)
		{
			m_DeleteButton = (JButton) ButtonFactory.createButton(new AbstractAction()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					m_OBGroup.deleteElement(m_Id, m_ObjectType);
				}
			}, ResUI.loadImageIcon("i_trash.png", m_IsDark), ResUI.loadImageIcon("i_trash_s.png", m_IsDark), ResUI.loadImageIcon("i_trash_s.png", m_IsDark), ResImg.L_DELETE_SELECTED, false, "");
			m_DeleteButton.setOpaque(false);
			m_ElementPanel.add(Box.createHorizontalStrut(2));
			m_ElementPanel.add(m_DeleteButton);
		}

		if (m_ShowColorButton)
		{
			m_ColorButton = new JButton()
			{
				private static final long serialVersionUID = 1L;

				@Override
				protected void paintComponent(Graphics g)
				{
					g.setColor(m_ElementColor != null ? m_ElementColor : getBackground());
					// A swatch inset by 3 px on each side, 10 x 10 in the 16 x 16 button. Without
					// a colour it is painted in the background and looks empty.
					g.fillRect(3, 3, getWidth() - 6, getHeight() - 6);
				}
			};
			LayoutTools.setComponentSize(m_ColorButton, 16, 16);
			m_ColorButton.setBorder(BorderFactory.createEmptyBorder());
			m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
			m_ColorButton.addActionListener(e -> {
				Color col = new QuickColorChooser(m_OBGroup.getDialogOwner(), m_ElementPanel, m_ElementColor, false, m_IsDark).getColor();
				// only a real change is applied and reported
				if (col != null && !col.equals(m_ElementColor))
				{
					// The row's own swatch is updated before the group is told.
					setElementColor(col);
					m_OBGroup.elementColorChanged(m_Id, col, m_ObjectType);
				}
			});
			m_ElementPanel.add(Box.createHorizontalStrut(4));
			m_ElementPanel.add(m_ColorButton);
		}
		m_ElementPanel.add(Box.createHorizontalStrut(6));
		finishPanel();
	}

	private JToggleButton createEyeButton(AbstractAction action)
	{
		JToggleButton eye = (JToggleButton) ButtonFactory.createButton(action, ResUI.loadImageIcon("i_eye_d_primary.png", m_IsDark), ResUI.loadImageIcon("i_eye_s_primary.png", m_IsDark), ResUI.loadImageIcon("i_eye_s_selected.png", m_IsDark), ResImg.L_SHOW_HIDE, true, "");
		eye.setOpaque(false);
		// The eye starts in the selected, shown state.
		eye.setSelected(true);
		return eye;
	}

	/** padding, grouped rows and the fixed row size */
	private void finishPanel()
	{
		// Padding becomes an empty border inside the row.
		m_ElementPanel.setBorder(BorderFactory.createEmptyBorder(m_PadTop, m_PadLeft, m_PadBottom, m_PadRight));
		m_BasePanel.add(m_ElementPanel);
		for (ObjectSelectionElement element : m_GroupedElements)
		{
			// A grouped element whose panel has not been built yet is skipped, so it never appears
			// under this row.
			if (element.getBasePanel() != null)
				m_BasePanel.add(element.getBasePanel());
		}
		// A preferred height of 24 gives 24, while 16 gives the minimum of 20.
		int rowHeight = Math.max(m_Height, m_ElementPanel.getPreferredSize().height);
		LayoutTools.setComponentSize(m_ElementPanel, m_MaxWidth, rowHeight);
		// Measured after the child rows are added, so the block covers them all. A 20 px row with
		// two 20 px children is fixed at 60 px.
		Dimension d = new Dimension(m_MaxWidth, m_BasePanel.getPreferredSize().height);
		m_BasePanel.setPreferredSize(d);
		m_BasePanel.setMaximumSize(d);
		m_BasePanel.setMinimumSize(d);
		// Applies the starting background, which matters for rows already marked selected.
		updateSelectionColor();
	}

	public JPanel getBasePanel()
	{
		return m_BasePanel;
	}

	public int getHeight()
	{
		// Before any create method has run, this reports the default row height of 20.
		return m_BasePanel == null ? m_Height : m_BasePanel.getPreferredSize().height;
	}

	public int getId()
	{
		return m_Id;
	}

	public int getType()
	{
		return m_ObjectType;
	}

	/**
	 * Rows sort by their text.
	 */
	@Override
	public int compareTo(ObjectSelectionElement o)
	{
		// Null texts compare as empty. String.compareTo compares code units, so "Zeta" sorts
		// before "alpha".
		String a = m_Text == null ? "" : m_Text;
		String b = o.m_Text == null ? "" : o.m_Text;
		return a.compareTo(b);
	}

	public String getText()
	{
		return m_Text;
	}

	public void setText(String text)
	{
		m_Text = text;
		// On a slider row the label shows the value, so only m_Text changes.
		if (m_TextLabel != null && m_Type != ElementType.SLIDER_ELEMENT)
			m_TextLabel.setText(text);
	}

	public void setBoldText(boolean bold)
	{
		if (m_TextLabel != null)
			m_TextLabel.setFont(bold ? m_BoldFont : m_PlainFont);
	}

	public Color getElementColor()
	{
		return m_ElementColor;
	}

	public void setElementColor(Color color)
	{
		m_ElementColor = color;
		if (m_ColorButton != null)
			m_ColorButton.repaint();
	}

	public boolean isCheckboxSelected()
	{
		return m_Checkbox.isSelected();
	}

	/**
	 * Sets the checkbox without telling the group.
	 */
	public void setCheckBoxSelected(boolean selected)
	{
		// The listeners are removed, the state is set and the same listeners are added back, so no
		// group callback fires.
		ItemListener[] listeners = m_Checkbox.getItemListeners();
		for (ItemListener l : listeners)
			m_Checkbox.removeItemListener(l);
		m_Checkbox.setSelected(selected);
		for (ItemListener l : listeners)
			m_Checkbox.addItemListener(l);
	}

	/**
	 * Marks the row as selected: the checkbox follows (without telling the group) and the row is
	 * drawn in the group's selection colour.
	 */
	public void setSelected(boolean selected)
	{
		m_Selected = selected;
		setCheckBoxSelected(selected);
		updateSelectionColor();
	}

	private void updateSelectionColor()
	{
		// Only object rows change colour. Header, tool and slider rows keep theirs.
		if (m_ElementPanel == null || m_Type != ElementType.BASIC_ELEMENT)
			return;
		// A selected row with a checkbox keeps the column background, because the checkbox already
		// shows the selection.
		m_ElementPanel.setBackground(m_Selected && !m_ShowCheckBox ? m_OBGroup.getSelectColor() : m_OBGroup.getColumnBackgroudColor());
		m_ElementPanel.repaint();
	}

	public void setEyeButtonSelected(boolean selected)
	{
		if (m_EyeButton != null)
			m_EyeButton.setSelected(selected);
	}

	/**
	 * Moves the slider without reporting the change to the group.
	 */
	public void setSliderValue(int value)
	{
		// Detaching the listeners keeps sliderValueChanged from firing. On a row that is not a
		// slider row, only the placeholder slider moves.
		ChangeListener[] listeners = m_Slider.getChangeListeners();
		for (ChangeListener l : listeners)
			m_Slider.removeChangeListener(l);
		m_Slider.setValue(value);
		for (ChangeListener l : listeners)
			m_Slider.addChangeListener(l);
		// The label is refreshed here because the listener that normally updates it was detached
		// during setValue.
		if (m_TextLabel != null && m_Type == ElementType.SLIDER_ELEMENT)
			m_TextLabel.setText(m_ValueFormat.format(m_SliderScale * m_Slider.getValue()));
	}
}
