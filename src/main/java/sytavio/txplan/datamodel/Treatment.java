package sytavio.txplan.datamodel;

public class Treatment extends Node
{
}
