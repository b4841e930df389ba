package sytavio.txplan;

/**
 * The help of a step of the treatment planning: a title and its lines (HTML allowed).
 */
public class HelpText
{
	private final String m_Title;
	private final String[] m_Lines;

	public HelpText(String title, String[] lines)
	{
		m_Title = title;
		// The array is copied so that later changes by the caller don't change the help; null
		// gives the title alone.
		m_Lines = lines == null ? new String[0] : lines.clone();
	}

	public String getTitle()
	{
		return m_Title;
	}

	/**
	 * @return the title in bold and the lines, as HTML
	 */
	public String toHtml()
	{
		// Title and lines go in unescaped, so they may hold HTML: "T" with {"a", "b"} gives
		// <html><b>T</b><br>a<br>b</html>.
		StringBuilder sb = new StringBuilder("<html><b>").append(m_Title).append("</b>");
		for (String l : m_Lines)
			sb.append("<br>").append(l);
		return sb.append("</html>").toString();
	}
}
