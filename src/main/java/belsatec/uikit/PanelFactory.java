/*
 * Builds Swing panels and restyles components through static helpers, most of which stack children
 * in BoxLayout panels aligned to the top-left. Overload chains fill in defaults and end in one
 * full worker per family: the four-argument createButtonPanel, the ten-argument addInputPanel, and
 * the createSliderPanel variants that take sizes. The input-grid worker fills a left column of
 * labels and a right column of fields row by row, and adds the same separators and fillers to both
 * columns so the rows stay aligned. wrapInAScrollPane returns a transparent pane whose real
 * vertical bar takes no space; an overlay panel paints a fading thumb, driven by a Swing timer, a
 * toolkit-wide mouse listener and a second scroll bar that shares the pane's model. The class's
 * own shared state is the public static small font, and the scroll pane code also switches off a
 * static flag on the scroll bar UI class while it creates the second bar.
 */
package belsatec.uikit;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;

import cyrerex.LAFConstants;
import cyrerex.RomexisLAFUtil;
import cyrerex.RomexisLookAndFeel;
import cyrerex.RomexisScrollBarUI;

/**
 * Holder of static builders only: each method either returns newly built components or restyles
 * the components passed in.
 */
public class PanelFactory
{
    /*
    ** Default spacing of buttons in pixels
    */
    public final static short DEFAULT_SPACING = 2;

    /*
    ** The default separator
    */
    public final static short DEFAULT_SEPARATOR = 12;

    /**
     * The private constructor blocks instances, since every member is static.
     */
    private PanelFactory() {}

    /**
     * Derived once, when the class loads, from the look-and-feel font at 11 points, and used for
     * the slider value labels; it is public and not final, so reassigning it affects only panels
     * built afterwards.
     */
    public static Font m_SmallFont = RomexisLookAndFeel.getFont().deriveFont(11f);


    /**
     * Creates an empty linear pane (JPanel) with a BoxLayout
     *
     * @param nAxis Either BoxLayout.X_AXIS or BoxLayout.Y_AXIS
     *
     * @return Empty linear JPanel
     */
    final public static JPanel createEmptyPanel(int nAxis)
    {
        // A null name means the panel's name is left unset.
        return createEmptyPanel(nAxis, null);
    }

    /**
     * Creates an empty linear pane (JPanel) with a BoxLayout and a name set to the panel
     *
     * @param nAxis Either BoxLayout.X_AXIS or BoxLayout.Y_AXIS
     *
     * @return Empty linear JPanel
     */
    final public static JPanel createEmptyPanel(int nAxis, String componentName)
    {
    JPanel panel    = new JPanel();

        // BoxLayout must be given the same container it lays out; a layout built for another panel
        // fails as soon as this panel is laid out.
        panel.setLayout(new BoxLayout(panel, nAxis));
        if (componentName != null)
            panel.setName(componentName);
        // JPanel alignments default to 0.5 (centred). Setting left and top makes nested box panels
        // line up at their leading edges instead of drifting to the middle of a wider parent.
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentY(Component.TOP_ALIGNMENT);

        return panel;
    }

    /**
     * Box panel that builds its content late: lazyInit runs from the first componentShown event
     * rather than from the constructor.
     */
    public static class LazyJPanel extends JPanel
    {
        public LazyJPanel(int nAxis)
        {
            init(nAxis);
        }

        private void init(int nAxis)
        {
            setLayout(new BoxLayout(this, nAxis));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setAlignmentY(Component.TOP_ALIGNMENT);
            // A JPanel starts out visible, so this event comes only when the panel is hidden and
            // then made visible again, as card layouts and tabbed panes do; a panel that is never
            // hidden never reaches lazyInit.
            addComponentListener(new ComponentAdapter() {
                public void componentShown(ComponentEvent ce) {
                    // Setting the flag and removing the listener before lazyInit runs ensures a
                    // second show event, even one raised while lazyInit is still building the
                    // content, cannot start the build again.
                    if (!m_LazyInitDone) {
                        m_LazyInitDone = true;
                        removeComponentListener(this);
                        lazyInit();
                    }
                }
            });
        }

        /**
         *  Called once, the first time the panel is shown,
         *  so the content of the JPanel can be built lazily.
         *  Override this to your needs.
         */
        public void lazyInit()
        {}

        /**
         * Package-visible, so code in this package can set it to true beforehand and suppress the
         * lazy build altogether.
         */
        boolean m_LazyInitDone = false;
    }



    /**
     * Creates a horizontal white space of the given width
     */
    public static Component createFillerX(int width)
    {
        // Zero height, so in a Y-axis box it adds no vertical space; in an X-axis box it is a
        // fixed gap that never grows or shrinks.
        return Box.createRigidArea(new Dimension(width, 0));
    }
    
    /**
     * Creates a 2 pixel horizontal white space
     */
    public static Component createFillerX()
    {
        // 2 pixels, the same value as DEFAULT_SPACING.
        return Box.createRigidArea(new Dimension(2, 0));
    }

    /*
     ** Creates a 2 pixel vertical white space
     */
    public static Component createFillerY()
    {
        // A 2-pixel fixed vertical gap; zero width, so it does not widen a horizontal row.
        return Box.createRigidArea(new Dimension(0, 2));
    }

    public static Component createFillerY(int height)
    {
        return Box.createRigidArea(new Dimension(0, height));
    }
    
    public static Border createFillerBorder()
    {
        // 2 pixels of padding on every side.
        return BorderFactory.createEmptyBorder(2,2,2,2);
    }
    public static Border createFillerBorder(int width)
    {
        // The one value goes to all four sides, so 5 gives 5 pixels of padding above, below, left
        // and right.
        return BorderFactory.createEmptyBorder(width,width,width,width);
    }

    

    /**
     * Creates a vertical separator for a JPanel
     *
     * @return the component
     */
    public static Component createSeparatorY()
    {
        // DEFAULT_SEPARATOR gives 12 pixels, six times the 2-pixel filler, to mark a break between
        // groups of rows.
        return Box.createRigidArea(new Dimension(0, DEFAULT_SEPARATOR));
    }

    /**
     * Creates a panel with radiobuttons
     *
     * @param strCaption The caption of the panel or null for no caption
     * @param buttons The buttons that will be placed to the panel
     *
     * @return The new RadioButtonPanel
     */
    final public static JPanel createRadioButtonPanel(String strCaption,
                                                      JRadioButton[] buttons)
    {
    // Only the buttons' models keep a reference to the group, so the group stays in force without
    // being stored anywhere; it makes selecting one button deselect the others.
    JPanel panel = new JPanel();
    ButtonGroup group = new ButtonGroup();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        /*
        ** Set the border
        */
        if (strCaption != null)
            setTitleBorder(panel, strCaption);

        // Every entry must be non-null, or the loop throws; margins are zeroed so the radio
        // buttons stack tightly in the column.
        for (int n = 0; n < buttons.length; n++) {
            group.add(buttons[n]);
            panel.add(buttons[n]);
            buttons[n].setMargin(new Insets(0,0,0,0));
        }
        
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentY(Component.TOP_ALIGNMENT);

        return (panel);
    }

    /**
     * Creates a horizontal button panel
     *
     * @param buttons The buttons
     *
     * @return the panel
     */
    final public static JPanel createButtonPanel(JComponent[] buttons)
    {
        // Centred and in one horizontal row, with all buttons given the same size.
        return createButtonPanel(buttons, true);
    }
    
    final public static JPanel createUnevenButtonPanel(JComponent[] buttons)
    {
        // The 0 is BoxLayout.X_AXIS, so this is a centred horizontal row in which each button
        // keeps its own size.
        return createButtonPanel(buttons, true, 0,false);
    }

    /**
     * Creates a horizontal or vertical button panel
     *
     * @param buttons the buttons
     * @param putToCenter should we put it to the center or left align it if false
     *
     * @return The new panel
     */
    final public static JPanel createButtonPanel(final JComponent[] buttons,
                                                 boolean putToCenter)
    {
        // The layout defaults to a horizontal row.
        return createButtonPanel(buttons, putToCenter, BoxLayout.X_AXIS);
    }

    public static final JPanel createButtonPanel(final JComponent[] buttons,
                                                 boolean putToCenter,
                                                 int layout)
    {
        return createButtonPanel(buttons, putToCenter, layout, true);
    }
    /*
    ** layout is BoxLayout.X_AXIS or BoxLayout.Y_AXIS
    */
    final public static JPanel createButtonPanel(final JComponent[] buttons,
                                                 boolean putToCenter,
                                                 int layout, boolean makeSameSize)
    {
    // The panel is filled in order: optional equal sizing through LayoutTools, leading glue when
    // centring, then each button, then trailing glue. The 2-pixel gap and the 12-pixel separator
    // are both widths, so they separate buttons only in a horizontal row.
    JPanel panel    = createEmptyPanel(layout);
    Dimension d     = new Dimension(DEFAULT_SPACING, 0);
    Dimension dSep  = new Dimension(DEFAULT_SEPARATOR, 0);

        /*
        ** Let's make sure all buttons have the same size
        */
        if (makeSameSize)
            LayoutTools.makeSameSize(buttons, (short) 4);

        // Glue on both ends splits any spare width evenly, which keeps the buttons centred as the
        // panel widens.
        if(putToCenter)
            panel.add(Box.createHorizontalGlue());

        /*
        ** Let's add the buttons
        */
        for (int n = 0; n < buttons.length; n++) {
            // A null entry becomes a 12-pixel separator. For {ok, null, cancel}: ok, a 2-pixel gap
            // (index 0 is not last), the 12-pixel separator, then cancel with no gap after it, so
            // 14 pixels lie between the two buttons.
            if (buttons[n] != null) {
                panel.add(buttons[n]);
                // Left alignment keeps buttons of different heights sharing their leading edges in
                // a vertical list; the gap that follows is skipped only after the last array
                // index.
                buttons[n].setAlignmentX(Component.LEFT_ALIGNMENT);

                /*
                ** Let's add a small white space
                */
                if (n < (buttons.length - 1))
                    panel.add(Box.createRigidArea(d));
            } else
                panel.add(Box.createRigidArea(dSep));
        }

        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentY(Component.TOP_ALIGNMENT);
        // Added after the alignments are set, matching the leading glue, so both ends absorb spare
        // width equally.
        if(putToCenter)
            panel.add(Box.createHorizontalGlue());

        return (panel);
    }

    /**
     * This function will add a caption before combo box
     *
     * @param strTitle The caption
     * @param cbox The combo box
     *
     * @return
     */
    final public static JPanel createComboBoxPanel(String strTitle,
                                                   JComboBox cbox)
    {
        // Defaults to a vertical layout, with the caption placed above the combo box.
        return (createComboBoxPanel(strTitle, cbox, true));
    }

    /**
     * This function will add a caption before combo box
     *
     * @param strTitle The caption
     * @param cbox The combo box
     * @param vertical If the panel is vertical or not
     *
     * @return
     */

    final public static JPanel createComboBoxPanel(String strTitle,
                                                   JComboBox cbox,
                                                   boolean vertical)
    {
        return (createComboBoxPanel(strTitle, cbox, vertical, null));
    }



    final public static JPanel createComboBoxPanel(String strTitle,
                                                   JComboBox cbox,
                                                   boolean vertical,
                                                   Color titleColor)
    {
        // Vertical puts the caption over the combo; horizontal puts caption, a spacer label and
        // the combo in one row.
        JPanel panel = createEmptyPanel(vertical ? BoxLayout.Y_AXIS :
                                        BoxLayout.X_AXIS);

        /*
        ** Do some specials to the combo box
        */
        cbox.setMaximumSize(cbox.getPreferredSize());
        // With the maximum capped to the preferred size above, BoxLayout cannot stretch the combo
        // to fill the panel; the box keeps the width its items need.
        cbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Clearing the selection leaves the box blank until the user chooses; listeners already
        // attached to the combo see a selection change if an item was selected before.
        cbox.setSelectedIndex(-1);
        cbox.setEditable(false);

        if(strTitle != null)
        {
            JLabel jl = new JLabel(strTitle);
            if(titleColor != null)
                jl.setForeground(titleColor);
            // Without this cap BoxLayout could stretch the label and push the combo away from the
            // caption.
            jl.setMaximumSize(jl.getPreferredSize());
            jl.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(jl);
        }

        if (!vertical) {
            // Two spaces give a gap whose width follows the label font, rather than a fixed pixel
            // count.
            JLabel jl = new JLabel("  ");
                
            jl.setMaximumSize(jl.getPreferredSize());
            jl.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(jl);
        }

        panel.add(cbox);

        // Only the X alignment is set again here; the top Y alignment from createEmptyPanel stays.
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return (panel);
    }


    /**
     * Let's create a combo box
     *
     * @param strings The strings for the combo box
     *
     * @return
     */
    final public static JComboBox<String> createComboBox(String[] strings)
    {
        // The box is first built straight from the array so its preferred width can be measured
        // before any sizing is applied.
        JComboBox<String> cbox = new JComboBox<>(strings);
        Dimension me = cbox.getPreferredSize();
        
        // rebuild an overly wide combo box from copies of the strings
        if(me.width > 2000)
        {
        	// When the preferred width is over 2000 pixels, a second combo is built from a Vector
        	// of fresh copies of the strings, and the first instance is dropped.
        	Vector<String> v = new Vector<String>();
        	for(String sss: strings)
        	{
        		v.add(new String(sss));
        	}
        	cbox = new JComboBox<String>(v);
        }
        
        /*
        ** Do some specials to the combo box
        */
        cbox.setMaximumSize(cbox.getPreferredSize());
        // The same settings as in createComboBoxPanel: width capped to the preferred size,
        // left-aligned, nothing selected and not editable.
        cbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        cbox.setSelectedIndex(-1);
        cbox.setEditable(false);
                
        return (cbox);
    }

    public static JPanel createSliderPanel(String iconName, JSlider slider, JLabel label)
    {
         // The icon is loaded by name through ResImg; defaults are an opaque slider, 50 and 200
         // pixel lengths and the dark background.
         ImageIcon icon =  ResImg.loadIcon(iconName);
         return PanelFactory.createSliderPanel(icon, slider, label, true, 50, 200,true);
    }

    /**
     *
     * @param icon Icon for the slider to the left or top
     * @param slider The actual slider
     * @param label The value label of the slider
     * @param secondLabel The second value label of the slider
     *
     * @return singly encapsulated JPanel containing the widgets
     */
    public static JPanel createSliderPanel(ImageIcon icon,
                                                 JSlider slider, JLabel label, JLabel secondLabel) 
    {
        // Defaults are an opaque slider and slider lengths of 50 pixels in small-Y mode and 200
        // otherwise.
        return createSliderPanel(icon, slider, label, secondLabel,
                                 true, 50, 200);
    }
    /**
     *
     * @param icon Icon for the slider to the left or top
     * @param slider The actual slider
     * @param label The value label of the slider
     *
     * @return singly encapsulated JPanel containing three widgets
     */
    public static JPanel createSliderPanel(ImageIcon icon,
                                                 JSlider slider,
                                                 JLabel label)
    {
         // Same defaults as the other variants, but with the light default background.
         return createSliderPanel(icon, slider, label,true,50,200,false);
    }

    public static JPanel createSliderPanel(ImageIcon icon,
                                                 ImageIcon secondIcon, JSlider slider)
    {
        // Two icons and no value labels; the same 50 and 200 pixel defaults.
        return createSliderPanel(icon, secondIcon, slider, true, 50, 200);
    }

    /**
     *
     * @param icon Icon for the slider to the left or top
     * @param slider The actual slider
     * @param label The value label of the slider
     * @param darkBackground use the dark panel background
     *
     * @return singly encapsulated JPanel containing three widgets
     */

    public static JPanel createSliderPanel(ImageIcon icon,
                                                 final JSlider slider, final JLabel label,
                                                 boolean opaque, int smally, int bigy, boolean darkBackground)
    {
        JPanel panel = null;

        // The slider's orientation is compared with a BoxLayout axis; this works because
        // SwingConstants.HORIZONTAL and BoxLayout.X_AXIS are both 0, as are VERTICAL and Y_AXIS
        // both 1.
        if (slider.getOrientation() == BoxLayout.X_AXIS)
            panel = createEmptyPanel(BoxLayout.X_AXIS);
        else
            panel = createEmptyPanel(BoxLayout.Y_AXIS);

        if (darkBackground) {
            panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        } else {
            panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        }
        // With opaque off, Swing does not fill the panel, so whatever lies behind it shows
        // through.
        panel.setOpaque(false);

        JLabel ilabel = new JLabel(icon);

        // 0.5 centres the icon vertically against the slider in a horizontal row.
        ilabel.setAlignmentY(0.5f);


    // A horizontal slider always ends up bigy wide and 24 tall. A vertical one is 24 wide and
    // smally tall in small-Y mode, or bigy tall otherwise; with the defaults that is 50 or 200
    // pixels.
    if(UITools.isInSmallYMode())
    {
        if (slider.getOrientation() == BoxLayout.X_AXIS){
            LayoutTools.setComponentSize(slider, bigy, 24);
            }
        else
            LayoutTools.setComponentSize(slider, 24, smally);
    }
    else
    {
        if (slider.getOrientation() == BoxLayout.X_AXIS){
            LayoutTools.setComponentSize(slider, bigy, 24);
            }
        else
            LayoutTools.setComponentSize(slider, 24, bigy);
    }
        // An opaque slider is filled with the same colour as the panel; otherwise it is made
        // transparent.
        if (opaque){
            if (darkBackground) {
                slider.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
            } else {
                slider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            }
        }            
        else
            slider.setOpaque(false);

        slider.setAlignmentY(0.5f);

        label.setAlignmentY(0.5f);
        label.setVerticalAlignment(SwingConstants.CENTER);
        // The font must be set before the measurement below, because the preferred size depends on
        // it.
        label.setFont(m_SmallFont);
        // The label is measured with "-9999" and then gets its own text back, so its width is
        // fixed. A value going from "5" to "-100" then cannot resize the label or shift the
        // slider.
        if (slider.getOrientation() == BoxLayout.X_AXIS){
            String t = label.getText();
            label.setText("-9999");
            Dimension d = label.getPreferredSize();
            label.setText(t);
            label.setMinimumSize(d);
            label.setMaximumSize(d);
            label.setSize(d);
        }



        // Horizontal order: icon, slider, a 4-pixel gap, value label. Vertical order: value label
        // on top, slider, icon at the bottom, all centred across the column.
        if (slider.getOrientation() == BoxLayout.X_AXIS) {
            panel.add(ilabel);
            panel.add(slider);
            panel.add(Box.createRigidArea(new Dimension(4, 0)));
            panel.add(label);
        } else {
            label.setAlignmentX(0.5f);
            slider.setAlignmentX(0.5f);
            ilabel.setAlignmentX(0.5f);

            panel.add(label);
            panel.add(slider);
            panel.add(ilabel);
        }

        return (panel);
    }
    /**
     *
     * @param icon Icon for the slider to the left or top
     * @param slider The actual slider
     * @param label The value label of the slider
     * @param secondLabel The value label of the slider in inverted position
     * @param opaque 
     * @param smally
     * @param bigy
     * @return
     */

    public static JPanel createSliderPanel(ImageIcon icon,
                                                 final JSlider slider,
                                                 final JLabel label,
                                                 final JLabel secondLabel,
                                                 boolean opaque, int smally, int bigy)
    {
        JPanel panel = null;

        if (slider.getOrientation() == BoxLayout.X_AXIS)
            panel = createEmptyPanel(BoxLayout.X_AXIS);
        else
            panel = createEmptyPanel(BoxLayout.Y_AXIS);

        // Unlike the dark-capable variant, this one always uses the default background colour.
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        panel.setOpaque(false);

        JLabel ilabel = new JLabel(icon);

        ilabel.setAlignmentY(0.5f);

        // The same sizing rules as the single-label variant: only a vertical slider's length
        // depends on small-Y mode.
        if (UITools.isInSmallYMode()) {
            if (slider.getOrientation() == BoxLayout.X_AXIS){
                LayoutTools.setComponentSize(slider, bigy, 24);
            }            
            else
                LayoutTools.setComponentSize(slider, 24, smally);
        } else {
            if (slider.getOrientation() == BoxLayout.X_AXIS){
                LayoutTools.setComponentSize(slider, bigy, 24);                
            }            
            else
                LayoutTools.setComponentSize(slider, 24, bigy);
        }
        if (opaque)
            slider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        else
            slider.setOpaque(false);

        slider.setAlignmentY(0.5f);
        label.setAlignmentY(0.5f);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setFont(m_SmallFont);
        // The second label is styled like the first so the two values match on either side of the
        // slider.
        secondLabel.setAlignmentY(0.5f);
        secondLabel.setVerticalAlignment(SwingConstants.CENTER);
        secondLabel.setFont(m_SmallFont);

        // Both labels are measured with "-9999" and pinned to that width, so neither value shifts
        // the slider as its text changes.
        if (slider.getOrientation() == BoxLayout.X_AXIS){
            String t = label.getText();
            label.setText("-9999");
            Dimension d = label.getPreferredSize();
            label.setText(t);
            label.setMinimumSize(d);
            label.setMaximumSize(d);
        	label.setSize(d);
                
            String secondText = secondLabel.getText();
            secondLabel.setText("-9999");
            Dimension secondSize = secondLabel.getPreferredSize();
            secondLabel.setText(secondText);
            secondLabel.setMinimumSize(secondSize);
            secondLabel.setMaximumSize(secondSize);
            secondLabel.setSize(d);
        }



        // Horizontally the two labels flank the slider: icon, gap, first label, slider, gap,
        // second label. Vertically the order is first label, slider, second label, then the icon.
        if (slider.getOrientation() == BoxLayout.X_AXIS) {
            panel.add(ilabel);
            panel.add(Box.createRigidArea(new Dimension(4, 0)));
            panel.add(label);
            panel.add(slider);
            panel.add(Box.createRigidArea(new Dimension(4, 0)));
            panel.add(secondLabel);
        } else {
            label.setAlignmentX(0.5f);
            secondLabel.setAlignmentX(0.5f);
            slider.setAlignmentX(0.5f);
            ilabel.setAlignmentX(0.5f);

            panel.add(label);
            panel.add(slider);
            panel.add(secondLabel);
            panel.add(ilabel);
        }

        return (panel);
    }

    /**
     *
     * @param icon Icon for the slider
     * @param secondIcon Icon for the second label
     * @param slider The actual slider
     *
     * @return singly encapsulated JPanel containing three widgets
     */

    public static JPanel createSliderPanel(ImageIcon icon,
                                                 ImageIcon secondIcon,
                                                 final JSlider slider,
                                                 boolean opaque, int smally, int bigy) 
    {
        JPanel panel = null;

        if (slider.getOrientation() == BoxLayout.X_AXIS)
            panel = createEmptyPanel(BoxLayout.X_AXIS);
        else
            panel = createEmptyPanel(BoxLayout.Y_AXIS);

        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        panel.setOpaque(false);

        JLabel ilabel = new JLabel(icon);
        
        ilabel.setAlignmentY(0.5f);
             
        // The second icon sits at the opposite end of the slider from the first; this variant has
        // no value labels.
        JLabel secondIconLabel = new JLabel(secondIcon);
        secondIconLabel.setAlignmentY(0.5f);
        if(UITools.isInSmallYMode())
        {
            if (slider.getOrientation() == BoxLayout.X_AXIS)
            	LayoutTools.setComponentSize(slider,bigy,24);
            else
                LayoutTools.setComponentSize(slider,24, smally);
        }
        else
        {
            if (slider.getOrientation() == BoxLayout.X_AXIS)
            	LayoutTools.setComponentSize(slider,bigy,24);
            else
                LayoutTools.setComponentSize(slider,24, bigy);
        }
        if (opaque)
            slider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        else
            slider.setOpaque(false);

        slider.setAlignmentY(0.5f);
        // Horizontally the first icon is on the left and the second on the right; vertically the
        // second icon is on top and the first at the bottom.
        if (slider.getOrientation() == BoxLayout.X_AXIS) {
            panel.add(ilabel);
            panel.add(slider);
            panel.add(secondIconLabel);
        } else {
            secondIconLabel.setAlignmentX(0.5f);
            slider.setAlignmentX(0.5f);
            ilabel.setAlignmentX(0.5f);

            panel.add(secondIconLabel);
            panel.add(slider);
            panel.add(ilabel);
        }

        return (panel);
    }
    
    final public static JPanel createInputPanel(String strLabel, JComponent field)
    {
        // A single row: 2 pixels, label, 2 pixels, field. The field's size and alignment are left
        // as they are.
        JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);
        Dimension d = new Dimension(DEFAULT_SPACING, 0);

        panel.add(Box.createRigidArea(d));
        panel.add(new JLabel(strLabel));
        panel.add(Box.createRigidArea(d));
        panel.add(field);

        return (panel);
    }

    /**
     * This adds a row for an input field
     *
     * @param strLabels The strings of the labels
     * @param fields The fields
     * @param separatorIdx The rows where to add the separator
     *
     * @return The panel
     *
     */
    final public static JPanel createInputPanel(String[] strLabels,
                                                JComponent[] fields,
                                                boolean[] separatorIdx)
    {
        // Routes to the addInputPanel chain with its defaults: same height on, no bold labels, no
        // side alignment, default colours and 2-pixel row gaps.
        JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);

        return (addInputPanel(panel, strLabels, fields, separatorIdx));
    }
    
    /**
     * This adds a row for an input field
     *
     * @param strLabels The strings of the labels
     * @param fields The fields
     * @param verticalSeparationInPix extra vertical separator in pixels i.e. between fields.
     *
     * @return The panel
     *
     */
    final public static JPanel createInputPanel(String[] strLabels,
            JComponent[] fields,
            int verticalSeparationInPix)
    {
        // Only the row gap changes from the defaults: verticalSeparationInPix goes after every row
        // except the last, and a value of 0 or less falls back to 2 pixels.
        JPanel panel                = createEmptyPanel(BoxLayout.X_AXIS);
        boolean[] separatorIdx      = null;
        boolean alignToSides        = false;
        boolean sameheight          = true;
        boolean[] bolded            = null;
        boolean black               = false;

        return (addInputPanel(panel, strLabels, fields, separatorIdx,sameheight,bolded,alignToSides,black, false, verticalSeparationInPix));
    }

    /*
    ** Every boolean value has to be a row
    ** For separator you can pass an empty array or null
    */
    final public static JPanel createInputPanel(String[] strLabels,
                                                JComponent[] fields,
                                                boolean[] separatorIdx,
                                                boolean sameheight,
                                                boolean[] bolded)
    {
        // Builds a fresh horizontal panel and lets addInputPanel fill it, keeping the default
        // colours and row gaps.
        JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);

        return (addInputPanel(panel, strLabels, fields, separatorIdx,sameheight,bolded));
    }

    final public static JPanel addInputPanel(JPanel panel,
                                             String[] strLabels,
                                             JComponent[] fields,
                                             boolean[] separatorIdx)
    {
        boolean alignToSides = false;
        boolean sameheight   = true;
        boolean[] bolded     = null;
        // Each addInputPanel overload ends at the ten-argument one; the defaults are same height
        // on, bolded null, alignToSides off, black and white off and separatorYinPix 0.
        return (addInputPanel(panel,strLabels,fields,separatorIdx,sameheight,bolded,alignToSides));
    }
    /*
    ** Every boolean value has to represent a row
    ** For separator you can pass an empty array or null
    */

    final public static JPanel createInputPanel(String[] strLabels,
                                                JComponent[] fields,
                                                boolean[] separatorIdx,
                                                boolean sameheight)
    {
        JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);
        return (addInputPanel(panel,strLabels,fields,separatorIdx,sameheight));
    }

    final public static JPanel createInputPanel(String[] strLabels,
                                                JComponent[] fields,
                                                boolean[] separatorIdx,
                                                boolean sameheight,
                                                boolean[] bolded,
                                                boolean alignToSides,
                                                boolean black)
    {
        JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);
        // Black styling is passed through here; the white style stays off and the row gap is the
        // 2-pixel default.
        return (addInputPanel(panel,strLabels,fields,separatorIdx,sameheight,bolded,alignToSides,black, false, 0));
    }

    /*
    ** Every boolean value has to represent a row
    ** For separator you can pass an empty array or null
    */
    final public static JPanel addInputPanel(JPanel panel,
                                             String[] strLabels,
                                             JComponent[] fields,
                                             boolean[] separatorIdx,
                                             boolean sameheight)
    {
        // No bold labels for this overload.
        return (addInputPanel(panel,strLabels,fields,separatorIdx,sameheight,null));
    }
    /*
    ** Every boolean value has to represent a row
    ** For separator you can pass an empty array or null
    ** "bolded" makes a label be painted in BOLD
    */
    final public static JPanel addInputPanel(JPanel panel,
                                             String[] strLabels,
                                             JComponent[] fields,
                                             boolean[] separatorIdx,
                                             boolean sameheight,
                                             boolean[] bolded)
    {
        boolean alignToSides = false;
        return (addInputPanel(panel,strLabels,fields,separatorIdx,sameheight,bolded,alignToSides));
    }
    
    /*
    ** Every boolean value has to represent a row
    ** For separator you can pass an empty array or null
    ** "bolded" makes a label be painted in BOLD
    */
    final public static JPanel addInputPanel(JPanel panel,
                                             String[] strLabels,
                                             JComponent[] fields,
                                             boolean[] separatorIdx,
                                             boolean sameheight,
                                             boolean[] bolded,
                                             boolean alignToSides)
    {
        // Black and white both off and no extra row gap, which gives the default label style with
        // 2-pixel fillers.
        return (addInputPanel(panel,strLabels,fields,separatorIdx,sameheight,bolded,alignToSides,false, false, 0));
    }
    
    final public static JPanel addInputPanel(JPanel panel,
                                                String[] strLabels,
                                                JComponent[] fields,
                                                boolean[] separatorIdx,
                                                boolean sameheight,
                                                boolean[] bolded,
                                                boolean alignToSides,
                                                boolean black,
                                                int separatorYinPix)
    {
        // The white style is off; the black style and the row gap are passed through.
        return addInputPanel(panel, strLabels, fields, separatorIdx, sameheight, bolded, alignToSides, black, false, separatorYinPix);
    }

    /**
     * Appends a left column of labels, a 2-pixel gap and a right column of fields to the given
     * panel, after whatever it already holds. fields must be at least as long as strLabels, and
     * bolded, if given, as well; separatorIdx may be shorter or null, and missing entries count as
     * false. Row i with a null label or null field gets no label and no field, though its
     * separator is still added.
     */
    @SuppressWarnings("rawtypes")
	final public static JPanel addInputPanel(JPanel panel,
                                                String[] strLabels,
                                                JComponent[] fields,
                                                boolean[] separatorIdx,
                                                boolean sameheight,
                                                boolean[] bolded,
                                                boolean alignToSides,
                                                boolean black,
                                                boolean white,
                                                int separatorYinPix)
    {
        Dimension d = new Dimension(DEFAULT_SPACING,0);
        JPanel panelLeft = createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel panelRight = createEmptyPanel(BoxLayout.Y_AXIS);

        // The black and white styles draw on a background from outside, so the three panels are
        // made transparent.
        if(black || white) {
            panelLeft.setOpaque(false);
            panelRight.setOpaque(false);
            panel.setOpaque(false);
        }
        // Holds up to two slots per row, label and field, for the final equal-height pass; nComp
        // counts the slots filled. Skipped rows and wrapped text fields leave trailing null slots,
        // and the whole array is passed on.
        int nComp = 0;
        JComponent[] components = new JComponent[2*strLabels.length];
        for(int i = 0; i < strLabels.length; i++) {
            boolean separator = false;

            // The separator is added to both columns so the labels stay level with their fields.
            if (separatorIdx != null && separatorIdx.length > i &&
                separatorIdx[i]){
                separator = true;
                panelLeft.add(createSeparatorY());
                panelRight.add(createSeparatorY());
            }

            if(strLabels[i] != null && fields[i] != null) {
                JLabel l = new JLabel();
                // The "html.disable" client property makes Swing show label text starting with
                // "<html>" as plain characters instead of rendering it as HTML.
                l.putClientProperty("html.disable", Boolean.valueOf(true));
                l.setText(strLabels[i]);
                
				// Three label styles. The default has 8 pixels of left and 4 of right padding and
				// the look-and-feel input font and colour. White mode uses FadeBoxPanel's text
				// colour and a font 2 points larger. Black mode uses white text, bold, 1 point
				// smaller: a 12-point font becomes 14 in white and 11 bold in black.
				if (!black && !white) {
                    l.setBorder(BorderFactory.createEmptyBorder(0,8,0,4));
                    RomexisLookAndFeel.setInputLabelFontAndColor(l);
                } else {
                    if (white) {
                        l.setForeground(FadeBoxPanel.m_TextColor);
                    } else {
                        l.setForeground(Color.WHITE);
                    }
                    l.setOpaque(false);
                    int ns = l.getFont().getSize();
                    if (black) {
                        l.setFont(l.getFont().deriveFont(Font.BOLD, ns-1));
                    } else {
                        l.setFont(l.getFont().deriveFont(ns+2f));
                    }
                    l.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
                }

            	// With alignToSides the labels hug the left edge and the fields the right;
            	// otherwise labels align right and fields left, so each pair meets at the 2-pixel
            	// gap between the columns.
            	if(alignToSides){
                	l.setAlignmentX(Component.LEFT_ALIGNMENT);
            	}
            	else
            	{
            		l.setAlignmentX(Component.RIGHT_ALIGNMENT);
            	}

                boolean isLast = (i == strLabels.length-1);

                // Bold is applied after the style above, so it keeps the chosen size and only
                // changes the weight.
                boolean isBolded = (bolded!=null?bolded[i]:false);

                if(isBolded)
                    l.setFont(l.getFont().deriveFont(Font.BOLD));

                // Labels are always collected for the equal-height pass; fields are collected
                // later, and only when they were not wrapped as text components.
                components[nComp++] = (JComponent)l;
                // In white mode the label gets 3 pixels above and 4 below; the fields in that mode
                // sit inside padded rounded boxes.
                if (white) {
                	panelLeft.add(Box.createRigidArea(new Dimension(1,3)));
                	panelLeft.add(l);
                	panelLeft.add(Box.createRigidArea(new Dimension(1,4)));
                } else {
                	panelLeft.add(l);
                }	
                // The gap after a row: without white, separatorYinPix follows each row except the
                // last when it is positive, and 2 pixels go everywhere else. With 3 rows and 6
                // that is 6, 6, 2. White mode adds 2 pixels after every row except the last. The
                // right column repeats this rule so the rows stay level.
                if (!white) {
                	if (!isLast && separatorYinPix > 0) {
                		panelLeft.add(createFillerY(separatorYinPix));
                	} else {
                		panelLeft.add(createFillerY());
                	}
                } else {
                	if (!isLast) {
                		panelLeft.add(createFillerY());
                	}
                }

                // Field alignment mirrors the label's: right when the columns align to their
                // sides, left when the pairs meet in the middle.
                if(alignToSides){
                    fields[i].setAlignmentX(Component.RIGHT_ALIGNMENT);
                }
                else
                {
                    fields[i].setAlignmentX(Component.LEFT_ALIGNMENT);
                }
                
                // Black-mode styling by field type: text fields and combos get the round shaded
                // border, check boxes and panels the docked look. Because fields[i] is typed
                // JComponent, the JComponent overload of setDockedLookAndFeel is chosen even for a
                // panel.
                if(black) {
                	if (fields[i] instanceof JTextField) {
     					PanelFactory.createRoundShadedBorder(fields[i]);           				   				
                	}
                	if (fields[i] instanceof JCheckBox) {
                		PanelFactory.setDockedLookAndFeel(fields[i]);                		
                	}
                	
                	if (fields[i] instanceof JPanel) {
                		PanelFactory.setDockedLookAndFeel(fields[i]);
                		
    					JPanel jp = ((JPanel) fields[i]);
    					// Only the panel's direct children are restyled. Text fields get the
    					// shaded border and labels the same white, bold, one-point-smaller look as
    					// the black row labels.
    					if (jp.getComponentCount() > 0) {
    						for (Component jc : jp.getComponents()) {
								if (jc instanceof JTextField) {
									PanelFactory.createRoundShadedBorder(((JTextField) jc));
								}
								
								if (jc instanceof JLabel) {
									JLabel ilabel = ((JLabel)jc);
           							ilabel.setForeground(Color.WHITE);
           							ilabel.setOpaque(false);
           							int ns = ilabel.getFont().getSize();
           							ilabel.setFont(ilabel.getFont().deriveFont(Font.BOLD, ns-1));
           				            ilabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,4));
								}						
							}
    					}
    				}

                	// Combos in black mode also get white bold text and no opaque fill, so the
                	// shaded border's background shows.
                	if (fields[i] instanceof JComboBox) {
                		JComboBox jcb = (JComboBox)fields[i];
                		PanelFactory.createRoundShadedBorder(jcb);
                		jcb.setForeground(Color.WHITE);
                		jcb.setFont(fields[i].getFont().deriveFont(Font.BOLD));
                		jcb.setOpaque(false);
                	}
                }
                // Light grey fill shared by the disabled or read-only state of every white-mode
                // box built for this row.
                final Color m_DisabledColor = new Color(232,232,232,255);
                // Stays null unless a text component is wrapped in white mode; then it holds the
                // field's preferred size from before the font grew. A non-null value keeps the
                // field out of the equal-height pass and triggers the height trim at the end.
                Dimension dim = null;
                if (white) {
                	// White mode nests the field: field inside a grey inner panel, inside a panel
                	// with 3 and 4 pixels of padding and a rounded border with arc 16 in the same
                	// grey, inside a transparent placeholder that goes into the right column.
                	if (fields[i] instanceof JComboBox || fields[i] instanceof DateComboBox) {
                		final JComponent cpanel;
                		// For a date combo the inner date field and button lose their borders, and
                		// the date field gets the look-and-feel font 2 points larger than the
                		// combo's own font.
                		if (fields[i] instanceof DateComboBox) {
                        	((DateComboBox)fields[i]).m_DateField.setBorder(BorderFactory.createEmptyBorder());    
                			((DateComboBox)fields[i]).m_ComboButton.setBorder(BorderFactory.createEmptyBorder());
                			int ns = fields[i].getFont().getSize();
                			((DateComboBox)fields[i]).getDateField().setFont(RomexisLookAndFeel.getFont().deriveFont((float)(ns+2))); 
                		} 
                		// borderpanel and inner are reached later from the listener below, which
                		// repaints them when the field's state changes.
                		JPanel borderpanel = createEmptyPanel(BoxLayout.X_AXIS); 
        				borderpanel.setOpaque(false);
        				Border outer = BorderFactory.createEmptyBorder(3, 4, 3, 4);      
        				borderpanel.setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(16, 6f, m_DisabledColor, null)));
        				final JPanel inner = createEmptyPanel(BoxLayout.X_AXIS);
        				inner.setBackground(m_DisabledColor);
        				fields[i].setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
        				fields[i].setBackground(m_DisabledColor);
        				// ns is read before the font grows; the height set below is built from it.
        				final int ns = fields[i].getFont().getSize();
            			fields[i].setFont(fields[i].getFont().deriveFont(ns+2f));
        				inner.add(fields[i]);
						borderpanel.add(inner);						        			
						JPanel placeholder = createEmptyPanel(BoxLayout.X_AXIS); 
						placeholder.setOpaque(false); 
        				placeholder.add(borderpanel);
						panelRight.add(placeholder);   
		 						
    					// The height is pinned to the original font size plus 8 and the preferred
    					// width is kept: a 12-point field grows to 14 points and is fixed at 20
    					// pixels tall.
    					cpanel = fields[i];
        				
        				Dimension dp = cpanel.getPreferredSize();
                        dp.height = ns+8;
                        cpanel.setPreferredSize(dp);
                        cpanel.setMaximumSize(dp);
                						
        				// Until the first "enabled" change arrives, the box keeps the grey set
        				// above; after that, true paints border, inner panel and field white and
        				// false paints them grey.
        				cpanel.addPropertyChangeListener(new PropertyChangeListener(){ 
        		            Color m_EnabledColor = Color.WHITE;
        		            boolean isEnabled = cpanel.isEnabled();       		            
        					@Override
        					public void propertyChange(PropertyChangeEvent pce) {
        														
        						// Property events can carry a null name, so the name is checked
        						// before the comparison.
        						if (pce.getPropertyName() != null) {
        							if (pce.getPropertyName().equals("enabled")) {
        								Boolean value = (Boolean)pce.getNewValue();
	        		        	        if(value) {                
	        		        	            Border outer = BorderFactory.createEmptyBorder(3, 4, 3, 4); 
	        		        	        	borderpanel.setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(16, 6f, m_EnabledColor, null)));
	        		        	        	inner.setBackground(m_EnabledColor);
	        		        	        	cpanel.setBackground(m_EnabledColor);
	        		        	        	isEnabled=true;
	        		        	        } else {
	        		        	        	isEnabled=false;
	        		        	        	Border outer = BorderFactory.createEmptyBorder(3, 4, 3, 4); 
	        		        	        	borderpanel.setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(16, 6f, m_DisabledColor, null)));
	        		        	        	inner.setBackground(m_DisabledColor);
	        		        	        	cpanel.setBackground(m_DisabledColor);
	        		        	        }
        							}
        						}
        					}
        					});
                	} else if (fields[i] instanceof JTextComponent) {
        				// The same nesting as for combos, but this listener follows the "editable"
        				// property, so a read-only text field looks grey even while it is enabled.
        				JPanel borderpanel = createEmptyPanel(BoxLayout.X_AXIS); 
        				borderpanel.setOpaque(false);
        				Border outer = BorderFactory.createEmptyBorder(3, 4, 3, 4);      
        				borderpanel.setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(16, 6f, m_DisabledColor, null)));
        				final JPanel inner = createEmptyPanel(BoxLayout.X_AXIS);
        				inner.setBackground(m_DisabledColor);
        				// Taken before the font is enlarged, so the trim at the end works from the
        				// original height: a field that preferred 24 pixels ends up 20 tall.
        				dim = fields[i].getPreferredSize();
        				fields[i].setBackground(m_DisabledColor);
        				borderpanel.setBackground(m_DisabledColor);
        				fields[i].setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
        				final int ns = fields[i].getFont().getSize();
            			fields[i].setFont(fields[i].getFont().deriveFont(ns+2f));
        				inner.add(fields[i]);
						borderpanel.add(inner);						        			
						JPanel placeholder = createEmptyPanel(BoxLayout.X_AXIS); 
						placeholder.setOpaque(false); 
        				placeholder.add(borderpanel);
						panelRight.add(placeholder);   
						// The whole right column takes the grey background once any white-mode
						// text field has been placed.
						panelRight.setBackground(m_DisabledColor); 
        		
						// Typed as JTextComponent so the listener can read isEditable and set the
						// colour on the field itself.
						JTextComponent textpanel = (JTextComponent)fields[i];
        				textpanel.addPropertyChangeListener(new PropertyChangeListener(){ 
        		            Color m_EnabledColor = Color.WHITE;					
        		            boolean isEditable = textpanel.isEditable();
        					public void propertyChange(PropertyChangeEvent pce) {

        						if (pce.getPropertyName() != null) {
        							if (pce.getPropertyName().equals("editable")) {
        								Boolean value = (Boolean)pce.getNewValue();
	        		        	        if(value) {                
	        		        	            Border outer = BorderFactory.createEmptyBorder(3, 4, 3, 4); 
	        		        	        	borderpanel.setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(16, 6f, m_EnabledColor, null)));
	        		        	        	inner.setBackground(m_EnabledColor);
	        		        	        	textpanel.setBackground(m_EnabledColor);
	        		        	        	isEditable=true;
	        		        	        } else {
	        		        	        	isEditable=false;
	        		        	        	Border outer = BorderFactory.createEmptyBorder(3, 4, 3, 4); 
	        		        	        	borderpanel.setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(16, 6f, m_DisabledColor, null)));
	        		        	        	inner.setBackground(m_DisabledColor);
	        		        	        	textpanel.setBackground(m_DisabledColor);
	        		        	        }
        							}
        						}
        					}
        				});
                	} else {
                		// Other field types in white mode go into the column as they are, with no
                		// rounded box.
                		panelRight.add(fields[i]);
                	}	
                } else {
                	// Without the white style the field goes into the column directly; any black
                	// styling has already been applied.
                	panelRight.add(fields[i]);
                }
           
                // This must match the filler rule used in the left column, or the labels would
                // slide out of line with their fields.
                if (!white) {
                	if (!isLast && separatorYinPix > 0) { 
                		panelRight.add(createFillerY(separatorYinPix));
                	} else {
                		panelRight.add(createFillerY());
                	}
                } else {
                	if (!isLast) {
                		panelRight.add(createFillerY());
                	}
                }
                // Wrapped text fields stay out of the equal-height pass, which would otherwise
                // undo their trimmed height.
                if (dim == null) {
                	components[nComp++] = fields[i];
                }
                // Outside white mode each label and its field go to LayoutTools.makeSameSize as a
                // pair.
                if (!white)
                {
                	JComponent[] c = {l, fields[i]};
                	LayoutTools.makeSameSize(c, (short) 2);
                }
                // The trim applies only to JTextField; other text components such as text areas
                // are wrapped but keep their size.
                if (white) {
                	if (dim != null && fields[i] instanceof JTextField) {
                		dim.height = dim.height-4;
                		fields[i].setPreferredSize(dim);
                		fields[i].setMaximumSize(dim);
                		fields[i].setSize(dim);
                	}
                }
            }
        }

        // This runs after every row is built, so it sees the final label fonts and field sizes.
        if (sameheight)
            LayoutTools.makeSameSize(components, (short) 2);

        // Columns are added last, with the 2-pixel gap between them.
        panel.add(panelLeft);
        panel.add(Box.createRigidArea(d));
        panel.add(panelRight);

        return(panel);
    }
        
    /**
     * Creates a scroll pane for a panel and returns the scroll pane instance 
     * @param panel a panel to be wrapped in a scrollpane
     * @return JScrollPane that contains the panel
     */
    public static JScrollPane wrapInAScrollPane
	(JPanel panel, boolean canscroll)
	{		
		
		//to create a plain transparent scrollpane
		final JScrollPane sp = new JScrollPane(panel) { public boolean adjusting=false; }; 

		// The pane, its viewport and borders are all made invisible; the horizontal bar is never
		// shown. The vertical bar appears when needed, but its 0×0 preferred size means it takes
		// no room.
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setViewportBorder(null);
		sp.setBorder(null);
		// Client property flag asking the look-and-feel for its dark scroll bar style; the second
		// bar created below sets it too.
		sp.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack",Boolean.TRUE);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.getVerticalScrollBar().setPreferredSize(new Dimension(0,0));
		
		// Overlay panel that paints a rounded thumb with opacity m_Alpha; when the mouse comes
		// near the pane's right edge it also shows a real scroll bar. Mouse moves, scroll changes
		// and the fade timer all work through startPainter and these fields.
		class FadingScrollerShower extends JPanel
		{
			/**
			 * 0 means hidden. In thumb-only mode the fade peaks at 0.5; in full-scroller mode it
			 * climbs to 1.
			 */
			public volatile float	m_Alpha = 0f;
			/**
			 * Null whenever no fade is running; startPainter creates a new timer only when this is
			 * null, so at most one runs.
			 */
			Timer		m_Painter = null;
			/**
			 * True fades in, false fades out; it may be flipped while a timer runs.
			 */
			volatile boolean		direction = true;
			/**
			 * Set when the mouse enters the right-edge zone; cleared only when the fade-out
			 * reaches zero and the second bar has been removed.
			 */
			volatile boolean		showing_full_scroller = false;
			/**
			 * Created later on the event thread; it stays null until the pane has a window.
			 */
			volatile  JScrollBar sb = null;
			public FadingScrollerShower() {
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
					
				// wait until the scroll pane has a window before creating the full scroller
				Thread waiter = new Thread(new Runnable() {
					public void run() {
						// Polls every 100 ms until the pane sits in a window. An interrupt ends
						// the thread. The second scroll bar is then built on the event thread.
						while(SwingUtilities.getWindowAncestor(sp) == null) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								return;
							}
						}
						// Components must be built on the event dispatch thread, so the waiter
						// thread only hands the work over.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// The static m_CreateButtons flag on the scroll bar UI class is
								// cleared while the second bar is built and set back once
								// initScrollerPanel returns.
								RomexisScrollBarUI.m_CreateButtons = false;
								sb = new JScrollBar();
								sb.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
								// Sharing the model means dragging this bar scrolls the viewport
								// and scrolling moves this bar. Increments belong to the bar, not
								// the model, so they are copied.
								sb.setModel(sp.getVerticalScrollBar().getModel());
								sb.setBlockIncrement(sp.getVerticalScrollBar().getBlockIncrement());
								sb.setUnitIncrement(sp.getVerticalScrollBar().getUnitIncrement());
								// The bar is added and then hidden; the mouse listener removes it
								// and adds it back visible when the full scroller is shown.
								add(sb);
								sb.setVisible(false);
							
								UITools.initScrollerPanel(sp, SwingUtilities.getWindowAncestor(sp), FadingScrollerShower.this, 2);
								RomexisScrollBarUI.m_CreateButtons = true;

							}
						});
					}
					});

			
				// Registered with the Toolkit, so it receives mouse events from every component in
				// the application, not just this pane.
				AWTEventListener m_EventListener = new AWTEventListener() {

					public void eventDispatched(AWTEvent event) {
						// sanity checks
						if (!(event instanceof MouseEvent))
							return;
						
						MouseEvent evt = (MouseEvent)event;
						// Only mouse moves are acted on; presses, drags and key events return
						// without effect.
						if (evt.getID() == MouseEvent.MOUSE_MOVED) {

							Component s = evt.getComponent();

							// mouse position relative to the scroll pane
							Point om = evt.getPoint();
														  
							// The source can be any component, even in another window, so the
							// point goes through screen coordinates to reach the pane's
							// coordinates.
							SwingUtilities.convertPointToScreen(om, s);
							SwingUtilities.convertPointFromScreen(om, sp);
							
							// A pane that is hidden or not on screen must not react, or mouse
							// moves elsewhere could show its scroller.
							if (!sp.isVisible() || !sp.isShowing())
							{
								return;
							}
							// in the scrollbar and show full scrollbar
							if (om.getY() >= 0 && om.getY() < sp.getHeight() && om.getX() > sp.getWidth()-32 && om.getX() < sp.getWidth()+32)
							{
								// The zone is the pane's height and 32 pixels either side of its
								// right edge: for a pane 300 wide, 268 < x < 332. The full bar
								// appears only while the thumb is already visible, after a recent
								// scroll, and not when it is already showing.
								if (m_Alpha <= 0 || showing_full_scroller)
									return;
								
								showing_full_scroller = true;
								
								// Removing the bar before adding it back means the overlay never
								// holds two copies of it.
								if (sb != null && getComponentCount() > 0)
									remove(sb);
								if (m_Painter != null)
								{
									m_Painter.stop();
									m_Painter = null;
								}
								
								if (sb != null)
								{
									sb.setVisible(true);
									add(sb);
									UITools.resizeScrollerPanel(sp, SwingUtilities.getWindowAncestor(sp), FadingScrollerShower.this, 2);
								}
								
								// The opacity restarts at 0, and the forced fade-in climbs to 1
								// because full-scroller mode is now set.
								m_Alpha = 0f;
								startPainter(true, true);
							}
							// out of the scrollbar
							else
							{
								// Leaving the zone in full-scroller mode replaces any running fade
								// with a fade-out; the timer then removes the bar when the opacity
								// reaches 0.
								if (showing_full_scroller)
								{
									if (m_Painter != null)
									{
										m_Painter.stop();
										m_Painter = null;
									}
									
									startPainter(false, true);
								}
								else
								{
									return;
								}
							}
						}
						
					}
				};
				// The mask also covers key and plain mouse events, but the listener ignores
				// everything except mouse moves.
				// The listener is registered only while the pane is displayable. The waiter
				// starts the first time the pane becomes displayable.
				sp.addHierarchyListener(new HierarchyListener() {
					public void hierarchyChanged(HierarchyEvent he) {
						// Only displayability changes matter here; moves and re-parenting without
						// a change in displayability are ignored.
						if ((he.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == 0)
							return;
						if (sp.isDisplayable()) {
							Toolkit.getDefaultToolkit().addAWTEventListener(m_EventListener, AWTEvent.KEY_EVENT_MASK|AWTEvent.MOUSE_EVENT_MASK|AWTEvent.MOUSE_MOTION_EVENT_MASK);
							// A Thread can be started only once, so checking for the NEW state
							// avoids an IllegalThreadStateException when the pane becomes
							// displayable again later.
							if (waiter.getState() == Thread.State.NEW)
								waiter.start();
						} else {
							Toolkit.getDefaultToolkit().removeAWTEventListener(m_EventListener);
						}
					}
				});

			}
			
			/**
			 * Paints either the child bar, the custom thumb or both, according to the mode and the
			 * opacity.
			 */
			public void paint(Graphics g)
			{
				// Below 0.01 nothing is drawn, not even the child bar.
				if (m_Alpha < 0.01)
					return;
				
				Graphics2D g2 = (Graphics2D)g;
				// In full-scroller mode above 0.5 the bar is painted at m_Alpha − 0.5: at 0.8 that
				// is 0.3. Above 0.8 the thumb is skipped and only the bar shows. In full mode at
				// or below 0.5 the bar is not painted at all.
				if(showing_full_scroller && m_Alpha > 0.5f)
				{
					Composite oldc = g2.getComposite();
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_Alpha-0.5f));
					super.paint(g);
					g2.setComposite(oldc);
					if(m_Alpha > 0.8f)
						return;
				}
				else if(!showing_full_scroller)
					super.paint(g);
				
				// The cast requires the pane's bar to use the look-and-feel's scroll bar UI class;
				// any other UI throws a ClassCastException here.
				Rectangle rthumb = ((RomexisScrollBarUI)sp.getVerticalScrollBar().getUI()).getThumbBounds();
				if (rthumb.height > 0)
				{
					if (sb != null) {
						Rectangle otherThumb = ((RomexisScrollBarUI)sb.getUI()).getThumbBounds();
						// different sizes???
						if (otherThumb.height != rthumb.height) {
						}
						// When the second bar has a measured thumb, its bounds are used directly;
						// otherwise the pane's own thumb is scaled.
						if (otherThumb.height > 0) {
							rthumb = otherThumb;
						} else {
							// could not "fudge" things with the scrollbar thumb, so we just scale it 
							double ratio = (double)(getHeight()+16+16)/getHeight();
							// The scale is (h + 32) / h. With h = 200 it is 1.16, so a thumb 50
							// tall at y = 40 becomes 58 tall at (40 − 15) × 1.16 = 29.
							rthumb.height = (int)(rthumb.height * ratio);
							rthumb.y -= 15;
							if (rthumb.y < 0)
								rthumb.y = 0;
							rthumb.y = (int)(rthumb.y * ratio);
						}
					}

					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					Composite oldc = g2.getComposite();
					// Above 0.5 the opacity mirrors downwards, 0.5 − (m_Alpha − 0.5): 0.7 gives
					// 0.3 and 1.0 gives 0, so the drawn thumb fades out as the real bar fades in.
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_Alpha >0.5f ? 0.5f-(m_Alpha-0.5f)/1f : m_Alpha));
					
					int w = this.getWidth();
					int h = this.getHeight();

					int pos = sp.getVerticalScrollBar().getValue();
					int vis = sp.getVerticalScrollBar().getVisibleAmount();
					int max = sp.getVerticalScrollBar().getMaximum();
					int min = sp.getVerticalScrollBar().getMinimum();
					
					double rat = (double)vis/(max-min);
					int ch = (int)((h-32)*rat);
					if (ch > h)
						ch = h;
					if (ch < 16)
						ch = 16;
					
					double posRatio = (double)pos/(max-min);
					int cp = (int)((h)*posRatio);
				
					 // The drawn thumb is the thumb bounds pulled in 3 pixels at each end: bounds
					 // at y 10, 40 tall give y 13, 34 tall.
					 ch = rthumb.height-6;
					 cp = rthumb.y+3;

					// Keeps the rounded thumb at least 2 pixels from the overlay's top edge.
					if (cp < 2)
						cp = 2;
					
					// Drawn only when the visible amount is less than the range, that is, when the
					// content is taller than the viewport.
					if (vis < max-min)
					{
						g2.setColor(Color.DARK_GRAY);
						// make the bgd-scroller transition a bit more dramatic
						int adder = 0;
						if(showing_full_scroller)
						{
							// In full-scroller mode the thumb widens with opacity, at most 7
							// pixels: at 0.3, (int)(0.3 / 0.07) = 4, so it starts at w − 16 and is
							// 12 wide with 12-pixel corner arcs.
							adder = (int)(m_Alpha/0.07);
							if(adder > 7)
								adder = 7;
						}
						g2.fillRoundRect(w-12-adder, cp, 8+adder, ch, 8+adder, 8+adder);
						g2.setColor(Color.LIGHT_GRAY);
						g2.drawRoundRect(w-12-adder, cp, 8+adder, ch, 8+adder, 8+adder);
						g2.setComposite(oldc);
					}
				}
			}
		
			/**
			 * dir picks fading in or out. mouse_movement tells a mouse-driven call from a
			 * scroll-driven one, which matters only while a fade is already running.
			 */
			public void startPainter(boolean dir, boolean mouse_movement)
			{
				// With no timer running, a new 20 ms timer starts in the given direction;
				// otherwise the running timer carries on and only its direction may change.
				if (m_Painter == null)
				{
					direction = dir;
					
					// Each tick changes the opacity by one step and repaints, until the timer
					// stops itself at a limit.
					m_Painter = new Timer(20, new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							if(direction)
							{
								// Fading in adds 0.1 a tick. In full mode it stops at 1; in thumb
								// mode it turns at 0.5 and starts fading out, about five ticks or
								// 100 ms after the scroll.
								m_Alpha += 0.1f;
								boolean enough = false;
								if(showing_full_scroller)
								{
									if(m_Alpha >= 1f)
									{
										enough = true;
										m_Alpha = 1f;
									}
								}
								else if(m_Alpha >= 0.5f)
								{
									enough = true; 
									m_Alpha = 0.5f;
								}
								
								if(enough)
								{
									if(showing_full_scroller)
									{
										((Timer)ae.getSource()).stop();
										m_Painter = null;
										repaint();
										return;
									}
									else
										direction = false;
								}
							}
							else
							{
								// Full mode drops 0.1 a tick. Thumb mode drops 0.001 a tick,
								// holding about a second from 0.5 to 0.45 (50 ticks), then 0.021 a
								// tick, which takes about 22 more ticks to reach 0.
								if(showing_full_scroller)
									m_Alpha -= 0.1f;
								else
								{
									if(m_Alpha > 0)
										m_Alpha -= 0.001f;

									if(m_Alpha < 0.45f)
										m_Alpha -= 0.02f;
								}
								// At 0 the timer stops and clears m_Painter, so the next call
								// starts a fresh one; in full mode the bar is also removed and the
								// mode ends.
								if(m_Alpha <= 0f)
								{
									m_Alpha = 0f;
									((Timer)ae.getSource()).stop();
									
									m_Painter = null;
									if(showing_full_scroller)
									{
										if(sb != null)
											remove(sb);

										showing_full_scroller = false;
										
										// The pane is laid out again once the bar has left the
										// overlay, so any size the bar took is given back.
										sp.validate();
										sp.invalidate();
										sp.revalidate();
									}
								}
							}
							repaint();
						}
					});
					m_Painter.start();
				}
				else
				{
					// While a full-scroller fade is running, only mouse-driven calls may change
					// its direction; a scroll event cannot turn a fade-out back into a fade-in.
					if(!showing_full_scroller || mouse_movement)
						direction = dir;
					repaint();
				}
			}
		};
		
		// One overlay per pane; the listeners below keep it fitted to the pane.
		final FadingScrollerShower scroller_gfx = new FadingScrollerShower();
		
		// keep any background behind the scroller visible
		scroller_gfx.setOpaque(false);
		
		// On any hierarchy change, once the pane has a window, the overlay is refitted through
		// UITools and the pane revalidated; without a window nothing happens.
		HierarchyListener hl = new HierarchyListener() {

			public void hierarchyChanged(HierarchyEvent he) {
				Window w = SwingUtilities.getWindowAncestor(sp);
				if (w != null) {
					UITools.resizeScrollerPanel(sp, SwingUtilities.getWindowAncestor(sp), scroller_gfx, 2);
					sp.revalidate();
				}
			}
			
		};
		sp.addHierarchyListener(hl);
		
		// Resizing, hiding and showing the pane refit the overlay the same way, so the painted
		// thumb follows the pane's current bounds.
		sp.addComponentListener(new ComponentAdapter() {
			
			public void componentResized(ComponentEvent event) {
				
				UITools.resizeScrollerPanel(sp, SwingUtilities.getWindowAncestor(sp), scroller_gfx, 2);
				sp.revalidate();
			}
			
			public void componentHidden(ComponentEvent event) {
				UITools.resizeScrollerPanel(sp, SwingUtilities.getWindowAncestor(sp), scroller_gfx, 2);				
				sp.revalidate();
			}
			
			public void componentShown(ComponentEvent event) {
				UITools.resizeScrollerPanel(sp, SwingUtilities.getWindowAncestor(sp), scroller_gfx, 2);				
				sp.revalidate();
			}
			
		});
		
		// Any change to the scroll value fades the thumb in. This also sets m_Alpha above 0, which
		// the mouse listener needs before it shows the full bar.
		sp.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

			public void adjustmentValueChanged(AdjustmentEvent ae) {
				scroller_gfx.startPainter(true,false);
			}
		});
		
		return sp;
	}
    
    /**
     * Sets the flag on con and on every JComponent below it; non-JComponent children and
     * everything beneath them are skipped.
     */
    public static void setOpaqueRecursive(JComponent con, boolean b) {
    	con.setOpaque(b);
		int i = con.getComponentCount();

    	for (int j=0;j<i;j++) {
    		Component c = con.getComponent(j);
    		// Children with their own children are handled by the recursive call, which also sets
    		// the child itself; the direct call after it repeats that setting.
    		if (c instanceof JComponent) {
    			int k = ((JComponent)c).getComponentCount();
    			if (k > 0) {
    				setOpaqueRecursive((JComponent)c,b);
    			}
        		((JComponent)c).setOpaque(b);
    		}
    	}
    }
    
    /**
     * Applies the docked look and feel to the component.
     * @param c
     */
    public static void setDockedLookAndFeel(JComponent c) {
    	// Hands the component to RomexisLAFUtil without further work.
    	RomexisLAFUtil.setDockedLookAndFeel(c);
    }
    /**
     * Applies the docked look and feel to the children of the panel.
     * @param con
     */
    public static void setDockedLookAndFeel(JPanel con) {
    	// Overloads are chosen by the argument's declared type, so a panel held in a JComponent
    	// variable reaches the single-component overload instead of this one.
    	setDockedLookAndFeelToChildren (con);
    }
    /**
     * Applies the docked look and feel to the children of the component
     * and marks every RxTable below it as black.
     * @param con
     */
    public static void setDockedLookAndFeelToChildren(JComponent con) {
    	// The look-and-feel utility does the styling first; the walk below only marks tables.
    	RomexisLAFUtil.setDockedLookAndFeelToChildren(con);
    	// traverse the stuff for RxTables
    	LinkedList<JComponent> unhandled = new LinkedList<JComponent>();
    	// Breadth-first walk, con included; poll returns null once the queue is empty, which ends
    	// the loop. Children of non-JComponent containers are never queued.
    	unhandled.add(con);
    	JComponent c;
    	// use LinkedList as a Deque for a breadth-first walk of the nodes
    	while ((c=unhandled.poll()) != null)
    	{
    		// add children
    		for (int i=0;i<c.getComponentCount();i++)
    		{
    			Component child = c.getComponent(i);
    			// only go down to JComponents
    			if (child instanceof JComponent)
    				unhandled.add((JComponent)child);
    		}

    		// process table
    		if (c instanceof RxTable)
    		{
    			// Each RxTable found anywhere under con gets m_Black set, however deep it is
    			// nested.
    			RxTable<?> rt = (RxTable<?>)c;
    			rt.m_Black = true;
    		}
    	}
    }
    /**
     * Puts c in a white inner panel, inside a transparent panel with 5 pixels of padding and a
     * white rounded border with arc 16, and returns the outer panel.
     */
    public static JPanel wrapInWhiteRoundedBox(JComponent c, JComponent label) {
    	JPanel findpanel2 = createEmptyPanel(BoxLayout.X_AXIS);
		if (label != null) {
			label.setAlignmentY(Component.TOP_ALIGNMENT);
		}
    	JPanel findpanel = createEmptyPanel(BoxLayout.X_AXIS); 
    	findpanel.setOpaque(false);
		Border outer = BorderFactory.createEmptyBorder(5, 5, 5, 5);      
		findpanel.setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(16, 6f, Color.WHITE, null)));

		// The inner panel stays opaque, so the white fill shows while the transparent outer panel
		// lets the parent show around the rounded corners.
		findpanel2.setBackground(Color.WHITE);
		

		findpanel2.add(c);
		// 4 pixels of side padding keep c's content clear of the rounded edge.
		c.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
		findpanel.add(findpanel2);
		
		return findpanel;
    	
    }
    /**
     * Goes and creates some fancy border around the JComponent.
     * 
     * @param c
     */
    public static void createRoundShadedBorder(JComponent c) {
    	// forceround off; the look-and-feel utility decides the shape.
    	createRoundShadedBorder(c,false);
    }
    
    public static void createBlueFlatButton(final AbstractButton b, final Color corner) {
    	// A 30-pixel icon-text gap is the default; it is applied only when a corner colour is
    	// given.
    	createBlueFlatButton(b,corner,30);
    }
    public static void createBlueFlatButton(final AbstractButton b, final Color corner, final int textGap) {
    	// LAFConstants.DARK_BLUE is the default border colour.
    	createBlueFlatButton(b,corner,textGap,LAFConstants.DARK_BLUE);
    }
    /**
     * Turns the button into a flat button with a rounded border.
     * 
     * @param b button to style
     * @param corner if not null, adds a round corner decoration
     * @param textGap icon text gap used together with the corner decoration
     * @param color border color
     */
    public static void createBlueFlatButton(final AbstractButton b, final Color corner, final int textGap, final Color color) {
    	// Styling is deferred with invokeLater, so the border, colours and listeners appear only
    	// after the current event finishes; code that reads the border right after this call still
    	// sees the old one.
    	if(b instanceof JComponent) {
    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
            		// Client properties read by the look-and-feel: the plain-button marker and,
            		// when a corner colour is given, the corner decoration.
            		b.putClientProperty("CYREREX_PLAIN_BUTTON", true);
            		if (corner != null) {
            			b.setIconTextGap(textGap);
            			b.putClientProperty("Romexis.Color.Corner", corner);
            		}
            		b.setOpaque(false);
            		b.setBackground(Color.GRAY);
    				// Text is white when enabled and dark grey when disabled; the listeners below
    				// keep this rule as the state changes.
    				b.setForeground(b.isEnabled()?Color.WHITE:Color.DARK_GRAY);

    				
    				// Selected, pressed or rolled-over buttons get dark grey text; any other state
    				// goes back to the enabled or disabled colour.
    				b.getModel().addChangeListener(new ChangeListener() {
    					public void stateChanged(ChangeEvent ce) {
    						if (b.getModel().isSelected()
    								|| b.getModel().isPressed()
    								|| b.getModel().isRollover()) {
    							b.setForeground(Color.DARK_GRAY);
    						} else {
    							b.setForeground(b.isEnabled() ? Color.WHITE : Color.DARK_GRAY);
    						}
    					}
    				});

    				// Toggle buttons update the text colour after each click, by selection state.
    				b.addActionListener(new ActionListener() {
    					public void actionPerformed(ActionEvent ce) {
    						if (b.isSelected()) {
    							b.setForeground(Color.DARK_GRAY);
    						} else {
    							b.setForeground(b.isEnabled() ? Color.WHITE
    									: Color.DARK_GRAY);
    						}
    					}
    				});
    				
    				
    				// Border layers from outside in: a 1-pixel empty inset, a rounded border with
    				// arc 8 and stroke 2, then 4 pixels of side padding.
    				Border inner = BorderFactory.createEmptyBorder(0, 4, 0, 4);
    				int borderarc = 8;
    				
    				// The colours are rebuilt from their RGB parts, which drops any alpha and
    				// makes them fully opaque.
    				Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue());
    				Color borderColor = new Color(color.getRed(), color.getGreen(), color.getBlue());
    				RoundedBorder outer = new RoundedBorder(borderarc,2f,col,borderColor,borderColor);
    				Border compo = BorderFactory.createCompoundBorder(outer, inner); 
    				
    				Border outerInset = BorderFactory.createEmptyBorder(1,1,1,1);
    				final Border fullBorder = BorderFactory.createCompoundBorder(outerInset, compo);
    				b.setBorder(fullBorder);

    				// On entry the rounded border takes white, or light grey when disabled, for
    				// its two colour arguments; selected buttons get white text and others dark
    				// grey.
    				b.addMouseListener(new MouseAdapter() {
    					public void mouseEntered(MouseEvent e) {
    						if (b.isSelected()) {
        						b.setForeground(Color.WHITE);
    						} else {
        						b.setForeground(Color.DARK_GRAY);
    						}
    						Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue());
    						Color borderColor = new Color(color.getRed(), color.getGreen(), color.getBlue());
    						Color fill = Color.WHITE;
    						if (!b.isEnabled()) fill = Color.LIGHT_GRAY;

    						RoundedBorder outer = new RoundedBorder(8,2f,col,fill,fill);
    	    				Border compo = BorderFactory.createCompoundBorder(outer, inner); 

    	    				Border outerInset = BorderFactory.createEmptyBorder(1,1,1,1);
    	    				final Border fullBorder = BorderFactory.createCompoundBorder(outerInset, compo);
    						b.setBorder(fullBorder);

    					}
    					// On exit the text colour follows the selection and enabled state again,
    					// and the border is rebuilt with the border colour, as first set up.
    					public void mouseExited(MouseEvent e) {
    							if (b.isSelected()) {
    	    						b.setForeground(Color.DARK_GRAY);
    							} else {
    	    						b.setForeground(b.isEnabled()?Color.WHITE:Color.DARK_GRAY);
    							}

    						Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue());
    						Color borderColor = new Color(color.getRed(), color.getGreen(), color.getBlue());

    						RoundedBorder outer = new RoundedBorder(borderarc,2f,col,borderColor,borderColor);
    	    				Border compo = BorderFactory.createCompoundBorder(outer, inner); 

    	    				Border outerInset = BorderFactory.createEmptyBorder(1,1,1,1);
    	    				final Border fullBorder = BorderFactory.createCompoundBorder(outerInset, compo);
    						b.setBorder(fullBorder);
    						}
    					}
    				);
    			}
    		});
    		
    	}
    }
 
    
    public static void createRoundShadedBorder(JComponent c, boolean forceround) {
    	// Passes both arguments to RomexisLAFUtil.
    	RomexisLAFUtil.createRoundShadedBorder(c, forceround);
    }

    public static void setTitleBorder(JComponent c, String title) {
    	// All matte widths are 0, so only the title shows, with no line.
    	setTitleBorder(c, title, 0, 0, 0, 0);
    }

    public static void setTitleBorder(JComponent c, String title, int top,
    		int left, int bottom, int right) {
    	// A titled border drawn over matte lines of the given widths in GREY4, with the title at
    	// the leading edge below the top line in the medium font. The title is white only when the
    	// dark-button client property is Boolean.TRUE itself, for example an autoboxed true.
    	c.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createMatteBorder(top, left, bottom, right,
                        LAFConstants.GREY4), title, TitledBorder.LEADING,
                        TitledBorder.BELOW_TOP, RomexisLookAndFeel.getMediumFont(), c.getClientProperty("CYREREX_DARK_BUTTON") == Boolean.TRUE?Color.WHITE:LAFConstants.DARK87));
	
	}

	public static void setTitleBorderWithOffset(JComponent c, String title,
			int offset_top, int offset_left, int offset_bottom, int offset_right,
			int top, int left, int bottom, int right, boolean inner) {
		
		// This variant always draws the title in white.
		final Border border1 = BorderFactory.createTitledBorder(BorderFactory
                .createMatteBorder(top, left, bottom, right,
                        LAFConstants.GREY4), title, TitledBorder.LEADING,
                        TitledBorder.BELOW_TOP, RomexisLookAndFeel.getMediumFont(), Color.WHITE);
		final Border border2 = BorderFactory.createEmptyBorder(offset_top, offset_left, offset_bottom, offset_right);
	
		// With inner off the empty offset lies outside the titled border; with inner on it lies
		// between the titled border and the content.
		if (!inner) {
			c. setBorder(BorderFactory.createCompoundBorder(border2,border1));
		} else {
			c. setBorder(BorderFactory.createCompoundBorder(border1,border2));			
		}
	}

	/**
     * Stacks the components vertically
     *
     * @param components The components
     * @param separatorIdx The rows where to add the separator
     *
     * @return The panel
     */
    final public static JPanel createVerticalComponentPanel(JComponent[] components, boolean[] separatorIdx)
    {
    Dimension d = new Dimension(DEFAULT_SPACING,0);
    JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);

        // Separator i goes above component i and is added even when that component is null.
        for(int i = 0; i < components.length; i++) {
            if (separatorIdx != null && separatorIdx.length > i &&
                separatorIdx[i])
                panel.add(createSeparatorY());

            // Null components are skipped, so their rows take no space apart from any separator.
            if(components[i] != null ) {
                panel.add(components[i]);
            }
        }

        return(panel);
    }
    /**
     * Creates a panel with a label and a text field next to each other
     * vertically
     *
     * @param strLabel The label
     * @param field The input field
     *
     * @return The new panel
     */
    final public static JPanel createVerticalInputPanel(String strLabel,
                                                     JTextField field)
    {
    JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);
    // The leading space indents the caption by one space width of the label font.
    JLabel label = new JLabel(" " + strLabel);

        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        field.setAlignmentX(Component.LEFT_ALIGNMENT);

        // setLabelFor links the label to the field, so the label's mnemonic focuses the field and
        // accessibility tools read the label as the field's name.
        label.setLabelFor(field);

        panel.add(label);
        panel.add(field);
        // A 2-pixel filler closes the pair, keeping it apart from whatever is stacked below.
        panel.add(createFillerY());

        return (panel);
    }

    /**
     * This adds a row for each input field
     *
     * @param strLabels The strings of the labels
     * @param fields The fields
     *
     * @return The panel
     */
    final public static JPanel createVerticalInputPanel(String[] strLabels,
                                                        JTextField[] fields)

    {
    JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);

        // fields must be at least as long as strLabels; rows with a null label or field are
        // skipped completely.
        for(int i = 0; i < strLabels.length; i++) {
            if(strLabels[i] != null && fields[i] != null) {
                JLabel l = new JLabel(" " + strLabels[i]);

                l.setAlignmentX(Component.LEFT_ALIGNMENT);
                fields[i].setAlignmentX(Component.LEFT_ALIGNMENT);

                l.setLabelFor(fields[i]);

                panel.add(l);
                panel.add(fields[i]);
                // The filler is left out only after the last index; when that last row is null,
                // the row before it still ends with a filler.
                if (i < strLabels.length - 1)
                    panel.add(createFillerY());
            }
        }

        return(panel);
    }
    
}
