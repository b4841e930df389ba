package sytavio.txplan.datamodel;

public class PlanBaseTreeModel extends BaseTreeModel
{
}
