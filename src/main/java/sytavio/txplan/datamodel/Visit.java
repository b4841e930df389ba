package sytavio.txplan.datamodel;

public class Visit extends Node
{
}
