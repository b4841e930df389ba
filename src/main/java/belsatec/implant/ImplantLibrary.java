/*
 * Keeps an in-memory catalogue of implants, abutments, sleeves and crowns loaded through a
 * DatabaseController, indexes it by manufacturer and product line for display, and tracks the
 * implant, abutment and sleeve currently selected so their colour and size can be drawn. resetData
 * is the central step: it replaces the implant, abutment and sleeve collections with fresh ones
 * from the controller, rebuilds the manufacturer-to-product-line tables (plain, favourite and
 * fixation-pin variants) and fires change events as each group is ready. Favourite and add
 * operations patch those tables in place, while every delete goes to the database and then calls
 * resetData again. Registered ModelChangeListeners receive an integer event type after each
 * change, and the size and colour methods fall back from current implant to current abutment to
 * default implant to fixed values.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.event.EventListenerList;

import belsatec.tools.DatabaseController;

import ralradex.types.CLocalSettings;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeveLib;

public class ImplantLibrary {

	protected EventListenerList m_EventListeners = new EventListenerList();

	double[][] m_Implant;

	/**
	 * Fallback diameter and length used by getDiameter and getLength when no current implant,
	 * abutment or default implant is set; setDimensions overwrites both.
	 */
	double m_Width = 5;
	double m_Height = 10;
	/**
	 * Starts as blue but the constructor replaces it with the controller's default colour;
	 * getImplantColor returns it only as the last fallback.
	 */
	Color m_DefaultColor = Color.BLUE;
	// Database
	DatabaseController m_ImageController;

	// implant
	private Hashtable<String, Vector<String>> m_ProdLnByManufacImp = new Hashtable<String, Vector<String>>();
	/**
	 * Like m_ProdLnByManufacImp above, each table maps a manufacturer name to its product line
	 * names; the Imp tables hold lines not of type 6, the FixPin tables hold type 6 lines, and
	 * each Favorite table holds only lines with at least one favourite implant.
	 */
	private Hashtable<String, Vector<String>> m_ProdLnByManufacImpFavorite = new Hashtable<String, Vector<String>>();
	private Hashtable<String, Vector<String>> m_ProdLnByManufacFixPin = new Hashtable<String, Vector<String>>();
	private Hashtable<String, Vector<String>> m_ProdLnByManufacFixPinFavorite = new Hashtable<String, Vector<String>>();
	private Hashtable<String, Vector<String>> m_ProdLnByManufacAbut = new Hashtable<String, Vector<String>>();
	/**
	 * Keyed by manufacturer and product line joined with "|", the form every lookup in this class
	 * builds; each value holds the implants of one product line, and resetData treats the first
	 * element as representative of the whole line.
	 */
	private ConcurrentHashMap<String, Vector<CImplantLib>> m_Implants = new ConcurrentHashMap<String, Vector<CImplantLib>>();
	private ConcurrentHashMap<String, Vector<CAbutmentLib>> m_Abutments = new ConcurrentHashMap<String, Vector<CAbutmentLib>>();
	/**
	 * Holds implants whose external id falls in 300 to 399, keyed by model; resetData adds to this
	 * table but never recreates it, so entries from earlier loads remain unless a later load
	 * stores the same model.
	 */
	private Hashtable<String, CImplantLib> m_Crowns = new Hashtable<String, CImplantLib>();
	private LinkedList<CSleeveLib> m_Sleeves = new LinkedList<CSleeveLib>();

	/**
	 * Chosen in resetData from the stored settings value, or set directly; getImplantColor,
	 * getLength and getDiameter use it after the current implant and abutment.
	 */
	private CImplantLib m_DefaultImplant;
	private CImplantLib m_CurrentImplant;
	private CAbutmentLib m_CurrentAbutment;
	private CSleeveLib m_CurrentSleeve;
	private int m_CurrentToothNumber = 0;

	/**
	 * The controller must be non-null, since its default implant colour is read immediately.
	 */
	public ImplantLibrary(DatabaseController imageController) {
		m_ImageController = imageController;
		m_DefaultColor = m_ImageController.getDefaultImplantColor();
	}

	// Database INT ------------------------------------------------------------------
	public void resetData() {
		// With no database connection nothing is reloaded and no event fires, so all tables keep
		// their previous contents.
		if (m_ImageController.DBConnection()) {
			
			// Default implant
			int externalIdOfDefault = CLocalSettings.getIntVal(514, 0);
			// The default implant's external id comes from the local setting read just above, with
			// 0 when unset; an id of 0 or below skips the default search below.
			boolean defaultFound = false;
			
			// get implants
			m_Implants = m_ImageController.getLibraryImplants();
			// The tables are replaced with new objects rather than cleared, so callers still
			// holding a table from an earlier getter keep the old contents.
			m_ProdLnByManufacImp = new Hashtable<String, Vector<String>>();
			m_ProdLnByManufacFixPin = new Hashtable<String, Vector<String>>();
			m_ProdLnByManufacImpFavorite = new Hashtable<String, Vector<String>>();
			m_ProdLnByManufacFixPinFavorite = new Hashtable<String, Vector<String>>();
			Vector<String> prodLns = null;
			for (Vector<CImplantLib> vec : m_Implants.values()) {
				// Only the first implant of each product line decides its manufacturer, line name,
				// id range and type, so all implants under one key are treated alike.
				CImplantLib implant = vec.get(0);
				String manu = implant.getManufacturer();
				String prodLn = implant.getProductLine();
				int externalId = implant.getExternalId();
				// outside the crown and bridge id range?
				if (externalId <= 299 || externalId >= 400) {
					// fixation implant?
					if (implant.getImplantType() == 6) {
						if (m_ProdLnByManufacFixPin.containsKey(manu)) {
							prodLns = m_ProdLnByManufacFixPin.get(manu);
							prodLns.add(prodLn);
						} else {
							prodLns = new Vector<String>();
							prodLns.add(prodLn);
							m_ProdLnByManufacFixPin.put(manu, prodLns);
						}
					} else {
						if (m_ProdLnByManufacImp.containsKey(manu)) {
							prodLns = m_ProdLnByManufacImp.get(manu);
							prodLns.add(prodLn);
						} else {
							prodLns = new Vector<String>();
							prodLns.add(prodLn);
							m_ProdLnByManufacImp.put(manu, prodLns);
						}
					}
					// is implants in product line favorite?
					boolean favoriteProductLine = false;
					// A product line counts as favourite as soon as any one of its implants is
					// flagged, so one favourite implant puts the whole line in the favourite
					// table.
					for (CImplantLib ilib : vec) {
						if (ilib.isFavorite()) {
							favoriteProductLine = true;
							break;
						}
					}
					if (favoriteProductLine) {
						// fixation implant?
						if (implant.getImplantType() == 6) {
							if (m_ProdLnByManufacFixPinFavorite.containsKey(manu)) {
								prodLns = m_ProdLnByManufacFixPinFavorite.get(manu);
								prodLns.add(prodLn);
							} else {
								prodLns = new Vector<String>();
								prodLns.add(prodLn);
								m_ProdLnByManufacFixPinFavorite.put(manu, prodLns);
							}
						} else {
							if (m_ProdLnByManufacImpFavorite.containsKey(manu)) {
								prodLns = m_ProdLnByManufacImpFavorite.get(manu);
								prodLns.add(prodLn);
							} else {
								prodLns = new Vector<String>();
								prodLns.add(prodLn);
								m_ProdLnByManufacImpFavorite.put(manu, prodLns);
							}
						}
					}
				} else {
					// Crown-range lines are not listed under any manufacturer; each implant is
					// stored by model instead, so two implants with the same model leave only the
					// later one.
					for (CImplantLib ilib : vec) {
						m_Crowns.put(ilib.getModel(), ilib);
					}
				}
				// Find default implant but only if not set
				if(externalIdOfDefault > 0 && !defaultFound) {
					// Every vector is searched, and the last implant whose external id matches
					// wins; without any match the previous default stays in place.
					for(CImplantLib imp : vec){
						if(imp.getExternalId() == externalIdOfDefault) {
							m_DefaultImplant = imp;
						}
					}
				}
			}
			// get all values in m_ProdLnByManufacImp and sort it.
			Enumeration<Vector<String>> e = m_ProdLnByManufacImp.elements();
			// Sorting uses String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha"
			// because upper-case letters have lower code points. The favourite tables are not
			// sorted here.
			while (e.hasMoreElements()) {
				prodLns = e.nextElement();
				Collections.sort(prodLns, new Comparator<String>() {

					@Override
					public int compare(String o1, String o2) {
						return o1.compareTo(o2);
					}
				});
			}
			// get all values m_ProdLnByManufacFixPin and sort it.
			Enumeration<Vector<String>> e1 = m_ProdLnByManufacFixPin.elements();
			while (e1.hasMoreElements()) {
				prodLns = e1.nextElement();
				Collections.sort(prodLns, new Comparator<String>() {

					@Override
					public int compare(String o1, String o2) {
						return o1.compareTo(o2);
					}
				});
			}

			// Listeners hear about implants before abutments and sleeves are reloaded, so at this
			// point getAbutments and getSleeves still return the previous collections.
			fireModelChangeEvent(4);

			// get abutments
			m_Abutments = m_ImageController.getLibraryAbutments();
			// Unlike implants, abutments are not split by type or favourite state; every abutment
			// line goes into this one table.
			m_ProdLnByManufacAbut = new Hashtable<String, Vector<String>>();
			prodLns = null;
			for (Vector<CAbutmentLib> aVec : m_Abutments.values()) {
				CAbutmentLib abutment = aVec.get(0);
				String manu = abutment.getManufacturer();
				String prodLn = abutment.getProductLine();

				if (m_ProdLnByManufacAbut.containsKey(manu)) {
					prodLns = m_ProdLnByManufacAbut.get(manu);
					prodLns.add(prodLn);
				} else {
					prodLns = new Vector<String>();
					prodLns.add(prodLn);
					m_ProdLnByManufacAbut.put(manu, prodLns);
				}
			}
			// get all values m_ProdLnByManufacAbut and sort it.
			Enumeration<Vector<String>> e2 = m_ProdLnByManufacAbut.elements();
			while (e2.hasMoreElements()) {
				prodLns = e2.nextElement();
				Collections.sort(prodLns, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						String l1 = o1;
						String l2 = o2;
						return l1.compareTo(l2);
					}
				});
			}

			fireModelChangeEvent(6);

			// get sleeves
			m_Sleeves = m_ImageController.getLibrarySleeves();

			fireModelChangeEvent(7);
		}
	}

	/**
	 * Delegates entirely to the controller; nothing in this class's tables is changed or
	 * announced.
	 */
	public void storeChanges() {
		m_ImageController.updateLibraryImplants();
	}

	public void setImplantFavorite(CImplantLib implant, boolean favorite) {
		// Implants with external id below 10000 are left unchanged, including their favourite
		// flag, because the check returns before setFavorite.
		int ecternalId = implant.getExternalId();
		if (ecternalId < 10000) {
			// not user defined implant
			return;
		}
		// The flag is set before the table update so that isAnyOfImplantsFavorite below already
		// sees this implant's new state.
		implant.setFavorite(favorite);
		String manu = implant.getManufacturer();
		String prodLine = implant.getProductLine();
		// Type 6 implants go to the fixation-pin favourite table, all others to the implant
		// favourite table.
		Hashtable<String, Vector<String>> favTable = implant.getImplantType() == 6 ? m_ProdLnByManufacFixPinFavorite : m_ProdLnByManufacImpFavorite;
		if (favTable.containsKey(manu)) {
			Vector<String> prodLnsFav = favTable.get(manu);
			if (!prodLnsFav.contains(prodLine)) {
				if (favorite) {
					prodLnsFav.add(prodLine);
					fireModelChangeEvent(9);
				}
			} else {
				// The line is removed only when no implant under its key is still favourite; e.g.
				// unflagging one of two favourite implants in a line leaves the line listed and
				// fires event 8 instead of 9, as does favouring a line already listed.
				if (!favorite && !isAnyOfImplantsFavorite(manu, prodLine)) {
					prodLnsFav.remove(prodLine);
					// Dropping a manufacturer with no favourite lines keeps the favourite table
					// free of empty entries.
					if (prodLnsFav.isEmpty()) {
						favTable.remove(manu);
					}
					fireModelChangeEvent(9);
				} else {
					fireModelChangeEvent(8);
				}
			}
		} else {
			// Unfavouring a line whose manufacturer is not in the table changes nothing and fires
			// no event.
			if (favorite) {
				Vector<String> prodLnsFav = new Vector<String>();
				prodLnsFav.add(prodLine);
				favTable.put(manu, prodLnsFav);
				fireModelChangeEvent(9);
			}
		}
	}

	private boolean isAnyOfImplantsAFixationPin(String manufacturer, String productLine) {
		String key = manufacturer + "|" + productLine;
		Vector<CImplantLib> impLibs = m_Implants.get(key);
		if (impLibs != null) {
			for (CImplantLib implant : impLibs) {
				if (implant.getImplantType() == 6) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks up by the manufacturer|productLine key; an unknown key returns false.
	 */
	private boolean isAnyOfImplantsFavorite(String manufacturer, String productLine) {
		String key = manufacturer + "|" + productLine;
		Vector<CImplantLib> impLibs = m_Implants.get(key);
		if (impLibs != null) {
			for (CImplantLib implant : impLibs) {
				if (implant.isFavorite()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With a product line, only that line is updated; with a null product line, every line listed
	 * under the manufacturer in container is processed. Event 9 fires once at the end if any
	 * favourite list changed.
	 */
	private void setImplantsFavoriteOnContainers(String manufacturer, String productLine, boolean favorite, Hashtable<String, Vector<String>> favContainer, Hashtable<String, Vector<String>> container) {
		boolean treeChanged = false;
		if (productLine != null) {
			// favoriteImplants sets the flag on the line's user-defined implants first; when the
			// line has none, the tables are not touched.
			boolean canFavorite = favoriteImplants(manufacturer, productLine, favorite);
			if (canFavorite) {

				if (favorite) {
					if (favContainer.containsKey(manufacturer)) {
						Vector<String> prodLnsFav = favContainer.get(manufacturer);
						if (!prodLnsFav.contains(productLine)) {
							prodLnsFav.add(productLine);
							treeChanged = true;
						}
					} else {
						Vector<String> prodLnsFav = new Vector<String>();
						prodLnsFav.add(productLine);
						favContainer.put(manufacturer, prodLnsFav);
						treeChanged = true;
					}
				} else if (favContainer.containsKey(manufacturer)) {
					Vector<String> prodLnsFav = favContainer.get(manufacturer);
					// A line stays listed while any of its implants, including ones not
					// user-defined, is still flagged favourite.
					if (prodLnsFav.contains(productLine) && !isAnyOfImplantsFavorite(manufacturer, productLine)) {
						prodLnsFav.remove(productLine);
						treeChanged = true;
						if(prodLnsFav.isEmpty()) {
							favContainer.remove(manufacturer);
						}
					}
				}
			}
		} else {
			if (container.containsKey(manufacturer)) {
				Vector<String> prodLns = container.get(manufacturer);
				Vector<String> prodLnsFav;
				// The existing favourite list is edited in place when there is one; otherwise a
				// new one is filled and stored only when favouring.
				if (favContainer.containsKey(manufacturer)) {
					prodLnsFav = favContainer.get(manufacturer);
				} else {
					prodLnsFav = new Vector<String>();
				}
				for (String prodLine : prodLns) {
					boolean canFavorite = favoriteImplants(manufacturer, prodLine, favorite);
					if (canFavorite) {
						if (favorite) {
							if (!prodLnsFav.contains(prodLine)) {
								prodLnsFav.add(prodLine);
							}
							// When favouring, the change flag is set for each line that had a
							// user-defined implant even if the line was already listed, so event 9
							// fires anyway.
							treeChanged = true;
						} else {
							if (prodLnsFav.contains(prodLine)) {
								prodLnsFav.remove(prodLine);
								treeChanged = true;
							}
						}
					}
				}
				// On unfavour, a manufacturer whose favourite list became empty is removed; e.g.
				// unfavouring a manufacturer whose every line has user-defined implants drops its
				// entry.
				if(favorite && !favContainer.containsKey(manufacturer)) {
					favContainer.put(manufacturer, prodLnsFav);
				}
				if(!favorite && prodLnsFav.isEmpty()) {
					favContainer.remove(manufacturer);
				}
			}
		}
		if (treeChanged) {
			fireModelChangeEvent(9);
		}
	}

	/**
	 * isImplants selects the non-fixation tables when true and the fixation-pin tables when false;
	 * a null productLine applies the change to the whole manufacturer.
	 */
	public void setImplantsFavorite(String manufacturer, String productLine, boolean favorite, boolean isImplants) {
		if (isImplants) {
			setImplantsFavoriteOnContainers(manufacturer, productLine, favorite, m_ProdLnByManufacImpFavorite, m_ProdLnByManufacImp);
		} else {
			setImplantsFavoriteOnContainers(manufacturer, productLine, favorite, m_ProdLnByManufacFixPinFavorite, m_ProdLnByManufacFixPin);
		}
	}

	/**
	 * Sets the flag on each user-defined implant of the line (external id 10000 or above) and
	 * returns whether there was at least one; other implants keep their flag.
	 */
	private boolean favoriteImplants(String manufacturer, String productLine, boolean favorite) {
		boolean canFavorite = false;
		String key = manufacturer + "|" + productLine;
		Vector<CImplantLib> impLibs = m_Implants.get(key);
		if (impLibs != null) {
			for (CImplantLib implant : impLibs) {
				int externalId = implant.getExternalId();
				// check if it's user defined
				if (externalId >= 10000) {
					implant.setFavorite(favorite);
					canFavorite = true;
				}
			}
		}
		return canFavorite;
	}

	public void addFixationPin(CImplantLib implant) throws Exception {
		addImplantUsingContainer(implant, m_ProdLnByManufacFixPin);
	}

	public void addImplant(CImplantLib implant) throws Exception {
		addImplantUsingContainer(implant, m_ProdLnByManufacImp);
	}

	private void addImplantUsingContainer(CImplantLib implant, Hashtable<String, Vector<String>> container) throws Exception {
		// The implant returned by the controller replaces the argument, and that returned object
		// is the one stored in m_Implants.
		implant = m_ImageController.addLibraryImplant(implant);

		String imanu = implant.getManufacturer();
		String iprodLn = implant.getProductLine();
		// Builds the same manufacturer|productLine key used by the other lookups in this class.
		String pl = imanu + "|" + iprodLn;
		Vector<CImplantLib> v = m_Implants.get(pl);
		if (v == null) {
			boolean manuFound = false;
			// Scanning keys for an equal name has the same effect as containsKey; the new line
			// name is appended at the end, so the list stays unsorted until resetData runs again.
			// Favourite tables are not updated here.
			for (Enumeration e = container.keys(); e.hasMoreElements();) {
				String manu = (String) e.nextElement();
				if (manu.equals(imanu)) {
					manuFound = true;
					Vector<String> prodLines = container.get(manu);
					prodLines.add(iprodLn);
					v = new Vector<CImplantLib>();
					v.add(implant);
					m_Implants.put(pl, v);
					break;
				}
			}
			if (!manuFound) {
				// didn't find
				Vector<String> prodLines = new Vector<String>();
				prodLines.add(iprodLn);
				container.put(imanu, prodLines);
				v = new Vector<CImplantLib>();
				v.add(implant);
				m_Implants.put(pl, v);
			}
		} else {
			// For an existing line the product-line tables already list it, so only the implant
			// vector grows.
			v.add(implant);
		}
		// Event 4 fires for both fixation pins and implants.
		fireModelChangeEvent(4);
	}

	public void updateAbutment(CAbutmentLib abutment) throws Exception {
		// Only event 6 fires; the abutment product-line table is not rebuilt here.
		abutment = m_ImageController.updateLibraryAbutment(abutment);
		fireModelChangeEvent(6);
	}

	/**
	 * A null manufacturer matches by product line suffix, a null product line matches by
	 * manufacturer prefix, and both given match the exact key; with both null no target is
	 * collected, yet the controller call and resetData still run.
	 */
	public void deleteImplants(String manufac, String prodLn) throws Exception {
		Vector<CImplantLib> deleteTargets = new Vector<CImplantLib>();
		if (manufac == null) {
			if (prodLn != null) {
				for (String key : m_Implants.keySet()) {
					// e.g. prodLn "X" matches keys "M1|X" and "M2|X" but not "M1|XY".
					if (key.endsWith("|" + prodLn)) {
						// This part is NOT thread safe. At some point will need to fix this.
						deleteTargets.addAll(m_Implants.get(key));
					}
				}
			}
		} else if (prodLn == null) {
			for (String key : m_Implants.keySet()) {
				if (key.startsWith(manufac + "|")) {
					// This part is NOT thread safe. At some point will need to fix this.
					deleteTargets.addAll(m_Implants.get(key));
				}
			}
		} else {
			String fullKey = manufac + "|" + prodLn;
			for (String key : m_Implants.keySet()) {
				if (key.equals(fullKey)) {
					// This part is NOT thread safe. At some point will need to fix this.
					deleteTargets.addAll(m_Implants.get(key));
				}
			}
		}
		m_ImageController.deleteLibraryImplants(deleteTargets);
		// Reloading rebuilds every table from the database instead of removing entries by hand,
		// and fires events 4, 6 and 7 when connected.
		resetData();
	}

	public void deleteImplant(CImplantLib implant) throws Exception {
		m_ImageController.deleteLibraryImplant(implant);
		resetData();
	}

	/**
	 * Works like deleteImplants on the abutment map, with the same matching rules for null
	 * arguments.
	 */
	public void deleteAbutments(String manufac, String prodLn) throws Exception {
		Vector<CAbutmentLib> deleteTargets = new Vector<CAbutmentLib>();
		if (manufac == null) {
			if (prodLn != null) {
				for (String key : m_Abutments.keySet()) {
					if (key.endsWith("|" + prodLn)) {
						// This part is NOT thread safe. At some point will need to fix this.
						deleteTargets.addAll(m_Abutments.get(key));
					}
				}
			}
		} else if (prodLn == null) {
			for (String key : m_Abutments.keySet()) {
				if (key.startsWith(manufac + "|")) {
					// This part is NOT thread safe. At some point will need to fix this.
					deleteTargets.addAll(m_Abutments.get(key));
				}
			}
		} else {
			String fullKey = manufac + "|" + prodLn;
			for (String key : m_Abutments.keySet()) {
				if (key.equals(fullKey)) {
					// This part is NOT thread safe. At some point will need to fix this.
					deleteTargets.addAll(m_Abutments.get(key));
				}
			}
		}
		m_ImageController.deleteLibraryAbutments(deleteTargets);
		resetData();
	}

	public void deleteAbutment(CAbutmentLib abut) throws Exception {
		m_ImageController.deleteLibraryAbutment(abut);
		resetData();
	}

	/**
	 * These getters return the live tables, not copies; since resetData installs new objects, a
	 * reference held across a reload no longer reflects current data.
	 */
	public Hashtable<String, Vector<String>> getImplantProdLinesByManufacturerFavorite() {
		return m_ProdLnByManufacImpFavorite;
	}

	public Hashtable<String, Vector<String>> getImplantProdLinesByManufacturer() {
		return m_ProdLnByManufacImp;
	}

	public Hashtable<String, Vector<String>> getFixationPinProdLinesByManufacturer() {
		return m_ProdLnByManufacFixPin;
	}

	public Hashtable<String, Vector<String>> getFixationPinProdLinesByManufacturerFavorite() {
		return m_ProdLnByManufacFixPinFavorite;
	}

	public Hashtable<String, Vector<String>> getAbutmentProdLinesByManufacturer() {
		return m_ProdLnByManufacAbut;
	}

	/**
	 * Returns a new map holding the same vectors, filtered by the first implant's type: true keeps
	 * lines not of type 6, false keeps type 6 lines; empty vectors are left out either way.
	 */
	public ConcurrentHashMap<String, Vector<CImplantLib>> getImplants(boolean implants) {
		ConcurrentHashMap<String, Vector<CImplantLib>> ret = new ConcurrentHashMap<String, Vector<CImplantLib>>();
		for (String key : m_Implants.keySet()) {
			Vector<CImplantLib> ils = m_Implants.get(key);
			if (implants) {
				if (ils.size() > 0 && ils.get(0).getImplantType() != 6) {
					ret.put(key, ils);
				}
			} else {
				if (ils.size() > 0 && ils.get(0).getImplantType() == 6) {
					ret.put(key, ils);
				}
			}
		}
		return ret;
	}

	public ConcurrentHashMap<String, Vector<CImplantLib>> getImplants() {
		return m_Implants;
	}

	public Hashtable<String, CImplantLib> getCrowns() {
		return m_Crowns;
	}

	public ConcurrentHashMap<String, Vector<CAbutmentLib>> getAbutments() {
		return m_Abutments;
	}

	public LinkedList<CSleeveLib> getSleeves() {
		return m_Sleeves;
	}

	public boolean defaultIsSet() {
		if(m_DefaultImplant == null) {
			return false;
		}
		return true;
	}
	
	public boolean currentImplantIsSet() {
		if (m_CurrentImplant == null) {
			return false;
		}
		return true;
	}

	public boolean currentAbutmentIsSet() {
		if (m_CurrentAbutment == null) {
			return false;
		}
		return true;
	}

	public void setDefaultImplant(CImplantLib defImplant) {
		m_DefaultImplant = defImplant;
	}
	
	public void setCurrentToothNumber(int toothNumber) {
		m_CurrentToothNumber = toothNumber;
	}
	
	public int getCurrentToothNumber() {
		return m_CurrentToothNumber;
	}
	
	public void setCurrentImplant(CImplantLib currImplant) {
		m_CurrentImplant = currImplant;
	}

	public void setCurrentAbutment(CAbutmentLib currAbutment) {
		m_CurrentAbutment = currAbutment;
	}

	public void setCurrentSleeve(CSleeveLib currSleeve) {
		m_CurrentSleeve = currSleeve;
	}
	
	public CImplantLib getDefautlImplant() {
		return m_DefaultImplant;
	}
	
	public CImplantLib getCurrentImplant() {
		return m_CurrentImplant;
	}

	public CAbutmentLib getCurrentAbutment() {
		return m_CurrentAbutment;
	}

	public CSleeveLib getCurrentSleeve() {
		return m_CurrentSleeve;
	}

	/**
	 * The colour source is chosen in fixed priority: current implant, then current abutment, then
	 * default implant, then m_DefaultColor.
	 */
	public Color getImplantColor() {
		if (m_CurrentImplant != null) {
			return m_CurrentImplant.getColor();
		} else if (m_CurrentAbutment != null) {
			return m_CurrentAbutment.getColor();
		} else if (defaultIsSet()) {
			return m_DefaultImplant.getColor();
		} else {
			return m_DefaultColor;
		}
	}

	public Color getDefaultImplantColor() {
		return m_DefaultColor;
	}

	public void setDefaultImplantColor(Color color) {
		if (!m_DefaultColor.equals(color)) {
			m_DefaultColor = color;
		}
	}

	public void setDimensions(double width, double height) {
		m_Width = width;
		m_Height = height;
	}

	/**
	 * Uses the same priority as getImplantColor and divides the chosen length by pixelSize; e.g.
	 * with nothing set, m_Height 10 and pixelSize 0.2 give 50. A pixelSize of 0 gives infinity, as
	 * double division does.
	 */
	public double getLength(double pixelSize) {
		double length;
		if (m_CurrentImplant != null) {
			length = m_CurrentImplant.getLength() / pixelSize;
		} else if (m_CurrentAbutment != null) {
			length = m_CurrentAbutment.getAbutmentLength() / pixelSize;
		} else if (defaultIsSet()) {
			length = m_DefaultImplant.getLength() / pixelSize;
		} else {
			length = m_Height / pixelSize;
		}
		return length;
	}

	/**
	 * Same priority as getLength; an abutment contributes its platform diameter and an implant its
	 * display diameter; with nothing set, m_Width 5 and pixelSize 0.2 give 25.
	 */
	public double getDiameter(double pixelSize) {
		double diam;
		if (m_CurrentImplant != null) {
			diam = m_CurrentImplant.getDisplayDiameter() / pixelSize;
		} else if (m_CurrentAbutment != null) {
			diam = m_CurrentAbutment.getPlatformDiameter() / pixelSize;
		} else if (defaultIsSet()) {
			diam = m_DefaultImplant.getDisplayDiameter() / pixelSize;
		} else {
			diam = m_Width / pixelSize;
		}
		return diam;
	}

	public RectangularShape getImplantShape(boolean horizontal, double scale, double pixelSize) {
		// A scale of zero or below is treated as 1.
		if (scale <= 0.0) {
			scale = 1.0;
		}
		// Worked example: diameter 4, length 10, pixelSize 0.1 and scale 2 give width 80 and
		// height 200; the cast to int truncates any fraction.
		int width = (int) (scale * getDiameter(pixelSize));
		int height = (int) (scale * getLength(pixelSize));
		RectangularShape shape = null;
		if (horizontal) {
			// The horizontal case is a circle sized by the diameter only, 79 by 79 in the example,
			// while the vertical case is a 79 by 199 rectangle; one is subtracted from each size.
			shape = new Ellipse2D.Float(0, 0, width - 1, width - 1);
		} else {
			shape = new Rectangle2D.Float(0, 0, width - 1, height - 1);
		}
		return shape;
	}

	/**
	 * Notifies listeners that the implant, abutment and sleeve data changed.
	 */
	public void fireModelChanges() {
		fireModelChangeEvent(4);
		fireModelChangeEvent(6);
		fireModelChangeEvent(7);
	}

	/**
	 * Add a listener for implant library change events
	 */
	public void addModelChangeListener(ModelChangeListener mcl) {
		m_EventListeners.add(ModelChangeListener.class, mcl);
	}

	/**
	 * Remove a listener for implant library change events.
	 */
	public void removeModelChangeListener(ModelChangeListener mcl) {
		m_EventListeners.remove(ModelChangeListener.class, mcl);
	}

	/**
	 * Send a <code>ModelChangeEvent</code> to all registered
	 * <code>ModelChangeListener</code> objects.
	 */
	protected void fireModelChangeEvent(int type) {
		// A new event is created on each call even when no listener is registered.
		ModelChangeEvent changeEvent = new ModelChangeEvent(this, type);

		// The listener array holds pairs of class and listener, so each matching class entry is
		// followed by its listener at i + 1; listeners are called from the start of the array, in
		// the order they were added.
		Object[] listeners = m_EventListeners.getListenerList();
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == ModelChangeListener.class) {
				((ModelChangeListener) listeners[i + 1]).modelChangePerformed(changeEvent);
			}
		}
	}
}
