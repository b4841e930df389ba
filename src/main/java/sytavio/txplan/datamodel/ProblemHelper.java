package sytavio.txplan.datamodel;

/**
 * A heading row among the problems (e.g. a discipline); it holds no note and takes no plan
 * values, and the trees leave it collapsed.
 */
public class ProblemHelper extends Node
{
	public ProblemHelper(String name)
	{
		super(name);
	}

	/**
	 * All five canSet methods answer false, so the row takes none of the plan values.
	 */
	@Override
	public boolean canSetPrognosis()
	{
		return false;
	}

	@Override
	public boolean canSetCostEstimate()
	{
		return false;
	}

	@Override
	public boolean canSetPhase()
	{
		return false;
	}

	@Override
	public boolean canSetCompletion()
	{
		return false;
	}

	@Override
	public boolean canSetCompleted()
	{
		return false;
	}
}
