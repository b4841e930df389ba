package sytavio.txplan.datamodel;

public class Option extends Node
{
}
