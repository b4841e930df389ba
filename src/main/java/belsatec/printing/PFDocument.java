package belsatec.printing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

/**
 * A document of pages sent to a printer through the Java print service, with an optional page
 * setup dialog, print dialog and print preview.
 */
public class PFDocument {

	/** printPreview: the document was printed */
	public static final int PREVIEW_PRINTED = 0;
	/** printPreview: printing failed */
	public static final int PREVIEW_FAILED = 1;
	/** printPreview: the user closed the preview without printing */
	public static final int PREVIEW_CANCELLED = 2;

	/** resolution of the preview pictures, pixels per inch */
	private static final double PREVIEW_DPI = 60.0;

	/**
	 * Pages print in list order. getPages returns this live list, not a copy.
	 */
	private final ArrayList<PFPage> m_Pages = new ArrayList<PFPage>();
	private String m_DocumentName = "Document";
	private boolean m_ShowPageDialog = false;
	private boolean m_ShowPrintDialog = true;
	private PrinterException m_LastError = null;

	public PFDocument() {
	}

	/**
	 * The default page format of the default printer (the locale's paper when there is none).
	 */
	static PFPageFormat getDefaultPageFormat() {
		// Asks the print service each time; nothing is cached.
		return new PFPageFormat(PrinterJob.getPrinterJob().defaultPage());
	}

	/**
	 * A new page in the printer's default format; it still has to be added.
	 */
	public PFPage getPrinterPage() {
		return new PFPage(getDefaultPageFormat());
	}

	public void addPage(PFPage page) {
		m_Pages.add(page);
	}

	public ArrayList<PFPage> getPages() {
		return m_Pages;
	}

	public void setDocumentName(String name) {
		m_DocumentName = name;
	}

	/** true to let the user change the page setup before printing */
	public void showPageDialog(boolean show) {
		m_ShowPageDialog = show;
	}

	/** true to let the user choose the printer before printing */
	public void showPrintDialog(boolean show) {
		m_ShowPrintDialog = show;
	}

	/**
	 * The pages as a Java Book: each page with its own format.
	 */
	Book createBook() {
		Book book = new Book();
		for (final PFPage page : m_Pages) {
			final PFPageFormat format = page.getPageFormat();
			book.append(new Printable() {
				public int print(java.awt.Graphics g, PageFormat pf, int pageIndex) {
					Graphics2D g2 = (Graphics2D) g;
					// Moves the origin to the imageable area so pages draw relative to the
					// margins. renderPage does the same with the top and left margins.
					g2.translate(pf.getImageableX(), pf.getImageableY());
					page.print(g2);
					// Always PAGE_EXISTS: the Book supplies the page count, so each Printable is
					// only asked for its own page.
					return PAGE_EXISTS;
				}
			}, format.toPageFormat());
		}
		return book;
	}

	/**
	 * Prints the document, after the page setup and print dialogs where they are turned on.
	 *
	 * @return false when the user cancelled a dialog or the printer failed (the failure is
	 *         logged)
	 */
	public boolean print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(m_DocumentName);
		// The page dialog starts from the first page's format. Whatever is chosen then replaces
		// every page's own format.
		if (m_ShowPageDialog && !m_Pages.isEmpty()) {
			PageFormat pf = m_Pages.get(0).getPageFormat().toPageFormat();
			PageFormat chosen = job.pageDialog(pf);
			// PrinterJob.pageDialog returns the same object it was given when the user cancels.
			if (chosen == pf) {
				return false;
			}
			for (PFPage page : m_Pages) {
				// Each page gets its own PFPageFormat instance.
				PFPageFormat f = new PFPageFormat(chosen);
				page.setPageFormat(f);
			}
		}
		// The Book is built after the page dialog so that it carries the chosen formats.
		job.setPageable(createBook());
		// A cancelled print dialog returns false without setting m_LastError.
		if (m_ShowPrintDialog && !job.printDialog()) {
			return false;
		}
		try {
			job.print();
		} catch (PrinterException ex) {
			RxLogWriter.LOG.error(ex);
			// Only set here, never cleared; printPreview clears it before calling print() so it
			// can tell a failure from a cancel.
			m_LastError = ex;
			return false;
		}
		return true;
	}

	/**
	 * Renders one page as a picture of the given resolution, white paper included.
	 */
	public BufferedImage renderPage(int index, double dpi) {
		PFPage page = m_Pages.get(index);
		PFPageFormat format = page.getPageFormat();
		PFSize size = format.getPageSize();
		// 72 points per inch. A 612 pt wide page at 60 dpi becomes 612 * 60 / 72 = 510 px.
		double scale = dpi / 72.0;
		// At least 1 px, because BufferedImage rejects a zero size.
		int w = Math.max(1, (int) Math.round(size.getWidth().getPoints() * scale));
		int h = Math.max(1, (int) Math.round(size.getHeight().getPoints() * scale));
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.scale(scale, scale);
		// Scaling comes first, so the margins are given in points, and the page draws in the same
		// coordinates as on paper.
		g.translate(format.getLeftMargin().getPoints(), format.getTopMargin().getPoints());
		page.print(g);
		g.dispose();
		return image;
	}

	/**
	 * Shows the pages in a modal preview with Print and Cancel buttons.
	 *
	 * @param owner the frame the preview belongs to
	 * @return PREVIEW_PRINTED, PREVIEW_FAILED or PREVIEW_CANCELLED
	 */
	public int printPreview(Frame owner) {
		// An array so the button listeners can set it. It stays CANCELLED when the window is
		// closed from its title bar.
		final int[] result = { PREVIEW_CANCELLED };
		final JDialog dialog = new JDialog(owner, m_DocumentName, true);

		JPanel pages = new JPanel();
		pages.setLayout(new BoxLayout(pages, BoxLayout.Y_AXIS));
		pages.setBackground(Color.GRAY);
		for (int i = 0; i < m_Pages.size(); i++) {
			// All pages are rendered up front at PREVIEW_DPI before the dialog opens.
			JLabel label = new JLabel(new ImageIcon(renderPage(i, PREVIEW_DPI)));
			label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			pages.add(label);
		}

		JButton print = new JButton(RxText.L_PRINT);
		print.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_LastError = null;
				// print() may open its own dialogs on top of the preview.
				if (print()) {
					result[0] = PREVIEW_PRINTED;
				} else {
					result[0] = (m_LastError != null) ? PREVIEW_FAILED : PREVIEW_CANCELLED;
				}
				dialog.dispose();
			}
		});
		JButton cancel = new JButton(RxText.L_CANCEL);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				result[0] = PREVIEW_CANCELLED;
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(print);
		buttons.add(cancel);

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(new JScrollPane(pages), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		// Capped at 900 x 800 px; the scroll pane shows the rest.
		dialog.setSize(Math.min(dialog.getWidth(), 900), Math.min(dialog.getHeight(), 800));
		dialog.setLocationRelativeTo(owner);
		// The dialog is modal, so this call blocks until dispose(). result[0] is final once it
		// returns.
		dialog.setVisible(true);
		return result[0];
	}
}
