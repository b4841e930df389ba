/*
 * Shows a preview of one slice of the loaded 3D volume, noise-filtered and blended with the
 * original at a user-chosen strength, and then filters the whole volume in place when Filter is
 * pressed. The scroll bar listener calls filterSlice for the chosen slice, mixes the result with
 * orig_slice, which filterSlice saved, and passes it through the controller's lookup table for
 * display. On OK a background thread filters every slice along three axes across several worker
 * threads and adds one third of each result into newdata. It then optionally sharpens, blends
 * newdata back into the controller's data and can store the result as a new image through the
 * module.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;

public class SegDialog extends RxDialog {

    /**
     * slice holds the unfiltered display image built in paint, and fslice the filtered preview; a
     * null fslice makes paint draw the raw slice instead.
     */
    BufferedImage slice, fslice;

    JLabel estimatedTime;

    /**
     * Blend percentage from the slider, 1 to 100; 100 uses only the filtered values.
     */
    int strength = 100;

    /**
     * Total nanoseconds spent in SimilarAveFilter and the number of calls, used for the time
     * estimate; every mode or strength change resets both to zero.
     */
    long filterTime = 0;
    long filterTimec = 0;
    /**
     * Unfiltered copy of the last slice that filterSlice extracted, used by the preview blend; it
     * must have the same length as the filtered buffer.
     */
    short[] orig_slice;

    /**
     * hq_mode picks averaging size 6 instead of 3 in filterSlice; sharpen_mode makes filterSlice
     * sharpen each filtered slice in 2D.
     */
    boolean hq_mode = false;
    boolean sharpen_mode = false;
    /**
     * Accumulation buffer with one xs*ys array per z slice; onOK adds one third of each axis
     * result here before writing it back to the controller data.
     */
    short[][] newdata;

    /**
     * Slice direction read by filterSlice: 0 takes a z slice, 1 and 2 take cuts through all z
     * slices; onOK steps this field through 0, 1 and 2.
     */
    int axis = 0;

    /**
     * Selects the branch in filterSlice that filters through an external executable and TIFF files
     * instead of SimFilter.
     */
    boolean m_NeatImageMode = false;

    /**
     * Filter used by the preview only; it is set to null after every setting change and created
     * again when next needed.
     */
    SimFilter m_SimFilter;

    Frame m_DialogOwner;

    ImageController m_ImageController;
    ActionController m_Controller;
    /**
     * When selected, onOK inserts the filtered volume as a new image after filtering.
     */
    JRadioButton m_Store;
    Img3DModule m_Img3DModule;
    VoxelCubeUI m_VoxelCubeUI;

    public SegDialog(Frame frame, String title, boolean modal, boolean largetitle, Frame dialogOwner,
            ImageController imageController, ActionController controller, Img3DModule img3DModule,
            VoxelCubeUI voxelCubeUI) {
        super(frame, title, modal, largetitle);

        m_DialogOwner = dialogOwner;
        m_ImageController = imageController;
        m_Controller = controller;
        m_Img3DModule = img3DModule;
        m_VoxelCubeUI = voxelCubeUI;

        final SegDialog sd = this;

        final int xs = m_ImageController.getSizeX();
        final int ys = m_ImageController.getSizeY();

        // One array per entry of getData(), each sized xs*ys, matching the layout onOK writes into
        // with index y*xs+x.
        newdata = new short[m_ImageController.getData().length][];
        for (int i = 0; i < m_ImageController.getData().length; i++) {
            newdata[i] = new short[xs * ys];
        }

        final JPanel slicer = new JPanel();
        // Vertical scroll bar chooses the slice, starting in the middle; with an extent of 10 the
        // highest value a user can reach is sizeZ - 11, because the scroll bar subtracts the
        // extent from the maximum.
        final JScrollBar sc = new JScrollBar(JScrollBar.VERTICAL, m_ImageController.getSizeZ() / 2, 10, 0,
                m_ImageController.getSizeZ() - 1);
        final JCheckBox hq = new javax.swing.JCheckBox("HQ Mode");
        final JCheckBox sharpen = new javax.swing.JCheckBox("Sharpen");

        // Runs the preview: while the thumb is being dragged it only clears fslice so paint shows
        // the fast raw slice, and once released it filters the slice, updates the time estimate
        // and blends the result.
        final AdjustmentListener al = new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                if (!ae.getValueIsAdjusting()) {
                    RxLogWriter.LOG.debug("not adjusting:");
                    // Zero strength skips filtering and shows the raw slice built by paint.
                    if (strength == 0) {
                        fslice = slice;
                        slicer.repaint();
                        return;
                    }

                    sd.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    if (m_SimFilter == null) {
                        m_SimFilter = new SimFilter();
                    }

                    // The preview is always filtered in high quality; the flag is reset right
                    // after, so onOK filters with averaging size 3 unless something else sets it.
                    hq_mode = true;
                    fslice = filterSlice(sc.getValue(), axis, true, m_SimFilter);
                    hq_mode = false;

                    // Average milliseconds per filtered slice; the long division runs before the
                    // float division, and zero calls gives zero.
                    final float slicetime = (float) (filterTimec > 0 ? filterTime / filterTimec / 1000000.0 : 0);
                    final int allframes = (m_ImageController.getSizeX() + m_ImageController.getSizeY()
                            + m_ImageController.getSizeZ());
                    float secs = (slicetime * (allframes)) / 1000.0f;

                    // The result is divided by 4 and rounded twice; for example 200 ms per slice
                    // and 400+400+300 frames gives 220 s, 220/4/60 + 0.5 = 1.42, and (int)(1.42 +
                    // 0.5) shows 1 min.
                    float mins = ((secs / 4) / 60) + 0.5f;

                    estimatedTime.setText("Estimated Time to Filter on this Computer:" + ((int) (mins + 0.5)) + " mins");

                    if (fslice != null) {
                        short[] data = ((DataBufferUShort) fslice.getRaster().getDataBuffer()).getData();

                        // o_w is the weight of the original; at strength 75 a filtered 800 and
                        // original 400 give 0.75*800 + 0.25*400 = 700.
                        double o_w = (100 - strength) / 100.0;
                        double n_w = 1 - o_w;

                        for (int i = 0; i < data.length; i++) {
                            int v = (int) ((n_w) * data[i] + (o_w) * orig_slice[i]);

                            // Values outside the lookup table map to its last entry; the mapped
                            // value is then scaled by 256 and clamped to 65535 to fill the 16-bit
                            // gray range.
                            short[] lut = m_ImageController.getLookupTable();
                            if ((v >= 0) && (v < lut.length))
                                v = lut[v];
                            else
                                v = lut[lut.length - 1];

                            v = v * 256;

                            if (v > 65535) {
                                v = 65535;
                            }

                            data[i] = (short) v;
                        }
                    }

                    sd.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                } else {
                    RxLogWriter.LOG.debug("NULLING");
                    // While dragging, dropping the filtered image makes paint rebuild the raw
                    // slice for each new position.
                    fslice = null;
                }

                slicer.repaint();
            }
        };

        // Changing the mode drops the filter and the timing, then runs the preview listener with a
        // synthetic non-adjusting event so the slice is filtered again at once.
        hq.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                hq_mode = hq.isSelected();

                m_SimFilter = null;
                filterTime = 0;
                filterTimec = 0;

                al.adjustmentValueChanged(new AdjustmentEvent(sc, 0, 0, sc.getValue(), false));
            }
        });
        UsageTrackingTools.register(hq, "HQ Mode", "SeqDlg");

        sharpen.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Read by filterSlice to decide whether each filtered slice gets the 2D sharpen.
                sharpen_mode = sharpen.isSelected();

                m_SimFilter = null;
                filterTime = 0;
                filterTimec = 0;

                al.adjustmentValueChanged(new AdjustmentEvent(sc, 0, 0, sc.getValue(), false));
            }
        });
        UsageTrackingTools.register(sharpen, "Sharpen", "SeqDlg");

        // Registered after the checkbox listeners, which call al directly instead of going through
        // the scroll bar.
        sc.addAdjustmentListener(al);

        slicer.setLayout(new BoxLayout(slicer, BoxLayout.X_AXIS));

        // Draws the preview scaled to the panel with bilinear interpolation; when there is no
        // filtered image it rebuilds slice from the raw data of the current z slice.
        final JPanel sframe = new JPanel() {
            @Override
            public void paint(Graphics g) {
                super.paint(g);

                int fr = sc.getValue();

                // Positions outside the controller's slice array draw nothing beyond the default
                // panel painting.
                if ((fr < 0) || (fr >= m_ImageController.getData().length))
                    return;

                if (fslice != null) {
                    RxLogWriter.LOG.debug("NOT NULLING");
                    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(fslice, 0, 0, getWidth(), getHeight(), null);
                } else {
                    RxLogWriter.LOG.debug("WAS NULLING");
                    // A new raw image is built on each such paint and kept in slice for the
                    // zero-strength case.
                    slice = new BufferedImage(xs, ys, BufferedImage.TYPE_USHORT_GRAY);
                    short[] data = ((DataBufferUShort) slice.getRaster().getDataBuffer()).getData();

                    short[] lut = m_ImageController.getLookupTable();

                    if ((fr < 0) || (fr >= m_ImageController.getData().length)) {
                        RxLogWriter.LOG.debug("VoxelCubeUI:SegDialog:fr:" + fr + ":data:"
                                + m_ImageController.getData().length);
                    } else {
                        for (int i = 0; i < m_ImageController.getData()[fr].length; i++) {
                            int ov = m_ImageController.getData()[fr][i];
                            // Only values above the table are clamped; the & 0xFFFF reads the
                            // table entry as unsigned before the scale by 256 and the clamp.
                            if (ov >= lut.length)
                                ov = lut.length - 1;
                            int v = (lut[ov]) & 0xFFFF;
                            v = v * 256;
                            if (v > 65535) {
                                v = 65535;
                            }

                            data[i] = (short) v;
                        }

                    }
                    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(slice, 0, 0, getWidth(), getHeight(), null);
                }
            }
        };
        int mult = 1;
        if (xs < 300)
            mult = 2;

        // Fixed 501x501 view; the image is stretched to it whatever the volume size.
        java.awt.Dimension d = new java.awt.Dimension(501, 501);
        sframe.setSize(d);
        sframe.setMinimumSize(d);
        sframe.setPreferredSize(d);
        sframe.setMaximumSize(d);

        java.awt.Dimension d2 = new java.awt.Dimension(15, 501);
        sc.setPreferredSize(d2);

        slicer.add(sframe);
        slicer.add(sc);

        add(slicer);

        JPanel controls = new JPanel();
        controls.setLayout(new BoxLayout(controls, BoxLayout.X_AXIS));
        JLabel tl = new JLabel("Strength: ");
        // Range 1 to 100 starting at 100, so the listener never sees a strength of zero from the
        // slider.
        final JSlider str = new JSlider(JSlider.HORIZONTAL, 1, 100, 100);
        final JLabel strl = new JLabel("100%");
        str.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent ce) {
                strength = str.getValue();

                // Any strength change invalidates the filter and the timing used for the estimate.
                m_SimFilter = null;
                filterTime = 0;
                filterTimec = 0;

                strl.setText("" + strength + "%");

                JSlider slider = (JSlider) ce.getSource();
                // Filters only when the slider is released, by sending every scroll bar listener a
                // TRACK event that is not adjusting, so al filters the current slice.
                if (!slider.getValueIsAdjusting()) {
                    int fr = sc.getValue();

                    AdjustmentListener[] adjustmentListeners = sc.getAdjustmentListeners();
                    for (AdjustmentListener al : adjustmentListeners) {
                        al.adjustmentValueChanged(new AdjustmentEvent(sc, 1, AdjustmentEvent.TRACK, fr, false));
                    }
                }
            }
        });
        controls.add(tl);
        controls.add(str);
        controls.add(Box.createHorizontalStrut(4));
        controls.add(strl);
        controls.add(sharpen);

        add(controls);

        JPanel e = new JPanel();
        e.setLayout(new BoxLayout(e, BoxLayout.X_AXIS));
        estimatedTime = new JLabel("Estimated Time to Filter on this Computer:");
        e.add(estimatedTime);
        e.add(Box.createHorizontalGlue());

        add(Box.createVerticalStrut(8));
        add(e);
        add(Box.createVerticalStrut(8));

        final JRadioButton nostore = new JRadioButton("Filter Current Volume without Storing Result to Database");
        nostore.setAlignmentX(0);
        // m_Store is selected last, so creating a new volume is the default despite the earlier
        // selection of nostore.
        m_Store = new JRadioButton("Create a New Filtered Volume");
        nostore.setSelected(true);
        m_Store.setAlignmentX(0);
        ButtonGroup bg = new ButtonGroup();
        bg.add(nostore);
        bg.add(m_Store);
        m_Store.setSelected(true);
        JPanel e2 = new JPanel();
        e2.setLayout(new BoxLayout(e2, BoxLayout.X_AXIS));
        JPanel e3 = new JPanel();
        e3.setLayout(new BoxLayout(e3, BoxLayout.X_AXIS));
        e2.add(nostore);
        e2.add(Box.createHorizontalGlue());
        e3.add(m_Store);
        e3.add(Box.createHorizontalGlue());

        add(e2);
        add(e3);

        addOkCancelPanel();

        // The OK button started by addOkCancelPanel runs onOK under the label Filter.
        m_ButtonOK.setText("Filter");

        pack();
        setLocationRelativeTo(null);

        // Setting 99 then 100 makes sure the slider value really changes, since a slider fires no
        // event for an unchanged value; the preview is filtered as soon as the dialog appears.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                str.setValue(99);
                str.setValue(100);
            }
        });
        UsageTrackingTools.register(m_ButtonOK, "Filter", "SeqDlg");
    }

    /**
     * Extracts one slice along the given axis into a 16-bit gray image, saves an unfiltered copy
     * in orig_slice and returns the image filtered in place. An all-zero slice comes back
     * unfiltered, and on any exception the error is shown and null is returned. It adds the time
     * spent in SimilarAveFilter to filterTime and filterTimec, and sharpens in 2D when
     * sharpen_mode is set.
     */
    private BufferedImage filterSlice(int fr, int axis, boolean use_threading, SimFilter simFilter) {
        BufferedImage rslice = null;

        try {
            final int xs = m_ImageController.getSizeX();
            final int ys = m_ImageController.getSizeY();
            final int zs = m_ImageController.getSizeZ();
            if (m_NeatImageMode) {
                // Runs the slice through an external program: writes it as a TIFF in the temp
                // directory, passes the input, output, a profile chosen by axis and a preset on
                // the command line, and reads back the output file.
                int pixelsize = (int) (m_ImageController.getPixelSizeMM() * 1000);

                String iname = FileTools.getTempDir() + "slice" + fr + ".tif";
                String oname = FileTools.getTempDir() + "slice" + fr + "_out.tif";
                String pname = "C:\\Program Files\\Neat Image\\PRESETS\\150_percent_sharpen.nfp";

                String fname;

                if (axis == 0)
                    fname = "C:\\Program Files\\Neat Image\\PROFILES\\promax_max_" + "z_100.dnp";
                else
                    fname = "C:\\Program Files\\Neat Image\\PROFILES\\promax_max_" + "x_100.dnp";
                String nname = "C:\\Program Files\\Neat Image\\NeatImage.exe";

                // The buffer is ys wide and zs high; axis 0 fills it from the front of the buffer
                // with the z slice's values in order.
                BufferedImage tslice = new BufferedImage(ys, zs, BufferedImage.TYPE_USHORT_GRAY);

                short[] data = ((DataBufferUShort) tslice.getRaster().getDataBuffer()).getData();

                boolean allnull = true;

                if (axis == 0) {
                    for (int i = 0; i < m_ImageController.getData()[fr].length; i++) {
                        data[i] = m_ImageController.getData()[fr][i];
                        if (data[i] != 0)
                            allnull = false;
                    }
                } else {
                    for (int y = 0; y < zs; y++) {
                        for (int x = 0; x < ys; x++) {
                            data[y * ys + x] = m_ImageController.getData()[y][fr * xs + x];
                            if (data[y * ys + x] != 0)
                                allnull = false;
                        }
                    }
                }

                // Empty slices skip the external program and come back unfiltered.
                if (allnull) {
                    return tslice;
                }

                File slicef = new File(iname);
                try {
                    ImageIO.write(tslice, "tiff", slicef);
                } catch (IOException ex) {
                    RxLogWriter.LOG.error(ex);
                }

                // Every path is wrapped in double quotes so paths containing spaces stay one
                // argument each.
                String execs = "\"" + nname + "\" " + "\"" + iname + "\" " + "\"" + oname + "\" " + "\"" + fname
                        + "\" " + "\"" + pname + "\" " + "/sl";

                Process NIProcess = Runtime.getRuntime().exec(execs);

                RxLogWriter.LOG.debug("VoxelCubeUI:filter:starting filter process");
                RxLogWriter.LOG.debug(execs);
                // Blocks until the program exits; only the bytes already buffered on stdout and
                // stderr are then copied to System.out.
                NIProcess.waitFor();

                int blen = NIProcess.getInputStream().available();
                if (blen > 0) {
                    byte[] buf = new byte[blen];
                    NIProcess.getInputStream().read(buf);
                    System.out.write(buf);
                }
                blen = NIProcess.getErrorStream().available();

                if (blen > 0) {
                    byte[] buf = new byte[blen];
                    NIProcess.getErrorStream().read(buf);
                    System.out.write(buf);
                }

                File input = new File(oname);

                boolean exists = false;
                long size = 0;

                // wait up to about 10 seconds for the output file to appear
                int c = 0;
                // Polls every 100 ms for at most 100 rounds until the output exists with a length
                // above zero; ImageIO.read runs even if it never appears.
                do {
                    exists = input.exists();
                    if (exists)
                        size = input.length();

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                } while (((++c) < 100) && ((!exists) || (size < 1)));

                rslice = ImageIO.read(input);

                new File(iname);

                return rslice;
            } else {
                // The SimFilter path stores the slice row by row; the width passed to the filter
                // below is xs.
                BufferedImage tslice = new BufferedImage(ys, zs, BufferedImage.TYPE_USHORT_GRAY);

                short[] data = ((DataBufferUShort) tslice.getRaster().getDataBuffer()).getData();

                boolean allnull = true;

                if (axis == 0) {
                    for (int i = 0; i < m_ImageController.getData()[fr].length; i++) {
                        data[i] = m_ImageController.getData()[fr][i];
                        if (data[i] != 0)
                            allnull = false;
                    }
                } else if (axis == 1) {
                    // Axis 1 builds an image whose row y comes from z slice y, reading ys values
                    // that start at offset fr*xs.
                    for (int y = 0; y < zs; y++) {
                        for (int x = 0; x < ys; x++) {
                            data[y * ys + x] = m_ImageController.getData()[y][fr * xs + x];
                            if (data[y * ys + x] != 0)
                                allnull = false;
                        }
                    }
                } else {
                    // Axis 2 builds an image whose row y comes from z slice y, reading at index
                    // x*xs + fr for each x.
                    for (int y = 0; y < zs; y++) {
                        for (int x = 0; x < xs; x++) {
                            data[y * xs + x] = m_ImageController.getData()[y][x * xs + fr];
                            if (data[y * xs + x] != 0)
                                allnull = false;
                        }
                    }
                }

                // Copied before filtering so the preview blend can mix the filtered values with
                // the original ones.
                orig_slice = new short[data.length];
                System.arraycopy(data, 0, orig_slice, 0, data.length);

                // orig_slice is already set, so the preview blend still works for an empty slice.
                if (allnull) {
                    return tslice;
                }

                short[] ddata = new short[data.length];

                // Similarity filter
                long t1 = System.nanoTime();

                // Filters from data into ddata; only the averaging size varies, with 6 in high
                // quality and 3 otherwise.
                simFilter.SimilarAveFilter(data, ddata, xs, ys, 0, // offset
                        5, // default similarity
                        0, // default flat min
                        hq_mode ? 6 : 3, // default ave m
                        use_threading);

                // Each call adds one timed slice to the totals that the estimate divides by.
                filterTime += (System.nanoTime() - t1);
                filterTimec += 1;
                // Sharpen pushes each pixel away from the mean of its neighbors; with yy != y and
                // a Manhattan distance of at most 1, only the pixels directly above and below
                // count.
                if (sharpen_mode) {
                    for (int y = 0; y < ys; y++) {
                        for (int x = 0; x < xs; x++) {
                            int areasum = 0;
                            int areac = 0;
                            for (int yy = y - 1; yy <= (y + 1); yy++) {
                                for (int xx = x - 1; xx <= (x + 1); xx++) {
                                    if (((yy >= 0) && (yy < ys)) && (yy != y) && ((xx >= 0) && (xx < xs)) && (xs != x)) {
                                        int diff1 = xx - x;
                                        if (diff1 < 0)
                                            diff1 = -diff1;
                                        int diff2 = yy - y;
                                        if (diff2 < 0)
                                            diff2 = -diff2;
                                        if ((diff1) + diff2 <= 1) {
                                            areasum += ddata[(yy * xs) + xx];
                                            areac += 1;
                                        }
                                    }
                                }
                            }
                            if (areac > 0) {
                                areasum = areasum / areac;

                                int ov = (ddata[((y * xs)) + x]);
                                // Unsharp step nv = 2*ov - mean, clamped to 0..20000; for example
                                // ov 1000 with 900 above and 700 below gives a mean of 800 and nv
                                // 1200.
                                int nv = ov + (ov - areasum);
                                if (nv < 0)
                                    nv = 0;
                                if (nv > 20000)
                                    nv = 20000;
                                data[((y * xs)) + x] = (short) (nv);
                            } else {
                                // With no neighbor in range, which happens only when there is a
                                // single row, the filtered value is kept.
                                data[((y * xs)) + x] = ddata[((y * xs)) + x];
                            }
                        }
                    }
                } else {
                    // Without sharpening the filtered values replace the extracted ones in the
                    // returned image.
                    System.arraycopy(ddata, 0, data, 0, ddata.length);
                }

                return tslice;
            }

        } catch (Exception e) {
            // rslice is still null when this is reached, so callers receive null and skip the
            // slice.
            RxLogWriter.LOG.catching(e);
            JOptionPane.showMessageDialog(this, e.getMessage(), "Romexis Noise Removal Component Not Found",
                    JOptionPane.ERROR_MESSAGE);
            return rslice;
        }

    }

    @Override
    protected int getHelpCode() {
        // Returns 0 as the help code for this dialog.
        return 0;
    }

    @Override
    public void onOK() {

        final Thread progressthread = new Thread("Filter3DThread " + RxTimeTools.getDateTimeString()) {
            @Override
            public void run() {
                // Flag on VoxelCubeUI that is true while the volume is being filtered; it is
                // cleared again both on cancel and when filtering finishes.
                m_VoxelCubeUI.m_FilteringVolume = true;

                final ProgressMonitor pm = new ProgressMonitor(SegDialog.this, "Filtering", "0%", 0, 100);
                pm.setMillisToDecideToPopup(0);
                pm.setMillisToPopup(0);
                pm.setProgress(1);

                // At least two worker threads, more when the machine reports more processors.
                int CPUcount = 2;
                if (Runtime.getRuntime().availableProcessors() > CPUcount)
                    CPUcount = Runtime.getRuntime().availableProcessors();
                final BufferedImage[] slices = new BufferedImage[CPUcount];
                final Thread[] threads = new Thread[CPUcount];

                final int allframes = (m_ImageController.getSizeX() + m_ImageController.getSizeY()
                        + m_ImageController.getSizeZ());
                int curframes = 0;
                long starttime = System.nanoTime();

                // The 2D per-slice sharpen is turned off for the workers; if it was on, the whole
                // volume gets the 3D sharpen after filtering instead.
                final boolean orig_sharpen = sharpen_mode;
                final SimFilter[] filters;

                sharpen_mode = false;
                m_SimFilter = null;

                final int zs = m_ImageController.getSizeZ();
                final int ys = m_ImageController.getSizeY();
                final int xs = m_ImageController.getSizeX();

                // One SimFilter per worker index, reused across batches, so each filter is used by
                // one thread at a time.
                filters = new SimFilter[CPUcount];

                // At strength 5 or less no filtering pass runs and newdata stays zero.
                if (strength > 5) {
                    // The field axis is set here and read by the worker threads inside
                    // filterSlice, so it must not change while a batch runs.
                    for (axis = 0; axis <= 2; axis++) {
                        for (int f = 0; f < zs; f += (CPUcount)) {
                            // Cancelling zeroes the accumulated data and returns before the
                            // controller data is touched.
                            if (pm.isCanceled()) {
                                for (int i = 0; i < newdata.length; i++) {
                                    Arrays.fill(newdata[i], (short) 0);
                                }
                                m_VoxelCubeUI.m_FilteringVolume = false;
                                return;
                            }

                            curframes += CPUcount;
                            // allframes is xs+ys+zs; for example at 1100 frames and curframes 550,
                            // progress is 551*100/1100 = 50, never below 1.
                            int progress = ((curframes + 1) * 100) / allframes;
                            if (progress < 1)
                                progress = 1;

                            String note = progress + "%";

                            long passedtime = (System.nanoTime() - starttime);
                            double frametime = ((passedtime / 1000000000.0) / (curframes + 1));
                            // Remaining time is the mean seconds per frame times the frames left;
                            // 55 s for 551 frames with 550 left gives about 54 s, shown as 0:54
                            // once more than 200 frames are done.
                            int secs = (int) (((allframes - curframes)) * frametime);
                            if (secs < 0) {
                                secs = 0;
                            }

                            int mins = (secs) / 60;
                            secs -= mins * 60;

                            if (curframes > 200)
                                note += " ~ " + mins + ":" + String.format("%02d", secs) + " remaining";
                            RxLogWriter.LOG.debug(note + ":" + progress + ":" + frametime + ":" + passedtime);

                            pm.setProgress(progress);
                            pm.setNote(note);

                            final int base = f;

                            for (int j = 0; j < CPUcount; j++) {
                                final int fj = j;

                                slices[j] = null;

                                if (filters[j] == null)
                                    filters[j] = new SimFilter();

                                // Slots past the last slice get no thread, so the last batch can
                                // be partly empty.
                                if ((base + fj) < (m_ImageController.getSizeZ())) {
                                    threads[j] = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            slices[fj] = filterSlice(base + fj, axis, false, filters[fj]);
                                        }
                                    });
                                } else {
                                    threads[j] = null;
                                }
                            }

                            // All workers start before any is joined, so the batch runs in
                            // parallel; an interrupted join is ignored and the batch goes on.
                            for (int j = 0; j < CPUcount; j++) {
                                if (threads[j] != null) {
                                    threads[j].start();
                                }
                            }
                            for (int j = 0; j < CPUcount; j++) {
                                try {
                                    if (threads[j] != null) {
                                        threads[j].join();
                                    }
                                } catch (InterruptedException e) {
                                }
                            }

                            // Null slices, from a failed filterSlice, add nothing to newdata.
                            for (int j = 0; j < CPUcount; j++) {
                                if (slices[j] != null) {
                                    short[] data = ((DataBufferUShort) slices[j].getRaster().getDataBuffer()).getData();

                                    if (axis == 0) {
                                        for (int y = 0; y < data.length; y++) {
                                            // Each axis adds one third of its result, so after
                                            // three passes newdata is about their mean; 1000, 1001
                                            // and 1002 add up to 333+333+334 = 1000.
                                            newdata[f + j][y] += (data[y]) / 3;
                                        }
                                    } else if (axis == 1) {
                                        for (int y = 0; y < zs; y++) {
                                            for (int x = 0; x < ys; x++) {
                                                // Same layout as filterSlice's axis 1 read, so each
                                                // value goes back to the voxel it came from.
                                                newdata[y][((f + j)) * xs + x] += (data[y * ys + x]) / 3;
                                            }
                                        }
                                    } else {
                                        for (int y = 0; y < zs; y++) {
                                            for (int x = 0; x < xs; x++) {
                                                newdata[y][x * xs + (f + j)] += (data[y * xs + x]) / 3;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    long passedtime = (System.nanoTime() - starttime);
                    RxLogWriter.LOG.debug("Total Filter Time:" + (float) (passedtime / 1000000.0) + "ms");
                }

                // With sharpening, the filtered volume is first written into the controller data
                // so the 3D sharpen reads it there and writes into newdata, keeping reads and
                // writes in separate buffers.
                if (orig_sharpen) {
                    RxLogWriter.LOG.debug("Sharpening result volume");

                    if (strength > 5) {
                        // At full strength newdata is copied; otherwise each voxel is o_w*original
                        // + n_w*filtered, for example strength 60 gives 0.4*original +
                        // 0.6*filtered.
                        if (strength == 100) {
                            for (int i = 0; i < m_ImageController.getData().length; i++) {
                                System.arraycopy(newdata[i], 0, m_ImageController.getData()[i], 0, newdata[i].length);
                            }
                        } else {

                            double o_w = (100 - strength) / 100.0;
                            double n_w = 1 - o_w;

                            for (int i = 0; i < m_ImageController.getData().length; i++) {
                                for (int j = 0; j < m_ImageController.getData()[i].length; j++) {
                                    m_ImageController.getData()[i][j] = (short) (int) (o_w * m_ImageController
                                            .getData()[i][j] + n_w * newdata[i][j]);
                                }
                            }
                        }
                    } else {
                        RxLogWriter.LOG.debug("Using original volume data");
                    }

                    // The neighborhood is the full 3x3x3 cube around the voxel, the voxel itself
                    // included, cut at the volume edges.
                    for (int z = 0; z < zs; z++) {
                        for (int y = 0; y < ys; y++) {
                            for (int x = 0; x < xs; x++) {
                                int areasum = 0;
                                int areac = 0;
                                for (int zz = z - 1; zz <= (z + 1); zz++)
                                    for (int yy = y - 1; yy <= (y + 1); yy++)
                                        for (int xx = x - 1; xx <= (x + 1); xx++) {
                                            if (((zz >= 0) && (zz < zs)) && ((yy >= 0) && (yy < ys))
                                                    && ((xx >= 0) && (xx < xs))) {
                                                areasum += m_ImageController.getData()[zz][((yy * xs)) + xx];
                                                areac += 1;
                                            }
                                        }
                                if (areac > 0) {
                                    int ov = (m_ImageController.getData()[z][((y * xs)) + x]);
                                    // A softened unfiltered step: with ov 1000 and mean 900, 2*ov
                                    // - mean is 1100 and (2*1100 + 1000)/3 gives 1066, clamped to
                                    // 0..20000.
                                    int nv = (2 * (ov + (ov - (areasum / areac))) + ov) / 3;
                                    if (nv < 0)
                                        nv = 0;
                                    if (nv > 20000)
                                        nv = 20000;
                                    newdata[z][((y * xs)) + x] = (short) (nv);
                                } else {
                                    newdata[z][((y * xs)) + x] = m_ImageController.getData()[z][((y * xs)) + x];
                                }
                            }
                        }
                    }
                    RxLogWriter.LOG.debug("Sharpen done");
                    // The sharpened newdata replaces the volume completely; strength was already
                    // applied in the blend above.
                    for (int i = 0; i < m_ImageController.getData().length; i++) {
                        System.arraycopy(newdata[i], 0, m_ImageController.getData()[i], 0, newdata[i].length);
                    }
                } else {
                    if (strength == 100) {
                        for (int i = 0; i < m_ImageController.getData().length; i++) {
                            System.arraycopy(newdata[i], 0, m_ImageController.getData()[i], 0, newdata[i].length);
                        }
                    } else {
                        // Blend of original and filtered data in place, with the same weights as
                        // the preview.
                        double o_w = (100 - strength) / 100.0;
                        double n_w = 1 - o_w;

                        for (int i = 0; i < m_ImageController.getData().length; i++) {
                            for (int j = 0; j < m_ImageController.getData()[i].length; j++) {
                                m_ImageController.getData()[i][j] = (short) (int) (o_w * m_ImageController.getData()[i][j]
                                        + n_w * (newdata[i][j]));
                            }
                        }
                    }
                }
                // Frees the accumulation buffer; the dialog is disposed just below.
                newdata = null;
                pm.close();
                SegDialog.this.setVisible(false);
                m_VoxelCubeUI.m_FilteringVolume = false;
                SegDialog.this.dispose();

                // toggle the thickness to force a refresh of the views
                int t = m_ImageController.getThickness();
                // A change of one in either direction, then back: 1 goes to 2 and back, 5 goes to
                // 4 and back.
                int nt = t;
                if (t < 2)
                    nt = t + 1;
                else
                    nt = t - 1;

                m_ImageController.setThicknessInVoxels(nt);
                m_ImageController.setThicknessInVoxels(t);

                m_VoxelCubeUI.m_RendererPanel.updateSwitches();

                // Creating a new volume stores pending changes to the current image first, then
                // inserts the filtered image with ID 0 and the reconstruction attribute set to 1.
                if (m_Store.isSelected()) {
                    if (m_ImageController.getCImage().isDirty()) {
                        RxLogWriter.LOG.debug("VoxelCubeUI:onFilter:updating image");
                        m_ImageController.updateImage(m_Img3DModule, m_ImageController.getCImage());
                    }

                    m_ImageController.getCImage().getImageInfo().setImageID(0);

                    CImage res = null;
                    try {
                        m_ImageController.getCImage().replaceAttribute(CImage.AT_AINO_RECO, 1);
                        // If insertion throws, the error is shown and the current image is kept.
                        res = m_Img3DModule.insertImage(m_ImageController.getCImage());
                        res.setRawImage(m_ImageController.getCImage().getRawImage());
                    } catch (Exception ex) {
                        RxLogWriter.LOG.error(ex);
                        JOptionPane.showMessageDialog(m_DialogOwner, ex.getMessage(),
                                "Storing Filtered Volume Failed", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // Only after a successful insert are the controller and module cleared and
                    // pointed at the new image.
                    m_ImageController.setCImage(null, 0);
                    m_Img3DModule.setCImage(null, false);
                    m_Img3DModule.setCImage(res, true);

                }

            }
        };
        // The worker is started from the event queue, after this method has disposed the dialog.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressthread.start();
            }
        });

        dispose();
    }

    /**
     * Enables or disables a component and, for containers, all nested components depth first, each
     * child before its parent.
     */
    private void enableComps(Component c, boolean enable) {
        if (c instanceof Container) {
            int comps = ((Container) c).getComponentCount();
            for (int i = 0; i < comps; i++) {
                enableComps(((Container) c).getComponent(i), enable);
            }
        }
        c.setEnabled(enable);
    }

}
