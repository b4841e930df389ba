package belsatec.printing;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import cyrerex.ImageFactory;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

/**
 * The standard header and footer of printouts: the clinic's logo on the left, the program logo
 * on the right and a line of text between them; the footer picture at the bottom. The pictures
 * are the server's system files logo.png, pm.png and footer.png (set in the page setup dialog),
 * read once and cached here until a field is set back to null.
 */
public class RomexisHeader {

	/** height the logos are scaled to on the page, in points (half an inch) */
	private static final double LOGO_HEIGHT = 36.0;

	/** the clinic's logo, or null when not read yet */
	public static Image m_ClientLogo = null;
	/** the program logo, or null when not read yet */
	public static Image m_RomexisLogo = null;
	/** the footer picture, or null when not read yet */
	public static Image m_Footer = null;

	private static IBaseProxy m_BaseProxy = null;

	private RomexisHeader() {
	}

	/**
	 * The server the pictures are read from; without one only the packaged program logo is
	 * found.
	 */
	public static void setBaseProxy(IBaseProxy baseProxy) {
		m_BaseProxy = baseProxy;
	}

	/**
	 * @return the clinic's logo (system file logo.png), or null when there is none
	 */
	public static Image getClientLogo() {
		// A null result is not cached, so each call asks the server again until a file exists.
		if (m_ClientLogo == null) {
			m_ClientLogo = readSysImage("logo.png");
		}
		return m_ClientLogo;
	}

	/**
	 * @return the program logo (system file pm.png, else the one packaged beside this class)
	 */
	public static Image getRomexisLogo() {
		if (m_RomexisLogo == null) {
			m_RomexisLogo = readSysImage("pm.png");
			if (m_RomexisLogo == null) {
				// Falls back to the image packaged beside this class when the server has no pm.png
				// or no proxy is set.
				m_RomexisLogo = ImageFactory.loadImage(RomexisHeader.class, "pm.png");
			}
		}
		return m_RomexisLogo;
	}

	/**
	 * @return the footer picture (system file footer.png), or null when there is none
	 */
	public static Image getFooter() {
		if (m_Footer == null) {
			m_Footer = readSysImage("footer.png");
		}
		return m_Footer;
	}

	private static Image readSysImage(String name) {
		// Without a server there is no picture, and nothing is logged.
		if (m_BaseProxy == null) {
			return null;
		}
		try {
			byte[] bytes = m_BaseProxy.getSysFile(name);
			// A missing or empty file means no picture.
			if (bytes == null || bytes.length == 0) {
				return null;
			}
			// ImageIO.read returns null when no reader knows the format, so an unreadable file
			// also means no picture.
			return ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (Exception ex) {
			RxLogWriter.LOG.debug("RomexisHeader:unable to read " + name + ":" + ex);
			return null;
		}
	}

	/**
	 * Puts the header on the page: the clinic's logo, the text and, if addRomexisLogo, the
	 * program logo.
	 */
	public static void setRomexisHeader(PFPage page, String text, boolean addRomexisLogo) {
		// The program logo is only read when it is asked for.
		Header header = new Header(getClientLogo(), text, addRomexisLogo ? getRomexisLogo() : null);
		// Uses the width inside the margins, the area the header is drawn in.
		PFSize area = page.getPageFormat().getPrintableAreaSize();
		PFInchUnit h = new PFInchUnit();
		// For example, a logo and one line of 10 point text give max(36, text height) = 36 points,
		// which is 0.5 inch.
		h.setPoints(header.getHeightPoints());
		header.setSize(new PFSize(area.getWidth(), h));
		page.setHeader(header);
	}

	/**
	 * Puts the footer picture at the bottom of the page, if there is one.
	 */
	public static void setRomexisFooter(PFPage page) {
		Image footer = getFooter();
		if (footer == null) {
			return;
		}
		// The footer reuses Header with only a centered picture; its height is fixed at
		// LOGO_HEIGHT below.
		Header f = new Header(null, null, null);
		f.m_Center = footer;
		PFSize area = page.getPageFormat().getPrintableAreaSize();
		PFInchUnit h = new PFInchUnit();
		h.setPoints(LOGO_HEIGHT);
		f.setSize(new PFSize(area.getWidth(), h));
		page.setFooter(f);
	}

	/**
	 * Header or footer line: a picture on the left, text or a picture in the middle, a picture
	 * on the right, each scaled to the logo height.
	 */
	static class Header extends PFPrintObject {
		Image m_Left;
		Image m_Right;
		Image m_Center;
		PFParagraph m_Text;

		Header(Image left, String text, Image right) {
			m_Left = left;
			m_Right = right;
			// Blank text gets no paragraph, so it adds no height.
			if (text != null && text.trim().length() > 0) {
				m_Text = new PFParagraph();
				m_Text.setText(text);
				m_Text.setHorizontalAlignment(PFParagraph.CENTER);
			}
		}

		double getHeightPoints() {
			// Any picture makes the line at least the logo height.
			double h = (m_Left != null || m_Right != null || m_Center != null) ? LOGO_HEIGHT : 0;
			if (m_Text != null) {
				h = Math.max(h, m_Text.getTextHeight().getPoints());
			}
			return h;
		}

		private static double drawScaled(Graphics2D g, Image img, double x, double right) {
			int iw = img.getWidth(null);
			int ih = img.getHeight(null);
			if (iw <= 0 || ih <= 0) {
				return 0;
			}
			// Keeps the aspect ratio: a 200x100 image becomes 72 points wide at 36 high.
			double w = iw * LOGO_HEIGHT / ih;
			// right >= 0 puts the image's right edge there; a negative value puts its left edge at
			// x.
			double dx = (right >= 0) ? right - w : x;
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.translate(dx, 0);
			// One factor for both axes: larger images shrink to 36 points high and smaller ones
			// grow.
			g2.scale(LOGO_HEIGHT / ih, LOGO_HEIGHT / ih);
			g2.drawImage(img, 0, 0, null);
			g2.dispose();
			return w;
		}

		@Override
		public void print(Graphics2D g) {
			// Works on a copy so the translate stays off the caller's graphics.
			g = (Graphics2D) g.create();
			g.translate(getPosition().getX().getPoints(), getPosition().getY().getPoints());
			double width = m_Size.getWidth().getPoints();
			if (m_Left != null) {
				drawScaled(g, m_Left, 0, -1);
			}
			if (m_Right != null) {
				drawScaled(g, m_Right, 0, width);
			}
			if (m_Center != null) {
				int iw = m_Center.getWidth(null);
				int ih = m_Center.getHeight(null);
				if (iw > 0 && ih > 0) {
					// Centered. For example, a width of 468 and a 200x100 image that becomes 72
					// wide give x = 198.
					drawScaled(g, m_Center, (width - iw * LOGO_HEIGHT / ih) / 2.0, -1);
				}
			}
			if (m_Text != null) {
				// The text is sized and placed on each print, relative to the header's translated
				// origin.
				m_Text.setSize(new PFSize(m_Size.getWidth(), m_Text.getTextHeight()));
				PFInchUnit y = new PFInchUnit();
				// Centered vertically: in a 36 point line, 12 point high text starts at y = 12.
				y.setPoints(Math.max(0, (getHeightPoints() - m_Text.getTextHeight().getPoints()) / 2.0));
				m_Text.setPosition(new PFPoint(new PFInchUnit(0.0), y));
				m_Text.print(g);
			}
			g.dispose();
		}
	}
}
