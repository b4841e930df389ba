package sytavio.txplan.datamodel;

public class ProblemHelper extends Node
{
}
