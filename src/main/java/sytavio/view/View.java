package sytavio.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import sytavio.enums.ActionType;
import sytavio.enums.AreaType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.model.Tooth;

/**
 * The dental chart drawn from a Mouth model with plain Java2D shapes. The chart is laid out in a
 * logical area of WIDTH x HEIGHT: a band of perio values on top (y 0..60), the upper teeth (roots
 * up, crowns down, patient's right on the left), the tooth numbers on both sides of the occlusal
 * line (y 180), the lower teeth and a band of perio values at the bottom. Each crown is drawn as
 * the five-surface diagram (occlusal/incisal in the middle, buccal outward, lingual toward the
 * occlusal line, mesial toward the midline), so fillings and caries show on their surfaces.
 * The view scales the area to the panel and maps panel points back to tooth sites.
 */
public class View
{
	/** Logical width of the chart. */
	public static final double WIDTH = 600;
	/** Logical height of the chart. */
	public static final double HEIGHT = 350;
	/** The occlusal line between the arches. */
	public static final double OCCLUSAL_Y = 180;

	/**
	 * There are 16 columns, one per tooth of an arch, each 37.5 units wide.
	 */
	private static final double COL = WIDTH / 16;
	/**
	 * Both crown boxes are 44 units high (122..166 and 194..238), so crownBox uses the upper
	 * height for both arches.
	 */
	private static final double UPPER_ROOT_TOP = 66, UPPER_CROWN_TOP = 122, UPPER_CROWN_BOTTOM = 166;
	private static final double LOWER_CROWN_TOP = 194, LOWER_CROWN_BOTTOM = 238, LOWER_ROOT_BOTTOM = 292;

	private static final Color TOOTH_FILL = new Color(0xFB, 0xF8, 0xEE);
	private static final Color OUTLINE = new Color(0x55, 0x55, 0x55);
	private static final Color MISSING = new Color(0xC8, 0xC8, 0xC8);
	private static final Color CARIES = new Color(0xD0, 0x20, 0x20);
	private static final Color PLANNED = new Color(0xE0, 0x30, 0x30);
	private static final Color SELECTED = new Color(0xC6, 0xDD, 0xF7);
	private static final Color ACTIVE_PERIO = new Color(0xFF, 0xF0, 0x90);
	private static final Color ROOT_FILLING = new Color(0x30, 0x50, 0xC0);

	private final Mouth m_Model;
	private AffineTransform m_Transform = new AffineTransform();

	public View(Mouth model)
	{
		m_Model = model;
	}

	public Mouth getModel()
	{
		return m_Model;
	}

	/**
	 * Fits the chart to a panel of the size, moved down by offsetY (negative moves it up).
	 */
	public void layout(int width, int height, int offsetY)
	{
		// The scale fits the width and the height left below the offset. E.g. a 1200x400 panel
		// with offset 50 gives min(2, 350/350) = 1, and the chart is centred with a left margin of
		// (1200 - 600) / 2 = 300.
		double s = Math.min(width / WIDTH, (height - offsetY) / HEIGHT);
		// s is not positive when the panel has no width or the offset uses up the height; 1 keeps
		// the transform invertible for siteAt and areaAt.
		if (s <= 0)
			s = 1;
		AffineTransform t = new AffineTransform();
		t.translate((width - WIDTH * s) / 2, offsetY);
		t.scale(s, s);
		m_Transform = t;
	}

	/**
	 * @return the chart column (0..15, left to right) of the site
	 */
	public static int column(ToothSiteType site)
	{
		// Upper intValue 0..15 runs left to right. Lower sites are counted back from 31, so
		// intValue 16 lands in column 15 and 31 in column 0.
		return site.isUpper() ? site.intValue() : 31 - site.intValue();
	}

	/**
	 * @return whether the site's mesial side is on the right in the chart
	 */
	private static boolean mesialRight(ToothSiteType site)
	{
		// Columns 0..7 are the left half of the chart; their midline, and so their mesial side, is
		// to the right.
		return column(site) < 8;
	}

	/**
	 * @return the logical area of the tooth (root and crown)
	 */
	public static Rectangle2D toothArea(ToothSiteType site)
	{
		double x = column(site) * COL;
		if (site.isUpper())
			return new Rectangle2D.Double(x, UPPER_ROOT_TOP, COL, OCCLUSAL_Y - UPPER_ROOT_TOP);
		return new Rectangle2D.Double(x, OCCLUSAL_Y, COL, LOWER_ROOT_BOTTOM - OCCLUSAL_Y);
	}

	/**
	 * @return the logical box of the crown diagram of the tooth
	 */
	public static Rectangle2D crownBox(ToothSiteType site, boolean primary)
	{
		// This leaves a 4-unit margin on each side: the box is 29.5 wide in a 37.5 column.
		double x = column(site) * COL + 4;
		double w = COL - 8;
		double y = site.isUpper() ? UPPER_CROWN_TOP : LOWER_CROWN_TOP;
		double h = UPPER_CROWN_BOTTOM - UPPER_CROWN_TOP;
		if (primary)
		{
			// A primary crown is 80% of the size, 23.6 x 35.2, centred across the column. The
			// upper one keeps its bottom edge and the lower one its top edge, so both stay at the
			// occlusal side.
			double nw = w * 0.8, nh = h * 0.8;
			x += (w - nw) / 2;
			y += site.isUpper() ? h - nh : 0;
			w = nw;
			h = nh;
		}
		return new Rectangle2D.Double(x, y, w, h);
	}

	/**
	 * @return the logical outline of the crown surface of the tooth (mesial, distal, buccal,
	 *         lingual or occlusal), null for an area that is no crown surface
	 */
	public static Shape surface(ToothSiteType site, boolean primary, AreaType area)
	{
		Rectangle2D b = crownBox(site, primary);
		double x0 = b.getMinX(), x1 = b.getMaxX(), y0 = b.getMinY(), y1 = b.getMaxY();
		// The occlusal rectangle takes the middle 40% each way; the four trapezoids fill the 30%
		// rims.
		double ix0 = x0 + b.getWidth() * 0.3, ix1 = x1 - b.getWidth() * 0.3;
		double iy0 = y0 + b.getHeight() * 0.3, iy1 = y1 - b.getHeight() * 0.3;
		if (area == AreaType.CROWN_OCCLUSAL)
			return new Rectangle2D.Double(ix0, iy0, ix1 - ix0, iy1 - iy0);
		// buccal is outward: top for the upper teeth, bottom for the lower ones
		if (area == AreaType.CROWN_BUCCAL)
			return side(x0, y0, x1, y1, ix0, iy0, ix1, iy1, site.isUpper() ? 0 : 1);
		if (area == AreaType.CROWN_LINGUAL)
			return side(x0, y0, x1, y1, ix0, iy0, ix1, iy1, site.isUpper() ? 1 : 0);
		if (area == AreaType.CROWN_MESIAL)
			return side(x0, y0, x1, y1, ix0, iy0, ix1, iy1, mesialRight(site) ? 3 : 2);
		if (area == AreaType.CROWN_DISTAL)
			return side(x0, y0, x1, y1, ix0, iy0, ix1, iy1, mesialRight(site) ? 2 : 3);
		return null;
	}

	/** 0 top, 1 bottom, 2 left, 3 right trapezoid of the crown box */
	private static Shape side(double x0, double y0, double x1, double y1, double ix0, double iy0, double ix1,
			double iy1, int which)
	{
		double[][] p;
		switch (which)
		{
		case 0:
			p = new double[][] { { x0, y0 }, { x1, y0 }, { ix1, iy0 }, { ix0, iy0 } };
			break;
		case 1:
			p = new double[][] { { x0, y1 }, { x1, y1 }, { ix1, iy1 }, { ix0, iy1 } };
			break;
		case 2:
			p = new double[][] { { x0, y0 }, { ix0, iy0 }, { ix0, iy1 }, { x0, y1 } };
			break;
		default:
			p = new double[][] { { x1, y0 }, { ix1, iy0 }, { ix1, iy1 }, { x1, y1 } };
		}
		GeneralPath path = new GeneralPath();
		path.moveTo(p[0][0], p[0][1]);
		for (int i = 1; i < p.length; i++)
			path.lineTo(p[i][0], p[i][1]);
		path.closePath();
		return path;
	}

	/**
	 * @return the logical outline of the root(s) of the tooth: two roots for molars
	 */
	public static Shape root(ToothSiteType site, boolean primary)
	{
		Rectangle2D b = crownBox(site, primary);
		boolean upper = site.isUpper();
		double base = upper ? b.getMinY() : b.getMaxY();
		// Primary roots end 14 units short of the permanent apex line.
		double apex = upper ? UPPER_ROOT_TOP + (primary ? 14 : 0) : LOWER_ROOT_BOTTOM - (primary ? 14 : 0);
		// The last FDI digit is the position in the quadrant. Positions 6..8, and 4..5 of a
		// primary tooth, get two roots.
		int pos = site.toFDIInt() % 10;
		GeneralPath path = new GeneralPath();
		if (pos >= 6 || (primary && pos >= 4))
		{
			double w = b.getWidth() * 0.4;
			rootShape(path, b.getMinX() + 2, w, base, apex);
			rootShape(path, b.getMaxX() - 2 - w, w, base, apex);
		}
		else
		{
			double w = b.getWidth() * 0.55;
			rootShape(path, b.getCenterX() - w / 2, w, base, apex);
		}
		return path;
	}

	private static void rootShape(GeneralPath path, double x, double w, double base, double apex)
	{
		path.moveTo(x, base);
		path.lineTo(x + w * 0.35, apex);
		path.lineTo(x + w * 0.65, apex);
		path.lineTo(x + w, base);
		path.closePath();
	}

	/**
	 * @return the tooth site under the panel point, NONE when no tooth is there
	 */
	public ToothSiteType siteAt(Point p)
	{
		Point2D l;
		try
		{
			// This maps back through the transform of the last paint; before the first paint the
			// transform is the identity.
			l = m_Transform.inverseTransform(p, null);
		}
		catch (NoninvertibleTransformException e)
		{
			return ToothSiteType.NONE;
		}
		for (ToothSiteType t = ToothSiteType.FIRST; t != ToothSiteType.END; t = (ToothSiteType) t.next())
		{
			Rectangle2D a = toothArea(t);
			// the perio bands belong to the tooth of their column too
			Rectangle2D band = t.isUpper() ? new Rectangle2D.Double(a.getX(), 0, a.getWidth(), OCCLUSAL_Y)
					: new Rectangle2D.Double(a.getX(), OCCLUSAL_Y, a.getWidth(), HEIGHT - OCCLUSAL_Y);
			// Rectangle contains excludes the bottom edge, so a point exactly on the occlusal line
			// belongs to the lower tooth.
			if (band.contains(l))
				return t;
		}
		return ToothSiteType.NONE;
	}

	/**
	 * @return the crown surface of the tooth at the site under the panel point, null when the
	 *         point is on no crown surface
	 */
	public AreaType areaAt(Point p, ToothSiteType site)
	{
		Tooth tooth = m_Model.getTooth(site);
		if (tooth == null)
			return null;
		Point2D l;
		try
		{
			l = m_Transform.inverseTransform(p, null);
		}
		catch (NoninvertibleTransformException e)
		{
			return null;
		}
		// Neighbouring surfaces share edges; the first entry of CROWN_SURFACES that contains the
		// point wins.
		for (AreaType a : CROWN_SURFACES)
			if (surface(site, tooth.isPrimary(), a).contains(l))
				return a;
		return null;
	}

	/**
	 * Draws the chart into a panel of the size (see layout).
	 */
	public void paint(Graphics2D g0, int width, int height, int offsetY)
	{
		// Layout runs on every paint so that siteAt and areaAt use the same transform as the drawn
		// chart.
		layout(width, height, offsetY);
		// A copy keeps the hints, transform, stroke and font from leaking into the caller's
		// Graphics.
		Graphics2D g = (Graphics2D) g0.create();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.transform(m_Transform);
			g.setColor(Color.WHITE);
			g.fill(new Rectangle2D.Double(0, 0, WIDTH, HEIGHT));
			g.setColor(MISSING);
			g.draw(new Line2D.Double(0, OCCLUSAL_Y, WIDTH, OCCLUSAL_Y));
			g.draw(new Line2D.Double(WIDTH / 2, UPPER_ROOT_TOP, WIDTH / 2, LOWER_ROOT_BOTTOM));
			for (ToothSiteType t = ToothSiteType.FIRST; t != ToothSiteType.END; t = (ToothSiteType) t.next())
				paintTooth(g, t);
			// Connectors are drawn after all teeth so that no later tooth fill covers them. Perio
			// values come last, on top of everything.
			paintBridges(g);
			for (ToothSiteType t = ToothSiteType.FIRST; t != ToothSiteType.END; t = (ToothSiteType) t.next())
				paintPerio(g, t);
		}
		finally
		{
			g.dispose();
		}
	}

	private void paintTooth(Graphics2D g, ToothSiteType site)
	{
		Tooth tooth = m_Model.getTooth(site);
		if (tooth == null)
			return;
		boolean primary = tooth.isPrimary();
		Rectangle2D area = toothArea(site);
		// The active perio tooth's highlight takes precedence over the selection highlight.
		if (site == m_Model.getActivePerioTootNo())
		{
			g.setColor(ACTIVE_PERIO);
			g.fill(area);
		}
		else if (m_Model.getSelection().contains(site))
		{
			g.setColor(SELECTED);
			g.fill(area);
		}

		Stroke plain = new BasicStroke(1f);
		Stroke dashed = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 3f, 3f }, 0f);
		Shape root = root(site, primary);
		Rectangle2D box = crownBox(site, primary);

		// the number
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		g.setColor(OUTLINE);
		String number = Integer.toString(tooth.getFDI());
		FontMetrics fm = g.getFontMetrics();
		// Upper numbers sit with their baseline 4 units above the occlusal line; lower numbers sit
		// just below it.
		double ny = site.isUpper() ? OCCLUSAL_Y - 4 : OCCLUSAL_Y + fm.getAscent() + 1;
		g.drawString(number, (float) (area.getCenterX() - fm.stringWidth(number) / 2.0), (float) ny);

		// A missing tooth is drawn only as a dashed outline with a cross, plus any planned mark.
		if (tooth.isMissing() && !tooth.isImplant() && !tooth.isPontic())
		{
			g.setStroke(dashed);
			g.setColor(MISSING);
			g.draw(root);
			drawSurfaces(g, site, primary, null);
			g.setStroke(plain);
			g.draw(new Line2D.Double(box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY()));
			g.draw(new Line2D.Double(box.getMinX(), box.getMaxY(), box.getMaxX(), box.getMinY()));
			paintPlanned(g, tooth, box);
			return;
		}

		// root (or implant)
		if (tooth.isImplant())
			paintImplant(g, site, box);
		else if (!tooth.isPontic())
		{
			g.setColor(TOOTH_FILL);
			g.fill(root);
			g.setStroke(tooth.isImpacted() ? dashed : plain);
			g.setColor(OUTLINE);
			g.draw(root);
			paintRootTreatment(g, tooth, root);
		}

		// crown
		if (!tooth.isRootTip() || tooth.getCrown() != null)
		{
			// A crown covers every surface, so filling colours are used only on a tooth without a
			// crown.
			Color crown = tooth.getCrown() != null ? crownColor(tooth.getCrown()) : TOOTH_FILL;
			for (AreaType a : CROWN_SURFACES)
			{
				Shape s = surface(site, primary, a);
				g.setColor(crown);
				ActionType filling = tooth.getFilling(a);
				if (tooth.getCrown() == null && filling != null)
					g.setColor(fillingColor(filling));
				g.fill(s);
				// Caries is painted over the filling or crown colour of the same surface.
				if (tooth.hasCaries(a))
				{
					g.setColor(CARIES);
					g.fill(s);
				}
			}
			g.setStroke(tooth.isImpacted() || tooth.isErupting() ? dashed : plain);
			drawSurfaces(g, site, primary, OUTLINE);
			if (tooth.getCrown() != null)
			{
				g.setStroke(new BasicStroke(2f));
				g.setColor(OUTLINE);
				g.draw(box);
			}
			g.setStroke(plain);
			if (tooth.hasFissureSealing())
			{
				g.setColor(new Color(0x20, 0x90, 0x40));
				Rectangle2D o = surface(site, primary, AreaType.CROWN_OCCLUSAL).getBounds2D();
				g.draw(new Line2D.Double(o.getMinX(), o.getCenterY(), o.getMaxX(), o.getCenterY()));
			}
		}
		else
		{
			// A root tip without a crown gets only a dashed grey crown outline.
			g.setStroke(dashed);
			drawSurfaces(g, site, primary, MISSING);
			g.setStroke(plain);
		}

		if (tooth.getFracture() != null)
		{
			g.setColor(CARIES);
			g.setStroke(new BasicStroke(1.5f));
			// A root fracture is drawn 20 units past the crown edge toward the apex; any other
			// fracture crosses the middle of the crown.
			double y = tooth.getFracture() == ActionType.ROOT_FRACTURE
					? (site.isUpper() ? box.getMinY() - 20 : box.getMaxY() + 20) : box.getCenterY();
			GeneralPath z = new GeneralPath();
			z.moveTo(box.getMinX(), y - 3);
			z.lineTo(box.getMinX() + box.getWidth() / 3, y + 3);
			z.lineTo(box.getMinX() + 2 * box.getWidth() / 3, y - 3);
			z.lineTo(box.getMaxX(), y + 3);
			g.draw(z);
			g.setStroke(plain);
		}
		if (tooth.hasDenture())
		{
			g.setColor(new Color(0xE0, 0x80, 0xA0));
			g.setStroke(new BasicStroke(2f));
			// The denture line runs just past the crown's occlusal-line side, across the whole
			// column.
			double y = site.isUpper() ? box.getMaxY() + 3 : box.getMinY() - 3;
			g.draw(new Line2D.Double(area.getMinX(), y, area.getMaxX(), y));
			g.setStroke(plain);
		}
		if (!tooth.getConditions().isEmpty())
		{
			// other conditions: a mark in the corner; the tooltip names them
			g.setColor(new Color(0xE0, 0x80, 0x10));
			double y = site.isUpper() ? box.getMinY() - 6 : box.getMaxY() + 2;
			g.fill(new Ellipse2D.Double(box.getMaxX() - 4, y, 4, 4));
		}
		paintPlanned(g, tooth, box);
	}

	private static final AreaType[] CROWN_SURFACES = { AreaType.CROWN_MESIAL, AreaType.CROWN_BUCCAL,
			AreaType.CROWN_DISTAL, AreaType.CROWN_LINGUAL, AreaType.CROWN_OCCLUSAL };

	private static void drawSurfaces(Graphics2D g, ToothSiteType site, boolean primary, Color c)
	{
		if (c != null)
			g.setColor(c);
		for (AreaType a : CROWN_SURFACES)
			g.draw(surface(site, primary, a));
	}

	private static void paintPlanned(Graphics2D g, Tooth tooth, Rectangle2D box)
	{
		if (!tooth.hasPlannedTreatment())
			return;
		g.setColor(PLANNED);
		g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 2f }, 0f));
		g.draw(new Rectangle2D.Double(box.getX() - 2, box.getY() - 2, box.getWidth() + 4, box.getHeight() + 4));
		g.setStroke(new BasicStroke(1f));
	}

	private static void paintImplant(Graphics2D g, ToothSiteType site, Rectangle2D box)
	{
		double w = box.getWidth() * 0.4;
		double x = box.getCenterX() - w / 2;
		// The implant body runs from 6 units short of the apex line to the crown.
		double y0 = site.isUpper() ? UPPER_ROOT_TOP + 6 : box.getMaxY();
		double y1 = site.isUpper() ? box.getMinY() : LOWER_ROOT_BOTTOM - 6;
		g.setColor(new Color(0xA0, 0xA8, 0xB0));
		g.fill(new Rectangle2D.Double(x, y0, w, y1 - y0));
		g.setColor(OUTLINE);
		// A slanted thread line is drawn every 6 units along the body.
		for (double y = y0 + 4; y < y1; y += 6)
			g.draw(new Line2D.Double(x - 2, y, x + w + 2, y - 2));
	}

	private static void paintRootTreatment(Graphics2D g, Tooth tooth, Shape root)
	{
		Rectangle2D r = root.getBounds2D();
		boolean upper = tooth.getSite().isUpper();
		// The root base is on the crown side: the bottom of the bounds for upper teeth and the top
		// for lower ones.
		double base = upper ? r.getMaxY() : r.getMinY();
		double apex = upper ? r.getMinY() : r.getMaxY();
		if (tooth.getRootFilling() != null)
		{
			double end = apex;
			if (tooth.getRootFilling() == ActionType.ROOT_FILLING_HALF)
				end = (base + apex) / 2;
			else if (tooth.getRootFilling() == ActionType.ROOT_FILLING_OVER_APEX)
				end = apex + (upper ? -4 : 4);
			g.setColor(tooth.getRootFilling() == ActionType.ROOT_FILLING_TEMPORARY ? new Color(0x90, 0x90, 0xE0)
					: ROOT_FILLING);
			g.setStroke(new BasicStroke(2.5f));
			g.draw(new Line2D.Double(r.getCenterX(), base, r.getCenterX(), end));
			g.setStroke(new BasicStroke(1f));
		}
		if (tooth.hasPostAndCore())
		{
			g.setColor(new Color(0x60, 0x60, 0x60));
			double len = Math.abs(apex - base) / 3;
			// The post reaches a third of the root length from the base.
			g.fill(new Rectangle2D.Double(r.getCenterX() - 2.5, upper ? base - len : base, 5, len));
		}
		if (tooth.hasApicalLesion())
		{
			g.setColor(CARIES);
			g.draw(new Ellipse2D.Double(r.getCenterX() - 6, apex - 6, 12, 12));
		}
	}

	/** connectors between neighbouring bridge abutments and pontics */
	private void paintBridges(Graphics2D g)
	{
		g.setColor(OUTLINE);
		g.setStroke(new BasicStroke(2.5f));
		for (ToothSiteType t = ToothSiteType.FIRST; t != ToothSiteType.END; t = (ToothSiteType) t.next())
		{
			ToothSiteType n = ToothSiteType.nextSite(t);
			// Connectors join only neighbours on the same arch, never across the end of an arch.
			if (n == ToothSiteType.NONE || n.isUpper() != t.isUpper())
				continue;
			Tooth a = m_Model.getTooth(t), b = m_Model.getTooth(n);
			if (isBridge(a) && isBridge(b))
			{
				Rectangle2D ba = crownBox(t, a.isPrimary()), bb = crownBox(n, b.isPrimary());
				double y = ba.getCenterY();
				g.draw(new Line2D.Double(Math.min(ba.getCenterX(), bb.getCenterX()), y,
						Math.max(ba.getCenterX(), bb.getCenterX()), y));
			}
		}
		g.setStroke(new BasicStroke(1f));
	}

	private static boolean isBridge(Tooth t)
	{
		return t != null && (t.isAbutment() || t.isPontic());
	}

	/**
	 * Draws the tooth's pocket depths (buccal and lingual) and, when recession is shown, the
	 * buccal recession in the band of its arch; in comparison mode the change of pocket depth
	 * from the earlier to the later examination. Bleeding points get a red dot.
	 */
	private void paintPerio(Graphics2D g, ToothSiteType site)
	{
		Tooth tooth = m_Model.getTooth(site);
		if (tooth == null || !tooth.hasPerio())
			return;
		Perio p = tooth.getPerio();
		boolean delta = m_Model.isPerioDeltaMode();
		// In edit mode a tooth with no data is still drawn, so that the active slot frame shows.
		if (!delta && !p.hasPerioData() && !m_Model.isPerioEditMode())
			return;
		boolean upper = site.isUpper();
		// These are the text baselines of the three rows in each perio band (0..60 on top,
		// 290..350 at the bottom).
		double[] rows = upper ? new double[] { 16, 34, 52 } : new double[] { 308, 326, 344 };
		// upper: buccal row at the top (outward), lingual nearest the teeth; lower mirrored
		double buccalY = upper ? rows[0] : rows[2];
		double recessionY = rows[1];
		double lingualY = upper ? rows[2] : rows[0];
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
		PerioLocType[] buccal = { PerioLocType.PERIO_DB, PerioLocType.PERIO_B, PerioLocType.PERIO_MB };
		PerioLocType[] lingual = { PerioLocType.PERIO_DL, PerioLocType.PERIO_L, PerioLocType.PERIO_ML };
		for (int i = 0; i < 3; i++)
		{
			// the distal slot shows D and the mesial slot M where the point itself is empty
			PerioLocType b = buccal[i], l = lingual[i];
			// Slot 0 is distal and slot 2 is mesial, matching slotX.
			PerioLocType alt = i == 0 ? PerioLocType.PERIO_D : i == 2 ? PerioLocType.PERIO_M : null;
			double x = slotX(site, i);
			paintValue(g, p, b, alt, delta, PerioKindType.POCKET_DEPTH, x, buccalY);
			paintValue(g, p, l, null, delta, PerioKindType.POCKET_DEPTH, x, lingualY);
			if (m_Model.isShowRecession() && !delta)
				paintValue(g, p, b, null, false, PerioKindType.RECESSION, x, recessionY);
			if (site == m_Model.getActivePerioTootNo() && m_Model.getActivePerioLocation() != null)
			{
				PerioLocType act = m_Model.getActivePerioLocation();
				// -1 means the active point is not in this slot, and no frame is drawn.
				double y = act == l ? lingualY : act == b || act == alt ? buccalY : -1;
				if (y >= 0)
				{
					g.setColor(new Color(0x30, 0x70, 0xD0));
					g.draw(new Rectangle2D.Double(x - 6, y - 10, 12, 12));
				}
			}
		}
	}

	private static void paintValue(Graphics2D g, Perio p, PerioLocType loc, PerioLocType alt, boolean delta,
			PerioKindType kind, double x, double y)
	{
		PerioLocType l = loc;
		// The alternative point is used only when the slot's own point is zero and the alternative
		// has a value.
		if (alt != null && value(p, loc, kind, delta) == 0 && value(p, alt, kind, delta) != 0)
			l = alt;
		int v = value(p, l, kind, delta);
		// Zero is not drawn; in comparison mode this also hides unchanged points.
		if (v == 0)
			return;
		String s = delta && v > 0 ? "+" + v : Integer.toString(v);
		if (delta)
			g.setColor(v > 0 ? CARIES : new Color(0x20, 0x90, 0x40));
		else
			g.setColor(kind == PerioKindType.POCKET_DEPTH && v >= 4 ? CARIES : OUTLINE);
		FontMetrics fm = g.getFontMetrics();
		g.drawString(s, (float) (x - fm.stringWidth(s) / 2.0), (float) y);
		if (!delta && kind == PerioKindType.POCKET_DEPTH && p.getMeasurement(PerioKindType.BLEEDING, l) != 0)
		{
			g.setColor(CARIES);
			g.fill(new Ellipse2D.Double(x - 1.5, y + 1, 3, 3));
		}
	}

	private static int value(Perio p, PerioLocType loc, PerioKindType kind, boolean delta)
	{
		if (delta)
			return p.getDeltaEndMeasurement(kind, loc) - p.getDeltaStartMeasurement(kind, loc);
		return p.getMeasurement(kind, loc);
	}

	/** x of the distal (0), middle (1) and mesial (2) value slot of the tooth */
	private static double slotX(ToothSiteType site, int slot)
	{
		double x0 = column(site) * COL;
		int s = mesialRight(site) ? slot : 2 - slot;
		// Distal is toward the chart edge. E.g. column 0: slot 0 gives x = 37.5 * 0.5 / 3 = 6.25
		// and slot 2 gives 31.25.
		return x0 + COL * (s + 0.5) / 3;
	}

	/**
	 * @return the colour of a crown type
	 */
	public static Color crownColor(ActionType a)
	{
		if (a == ActionType.CROWN_FULL_CAST || a == ActionType.ABUTMENT_FULL_CAST_CONVENTIONAL
				|| a == ActionType.ABUTMENT_FULL_CAST_ADHESIVE || a == ActionType.PONTIC_FULL_CAST)
			return new Color(0xE8, 0xC8, 0x50);
		if (a == ActionType.CROWN_TEMPORARY || a == ActionType.TEMPORARY_BRIDGE)
			return new Color(0xF0, 0xE0, 0xB0);
		if (a == ActionType.CROWN_PREFABRICATED_METAL)
			return new Color(0xB0, 0xB0, 0xB8);
		if (a == ActionType.CROWN_CERAMIC || a == ActionType.ABUTMENT_CERAMIC_CONVENTIONAL
				|| a == ActionType.PONTIC_CERAMIC || a == ActionType.CROWN_VENEER)
			return new Color(0xE8, 0xF0, 0xFF);
		return new Color(0xD8, 0xD8, 0xC0);
	}

	/**
	 * @return the colour of a filling type
	 */
	public static Color fillingColor(ActionType a)
	{
		if (a == ActionType.FILLING_AMALGAM)
			return new Color(0x80, 0x80, 0x88);
		if (a == ActionType.FILLING_TEMPORARY)
			return new Color(0xF0, 0xE0, 0xB0);
		if (a == ActionType.FILLING_GLASIONOMER)
			return new Color(0xB0, 0xE0, 0xD0);
		if (a == ActionType.FILLING_INLAY || a == ActionType.FILLING_ONLAY || a == ActionType.INLAY_ABUTMENT)
			return new Color(0xE8, 0xC8, 0x50);
		if (a == ActionType.FILLING_CERAMIC_INLAY)
			return new Color(0xE8, 0xF0, 0xFF);
		return new Color(0x60, 0xA0, 0xE0);
	}
}
