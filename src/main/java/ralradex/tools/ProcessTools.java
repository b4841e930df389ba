/*
 * Reads the JVM's process id by reflection into the JDK's internal management classes. The runtime
 * MXBean's private "jvm" field yields a sun.management.VMManagement, whose non-public getProcessId
 * is then invoked. Lookup exceptions are ignored, and a failed invoke leaves the result at 0.
 */
package ralradex.tools;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import sun.management.VMManagement;

public class ProcessTools {

    // getJvmPid: Query the JVMs PID
    public static int getJvmPid() {
            int PID = 0;
            final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            Field jvm = null;
            try {
                    jvm = runtime.getClass().getDeclaredField("jvm");
            } catch (SecurityException | NoSuchFieldException e1) {
            }
            // The field is private, so access must be forced before get.
            jvm.setAccessible(true);
            VMManagement mgmt = null;
            try {
                    mgmt = (VMManagement) jvm.get(runtime);
            } catch (IllegalAccessException | IllegalArgumentException e) {
            }
            Method pid_method = null;
            try {
                    pid_method = mgmt.getClass().getDeclaredMethod("getProcessId");
            } catch (SecurityException | NoSuchMethodException e) {
            }
            pid_method.setAccessible(true);
            try {
                    // The reflective call returns an Integer, which is unboxed into the int
                    // result.
                    PID = (Integer) pid_method.invoke(mgmt);
            } catch (InvocationTargetException | IllegalArgumentException | IllegalAccessException e) {
            }
            return PID;
    }
	
}
