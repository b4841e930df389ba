package sytavio.model;

public class Perio
{
}
