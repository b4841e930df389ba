// Stands in for the outside server host's base proxy: global settings (in the server stand-in's
// Store), the server's clock, and the server's system files (files in <data folder>/sysfiles, else
// the templates under sysfiles/ on the class path); local settings are the viewer's in-memory adapter over ViewerData.
package serverstub;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;

import telravex.model.ViewerData;
import telravex.proxy.BaseProxyAdapter;

/**
 * Global settings are records keyed by setting key and person (0: for all users).
 */
public class BaseProxyStub extends BaseProxyAdapter {

	private final Store m_Store;
	private final File m_SysFiles;

	public BaseProxyStub(ViewerData viewerData, Store store, File dataFolder) {
		super(viewerData);
		m_Store = store;
		m_SysFiles = new File(dataFolder, "sysfiles");
		m_SysFiles.mkdirs();
	}

	@Override
	public LinkedList<GlobalSetting> selectGlobalSettings() {
		return m_Store.all(GlobalSetting.class);
	}

	/** Removes the old settings and stores the new ones. */
	@Override
	public LinkedList<GlobalSetting> saveGlobalSettings(LinkedList<GlobalSetting> oldSettings, LinkedList<GlobalSetting> newSettings) {
		if (oldSettings != null)
			for (GlobalSetting gs : oldSettings)
				m_Store.delete(gs);
		if (newSettings != null)
			for (GlobalSetting gs : newSettings)
				replaceGlobalSettingValue(gs);
		return selectGlobalSettings();
	}

	@Override
	public LinkedList<GlobalSetting> upsertGlobalSettings(LinkedList<GlobalSetting> oldSettings, LinkedList<GlobalSetting> newSettings, int saveMode) {
		return saveGlobalSettings(oldSettings, newSettings);
	}

	/** Replaces the setting with the same key and person, or adds it. */
	@Override
	public GlobalSetting replaceGlobalSettingValue(GlobalSetting gs) {
		for (GlobalSetting old : m_Store.all(GlobalSetting.class))
			if (old.getSKey() == gs.getSKey() && old.getPersonID() == gs.getPersonID())
				return m_Store.update(old, gs);
		return insertGlobalSettingValue(gs);
	}

	@Override
	public GlobalSetting insertGlobalSettingValue(GlobalSetting gs) {
		gs.setSettingID(0);
		return m_Store.insert(gs);
	}

	/** A new launch target gets the next record ID (the store does not know its getter, getLtID, by name). */
	@Override
	public LaunchTarget insertLaunchTarget(LaunchTarget target) {
		if (target.getLtID() == 0)
			target.setLtID(m_Store.nextID());
		return m_Store.insert(target);
	}

	@Override
	public RxDateTime getServerTime() {
		return new RxDateTime(RxTimeTools.getDateInt(), RxTimeTools.getTimeInt(), System.currentTimeMillis());
	}

	@Override
	public byte[] getSysFile(String fileName) throws Exception {
		return getSysFile(null, fileName);
	}

	/** The file's bytes, or null when the server has no such file. */
	@Override
	public byte[] getSysFile(String moduleName, String fileName) throws Exception {
		File dir = moduleName == null ? m_SysFiles : new File(m_SysFiles, new File(moduleName).getName());
		File file = new File(dir, new File(fileName.replace('\\', '/')).getName());
		if (file.isFile())
			return Files.readAllBytes(file.toPath());
		// else the server's installed system files: the report templates shipped under sysfiles/
		try (java.io.InputStream in = BaseProxyStub.class.getResourceAsStream("/sysfiles/" + file.getName())) {
			return in == null ? null : in.readAllBytes();
		}
	}

	@Override
	public void saveSysFile(String fileName, byte[] data) throws Exception {
		Files.write(new File(m_SysFiles, new File(fileName.replace('\\', '/')).getName()).toPath(), data);
	}
}
