package sytavio.txplan.datamodel;

public class TreatedProblem extends Node
{
}
