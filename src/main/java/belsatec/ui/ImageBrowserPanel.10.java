package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import belsatec.res.img.ResImg;
import cyrerex.RomexisLookAndFeel;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class ImageBrowserPanel extends JPanel implements Scrollable {
	boolean showPatches = true;

	boolean showSmallHeadings = true;

	// Draws the small marker badges (stack, archived, study, diagnosis, subtype, jaw, scan and tooth
	// indicators) stacked down the top-left corner of an image thumbnail.
	private void drawPatches(Rectangle rec, Graphics2D g2, CDecodedImage cdi) {
		// When badges are turned off, nothing at all is drawn on the thumbnail.
		if (!showPatches)
			return;
		// Badges start 2 px inside the thumbnail's top-left corner.
		int patchoffsety = rec.y + 2;
		int patchoffsetx = rec.x + 2;
		// All badge outlines and symbol lines are drawn with this 2 px stroke.
		g2.setStroke(new BasicStroke(2));
		// stack-image
		if (cdi.getShowStackFigure()) {
			// Alpha 148 keeps the badge fill translucent over the thumbnail; the outline uses the
			// same alpha in black.
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			// Three 10 px lines at y + 6, + 10 and + 14 form the stack symbol inside the circle.
			g2.drawLine(patchoffsetx + 5, patchoffsety + 0 + 6, patchoffsetx
					+ 5 + 10, patchoffsety + 0 + 6);
			g2.drawLine(patchoffsetx + 5, patchoffsety + 4 + 6, patchoffsetx
					+ 5 + 10, patchoffsety + 4 + 6);
			g2.drawLine(patchoffsetx + 5, patchoffsety + 8 + 6, patchoffsetx
					+ 5 + 10, patchoffsety + 8 + 6);
			// Each badge is a 20 px circle plus a 4 px gap, so the next one starts 24 px lower;
			// the third badge sits at rec.y + 2 + 48.
			patchoffsety += 24;
		}
		// archive image
		if (cdi.isArchived()) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			g2.drawLine(patchoffsetx + 5, patchoffsety + 8, patchoffsetx + 5,
					patchoffsety + 5 + 7);
			g2.drawLine(patchoffsetx + 5 + 10, patchoffsety + 8, patchoffsetx
					+ 5 + 10, patchoffsety + 5 + 7);
			g2.drawOval(patchoffsetx + 5, patchoffsety + 4, 10, 4);
			g2.drawOval(patchoffsetx + 5, patchoffsety + 2 + 10, 10, 4);
			patchoffsety += 24;
		}
		// study image
		if (cdi.getIsInStudy()) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			g2.drawRect(patchoffsetx + 5, patchoffsety + 5, 4, 4);
			g2.drawRect(patchoffsetx + 5 + 6, patchoffsety + 5, 4, 4);
			g2.drawRect(patchoffsetx + 5, patchoffsety + 6 + 5, 4, 4);
			g2.drawRect(patchoffsetx + 5 + 6, patchoffsety + 6 + 5, 4, 4);
			patchoffsety += 24;
		}
		// diagnose
		CImage cimage = cdi.getCImage();
		// A null CImage ends drawing here, so such a thumbnail can show only the stack, archived
		// and study badges.
		if (cimage == null )
			return;
		// A diagnosis that is empty or only whitespace gets no badge.
		if (cimage.getDiagnose() != null && cimage.getDiagnose().trim().length()>0) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			// The caller's font is saved here and restored after the label, so later painting
			// keeps its own font.
			Font oldf = g2.getFont();
			g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,
					11.0f));
			g2.setColor(new Color(0, 0, 0, 120));
			// The text is drawn twice, one pixel apart, to thicken the glyphs beyond the bold
			// font.
			g2.drawString("AB", patchoffsetx + 3, patchoffsety + 14);
			g2.drawString("AB", patchoffsetx + 4, patchoffsety + 14);
			g2.setFont(oldf);
			patchoffsety += 24;
		}
		// teeth image
		if (cimage.getImageSubType() == 120) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			Font oldf = g2.getFont();
			g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,
					11.0f));
			g2.setColor(new Color(0, 0, 0, 120));
			g2.drawString("T", patchoffsetx + 7, patchoffsety + 14);
			g2.drawString("T", patchoffsetx + 8, patchoffsety + 14);
			g2.setFont(oldf);
			patchoffsety += 24;
		}
		// jaws segmentation
		if (cimage.hasSegmentedJaws()) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			Font oldf = g2.getFont();
			g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,
					11.0f));
			g2.setColor(new Color(0, 0, 0, 120));
			g2.drawString("4D", patchoffsetx + 3, patchoffsety + 14);
			g2.drawString("4D", patchoffsetx + 4, patchoffsety + 14);
			g2.setFont(oldf);
			patchoffsety += 24;
		}
		// intra oral scans
		if (cimage.hasIOScans()) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			Font oldf = g2.getFont();
			g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,
					11.0f));
			g2.setColor(new Color(0, 0, 0, 120));
			g2.drawString("IO", patchoffsetx + 5, patchoffsety + 14);
			g2.drawString("IO", patchoffsetx + 6, patchoffsety + 14);
			g2.setFont(oldf);
			patchoffsety += 24;
		}
		// teeth segmentation
		if (cimage.hasSegmentedTooth()) {
			g2.setColor(new Color(128, 128, 128, 148));
			g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
			g2.setColor(new Color(0, 0, 0, 148));
			g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
			Font oldf = g2.getFont();
			g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,
					11.0f));
			g2.setColor(new Color(0, 0, 0, 80));
			ImageIcon icon = ResImg.loadIcon("small_tooth.png");
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
			// The icon is drawn 4 px inside the circle at 60% opacity.
			g2.drawImage(icon.getImage(), patchoffsetx + 4, patchoffsety+4, null);
			g2.setFont(oldf);
			patchoffsety += 24;
		}
	}

	public void showSmallHeadings(boolean val) {
		this.showSmallHeadings = val;
	}

}
