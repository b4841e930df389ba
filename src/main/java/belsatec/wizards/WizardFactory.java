/*
 * Builds wizard panels on demand for the application. The first call to any public lookup decides,
 * from the app's feature licenses, which WizardKey entries exist. Each entry's Node stays null
 * until getWizardUI loads its FXML and caches the result. Lookups and the license check are
 * synchronized on the factory, so the background preload thread and other callers cannot load the
 * same wizard twice.
 */
package belsatec.wizards;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;

import ralradex.tools.RxLogWriter;

public class WizardFactory {
	
	private final IRxApplication m_app;
	private Map<WizardKey, Node> m_availableWizards;
	
	public WizardFactory(IRxApplication app) {
		m_availableWizards = null;
		m_app = app;
	}

	public synchronized List<WizardKey> getAvailableWizards()	{
		ensureAvailableWizardsMapExists();
		
		ArrayList<WizardKey> wizardKeys = new ArrayList<WizardKey>(m_availableWizards.keySet());
		// Sorting by ordinal lists wizards in enum declaration order, with implant planning before
		// smile design, whatever order the HashMap holds them in.
		wizardKeys.sort((key1, key2) -> key1.ordinal() - key2.ordinal());
		
		return wizardKeys;
	}

	public synchronized Node getWizardUI(WizardKey key)	{
		ensureAvailableWizardsMapExists();

		if(!m_availableWizards.containsKey(key)) {
			return null;
		}
		
		// UI is loaded lazily on first request
		Node ui = m_availableWizards.get(key);
		if(ui == null) {
			ResourceBundle resources = ResImg.getResourceBundle();
			ui = loadWizard(key.getResourceURL(), resources);
			// A failed load returns null, and that null is stored back, so the next request tries
			// to load again.
			m_availableWizards.replace(key, ui);
		}
		
		return ui;
	}

	public void loadAllWizardsInBackground() {
		new Thread(() -> {
			// Keys that are not licensed get null from getWizardUI, so the loop skips loading
			// them.
			WizardKey[] keys = WizardKey.values();
			for(WizardKey key : keys) {
				getWizardUI(key);
			}
		}).start();			
	}
	
	private synchronized void ensureAvailableWizardsMapExists()	{
		if(m_availableWizards == null) {
			m_availableWizards = new HashMap<>();
			
			// Licenses are read only when the map is first built; later license changes do not
			// alter the map.
			if(m_app.isFeatureLicensed(104)) {
				m_availableWizards.put(WizardKey.IMPLANT_PLANNING, null);					
			} 
			
			if(m_app.isFeatureLicensed(152) || m_app.isFeatureLicensed(153)) {
				m_availableWizards.put(WizardKey.SMILE_DESIGN, null);
			}
		}
	}
	
	private Node loadWizard(URL url, ResourceBundle resources)	{
		FXMLLoader loader = new FXMLLoader(url, resources);
		Node node = null;
		WorkflowWizardController controller = null;
		
		try {
			node = loader.load();
			controller = loader.getController();
			
			controller.init(m_app);
			
		} catch (IOException e) {
			RxLogWriter.LOG.debug("Failed loading a wizard");
			return null;
		}
		
		return node;
	}
}
