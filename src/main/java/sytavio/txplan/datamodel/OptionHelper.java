package sytavio.txplan.datamodel;

/**
 * The row of an option inside a plan: it shows the option's name and leads to the option.
 */
public class OptionHelper extends Node
{
	private final Option m_Option;

	public OptionHelper(Option option)
	{
		super(option.getName());
		m_Option = option;
	}

	public Option getOption()
	{
		return m_Option;
	}

	@Override
	public String toString()
	{
		// Delegates to the option, so the row follows the option's current text, not the name
		// copied at construction.
		return m_Option.toString();
	}
}
