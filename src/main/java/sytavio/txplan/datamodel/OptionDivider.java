package sytavio.txplan.datamodel;

public class OptionDivider extends Node
{
}
