package vallanix.patient;
import java.time.LocalDate;
import java.time.LocalDateTime;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.canvas.Canvas;

import belsatec.imodule.IPatientPanelFx;
import valroro.types.CQREntry;
import valroro.types.CWorklistEntry;
import solmetra.types.CPatient;

/**
 * Holds the row types of the patient panel. Each keeps its fields in JavaFX properties, which
 * listeners can observe.
 */
public class PatientPanelFx implements IPatientPanelFx {

	/******************************************************************************************************************/
	/* Internal Types */
	/******************************************************************************************************************/
	// Query Result
	public static class QREntry {

		public CQREntry m_QREntry;

		private final SimpleStringProperty personId;
		private final SimpleStringProperty lastName;
		private final SimpleStringProperty firstName;
		private final ObjectProperty<LocalDate> dateOfBirth;
		/**
		 * The study count is kept as text, not as a number.
		 */
		private final SimpleStringProperty numberOfStudies;
		private final SimpleStringProperty status;


		private QREntry(String id, String lName, String fName, LocalDate dob, String numberOfStudies, String status) {
			personId = new SimpleStringProperty(id);
			lastName = new SimpleStringProperty(lName);
			firstName = new SimpleStringProperty(fName);
			// Bean and name let a listener tell which property changed; the string properties
			// carry neither.
			dateOfBirth = new SimpleObjectProperty<LocalDate>(this, "dateOfBirth", dob);
			this.numberOfStudies = new SimpleStringProperty(numberOfStudies);
			this.status = new SimpleStringProperty(status);
		}

		public String getFirstName() {
			return firstName.get();
		}

		public void setFirstName(String fName) {
			firstName.set(fName);
		}

		public String getLastName() {
			return lastName.get();
		}

		public void setLastName(String lName) {
			lastName.set(lName);
		}
		
		public String getPersonId() {
			return personId.get();
		}

		public void setPersonId(String fName) {
			personId.set(fName);
		}
		
		public String getNumberOfStudies() {
			return numberOfStudies.get();
		}

		public void setNumberOfStudies(String nrOfStudies) {
			numberOfStudies.set(nrOfStudies);
		}
		
		public String getStatus() {
			return status.get();
		}

		public void setStatus(String fName) {
			status.set(fName);
		}

		public LocalDate getDateOfBirth() {
			return dateOfBirth.get();
		}

		public void setDateOfBirth(LocalDate dob) {
			dateOfBirth.set(dob);
		}
	}

	/**
	 * One worklist row. m_WorklistEntry carries the CWorklistEntry it came from.
	 */
	public static class Worklist {
		public CWorklistEntry m_WorklistEntry;
		private final SimpleStringProperty lastName;
		private final SimpleStringProperty firstName;
		private final SimpleStringProperty personId;
		private final SimpleIntegerProperty age;
		private final SimpleStringProperty gender;
		private final SimpleStringProperty modality;
		private final SimpleStringProperty provider;
		private final SimpleStringProperty description;
		private final SimpleStringProperty aenumber;
		private final SimpleStringProperty local;
		
		private final ObjectProperty<LocalDate> dob;
		
		private Worklist(String lName, String fName, String id, Integer age, String gender, String modality, String provider, String description, String aenumber, LocalDate dob, String local) {
			this.firstName = new SimpleStringProperty(fName);
			this.lastName = new SimpleStringProperty(lName);
			this.personId = new SimpleStringProperty(id);
			// With no age given, the property itself stays null rather than holding 0, so a
			// missing age and an age of 0 stay distinct.
			this.age = (age == null?null:new SimpleIntegerProperty(age));
			this.gender = new SimpleStringProperty(gender);
			this.modality = new SimpleStringProperty(modality);
			this.provider = new SimpleStringProperty(provider);
			this.description = new SimpleStringProperty(description);
			this.aenumber = new SimpleStringProperty(aenumber);
			this.dob = new SimpleObjectProperty<LocalDate>(this, "dob", dob);
			this.local = new SimpleStringProperty(local);
		}
		
		public String getFirstName() {
			return firstName.get();
		}

		public void setFirstName(String fName) {
			firstName.set(fName);
		}

		public String getLastName() {
			return lastName.get();
		}

		public void setLastName(String lName) {
			lastName.set(lName);
		}
		
		public String getPersonId() {
			return personId.get();
		}

		public void setPersonId(String fName) {
			personId.set(fName);
		}
		
		/**
		 * Returns null when the row was built without an age.
		 */
		public Integer getAge() {
			return (age==null?null:age.get());
		}

		public void setAge(Integer agePar) {
			age.set(agePar);
		}
		
		public String getGender() {
			return gender.get();
		}

		public void setGender(String fName) {
			gender.set(fName);
		}

		public String getModality() {
			return modality.get();
		}

		public void setModality(String fName) {
			modality.set(fName);
		}
		
		public String getProvider() {
			return provider.get();
		}

		public void setProvider(String fName) {
			provider.set(fName);
		}
		
		public String getDescription() {
			return description.get();
		}

		public void setDescription(String fName) {
			description.set(fName);
		}
		
		public String getAENumber() {
			return aenumber.get();
		}

		public void setAENumber(String fName) {
			aenumber.set(fName);
		}
		
		public LocalDate getDob() {
			return dob.get();
		}

		public void setDob(LocalDate fName) {
			dob.set(fName);
		}
		
		public String getLocal() {
			return local.get();
		}

		public void setLocal(String fName) {
			local.set(fName);
		}
	}
	
	/**
	 * One patient row. m_CPatient and m_DisplayName are not set by the constructor and must be
	 * filled in afterwards.
	 */
	public static class Person {
		/**
		 * Plain field, not a property, so replacing the image notifies no listener.
		 */
		private Canvas image; 
		private final SimpleStringProperty lastName;
		private final SimpleStringProperty firstName;
		private final SimpleStringProperty personId;
		private final SimpleIntegerProperty age;
		private final SimpleStringProperty gender;
		private final SimpleStringProperty comments;
		private final ObjectProperty<LocalDateTime> date;
		
		private Person(String fName, String lName, String id, Integer age, String gender, String comments, LocalDateTime date) {
			this.firstName = new SimpleStringProperty(fName);
			this.lastName = new SimpleStringProperty(lName);
			this.personId = new SimpleStringProperty(id);
			// age must not be null, because it is unboxed to int here and a null throws
			// NullPointerException. So unlike a Worklist row, a Person always has an age and
			// getAge never returns null.
			this.age = new SimpleIntegerProperty(age);
			this.gender = new SimpleStringProperty(gender);
			this.comments = new SimpleStringProperty(comments);
			this.date = new SimpleObjectProperty<LocalDateTime>(this, "date", date);
		}
		
		public void setImage(Canvas value) {
			image = value;
		}
		
		public Canvas getImage() {
			return image;
		}
		
		public String getFirstName() {
			return firstName.get();
		}

		public void setFirstName(String fName) {
			firstName.set(fName);
		}

		public String getLastName() {
			return lastName.get();
		}

		public void setLastName(String lName) {
			lastName.set(lName);
		}
		
		/**
		 * Element 0 is the shown id text and element 1 is the CPatient person id turned into text,
		 * e.g. 42 becomes "42". m_CPatient must be set before this is called, or it throws
		 * NullPointerException.
		 */
		public String[] getPersonId() {
			return new String[] {personId.get(), "" + m_CPatient.getPersonID()};
		}

		public void setPersonId(String fName) {
			personId.set(fName);
		}
		
		public Integer getAge() {
			return age.get();
		}

		public void setAged(Integer fName) {
			age.set(fName);
		}
		
		public String getGender() {
			return gender.get();
		}

		public void setGender(String fName) {
			gender.set(fName);
		}
		
		public String getComments() {
			return comments.get();
		}

		public void setComments(String fName) {
			comments.set(fName);
		}
		
		public LocalDateTime getDate() {
			return date.get();
		}

		public void setDate(LocalDateTime fName) {
			date.set(fName);
		}
		
		public CPatient m_CPatient;
		public String m_DisplayName;
	}
	
}
