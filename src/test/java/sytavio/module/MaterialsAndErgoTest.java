/*
 * Starts the record module against in-process stubs that all share one store in a temporary
 * directory, and seeds that store with one filling material and one ergonomics event. On the event
 * thread it then checks the admin page's group list, the filling group that loads once a patient
 * is set, and the ergonomics panel's date combo. The order of calls matters: initModule runs
 * before the admin module or any UI is made, and the patient is set only after createUI and
 * setUser.
 */
package sytavio.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.RxApplicationAdapter;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxTimeTools;
import ralradex.types.ErgoEvent;

import renvitec.module.DRImagingModule;

import romexis_lib_clinic.iserver.IClinicProxy;

import serverstub.BaseProxyStub;
import serverstub.ClinicProxyStub;
import serverstub.DentalRecordProxyStub;
import serverstub.ResourceProxyStub;
import serverstub.Store;
import serverstub.StoreProxy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.User;

import telravex.model.ViewerData;

import zendania.iserver.IRomexisProxy;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.Material;

import sytavio.enums.MaterialGroupType;
import sytavio.materials.MaterialsMgr;
import sytavio.ui.DentalRecord;
import sytavio.ui.ErgoPanel;

/**
 * The record module's administration page lists the clinic's materials catalogue, and the
 * record, once a patient is opened, offers its materials by group; the record's ergonomics
 * timeline offers the dates the clinic proxy has dental unit events on for the patient.
 */
public class MaterialsAndErgoTest
{
	/**
	 * Searches depth-first in pre-order: each child is tested before its own descendants and
	 * before the next sibling, so the first match in that order wins. It returns null when nothing
	 * under c is of the type.
	 */
	private static Component find(Container c, Class<?> type)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k))
				return k;
			if (k instanceof Container)
			{
				Component f = find((Container) k, type);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	@Test
	public void catalogueAndErgonomicsComeFromTheServer() throws Exception
	{
		// Every step builds Swing frames and panels, so without a display JUnit skips the test
		// rather than failing it.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File data = Files.createTempDirectory("drmaterials").toFile();
		Store store = new Store(data);
		ViewerData vd = new ViewerData();
		IDentalRecordProxy proxy = new DentalRecordProxyStub(store);
		// The resource and clinic stubs go through StoreProxy.create against their interfaces,
		// while the dental record and base stubs are used as they are. All four share the same
		// store, so data inserted through one is seen by the others.
		IResourceProxy rp = StoreProxy.create(IResourceProxy.class, new ResourceProxyStub(vd, store), store);
		IBaseProxy bp = new BaseProxyStub(vd, store, data);
		IClinicProxy cp = StoreProxy.create(IClinicProxy.class, new ClinicProxyStub(store), store);
		Material m = new Material();
		m.setMaterialType(MaterialGroupType.FILLING.intValue());
		m.setProductName("Flow A2");
		m.setBrand("Acme");
		proxy.insertMaterial(m);
		// The event's 5 and 43 are the same numbers as the user's person ID and the patient's
		// person ID below, and its 1 and 30 are the two ints in the user's set. Its date part is
		// what the ergonomics combo must later show.
		store.insert(new ErgoEvent(1, 30, RxTimeTools.dateTimeToLong(20261201, 100000000), "Unit 1", "Drill", 5, 43));

		JFrame frame = new JFrame();
		Person up = new Person();
		up.setPersonID(5);
		CUser user = new CUser(new CPerson(up, new LinkedList<>(), new LinkedList<>()), new User(), new LinkedList<>(),
				new HashSet<>(Arrays.asList(1, 30)));
		RxApplicationAdapter app = new RxApplicationAdapter()
		{
			public IDentalRecordProxy getDentalRecordProxy() { return proxy; }
			public IResourceProxy getResourceProxy() { return rp; }
			public IBaseProxy getBaseProxy() { return bp; }
			public IRomexisProxy getClinicProxy() { return cp; }
			public JFrame getMainFrame() { return frame; }
			public CUser getCurrentUser() { return user; }
			public Device getClientWorkstation() { return new Device(); }
		};
		Person pp = new Person();
		pp.setPersonID(43);
		CPatient patient = new CPatient(pp, (Address) null);

		// invokeAndWait rethrows an assertion error raised inside, wrapped in an
		// InvocationTargetException, so a failed check still fails the test.
		SwingUtilities.invokeAndWait(() -> {
			MaterialsMgr.setMaterials(null);
			DRModule module = new DRModule(new DRImagingModule(false));
			module.initModule(app);
			IAdminModule admin = module.getAdminModule();
			admin.createUI();
			admin.setUser(user);
			JList<?> groups = (JList<?>) find(admin.getMainPanel(), JList.class);
			// Index 2 of the group model must be FILLING; the assertion catches any change in the
			// group order.
			groups.setSelectedValue(groups.getModel().getElementAt(2), false); // FILLING
			assertEquals("FILLING", groups.getSelectedValue().toString());

			module.createUI();
			module.setUser(user);
			module.setPatient(patient);
			// The name joins the inserted product name with its brand in parentheses.
			assertEquals("Flow A2 (Acme)", MaterialsMgr.getMaterialsInGroup(MaterialGroupType.FILLING).getFirst().getName());

			DentalRecord dr = module.getDentalRecordServices().getDentalRecord();
			ErgoPanel ergo = (ErgoPanel) find(dr.getBottomPanel(), ErgoPanel.class);
			JComboBox<?> dates = null;
			// Only the first child of the ergonomics panel is scanned. The last combo whose first
			// item is the event's formatted date is kept, and dates stays null if no combo
			// matches.
			for (Component k : ((Container) ergo.getComponent(0)).getComponents())
				if (k instanceof JComboBox && ((JComboBox<?>) k).getItemCount() > 0
						&& ((JComboBox<?>) k).getItemAt(0).equals(RxTimeTools.formatDate(20261201)))
					dates = (JComboBox<?>) k;
			assertTrue("the event date is offered", dates != null);
			module.exitModule();
		});
	}
}
