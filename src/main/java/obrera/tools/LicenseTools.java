/*
 * Static helpers that build a license's module list: adding default modules by version, turning
 * feature-code counts into bundles and bundles into modules, and merging entries with the same
 * code by adding their amounts.
 */
package obrera.tools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.types.FeatureBundle;
import obrera.typesg.Bundle;
import obrera.typesg.Feature;
import obrera.typesg.Module;

public class LicenseTools
{
/**
 * Only versions 5 and 6 get modules 111, 20 and 92, each added with -1 users unless already
 * licensed; other versions are left unchanged.
 */
public static void addDefaultFeatures(CLicense clicense)
{
int[] defaultSiteFeatures = new int[0];
switch (clicense.getVersion())
{
case 5:
case 6:
defaultSiteFeatures = new int[] { 111, 20, 92 };
for (int featureCode : defaultSiteFeatures)
{
if (clicense.isFeatureLicensed(featureCode))
{
continue;
}

Module module = new Module();
module.setModuleCode(featureCode);
module.setNumberUsers(-1);
clicense.getModules().add(new CModule(module, new LinkedList<Feature>()));
}
}
;
}

/**
 * Each code is matched, ignoring case, against every bundle's codes; matches for one bundle are
 * summed, so "a"=2 and "b"=3, both in bundle 7, yield one bundle 7 with amount 5.
 */
public static ArrayList<Bundle> bundlesFromLeanFECodes(Hashtable<String, Integer> feCodes)
{
ArrayList<Bundle> bundleList = new ArrayList<>();
for (Map.Entry<String, Integer> entry : feCodes.entrySet())
{
String feCode = entry.getKey();
for (FeatureBundle fb : FeatureBundle.getFeatureBundles())
{
Set<String> bundleFECodes = fb.getFECodes();
for (String bundleFECode : bundleFECodes)
{
if (feCode.equalsIgnoreCase(bundleFECode))
{
Bundle newBundle = new Bundle();
newBundle.setAmount(entry.getValue());
newBundle.setBundleCode(fb.getBundleCode());
appendBundle(newBundle, bundleList);
}
}
}
}
return bundleList;
}

private static void appendBundle(Bundle newBundle, List<Bundle> bundleList)
{
for (Bundle bundle : bundleList)
{
if (bundle.getBundleCode() == newBundle.getBundleCode())
{
bundle.setAmount(bundle.getAmount() + newBundle.getAmount());
return;
}
}
bundleList.add(newBundle);
}

/**
 * A module whose code is already listed adds its user count to that entry instead of being
 * appended.
 */
public static void appendCModule(CModule newCModule, List<CModule> cmoduleList)
{
for (CModule cmodule : cmoduleList)
{
if (cmodule.getModuleCodeInt() == newCModule.getModuleCodeInt())
{
int newNumberOfUsers = cmodule.getNumberUsers() + newCModule.getNumberUsers();
cmodule.getModule().setNumberUsers(newNumberOfUsers);
return;
}
}
cmoduleList.add(newCModule);
}

public static ArrayList<CModule> cModulesFromBundle(Bundle bundle)
{
ArrayList<CModule> cmoduleList = new ArrayList<>();
int nAmount = bundle.getAmount();
// A non-positive amount gives an empty list; otherwise each feature code of the bundle becomes its
// own module with the amount as its users.
if (nAmount <= 0) return cmoduleList;
for (Integer featureCode : FeatureBundle.getFeatureCodes(bundle.getBundleCode()))
{
Module module = new Module();
module.setModuleCode(featureCode);
module.setNumberUsers(nAmount);
CModule newCmodule = new CModule(module, new LinkedList<Feature>());
cmoduleList.add(newCmodule);
}
return cmoduleList;
}
}
