package sytavio.txplan.datamodel;

public class PlanSummary extends Node
{
}
