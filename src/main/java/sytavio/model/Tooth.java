package sytavio.model;

public class Tooth
{
}
