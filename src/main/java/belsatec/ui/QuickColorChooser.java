/*
 * A modal quick color picker offering three swatch grids: ten recently used colors shared by every
 * instance, ten fixed colors and, optionally, eleven fade styles. It can also show "apply to"
 * checkboxes. A caller constructs it and then calls getColor(), which shows the dialog and returns
 * m_Color once the dialog is hidden. A swatch click stores that swatch's color and hides the
 * dialog, while OK and Cancel both set the result to null. The "+" button opens a lazily built
 * ColorChooserDlg, and a color accepted there becomes the result and overwrites the next slot of
 * the shared recent palette.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

public class QuickColorChooser extends RxDialog implements IColorReceiver
{
	/**
	 * Static, so every chooser reads and updates the same ten entries; showColorChooser overwrites
	 * them in round-robin order.
	 */
	static Color[] m_RecentColors =
		{
			new Color(255, 128, 128),
			new Color(128, 255, 128),
			new Color(128, 128, 255),
			new Color(64, 64, 64),
			new Color(223, 223, 223),
			new Color(128, 255, 255),
			new Color(255, 128, 255),
			new Color(255, 255, 128),
			Color.ORANGE,
			Color.PINK
		};

	/**
	 * Next recent slot to overwrite; showColorChooser wraps it from 9 back to 0, so it always
	 * indexes the ten-entry array.
	 */
	static int m_RecentColorSlot = 0;

	Color m_Initial;
	/**
	 * The value getColor returns; it starts as the initial color and is replaced by a swatch
	 * click, OK/Cancel (null), setColor or the full chooser.
	 */
	Color m_Color;

	Color[] m_Colors =
		{
				Color.RED,
				Color.GREEN,
				Color.BLUE,
				Color.GRAY,
				Color.LIGHT_GRAY,
				Color.CYAN,
				Color.MAGENTA,
				Color.YELLOW,
				Color.BLACK , 
				Color.WHITE
		};
	
	/**
	 * init accepts only 0..4 and turns anything else, including the -1 passed by the shorter
	 * constructors, into NO_OPTIONS. SLIDES adds the fade grid, and 1..3 add checkboxes.
	 */
	public static final int NO_OPTIONS = 0;
	public static final int ALL_OPTION = 1;
	public static final int HORIZONTAL_OPTIONS = 2;
	public static final int VERTICAL_OPTIONS = 3;
	public static final int SLIDES = 4;
	
	/**
	 * Translucent marker colors, each distinct, that ColorRect draws with its fade flag set and
	 * getFadeBackground receives as the fade argument.
	 */
	public static Color BLUE_WHITE = new Color(0x01000001, true);
	public static Color BLUE_WHITE_BLUE = new Color(0X02000002, true );
	public static Color WHITE_BLUE = new Color(0x03000003, true);
	public static Color WHITE_BLUE_WHITE = new Color(0x04000004, true);
	public static Color GRAY_WHITE = new Color(0x05000005, true);
	public static Color GRAY_WHITE_GRAY = new Color(0x06000006, true);
	public static Color WHITE_GRAY = new Color(0X07000007, true);
	public static Color WHITE_GRAY_WHITE = new Color(0x08000008, true);
	public static Color BLUE_WHITE_SPOT = new Color(0x09000009, true);
	public static Color GRAY_WHITE_SPOT = new Color(0x0A00000A, true);
	public static Color DARK_MODE = new Color(0x0B00000B, true);
	
	/**
	 * Shown only when m_Options is SLIDES; eleven entries in a 2-row grid, see createGUI.
	 */
	Color[] m_Fades =
		{ 
				BLUE_WHITE,
				BLUE_WHITE_BLUE,
				WHITE_BLUE,
				WHITE_BLUE_WHITE,
				GRAY_WHITE,
				GRAY_WHITE_GRAY,
				WHITE_GRAY,
				WHITE_GRAY_WHITE,
				BLUE_WHITE_SPOT,
				GRAY_WHITE_SPOT,
				DARK_MODE
		
			};
	
	private int m_Options = NO_OPTIONS;
	/**
	 * Created only for options 1..3 and otherwise left null, which the applyTo methods check
	 * before reading.
	 */
	JCheckBox m_AllCheck;
	JCheckBox m_HorizontalCheck;
	JCheckBox m_VerticalCheck;
	/**
	 * Set only by the isDark constructors (others leave it false); forwarded to ColorChooserDlg
	 * when "+" is pressed.
	 */
	private boolean m_isDark;
	
	public QuickColorChooser(Dialog owner, Component parent,
			Color initial, boolean hasnone, int options)
	{
		super(owner, ResBase.L_CHOOSE_COLOR, true, false, true);
		init(parent, initial, hasnone, options);		
	}

	public QuickColorChooser(Dialog owner, Component parent,
			Color initial, boolean hasnone)
	{
		super(owner, ResBase.L_CHOOSE_COLOR, true, false, true);
		// -1 is out of range, so init falls back to NO_OPTIONS.
		init(parent, initial, hasnone, -1);		
	}

	public QuickColorChooser(Frame owner, Component parent,
			Color initial, boolean hasnone, int options)
	{
		super(owner, ResBase.L_CHOOSE_COLOR, true, false, true);
		init(parent, initial, hasnone, options);		
	}

	public QuickColorChooser(Dialog owner, Component parent,
			Color initial, boolean hasnone, boolean isDark)
	{
		// The dark constructors pass isDark where the other constructors pass true.
		super(owner, ResBase.L_CHOOSE_COLOR, true, false, isDark);
		this.m_isDark = isDark;
		init(parent, initial, hasnone, -1);		

	}

	public QuickColorChooser(Frame owner, Component parent,
			Color initial, boolean hasnone, boolean isDark)
	{
		super(owner, ResBase.L_CHOOSE_COLOR, true, false, isDark);
		this.m_isDark = isDark;
		init(parent, initial, hasnone, -1);		
	}

	
	private void init(Component parent,
			Color initial, boolean hasnone, int options)
	{
		// The inherited close listener is detached before any state or components are set up.
		removeWindowListener(m_CloseListener);
		m_Initial = initial;
		m_Color = initial;
		// Range check against the option constants; for example 7 or -1 both give NO_OPTIONS.
		if (options >=  NO_OPTIONS && options <= SLIDES)
			m_Options = options;
		else
			m_Options = NO_OPTIONS;
		createGUI(parent, hasnone);
	}
		
	static public BufferedImage getFadeBackground(Color fade, int width, int height)
	{
		// Pure delegate, so callers can render a fade swatch background without referring to
		// ColorRectFade.
		return ColorRectFade.getFadeBackground(fade, width, height);
	}
	
	/**
	 * Adds, top to bottom, the recent grid, the fixed grid, the fade grid (SLIDES only), the
	 * checkbox block (options 1..3) and the "+" row, then packs and positions the dialog next to
	 * parent.
	 */
	private void createGUI(Component parent, boolean hasnone)
	{
		JPanel recentColorsPanel = new JPanel();
		recentColorsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		recentColorsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		// 2 rows by 5 columns holds the ten recent colors exactly.
		recentColorsPanel.setLayout(new GridLayout(2, 5, 4, 4));
		recentColorsPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		recentColorsPanel.setSize(16 * 13, 16 * 3);

		for (int i = 0; i < m_RecentColors.length; i++)
		{
			// The panel is built from the recent array as it is now, so a color added later by the
			// full chooser appears only in a chooser built afterwards.
			JPanel colorSquarePanel = new ColorRect(m_RecentColors[i]);
			colorSquarePanel.setLayout(new BoxLayout(colorSquarePanel, BoxLayout.X_AXIS));
			Dimension d = new Dimension(20, 20);
			colorSquarePanel.setSize(d);

			// A fixed 20x20 blank label gives the swatch its size inside the BoxLayout.
			JLabel e = new JLabel(" ");
			e.setSize(d);
			e.setPreferredSize(d);
			e.setMinimumSize(d);
			e.setMaximumSize(d);
			colorSquarePanel.add(e);

			colorSquarePanel.setBackground(m_RecentColors[i]);
			recentColorsPanel.add(colorSquarePanel);

			// Captured in a final local so the listener keeps this swatch's color; hiding the
			// dialog lets getColor return it.
			final Color cur = m_RecentColors[i];
			colorSquarePanel.addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent me)
					{
						m_Color = cur;
						QuickColorChooser.this.setVisible(false);					
					}
				});
		}

		JPanel defaultColorsPanel = new JPanel();
		defaultColorsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		defaultColorsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		defaultColorsPanel.setLayout(new GridLayout(2, 5, 4, 4));
		defaultColorsPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		defaultColorsPanel.setSize(108, 48);
		for (int i = 0; i < m_Colors.length; i++)
		{
			JPanel colorSquarePanel = new ColorRect(m_Colors[i]);
			colorSquarePanel.setLayout(new BoxLayout(colorSquarePanel, BoxLayout.X_AXIS));
			Dimension d = new Dimension(20, 20);
			colorSquarePanel.setSize(d);
			JLabel e = new JLabel(" ");
			e.setSize(d);
			e.setPreferredSize(d);
			e.setMinimumSize(d);
			e.setMaximumSize(d);
			colorSquarePanel.add(e);
			colorSquarePanel.setBackground(m_Colors[i]);
			defaultColorsPanel.add(colorSquarePanel);

			final Color cur = m_Colors[i];
			colorSquarePanel.addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent me)
					{
						m_Color = cur;
						QuickColorChooser.this.setVisible(false);					
					}
				});

		}
    // The order of these add calls is the on-screen order of the blocks.
    add(recentColorsPanel);
    add(Box.createVerticalStrut(4));
    add(defaultColorsPanel);
    if ( m_Options==SLIDES)
    {
    	JPanel fadeColorsPanel = new JPanel();
    	fadeColorsPanel .setAlignmentX(Component.CENTER_ALIGNMENT);
    	fadeColorsPanel .setAlignmentY(Component.TOP_ALIGNMENT);
    	// With rows fixed at 2, GridLayout derives the columns as (11 + 2 - 1) / 2 = 6, so the
    	// eleven fades fill 6 + 5 cells.
    	fadeColorsPanel .setLayout(new GridLayout(2, 5, 4, 4));
    	fadeColorsPanel .setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    	fadeColorsPanel .setSize(108, 48);
    	fadeColorsPanel.setOpaque(true);
    	for (int i = 0; i < m_Fades.length; i++)
    	{
    		// The true flag makes ColorRect render the fade style instead of a flat fill.
    		JPanel colorSquarePanel = new ColorRect(m_Fades[i], true);
    		colorSquarePanel.setOpaque(true);
    		colorSquarePanel.setLayout(new BoxLayout(colorSquarePanel, BoxLayout.X_AXIS));
    		Dimension d = new Dimension(20, 20);
    		colorSquarePanel.setSize(d);
    		JLabel e = new JLabel(" ");
    		e.setSize(d);
    		e.setPreferredSize(d);
    		e.setMinimumSize(d);
    		e.setMaximumSize(d);
    		colorSquarePanel.add(e);
    		colorSquarePanel.setBackground(m_Fades[i]);
    		fadeColorsPanel.add(colorSquarePanel);
    		final Color cur = m_Fades[i];
    		colorSquarePanel.addMouseListener(new MouseAdapter()
    		{
    			@Override
    			public void mouseClicked(MouseEvent me)
    			{
    				m_Color = cur;
    				QuickColorChooser.this.setVisible(false);					
    			}
    		});
    	}
        add(Box.createVerticalStrut(4));
    	add(fadeColorsPanel);

    }
    if (m_Options > NO_OPTIONS && m_Options < SLIDES)
    {
			// Wider side padding for the layouts that carry checkboxes.
			recentColorsPanel.setBorder(BorderFactory.createEmptyBorder(4, 20, 4, 20));
			defaultColorsPanel.setBorder(BorderFactory.createEmptyBorder(4, 20, 4, 20));
    	m_AllCheck = new JCheckBox(ResBase.L_APPLY_ALL_TYPES, false);
    	m_HorizontalCheck  = new JCheckBox(ResBase.L_APPLY_ALL_HORZ_LENGTHS, false);
    	m_VerticalCheck  = new JCheckBox(ResBase.L_APPLY_ALL_VERT_LENGTHS, false);
    	// One row for ALL_OPTION, which has a single box, otherwise two; 0 columns lets the grid
    	// size the columns from the rows.
    	JPanel checkBoxPanel = new JPanel(new GridLayout((m_Options == ALL_OPTION)?1:2,0)); 
    	checkBoxPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    	checkBoxPanel.add( m_AllCheck );
    	if (m_Options == HORIZONTAL_OPTIONS)
    	{
    		// The ButtonGroup makes the two boxes mutually exclusive; once one is ticked, clicking
    		// cannot clear both.
    		ButtonGroup checkBoxGroup = new ButtonGroup();
    		checkBoxGroup.add(m_AllCheck);
    		checkBoxGroup.add(m_HorizontalCheck);
    		checkBoxPanel.add( m_HorizontalCheck );
    	}
    	else if (m_Options == VERTICAL_OPTIONS)
    	{
    		ButtonGroup checkBoxGroup = new ButtonGroup();
    		checkBoxGroup.add(m_AllCheck);
    		checkBoxGroup.add(m_VerticalCheck);
    		checkBoxPanel.add( m_VerticalCheck );
    	}
    	add(Box.createVerticalStrut(8));
    	add(checkBoxPanel);
    	add(Box.createVerticalStrut(4));
		}
		ResImg.loadIcon("i_choose_color.png");
		JButton otherButton = new JButton("+");
		Dimension d = new Dimension(22,22);
		otherButton.setFont(otherButton.getFont().deriveFont(13f));
		otherButton.setSize(d);
		otherButton.setMinimumSize(d);
		otherButton.setMaximumSize(d);
		otherButton.setPreferredSize(d);
		// The "+" button opens the full chooser; see showColorChooser.
		otherButton.addActionListener((e) -> { showColorChooser(); });
		JPanel otherButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		otherButtonPanel.add(Box.createHorizontalGlue());
		otherButtonPanel.add(otherButton);
		otherButtonPanel.add(Box.createHorizontalStrut(3));
		add(otherButtonPanel);

		// Packing must come before positioning so the location uses the final size.
		pack();
		
		setLocationRelativeToComponent(parent);
	}

	/**
	 * False when the checkbox was never created, so it can be called for any option value.
	 */
	public boolean applyToAll()
	{
		if (m_AllCheck == null)
			return false;
		if (m_AllCheck.isSelected())
			return true;
		return false;
	}
	public boolean applyToHorizontal()
	{
		if (m_HorizontalCheck == null)
			return false;
		if (m_HorizontalCheck.isSelected())
			return true;
		return false;
	}
	public boolean applyToVertical()
	{
		if (m_VerticalCheck == null)
			return false;
		if (m_VerticalCheck .isSelected())
			return true;
		return false;
	}
	
	
	/**
	 * Shows the dialog and returns m_Color. For a modal dialog setVisible blocks until a swatch,
	 * OK, Cancel or the full chooser hides it.
	 */
	public Color getColor()
	{
		setVisible(true);
		return m_Color;
	}
	
	@Override
	public void onOK()
	{
		// OK clears the result just as Cancel does, so getColor returns null.
		m_Color = null;
		setVisible(false);
	}

	@Override
	protected int getHelpCode()
	{
		// Help topic number reported to the RxDialog base class.
		return 21;
	}

	/**
	 * IColorReceiver callback; this dialog is handed to ColorChooserDlg as a constructor argument,
	 * so that dialog can set the result through it.
	 */
	@Override
	public void setColor(Color c)
	{
		m_Color = c;
	}
	
	@Override
	public void onCancel()
	{
		m_Color = null;
		setVisible(false);
	}
	
	/**
	 * Created on first use and then reused, so it keeps its state between openings.
	 */
	ColorChooserDlg dlg;
	
	private void showColorChooser()
	{
		if (dlg == null)
		{
			// Wait cursor only while the full chooser is constructed, which happens once per
			// instance.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			dlg = new ColorChooserDlg(this, this, m_ButtonCancel, true, m_isDark);
			setCursor(Cursor.getDefaultCursor());
		}
		// Seeds the full chooser with the current result, which may be null after setColor(null).
		dlg.setColor(m_Color);
		dlg.setVisible(true);
		
		// Only return value 0 with a non-null color changes anything; otherwise this chooser stays
		// open with its result unchanged.
		if (dlg.getReturnValue() == 0)
		{
			Color c = dlg.getColor();
			if (c != null)
			{
				m_Color = c;
				// Ring-buffer update, for example slot 9 is written and the index becomes 10,
				// which is above 9 and resets to 0.
				m_RecentColors[m_RecentColorSlot] = c;
				m_RecentColorSlot++;
				if (m_RecentColorSlot > 9)
					m_RecentColorSlot = 0;
				setVisible(false);
			}
		}
	}


	/**
	 * Demo: builds a red swatch as the anchor component and moves the chooser's content pane into
	 * a frame instead of showing the dialog itself.
	 */
	private static void createAndShowGUI() {
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    
		JPanel m_AnnotationColor = new JPanel();
		m_AnnotationColor.setSize(new Dimension(18,18));
		m_AnnotationColor.setBackground(Color.RED);
		Border outer = BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR, 1);
		Border inner = BorderFactory.createLineBorder(Color.WHITE, 1);
		m_AnnotationColor.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		JLabel colorl = new JLabel(ResBase.L_IMAGE_TOOLBAR_COLOR+":");
		colorl.setFont(colorl.getFont().deriveFont(colorl.getFont().getSize2D()/1.2f));
		
    QuickColorChooser qcc = new QuickColorChooser( new Dialog(frame),
				m_AnnotationColor , Color.WHITE, false, HORIZONTAL_OPTIONS);
		
    frame.getContentPane().add(qcc.getContentPane());
    frame.pack();
    frame.setVisible(true);
}
	
public static void main(String[] args) {
    // Swing components must be created on the event dispatch thread, hence invokeLater.
    SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createAndShowGUI();
            }
        });
    }

}
