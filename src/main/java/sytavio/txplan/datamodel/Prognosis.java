package sytavio.txplan.datamodel;

public class Prognosis extends Node
{
}
