package renvitec.ui;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageList;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import renvitec.module.PrintModule;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;

@SuppressWarnings("serial")
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {
    LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<ImgPrintEditorPage>();

    protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();

    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();

    private int m_PageNumber; // shown page in editor

    LayoutObject m_Selected;

    JComboBox m_ScaleCombo;

    JPanel m_PagesPanel;

    public ImageList m_PageThumbnails;

    JScrollPane m_PageScroll;

    protected EditorPane editorPane;

    protected EditorPane editorPane3;

    AbstractAction posact;

    AbstractAction m_BorderAction;

	private RxTextField m_XField, m_YField, m_WField, m_HField;

    private RxTextField m_BorderWField, m_BorderHField, m_BorderRField;

    JScrollPane m_EditorScroll;

    Thread updateWaiter;

    LinkedList<LayoutObject> lastlist;

    volatile boolean waitingToUpdateFlag = false;

    JPanel m_ToolsPanel;

    JPanel m_ToolBarPanel;

    PrintModule m_PrintModule;

    BufferedImage m_DICOMPrintBufferedImage;

    CDecodedImage m_DICOMPrintCDImage;

    public JComponent getPagesPanel() {
        return m_PageScroll;
    }

    public void setPrintModule(PrintModule rc) {
        m_PrintModule = rc;
    }

    public JComponent getEditorPanel() {
        return m_EditorScroll;
    }

    public JPanel getToolsPanel() {
        return m_ToolsPanel;
    }

    public JPanel getToolBarPanel() {
        return m_ToolBarPanel;
    }

    private void onNextPage() {
        int pageno = m_PageNumber;
        // At the last page the number stays the same, but changePage still runs and reselects the
        // current page.
        if (pageno < m_Pages.size() - 1) {
            pageno++;
        }
        changePage(pageno);
    }

    private void onPrevPage() {
        int pageno = m_PageNumber;
        // At the first page the number stays at 0, but changePage still runs.
        if (pageno > 0) {
            pageno--;
        }
        changePage(pageno);
    }

    private void changePage(int pageno) {
        // A pending update is cancelled and the thumbnail refreshed while m_PageNumber still
        // points at the page being left. The catch also absorbs a null updateWaiter, which occurs
        // when only a layout change was detected.
        if (waitingToUpdateFlag || checkForLayoutChanges()) {
            try {
                updateWaiter.interrupt();
            } catch (Exception ex) {
            }
            waitingToUpdateFlag = false;
            updateWaiter = null;
            updateCurrentThumbnail();
        }
        m_PageNumber = pageno;
        m_Layout = m_Layouts.get(m_PageNumber);
        // The snapshot holds clones, so later in-place edits to this page's objects do not also
        // change it.
        lastlist = new LinkedList<LayoutObject>();
        for (LayoutObject lo : m_Layout) {
            lastlist.add((LayoutObject) lo.clone());
        }

        m_Selected = null;
        editorPane.setSelected();
        editorPane.repaint();

        // The title shows the page number as one-based.
        RomexisToolBar.setSubToolBarTitle(RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S6, ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + "/" + m_Pages.size());
        m_PageThumbnails.clearSelection();
        ((CDecodedImage) m_PageThumbnails.getCDImages().get(m_PageNumber)).setSelected(true);
        m_PagesPanel.invalidate();
        m_PagesPanel.revalidate();
        m_PagesPanel.validate();
        m_PagesPanel.repaint();
        m_PageThumbnails.repaint();
        scrollCurrentPageToView();
    }

    private void scrollCurrentPageToView() {
        /* scroll the page list so that the current page thumbnail is visible */
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Rectangle pageBounds = m_PageThumbnails.getCellBounds(m_PageNumber, m_PageNumber);
                if (m_PageScroll.getVerticalScrollBar() != null) {
                    Rectangle vr = m_PageScroll.getViewport().getViewRect();
                    if (!vr.contains(pageBounds)) {
                        m_PageScroll.getVerticalScrollBar().setValue(pageBounds.y);
                    }
                }
            }
        });
    }

    private void removeActionListeners() {
        m_ScaleCombo.removeActionListener(posact);
        m_XField.removeActionListener(posact);
        m_YField.removeActionListener(posact);
        m_WField.removeActionListener(posact);
        m_HField.removeActionListener(posact);
        m_BorderRField.removeActionListener(m_BorderAction);
        m_BorderWField.removeActionListener(m_BorderAction);
        m_BorderHField.removeActionListener(m_BorderAction);
    }

    private void addActionListeners() {
        m_ScaleCombo.addActionListener(posact);
        m_XField.addActionListener(posact);
        m_YField.addActionListener(posact);
        m_WField.addActionListener(posact);
        m_HField.addActionListener(posact);
        m_BorderRField.addActionListener(m_BorderAction);
        m_BorderWField.addActionListener(m_BorderAction);
        m_BorderHField.addActionListener(m_BorderAction);
    }

    private void addActions() {
        posact = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_Selected != null) {
                    Double scale = null;
                    Double x = null;
                    Double y = null;
                    Double w = null;
                    Double h = null;
                    DecimalFormat df = new DecimalFormat("0.00");
                    try {
                        scale = Double.parseDouble(m_ScaleCombo.getSelectedItem().toString());
                    } catch (NumberFormatException ex) {
                        try {
                            // This fallback reads values in the default locale's format. The combo
                            // is filled with df.format output, which may use a comma as the
                            // decimal separator, and Double.parseDouble rejects that.
                            scale = df.parse(m_ScaleCombo.getSelectedItem().toString()).doubleValue();
                        } catch (Exception ex2) {
                            /* not a number. keep the old one */
                        }
                    }
                    x = m_XField.getDoubleValue();
                    y = m_YField.getDoubleValue();
                    w = m_WField.getDoubleValue();
                    h = m_HField.getDoubleValue();
                    // Width and height edits are looked at only when scale, X or Y parse. Width is
                    // checked first. The first changed dimension wins and returns, so position and
                    // scale edits made at the same moment are dropped.
                    if (scale != null || x != null || y != null) {
                        if (w != null) {
                            double curw = m_Selected.m_Width;
                            // round shown width to two decimal digits
                            String rw = df.format(curw);
                            Double rcurw = null;
                            try {
                                rcurw = df.parse(rw).doubleValue();
                            } catch (ParseException e) {
                            }
                            // The stored width is compared as the field shows it, rounded to two
                            // decimals, so an untouched field does not count as an edit. For
                            // example, 12.3456 shows as "12.35", parses back to 12.35 and matches
                            // the field.
                            if (rcurw != null && w.doubleValue() != rcurw.doubleValue()) {
                                // width field changed. adjust all others
                                double scale2;
                                // Without a crop rectangle the scale is pinned to 1 and only the
                                // edited dimension changes, so the aspect ratio is not kept.
                                if (m_Selected.m_CropRec == null) {
                                    // there is no relation to source image dimensions/resolution, just stretch the image and the frame
                                    m_Selected.m_Scale = 1;
                                    m_Selected.m_Width = w.doubleValue();
                                } else {
                                    // calculate new scale
                                    scale2 = w.doubleValue() / (m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm);
                                    if (scale2 < 0.1) {
                                        scale2 = 0.1; // do not scale too small
                                    }
                                    if (scale2 > 50) {
                                        scale2 = 50; // do not scale too large
                                    }

                                    m_Selected.m_Scale = scale2;
                                    // Width and height are both rebuilt from the clamped scale, so
                                    // the aspect ratio holds. A typed value outside the clamp is
                                    // replaced. For example, a computed scale of 0.05 becomes 0.1,
                                    // and the field then shows 0.1 × 100 = 10.00.
                                    m_Selected.m_Width = scale2 * m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm;
                                    m_Selected.m_Height = scale2 * m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm;
                                }

                                // Listeners are detached while the fields are rewritten, because
                                // setSelectedItem on the scale combo fires an ActionEvent that
                                // would otherwise re-enter this action.
                                removeActionListeners();
                                m_WField.setText(df.format(m_Selected.m_Width));
                                m_HField.setText(df.format(m_Selected.m_Height));
                                m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
                                addActionListeners();
                                editorPane.repaint();
                                return;
                            }

                            double curh = m_Selected.m_Height;
                            // round shown height to two decimal digits
                            String rh = df.format(curh);
                            Double rcurh = null;
                            try {
                                rcurh = df.parse(rh).doubleValue();
                            } catch (ParseException e) {
                            }
                            if (rcurh != null && h != null && h.doubleValue() != rcurh.doubleValue()) {
                                // height field changed. adjust all others
                                double scale2;
                                if (m_Selected.m_CropRec == null) {
                                    // there is no relation to source image dimensions/resolution, just stretch the image and the frame
                                    m_Selected.m_Scale = 1;
                                    m_Selected.m_Height = h.doubleValue();
                                } else {
                                    // calculate new scale
                                    scale2 = h.doubleValue() / (m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm);
                                    if (scale2 < 0.1) {
                                        scale2 = 0.1; // do not scale too small
                                    }
                                    if (scale2 > 50) {
                                        scale2 = 50; // do not scale too large
                                    }

                                    m_Selected.m_Scale = scale2;
                                    m_Selected.m_Width = scale2 * m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm;
                                    m_Selected.m_Height = scale2 * m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm;
                                }
                                removeActionListeners();
                                m_WField.setDoubleValue(m_Selected.m_Width);
                                m_HField.setDoubleValue(m_Selected.m_Height);
                                m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
                                addActionListeners();
                                editorPane.repaint();
                                return;
                            }
                        }
                        if (scale != null) {
                            m_Selected.m_Scale = scale.doubleValue();
                        }
                        if (x != null) {
                            m_Selected.m_X = x.doubleValue();
                        }
                        if (y != null) {
                            m_Selected.m_Y = y.doubleValue();
                        }
                        // With a crop, the size always follows from the scale. Without one, any
                        // typed scale is discarded.
                        if (m_Selected.m_CropRec != null) {
                            m_Selected.m_Width = m_Selected.m_Scale * m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm;
                            m_Selected.m_Height = m_Selected.m_Scale * m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm;
                        } else {
                            m_Selected.m_Scale = 1;
                        }
                        // This runs after the size is recomputed, so it sees the final dimensions
                        // and the current page's layout.
                        m_Selected.checkPosition(m_Layout);
                        removeActionListeners();
                        m_XField.setDoubleValue(m_Selected.m_X);
                        m_YField.setDoubleValue(m_Selected.m_Y);
                        m_WField.setDoubleValue(m_Selected.m_Width);
                        m_HField.setDoubleValue(m_Selected.m_Height);
                        m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
                        addActionListeners();
                        editorPane.repaint();
                    }
                }
            }
        };

        m_BorderAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_Selected != null) {
                    Double r = m_BorderRField.getDoubleValue();
                    Double w = m_BorderWField.getDoubleValue();
                    Double h = m_BorderHField.getDoubleValue();
                    if (r != null || w != null || h != null) {
                        // Negative or unparsable values leave the stored border value unchanged.
                        // Rewriting the fields below puts the stored value back over rejected
                        // input.
                        if (r != null && r.doubleValue() >= 0) {
                            m_Selected.m_BorderRadius = r.doubleValue();
                        }
                        if (w != null && w.doubleValue() >= 0) {
                            m_Selected.m_BorderWidth = w.doubleValue();
                        }
                        if (h != null && h.doubleValue() >= 0) {
                            m_Selected.m_BorderHeight = h.doubleValue();
                        }
                        removeActionListeners();
                        m_BorderRField.setDoubleValue(m_Selected.m_BorderRadius);
                        m_BorderWField.setDoubleValue(m_Selected.m_BorderWidth);
                        m_BorderHField.setDoubleValue(m_Selected.m_BorderHeight);
                        addActionListeners();
                        editorPane.repaint();
                    }
                }
            }
        };
    }

    public static JPanel getLabelPanel(JLabel tools) {
		return RomexisToolBar.getLabelPanel(tools, null, false, 100, null, 0.5f);
    }

    @Override
    public CDecodedImage getPrintImage(int pageno) {
        RxLogWriter.LOG.debug("ImgPrintEditor:getPrintImage:getting image for page:" + (pageno + 1));
        Graphics g = m_DICOMPrintBufferedImage.createGraphics();

        m_Layout = m_Layouts.get(pageno);
        int oldpn = m_PageNumber;
        m_PageNumber = pageno;
        // m_Printing is set only for the duration of the paint.
        editorPane3.m_Printing = true;
        editorPane3.paintInner(g);
        editorPane3.m_Printing = false;
        g.dispose();
        m_PageNumber = oldpn;
        m_Layout = m_Layouts.get(m_PageNumber);
        m_DICOMPrintCDImage.setImage(m_DICOMPrintBufferedImage);
        return (m_DICOMPrintCDImage);
    }

    @Override
    public int getNumberOfPages() {
        // The page count comes from m_Layouts, which is the list this class indexes by page when
        // printing.
        return (m_Layouts.size());
    }

    public volatile boolean m_IsPrinting = false;

    JMenuItem m_AddEmptyPage, m_AddCopyPage;

    RxDialog m_BrowserDialog;
}
