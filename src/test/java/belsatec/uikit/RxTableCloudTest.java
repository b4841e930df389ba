package belsatec.uikit;

import static org.junit.Assert.assertEquals;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * A cloud table built on a plain table model shows that model's rows.
 */
public class RxTableCloudTest {

	@Test
	public void plainModelRowsAreCounted() {
		RxTableCloud table = new RxTableCloud(new DefaultTableModel(2, 3));
		assertEquals(2, table.getRowCount());
	}
}
