package sytavio.txplan.datamodel;

/**
 * A separating row between the options of a plan; it takes no values.
 */
public class OptionDivider extends ProblemHelper
{
	/**
	 * Extends ProblemHelper, so every canSet method answers false.
	 */
	public OptionDivider()
	{
		super("");
	}
}
