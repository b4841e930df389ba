package sytavio.medicalhistory;

public class OverstrickableAttribute
{
}
