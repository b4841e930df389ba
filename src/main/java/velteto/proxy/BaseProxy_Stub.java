/*
 * Forwards every call on the remote base-proxy interface to one server object through the remote
 * reference inherited from RemoteStub, and hands back whatever the server returns. A static
 * initializer decides once per class load which of two Java RMI call styles every method uses. The
 * reflective path calls ref.invoke with a cached Method, a boxed argument array and a per-method
 * hash. The RemoteCall path asks ref.newCall for a call by index into the operations table
 * together with interfaceHash, writes arguments to the call's output stream, reads the result from
 * its input stream and closes the call with ref.done. All methods share this static state, so a
 * method's Method field suffix, its position in operations and the index it passes to newCall must
 * stay equal.
 */
package velteto.proxy;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxDateTime;
import ralradex.types.CCertificate;
import ralradex.types.CIHEActor;
import ralradex.types.CKeyStoreEntry;
import ralradex.types.CReceivingFacility;
import ralradex.types.CTaskConfig;
import ralradex.types.ClinicCareVersion;
import ralradex.types.Manual;
import ralradex.types.RomexisKeyStoreException;
import ralradex.types.RomexisVersion;
import ralradex.typesg.Certificate;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;
import ralradex.typesg.ReceivingFacility;

/**
 * Stub class for remote objects.
 */
public final class BaseProxy_Stub extends RemoteStub implements IBaseProxy, Remote {

   /**
    * Stubs are passed between JVMs by Java serialization, since RemoteStub is Serializable. This
    * value must equal the one in the receiving side's copy of the class, or reading the stub fails
    * with InvalidClassException.
    */
   private static final long serialVersionUID = 2;
   /**
    * Set once in the static block and read first in every method. It ends up true only when
    * RemoteRef has the four-argument invoke and every getMethod lookup below succeeds. Any
    * NoSuchMethodException leaves it false, which sends all calls down the RemoteCall path.
    */
   private static boolean useNewInvoke;
   /**
    * One cached Method per remote operation, read only on the reflective path, where it tells
    * ref.invoke which method is being called. The numeric suffix equals the method's position in
    * operations and the index it passes to newCall; for example, createTelemetry is 0 on both
    * paths.
    */
   private static java.lang.reflect.Method $method_createTelemetry_0;
   private static java.lang.reflect.Method $method_deleteCertificates_1;
   private static java.lang.reflect.Method $method_deleteKeyStoreEntry_2;
   private static java.lang.reflect.Method $method_deleteSmileDesignFile_3;
   private static java.lang.reflect.Method $method_extractDIDAPIConfigFiles_4;
   private static java.lang.reflect.Method $method_getAnalysisTypeFile_5;
   private static java.lang.reflect.Method $method_getAnalysisTypeFileMD5_6;
   private static java.lang.reflect.Method $method_getAnalysisTypes_7;
   private static java.lang.reflect.Method $method_getBurnerFileNames_8;
   private static java.lang.reflect.Method $method_getDIDAPIConfigFilesChecksum_9;
   private static java.lang.reflect.Method $method_getKeyStoreAliases_10;
   private static java.lang.reflect.Method $method_getKeyStoreEntry_11;
   private static java.lang.reflect.Method $method_getKeysStoreEntries_12;
   private static java.lang.reflect.Method $method_getManual_13;
   private static java.lang.reflect.Method $method_getManualFileNames_14;
   private static java.lang.reflect.Method $method_getServerClinicCareVersion_15;
   /**
    * Overloads get separate fields and separate indexes. getServerConstants() is 16 and
    * getServerConstants(String) is 17; the same holds for getSysFile at 21 and 22.
    */
   private static java.lang.reflect.Method $method_getServerConstants_16;
   private static java.lang.reflect.Method $method_getServerConstants_17;
   private static java.lang.reflect.Method $method_getServerPath_18;
   private static java.lang.reflect.Method $method_getServerTime_19;
   private static java.lang.reflect.Method $method_getServerVersion_20;
   private static java.lang.reflect.Method $method_getSysFile_21;
   private static java.lang.reflect.Method $method_getSysFile_22;
   private static java.lang.reflect.Method $method_getTaskResults_23;
   private static java.lang.reflect.Method $method_getTasks_24;
   private static java.lang.reflect.Method $method_getViewerFileNames_25;
   private static java.lang.reflect.Method $method_insertCertificate_26;
   private static java.lang.reflect.Method $method_insertGlobalSettingValue_27;
   private static java.lang.reflect.Method $method_insertKeystoreEntry_28;
   private static java.lang.reflect.Method $method_insertLaunchTarget_29;
   private static java.lang.reflect.Method $method_insertLocalSetting_30;
   private static java.lang.reflect.Method $method_insertReceivingFacility_31;
   private static java.lang.reflect.Method $method_insertTask_32;
   private static java.lang.reflect.Method $method_isAlive_33;
   private static java.lang.reflect.Method $method_isServerWorkstation_34;
   private static java.lang.reflect.Method $method_is_usageTrackingOn_35;
   private static java.lang.reflect.Method $method_removeActor_36;
   private static java.lang.reflect.Method $method_removeReceivingFacility_37;
   private static java.lang.reflect.Method $method_replaceGlobalSettingValue_38;
   private static java.lang.reflect.Method $method_saveAnalysisTypeFile_39;
   private static java.lang.reflect.Method $method_saveGlobalSettings_40;
   private static java.lang.reflect.Method $method_saveSysFile_41;
   private static java.lang.reflect.Method $method_selectCertificate_42;
   private static java.lang.reflect.Method $method_selectCertificates_43;
   private static java.lang.reflect.Method $method_selectGlobalSettings_44;
   private static java.lang.reflect.Method $method_selectLaunchTargets_45;
   private static java.lang.reflect.Method $method_selectLocalSettings_46;
   private static java.lang.reflect.Method $method_selectReceivingFacilities_47;
   private static java.lang.reflect.Method $method_selectReceivingFacility_48;
   private static java.lang.reflect.Method $method_serverFileExists_49;
   private static java.lang.reflect.Method $method_setServerPath_50;
   private static java.lang.reflect.Method $method_set_usageTrackingOn_51;
   private static java.lang.reflect.Method $method_shouldReplicateDIDAPIConfigsToServer_52;
   private static java.lang.reflect.Method $method_trackModule_53;
   private static java.lang.reflect.Method $method_trackPatientSession_54;
   private static java.lang.reflect.Method $method_trackSubModule_55;
   private static java.lang.reflect.Method $method_trackUserSession_56;
   /**
    * The four trackedEvent overloads, 57 to 60, are told apart only by their parameter lists, so
    * each lookup below names the exact parameter types.
    */
   private static java.lang.reflect.Method $method_trackedEvent_57;
   private static java.lang.reflect.Method $method_trackedEvent_58;
   private static java.lang.reflect.Method $method_trackedEvent_59;
   private static java.lang.reflect.Method $method_trackedEvent_60;
   private static java.lang.reflect.Method $method_updateCertificate_61;
   private static java.lang.reflect.Method $method_updateLaunchTarget_62;
   private static java.lang.reflect.Method $method_updateLocalSetting_63;
   private static java.lang.reflect.Method $method_updateReceivingFacility_64;
   private static java.lang.reflect.Method $method_updateTask_65;
   private static java.lang.reflect.Method $method_upsertGlobalSettings_66;

   static {
      // Both kinds of failure end this block early. A missing method switches the stub to the
      // RemoteCall path, while a missing class stops class initialization.
      try {
         // Classes are found by name with Class.forName rather than class literals. A class absent
         // at run time therefore shows up as ClassNotFoundException and is handled by the second
         // catch.
         Class remoteRefClass = Class.forName("java.rmi.server.RemoteRef");
         
         // This lookup is a probe only, and the returned Method is discarded. If RemoteRef has no
         // invoke(Remote, Method, Object[], long), NoSuchMethodException jumps to the first catch
         // before any field below is assigned, and every stub method then builds RemoteCall
         // objects instead.
         remoteRefClass.getMethod("invoke", new Class[] {
            Class.forName("java.rmi.Remote"),
            Class.forName("java.lang.reflect.Method"),
            Class.forName("[Ljava.lang.Object;"),
            Long.TYPE
         });
         
         // Set before the interface lookups so that the probe's success is recorded. A
         // NoSuchMethodException from any later getMethod still resets it to false in the catch,
         // so a partly filled set of Method fields is never used.
         useNewInvoke = true;
         
         // Resolved once and reused for every lookup below except isAlive. getMethod also finds
         // public methods that the interface inherits.
         Class baseProxyClass = Class.forName("ralradex.iserver.IBaseProxy");
         
         // An empty parameter array matches only the no-argument form. Each lookup needs the exact
         // declared parameter types: deleteCertificates is looked up with LinkedList, so an
         // interface declaring List there would make getMethod throw NoSuchMethodException and
         // switch the whole stub to the RemoteCall path.
         $method_createTelemetry_0 =
   baseProxyClass.getMethod("createTelemetry", new Class[] {});
         
         $method_deleteCertificates_1 =
   baseProxyClass.getMethod("deleteCertificates", new Class[] {
      Class.forName("java.util.LinkedList")
   });
         
         $method_deleteKeyStoreEntry_2 =
   baseProxyClass.getMethod("deleteKeyStoreEntry", new Class[] {
      Class.forName("ralradex.types.CKeyStoreEntry")
   });
         
         $method_deleteSmileDesignFile_3 =
   baseProxyClass.getMethod("deleteSmileDesignFile", new Class[] {
      Class.forName("java.lang.String")
   });
         
         // Integer.TYPE is the class of primitive int. Integer.class would not match an int
         // parameter and would make this lookup fail.
         $method_extractDIDAPIConfigFiles_4 =
   baseProxyClass.getMethod("extractDIDAPIConfigFiles", new Class[] {
      Integer.TYPE,
      Class.forName("java.lang.String")
   });
         
         $method_getAnalysisTypeFile_5 =
   baseProxyClass.getMethod("getAnalysisTypeFile", new Class[] {
      Class.forName("java.lang.String")
   });
         
         $method_getAnalysisTypeFileMD5_6 =
   baseProxyClass.getMethod("getAnalysisTypeFileMD5", new Class[] {
      Class.forName("java.lang.String")
   });
         
         $method_getAnalysisTypes_7 =
   baseProxyClass.getMethod("getAnalysisTypes", new Class[] {});
         
         $method_getBurnerFileNames_8 =
   baseProxyClass.getMethod("getBurnerFileNames", new Class[] {});
         
         $method_getDIDAPIConfigFilesChecksum_9 =
   baseProxyClass.getMethod("getDIDAPIConfigFilesChecksum", new Class[] {
      Integer.TYPE
   });
         
         $method_getKeyStoreAliases_10 =
   baseProxyClass.getMethod("getKeyStoreAliases", new Class[] {});
         
         $method_getKeyStoreEntry_11 =
   baseProxyClass.getMethod("getKeyStoreEntry", new Class[] {
      Class.forName("java.lang.String")
   });
         
         $method_getKeysStoreEntries_12 =
   baseProxyClass.getMethod("getKeysStoreEntries", new Class[] {});
         
         $method_getManual_13 =
   baseProxyClass.getMethod("getManual", new Class[] {
      Class.forName("java.lang.String")
   });
         
         $method_getManualFileNames_14 =
   baseProxyClass.getMethod("getManualFileNames", new Class[] {});
         
         $method_getServerClinicCareVersion_15 =
   baseProxyClass.getMethod("getServerClinicCareVersion", new Class[] {});
         
         // Two overloads share the name getServerConstants. The empty parameter array and the
         // single-String array pick different Methods, stored at 16 and 17.
         $method_getServerConstants_16 =
   baseProxyClass.getMethod("getServerConstants", new Class[] {});
         
         $method_getServerConstants_17 =
   baseProxyClass.getMethod("getServerConstants", new Class[] {
      Class.forName("java.lang.String")
   });
         
         $method_getServerPath_18 =
   baseProxyClass.getMethod("getServerPath", new Class[] {
      Integer.TYPE
   });
         
         $method_getServerTime_19 =
   baseProxyClass.getMethod("getServerTime", new Class[] {});
         
         $method_getServerVersion_20 =
   baseProxyClass.getMethod("getServerVersion", new Class[] {});
         
         // getSysFile is overloaded too: one String for index 21 and two Strings for index 22.
         $method_getSysFile_21 =
   baseProxyClass.getMethod("getSysFile", new Class[] {
      Class.forName("java.lang.String")
   });
         
         $method_getSysFile_22 =
   baseProxyClass.getMethod("getSysFile", new Class[] {
      Class.forName("java.lang.String"),
      Class.forName("java.lang.String")
   });
         
         $method_getTaskResults_23 =
   baseProxyClass.getMethod("getTaskResults", new Class[] {});
         
         $method_getTasks_24 =
   baseProxyClass.getMethod("getTasks", new Class[] {});
         
         $method_getViewerFileNames_25 =
   baseProxyClass.getMethod("getViewerFileNames", new Class[] {
      Integer.TYPE
   });
         
         $method_insertCertificate_26 =
   baseProxyClass.getMethod("insertCertificate", new Class[] {
      Class.forName("ralradex.types.CCertificate")
   });
         
         $method_insertGlobalSettingValue_27 =
   baseProxyClass.getMethod("insertGlobalSettingValue", new Class[] {
      Class.forName("ralradex.typesg.GlobalSetting")
   });
         
         $method_insertKeystoreEntry_28 =
   baseProxyClass.getMethod("insertKeystoreEntry", new Class[] {
      Class.forName("ralradex.types.CKeyStoreEntry")
   });
         
         $method_insertLaunchTarget_29 =
   baseProxyClass.getMethod("insertLaunchTarget", new Class[] {
      Class.forName("ralradex.typesg.LaunchTarget")
   });
         
         $method_insertLocalSetting_30 =
   baseProxyClass.getMethod("insertLocalSetting", new Class[] {
      Class.forName("ralradex.typesg.LocalSetting")
   });
         
         $method_insertReceivingFacility_31 =
   baseProxyClass.getMethod("insertReceivingFacility", new Class[] {
      Class.forName("ralradex.types.CReceivingFacility")
   });
         
         $method_insertTask_32 =
   baseProxyClass.getMethod("insertTask", new Class[] {
      Class.forName("ralradex.types.CTaskConfig")
   });
         
         // The Method for isAlive is taken from IRomexisProxy, not IBaseProxy. Loading this stub
         // therefore needs zendania.iserver.IRomexisProxy on the classpath. Without it,
         // the ClassNotFoundException above makes the class unusable.
         Class romexisProxyClass = Class.forName("zendania.iserver.IRomexisProxy");
         
         $method_isAlive_33 =
   romexisProxyClass.getMethod("isAlive", new Class[] {});
         
         $method_isServerWorkstation_34 =
   baseProxyClass.getMethod("isServerWorkstation", new Class[] {
      Class.forName("java.lang.String"),
      Class.forName("java.lang.String")
   });
         
         $method_is_usageTrackingOn_35 =
   baseProxyClass.getMethod("is_usageTrackingOn", new Class[] {});
         
         $method_removeActor_36 =
   baseProxyClass.getMethod("removeActor", new Class[] {
      Class.forName("ralradex.types.CIHEActor")
   });
         
         $method_removeReceivingFacility_37 =
   baseProxyClass.getMethod("removeReceivingFacility", new Class[] {
      Class.forName("ralradex.types.CReceivingFacility")
   });
         
         $method_replaceGlobalSettingValue_38 =
   baseProxyClass.getMethod("replaceGlobalSettingValue", new Class[] {
      Class.forName("ralradex.typesg.GlobalSetting")
   });
         
         // "[B" is the binary class name of byte[], the form Class.forName needs for array types,
         // just as "[Ljava.lang.Object;" names Object[] in the probe above.
         $method_saveAnalysisTypeFile_39 =
   baseProxyClass.getMethod("saveAnalysisTypeFile", new Class[] {
      Class.forName("java.lang.String"),
      Class.forName("[B")
   });
         
         // Both parameters are looked up as LinkedList in declared order. The same pair plus a
         // trailing int identifies upsertGlobalSettings further down.
         $method_saveGlobalSettings_40 =
   baseProxyClass.getMethod("saveGlobalSettings", new Class[] {
      Class.forName("java.util.LinkedList"),
      Class.forName("java.util.LinkedList")
   });
         
         $method_saveSysFile_41 =
   baseProxyClass.getMethod("saveSysFile", new Class[] {
      Class.forName("java.lang.String"),
      Class.forName("[B")
   });
         
         $method_selectCertificate_42 =
   baseProxyClass.getMethod("selectCertificate", new Class[] {
      Class.forName("ralradex.typesg.Certificate")
   });
         
         $method_selectCertificates_43 =
   baseProxyClass.getMethod("selectCertificates", new Class[] {});
         
         $method_selectGlobalSettings_44 =
   baseProxyClass.getMethod("selectGlobalSettings", new Class[] {});
         
         $method_selectLaunchTargets_45 =
   baseProxyClass.getMethod("selectLaunchTargets", new Class[] {
      Class.forName("ralradex.typesg.LaunchTarget")
   });
         
         $method_selectLocalSettings_46 =
   baseProxyClass.getMethod("selectLocalSettings", new Class[] {
      Class.forName("ralradex.typesg.LocalSetting")
   });
         
         $method_selectReceivingFacilities_47 =
   baseProxyClass.getMethod("selectReceivingFacilities", new Class[] {});
         
         $method_selectReceivingFacility_48 =
   baseProxyClass.getMethod("selectReceivingFacility", new Class[] {
      Class.forName("ralradex.typesg.ReceivingFacility")
   });
         
         $method_serverFileExists_49 =
   baseProxyClass.getMethod("serverFileExists", new Class[] {
      Class.forName("java.lang.String")
   });
         
         $method_setServerPath_50 =
   baseProxyClass.getMethod("setServerPath", new Class[] {
      Integer.TYPE,
      Class.forName("java.lang.String")
   });
         
         // Boolean.TYPE names a primitive boolean parameter. The lookups for trackPatientSession
         // and trackUserSession use it as well.
         $method_set_usageTrackingOn_51 =
   baseProxyClass.getMethod("set_usageTrackingOn", new Class[] {
      Boolean.TYPE
   });
         
         $method_shouldReplicateDIDAPIConfigsToServer_52 =
   baseProxyClass.getMethod("shouldReplicateDIDAPIConfigsToServer", new Class[] {});
         
         $method_trackModule_53 =
   baseProxyClass.getMethod("trackModule", new Class[] {
      Class.forName("java.lang.String")
   });
         
         $method_trackPatientSession_54 =
   baseProxyClass.getMethod("trackPatientSession", new Class[] {
      Boolean.TYPE
   });
         
         $method_trackSubModule_55 =
   baseProxyClass.getMethod("trackSubModule", new Class[] {
      Class.forName("java.lang.String")
   });
         
         $method_trackUserSession_56 =
   baseProxyClass.getMethod("trackUserSession", new Class[] {
      Boolean.TYPE,
      Class.forName("java.lang.String")
   });
         
         $method_trackedEvent_57 =
   baseProxyClass.getMethod("trackedEvent", new Class[] {
      Class.forName("java.lang.String")
   });
         
         $method_trackedEvent_58 =
   baseProxyClass.getMethod("trackedEvent", new Class[] {
      Class.forName("java.lang.String"),
      Class.forName("java.lang.String")
   });
         
         // The Map parameters are looked up by the interface type java.util.Map, which must match
         // the declared parameter exactly. A concrete map class here would not find the method.
         $method_trackedEvent_59 =
   baseProxyClass.getMethod("trackedEvent", new Class[] {
      Class.forName("java.lang.String"),
      Class.forName("java.util.Map")
   });
         
         $method_trackedEvent_60 =
   baseProxyClass.getMethod("trackedEvent", new Class[] {
      Class.forName("java.lang.String"),
      Class.forName("java.util.Map"),
      Class.forName("java.util.Map")
   });
         
         $method_updateCertificate_61 =
   baseProxyClass.getMethod("updateCertificate", new Class[] {
      Class.forName("ralradex.types.CCertificate"),
      Class.forName("ralradex.types.CCertificate")
   });
         
         $method_updateLaunchTarget_62 =
   baseProxyClass.getMethod("updateLaunchTarget", new Class[] {
      Class.forName("ralradex.typesg.LaunchTarget"),
      Class.forName("ralradex.typesg.LaunchTarget")
   });
         
         $method_updateLocalSetting_63 =
   baseProxyClass.getMethod("updateLocalSetting", new Class[] {
      Class.forName("ralradex.typesg.LocalSetting"),
      Class.forName("ralradex.typesg.LocalSetting")
   });
         
         $method_updateReceivingFacility_64 =
   baseProxyClass.getMethod("updateReceivingFacility", new Class[] {
      Class.forName("ralradex.types.CReceivingFacility"),
      Class.forName("ralradex.types.CReceivingFacility")
   });
         
         $method_updateTask_65 =
   baseProxyClass.getMethod("updateTask", new Class[] {
      Class.forName("ralradex.types.CTaskConfig"),
      Class.forName("ralradex.types.CTaskConfig")
   });
         
         // The last lookup. The primitive int comes third, after the two LinkedList parameters, in
         // the same order upsertGlobalSettings writes them on the RemoteCall path.
         $method_upsertGlobalSettings_66 =
   baseProxyClass.getMethod("upsertGlobalSettings", new Class[] {
      Class.forName("java.util.LinkedList"),
      Class.forName("java.util.LinkedList"),
      Integer.TYPE
   });
         
      } catch (NoSuchMethodException e) {
         // Any missing method, whether from the probe or from an interface lookup, lands here.
         // Method fields assigned before the failure keep their values but are never read, because
         // every method checks useNewInvoke first.
         useNewInvoke = false;
      } catch (ClassNotFoundException e) {
         // A static initializer cannot throw a checked exception, so the failure becomes an Error
         // carrying the message of the ClassNotFoundException. Class initialization then fails,
         // and the JVM reports NoClassDefFoundError on later attempts to use the class.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
   
   /**
    * Constructs a new <code>BaseProxy_Stub</code>.
    */
   public BaseProxy_Stub() {
      // Leaves the inherited ref null. Remote calls need ref, which is filled in when a serialized
      // stub is read back or supplied through the other constructor.
      super();
   }
   
   /**
    * Constructs a new <code>BaseProxy_Stub</code> with
    * the specified remote reference.
    */
   public BaseProxy_Stub(RemoteRef ref) {
      // Every method in the class sends its call through this reference, so one stub talks to
      // exactly one remote object.
      super(ref);
   }
   
   /**
    * Read only on the RemoteCall path, where newCall receives this array plus an index. The
    * position in the array is the operation number the remote side dispatches on, so entries must
    * keep the same order as the Method fields and as the other side's table; inserting an entry in
    * the middle shifts every later index. Array return types are written after the parameter list,
    * as in the getAnalysisTypeFile entry.
    */
   private static final Operation[] operations = {
      new Operation("void createTelemetry()"),
      new Operation("int deleteCertificates(java.util.LinkedList)"),
      new Operation("void deleteKeyStoreEntry(ralradex.types.CKeyStoreEntry)"),
      new Operation("void deleteSmileDesignFile(java.lang.String)"),
      new Operation("void extractDIDAPIConfigFiles(int, java.lang.String)"),
      new Operation("byte getAnalysisTypeFile(java.lang.String)[]"),
      new Operation("java.lang.String getAnalysisTypeFileMD5(java.lang.String)"),
      new Operation("java.io.File getAnalysisTypes()[]"),
      new Operation("java.util.LinkedList getBurnerFileNames()"),
      new Operation("java.lang.String getDIDAPIConfigFilesChecksum(int)"),
      new Operation("java.util.List getKeyStoreAliases()"),
      new Operation("ralradex.types.CKeyStoreEntry getKeyStoreEntry(java.lang.String)"),
      new Operation("java.util.List getKeysStoreEntries()"),
      new Operation("ralradex.types.Manual getManual(java.lang.String)"),
      new Operation("java.util.LinkedList getManualFileNames()"),
      new Operation("ralradex.types.ClinicCareVersion getServerClinicCareVersion()"),
      new Operation("java.util.Map getServerConstants()"),
      new Operation("java.lang.Object getServerConstants(java.lang.String)"),
      new Operation("java.lang.String getServerPath(int)"),
      new Operation("ralradex.tools.RxDateTime getServerTime()"),
      new Operation("ralradex.types.RomexisVersion getServerVersion()"),
      new Operation("byte getSysFile(java.lang.String)[]"),
      new Operation("byte getSysFile(java.lang.String, java.lang.String)[]"),
      new Operation("java.util.LinkedList getTaskResults()"),
      new Operation("java.util.LinkedList getTasks()"),
      new Operation("java.util.LinkedList getViewerFileNames(int)"),
      new Operation("int insertCertificate(ralradex.types.CCertificate)"),
      new Operation("ralradex.typesg.GlobalSetting insertGlobalSettingValue(ralradex.typesg.GlobalSetting)"),
      new Operation("ralradex.types.CKeyStoreEntry insertKeystoreEntry(ralradex.types.CKeyStoreEntry)"),
      new Operation("ralradex.typesg.LaunchTarget insertLaunchTarget(ralradex.typesg.LaunchTarget)"),
      new Operation("ralradex.typesg.LocalSetting insertLocalSetting(ralradex.typesg.LocalSetting)"),
      new Operation("ralradex.types.CReceivingFacility insertReceivingFacility(ralradex.types.CReceivingFacility)"),
      new Operation("ralradex.types.CTaskConfig insertTask(ralradex.types.CTaskConfig)"),
      new Operation("boolean isAlive()"),
      new Operation("boolean isServerWorkstation(java.lang.String, java.lang.String)"),
      new Operation("boolean is_usageTrackingOn()"),
      new Operation("void removeActor(ralradex.types.CIHEActor)"),
      new Operation("void removeReceivingFacility(ralradex.types.CReceivingFacility)"),
      new Operation("ralradex.typesg.GlobalSetting replaceGlobalSettingValue(ralradex.typesg.GlobalSetting)"),
      new Operation("void saveAnalysisTypeFile(java.lang.String, byte[])"),
      new Operation("java.util.LinkedList saveGlobalSettings(java.util.LinkedList, java.util.LinkedList)"),
      new Operation("void saveSysFile(java.lang.String, byte[])"),
      new Operation("java.util.LinkedList selectCertificate(ralradex.typesg.Certificate)"),
      new Operation("java.util.ArrayList selectCertificates()"),
      new Operation("java.util.LinkedList selectGlobalSettings()"),
      new Operation("java.util.LinkedList selectLaunchTargets(ralradex.typesg.LaunchTarget)"),
      new Operation("java.util.LinkedList selectLocalSettings(ralradex.typesg.LocalSetting)"),
      new Operation("java.util.ArrayList selectReceivingFacilities()"),
      new Operation("ralradex.types.CReceivingFacility selectReceivingFacility(ralradex.typesg.ReceivingFacility)"),
      new Operation("boolean serverFileExists(java.lang.String)"),
      new Operation("void setServerPath(int, java.lang.String)"),
      new Operation("void set_usageTrackingOn(boolean)"),
      new Operation("boolean shouldReplicateDIDAPIConfigsToServer()"),
      new Operation("void trackModule(java.lang.String)"),
      new Operation("void trackPatientSession(boolean)"),
      new Operation("void trackSubModule(java.lang.String)"),
      new Operation("void trackUserSession(boolean, java.lang.String)"),
      new Operation("void trackedEvent(java.lang.String)"),
      new Operation("void trackedEvent(java.lang.String, java.lang.String)"),
      new Operation("void trackedEvent(java.lang.String, java.util.Map)"),
      new Operation("void trackedEvent(java.lang.String, java.util.Map, java.util.Map)"),
      new Operation("int updateCertificate(ralradex.types.CCertificate, ralradex.types.CCertificate)"),
      new Operation("ralradex.typesg.LaunchTarget updateLaunchTarget(ralradex.typesg.LaunchTarget, ralradex.typesg.LaunchTarget)"),
      new Operation("ralradex.typesg.LocalSetting updateLocalSetting(ralradex.typesg.LocalSetting, ralradex.typesg.LocalSetting)"),
      new Operation("ralradex.types.CReceivingFacility updateReceivingFacility(ralradex.types.CReceivingFacility, ralradex.types.CReceivingFacility)"),
      new Operation("ralradex.types.CTaskConfig updateTask(ralradex.types.CTaskConfig, ralradex.types.CTaskConfig)"),
      new Operation("java.util.LinkedList upsertGlobalSettings(java.util.LinkedList, java.util.LinkedList, int)")
   };
   
   /**
    * Passed with every newCall to identify the whole set of operations. The reflective path does
    * not use it and sends a per-method hash instead. Its value is paired with the operations table
    * and is not derived in this class.
    */
   private static final long interfaceHash = -6861394108113885437L;
   
   /**
    * Takes no arguments and returns no result, so neither path marshals or unmarshals anything.
    * The throws clause includes Exception, so failures from ref.invoke propagate unchanged and no
    * wrapping block is needed.
    */
   public void createTelemetry() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         // A null argument array is passed for no-argument methods. The long constant is this
         // method's hash, which identifies the method to the remote side on this path and belongs
         // to this exact signature.
         ref.invoke(this, $method_createTelemetry_0, null, 4519513708233186994L);
         return;
      }
      
      // Index 0 selects createTelemetry in operations. This argument is the only link between the
      // method and its table entry.
      RemoteCall call =
         ref.newCall(this, operations, 0, interfaceHash);
      
      // With nothing to write or read, invoke is followed directly by done, which releases the
      // call.
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * Sends the list as one serialized object and returns the int produced remotely.
    */
   public int deleteCertificates(LinkedList certificates) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_deleteCertificates_1, new Object[] {certificates}, 2337087343573041206L);
         // The reflective path returns a primitive result boxed as Integer, so it is unboxed here.
         // The RemoteCall path below reads a raw int instead.
         return ((Integer)result).intValue();
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 1, interfaceHash);
      
      try {
         // Arguments go out in declaration order through the call's output stream. The remote side
         // reads them back in the same order and in the same primitive or object form.
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(certificates);
      } catch (IOException e) {
         // An IOException while writing means the request was never fully sent. It is reported as
         // MarshalException, a subclass of RemoteException.
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         // The result arrives as a raw int, so readInt is used. No ClassNotFoundException catch is
         // needed, unlike in methods that call readObject.
         int $result = $in.readInt();
         return $result;
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         // Placed in finally so the call is closed both after a successful read and after an
         // UnmarshalException.
         ref.done(call);
      }
   }
   
   /**
    * The throws clause lists only RemoteException and SQLException. The body therefore sits in a
    * try whose catches rethrow those and any runtime exception unchanged, and wrap anything else.
    */
   public void deleteKeyStoreEntry(CKeyStoreEntry entry) throws
      RemoteException,
      SQLException {
      try {
         if (useNewInvoke) {
            // The result is void, so the value that ref.invoke returns is ignored.
            ref.invoke(this, $method_deleteKeyStoreEntry_2, new Object[] {entry}, 1375973537798245257L);
            return;
         }
         
         RemoteCall call =
            ref.newCall(this, operations, 2, interfaceHash);
         
         try {
            ObjectOutput $out = call.getOutputStream();
            $out.writeObject(entry);
         } catch (IOException e) {
            throw
               new MarshalException("error marshalling arguments", e);
         }
         
         // No result is read, so invoke is followed directly by done.
         ref.invoke(call);
         ref.done(call);
      } catch (RuntimeException e) {
         // Runtime exceptions, including a ClassCastException from a result cast, pass up
         // unwrapped.
         throw e;
      } catch (RemoteException e) {
         // Also covers the MarshalException and UnmarshalException raised above, since both extend
         // RemoteException.
         throw e;
      } catch (SQLException e) {
         // A SQLException raised on the remote side reaches the caller with its own type.
         throw e;
      } catch (Exception e) {
         // Any other checked exception, which this signature cannot declare, is wrapped. For
         // example, an exception type thrown remotely but absent from the throws clause arrives as
         // the cause of an UnexpectedException. This catch must stay last, because Java rejects a
         // catch of a subclass placed after a catch of its superclass.
         throw
            new UnexpectedException("undeclared checked exception", e);
      }
   }
   
   /**
    * Sends one String and waits for the call to complete; nothing is returned.
    */
   public void deleteSmileDesignFile(String fileName) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_deleteSmileDesignFile_3, new Object[] {fileName}, 5505787853179979960L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 3, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(fileName);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * Takes one primitive and one object argument, so it shows how each path encodes an int.
    */
   public void extractDIDAPIConfigFiles(int configType, String path) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         // Integer.valueOf boxes configType because the argument array holds only objects. The
         // reference layer unboxes it for the int parameter.
         ref.invoke(this, $method_extractDIDAPIConfigFiles_4, new Object[] {Integer.valueOf(configType), path}, 5435054411498897313L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 4, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         // On this path the int is written raw with writeInt and the String with writeObject, in
         // parameter order. Swapping these two writes would make the other side read the String's
         // bytes as the int.
         $out.writeInt(configType);
         $out.writeObject(path);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * Sends a String and returns the byte array received from the remote side, deserialized as a
    * whole.
    */
   public byte[] getAnalysisTypeFile(String fileName) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         // ref.invoke returns Object, so the result is cast. A null result stays null, and a value
         // of another type throws ClassCastException.
         Object result = ref.invoke(this, $method_getAnalysisTypeFile_5, new Object[] {fileName}, -6901075204218598638L);
         return ((byte[])result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 5, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(fileName);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         // readObject can fail for two reasons: an I/O problem, or a class in the stream that
         // cannot be loaded here. Both are reported as UnmarshalException.
         Object $result = $in.readObject();
         return ((byte[])$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Has the same request shape as getAnalysisTypeFile, one String out, but the result is cast to
    * String.
    */
   public String getAnalysisTypeFileMD5(String fileName) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getAnalysisTypeFileMD5_6, new Object[] {fileName}, 2734531063386889618L);
         return ((String)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 6, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(fileName);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((String)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Takes no arguments, so the call is invoked right after newCall without writing to the output
    * stream. The result is cast to File[].
    */
   public File[] getAnalysisTypes() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getAnalysisTypes_7, null, -736818107776890708L);
         return ((File[])result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 7, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((File[])$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Returns the list exactly as deserialized. The raw LinkedList type means element types are not
    * checked here.
    */
   public LinkedList getBurnerFileNames() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getBurnerFileNames_8, null, -4411862012299197714L);
         // A ClassCastException from this cast is unchecked and reaches the caller directly, since
         // this method does no wrapping.
         return ((LinkedList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 8, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LinkedList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends one int and gets a String back. On the RemoteCall path the int goes out as raw bytes
    * through writeInt.
    */
   public String getDIDAPIConfigFilesChecksum(int configType) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getDIDAPIConfigFilesChecksum_9, new Object[] {Integer.valueOf(configType)}, 4063935223344221654L);
         return ((String)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 9, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeInt(configType);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((String)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Reads a List whose element type is not stated. The body is wrapped like deleteKeyStoreEntry,
    * because only RemoteException and SQLException may leave this method.
    */
   public List getKeyStoreAliases() throws
      RemoteException,
      SQLException {
      // The try covers both paths, so an undeclared checked exception from the reflective invoke
      // is wrapped as well.
      try {
         if (useNewInvoke) {
            Object result = ref.invoke(this, $method_getKeyStoreAliases_10, null, 3514090259106877278L);
            return ((List)result);
         }
         
         RemoteCall call =
            ref.newCall(this, operations, 10, interfaceHash);
         
         ref.invoke(call);
         
         try {
            ObjectInput $in = call.getInputStream();
            Object $result = $in.readObject();
            return ((List)$result);
         } catch (IOException e) {
            throw
               new UnmarshalException("error unmarshalling return", e);
         } catch (ClassNotFoundException e) {
            throw
               new UnmarshalException("error unmarshalling return", e);
         } finally {
            // The inner finally closes the call before the outer catches see any exception.
            ref.done(call);
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (SQLException e) {
         throw e;
      } catch (Exception e) {
         throw
            new UnexpectedException("undeclared checked exception", e);
      }
   }
   
   /**
    * Sends one String and returns the deserialized entry. Besides RemoteException and
    * SQLException, the signature allows the key-store exception type imported above, which
    * therefore gets its own rethrow catch.
    */
   public CKeyStoreEntry getKeyStoreEntry(String alias) throws
      RemoteException,
      SQLException,
      RomexisKeyStoreException {
      try {
         if (useNewInvoke) {
            Object result = ref.invoke(this, $method_getKeyStoreEntry_11, new Object[] {alias}, -8202503560011850212L);
            return ((CKeyStoreEntry)result);
         }
         
         RemoteCall call =
            ref.newCall(this, operations, 11, interfaceHash);
         
         try {
            ObjectOutput $out = call.getOutputStream();
            $out.writeObject(alias);
         } catch (IOException e) {
            throw
               new MarshalException("error marshalling arguments", e);
         }
         
         ref.invoke(call);
         
         try {
            ObjectInput $in = call.getInputStream();
            Object $result = $in.readObject();
            return ((CKeyStoreEntry)$result);
         } catch (IOException e) {
            throw
               new UnmarshalException("error unmarshalling return", e);
         } catch (ClassNotFoundException e) {
            throw
               new UnmarshalException("error unmarshalling return", e);
         } finally {
            ref.done(call);
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (SQLException e) {
         throw e;
      } catch (RomexisKeyStoreException e) {
         // Rethrows the declared key-store exception with its own type instead of wrapping it.
         throw e;
      } catch (Exception e) {
         throw
            new UnexpectedException("undeclared checked exception", e);
      }
   }
   
   /**
    * Same shape as getKeyStoreAliases, including the exception wrapping, but with its own index 12
    * and its own hash.
    */
   public List getKeysStoreEntries() throws
      RemoteException,
      SQLException {
      try {
         if (useNewInvoke) {
            Object result = ref.invoke(this, $method_getKeysStoreEntries_12, null, 4014246507912839621L);
            return ((List)result);
         }
         
         RemoteCall call =
            ref.newCall(this, operations, 12, interfaceHash);
         
         ref.invoke(call);
         
         try {
            ObjectInput $in = call.getInputStream();
            Object $result = $in.readObject();
            return ((List)$result);
         } catch (IOException e) {
            throw
               new UnmarshalException("error unmarshalling return", e);
         } catch (ClassNotFoundException e) {
            throw
               new UnmarshalException("error unmarshalling return", e);
         } finally {
            ref.done(call);
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (SQLException e) {
         throw e;
      } catch (Exception e) {
         throw
            new UnexpectedException("undeclared checked exception", e);
      }
   }
   
   /**
    * Sends one String and casts the deserialized result to Manual.
    */
   public Manual getManual(String fileName) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getManual_13, new Object[] {fileName}, -7173324497829398632L);
         return ((Manual)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 13, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(fileName);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((Manual)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Takes no arguments and returns the deserialized LinkedList. Its index, 14, is the only thing
    * that distinguishes it on the RemoteCall path from the other no-argument list methods.
    */
   public LinkedList getManualFileNames() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getManualFileNames_14, null, 2628630056102815467L);
         return ((LinkedList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 14, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LinkedList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Takes no arguments and casts the deserialized result to its declared version type.
    */
   public ClinicCareVersion getServerClinicCareVersion() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getServerClinicCareVersion_15, null, -7460261644557432362L);
         return ((ClinicCareVersion)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 15, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((ClinicCareVersion)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * The first of two overloads sharing a name: no arguments, index 16, and a Map result.
    */
   public Map getServerConstants() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getServerConstants_16, null, 471463626545399794L);
         return ((Map)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 16, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((Map)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * The second overload, at index 17. It sends a String and returns whatever object comes back
    * without a cast, so any serializable type, or null, can reach the caller.
    */
   public Object getServerConstants(String key) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getServerConstants_17, new Object[] {key}, 1668540308804477808L);
         return result;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 17, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(key);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         // Returned as it is, with no cast, matching the Object return type.
         return $result;
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * An int selects the returned path. It goes out boxed on the reflective path and as a raw int
    * on the RemoteCall path.
    */
   public String getServerPath(int pathType) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getServerPath_18, new Object[] {Integer.valueOf(pathType)}, 3579687742178923276L);
         return ((String)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 18, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeInt(pathType);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((String)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Takes no arguments and casts the deserialized result to RxDateTime.
    */
   public RxDateTime getServerTime() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getServerTime_19, null, -3290473225261233701L);
         return ((RxDateTime)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 19, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((RxDateTime)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Takes no arguments and casts the result to the declared version type. A class-loading failure
    * while reading it becomes UnmarshalException.
    */
   public RomexisVersion getServerVersion() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getServerVersion_20, null, -6950834186677413905L);
         return ((RomexisVersion)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 20, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((RomexisVersion)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * The one-argument overload at index 21, which returns the deserialized byte array.
    */
   public byte[] getSysFile(String fileName) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getSysFile_21, new Object[] {fileName}, -2469851080947255943L);
         return ((byte[])result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 21, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(fileName);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((byte[])$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * The two-String overload at index 22. Both Strings are written in parameter order, fileName
    * first, and the result is a byte array.
    */
   public byte[] getSysFile(String fileName, String path) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getSysFile_22, new Object[] {fileName, path}, -4160161626092755343L);
         return ((byte[])result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 22, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(fileName);
         $out.writeObject(path);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((byte[])$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Takes no arguments and returns a LinkedList, at index 23.
    */
   public LinkedList getTaskResults() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getTaskResults_23, null, 9218810350085338935L);
         return ((LinkedList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 23, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LinkedList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Takes no arguments and returns a LinkedList, at index 24. It differs from getTaskResults only
    * in index and hash, so swapping those values would call the other operation.
    */
   public LinkedList getTasks() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getTasks_24, null, 5613025475498566824L);
         return ((LinkedList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 24, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LinkedList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends one int and gets a LinkedList back, at index 25.
    */
   public LinkedList getViewerFileNames(int viewerType) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_getViewerFileNames_25, new Object[] {Integer.valueOf(viewerType)}, 5367257959180644525L);
         return ((LinkedList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 25, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeInt(viewerType);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LinkedList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Returns an int, read raw on the RemoteCall path and unboxed from Integer on the reflective
    * one. Only RemoteException and SQLException may escape, so the body is wrapped.
    */
   public int insertCertificate(CCertificate certificate) throws
      RemoteException,
      SQLException {
      try {
         if (useNewInvoke) {
            Object result = ref.invoke(this, $method_insertCertificate_26, new Object[] {certificate}, -2061699413690819999L);
            return ((Integer)result).intValue();
         }
         
         RemoteCall call =
            ref.newCall(this, operations, 26, interfaceHash);
         
         try {
            ObjectOutput $out = call.getOutputStream();
            $out.writeObject(certificate);
         } catch (IOException e) {
            throw
               new MarshalException("error marshalling arguments", e);
         }
         
         ref.invoke(call);
         
         try {
            ObjectInput $in = call.getInputStream();
            int $result = $in.readInt();
            return $result;
         } catch (IOException e) {
            throw
               new UnmarshalException("error unmarshalling return", e);
         } finally {
            ref.done(call);
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (SQLException e) {
         throw e;
      } catch (Exception e) {
         throw
            new UnexpectedException("undeclared checked exception", e);
      }
   }
   
   /**
    * Sends a setting object and returns the object produced remotely. The reply is a separate
    * deserialized instance, not the argument that was passed in.
    */
   public GlobalSetting insertGlobalSettingValue(GlobalSetting setting) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_insertGlobalSettingValue_27, new Object[] {setting}, 7947944728868312152L);
         return ((GlobalSetting)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 27, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(setting);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((GlobalSetting)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Declares the most checked exceptions of any method here: two from java.security,
    * SQLException, the key-store exception and RemoteException. Each is rethrown by its own catch
    * before the final wrap.
    */
   public CKeyStoreEntry insertKeystoreEntry(CKeyStoreEntry entry) throws
      RemoteException,
      NoSuchAlgorithmException,
      InvalidKeySpecException,
      SQLException,
      RomexisKeyStoreException {
      try {
         if (useNewInvoke) {
            Object result = ref.invoke(this, $method_insertKeystoreEntry_28, new Object[] {entry}, 4301110442020400952L);
            return ((CKeyStoreEntry)result);
         }
         
         RemoteCall call =
            ref.newCall(this, operations, 28, interfaceHash);
         
         try {
            ObjectOutput $out = call.getOutputStream();
            $out.writeObject(entry);
         } catch (IOException e) {
            throw
               new MarshalException("error marshalling arguments", e);
         }
         
         ref.invoke(call);
         
         try {
            ObjectInput $in = call.getInputStream();
            Object $result = $in.readObject();
            return ((CKeyStoreEntry)$result);
         } catch (IOException e) {
            throw
               new UnmarshalException("error unmarshalling return", e);
         } catch (ClassNotFoundException e) {
            throw
               new UnmarshalException("error unmarshalling return", e);
         } finally {
            ref.done(call);
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (NoSuchAlgorithmException e) {
         // NoSuchAlgorithmException and InvalidKeySpecException get separate catches, matching the
         // throws clause, so each keeps its own type.
         throw e;
      } catch (InvalidKeySpecException e) {
         throw e;
      } catch (SQLException e) {
         throw e;
      } catch (RomexisKeyStoreException e) {
         throw e;
      } catch (Exception e) {
         throw
            new UnexpectedException("undeclared checked exception", e);
      }
   }
   
   /**
    * Sends one object and casts the deserialized reply to LaunchTarget, at index 29.
    */
   public LaunchTarget insertLaunchTarget(LaunchTarget target) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_insertLaunchTarget_29, new Object[] {target}, 5942498878233643335L);
         return ((LaunchTarget)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 29, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(target);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LaunchTarget)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends one object and casts the deserialized reply to LocalSetting, at index 30.
    */
   public LocalSetting insertLocalSetting(LocalSetting setting) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_insertLocalSetting_30, new Object[] {setting}, 308110647746098207L);
         return ((LocalSetting)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 30, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(setting);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LocalSetting)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends one object and casts the deserialized reply to CReceivingFacility, at index 31.
    */
   public CReceivingFacility insertReceivingFacility(CReceivingFacility facility) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_insertReceivingFacility_31, new Object[] {facility}, -5520543383873882581L);
         return ((CReceivingFacility)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 31, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(facility);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((CReceivingFacility)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends one object and casts the deserialized reply to CTaskConfig, at index 32.
    */
   public CTaskConfig insertTask(CTaskConfig task) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_insertTask_32, new Object[] {task}, -5806441139796843011L);
         return ((CTaskConfig)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 32, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(task);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((CTaskConfig)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Declares only RemoteException, so every other checked exception is wrapped. The Method for
    * this call comes from a different interface than the rest, but the call itself is made the
    * same way.
    */
   public boolean isAlive() throws
      RemoteException {
      try {
         if (useNewInvoke) {
            Object result = ref.invoke(this, $method_isAlive_33, null, -7806089699036536482L);
            return ((Boolean)result).booleanValue();
         }
         
         RemoteCall call =
            ref.newCall(this, operations, 33, interfaceHash);
         
         ref.invoke(call);
         
         try {
            ObjectInput $in = call.getInputStream();
            // A boolean result is read raw with readBoolean, while the reflective path unboxes a
            // Boolean instead.
            boolean $result = $in.readBoolean();
            return $result;
         } catch (IOException e) {
            throw
               new UnmarshalException("error unmarshalling return", e);
         } finally {
            ref.done(call);
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw
            new UnexpectedException("undeclared checked exception", e);
      }
   }
   
   /**
    * Sends two Strings in parameter order, host name then address, and gets a boolean back.
    */
   public boolean isServerWorkstation(String hostName, String address) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_isServerWorkstation_34, new Object[] {hostName, address}, -3900941225521110207L);
         return ((Boolean)result).booleanValue();
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 34, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(hostName);
         $out.writeObject(address);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         boolean $result = $in.readBoolean();
         return $result;
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Takes no arguments and returns a boolean, read raw on the RemoteCall path.
    */
   public boolean is_usageTrackingOn() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_is_usageTrackingOn_35, null, -7175764730413606647L);
         return ((Boolean)result).booleanValue();
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 35, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         boolean $result = $in.readBoolean();
         return $result;
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends one object and returns nothing. On the RemoteCall path, invoke is followed directly by
    * done.
    */
   public void removeActor(CIHEActor actor) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_removeActor_36, new Object[] {actor}, -8387070367993134798L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 36, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(actor);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * Sends one object and returns nothing, at index 37.
    */
   public void removeReceivingFacility(CReceivingFacility facility) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_removeReceivingFacility_37, new Object[] {facility}, 3520358929980529450L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 37, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(facility);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * Uses the same request and reply types as insertGlobalSettingValue; the two are told apart
    * only by index 38 and their own hash.
    */
   public GlobalSetting replaceGlobalSettingValue(GlobalSetting setting) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_replaceGlobalSettingValue_38, new Object[] {setting}, 3354790166416414092L);
         return ((GlobalSetting)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 38, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(setting);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((GlobalSetting)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Takes a name and a byte array and returns nothing.
    */
   public void saveAnalysisTypeFile(String fileName, byte[] data) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_saveAnalysisTypeFile_39, new Object[] {fileName, data}, -7914049803358411172L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 39, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(fileName);
         // The byte array is written with writeObject as one serialized object after the file
         // name, so its length travels with it.
         $out.writeObject(data);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * Sends two lists, new first and old second, and gets one list back.
    */
   public LinkedList saveGlobalSettings(LinkedList newSettings, LinkedList oldSettings) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_saveGlobalSettings_40, new Object[] {newSettings, oldSettings}, -8718637189701582398L);
         return ((LinkedList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 40, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(newSettings);
         $out.writeObject(oldSettings);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LinkedList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Has the same argument encoding as saveAnalysisTypeFile, String then byte array through
    * writeObject, but at index 41.
    */
   public void saveSysFile(String fileName, byte[] data) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_saveSysFile_41, new Object[] {fileName, data}, -3908488765865227377L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 41, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(fileName);
         $out.writeObject(data);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * The argument type comes from the typesg package, while certificates elsewhere use the types
    * package. The reply is a LinkedList.
    */
   public LinkedList selectCertificate(Certificate certificate) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_selectCertificate_42, new Object[] {certificate}, 5277984087303362000L);
         return ((LinkedList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 42, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(certificate);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LinkedList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Takes no arguments. The reply is cast to ArrayList, unlike most list results here, which are
    * LinkedList.
    */
   public ArrayList selectCertificates() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_selectCertificates_43, null, -1987258621292266312L);
         return ((ArrayList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 43, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((ArrayList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Takes no arguments and returns a LinkedList, at index 44.
    */
   public LinkedList selectGlobalSettings() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_selectGlobalSettings_44, null, 530223197661458200L);
         return ((LinkedList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 44, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LinkedList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends one LaunchTarget and gets a LinkedList back.
    */
   public LinkedList selectLaunchTargets(LaunchTarget target) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_selectLaunchTargets_45, new Object[] {target}, 3913348121361570433L);
         return ((LinkedList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 45, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(target);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LinkedList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends one LocalSetting and gets a LinkedList back.
    */
   public LinkedList selectLocalSettings(LocalSetting setting) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_selectLocalSettings_46, new Object[] {setting}, 5928349047161932440L);
         return ((LinkedList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 46, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(setting);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LinkedList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Takes no arguments and casts the reply to ArrayList.
    */
   public ArrayList selectReceivingFacilities() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_selectReceivingFacilities_47, null, -7205777342279358910L);
         return ((ArrayList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 47, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((ArrayList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * The argument is a typesg ReceivingFacility, while the reply is cast to the types-package
    * CReceivingFacility.
    */
   public CReceivingFacility selectReceivingFacility(ReceivingFacility facility) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_selectReceivingFacility_48, new Object[] {facility}, 1076234870976925766L);
         return ((CReceivingFacility)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 48, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(facility);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((CReceivingFacility)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Declares only RemoteException, so it is wrapped like isAlive. It sends one String and reads a
    * boolean.
    */
   public boolean serverFileExists(String fileName) throws
      RemoteException {
      try {
         if (useNewInvoke) {
            Object result = ref.invoke(this, $method_serverFileExists_49, new Object[] {fileName}, 2068547780990938438L);
            return ((Boolean)result).booleanValue();
         }
         
         RemoteCall call =
            ref.newCall(this, operations, 49, interfaceHash);
         
         try {
            ObjectOutput $out = call.getOutputStream();
            $out.writeObject(fileName);
         } catch (IOException e) {
            throw
               new MarshalException("error marshalling arguments", e);
         }
         
         ref.invoke(call);
         
         try {
            ObjectInput $in = call.getInputStream();
            boolean $result = $in.readBoolean();
            return $result;
         } catch (IOException e) {
            throw
               new UnmarshalException("error unmarshalling return", e);
         } finally {
            ref.done(call);
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw
            new UnexpectedException("undeclared checked exception", e);
      }
   }
   
   /**
    * Sends an int then a String, with the same encoding as extractDIDAPIConfigFiles: boxed on the
    * reflective path, and writeInt followed by writeObject on the RemoteCall path.
    */
   public void setServerPath(int pathType, String path) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_setServerPath_50, new Object[] {Integer.valueOf(pathType), path}, -5186919554626782389L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 50, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeInt(pathType);
         $out.writeObject(path);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * A primitive boolean goes out through Boolean.valueOf on one path and through writeBoolean on
    * the other.
    */
   public void set_usageTrackingOn(boolean on) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_set_usageTrackingOn_51, new Object[] {Boolean.valueOf(on)}, -4705873649792486854L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 51, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeBoolean(on);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * Takes no arguments and returns a boolean, read raw with readBoolean on the RemoteCall path.
    */
   public boolean shouldReplicateDIDAPIConfigsToServer() throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_shouldReplicateDIDAPIConfigsToServer_52, null, -1194835475527536839L);
         return ((Boolean)result).booleanValue();
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 52, interfaceHash);
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         boolean $result = $in.readBoolean();
         return $result;
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends one String and returns nothing, at index 53.
    */
   public void trackModule(String module) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_trackModule_53, new Object[] {module}, -6960305721618778353L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 53, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(module);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * Sends one boolean and returns nothing. On the RemoteCall path it is written as a single raw
    * boolean.
    */
   public void trackPatientSession(boolean started) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_trackPatientSession_54, new Object[] {Boolean.valueOf(started)}, -4425058112388645789L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 54, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeBoolean(started);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * Sends one String and returns nothing, at index 55.
    */
   public void trackSubModule(String subModule) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_trackSubModule_55, new Object[] {subModule}, -2715978719697941319L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 55, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(subModule);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * Sends a boolean then a String. The raw boolean must precede the object in the stream,
    * matching the parameter order.
    */
   public void trackUserSession(boolean started, String user) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_trackUserSession_56, new Object[] {Boolean.valueOf(started), user}, 727540254323198985L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 56, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeBoolean(started);
         $out.writeObject(user);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * The single-String trackedEvent overload, at index 57.
    */
   public void trackedEvent(String event) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_trackedEvent_57, new Object[] {event}, 9003856400221668856L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 57, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(event);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * The two-String overload, at index 58. The event is written before the value.
    */
   public void trackedEvent(String event, String value) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_trackedEvent_58, new Object[] {event, value}, -4407764989421575837L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 58, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(event);
         $out.writeObject(value);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * The String-and-Map overload, at index 59.
    */
   public void trackedEvent(String event, Map properties) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_trackedEvent_59, new Object[] {event, properties}, -3684282491442622146L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 59, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(event);
         // The whole map, with its keys and values, is serialized here. A non-serializable entry
         // raises NotSerializableException, an IOException, which the catch reports as
         // MarshalException.
         $out.writeObject(properties);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * The overload with two maps, at index 60. Event, properties and metrics are written in that
    * order.
    */
   public void trackedEvent(String event, Map properties, Map metrics) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         ref.invoke(this, $method_trackedEvent_60, new Object[] {event, properties, metrics}, 4933085102788700391L);
         return;
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 60, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(event);
         $out.writeObject(properties);
         $out.writeObject(metrics);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      ref.done(call);
   }
   
   /**
    * Writes the old certificate before the new one. The int result is read raw with readInt.
    */
   public int updateCertificate(CCertificate oldCertificate, CCertificate newCertificate) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_updateCertificate_61, new Object[] {oldCertificate, newCertificate}, 4630205334911906887L);
         return ((Integer)result).intValue();
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 61, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(oldCertificate);
         $out.writeObject(newCertificate);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         int $result = $in.readInt();
         return $result;
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends the old target then the new one, and returns the deserialized LaunchTarget.
    */
   public LaunchTarget updateLaunchTarget(LaunchTarget oldTarget, LaunchTarget newTarget) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_updateLaunchTarget_62, new Object[] {oldTarget, newTarget}, 3295937033022837872L);
         return ((LaunchTarget)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 62, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(oldTarget);
         $out.writeObject(newTarget);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LaunchTarget)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends the old setting then the new one, and returns the deserialized LocalSetting.
    */
   public LocalSetting updateLocalSetting(LocalSetting oldSetting, LocalSetting newSetting) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_updateLocalSetting_63, new Object[] {oldSetting, newSetting}, 1015405647858427147L);
         return ((LocalSetting)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 63, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(oldSetting);
         $out.writeObject(newSetting);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LocalSetting)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends the old facility then the new one, and returns the deserialized CReceivingFacility.
    */
   public CReceivingFacility updateReceivingFacility(CReceivingFacility oldFacility, CReceivingFacility newFacility) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_updateReceivingFacility_64, new Object[] {oldFacility, newFacility}, 907553073674895331L);
         return ((CReceivingFacility)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 64, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(oldFacility);
         $out.writeObject(newFacility);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((CReceivingFacility)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Sends the old task then the new one, and returns the deserialized CTaskConfig. It is the last
    * method whose index, 65, precedes the final table entry.
    */
   public CTaskConfig updateTask(CTaskConfig oldTask, CTaskConfig newTask) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_updateTask_65, new Object[] {oldTask, newTask}, 2408341734194313268L);
         return ((CTaskConfig)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 65, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(oldTask);
         $out.writeObject(newTask);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((CTaskConfig)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
   /**
    * Writes the two lists with writeObject and the int last with writeInt, matching the lookup
    * order in the static block. The reply is a LinkedList.
    */
   public LinkedList upsertGlobalSettings(LinkedList newSettings, LinkedList oldSettings, int mode) throws
      Exception,
      RemoteException {
      if (useNewInvoke) {
         Object result = ref.invoke(this, $method_upsertGlobalSettings_66, new Object[] {newSettings, oldSettings, Integer.valueOf(mode)}, 5296357210991556336L);
         return ((LinkedList)result);
      }
      
      RemoteCall call =
         ref.newCall(this, operations, 66, interfaceHash);
      
      try {
         ObjectOutput $out = call.getOutputStream();
         $out.writeObject(newSettings);
         $out.writeObject(oldSettings);
         // Written last as a raw int. Moving it ahead of the lists would misalign everything the
         // other side reads.
         $out.writeInt(mode);
      } catch (IOException e) {
         throw
            new MarshalException("error marshalling arguments", e);
      }
      
      ref.invoke(call);
      
      try {
         ObjectInput $in = call.getInputStream();
         Object $result = $in.readObject();
         return ((LinkedList)$result);
      } catch (IOException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
         throw
            new UnmarshalException("error unmarshalling return", e);
      } finally {
         ref.done(call);
      }
   }
   
}
