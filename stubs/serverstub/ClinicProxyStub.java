// Stands in for the outside server host's clinic proxy: the ergonomics events the clinic's dental
// units record, kept in the server stand-in's Store (ralradex.types.ErgoEvent records). The
// clinic's devices are answered from the Store by StoreProxy.
package serverstub;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeSet;

import ralradex.types.ErgoEvent;

import solmetra.typesg.Device;

/**
 * An event's m_DateTime holds its date (yyyymmdd) in the upper 32 bits and its time in the lower
 * ones (RxTimeTools.dateTimeToLong).
 */
public class ClinicProxyStub {

	private final Store m_Store;

	public ClinicProxyStub(Store store) {
		m_Store = store;
	}

	/** The dates with events for the patient, oldest first. */
	public LinkedList<Integer> getErgoEventDates(int patientID) {
		TreeSet<Integer> dates = new TreeSet<>();
		for (ErgoEvent e : m_Store.all(ErgoEvent.class))
			if (e.m_Patient == patientID)
				dates.add((int) (e.m_DateTime >> 32));
		return new LinkedList<>(dates);
	}

	/** The providers with events for the patient on the date. */
	public LinkedList<Integer> getErgoEventProviders(int patientID, int date) {
		TreeSet<Integer> providers = new TreeSet<>();
		for (ErgoEvent e : m_Store.all(ErgoEvent.class))
			if (e.m_Patient == patientID && (int) (e.m_DateTime >> 32) == date)
				providers.add(e.m_Provider);
		return new LinkedList<>(providers);
	}

	/**
	 * The provider's events for the patient after from (the timeline polls with its last event's
	 * time) up to to (-1: no limit), of the unit with the ID (null: all units), oldest first.
	 */
	public LinkedList<ErgoEvent> getErgoEvents(Integer unitID, int providerID, int patientID, long from, long to) {
		String unit = null;
		if (unitID != null)
			for (Device d : m_Store.all(Device.class))
				if (d.getDeviceID() == unitID)
					unit = d.getDeviceName();
		LinkedList<ErgoEvent> events = new LinkedList<>();
		for (ErgoEvent e : m_Store.all(ErgoEvent.class))
			if (e.m_Patient == patientID && e.m_Provider == providerID && e.m_DateTime > from
					&& (to == -1 || e.m_DateTime <= to) && (unitID == null || (unit != null && unit.equals(e.m_UnitName))))
				events.add(e);
		events.sort(Comparator.comparingLong(e -> e.m_DateTime));
		return events;
	}
}
