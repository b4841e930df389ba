/*
 * JNA mapping exposing one native initialize function that takes two strings and returns a short.
 */
package branovo;

import com.sun.jna.Library;

public interface IDidapiPm extends Library {
    short DIDAPIPM_initialize(String pidStr, String path);
}
