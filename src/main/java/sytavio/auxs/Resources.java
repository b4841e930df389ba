/*
 * Looks up text by key in the resource bundle named after this class. An int key such as 42 looks
 * up "42", and a missing key returns a message naming it instead of throwing.
 */
package sytavio.auxs;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Resources {
   static ResourceBundle m_Tips = ResourceBundle.getBundle(Resources.class.getName());

   public static String getText(int key) {
      return getText(Integer.toString(key));
   }

   public static String getText(String key) {
      if (m_Tips == null) {
         return "ResouceBundle failed to load.";
      }
      try {
         String tip = m_Tips.getString(key);
         return tip;
      }
      
      catch (MissingResourceException e) {
         return "Missign text, key='" + key + "'";
      }
   }
}
