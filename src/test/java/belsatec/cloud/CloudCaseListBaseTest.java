package belsatec.cloud;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;

import sellemex.cloud.CloudChangeEvent;

/**
 * The cloud case list's since-date picker, picked by the user while a cloud event resets it from
 * another thread.
 */
public class CloudCaseListBaseTest {

	/** A date picked while a cloud event thread resets the picker does not lock up either thread. */
	@Test
	public void datePickedDuringPickerResetFinishes() throws Exception {
		CloudCaseListBase[] list = new CloudCaseListBase[1];
		Thread reset = new Thread(() -> list[0].updateCaselistSinceDatePicker());
		reset.setDaemon(true);
		CloudServicesProxyFacade services = new CloudServicesProxyFacade(new RxApplicationAdapter(), null) {
			@Override
			public void setCasesDateFrom(int casesDateFrom) {
				reset.start();
				while (reset.isAlive() && reset.getState() != Thread.State.BLOCKED)
					Thread.yield();
			}
		};
		list[0] = new CloudCaseListBase(services, null, new RxApplicationAdapter()) {
			@Override
			void setSelectedRow(int row) {
			}
			@Override
			void setSelectedRowInvoked(int row) {
			}
			@Override
			public void cloudChangeActionPerformed(CloudChangeEvent mcEvent) {
			}
		};
		list[0].createFilteringPanel();
		Thread pick = new Thread(() -> list[0].new ListSinceChangeListener().dateChanged(null));
		pick.setDaemon(true);
		pick.start();
		pick.join(5000);
		reset.join(5000);
		assertFalse("date pick locked up", pick.isAlive());
		assertFalse("picker reset locked up", reset.isAlive());
	}
}
