package belsatec.uikit;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * RxTextField that shows a grey hint while it is empty and has no focus. The hint is only drawn,
 * never put into the document, so getText returns "" while the hint shows.
 */
public class HintTextField extends RxTextField implements FocusListener
{
	/**
	 * Hint state depends on focus and document length, so both focus changes and edits must
	 * trigger a repaint.
	 */
	private static final long serialVersionUID = 1L;

	protected String m_Hint = null;

	/**
	 * @param cols the most characters that can be typed, as in RxTextField
	 * @param nFormat the input format of RxTextField (0 for free text)
	 * @param hint the text shown while the field is empty
	 */
	public HintTextField(int cols, int nFormat, String hint)
	{
		super(cols, nFormat);
		m_Hint = hint;
		addFocusListener(this);
	}

	/**
	 * @return true while the hint is drawn in place of text
	 */
	public boolean isShowingHint()
	{
		return m_Hint != null && !hasFocus() && getDocument().getLength() == 0;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (isShowingHint())
		{
			// Paints on a copy so the grey colour and text antialiasing do not carry over into
			// later painting; the copy is disposed below.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(Color.GRAY);
			g2.setFont(getFont());
			FontMetrics fm = g2.getFontMetrics();
			Insets ins = getInsets();
			// Baseline that centres the hint vertically: height 24, insets 2 and 2, font height
			// 16, ascent 12 gives y = 2 + (24 - 4 - 16) / 2 + 12 = 16.
			int y = ins.top + (getHeight() - ins.top - ins.bottom - fm.getHeight()) / 2 + fm.getAscent();
			g2.drawString(m_Hint, ins.left + 2, y);
			g2.dispose();
		}
	}

	/**
	 * isShowingHint depends on focus, so the hint has to be redrawn or cleared on every focus
	 * change.
	 */
	public void focusGained(FocusEvent e)
	{
		repaint();
	}

	public void focusLost(FocusEvent e)
	{
		repaint();
	}
}
