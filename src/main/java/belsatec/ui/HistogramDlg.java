/*
 * Shows an undecorated histogram window for an image, or for a rectangular region of it, built on
 * the levels dialog it extends. init() settles the bit depth and gathers statistics. It then
 * counts pixel values into m_Histo, fills identity lookup tables and lets calculatePlotHisto
 * derive the plotted data. Only after that does it lay out the plot, the scale buttons, and a
 * collapsible panel with a linear-scale checkbox and min, max, average and standard deviation. The
 * window is moved by dragging its input-range row, and both OK and Cancel report the adjustment as
 * rejected before hiding it.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import cyrerex.RomexisLookAndFeel;

import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;

/**
 * Overrides init, updateValues, onOK and onCancel of the levels dialog; the histogram arrays,
 * lookup tables and statistics fields it fills belong to that parent.
 */
public class HistogramDlg extends LevelsDlg
{

    /**
     * Hands every argument to the levels dialog unchanged and does no work of its own.
     */
    public HistogramDlg(Frame oOwner, Component oInvoker, IAdjustListener oAdjustListener, BufferedImage oImage, ImageView oImageView, CAnnotation oROI, boolean isColorImage)
    {
        super(oOwner, oInvoker, oAdjustListener, oImage, oImageView, oROI, isColorImage);
    }

    /**
     * Builds the whole dialog, and the order matters: the bit depth must be final before
     * statistics and array allocation, and m_Histo must be counted before calculatePlotHisto and
     * the HistoPanel read the plotted data.
     */
    protected void init()
    {
        // The plot area is 256 by 90 pixels; the bordered panel below adds 2 pixels of width for
        // its 1-pixel line border on each side.
        m_Is2D = true;
        m_Width = 256;
        m_Height = 90;
        short[] image_data = null;

        // The depth comes from the view image, not from m_OrigImage; it decides below which
        // contiguous array type is read.
        m_nBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();

        // Creates a same-format image and copies the original's pixels into it using the depth
        // just read.
        m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);
        ImageTools.copyImageData(m_OrigImage, m_ProcessedImage, m_nBitsPerPixel);

        // 16-bit data whose largest value is 4095 or less is treated as 12-bit, so the histogram
        // gets 4096 bins instead of 65536. For example, a maximum of 4000 gives 12 bits, while
        // 5000 keeps 16. image_data is kept so full-image statistics can reuse it.
        if(m_nBitsPerPixel == 16)
        {
            image_data = ImageTools.getContiguousArray16(m_OrigImage);
            //test if max value is under 4096
            int[] MinMax = ImageStatistics.getMinMax16(image_data);
            if(MinMax[1] <= 4095)
                m_nBitsPerPixel = 12;
        }

        // With a region, statistics come from a crop between its two corner points and no prepared
        // array is passed, since image_data holds the full image or is still null for 8-bit data.
        // A lookup table for the chosen depth is created first if none exists.
        if(m_ROI != null)
        {
            if(m_LookupTable == null || m_LookupOp == null)
            {
                m_LookupTable = Lut.createLookupTable(m_nBitsPerPixel);
                m_LookupOp = new LookupOp(m_LookupTable, null);
            }


            calculateStatistics(ImageTools.cropImage( m_OrigImage, m_ROI.getAnnotation().getX1(), m_ROI.getAnnotation().getY1(),
                    m_ROI.getAnnotation().getX2(), m_ROI.getAnnotation().getY2(), true),null);
        }
        else
            calculateStatistics(m_OrigImage, image_data);


        // 2 to the power of the depth: 256 for 8-bit, 4096 for 12-bit, 65536 for 16-bit. This
        // sizes the arrays allocated next and sets the top of the input range.
        m_MaxGray = (int)Math.pow(2.0, (double) m_nBitsPerPixel);
        AllocateArrays(m_MaxGray);

        // No title bar, so the mouse-motion listener added below supplies the only way to drag the
        // window.
        setUndecorated(true);

        int width = m_OrigImage.getWidth();
        int height = m_OrigImage.getHeight();

        // Remembers the starting threshold and gamma, and sets the full input range 0 to m_MaxGray
        // - 1, for example 0 to 4095 for 12-bit data.
        m_OldThreshold = (int) m_Threshold;
        m_OldGamma = m_Gamma;

        m_Low = 0;
        m_High = m_MaxGray - 1;

        m_OldLow = (int) m_Low;
        m_OldHigh = (int) m_High;

        JPanel hg = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        hg.setPreferredSize(new java.awt.Dimension(m_Width + 2, m_Height));
        hg.setBackground(Color.WHITE);
        hg.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        
        // Pixel count for the counting loops; it is replaced by the region's area when a region is
        // set.
        int datasize = width * height;
        m_BufImgHisto = m_OrigImage;
        
        int i;
        // Clears every bin before counting, so no counts from an earlier state survive.
        for(i = 0; i < m_MaxGray; i++)
            m_Histo[i] = 0;

        if(m_ROI != null)
        {
            // Width and height are corner differences, so x1=10 and x2=50 give w=40. The crop uses
            // the same corners as the statistics crop above.
            int x = m_ROI.getAnnotation().getX1();
            int y = m_ROI.getAnnotation().getY1();
            int w = m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1();
            int h = m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1();
            datasize = w * h;
            m_BufImgHisto = ImageTools.cropImage(m_OrigImage, x, y, x + w, y + h, true);
        }

        // Masking reads each byte as unsigned, so byte -1 lands in bin 255 rather than a negative
        // index.
        if(m_nBitsPerPixel == 8)
        {
            byte[] data = ImageTools.getContiguousArray8(m_BufImgHisto);
            for(i = 0; i < datasize; i++)
            {
                int d = ((int) data[i]) & 0xff;
                m_Histo[d]++;
            }
        }
        else
        {
            short[] data = ImageTools.getContiguousArray16(m_BufImgHisto);
            for(i = 0; i < datasize; i++)
            {
                // & 0xffff reads values as unsigned 0 to 65535. For 12-bit data every value is at
                // most 4095 by the earlier check, so each one stays inside the 4096 bins.
                int d = ((int) data[i]) & 0xffff;
                m_Histo[d]++;
            }
        }

        // Both tables start as identity maps, where entry i holds i, so plotted values match input
        // values until something edits them.
        m_PlotLUTable[0] = 0;
        m_LinearLUTable[0] = 0;
        for(i = 1; i < m_MaxGray; i++)
        {
            m_PlotLUTable[i] = i;
            m_LinearLUTable[i] = i;
        }
        // Must run after m_Histo and the tables are filled, because the HistoPanel is built from
        // m_LogHisto right after.
        calculatePlotHisto();
        m_ExtraPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        final HistoPanel histoPanel = new HistoPanel(m_LogHisto, false);
        hg.add(histoPanel);
        JPanel inner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        inner.add(hg);
        JPanel updown = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // Shows the panel's current scale factor; each scale action rewrites it after changing the
        // scale.
        final JLabel scalelabel = new JLabel("" + histoPanel.getScale());
        // Up and down change the HistoPanel's scale step by step and 1:1 resets it to 1.0; each
        // action then resets the label text from getScale() so the two stay in step.
        AbstractAction upact = new AbstractAction("\u2191")
        {
            public void actionPerformed(ActionEvent ae)
            {
                histoPanel.scaleUp();
                scalelabel.setText("" + histoPanel.getScale());
            }
        };

        AbstractAction onetooneact = new AbstractAction("1:1")
        {
            public void actionPerformed(ActionEvent ae)
            {
                histoPanel.setScale(1.0);
                scalelabel.setText("" + histoPanel.getScale());
            }
        };
        AbstractAction downact = new AbstractAction("\u2193")
        {
            public void actionPerformed(ActionEvent ae)
            {
                histoPanel.scaleDown();
                scalelabel.setText("" + histoPanel.getScale());
            }
        };

        // The arrow buttons get the look-and-feel font size, and each button is registered for
        // usage tracking under the dialog's name.
        JButton upbutton = new JButton(upact);
        upbutton.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
        upbutton.setAlignmentY(0);
        updown.add(upbutton);
        updown.add(Box.createHorizontalStrut(4));
        UsageTrackingTools.register(upbutton, "Arrow up", "HistogramDlg");
        JButton onebutton = new JButton(onetooneact);
        onebutton.setAlignmentY(0);
        updown.add(onebutton);
        updown.add(Box.createHorizontalStrut(4));
        UsageTrackingTools.register(onebutton, "1:1", "HistogramDlg");
        JButton downbutton = new JButton(downact);
        downbutton.setAlignmentY(0);
        updown.add(downbutton);
        downbutton.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
        UsageTrackingTools.register(downbutton, "Arrow down", "HistogramDlg");
        // Row showing the ends of the input range, for example 0 and 4095; the mouse-motion
        // listener below also uses it as the drag handle.
        JPanel minmaxpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        minmaxpanel.add(new JLabel("0"));
        minmaxpanel.add(Box.createHorizontalGlue());
        minmaxpanel.add(new JLabel("Input Values"));
        minmaxpanel.add(Box.createHorizontalGlue());
        minmaxpanel.add(new JLabel(String.valueOf(m_MaxGray - 1)));
        add(minmaxpanel);
        m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        add(inner);
        JPanel pctpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        m_ExpandButton.setAlignmentY(0);
        updown.setAlignmentY(0);
        pctpanel.add(m_ExpandButton, 0);
        pctpanel.add(Box.createHorizontalGlue());
        pctpanel.add(updown);
        pctpanel.add(Box.createHorizontalGlue());
        // The rigid area is as wide as the expand icon, balancing the expand button on the left so
        // the two glues keep the scale buttons centred.
        pctpanel.add(Box.createRigidArea(new Dimension(m_ExpandDown.getImage().getWidth(null), 0)));

        add(pctpanel);
        JPanel chkboxpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_LinearChkBox = new JCheckBox("Linear scale");


        // Recomputes the plotted data, calls updateValues, then repaints, so toggling the checkbox
        // redraws the plot from the same m_Histo counts.
        AbstractAction chkBoxAct = new AbstractAction()
        {
            public void actionPerformed(ActionEvent ae)
            {
                calculatePlotHisto();
                updateValues();
                histoPanel.updateGraphics();
            }
        };
        m_LinearChkBox.addActionListener(chkBoxAct);

        JLabel minLabelStr = new JLabel(ResBase.L_MIN);
        JLabel maxLabelStr = new JLabel(ResBase.L_MAX);
        JLabel avgLabelStr = new JLabel(ResBase.L_AVERAGE);
        JLabel stddevLabelStr = new JLabel(ResBase.L_STD_DEV);

        JLabel minLabel = new JLabel(String.valueOf(m_Min));
        JLabel maxLabel = new JLabel(String.valueOf(m_Max));
        // Average and standard deviation are rounded to two decimals away from zero, so 12.341
        // shows as 12.35 and -1.231 as -1.24.
        JLabel avgLabel = new JLabel(String.valueOf(new BigDecimal(m_Average).setScale(2, BigDecimal.ROUND_UP).doubleValue()));
        JLabel stddevLabel = new JLabel(String.valueOf(new BigDecimal(m_StdDev).setScale(2, BigDecimal.ROUND_UP).doubleValue()));


        // Two rows of four cells, filled in order Min, value, Average, value, then Max, value, Std
        // dev, value, with 10-pixel horizontal and 5-pixel vertical gaps.
        final GridLayout gl = new GridLayout(2,4,10,5);
        final JPanel statPanel = new JPanel(gl);
        statPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        statPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        statPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        statPanel.add(minLabelStr);
        statPanel.add(minLabel);
        statPanel.add(avgLabelStr);
        statPanel.add(avgLabel);
        statPanel.add(maxLabelStr);
        statPanel.add(maxLabel);
        statPanel.add(stddevLabelStr);
        statPanel.add(stddevLabel);

        // Alignment 4 is SwingConstants.RIGHT, which lines the numbers up on their right edges.
        minLabel.setHorizontalAlignment(4);
        maxLabel.setHorizontalAlignment(4);
        avgLabel.setHorizontalAlignment(4);
        stddevLabel.setHorizontalAlignment(4);

        chkboxpanel.add(m_LinearChkBox);

        m_ExtraPanel.add(chkboxpanel);
        m_ExtraPanel.add(statPanel);
        // Hidden at start; only the expand button's action shows it.
        m_ExtraPanel.setVisible(false);
        add(m_ExtraPanel);

        // Toggles the extra panel and swaps the button icons to show the next action. It then
        // calls pack() so the undecorated window grows or shrinks to fit.
        AbstractAction aa = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {

               if (m_ExtraPanel.isVisible())
                {
                    m_ExtraPanel.setVisible(false);
                    m_ExpandButton.setIcon(HistogramDlg.m_ExpandDown);
                    m_ExpandButton.setRolloverIcon(HistogramDlg.m_ExpandDownH);
                    m_ExpandButton.setToolTipText("");
                    HistogramDlg.this.pack();

                }
                else
                {
                    m_ExtraPanel.setVisible(true);
                    m_ExpandButton.setIcon(HistogramDlg.m_CollapseUp);
                    m_ExpandButton.setRolloverIcon(HistogramDlg.m_CollapseUpH);
                    m_ExpandButton.setToolTipText("");
                    HistogramDlg.this.pack();
                }

            }
        };

        m_ExpandButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        m_ExpandButton.addActionListener(aa);
        m_ExpandButton.setIcon(m_ExpandDown);
        m_ExpandButton.setRolloverIcon(m_ExpandDownH);
        // Sizes the button to its rollover icon.
        m_ExpandButton.setPreferredSize(new java.awt.Dimension(m_ExpandDownH.getImage().getWidth(null), m_ExpandDownH.getImage().getHeight(null)));


        // drag the undecorated dialog by the min/max label row
        addMouseMotionListener(new MouseMotionAdapter()
        {
            // Shared by both callbacks: orig is the pointer's screen position and loca the window
            // location, both recorded while hovering over the range row. orig is null anywhere
            // else, which turns dragging off.
            int nLocX = 0;
            int nLocY = 0;
            Point orig = null;
            Point loca = null;

            // Only hover events set the anchor, so a drag keeps measuring from where the pointer
            // last moved without a button pressed.
            public void mouseMoved(MouseEvent me)
            {
                if(minmaxpanel.getBounds().contains(me.getPoint()))
                {
                    Point conv = new Point(me.getPoint());
                    SwingUtilities.convertPointToScreen(conv, me.getComponent());
                    orig = conv;
                    loca = HistogramDlg.this.getLocation();
                }
                else
                    orig = null;
            }

            // The new location is the anchor location shifted by the pointer's travel. For
            // example, loca (100,100), orig (150,110) and pointer now at (170,115) give (120,105).
            // The move is queued with invokeLater.
            public void mouseDragged(MouseEvent me)
            {
                Point conv = new Point(me.getPoint());
                SwingUtilities.convertPointToScreen(conv, me.getComponent());
                final Point curp = conv;
                if(orig != null)
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            nLocX = loca.x - (orig.x - curp.x);
                            nLocY = loca.y - (orig.y - curp.y);
                            HistogramDlg.this.setLocation(nLocX, nLocY);
                        }
                    });
                }
            }
        });


        // Sizes the window to its content before it is placed.
        pack();

        // A negative m_LocationX centres the window on its owner; otherwise it goes to
        // m_LocationX, m_LocationY.
        if(m_LocationX < 0)
            UITools.centerOnComponent(m_Owner, this);
        else
            setLocation(m_LocationX, m_LocationY);
    }

    /**
     * Does nothing in this dialog; the checkbox action still calls it between recomputing the plot
     * and repainting.
     */
    public void updateValues()
    {
    }

    /**
     * Like onCancel, it reports adjustmentRejected, so closing this dialog never reports an
     * accepted adjustment; a null listener is skipped.
     */
    public void onOK()
    {
        if(m_AdjustListener != null)
            m_AdjustListener.adjustmentRejected();
        setVisible(false);
    }

    public void onCancel()
    {
        if(m_AdjustListener != null)
            m_AdjustListener.adjustmentRejected();
        setVisible(false);
    }

}
