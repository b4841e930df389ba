package sytavio.medicalhistory;

public class MedHistTools
{
}
