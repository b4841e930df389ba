package vallanix.module;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * The patient module tells the listeners registered with it when the current patient changes.
 */
public class PatientModuleTest {

	@Test
	public void registeredListenerHearsPatientChange() {
		PatientModule module = new PatientModule();
		List<CPatient> heard = new ArrayList<>();
		module.addPatientChangedListener(heard::add);
		CPatient patient = new CPatient(new Person(), null);
		module.setPatient(patient);
		assertEquals(List.of(patient), heard);
	}
}
