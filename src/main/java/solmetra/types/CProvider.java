package solmetra.types;

import java.util.LinkedList;

import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * A person handled as a provider (a person whose attribute CPerson.AT_IS_PROVIDER is set), with
 * the person's attributes and addresses.
 */
public class CProvider extends CPerson {

	private static final long serialVersionUID = 1L;

	public CProvider(Person person, LinkedList<PersonAttrib> personAttributes, LinkedList<Address> addresses) {
		super(person, personAttributes, addresses);
	}

	/**
	 * Uses the components of cperson, not copies, as the CPatient copy constructor does.
	 */
	public CProvider(CPerson cperson) {
		super(cperson);
	}
}
