package ralradex.tools;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Vector;

import ralradex.iserver.IBaseProxy;
import ralradex.types.RxSettings;

public class Printer3DSettings {
	//========================================================================================
	// 3D Printer
	//========================================================================================
	public static class Printer3D {
		public String	name			= "";
		public double	thickness		= 2.0;
		public double	gapToTeeth		= 0.0;
		public double	gapToSleeve		= 0.0;
		public boolean	isFactory		= true;
	}

	//========================================================================================
	// Setting keys:
	// 2300-2329	-> factory printers, as many as fits in the space
	// 2330-2399	-> userdefined printers, as many as fits
	// 2400			-> "version"
	//
	//========================================================================================

	//========================================================================================
	// get 3D Printers
	//========================================================================================
	public static Printer3D[] get3DPrinters(IBaseProxy proxy) {
		try {
			final String firstFactory = RxSettings.getGS(RxSettings.KEY_GS_3D_PRINTERS_FIRST_FACTORY, "");
			final String firstUserdef = RxSettings.getGS(RxSettings.KEY_GS_3D_PRINTERS_FIRST_USERDEF, "");
			// Empty first entries in both lists mean nothing was stored yet, so the factory list
			// is written before reading.
			if ((firstFactory == null || firstFactory.length() <= 0) && (firstUserdef == null || firstUserdef.length() <= 0)) {
				refreshFactoryPrinterList(proxy); // initialize factory printers, writes them to DB!!									
			}
			else {
				final String activeVersion = RxSettings.getGS(RxSettings.KEY_GS_FACTORY_3D_PRINTERS_VERSION_IN_USE, "bigbang");
				// Any stored version other than the one refreshFactoryPrinterList writes triggers
				// a rewrite of the factory entries.
				if (!activeVersion.equalsIgnoreCase("28.3.2018")) {
					refreshFactoryPrinterList(proxy);		// update listing
				}
			}
			final int maxFactories = 30;
			final int maxUserdefs = 70;
			int factories = 0;
			int userdefs = 0;

			Printer3D[] printersUserdef = new Printer3D[maxUserdefs];
			Printer3D[] printersFactory = new Printer3D[maxFactories];
			Gson gson = new Gson();

			// read the printers from settings:
			int i;
			for (i=0; i<maxUserdefs; ++i) {
				// Stops at the first empty entry, which save3DPrinterList writes as the list
				// terminator; stale entries after it are ignored.
				final String u = RxSettings.getGS(2330 + i, "");		// jsoned
				if (u == null || u.length() <= 0) {
					break;
				}
				// The stored flag is overridden: the key range alone decides whether a printer
				// counts as factory.
				final Printer3D p = gson.fromJson(u, Printer3D.class);
				p.isFactory = false;
				printersUserdef[i] = p;
				++userdefs;
			}
			for (i=0; i<maxFactories; ++i) {
				final String f = RxSettings.getGS(2300 + i, "");		// jsoned
				if (f == null || f.length() <= 0) {
					break;
				}
				final Printer3D p = gson.fromJson(f, Printer3D.class);
				p.isFactory = true;
				printersFactory[i] = p;
				++factories;
			}

			// combine these listings without duplicate named printers, userdef printers keep their names first
			final Vector<String> names = new Vector<>();
			final Printer3D[] printers = new Printer3D[userdefs + factories];
			for (i=0; i<userdefs; ++i) {
				// Comparison is case-sensitive, so names differing only in case are kept as they
				// are.
				while (names.indexOf(printersUserdef[i].name) >= 0) {
					// assert duplicate/not unique name of userdef printer
					makePrinterNameUnique(printersUserdef[i]);
				}
				names.add(printersUserdef[i].name);
				printers[i] = printersUserdef[i];
			}
			// Factory printers are renamed on a clash because user-defined names were taken first;
			// renames live only in memory until saved.
			for (i=0; i<factories; ++i) {
				while (names.indexOf(printersFactory[i].name) >= 0) {
					// assert duplicate/not unique name of factory printer
					makePrinterNameUnique(printersFactory[i]);
				}
				names.add(printersFactory[i].name);
				printers[userdefs + i] = printersFactory[i];
			}
			return printers;

		} catch (final Throwable ex) {
			RxLogWriter.LOG.error(ex);
		}
		return null;
	}

	//========================================================================================
	// append or increase a "(number)" postfix in the printer name
	//========================================================================================
	private static void makePrinterNameUnique(Printer3D p) {
		final String n = p.name;
		boolean hadPostfix = false;
		int postfixPos = n.length();
		int postfixNum = 2;
		if (n.endsWith(")")) {
			// replace or create posfix "(number)"
			int pos = n.length() - 1;	// skip ")"
			while (pos > 0) {
				--pos;
				if (n.charAt(pos) == '(') {
					// got "(" as the postfix
					final String numCandi = n.substring(pos + 1, n.length() - 1);
					try {
						final int num = Integer.parseInt(numCandi);	// this is the number already in string
						postfixPos = pos;
						postfixNum = num + 1;	// our new number is greater than the previous one
						hadPostfix = true;
					} catch (final Exception ex) {
						// no problem, just use default values
					}
					break;	// end loop
				}
			}
		}
		p.name = n.substring(0, postfixPos) + (hadPostfix ? "" : " ") + "(" + postfixNum + ")";
	}


	//========================================================================================
	// add new "userdef" printer
	//========================================================================================
	public static boolean addNewUserdefPrinter(Printer3D printer, IBaseProxy proxy) {
		final int maxUserdefs = 70;
		printer.isFactory = false;
		final Printer3D[] printers = get3DPrinters(proxy);
		// check that there is room for another userdef:
		int sofar=0;
		for (int i=0; i<printers.length; ++i) {
			if (!printers[i].isFactory) {
				++sofar;
			}
		}
		if (sofar >= maxUserdefs) {
			// "full"
			return false;
		}

		// make room by one more printer (and the printer is userdef)
		final Printer3D[] newList = new Printer3D[printers.length + 1];
		// Placed first, so it is stored at 2330 and the existing user-defined entries shift up one
		// key.
		newList[0] = printer;	// this goes first
		for (int i=0; i<printers.length; ++i) {
			newList[i+1] = printers[i];
		}
		return saveAllPrinters(newList, proxy);
	}

	//========================================================================================
	// delete a printer by name
	//========================================================================================
	public static void deletePrinterNamed(String n, IBaseProxy proxy) {
		Printer3D[] all = get3DPrinters(proxy);
		final Printer3D[] newlist = new Printer3D[all.length];
		int j = 0;
		for (int i=0; i<all.length; ++i) {
			// Case-insensitive, so every printer whose name matches in any case is removed.
			if (!all[i].name.equalsIgnoreCase(n)) {
				// save this one
				newlist[j++] = all[i];
			}
			// else happy skip
		}
		// do not re-use max list counts here for factories and userdefs, rather based on array
		saveAllPrinters(Arrays.copyOf(newlist, j), proxy);
	}

	//========================================================================================
	// save printers split into factory and userdef lists
	//========================================================================================
	public static boolean saveAllPrinters(Printer3D[] printers, IBaseProxy proxy) {
		int userdefs = 0;
		int factories = 0;
		final int maxUserdefs = 70;
		final int maxFactories = 30;
		for (int i=0; i<printers.length; ++i) {
			if (printers[i].isFactory) {
				++factories;
			}
			else {
				++userdefs;
			}
		}

		Printer3D[] printersUserdef = new Printer3D[userdefs];
		Printer3D[] printersFactory = new Printer3D[factories];
		int ud = 0;
		int fa = 0;
		for (int i=0; i<printers.length; ++i) {
			if (printers[i].isFactory) {
				printersFactory[fa++] = printers[i];
			}
			else {
				printersUserdef[ud++] = printers[i];
			}
		}
		save3DPrinterList(printersFactory, 2300, maxFactories, proxy);
		save3DPrinterList(printersUserdef, 2330, maxUserdefs, proxy);

		return (userdefs <= maxUserdefs && factories <= maxFactories);
	}

	//========================================================================================
	// Reset printer settings to a clean state (test helper)
	//========================================================================================
	public static void TESTCODE_resetPrintersToCleanList(IBaseProxy proxy, int userId) {
		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(2105, "0", userId, proxy);
		// Empty first entries make the next get3DPrinters call rewrite the factory list.
		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(2400, "bigbang", -1, proxy);
		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(2300, "", -1, proxy);
		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(2330, "", -1, proxy);
	}


	//========================================================================================
	// Initialize factory printers list with known values:
	//========================================================================================
	private static void refreshFactoryPrinterList(IBaseProxy proxy) {
		Gson gson = new Gson();
		Printer3D[] fprinters = gson.fromJson(
			"[{\"name\":\"Taltalor Creo\",\"isFactory\":true,\"thickness\":2.0,\"gapToTeeth\":0.13,\"gapToSleeve\":0.07}, {\"name\":\"Formlabs Form 2\",\"isFactory\":true,\"thickness\":2.0,\"gapToTeeth\":0.07,\"gapToSleeve\":0.0}, {\"name\":\"Stratasys OBJET EDEN260VS\",\"isFactory\":true,\"thickness\":2.0,\"gapToTeeth\":0.02,\"gapToSleeve\":-0.1}]"
			, Printer3D[].class);
		// Overwrites only the factory keys from 2300 onward; user-defined entries are untouched.
		save3DPrinterList(fprinters, 2300, 30 ,proxy);
		// mark as refreshed
		RxSettings.insertOrUpdateSettingToGlobalSettings(2400, "28.3.2018" ,proxy);
	}

	//========================================================================================
	// store printers as json, terminating the list with an empty entry
	//========================================================================================
	private static void save3DPrinterList(Printer3D[] printers, int keyBase, int maxCount,
			IBaseProxy proxy) {
		int top = Math.min(printers.length, maxCount);
		Gson gson = new Gson();
		for (int i=0; i<top; ++i) {
			final String json = gson.toJson(printers[i]);
			RxSettings.insertOrUpdateSettingToGlobalSettings(keyBase + i, json, proxy);
		}
		if (top < maxCount) {
			RxSettings.insertOrUpdateSettingToGlobalSettings(keyBase + top, "", proxy);
		}
	}

}
