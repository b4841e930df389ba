/*
 * Renders cells of a radiology notes table whose values are NoteRow objects or icons. Each call
 * first resets this shared label, then either configures the label itself (header rows, the link
 * column, plain icons) or builds a new panel holding an HTML editor for note text in column 0. A
 * header cell sets m_isHeader and m_headerBG, which paintComponent then reads to tile a gradient
 * behind the non-opaque label. Row heights are changed on the table while rendering: header rows
 * get HEADER_HEIGHT, and note rows get the height of their wrapped HTML text.
 */
package sytavio.radiology;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.html.HTMLDocument;

import sytavio.enums.ApprovalStatus;
import sytavio.enums.NoteTypeType;
import sytavio.notes.ADentalNote;
import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;

import cyrerex.ImageFactory;
import cyrerex.LAFConstants;
import cyrerex.icons.Icons;

// ########################################################################

public class RadiologyTableCellRenderer extends DefaultTableCellRenderer {

    // ********************************************************************
    // Unicode symbols
    // ********************************************************************


    static final String BLACK_RIGHT_POINTING_SMALL_TRIANGLE = "\u25B8";

    static final String WHITE_ARROW_RIGHT = "\u21E8";

    static final String WHITE_BULLET = "\u25E6";

    static final String BLACK_BULLET = "\u2022";

    // ********************************************************************

    static final Icon m_ApprovedIcon = ResDR.loadIcon("i_ch_approved.png");
    static final Icon I_ARROW_DOWN = ResDR.loadIcon("arrow_down.png");
    static final Icon I_ARROW_LEFT = ResDR.loadIcon("arrow_left.png");
    static final Icon I_LINK_CASE = ResDR.loadIcon("icon_radiology_view_link.png");
    /**
     * Tiled across header cells by paintComponent, and its width sets the step between tiles.
     */
    private static Image GRADIENT_IMG = ImageFactory.loadImage(Icons.class, "grad1.png");

    /**
     * Header rows are forced to this height, and each gradient tile is scaled to it.
     */
    public static final int HEADER_HEIGHT = 20;

    DentalRecord m_DR;
    RadiologyController m_ctrl;

    /**
     * Both are assigned for each cell in getTableCellRendererComponent and read later by
     * paintComponent, so they must be set before the label paints.
     */
    private boolean m_isHeader = false;;
    private Color m_headerBG = COLOR_IMG_HEADER;
    static final Color 	COLOR_IMG_HEADER 		= LAFConstants.COMPONENT_BACKGROUND;
    static final Color 	COLOR_STUDY_HEADER 	= new Color(222, 241, 251);
    static final Color 	COLOR_ODD_ROW 		= new Color(243, 247, 251);

    public RadiologyTableCellRenderer(DentalRecord dr) {
        m_DR = dr;
        m_ctrl = RadiologyController.getInstance();
    }

    @Override
    public void paintComponent(Graphics g) {


        if (m_isHeader) {


            int width = getWidth();

            int imgWidth = GRADIENT_IMG.getWidth(null);

            // tile the gradient image across the header width
            int x = 0;
            // The do-while draws at least one tile, even when the width is 0. With a 40-pixel
            // image in a 100-pixel cell, tiles start at x = 0, 40 and 80. m_headerBG fills any
            // transparent pixels of the image.
            do {

                g.drawImage(GRADIENT_IMG,  x, 0, imgWidth, HEADER_HEIGHT, m_headerBG, null);
                x += imgWidth;
            } while (x < width);
        }

        super.paintComponent(g);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {



        // This shared label is the default result, and column-0 note rows replace it with a new
        // panel.
        Component retComp = this;

        // getInstance is called again here in case the constructor got null.
        if (m_ctrl == null) {
            m_ctrl = RadiologyController.getInstance();
        }

        Color bgColor = Color.WHITE;

        // Selection takes priority over striping. Unselected odd rows (1, 3, ...) get
        // COLOR_ODD_ROW and even rows stay white.
        if (isSelected){
            bgColor = new Color(151, 169, 255);
        }
        else if (row % 2 == 1){
            bgColor = COLOR_ODD_ROW;
        }

        setBackground(bgColor);
        setForeground(Color.BLACK);

        // Icon, text, header flag and opacity are reset on every call because one label serves
        // every cell, so values from the previous cell would otherwise carry over.
        setIcon(null);
        setText("");

        m_isHeader = false;
        setOpaque(true);

        if (value instanceof NoteRow) {

            NoteRow noteRow = (NoteRow) value;

            if (noteRow.isHeader()) {

                retComp = createHeaderComponent(column, noteRow);

                // The height is written only when it differs, because setRowHeight makes the table
                // resize and repaint.
                if (table.getRowHeight(row) != HEADER_HEIGHT) {
                    table.setRowHeight(row, HEADER_HEIGHT);
                }
                m_isHeader = true;

                int type = noteRow.getType();

                if (type == NoteRow.TYPE_HEADER_STUDY) {
                    m_headerBG = COLOR_STUDY_HEADER;
                } else {
                    m_headerBG = COLOR_IMG_HEADER;
                }

                // Non-opaque, so the gradient tiled in paintComponent stays visible behind the
                // text.
                setOpaque(false);

            } else if (column == 1) {

                // Column 1 shows only the link icon, which appears when the row's view 3D id is
                // positive.
                setText("");
                Icon icon = noteRow.hasLink() ? I_LINK_CASE : null;

                setIcon(icon);
                retComp = this;

            } else if (column == 0) {

                setIcon(null);
                ADentalNote note = noteRow.getNote();

                // Exported-image notes get an arrow instead of a bullet. An approval icon, when
                // present, replaces either symbol in createEditorComponent.
                String symbol = BLACK_BULLET;
                if (note.getNoteType() == NoteTypeType.IMAGE_EXPORTED) {
                    symbol = WHITE_ARROW_RIGHT;
                }

                Icon icon = null;
                if (note.getApprovalState() == ApprovalStatus.APPROVED) {
                    icon = m_ApprovedIcon;
                }

                boolean html = true;
                String noteString = RadiologyTools.getNoteString(note, m_DR.getClinicalContent(), true);

                // The tags make the JEditorPane parse the note string as HTML.
                String text = "<html>" + noteString + "</html>";

                JComponent comp = createEditorComponent(table, row, symbol, text, bgColor, icon);
                comp.setToolTipText(note.getToolTip(null));
                retComp = comp;
            }

        } else if (value instanceof Icon) {

            setIcon((Icon) value);
            setText("");
        }


        return retComp;
    }

    private Component createHeaderComponent(int col, NoteRow noteRow) {


        // Column 0 shows the header text and the thumbnail for the row's image id; when no
        // thumbnail comes back, the icon stays as reset. Other columns show an arrow from this
        // row's own collapsed flag: left when collapsed, down otherwise.
        if (col == 0) {

            setText(noteRow.getText());

            if (m_ctrl == null) {
                m_ctrl = RadiologyController.getInstance();
            }

            if (m_ctrl != null) {

                int imageId = noteRow.getImageId();
                BufferedImage bi = m_ctrl.getThumbnail(imageId);

                if (bi != null) {
                    ImageIcon icon = new ImageIcon(bi);
                    setIcon ( icon );
                }

            } else {
                setIcon(null);
            }

        } else {

            setText("");

            Icon icon = noteRow.isCollapsed(false) ? I_ARROW_LEFT : I_ARROW_DOWN;

            setIcon(icon);
        }


        setBackground(Color.LIGHT_GRAY);


        return this;
    }

    /**
     * Builds a row panel from a label part (a 15-pixel indent, the icon or symbol, then a 4-pixel
     * gap) followed by a read-only HTML editor sized to the remaining width.
     */
    private JComponent createEditorComponent(JTable table, int row, String symbol, String text, Color c, Icon icon) {

        JPanel panelLabel = new JPanel();
        panelLabel.setLayout(new BoxLayout(panelLabel, BoxLayout.X_AXIS));
        panelLabel.setBackground(c);

        JLabel iconLabel = null;

        if (icon != null) {
            iconLabel = new JLabel(icon);
        } else {
            iconLabel = new JLabel (symbol);
        }

        iconLabel.setBackground(c);

        panelLabel.add(Box.createHorizontalStrut(15));
        panelLabel.add(iconLabel);
        panelLabel.add(Box.createHorizontalStrut(4));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBackground(c);

        panel.add(panelLabel);

        JEditorPane editor = new JEditorPane("text/html", text);
        editor.setEditable(false);
        editor.setOpaque(false);
        editor.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

        editor.setBackground(c);
        java.awt.Font font = UIManager.getFont("Label.font");

        // Aligns the HTML body font with the Swing label font, so a 12-point label font gives
        // font-size: 12pt.
        String bodyRule = "body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument) editor.getDocument()).getStyleSheet().addRule(bodyRule);

        java.awt.Dimension labelDim = panelLabel.getPreferredSize();

        int allColWidth = table.getColumnModel().getTotalColumnWidth();

        TableColumn column = table.getColumnModel().getColumn(1);
        int secondColWidth = column.getWidth();

        // The editor gets whatever width column 1 and the symbol part leave. With a total width of
        // 600, a 40-pixel symbol part and a 30-pixel column 1, w is 530.
        int w = allColWidth - labelDim.width - secondColWidth;
        // The very large height leaves the width as the only constraint on the wrap.
        java.awt.Dimension d = new java.awt.Dimension(w, 9999);

        // fix the width first so the preferred height reflects the wrapped text
        editor.setSize(d);
        java.awt.Dimension p = editor.getPreferredSize();

        // The preferred height minus one pixel becomes the fixed minimum, preferred and maximum
        // size, so BoxLayout gives the editor exactly that box. A preferred height of 37 gives a
        // 36-pixel row.
        d = new java.awt.Dimension(w, (int)p.getHeight() - 1);
        editor.setMinimumSize(d);
        editor.setPreferredSize(d);
        editor.setMaximumSize(d);
        editor.setSize(d);

        // The row grows or shrinks to the wrapped text height, and only a changed height is
        // written back.
        if (table.getRowHeight(row) != d.height) {
            table.setRowHeight(row, d.height);
        }

        panel.add(editor);

        return panel;
    }
}
