package obrera.tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.types.FeatureBundle;
import obrera.types.FeatureCode;
import obrera.typesg.Bundle;
import obrera.typesg.Feature;
import obrera.typesg.License;
import obrera.typesg.Module;
import obrera.typesg.OrderNumber;

public class LicenseConverter {

	/**
	 * 
	 * Converts a license from an older version to version 6 with bundle features.
	 * 
	 * Bundle features are included in modules that actually only serve code-wise to represent
	 * an individual bundle and are redundant.<br/>
	 * 
	 * @param oldCLicense The license to be converted.
	 * @return A converted version 6 license.
	 * @throws
	 *  <list>
	 *  <li>IllegalArgumentException If license is of version 6 or higher.</li>
	 *  </list> 
	 */
	public static CLicense convertToVersion6LicenseWithBundledFeatures(CLicense oldCLicense) throws IllegalArgumentException {
		// Version 5 licenses only get their version raised to 6, version 6 and above are rejected,
		// and only versions below 5 run the full bundle conversion below.
		if (oldCLicense.getVersion()==5) {
			// only set version
			CLicense newCLicense = new CLicense(oldCLicense);
			newCLicense.getLicense().setVersion(6);
			return newCLicense;
		} else if (oldCLicense.getVersion() >= 6) {
			throw new IllegalArgumentException("License version is too new");
		}
		
		License newLicense = new License(oldCLicense.getLicense());
		newLicense.setVersion(6);
		// Bundled licenses have numberUsers=0
		newLicense.setNumberUsers(0);
		
		// contains the actual bundles with amounts and expiry dates
		// modules handled separately
		ArrayList<obrera.typesg.Bundle> bundles = new ArrayList<>();
		

		// -----------------------------------------------------------------------------------------------		
		// BEGIN 3D
		// -----------------------------------------------------------------------------------------------

		// -----------------------------------------------------------------------------------------------
		// begin 3D
		// JT, SuR, Guide extra (but still 3D)
		int jtUsers = getFeatureOrModuleUserNumber(oldCLicense, 55);
		int surgeryUsers = getFeatureOrModuleUserNumber(oldCLicense, 90);
		
		if (jtUsers > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(17);
			b.setAmount(jtUsers);
			bundles.add(b);
		} // end if
		
		if (surgeryUsers > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(15);
			b.setAmount(surgeryUsers);
			bundles.add(b);
		} // end if

		int guideUsers = getFeatureOrModuleUserNumber(oldCLicense, 59);
		if (guideUsers > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(14);
			b.setAmount(guideUsers);
			bundles.add(b);
		} // end if
		
		// 3D Implant Module
		int n3DImplantUsers = getFeatureOrModuleUserNumber(oldCLicense, 4);
		// remove guide from 3D
		n3DImplantUsers -= guideUsers;
		if (n3DImplantUsers<0) n3DImplantUsers = 0;

		// The guide users are added back, so this is the full 3D implant count. Example: implant
		// 5, guide 2 gives an implant bundle of 3 and a total of 5. If guide exceeds implant, the
		// implant bundle is 0 and the total equals the guide count.
		int nTotal3DImplantUsers = n3DImplantUsers + guideUsers;
		
		if (n3DImplantUsers > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(13);
			b.setAmount(n3DImplantUsers);
			bundles.add(b);
		} // end if
		
		// 3D Advanced requires
		// -TMJ
		// -Superimposition
		boolean tmjOrSuperimposeLicensed = oldCLicense.isFeatureLicensed(22, true)
				|| oldCLicense.isFeatureLicensed(54, true);

		int nAdvancedUsers = 0;
		if (tmjOrSuperimposeLicensed) {
			nAdvancedUsers = getFeatureOrModuleUserNumber(oldCLicense, 1);
		} // end if
		
		// The JT, surgery and all 3D implant users (guide included) are subtracted from the
		// advanced count. Example: module 1 with 10 users, JT 2, surgery 1, implant total 3 gives
		// 4 advanced bundles. Without TMJ or superimposition the count starts at 0 and stays
		// clamped at 0.
		nAdvancedUsers = nAdvancedUsers - (jtUsers+surgeryUsers+nTotal3DImplantUsers);
		if (nAdvancedUsers<0) nAdvancedUsers = 0;

		if (nAdvancedUsers > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(12);
			b.setAmount(nAdvancedUsers);
			bundles.add(b);
		} // end if		
		
		
		// 3D Standard module
		// into Advanced bundles
		int nTotal3DAdvancedBundles = nAdvancedUsers+jtUsers+surgeryUsers+nTotal3DImplantUsers;
		// This reads the same module-1 count again. Everything already placed in advanced-level
		// bundles is removed from it. In the example above, 10 - (4+2+1+3) = 0 standard bundles.
		// Without TMJ/superimposition it is 10 - 6 = 4.
		int n3dStandardUsers = getFeatureOrModuleUserNumber(oldCLicense, 1);
		n3dStandardUsers = n3dStandardUsers - (nTotal3DAdvancedBundles);
		if (n3dStandardUsers<0) n3dStandardUsers = 0;

		// into Standard bundles
		int nTotal3dStandardBundles = n3dStandardUsers+nTotal3DAdvancedBundles;
		if (n3dStandardUsers > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(11);
			b.setAmount(n3dStandardUsers);
			bundles.add(b);
		} // end if		
		
		// -----------------------------------------------------------------------------------------------
		// Impl/smile/ceph implant modules
		int n2dImplantBundles = 0;
		
		// The 2D implant amount comes from the license's overall user number, not from a module.
		// It is only used when no 3D implant users were found.
		if (nTotal3DImplantUsers==0) {
			// only import 2D bundles if 3D implantation not included in bundles
			boolean b2dImplantsLicenced = oldCLicense.isFeatureLicensed(26);
			if (b2dImplantsLicenced) {
				n2dImplantBundles = oldCLicense.getLicense().getNumberUsers();
			}
			
			if (n2dImplantBundles > 0) {
				obrera.typesg.Bundle b = new obrera.typesg.Bundle();
				b.setBundleCode(2);
				b.setAmount(n2dImplantBundles);
				bundles.add(b);
			}
		}
		
		// Smile design - include just if explicitly licensed
		int nSmileDesignBundles = getFeatureOrModuleUserNumber(oldCLicense, 52);
		if (nSmileDesignBundles > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(3);
			b.setAmount(nSmileDesignBundles);
			bundles.add(b);
		} // end if
		
		
		// Ceph
		int cephModuleBundles = getFeatureOrModuleUserNumber(oldCLicense, 29);
		if (cephModuleBundles > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(4);
			b.setAmount(cephModuleBundles);
			bundles.add(b);
		} // end if
		
		// -----------------------------------------------------------------------------------------------
		// PlanCAD bundles
		
		// Issue: there are three modules, but in four(!) possible combination
		// scan/design,
		// scan/mill,
		// design/mill,
		// scan/design/mill
		CModule planCADScanModule = oldCLicense.getCModule(31);
		int planCADScanUsers = (planCADScanModule==null? 0 : planCADScanModule.getNumberUsers());
		int planCADScanExpiryDate = (planCADScanModule==null? 0 : planCADScanModule.getExpiryDate());
		
		CModule planCADDesignModule = oldCLicense.getCModule(32);
		int planCADDesignUsers = (planCADDesignModule==null? 0 : planCADDesignModule.getNumberUsers());
		int planCADDesignExpiryDate = (planCADDesignModule==null? 0 : planCADDesignModule.getExpiryDate());
		
		CModule planCADMillOnlyModule = oldCLicense.getCModule(58);
		int millOnlyUsers = (planCADMillOnlyModule==null? 0 : planCADMillOnlyModule.getNumberUsers());
		int millOnlyExpiryDate = (planCADMillOnlyModule==null? 0 : planCADMillOnlyModule.getExpiryDate());
		
		// expiry dates are not carried over into the bundles
		planCADScanExpiryDate = 0;
		planCADDesignExpiryDate = 0;
		millOnlyExpiryDate = 0;
		// mill-only users are treated as a subset of the design users,
		// so the remaining mill-only is difference of both module's user numbers
		millOnlyUsers -= planCADDesignUsers;
		if (millOnlyUsers<0) millOnlyUsers=0; // mill-only users are subset
		
		// now split up into individual bundles again, with design as main module
		int scanAndDesignUsers = Math.min(planCADScanUsers, planCADDesignUsers);
		if (planCADScanUsers != planCADDesignUsers) {
			if (planCADScanUsers > planCADDesignUsers) {
				// more scan users than design users
				planCADScanUsers -= planCADDesignUsers;
				planCADDesignUsers = 0;
			} else {
				// more design users than scan users
				planCADDesignUsers -= planCADScanUsers;
				planCADScanUsers = 0;
			}
		} else {
			planCADScanUsers = 0;
			planCADDesignUsers = 0;
		}

		// now add all-encompassing bundle
		if (scanAndDesignUsers > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(53);
			b.setAmount(scanAndDesignUsers);
			// All PlanCAD expiry values were reset to 0 above, so these bundles always get expiry
			// 0. The conversion to modules skips expiry values that are not positive.
			b.setExpiryDate(Math.min(planCADScanExpiryDate, planCADDesignExpiryDate));
			bundles.add(b);
		} // end if

		// now add scan-only
		if (planCADScanUsers > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(51);
			b.setAmount(planCADScanUsers);
			b.setExpiryDate(planCADScanExpiryDate);
			bundles.add(b);
		} // end if		

		// now add design-only
		if (planCADDesignUsers > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(52);
			b.setAmount(planCADDesignUsers);
			b.setExpiryDate(planCADDesignExpiryDate);
			bundles.add(b);
		} // end if				
		
		if (millOnlyUsers > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(54);
			b.setAmount(millOnlyUsers);
			b.setExpiryDate(millOnlyExpiryDate);
			bundles.add(b);
		} // end if				
		

		// -----------------------------------------------------------------------------------------------
		// 3D Clinic
		int clinicUsers = getFeatureOrModuleUserNumber(oldCLicense, 10);
		if (clinicUsers > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(41);
			b.setAmount(clinicUsers);
			bundles.add(b);
		} // end if		
		
		// remaining users of the license become 2D bundles
		int twoDeeUsers = oldCLicense.getLicense().getNumberUsers();
		// The remaining users become 2D bundles. This must run after the PlanCAD split, because
		// the scan and design counts here are the leftovers, not the original module counts. The
		// old license is read because the new one was set to 0 users. Example: 20 users minus 4
		// standard-level 3D, 3 combined PlanCAD and 1 clinic gives 12.
		int n2DBundles = twoDeeUsers - (n2dImplantBundles + nSmileDesignBundles + cephModuleBundles 
				+ nTotal3dStandardBundles
				+ scanAndDesignUsers + planCADScanUsers + planCADDesignUsers + millOnlyUsers
				+ clinicUsers);
		if (n2DBundles > 0) {
			obrera.typesg.Bundle b = new obrera.typesg.Bundle();
			b.setBundleCode(1);
			b.setAmount(n2DBundles);
			bundles.add(b);
		}
		
		
		// -----------------------------------------------------------------------------------------------		
		// BEGIN SITE
		// -----------------------------------------------------------------------------------------------		
		
		
		ArrayList<Module> newModules = new ArrayList<>();
		HashMap<Integer, Integer> oldSiteFeatureCodeToNew = new HashMap<>();
		oldSiteFeatureCodeToNew.put(8, 108);
		oldSiteFeatureCodeToNew.put(7, 107);
		oldSiteFeatureCodeToNew.put(92, 92);
		oldSiteFeatureCodeToNew.put(30, 30);
		oldSiteFeatureCodeToNew.put(91, 91);

		boolean bDicomFullLicensed = oldCLicense.isFeatureLicensed(8);

		// HashMap iteration order is not defined, so the order of the resulting site modules is
		// not fixed.
		for (int oldFC : oldSiteFeatureCodeToNew.keySet()) {
			// convert
			if (bDicomFullLicensed) {
				// ignore Exchange "module features" 
				if (oldFC==7) continue;
			}
			if (!oldCLicense.isFeatureLicensed(oldFC)) continue;
			
			Module module = new Module();
			module.setModuleCode(oldSiteFeatureCodeToNew.get(oldFC));
			// Site modules are written with -1 users rather than a count.
			module.setNumberUsers(-1);
			newModules.add(module);
		}
		
		
		// go through old modules with SITE feature
		LinkedList<CModule> cmodules = new LinkedList<CModule>();
		for (Module m : newModules) cmodules.add(new CModule(m, new LinkedList<>()));

		for (CModule oldModule : oldCLicense.getModules()) {
			// keep only SITE modules
			FeatureCode fc;
			try {
				fc = FeatureCode.fromInt(oldModule.getModuleCodeInt());
			} catch (IllegalArgumentException e) {
				System.err.println("Could not convert integer "+oldModule.getModuleCodeInt() + " to FeatureCode");
				continue;
			}
			// Only modules of type -3 are carried over as they are. All other modules are rebuilt
			// from the bundles. Codes FeatureCode cannot resolve are logged and dropped.
			if (fc.getModuleType() == -3) {
				cmodules.add(new CModule(oldModule));
			}
		} // end for
		
		
		// ACTUAL MODULES OUT
		
		cmodules.addAll(convertBundlesToCModules(bundles));
		
		// create and return final CLicense
		CLicense newCLicense = new CLicense(newLicense, cmodules);
		newCLicense.setBundles(new LinkedList<obrera.typesg.Bundle>(bundles));
		// don't forget order number
		newCLicense.setOrderNumbers(oldCLicense.getOrderNumbers());

		// add default features
		LicenseTools.addDefaultFeatures(newCLicense);
		
		return newCLicense;
	}

	/**
	 * Every feature code of every bundle becomes one module. Amounts of bundles sharing a feature
	 * code are added up. The expiry date is taken from the last bundle in list order that has a
	 * positive one. Output order follows HashMap iteration.
	 */
	public static ArrayList<CModule> convertBundlesToCModules(List<obrera.typesg.Bundle> bundles) {
		HashMap<Integer, Module> modules = new HashMap<>();

		// create virtual modules with summed up number of bundles
		// and with the expiry date of the last bundle that has one
		for (obrera.typesg.Bundle b : bundles) {
			
			for (int nFeatureCode : FeatureBundle.getFeatureCodes(b.getBundleCode())) {
				Module m;
				if (modules.containsKey(nFeatureCode)) {
					m = modules.get(nFeatureCode);
				} else {
					m = new Module();
					m.setModuleCode(nFeatureCode);
				}
				
				int nNumberUsers = m.getNumberUsers() + b.getAmount();
				m.setNumberUsers(nNumberUsers);
				
				// only bother if bundle has expiry date other than zero
				if (b.getExpiryDate() > 0) {
					m.setExpiryDate(b.getExpiryDate());
				}
				
				modules.put(nFeatureCode, m);
			}
		}

		// finally, convert virtual modules to actual modules
		ArrayList<CModule> cmodules = new ArrayList<>();
		for (Module m : modules.values()) {
			cmodules.add(new CModule(m, new LinkedList<>()));
		}
		
		return cmodules;
	}

	/**
	 * Will remove FeatureCodes from license that are too new for this version
	 * 
	 * @param clicense the license to copy and filter
	 * @return a copy of the license without the modules too new for its version
	 */
	public static CLicense removeNewFeatures(CLicense clicense) {
		CLicense oldVersion = new CLicense(clicense);

		// The version checks are cumulative: below 3, both the 3D and the site code sets are
		// removed. Removal works on the instance built from the copy constructor.
		if (clicense.getVersion() < 3) {
			
			// 3D module changes
			Iterator<CModule> it = oldVersion.getModules().iterator();
			while(it.hasNext()) {
				CModule temp = it.next();
				int nModuleCode = temp.getModuleCodeInt();

				// change to quadruple 3D and new subclasses
				if (nModuleCode == 28 ||
					nModuleCode == 29 ||
					nModuleCode == 32 ||
					nModuleCode == 31 ||
					nModuleCode == 51 || 
					nModuleCode == 50) {
					it.remove();
				}
			}

		}

		if (clicense.getVersion() < 4) {
			
			// Site module changes
			Iterator<CModule> it = oldVersion.getModules().iterator();
			while(it.hasNext()) {
				CModule temp = it.next();
				int nModuleCode = temp.getModuleCodeInt();

				switch (nModuleCode) {
					case 52:
					case 53:
					case 54:
					case 55:
					case 56:
					case 57:
					case 58:
					case 59:
					case 60:
					case 90:
					case 91:
					case 92:
						// All listed cases fall through to this single removal. Any other code is
						// kept.
						it.remove();
				}	
			}

		}
		
		return oldVersion;
	}

	/**
	 * Downgrades a license of version 5 or higher and returns a version 4 compatible alternative.
	 * 
	 * @param license
	 * @return Converted version 4 compatible clicense.
	 * @throws IllegalArgumentException if license version is below 5.
	 * @throws UnsupportedOperationException if not all features of the input license could be assigned to a module.
	 */
	public static CLicense downgradeToVersion4License(CLicense license) 
	throws IllegalArgumentException, UnsupportedOperationException {
		
		// Versions 5 and up are accepted, including 6.
		if (license.getVersion() < 5) {
			throw new IllegalArgumentException("License version is too old");
		}
		
		// switch to v4
		License newLicense = new License(license.getLicense());
		newLicense.setVersion(4);
		
		// number of users is taken from module 100
		newLicense.setNumberUsers(getFeatureOrModuleUserNumber(license, 100));
		
		LinkedList<CModule> newModules = new LinkedList<>();
		
		// also collect in normal list to associate modules if module not licensed
		LinkedList<Feature> newFeatures = new LinkedList<>();
		

		for (CModule module : license.getModules()) {
			
			int moduleInt = module.getModuleCodeInt();
			
			int moduleCodeV4;
			
			// codes above 100 map to code minus 100, and 100 itself is skipped
			if (moduleInt < 100) {
				moduleCodeV4 = moduleInt;
			} else 
				if (moduleInt == 100) {
					continue;
				} else {
					moduleCodeV4 = moduleInt-100;
				}
			
			
			FeatureCode featureCode;
			
			try {
				featureCode  = FeatureCode.fromInt(moduleCodeV4);
			} catch (IllegalArgumentException e) {
				continue;
			}
				
			if (featureCode.isModule() || featureCode.getModuleType() == -3) {
				
				Module newModule = new Module();
				newModule.setModuleCode(moduleCodeV4);
				
				// Type -1 modules get -1 users. Module 11 takes the license-wide number from
				// module 100. Any other module keeps its own count.
				if (featureCode.getModuleType()==-1) {
					newModule.setNumberUsers(-1);
				} else 
					if (moduleCodeV4 == 11) {
						// use the license's number of users
						newModule.setNumberUsers(newLicense.getNumberUsers());
					} else {
						// copy regular number of users
						newModule.setNumberUsers(module.getNumberUsers());
					}
				
				if (moduleCodeV4 == 32 
				     || moduleCodeV4 == 31
					 || moduleCodeV4 == 58) {
					// no expiry date -> lifetime version
					// assume: 20 years should be enough
					if (module.getExpiryDate() == 0) {
						Calendar c = GregorianCalendar.getInstance();
						c.add(Calendar.YEAR, 20);
						int dateIn20Years = TimeTools.getDateInt(c);
						newModule.setExpiryDate(dateIn20Years);
					}
				} else {
					// set expiry date as is
					newModule.setExpiryDate(module.getExpiryDate());				
				}
					
				
				newModules.add(new CModule(newModule, new LinkedList<>()));				
				
				// add into regular features list, to reconstruct eg unlocked modules
				for (Feature feature : module.getFeatures()) {
					newFeatures.addLast(feature);
				}
				
			} else 
				if (!featureCode.isModule() && featureCode.getModuleType() != -3) {
					
					Feature feature = new Feature();
					feature.setFeatureCode(moduleCodeV4);
					newFeatures.add(feature);
				}
		}
		
		// try to re-associate program/hardware features to their modules
		
		Iterator<Feature> featureIt = newFeatures.iterator();
		// Each feature is attached to the module whose code equals its FeatureCode module number,
		// then removed from the queue. Features with no matching module remain and cause the
		// exception below.
		while (featureIt.hasNext()) {
			Feature feature = featureIt.next();
			
			final int featureCodeInt = feature.getFeatureCode();		
			final FeatureCode featureCode = FeatureCode.fromInt(featureCodeInt);
			final int moduleInt = featureCode.getModuleInt();
			
			for (CModule cmodule : newModules) {
				
				if (cmodule.getModuleCodeInt() == moduleInt) {
					cmodule.addFeature(feature);
					featureIt.remove();
				} // end if
				
			} // end for cmodule
			
		} // end while features

		// if unassociated features left still left, then didn't work -> exception
		if (!newFeatures.isEmpty()) {
			
			String msg = "Unassigned features: ";
			for (Feature feature : newFeatures) {
				msg += feature.getFeatureCode();
			}
			
			throw new UnsupportedOperationException(msg);
		}
		
		
		// certain modules and features do not exist separately in version 4
		// they have to be added directly
		HashMap<Integer,Boolean> defaultFeatures = new HashMap<>();
		// These stay false until the code shows up as a module or as a feature. Those never found
		// are added as modules afterwards.
		defaultFeatures.put(11, false);
		defaultFeatures.put(23, false);
		defaultFeatures.put(20, false);
		
		boolean b2dImplantFound = false, b3dExplorerFound = false, b3dImplantFound = false;
		
		for (CModule module : newModules) {
			int moduleCode = module.getModuleCodeInt();
			if (moduleCode == 26) {
				b2dImplantFound = true;
			}
			if (moduleCode == 1) {
				b3dExplorerFound = true;
			}
			
			// set to true if module is default feature
			if (defaultFeatures.containsKey(moduleCode)) defaultFeatures.put(moduleCode, true);
			
			
			for (Feature feature : module.getFeatures()) {
				final int featureCodeInt = feature.getFeatureCode();
				
				if (featureCodeInt == 4) {
					b3dImplantFound = true;
				}
				
				// set to true if module is default feature
				if (defaultFeatures.containsKey(featureCodeInt)) defaultFeatures.put(featureCodeInt, true);
			}
		}
		
		// if 3D explorer found, append 3D explorer features explicitly
		if (b3dExplorerFound) {
			for (CModule module : newModules) {
				if (module.getModuleCodeInt() == 1) {
					
					// Features 2, 3 and 27 are added to the first module with code 1, each only if
					// it is not already present.
					int[] includedFeatures = {2, 3, 27}; 
					
					final LinkedList<Feature> features = module.getFeatures();
					for (int code : includedFeatures) {

						boolean bFound = false;
						for (Feature feat : features) {
							if (feat.getFeatureCode() == code) {
								bFound = true;
								break;
							}
						}
						
						if (!bFound) {
							Feature newFeature = new Feature ();
							newFeature.setFeatureCode(code);
							features.add(newFeature);
						}
					}
					
					break;
				} // end if		
			} // end for	
		}
		
		// now add unlocked default features, if they were not found in the features
		for (Map.Entry<Integer, Boolean> defaultFeature : defaultFeatures.entrySet()) {
			if (!defaultFeature.getValue()) {
				Module newModule = new Module();
				int moduleCode = defaultFeature.getKey();
				newModule.setModuleCode(moduleCode);
				FeatureCode featureCode = FeatureCode.fromInt(moduleCode);
				if (featureCode.getModuleType() == -1) {
					newModule.setNumberUsers(-1);
				} else {
					newModule.setNumberUsers(newLicense.getNumberUsers());
				}
				newModules.add(new CModule(newModule, new LinkedList<>()));
			}
		}
		
		// Final touch: 3D implants also need the 2D implant module.
		if (b3dImplantFound && !b2dImplantFound) {
			Module twoDeeImplantModule = new Module();
			twoDeeImplantModule.setModuleCode(26);
			twoDeeImplantModule.setNumberUsers(-1);
			newModules.add(new CModule(twoDeeImplantModule, new LinkedList<>()));			
		}
		
		CLicense newCLicense = new CLicense(newLicense, newModules);
		
		// add first order number or external ID
		OrderNumber on = new OrderNumber();
		// Only one order number is carried over: the first one, or the external ID. The version 6
		// conversion copies all order numbers.
		on.setOrderNumber(license.getFirstOrderNumberOrExternalId());
		newCLicense.addOrderNumber(on);
		
		return newCLicense;
	}
	
	/**
	 * This returns 0 in several cases: the code is not licensed, FeatureCode rejects it, the
	 * owning module is absent, or that module's user number is negative (such as -1). A non-module
	 * feature code is resolved to its owning module first.
	 */
	private static int getFeatureOrModuleUserNumber(CLicense license, int featureCode) {
		if (!license.isFeatureLicensed(featureCode)) {
			return 0;
		}
		
		FeatureCode fc;
		try {
			fc = FeatureCode.fromInt(featureCode);
		} catch (IllegalArgumentException e) {
			e.printStackTrace(System.out);
			return 0;
		}
		int moduleCode;
		if (fc.isModule()) moduleCode = featureCode;
		else moduleCode = fc.getModuleInt();
		
		CModule cmodule = license.getCModule(moduleCode);
		if (cmodule==null) return 0;
		
		int numberUsers = cmodule.getNumberUsers();
		return numberUsers<0 ? 0 : numberUsers;
	}

}
