package sytavio.txplan.datamodel;

public class NonProblem extends Node
{
}
