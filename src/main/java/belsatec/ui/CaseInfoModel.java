/*
 * Holds one case as four JavaFX string properties: patient name, lab id, case id and app name,
 * each filled from the constructor. Plain getters read the current values, while the property
 * accessors hand out the live objects, so a table column or binding sees any later change made
 * through them.
 */
package belsatec.ui;

import javafx.beans.property.SimpleStringProperty;

public class CaseInfoModel {

    private SimpleStringProperty name;
    private SimpleStringProperty labId;
    private SimpleStringProperty caseId;
    private SimpleStringProperty appName;

    public CaseInfoModel(String patient_name, String lab_id, String case_id, String appName) {
        this.name = new SimpleStringProperty(patient_name);
        this.labId = new SimpleStringProperty(lab_id);
        this.caseId = new SimpleStringProperty(case_id);
        this.appName = new SimpleStringProperty(appName);
    }

    public String getName() {
        return name.get();
    }

    public String getLabId() {
        return labId.get();
    }

    public String getCaseId() {
        return caseId.get();
    }

    public String getAppName() { return appName.get(); }

    public SimpleStringProperty nameProperty(){
        return name;
    }

    public SimpleStringProperty labIdProperty(){
        return labId;
    }

    public SimpleStringProperty caseIdProperty() {
        return caseId;
    }

    public SimpleStringProperty appNameProperty() { return appName; }
}
