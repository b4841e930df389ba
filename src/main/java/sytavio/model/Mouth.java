package sytavio.model;

public class Mouth
{
}
