package sytavio.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Assume;
import org.junit.Test;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.Material;
import serverstub.DentalRecordProxyStub;
import serverstub.Store;
import sytavio.enums.MaterialGroupType;
import sytavio.res.ResDR;

/**
 * Managing the materials catalogue on the server.
 */
public class MaterialsManagementPanelTest
{
	/** An edit the server refuses leaves the material listed as it was. */
	@Test
	public void editRefusedByServerKeepsOldMaterial() throws Exception
	{
		MaterialsManagementPanel panel = pressOnFlow(ResDR.L_EDIT_MATERIAL, w -> {
			if (w instanceof MaterialEntryDialog)
			{
				((JTextField) components(w).stream().filter(c -> c instanceof JTextField).findFirst().get()).setText("Flow X");
				((MaterialEntryDialog) w).onOK();
			}
		});
		assertEquals("Flow (Acme)", panel.m_MaterialListModel.get(0).toString());
	}

	/** A deletion the server refuses leaves the material listed. */
	@Test
	public void deletionRefusedByServerKeepsMaterial() throws Exception
	{
		MaterialsManagementPanel panel = pressOnFlow(ResDR.L_DELETE_MATERIAL, w -> components(w).stream()
				.filter(c -> c instanceof JOptionPane).forEach(c -> ((JOptionPane) c).setValue(JOptionPane.YES_OPTION)));
		assertEquals(1, panel.m_MaterialListModel.size());
	}

	/** A new material the server refuses is reported to the user. */
	@Test
	public void insertRefusedByServerIsReported() throws Exception
	{
		List<JOptionPane> shown = new ArrayList<JOptionPane>();
		pressOnFlow(ResDR.L_NEW_MATERIAL, w -> {
			if (w instanceof MaterialEntryDialog)
				((MaterialEntryDialog) w).onOK();
			components(w).stream().filter(c -> c instanceof JOptionPane).forEach(c -> {
				shown.add((JOptionPane) c);
				((JOptionPane) c).setValue(JOptionPane.OK_OPTION);
			});
		});
		assertEquals(1, shown.size());
	}

	/** A catalogue the server cannot give leaves the groups selectable, with no material listed. */
	@Test
	public void groupSelectableWhenMaterialsCannotBeRead() throws Exception
	{
		IDentalRecordProxy proxy = (IDentalRecordProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IDentalRecordProxy.class }, (p, method, args) -> {
					throw new Exception("server down");
				});
		assertEquals(0, press(proxy, "", w -> {}).m_MaterialListModel.size());
	}

	/** A deleted material is not listed again when the panel reads the catalogue anew; the others are. */
	@Test
	public void deletedMaterialNotListedAgain() throws Exception
	{
		File data = Files.createTempDirectory("materials").toFile();
		IDentalRecordProxy proxy = new DentalRecordProxyStub(new Store(data));
		proxy.insertMaterial(filling("Composite X", "3M"));
		proxy.insertMaterial(filling("Flow", "Acme"));
		press(proxy, ResDR.L_DELETE_MATERIAL, w -> components(w).stream()
				.filter(c -> c instanceof JOptionPane).forEach(c -> ((JOptionPane) c).setValue(JOptionPane.YES_OPTION)));
		MaterialsManagementPanel panel = press(proxy, "", w -> {});
		assertEquals("[Flow (Acme)]", panel.m_MaterialListModel.toString());
	}

	private static Material filling(String name, String brand)
	{
		Material m = new Material();
		m.setMaterialType(MaterialGroupType.FILLING.intValue());
		m.setProductName(name);
		m.setBrand(brand);
		return m;
	}

	/**
	 * Lists one filling material from a server that refuses every update, selects it, presses the
	 * button and answers the dialog that opens with the given action.
	 */
	private MaterialsManagementPanel pressOnFlow(String button, Consumer<Window> answer) throws Exception
	{
		Material m = filling("Flow", "Acme");
		m.setMaterialID(1);
		IDentalRecordProxy proxy = (IDentalRecordProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IDentalRecordProxy.class }, (p, method, args) -> {
					if (method.getName().equals("selectMaterials"))
						return new LinkedList<Material>(List.of(m));
					throw new Exception("server down");
				});
		return press(proxy, button, answer);
	}

	/**
	 * Opens the panel on the server's filling materials, selects the first, presses the button
	 * (none for "") and answers the dialog that opens with the given action.
	 */
	private MaterialsManagementPanel press(IDentalRecordProxy proxy, String button, Consumer<Window> answer) throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		MaterialsManagementPanel[] panel = new MaterialsManagementPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new MaterialsManagementPanel(null, proxy);
			List<Component> comps = components(panel[0]);
			JList groups = (JList) comps.stream().filter(c -> c instanceof JList).findFirst().get();
			for (int i = 0; i < panel[0].m_MaterialGroupListModel.size(); i++)
				if (((MaterialGroupWrapper) panel[0].m_MaterialGroupListModel.get(i)).getMaterialGroup() == MaterialGroupType.FILLING)
					groups.setSelectedIndex(i);
			((JList) comps.stream().filter(c -> c instanceof JList && c != groups).findFirst().get()).setSelectedIndex(0);
			Timer answering = new Timer(200, e -> {
				for (Window w : Window.getWindows())
					if (w.isShowing())
						answer.accept(w);
			});
			answering.start();
			comps.stream().filter(c -> c instanceof JButton && button.equals(((JButton) c).getText()))
					.forEach(c -> ((JButton) c).doClick());
			answering.stop();
		});
		return panel[0];
	}

	private static List<Component> components(Container c)
	{
		List<Component> l = new ArrayList<Component>();
		for (Component k : c.getComponents())
		{
			l.add(k);
			if (k instanceof Container)
				l.addAll(components((Container) k));
		}
		return l;
	}
}
