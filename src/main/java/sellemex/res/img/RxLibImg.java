package sellemex.res.img;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.RxRes;

/**
 * Overall access to icons
 *
 */

public class RxLibImg extends RxRes {

   // The image should be in the same package as this class:
   public final static String I_IMPLANT_30 = "implant_height_30.png";
   public final static String I_IMPLANT_60 = "implant_height_60.png";
   public final static String I_IMPLANT_120 = "implant_height_120.png";
   public final static String I_CADCAM_PREP = "icon_cadcam_prep.png";
   public final static String I_CADCAM_UPPER = "icon_cadcam_upper.png";
   public final static String I_CADCAM_LOWER = "icon_cadcam_lower.png";
   public final static String I_PROFACE = "icon_proface.png";
   public final static String I_STL = "icon_stl.png";
   public final static String I_ATTACHMENT = "icon_attachment2.png";
   public final static String I_CADCAM_CASE = "icon_cadcam.png";

   // Camera icons
   public final static String ICON_CAMERA = "i_camera_primary.png";
   public final static String ICON_CAMERA_S = "i_camera_selected.png";

   // Study tags
   public final static String TAG_LOCKED = "i_tag_locked.png";
   public final static String TAG_4D = "i_tag_4d.png";
   public final static String TAG_ARCHIVED = "i_tag_archived.png";
   public final static String TAG_CADCAM = "i_tag_cadcam.png";
   public final static String TAG_CEPH = "i_tag_ceph.png";
   public final static String TAG_DIAGNOSE = "i_tag_diagnose.png";
   public final static String TAG_IOSCAN = "i_tag_io.png";
   public final static String TAG_MODELS = "i_tag_models.png";
   public final static String TAG_SMILE = "i_tag_smile.png";
   public final static String TAG_SNAPSHOT = "i_tag_snapshot.png";
   public final static String TAG_STACK = "i_tag_stack.png";
   public final static String TAG_STUDY = "i_tag_study.png";
   public final static String TAG_TOOTH = "i_tag_tooth.png";
   public final static String TAG_3DVOLUME = "i_tag_volume.png";
   public final static String TAG_VSP = "i_tag_vsp.png";

   public final static String TAG_4D_2x = "i_tag_4d@2x.png";
   public final static String TAG_ARCHIVED_2x = "i_tag_archived@2x.png";
   public final static String TAG_CADCAM_2x = "i_tag_cadcam@2x.png";
   public final static String TAG_CEPH_2x = "i_tag_ceph@2x.png";
   public final static String TAG_DIAGNOSE_2x = "i_tag_diagnose@2x.png";
   public final static String TAG_IOSCAN_2x = "i_tag_io@2x.png";
   public final static String TAG_MODELS_2x = "i_tag_models@2x.png";
   public final static String TAG_SMILE_2x = "i_tag_smile@2x.png";
   public final static String TAG_SNAPSHOT_2x = "i_tag_snapshot@2x.png";
   public final static String TAG_STACK_2x = "i_tag_stack@2x.png";
   public final static String TAG_STUDY_2x = "i_tag_study@2x.png";
   public final static String TAG_TOOTH_2x = "i_tag_tooth@2x.png";
   public final static String TAG_3DVOLUME_2x = "i_tag_volume@2x.png";
   public final static String TAG_VSP_2x = "i_tag_vsp@2x.png";


   /**
    * Protect class from instantiation
    */
   private RxLibImg() {
   }


   /**
    * Loads an image from the specified URL and returns it as an image icon.
    *
    * @param iconPath the url of the image to be loaded
    * @return the loaded image icon; null if an exception occurs during loading
    */
   public static ImageIcon loadIcon(URL iconPath) {
      // Delegates to ImageFactory; this class adds no caching or fallback of its own.
      return ImageFactory.loadIcon(iconPath);
   }
   
   /**
    * Loads an image from the specified URL and returns it as an image icon.
    *
    * @param iconPath the url of the image to be loaded
    * @param cache flag to indicate if the icon can be loaded from/stored into a cache. 
    * <i>true</i> can be used if the image will always be available in one resource source, it has not to be preferred
    *     if an icon can be loaded from several different resources (the cache might return the wrong image).
    * @return the loaded image icon; null if an exception occurs during loading
    */
   public static ImageIcon loadIcon(URL iconPath, boolean cache) {
      // The cache flag is passed through unchanged. Its effect depends on ImageFactory.
      return ImageFactory.loadIcon(iconPath, cache);
   }

   /**
    * Loads an image with the specified name and returns it as an image icon.
    * @param iconName name of the icon to be loaded
    * @return the loaded image icon; null if an exception occurs during loading
    */
   public static ImageIcon loadIcon(String iconName) {
      // The name has no leading slash, so Class.getResource looks it up relative to this class's
      // package. An unknown name yields a null URL.
      return ImageFactory.loadIcon(RxLibImg.class.getResource(iconName));
   }

   /**
    * Loads an image with the specified name and returns it as an image icon.
    * @param iconName name of the icon to be loaded
    * @param scale flag that icon name is modified, add @2x to name
    * @return the loaded image icon; null if an exception occurs during loading
    */
   public static ImageIcon loadIcon(String iconName, boolean scale) {
      // Scaled names look for the high-resolution variant next to the base image.
      if(scale){
         // The dot is escaped because split takes a regular expression. A bare "." would match
         // every character.
         String sp[] = iconName.split("\\.");
         if(sp.length == 2){
            iconName = sp[0] + "@2x." + sp[1];
         }
         return ImageFactory.loadIcon(RxLibImg.class.getResource(iconName));

      } else{
         return ImageFactory.loadIcon(RxLibImg.class.getResource(iconName));
      }

   }

   /**
    * Loads an image with the specified name and returns it as an image.
    *
    * @param imageName name of the image to be loaded
    * @return the loaded image; null if the image could not be loaded
    */
   public static Image loadImage(String imageName) {
      // A null icon gives a null image rather than an exception.
      ImageIcon icon = loadIcon(imageName);
      Image image = null;
      if (icon != null) {
         image = icon.getImage();
      }
      return image;
   }

}
