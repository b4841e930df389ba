/*
 * Builds a compact two-row editor for a font and a background/foreground color pair, with a live
 * preview. The upper row shows a read-only description of the font and a "..." button that opens a
 * font chooser. The lower row holds two clickable color swatches and a "Sample" label drawn in the
 * current font and colors. Each user change updates m_Font, m_Background or m_Foreground,
 * refreshes the matching widgets, then calls updateListeners. setFontAndColors replaces all three
 * values without notifying listeners.
 */
package renvitec.ui;

import com.l2fprod.common.swing.DefaultFontChooserModel;
import com.l2fprod.common.swing.JFontChooser;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.img.ResImg;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

/**
 * A panel with buttons for font selection and 2 colors and a preview of the
 * used font.
 *
 */
public class FontSelectorPane extends JPanel {

    /**
     * Fixed size computed once in the constructor and returned unchanged by all three size
     * getters.
     */
    Dimension m_Size;
    Font m_Font;
    Color m_Background;
    Color m_Foreground;
    JLabel m_Sample;
    LinkedList<IFontChangeListener> m_Listeners = new LinkedList<IFontChangeListener>();
    JPanel bgcolor;
    JPanel fgcolor;
    /**
     * The initial text only sets the field's preferred width when m_Size is measured; it is
     * replaced by the real font description soon after.
     */
    JTextField t = new JTextField("Font:Sans Serif Bold Italic 12");

    /**
     * @param def	the initial font or null
     * @param back	the initial color or null
     * @param fore 	the initial color or null
     */
    public FontSelectorPane(final Dialog owner, Font def, Color back, Color fore) {
        m_Size = new Dimension(t.getPreferredSize());
        // Two rows plus the 2-pixel strut between them; for example, a field height of 20 gives 20
        // * 2 + 2 = 42.
        m_Size.height = m_Size.height * 2 + 2;

        setOpaque(false);
        setBackground(LAFConstants.BACKGROUND);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JPanel upper = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel lower = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        upper.setOpaque(false);
        lower.setOpaque(false);

        t.setEditable(false);
        upper.add(t);
        upper.add(Box.createHorizontalStrut(4));
        // This window will initially show current font selection
        if (def == null) {
            // A null font argument falls back to the look-and-feel font, while null colors fall
            // back to black background and white foreground.
            m_Font = RomexisLookAndFeel.getFont();
        } else {
            m_Font = def;
        }
        if (back == null) {
            m_Background = Color.BLACK;
        } else {
            m_Background = back;
        }
        if (fore == null) {
            m_Foreground = Color.WHITE;
        } else {
            m_Foreground = fore;
        }
        // Builds the description as name, optional " Bold", optional " Italic", then size, for
        // example "Dialog Bold Italic 12" or "Dialog 12". The italic branch carries the trailing
        // space, so the size is separated either way.
        t.setText(m_Font.getName() + (m_Font.isBold() ? " Bold" : "") + (m_Font.isItalic() ? " Italic " : " ") + m_Font.getSize());
        AbstractAction aa = new AbstractAction("...") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                JFontChooser jfc = new JFontChooser(new DefaultFontChooserModel());
                jfc.setSelectedFont(m_Font);
                Font chosen = jfc.showFontDialog(FontSelectorPane.this, "Taltalor Romexis");
                // A null result keeps the current font and sends no notification.
                if (chosen != null) {
                    m_Font = chosen;
                    t.setText(m_Font.getName() + (m_Font.isBold() ? " Bold" : "") + (m_Font.isItalic() ? " Italic " : " ") + m_Font.getSize());
                    m_Sample.setFont(m_Font);
                    updateListeners();
                }
            }
        };
        JButton fontSel = new JButton(aa);
        upper.add(fontSel);
        add(upper);
        add(Box.createVerticalStrut(2));
        add(lower);


        //
        // Put panel that will show the color of the background
        //
        bgcolor = new JPanel();
        // Swatch height is half of the two-row height minus padding: with m_Size.height 42, (42 -
        // 2) / 2 - 2 = 18.
        bgcolor.setSize(new Dimension(40, (m_Size.height - 2) / 2 - 2));
        bgcolor.setBackground(m_Background);
        bgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
        JLabel bgl = new JLabel(ResImg.L_PRINT_EDITOR_BACKGROUND_SHORT + " ");
        bgl.setOpaque(false);
        lower.add(bgl);
        lower.add(bgcolor);
        bgcolor.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                Color c = new QuickColorChooser(owner, bgcolor, m_Background, true, false).getColor();
                // A null color keeps the stored background, swatch and preview unchanged and
                // notifies no one.
                if (c == null) {
                    return;
                }
                // State is updated before the preview and the listeners, so listeners see the new
                // background.
                m_Background = c;
                bgcolor.setBackground(c);
                m_Sample.setBackground(m_Background);
                updateListeners();
            }
        });
        lower.add(Box.createHorizontalStrut(4));

        //
        // Put panel that will show the color of the foreground
        //

        fgcolor = new JPanel();
        fgcolor.setSize(new Dimension(40, (m_Size.height - 2) / 2 - 2));
        fgcolor.setBackground(m_Foreground);
        fgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
        JLabel fgl = new JLabel(ResImg.L_PRINT_EDITOR_FOREGROUND_SHORT + " ");
        fgl.setOpaque(false);
        lower.add(fgl);
        lower.add(fgcolor);
        fgcolor.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                Color c = new QuickColorChooser(owner, fgcolor, m_Foreground, false, false).getColor();
                if (c == null) {
                    return;
                }
                // Same order as the background handler: field, swatch, preview, then listeners.
                m_Foreground = c;
                fgcolor.setBackground(c);
                m_Sample.setForeground(m_Foreground);
                updateListeners();
            }
        });
        lower.add(Box.createHorizontalStrut(4));

        //
        // Put preview of chosen fonts and colors
        //
        Dimension ssize = new Dimension(90, (m_Size.height - 2) / 2 - 2);
        // The preview is created after both mouse handlers reference it; those handlers only run
        // on user events after construction finishes.
        m_Sample = new JLabel("Sample");
        m_Sample.setOpaque(true);
        m_Sample.setBackground(m_Background);
        m_Sample.setForeground(m_Foreground);
        m_Sample.setBorder(BorderFactory.createEtchedBorder());
        m_Sample.setFont(m_Font);
        // Pinning the size, minimum, preferred and maximum to one value keeps BoxLayout from
        // stretching or shrinking the preview.
        m_Sample.setSize(ssize);
        m_Sample.setMinimumSize(ssize);
        m_Sample.setPreferredSize(ssize);
        m_Sample.setMaximumSize(ssize);
        lower.add(m_Sample);
    }

    /**
     * Update listeners of a change.
     */
    private void updateListeners() {
        for (IFontChangeListener listener : m_Listeners) {
            // Every listener receives all three current values, even when only one of them
            // changed.
            listener.fontChanged(m_Font, m_Background, m_Foreground);
        }
    }

    /**
     * Register a listener to this panel.
     *
     * @param listener
     */
    public void registerChangeListener(IFontChangeListener listener) {
        // A listener already in the list, by equals, is not added a second time, so it is not
        // notified twice.
        if (!m_Listeners.contains(listener)) {
            m_Listeners.add(listener);
        }
    }

    /**
     * Set font and colors.
     *
     * @param font
     * @param background
     * @param foreground
     */
    public void setFontAndColors(Font font, Color background, Color foreground) {
        if (font != null) {
            // Unlike the constructor, null colors are stored as given rather than replaced with
            // black or white; no listener is notified.
            m_Font = font;
        } else {
            m_Font = RomexisLookAndFeel.getFont();
        }
        t.setText(m_Font.getName() + (m_Font.isBold() ? " Bold" : "") + (m_Font.isItalic() ? " Italic " : " ") + m_Font.getSize());
        m_Background = background;
        m_Foreground = foreground;
        fgcolor.setBackground(foreground);
        m_Sample.setForeground(m_Foreground);
        bgcolor.setBackground(background);
        m_Sample.setBackground(m_Background);
        m_Sample.setFont(m_Font);
    }

    /**
     * @return font Current font
     */
    public Font getSelectedFont() {
        return m_Font;
    }

    @Override
    public Dimension getPreferredSize() {
        // Returns the shared m_Size instance itself, so the panel keeps one fixed size under
        // layout managers that honor these hints.
        return m_Size;
    }

    @Override
    public Dimension getMinimumSize() {
        return m_Size;
    }

    @Override
    public Dimension getMaximumSize() {
        return m_Size;
    }
}
