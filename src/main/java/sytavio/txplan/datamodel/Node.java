package sytavio.txplan.datamodel;

public class Node implements Cloneable
{
}
