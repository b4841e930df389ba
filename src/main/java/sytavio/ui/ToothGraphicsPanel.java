package sytavio.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sytavio.enums.ActionType;
import sytavio.enums.AreaType;
import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.model.Tooth;
import sytavio.notes.ADentalNote;
import sytavio.view.View;

/**
 * The dental chart panel: paints the View of the Mouth model through an image buffer that is
 * dropped whenever the model changes, selects teeth with the mouse (or, while perio is being
 * registered, moves the registration to the tooth clicked) and shows what is charted on a tooth
 * in its tooltip, with the images linked to its notes when tooltip images are on.
 */
public class ToothGraphicsPanel extends JPanel implements ChangeListener
{
	private static final long serialVersionUID = 1L;

	private final DentalRecord m_DR;
	private final View m_View;
	private final Mouth m_Model;
	private BufferedImage m_IBuffer;
	private int m_DrawOffsetY;
	private boolean m_ShowToolTipImages = true;

	public ToothGraphicsPanel(DentalRecord dr, View view, Mouth model)
	{
		m_DR = dr;
		m_View = view;
		m_Model = model;
		setOpaque(true);
		setPreferredSize(new Dimension((int) View.WIDTH, (int) View.HEIGHT));
		ToolTipManager.sharedInstance().registerComponent(this);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				ToothSiteType site = m_View.siteAt(e.getPoint());
				// The area is looked up for the site just found; a null area (a point off the
				// crown surfaces) selects the whole tooth.
				toothClicked(site, m_View.areaAt(e.getPoint(), site));
			}
		});
	}

	/**
	 * Moves the chart down (up when negative) by the offset.
	 */
	public void setDrawOffsetY(int offsetY)
	{
		m_DrawOffsetY = offsetY;
		// The offset is baked into the buffered image, so the buffer must go or the chart stays
		// where it was.
		clearIBuffer();
	}

	/**
	 * Whether tooltips list the images linked to the tooth's notes.
	 */
	public void showToolTipImages(boolean show)
	{
		m_ShowToolTipImages = show;
	}

	/**
	 * Drops the image buffer, so the next paint draws the chart again.
	 */
	public void clearIBuffer()
	{
		m_IBuffer = null;
	}

	/**
	 * Follows the model while shown; a panel only painted off screen (the radiology findings'
	 * image of the mouth) is never registered.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		// The model may have changed while the panel was not shown, so the buffer is dropped as
		// well.
		m_Model.addChangeListener(this);
		clearIBuffer();
	}

	@Override
	public void removeNotify()
	{
		// Unregistering here stops the model from clearing and repainting a panel that is no
		// longer shown.
		m_Model.removeChangeListener(this);
		super.removeNotify();
	}

	public View getView()
	{
		return m_View;
	}

	public void stateChanged(ChangeEvent e)
	{
		clearIBuffer();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		int w = getWidth(), h = getHeight();
		// BufferedImage rejects a zero width or height, so a panel not yet laid out paints
		// nothing.
		if (w <= 0 || h <= 0)
			return;
		// A resize also rebuilds the buffer, because the chart is scaled to the panel size when it
		// is drawn.
		if (m_IBuffer == null || m_IBuffer.getWidth() != w || m_IBuffer.getHeight() != h)
		{
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = bi.createGraphics();
			m_View.paint(g2, w, h, m_DrawOffsetY);
			g2.dispose();
			m_IBuffer = bi;
		}
		g.drawImage(m_IBuffer, 0, 0, null);
	}

	/**
	 * While perio is being registered the registration moves to the tooth (at the point being
	 * registered, or the first point of the tooth's order); otherwise the crown surface clicked
	 * (the whole tooth when area is null) is selected or unselected.
	 */
	void toothClicked(ToothSiteType site, AreaType area)
	{
		// siteAt returns NONE for a click off the chart.
		if (site == null || site == ToothSiteType.NONE)
			return;
		Tooth tooth = m_Model.getTooth(site);
		if (m_Model.isPerioEditMode())
		{
			if (tooth == null || !tooth.hasPerio())
				return;
			PerioLocType loc = m_Model.getActivePerioLocation();
			// With no point active yet, the first point of the tooth's order is used: DB for
			// six-point teeth, D otherwise.
			if (loc == null)
				loc = tooth.getPerio().getMeasurementType() == MeasurementType.SIX_POINT ? PerioLocType.PERIO_DB
						: PerioLocType.PERIO_D;
			m_Model.setActivePerioEntry(site, loc);
		}
		else
			m_Model.toggleSelection(site, area);
	}

	@Override
	public String getToolTipText(MouseEvent e)
	{
		ToothSiteType site = m_View.siteAt(e.getPoint());
		Tooth tooth = m_Model.getTooth(site);
		// A point on no tooth, or on a site without a tooth, gets no tooltip.
		if (tooth == null)
			return null;
		return toolTip(tooth);
	}

	/**
	 * @return the tooltip text of the tooth: its number, its notes (planned ones marked), its
	 *         pocket depths and the linked images when tooltip images are on
	 */
	String toolTip(Tooth tooth)
	{
		StringBuilder sb = new StringBuilder("<html><b>").append(tooth.getFDI()).append("</b>");
		// An implant or pontic fills a missing tooth's place, so such a tooth is not marked
		// missing.
		if (tooth.isMissing() && !tooth.isImplant() && !tooth.isPontic())
			sb.append(" (missing)");
		for (ADentalNote n : tooth.getNotes())
			sb.append("<br>").append(escape(describe(n)));
		for (ADentalNote n : tooth.getPlannedNotes())
			sb.append("<br><i>planned: ").append(escape(describe(n))).append("</i>");
		Perio p = tooth.getPerio();
		if (p.hasPerioData())
		{
			sb.append("<br>PD");
			for (PerioLocType l = PerioLocType.FIRST; l != null; l = (PerioLocType) l.next())
			{
				int v = p.getMeasurement(PerioKindType.POCKET_DEPTH, l);
				// Zero counts as not measured and is left out.
				if (v > 0)
					sb.append(' ').append(Perio.locToString(l)).append('=').append(v);
			}
			if (p.getMobility() > 0)
				sb.append(" mobility ").append(p.getMobility());
		}
		if (m_ShowToolTipImages)
			for (ADentalNote n : tooth.getNotes())
				if (n.getImageLinks() != null)
					for (String link : n.getImageLinks())
						sb.append("<br>image ").append(escape(link));
		return sb.append("</html>").toString();
	}

	private String describe(ADentalNote n)
	{
		// Without clinical content, or when asString throws, the note is described by its action
		// instead.
		try
		{
			if (m_DR != null && m_DR.getClinicalContent() != null)
				return n.asString(m_DR.getClinicalContent(), false);
		}
		catch (RuntimeException ex)
		{
			// falls back on the action below
		}
		ActionType a = ActionType.fromInt(n.getActionID());
		// The action text goes to lower case with underscores as spaces, e.g. "A_B" becomes "a b";
		// an unknown action gives "".
		return a == null ? "" : a.asString().toLowerCase().replace('_', ' ');
	}

	private static String escape(String s)
	{
		if (s == null)
			return "";
		// "&" is replaced first so that the entities added after it are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
