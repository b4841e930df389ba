/*
 * Shows a modal dialog for picking an image layout: five preset row layouts as icon buttons, plus
 * a row editor and a column editor built from combo boxes, each with a button whose icon is a live
 * preview. Preset buttons, custom buttons and onStudyLayout all store their result in
 * m_SelectedLayout and close through onOK. Each combo change runs paintCustomLayoutImage, which
 * rebuilds a layout from the combos with getCustomLayout and draws it into the BufferedImage
 * behind that editor's button icon. create_GUI must run before the combos are seeded or painted,
 * since it creates the combos, panels and preview images.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;

import sellemex.types.ImageLayout;

public class LayoutChooserDlg extends RxDialog {
    private LayoutContainer[] m_LayoutContainers;
    /**
     * Written when a choice closes the dialog and also on every preview repaint, so after
     * construction it already holds the column editor's layout.
     */
    private ImageLayout      m_SelectedLayout;
    /**
     * Set only by the preset buttons; custom and study choices leave it at its previous value, 0
     * by default.
     */
    private int              m_SelectedIndex;

    /**
     * Entry n holds the column count of row n; the first combo offers 1 to 10, the others 0 to 10,
     * where 0 ends the layout.
     */
    private final JComboBox[] m_CustomRowLayouts = new JComboBox[4];
    /**
     * Entry n holds the row count of column n; the first combo offers 1 to 4, the others 0 to 4,
     * where 0 ends the layout.
     */
    private final JComboBox[] m_CustomColumnLayouts = new JComboBox[9];

    /**
     * Blank images sized by the custom buttons and later drawn in place, so each button icon shows
     * its editor's current combo state.
     */
    private BufferedImage m_CustomRowLayoutImage;
    private BufferedImage m_CustomColumnLayoutImage;

    JPanel m_CustomRowPanel;
    JPanel m_CustomColumnPanel;

    /**
     * Seeds the editor matching currentLayout's type from its array and resets the other editor to
     * [1], or resets both when currentLayout is null, then paints both previews.
     */
    public LayoutChooserDlg( Frame owner, ImageLayout currentLayout ) {
        super(owner, ResImg.T_CHOOSE_LAYOUT, true, false, false);
        this.create_GUI();
        this.setResizable(false);
        this.setLocationRelativeTo(owner);
        if (currentLayout != null) {
            // layout type 1 = rows, 2 = columns
            if (currentLayout.getLayoutType() == 1) {
                this.initCustomLayout(currentLayout.getLayout(),
                                m_CustomRowLayouts);
                this.setDefaultCustomLayout(m_CustomColumnLayouts);
            }
            else {
                this.initCustomLayout(currentLayout.getLayout(),
                                m_CustomColumnLayouts);
                this.setDefaultCustomLayout(m_CustomRowLayouts);
            }
        }
        else {
            this.setDefaultCustomLayout(m_CustomColumnLayouts);
            this.setDefaultCustomLayout(m_CustomRowLayouts);
        }
        // The column preview is painted last, so m_SelectedLayout holds the column editor's layout
        // when the constructor returns.
        paintCustomLayoutImage(m_CustomRowLayoutImage,
                               m_CustomRowLayouts,
                               1);

        paintCustomLayoutImage(m_CustomColumnLayoutImage,
                               m_CustomColumnLayouts,
                               2);
    }

    public ImageLayout getSelectedLayout() {
        return m_SelectedLayout;
    }

    public int getSelectedIndex() {
        return m_SelectedIndex;
    }

    /**
     * pack is called after either visibility change so the dialog shrinks or grows to fit the
     * panels still shown.
     */
    public void hideCustomPanel( boolean hide ) {
        if (hide) {
            m_CustomRowPanel.setVisible(false);
            m_CustomColumnPanel.setVisible(false);
            pack();
        }
        else {
            m_CustomRowPanel.setVisible(true);
            m_CustomColumnPanel.setVisible(true);
            pack();
        }
    }

    private void create_GUI() {
        Container cpane = this.getContentPane();
        BoxLayout layout = new BoxLayout(cpane, BoxLayout.Y_AXIS);
        cpane.setLayout(layout);
        //------------------------- Standard layouts ------------------------
        int[][] l_arr = { { 1 }, { 1, 1 }, { 2 }, { 2, 1 }, { 2, 2 } };
        final LayoutContainer[] containers = {
            new LayoutContainer(ResImg.loadIcon("i_layout_r_1.gif"),
                                new ImageLayout(l_arr[0],
                                                1)),
            new LayoutContainer(ResImg.loadIcon("i_layout_r_1_1.gif"),
                                new ImageLayout(l_arr[1],
                                                1)),
            new LayoutContainer(ResImg.loadIcon("i_layout_r_2.gif"),
                                new ImageLayout(l_arr[2],
                                                1)),
            new LayoutContainer(ResImg.loadIcon("i_layout_r_2_1.gif"),
                                new ImageLayout(l_arr[3],
                                                1)),
            new LayoutContainer(ResImg.loadIcon("i_layout_r_2_2.gif"),
                                new ImageLayout(l_arr[4],
                                                1))
        };

        m_LayoutContainers = containers;
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        for (int n = 0; n < m_LayoutContainers.length; n++) {
            // n becomes the button's action command, which the click handler parses back into an
            // index into m_LayoutContainers.
            JButton button = createLayoutBtn(m_LayoutContainers[n], n);
            panel.add(button);
        }
        cpane.add(panel);

        //------------------------- Row layout components ------------------
        m_CustomRowPanel = createCustomRowLayoutPanel();

        cpane.add(m_CustomRowPanel);

        //------------------------- Column layout components --------------
        m_CustomColumnPanel = createCustomColumnLayoutPanel();

        cpane.add(m_CustomColumnPanel);

        this.pack();

    }

    @Override
    protected void onOK() {
        // m_ReturnValue belongs to RxDialog; OK stores 0 and cancel stores 2 before the dialog is
        // disposed.
        m_ReturnValue = 0;
        this.dispose();
    }

    @Override
    protected void onCancel() {
        m_ReturnValue = 2;
        this.dispose();
    }

    private JPanel createCustomRowLayoutPanel() {

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // The first combo starts at 1 because a layout needs at least one row; resetting first to
        // 0 after that pass lets later combos offer 0 as the end marker, so their index equals
        // their value while the first combo's value is index + 1.
        int first = 1;
        int last = 11;
        for (int n = 0; n < m_CustomRowLayouts.length; n++) {
            m_CustomRowLayouts[n] = new JComboBox();
            m_CustomRowLayouts[n].setAlignmentX(Component.LEFT_ALIGNMENT);
            m_CustomRowLayouts[n].setAlignmentY(Component.TOP_ALIGNMENT);
            for (int i = first; i < last; i++) {
                m_CustomRowLayouts[n].addItem(Integer.toString(i));
            }
            first = 0;
            // Capping the maximum at the minimum width plus 4 keeps BoxLayout from stretching the
            // combos across the panel.
            Dimension d = m_CustomRowLayouts[n].getMinimumSize();
            d = new Dimension(d.width + 4, d.height);
            m_CustomRowLayouts[n].setMaximumSize(d);
        }

        JButton button = this.createCustomRowLayoutButton();
        panel.add(button);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));

        CustomRowLayoutListener listener = new CustomRowLayoutListener();

        // Combos are stacked vertically so each one sits beside the row it describes.
        final JPanel comboPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        for (int n = 0; n < m_CustomRowLayouts.length; n++) {
            m_CustomRowLayouts[n].addActionListener(listener);
            comboPanel.add(m_CustomRowLayouts[n]);
            comboPanel.add(Box.createRigidArea(new Dimension(0, 2)));
        }
        panel.add(comboPanel);

        panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));
        return panel;
    }

    private JPanel createCustomColumnLayoutPanel() {

        final JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        int first = 1;
        int last = 5;
        for (int n = 0; n < m_CustomColumnLayouts.length; n++) {
            m_CustomColumnLayouts[n] = new JComboBox();
            m_CustomColumnLayouts[n].setAlignmentX(Component.LEFT_ALIGNMENT);
            m_CustomColumnLayouts[n].setAlignmentY(Component.TOP_ALIGNMENT);
            for (int i = first; i < last; i++) {
                m_CustomColumnLayouts[n].addItem(Integer.toString(i));
            }
            first = 0;
            Dimension d = m_CustomColumnLayouts[n].getMinimumSize();
            d = new Dimension(d.width + 4, d.height);
            m_CustomColumnLayouts[n].setMaximumSize(d);
        }

        JButton button = this.createCustomColumnLayoutButton();
        panel.add(button);
        panel.add(Box.createRigidArea(new Dimension(10, 0)));

        CustomColumnLayoutListener listener = new CustomColumnLayoutListener();
        // Combos run side by side so each one sits under the column it describes; the 30-pixel top
        // border below drops them beneath the button's top edge.
        final JPanel comboPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        for (int n = 0; n < m_CustomColumnLayouts.length; n++) {
            m_CustomColumnLayouts[n].addActionListener(listener);
            comboPanel.add(m_CustomColumnLayouts[n]);
            comboPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        }
        comboPanel.setBorder(BorderFactory.createEmptyBorder(30, 0, 2, 0));
        panel.add(comboPanel);
        panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));
        return panel;
    }

    /**
     * A failure while reading the combos is only logged; the dialog still closes through onOK with
     * whatever m_SelectedLayout last held.
     */
    private void onCustomRowLayout() {
        try {
            this.getCustomLayout(m_CustomRowLayouts, 1);
        } catch (Throwable ex) {
            RxLogWriter.LOG.error(ex);
        }
        this.onOK();
    }

    private void onCustomColumnLayout() {
        try {
            this.getCustomLayout(m_CustomColumnLayouts,
                                 2);
        } catch (Throwable ex) {
            RxLogWriter.LOG.error(ex);
        }
        this.onOK();
    }

    /**
     * Fixed column layout with eight columns of 3, 3, 3, 2, 2, 3, 3, 3 rows; m_SelectedIndex is
     * left unchanged.
     */
    private void onStudyLayout() {
        int[] layout = new int[8];
        layout[0] = 3;
        layout[1] = 3;
        layout[2] = 3;
        layout[3] = 2;
        layout[4] = 2;
        layout[5] = 3;
        layout[6] = 3;
        layout[7] = 3;
        m_SelectedLayout = new ImageLayout(layout, 2);
        this.onOK();

    }

    @Override
    protected int getHelpCode() {
        return 0;
    }

    /**
     * Counts leading combos until the first one at index 0 (or unselected), then reads their
     * values; row indices [1, 2, 0, 3] give two elements and layout [2, 2], with the combo after
     * the zero ignored.
     */
    private void getCustomLayout( final JComboBox[] layoutCombos, int type ) {
        int elements = 1;
        int n;
        for (n = 1; n < layoutCombos.length; n++) {
            if (layoutCombos[n].getSelectedIndex() > 0) {
                elements++;
            }
            else {
                break;
            }
        }

        int[] layout = new int[elements];
        // Adds 1 because the first combo's list starts at "1" rather than "0".
        layout[0] = layoutCombos[0].getSelectedIndex() + 1;

        for (n = 1; n < elements; n++) {
            layout[n] = layoutCombos[n].getSelectedIndex();
        }
        m_SelectedLayout = new ImageLayout(layout, type);
    }

    /**
     * Inverse of getCustomLayout, clamping each value to the combo's last item; row layout [12, 3]
     * selects index 9 ("10") and index 3. Combos beyond the array length keep their current
     * selection.
     */
    private void initCustomLayout( int[] layout, final JComboBox[] layoutCombos ) {
        int max = Math.min(layout.length, layoutCombos.length);
        int index = Math.min(layout[0] - 1,
                             layoutCombos[0].getItemCount() - 1);
        layoutCombos[0].setSelectedIndex(index);
        for (int n = 1; n < max; n++) {
            index = Math.min(layout[n],
                             layoutCombos[n].getItemCount() - 1);
            layoutCombos[n].setSelectedIndex(index);
        }
    }

    /**
     * Index 0 shows "1" in the first combo and "0" in the rest, which getCustomLayout reads as
     * layout [1].
     */
    private void setDefaultCustomLayout( final JComboBox[] layoutCombos ) {
        for (int n = 0; n < layoutCombos.length; n++) {
            layoutCombos[n].setSelectedIndex(0);
        }
    }

    private JButton createCustomRowLayoutButton() {

        Action action = new AbstractAction(ResImg.L_CUSTOM) {
            public void actionPerformed( ActionEvent e ) {
                LayoutChooserDlg.this.onCustomRowLayout();
            }
        };

        JButton button = new JButton(action);
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setAlignmentY(Component.TOP_ALIGNMENT);
        // The preview takes the size of the first preset icon so the custom buttons match the
        // preset buttons.
        ImageIcon icon = m_LayoutContainers[0].getIcon();
        Image image = icon.getImage();
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        // The same image object backs the icon, so drawing into it later changes what the button
        // shows once it repaints.
        m_CustomRowLayoutImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB );
        icon = new ImageIcon(m_CustomRowLayoutImage);
        button.setIcon(icon);

        return button;
    }

    private JButton createCustomColumnLayoutButton() {

        Action action = new AbstractAction(ResImg.L_CUSTOM) {
            public void actionPerformed( ActionEvent e ) {
                LayoutChooserDlg.this.onCustomColumnLayout();
            }
        };

        JButton button = new JButton(action);
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setAlignmentY(Component.TOP_ALIGNMENT);

        ImageIcon icon = m_LayoutContainers[0].getIcon();
        Image image = icon.getImage();
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        m_CustomColumnLayoutImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB );
        icon = new ImageIcon(m_CustomColumnLayoutImage);
        button.setIcon(icon);

        return button;
    }

    /**
     * Draws a white image with a two-pixel black frame, then the layout's dividers; a null image
     * is ignored.
     */
    public static void paintLayoutImage(BufferedImage layoutImage,
    		int[] layout,
    		int layoutType) {

    	if (layoutImage == null) {
    		return;
    	}

    	Graphics2D g = layoutImage.createGraphics();
    	int width = layoutImage.getWidth();
    	int height = layoutImage.getHeight();

    	g.setColor(Color.WHITE);
    	g.fillRect(0, 0, width, height);
    	g.setColor(Color.BLACK);
    	g.drawRect(0, 0, width-1, height-1);
    	g.drawRect(1, 1, width-3, height-3);

    	// An empty layout, or one starting with 0, leaves only the frame.
    	if ((layout.length == 0) || (layout[0] == 0)) {
    		g.dispose();
    		return;
    	}

    	if (layoutType == 1) {

    		// Rows share the height by integer division; for 30 pixels and [2, 1], rows are 15
    		// high, a line is drawn at y = 15 and y = 30, and row 0 gets verticals at x = 20 and
    		// 40 when width is 40. Lines at the right or bottom edge fall just outside the image.
    		int row_height = height/layout.length;
    		int ry = row_height;
    		double rx = 0;

    		for (int n = 0; n < layout.length; n++) {
    			rx = 0;
    			g.drawLine((int) rx, ry, width - 1, ry);
    			if (layout[n] > 1) {
    				double column_width = (double) width / (double) layout[n];
    				for (int m = 0; m < layout[n]; m++) {
    					rx += column_width;
    					g.drawLine(
    							(int) rx,
    							ry,
    							(int) rx,
    							ry - row_height);
    				}
    			}
    			ry += row_height;
    		}
    	}
    	else {
    		// Columns share the width as a double; for width 40 and [1, 3], columns are 20 wide,
    		// with verticals at x = 20 and 40, and column 1 gets horizontals every 10 pixels at
    		// height 30.
    		double column_width = (double) width/ (double) layout.length;
    		double rx = 0;
    		for (int n = 0; n < layout.length; n++) {
    			int ry = 0;
    			int x = (int) (rx + column_width);
    			g.drawLine(x, ry, x, ry + height);
    			if (layout[n] > 1) {
    				int row_height = (int) ((double) height/ (double) layout[n]);
    				for (int m = 0; m < layout[n]; m++) {
    					ry += row_height;
    					g.drawLine(
    							(int) rx,
    							ry,
    							x,
    							ry);
    				}
    			}

    			rx += column_width;
    		}
    	}

    	g.dispose();
    }

    private void paintCustomLayoutImage(
    		BufferedImage layoutImage,
    		final JComboBox[] layoutCombos,
    		int layoutType ) {

    	// Called for its side effect: it replaces m_SelectedLayout, which is then read back as the
    	// array to draw.
    	this.getCustomLayout(layoutCombos, layoutType);

    	int[] layout = m_SelectedLayout.getLayout();

    	paintLayoutImage(layoutImage, layout, layoutType);

    	// The image changed in place, so Swing is asked to repaint for the button to show the new
    	// preview.
    	this.getContentPane().repaint();
    }

    private JButton createLayoutBtn( LayoutContainer imgLayout, int index ) {
        Action action = new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                try {
                    // The command is the index string set in putValue below, so it always maps
                    // back to this button's container.
                    int idx = Integer.parseInt(e.getActionCommand());
                    LayoutChooserDlg.this.m_SelectedLayout = LayoutChooserDlg.this.m_LayoutContainers[idx].getLayout();
                    LayoutChooserDlg.this.m_SelectedIndex = idx;
                    LayoutChooserDlg.this.onOK();
                } catch (Throwable ex) {
                    RxLogWriter.LOG.error(ex);
                }
            }
        };
        // These keys are the values of Action.SMALL_ICON and Action.ACTION_COMMAND_KEY, from which
        // the JButton takes its icon and action command.
        action.putValue("SmallIcon", imgLayout.getIcon());
        action.putValue("ActionCommandKey", Integer.toString(index));

        return new JButton(action);
    }

    /**
     * Redraws the row preview after any row combo changes.
     */
    class CustomRowLayoutListener implements ActionListener {
        public void actionPerformed( ActionEvent e ) {
            paintCustomLayoutImage(m_CustomRowLayoutImage,
                                   m_CustomRowLayouts,
                                   1);
        }
    }

    /**
     * Redraws the column preview after any column combo changes.
     */
    class CustomColumnLayoutListener implements ActionListener {
        public void actionPerformed( ActionEvent e ) {
            paintCustomLayoutImage(m_CustomColumnLayoutImage,
                                   m_CustomColumnLayouts,
                                   2);
        }
    }

    /**
     * Pairs a preset's button icon with the layout the button selects.
     */
    private class LayoutContainer {
        private ImageIcon   m_Icon;
        private ImageLayout m_Layout;

        private LayoutContainer( ImageIcon icon, ImageLayout layout ) {
            m_Icon = icon;
            m_Layout = layout;
        }

        private ImageIcon getIcon() {
            return m_Icon;
        }

        private ImageLayout getLayout() {
            return m_Layout;
        }

    }

}
