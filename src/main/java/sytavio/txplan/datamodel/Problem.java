package sytavio.txplan.datamodel;

public class Problem extends Node
{
}
