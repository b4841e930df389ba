package sytavio.medicalhistory;

public class MedicationSummary
{
}
