package sytavio.txplan.datamodel;

public class Plan extends Node
{
}
