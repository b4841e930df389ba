package sytavio.txplan.datamodel;

public class TreatmentPlanDataModel
{
}
