/*
 * A floating, always-on-top dialog that shows teeth library elements as a scrolling list of
 * thumbnail-and-title cells and reports clicks back to a TeethLibraryUI. setTeethLibrary must come
 * before createListItems, because createListItems renders each element's thumbnail through that
 * library. createListItems fills the list model and an image map keyed by shape id, and the cell
 * renderer looks each cell's icon up in that map. Settled selection changes and double clicks
 * reach the library through onSelected, and right clicks reach it through onDelete. The title
 * panel works as a drag handle and holds a close button that hides the dialog.
 */
package renvitec.smiledesign.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;

import renvitec.smiledesign.interfaces.ITeethLibrarySelectionListener;
import renvitec.smiledesign.ui.TeethLibraryUI.TeethLibraryElement;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;

public class TeethSelectionListDialog extends JDialog {

    /**
     * Thumbnails keyed by shape id and read by the renderer on every paint. An element whose
     * thumbnail could not be made has no entry and is drawn with the default icon.
     */
    private Map<String, ImageIcon> imageMap;
    private Map<String, String> titleMap;
    private JScrollPane scroll;
    /**
     * Typed as Object so the model can hold TeethLibraryElement entries or the plain strings from
     * setTestData. The renderer and setSelectedItemType tell them apart with instanceof.
     */
    private JList<Object> list;
    private DefaultListModel<Object> model;
    private ITeethLibrarySelectionListener m_SelectionListener;
    private TeethLibraryUI m_teethLibrary;
    private Frame m_Frame;
    /**
     * Preferred size of the scroll pane. Its width is also passed on as the width of the title
     * panel.
     */
    private Dimension m_Dim = new Dimension(180, 290);
    private JButton m_CloseButton;
    private boolean DEBUG = false;
    Color m_BackgroundColor = Color.WHITE;

    /**
     * Installs RomexisLookAndFeel process-wide before createUI builds any component, so the new
     * components take that look. If installing fails, it is only logged and the UI is built with
     * the current look.
     */
    public TeethSelectionListDialog(Frame mainFrame) {
        super(mainFrame);
        // changes look and feel;
        UIManager.getLookAndFeel();
        try {
            UIManager.setLookAndFeel(new RomexisLookAndFeel());
        } catch (Exception e) {
            RxLogWriter.LOG.debug("Failed to set system LookAndFeel");
        }
        setBackground(m_BackgroundColor);
        m_Frame = mainFrame;
        createUI();
    }

    public Frame getParentFrame() {
        return m_Frame;
    }

    public void createUI() {
        imageMap = new HashMap<>();
        titleMap = new HashMap<>();
        model = new DefaultListModel<>();
        list = new JList<>(model);
        list.setBackground(m_BackgroundColor);
        list.setCellRenderer(new TeethListRenderer());

        //Add listener to list.
        ListSelectionListener listSelectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Ignore extra messages.
                if (e.getValueIsAdjusting()) {
                    return;
                }

                ((JList<?>) e.getSource()).getSelectionModel();
                int firstIndex = e.getFirstIndex();
                int lastIndex = e.getLastIndex();

                int index = list.getSelectedIndex();
                RxLogWriter.LOG.debug("valueChanged: index: " + index + ", first: " + firstIndex + ", last: " + lastIndex);
                // getSelectedIndex is -1 when nothing is selected, and that case is not forwarded.
                if (index > -1) {
                    onSelected(index, false);
                }
            }
        };

        list.addListSelectionListener(listSelectionListener);

        //Add double click listener
        MouseListener mouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                JList<?> list = (JList<?>) evt.getSource();
                // The first click of a double click already selected the cell through the count-1
                // branch, which fired valueChanged and onSelected(index, false). This second click
                // selects the same index again, which fires no event, and then calls
                // onSelected(index, true).
                if (evt.getClickCount() >= 2) {
                    // Double-click detected
                    int index = list.locationToIndex(evt.getPoint());
                    if (index > -1) {
                        list.setSelectedIndex(index);
                        onSelected(index, true);
                    }
                } else if (evt.getClickCount() == 1) {
                    // single-click detected
                    int index = list.locationToIndex(evt.getPoint());
                    if (index > -1) {
                        list.setSelectedIndex(index);
                        // The cell is selected before a right click asks to delete it, so the
                        // library first gets onSelected(index, false) from valueChanged when the
                        // selection changes.
                        if (SwingUtilities.isRightMouseButton(evt)) {
                            // Right clicked!! get selected image index
                            onDelete(index);
                        }
                    }
                }
            }
        };

        list.addMouseListener(mouseListener);

        scroll = new JScrollPane(list);
        scroll.setPreferredSize(m_Dim);
        setResizable(true);

        JScrollBar vertical = scroll.getVerticalScrollBar();
        // Binds UP and DOWN in the window-wide input map to the scroll bar's unit-scroll actions,
        // so the arrow keys scroll the list whenever the dialog window has focus.
        InputMap im = vertical.getInputMap(JScrollBar.WHEN_IN_FOCUSED_WINDOW);
        im.put(KeyStroke.getKeyStroke("DOWN"), "positiveUnitIncrement");
        im.put(KeyStroke.getKeyStroke("UP"), "negativeUnitIncrement");
        setLocationRelativeTo(m_Frame);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(m_BackgroundColor);

        int w = (int) m_Dim.getWidth();
        JPanel title = PanelFiFo.getLabelPanel(ResImg.L_TEETH_LIBRARY, true, w, false);

        // Lets the user drag the dialog by its title. A press stores the press point in screen
        // coordinates and the dialog's location. Each drag moves the dialog by the screen offset
        // since the press. Example: press at (500,300) with the dialog at (400,250), drag to
        // (520,290), giving a new location of (400-(500-520), 250-(300-290)) = (420,240).
        MouseAdapter titleMouseListener = new MouseAdapter() {
            Point orig = null;
            Point loca = null;

            public void mousePressed(MouseEvent me) {
                // A double press on the title hides the dialog instead of starting a drag, so orig
                // stays null.
                if (me.getClickCount() > 1) {
                    setVisible(false);
                } else {
                    if (isVisible()) {
                        Point conv = new Point(me.getPoint());
                        SwingUtilities.convertPointToScreen(conv, TeethSelectionListDialog.this);
                        orig = conv;
                        loca = getLocation();
                    }

                }

            }

            public void mouseReleased(MouseEvent me) {
                // Clearing orig stops drag events from moving the dialog until the next single
                // press.
                orig = null;
            }

            public void mouseDragged(MouseEvent me) {
                me.getSource();
                me.getPoint();
                Point conv = new Point(me.getPoint());
                SwingUtilities.convertPointToScreen(conv, TeethSelectionListDialog.this);
                Point curp = conv;

                // orig is null before any press, after a release and after a double press. loca is
                // always set together with orig, so it is non-null here.
                if (orig != null) {
                    int nLocX = 0;
                    int nLocY = 0;
                    nLocX = loca.x - (orig.x - curp.x);
                    nLocY = loca.y - (orig.y - curp.y);
                    setLocation(nLocX, nLocY);
                }

            }

        };

        title.addMouseListener(titleMouseListener);
        title.addMouseMotionListener(titleMouseListener);

        // Dialog close button
        Icon icon = ResUI.loadIcon("i_image_close_primary.png");
        Icon iconS = ResUI.loadIcon("i_image_close_selected.png");
        m_CloseButton = new JButton();
        m_CloseButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        m_CloseButton.setOpaque(false);
        m_CloseButton.setIcon(icon);
        m_CloseButton.setSelectedIcon(iconS);
        Dimension cbsize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
        m_CloseButton.setMinimumSize(cbsize);
        m_CloseButton.setPreferredSize(cbsize);
        m_CloseButton.setMaximumSize(cbsize);
        m_CloseButton.setSize(cbsize);

        m_CloseButton.setToolTipText(ResImg.TIP_IMAGE_CLOSE);

        m_CloseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        // Inserting at index 2 places the glue after the panel's first two children, which pushes
        // the close button to the right edge. Swing rejects the insert if the panel holds fewer
        // than two children.
        title.add(Box.createHorizontalGlue(), 2);
        title.add(m_CloseButton);
        title.validate();
        panel.add(title);
        panel.add(scroll);
        // This height is captured once and reused on every resize, so the title keeps it while its
        // width follows the panel.
        final int titleHeight = title.getHeight();
        title.addComponentListener(new ComponentListener() {

            @Override
            public void componentResized(ComponentEvent e) {
                // Setting the maximum size as well as the size stops BoxLayout from stretching the
                // title taller than titleHeight when the dialog grows.
                int w = panel.getWidth();
                int h = titleHeight;
                Dimension d = new Dimension(w, h);
                title.setMaximumSize(d);
                title.setSize(d);
                panel.revalidate();
                panel.repaint();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
            }

        });
        getContentPane().add(panel);
        pack();
        // Makes the dialog resizable by its edges, with the size capped at 600 by 800.
        ComponentResizer cr = new ComponentResizer(this, getContentPane());
        cr.setTarget(this);
        cr.setMaximumSize(new Dimension(600, 800));
        setAlwaysOnTop(true);
    }

    /**
     * Expects the model entries to be TeethLibraryElement, as createListItems puts them. The
     * selection is set again so the element being deleted is the highlighted one.
     */
    protected void onDelete(int index) {
        final TeethLibraryElement t = (TeethLibraryElement) model.get(index);
        if (t == null) {
            return;
        }

        list.setSelectedIndex(index);
        // only user-defined teeth are deleted
        if (t.type == 2) {
            // The ActionEvent carries the list index as its id and the element title as its
            // command string.
            m_teethLibrary.onToothItemDelete(new ActionEvent(this, index, t.getTitle()), t);
        }
    }

    /**
     * Does nothing until setTeethLibrary has been called. bClose is true only for double clicks
     * and false for plain selection changes.
     */
    protected void onSelected(int index, boolean bClose) {
        if (m_teethLibrary != null) {
            TeethLibraryElement t = (TeethLibraryElement) model.get(index);
            if (DEBUG) {
                RxLogWriter.LOG.debug("TeethSelectionListDialog::onSelected() " + index);
            }
            m_teethLibrary.onToothItemSelected(index, t, bClose);
        }
    }

    /**
     * Disposes the dialog. By contrast, the close button and a double press on the title only hide
     * it, so it can be shown again with its items intact.
     */
    protected void onClose() {
        dispose();
    }

    /**
     * Rebuilds every item from scratch, standard elements first and then user elements. With 3
     * standard and 2 user elements, the standard ones take indices 0 to 2 and the user ones 3 and
     * 4. If two elements share a shape id, both are listed, but the later thumbnail replaces the
     * earlier in imageMap, so both cells show it.
     */
    public void createListItems(ArrayList<TeethLibraryElement> standardList, ArrayList<TeethLibraryElement> userList) {
        if (DEBUG) {
            RxLogWriter.LOG.debug("TeethSelectionLisDialog::createListItems()");
        }
        imageMap.clear();
        titleMap.clear();
        // Clearing the model also clears the selection. valueChanged then sees index -1 and
        // forwards nothing.
        model.clear();

        ImageIcon img;
        for (TeethLibraryElement el : standardList) {
            titleMap.put(el.getShapeId(), el.getTitle());
            img = createImage(el);
            if (img != null) {
                if (DEBUG) {
                    RxLogWriter.LOG.debug("added thumb for STD: " + el);
                }
                if (DEBUG && imageMap.containsKey(el.getShapeId())) {
                    new RuntimeException("teeth thumnail already exists");
                }
                imageMap.put(el.getShapeId(), img);
            }
            model.addElement(el);
        }

        for (TeethLibraryElement el : userList) {
            titleMap.put(el.getShapeId(), el.getTitle());
            img = createImage(el);
            if (img != null) {
                if (DEBUG) {
                    RxLogWriter.LOG.debug("added thumb for USER: " + el);
                }
                if (DEBUG && imageMap.containsKey(el.getShapeId())) {
                    new RuntimeException("teeth thumnail already exists");
                }
                imageMap.put(el.getShapeId(), img);
            }
            model.addElement(el);
        }

    }

    /**
     * Asks the library to render the element and scales the result to fit 100 by 120 while keeping
     * its aspect ratio. A null result makes the renderer fall back to the default icon.
     */
    private ImageIcon createImage(TeethLibraryElement el) {
        BufferedImage img = m_teethLibrary.creatTeethImage(el);
        if (img != null) {
            img = ImageTools.resizeImageWithAspectRatePreserved(img, 100, 120);
            return new ImageIcon(img);
        }
        return null;
    }

    public JScrollPane getScrollPanel() {
        return scroll;
    }

    /**
     * Replaces imageMap and adds five plain strings to the model. The renderer uses each string as
     * both the lookup id and the title.
     */
    public void setTestData() {
        String[] nameList = {"Test1", "Test2", "Test3", "Test4", "Test5"};
        imageMap = new HashMap<String, ImageIcon>();
        try {
            imageMap.put("test1", ResImg.loadIcon("i_sd_teeth_32.png", false));
            imageMap.put("test2", ResImg.loadIcon("i_sd_teeth_32.png", false));
            imageMap.put("test3", ResImg.loadIcon("i_sd_teeth_32.png", false));
            imageMap.put("test4", ResImg.loadIcon("i_sd_teeth_32.png", false));
            imageMap.put("test5", ResImg.loadIcon("i_sd_teeth_32.png", false));
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }

        for (String s : nameList) {
            model.addElement(s);
        }

    }

    // custom list cell renderer
    public class TeethListRenderer implements ListCellRenderer<Object> {

        private final static boolean DARK = true;
        /**
         * Fallback icon for cells whose id has no entry in imageMap.
         */
        ImageIcon defaulIcon = RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_sd_teeth_32.png", false));
        JLabel labelImg = new JLabel();
        JLabel labelTitle = new JLabel();
        /**
         * One panel is reused for every cell, as Swing renderers usually do. Each call only resets
         * its icon, text and border before the list paints it.
         */
        JPanel panel = new JPanel();

        /**
         * Builds two horizontally centred rows, the image above the title, inside a vertical box
         * with 1-pixel and 2-pixel struts as padding.
         */
        public TeethListRenderer() {
            labelTitle.setHorizontalTextPosition(SwingConstants.LEFT);
            labelTitle.setForeground(Color.BLACK);

            JPanel p1 = new JPanel();
            p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
            p1.setAlignmentX(Component.CENTER_ALIGNMENT);
            p1.add(Box.createHorizontalGlue());
            p1.add(labelImg);
            p1.add(Box.createHorizontalGlue());
            p1.setBorder(BorderFactory.createEmptyBorder());
            p1.setOpaque(false);

            JPanel p2 = new JPanel();
            p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
            p2.setAlignmentX(Component.CENTER_ALIGNMENT);
            p2.add(Box.createHorizontalGlue());
            p2.add(labelTitle);
            p2.add(Box.createHorizontalGlue());
            p2.setBorder(BorderFactory.createEmptyBorder());
            p2.setOpaque(false);

            JPanel p3 = new JPanel();
            p3.setLayout(new BoxLayout(p3, BoxLayout.Y_AXIS));
            p3.setBorder(BorderFactory.createEmptyBorder());
            p3.add(Box.createVerticalStrut(1));
            p3.add(p1);
            p3.add(p2);
            p3.add(Box.createVerticalStrut(1));
            p3.setOpaque(false);

            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(Box.createVerticalStrut(2));
            panel.add(p3);
            panel.add(Box.createVerticalStrut(2));
            panel.setBackground(m_BackgroundColor);
        }

        /**
         * Resolves an id and a title from the value, looks up the thumbnail by id and marks
         * selection with a border on the shared panel.
         */
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            String strId = "";
            String strTitle = "";
            if (value instanceof TeethLibraryElement) {
                strId = ((TeethLibraryElement) value).getShapeId();
                strTitle = ((TeethLibraryElement) value).getTitle();
            } else {
                strId = (String) value;
                strTitle = (String) value;
            }

            list.getWidth();

            ImageIcon icon = imageMap.get(strId);
            if (icon != null) {
                labelImg.setIcon(icon);
            } else {
                labelImg.setIcon(defaulIcon);
            }

            labelTitle.setText(strTitle);
            // Both states draw a 1-pixel border, with the unselected one in the background colour,
            // so selecting a cell changes its colour but not its size.
            if (isSelected) {
                panel.setBackground(m_BackgroundColor);
                panel.setBorder(BorderFactory.createLineBorder(LAFConstants.CTA_BLUE, 1));
            } else {
                panel.setBackground(m_BackgroundColor);
                panel.setBorder(BorderFactory.createLineBorder(m_BackgroundColor, 1));

            }
            return panel;
        }
    }

    // custom list cell renderer
    class TeethListRendererSimpleIcon extends DefaultListCellRenderer {

        ImageIcon defaulIcon;
        JLabel label;
        JPanel panel;
        Color m_DefColor = UIManager.getColor("List.textBackground");
        Color m_FocusColor = Color.WHITE;

        public TeethListRendererSimpleIcon() {

            setBackground(UIManager.getColor("List.textBackground"));
            setForeground(UIManager.getColor("List.textForeground"));
            defaulIcon = RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_sd_teeth_32.png", false));

            label = new JLabel();
            label.setIcon(defaulIcon);
            label.setOpaque(true);
            label.setFont(label.getFont().deriveFont(14f));
        }

        /**
         * The label text is set only for TeethLibraryElement values, so any other value keeps the
         * text left over from the previous cell.
         */
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            String strTitle = "";
            if (value instanceof TeethLibraryElement) {
                strTitle = ((TeethLibraryElement) value).getTitle();
                label.setText(strTitle);
            }

            if (isSelected) {
                label.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1));
            } else {
                label.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
            }

            // Focus controls the background, while selection controls the border colour.
            if (cellHasFocus) {
                label.setBackground(m_FocusColor);
            } else {
                label.setBackground(m_DefColor);
            }
            label.setSize(getMinimumSize());

            return label;
        }

    }

    /**
     * Standalone preview with no owner frame and test strings. No library is set, so selections
     * reach onSelected and stop there.
     */
    public static void main(final String[] arg) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                TeethSelectionListDialog t = new TeethSelectionListDialog(null);
                t.setTestData();
                t.setVisible(true);
            }
        });
    }

    /**
     * Keeps a single listener, and each call replaces the one stored before.
     */
    public void addActionListener(ITeethLibrarySelectionListener listener) {
        m_SelectionListener = listener;
    }

    public void setTeethLibrary(TeethLibraryUI lib) {
        m_teethLibrary = lib;
    }

    /**
     * Matches by shape id and removes only the first matching entry. Its title entry is dropped as
     * well. Every entry must be a TeethLibraryElement for the cast to hold.
     */
    public void removeItem(TeethLibraryElement t) {
        for (int i = 0; i < model.size(); i++) {
            TeethLibraryElement t1 = (TeethLibraryElement) model.getElementAt(i);
            if (t1 == null) {
                continue;
            }
            if (t1.shapeId.equals(t.shapeId)) {
                model.removeElement(t1);
                titleMap.remove(t1.shapeId);
                list.updateUI();
                list.invalidate();
                list.repaint();
                list.repaint();
                repaint();
                break;
            }
        }
    }

    /**
     * JList ignores an index at or beyond the model size. A changed selection fires valueChanged,
     * so the library receives onSelected(index, false) as if the user had clicked.
     */
    public void setSelectedItem(int index) {
        list.setSelectedIndex(index);
        list.revalidate();
    }

    /**
     * Selects the first list item whose shape id matches the given one, ignoring case.
     *
     * @param str
     */
    public void setSelectedItemType(String str) {
        if (DEBUG) {
            RxLogWriter.LOG.debug("setSelectedItemType: " + str);
        }
        for (int i = 0; i < model.size(); i++) {
            Object o = model.getElementAt(i);
            if (!(o instanceof TeethLibraryElement)) {
                continue;
            }
            TeethLibraryElement el = (TeethLibraryElement) o;
            if (!el.getShapeId().equalsIgnoreCase(str)) {
                continue;
            }
            if (DEBUG) {
                RxLogWriter.LOG.debug("setSelectedItemType: setItem: [" + i + "]:"
                    + el);
            }
            // This programmatic selection also reaches the library through valueChanged when it
            // changes the selection. If no shape id matches, the selection is left as it was.
            list.setSelectedIndex(i);
            break;
        }
    }

}
