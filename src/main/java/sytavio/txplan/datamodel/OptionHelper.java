package sytavio.txplan.datamodel;

public class OptionHelper extends Node
{
}
