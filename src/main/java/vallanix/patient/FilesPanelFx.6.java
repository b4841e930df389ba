package vallanix.patient;

import java.awt.image.BufferedImage;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SortEvent;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.tools.FxTools;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.UITools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CStudyImage;

import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;

/**
 * Patient file browser: a tree table of the patient's images with a carousel, date filters, a
 * tooth range filter and per-category toggle buttons.
 */
public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {

   IRxApplication m_App;

   TreeTableView<IImage> table;

   TreeItem<IImage> root = new TreeItem<IImage>(new IImage());

   TreeTableColumn<IImage, LocalDateTime> expDateCol;

   Canvas image;

   StackPane m_CarouselStackLayout;

   ToggleButton toggle_2d, toggle_3d, toggle_cadcam, toggle_smiledesign, toggle_modelanalyser, toggle_attachments;

   VBox date_filter_box;

   ToothRangePanel m_ToothRangePanel;

   CPatient m_CPatient;

   /**
    * Image dates the user has unchecked; kept across rebuilds so filters survive.
    */
   LinkedList<Integer> denied_dates = new LinkedList<>();

   /**
    * Null means no tooth filter is applied.
    */
   LinkedList<CDecodedImage> m_tooth_range_images;

   private int m_2DImageCount;
   private int m_3DImageCount;
   private int m_CADCAMImageCount;
   private int m_SmileDesignImageCount;
   private int m_ModelAnalyserImageCount;
   private int m_AttachmentsImageCount;

   /**
    * -1 means no position yet.
    */
   int carousel_pos = -1, carousel_pos_max = -1;

   public void updateImageList() {
      // The whole rebuild runs on the FX thread, so callers may be on any thread. All tree,
      // carousel, filter and count state is reset before rebuilding.
      Platform.runLater(() -> {

         carousel_pos = -1;
         carousel_pos_max = -1;
         root = new TreeItem<>(new IImage());
         root.setExpanded(true);
         if (m_CarouselStackLayout != null)
            m_CarouselStackLayout.getChildren().clear();
         if (date_filter_box != null)
            date_filter_box.getChildren().clear();

         m_AttachmentsImageCount = 0;
         m_ModelAnalyserImageCount = 0;
         m_SmileDesignImageCount = 0;
         m_CADCAMImageCount = 0;
         m_3DImageCount = 0;
         m_2DImageCount = 0;

         if (m_CPatient != null) {

            if (m_CPatient.getPatientImage() != null)
               updatePatientImage(m_CPatient);

            HashMap<Integer, LinkedList<Integer>> years = new HashMap<>();
            Hashtable<Integer, ?> cdimages = m_CPatient.getCDImageHashtableCopy();

            HashMap<Integer, Integer> parentRedirectTable = new HashMap<>();
            Hashtable<Integer, LinkedList<TreeItem<IImage>>> image_groups = new Hashtable<>();
            ArrayList<CDecodedImage> tooth_range_images = new ArrayList<>();
            Hashtable<Integer, LinkedList<TreeItem<IImage>>> sub_groups = new Hashtable<>();

            for (Object obj : cdimages.values()) {
               CDecodedImage cdi = (CDecodedImage) obj;

               // Images of subtype 140 map their own id to their attribute 625, so children that
               // point at them are hung under that image's parent instead.
               if (cdi.getImageInfo().getImageSubType() == 140)
                  parentRedirectTable.put(cdi.getImageID(), cdi.getCImage().getIntAttrib(625));

               // First pass: every sub image id of any group an image owns maps to that owner's
               // single child list. If one id is listed by two owners, the later one processed
               // wins.
               LinkedList<CImageGroup> igroups = cdi.getCImage().getImageGroupsOwned();
               if (igroups != null && !igroups.isEmpty()) {
                  for (CImageGroup cimg : igroups) {
                     int[] subs = cimg.getSubImageIds();
                     if (subs != null) {
                        LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(cdi.getImageID());
                        if (images_in_group == null) {
                           images_in_group = new LinkedList<>();
                           image_groups.put(cdi.getImageID(), images_in_group);
                        }
                        for (int s : subs)
                           sub_groups.put(s, images_in_group);
                     }
                  }
               }
            }

            l1: for (Object obj : cdimages.values()) {
               CDecodedImage cdi = (CDecodedImage) obj;

               // Added before any filter, so the tooth range panel always receives every image of
               // the patient.
               tooth_range_images.add(cdi);

               if (isImageFiltered(cdi))
                  continue;

               if (UITools.isSmileDesignStandalone() && cdi.getImageType() != 4)
                  continue;

               // Years and dates are collected before the denied-date check, so an unchecked date
               // still gets a box and can be checked again.
               int[] dates = RxTimeTools.dateArrFromInt(cdi.getImageInfo().getImageDate());

               LinkedList<Integer> date_list = years.get(dates[0]);
               if (date_list == null) {
                  date_list = new LinkedList<>();
                  years.put(dates[0], date_list);
               }
               if (!date_list.contains(cdi.getImageInfo().getImageDate())) {
                  date_list.add(cdi.getImageInfo().getImageDate());
               }

               if (denied_dates.contains(new Integer(cdi.getImageInfo().getImageDate())))
                  continue;

               // A non-null list means a tooth filter is active. Matching is by identity, so only
               // the same CDecodedImage instances pass.
               if (m_tooth_range_images != null) {
                  boolean found = false;
                  for (CDecodedImage fcdi : m_tooth_range_images) {
                     if (fcdi == cdi) {
                        found = true;
                        break;
                     }
                  }
                  if (!found)
                     continue;
                  else
                     RxLogWriter.LOG.debug("Found image in tooth filtered list");
               }

               boolean isStackFolder = cdi.getStackedImages() != null && !cdi.getStackedImages().isEmpty();

               // images that belong to a stack are shown under their stack folder only
               if (!isStackFolder) {
                  // Images that are members of any stack are skipped here and appear only as
                  // children of their stack folder. The label l1 lets this inner scan continue the
                  // outer loop.
                  for (Object obj2 : cdimages.values()) {
                     CDecodedImage cdi2 = (CDecodedImage) obj2;
                     if (cdi2.getStackedImages() != null && !cdi2.getStackedImages().isEmpty()) {
                        for (CDecodedImage cdi3 : cdi2.getStackedImages())
                           if (cdi == cdi3)
                              continue l1;
                     }
                  }
               }

               FilterableTreeItem<IImage> titem = treeItemFromImage(cdi, null);
               IImage image = titem.getValue();

               if (isStackFolder) {
                  int stackSize = cdi.getStackedImages().size();
                  // A stack of one gets no child rows. Each member is labelled layer/size from
                  // attribute 170; a negative layer falls back to its 1-based position, e.g. "2/5
                  // ".
                  if (stackSize > 1) {

                     LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(cdi.getImageID());
                     if (images_in_group == null) {
                        images_in_group = new LinkedList<>();
                        image_groups.put(cdi.getImageID(), images_in_group);
                     }
                     int counter = 1;
                     for (CDecodedImage cdi2 : cdi.getStackedImages()) {
                        int layer = cdi2.getCImage().getIntAttrib(170);
                        if (layer < 0)
                           layer = counter;

                        String addInfo = layer + "/" + stackSize + " ";
                        FilterableTreeItem<IImage> titem2 = treeItemFromImage(cdi2, addInfo);
                        images_in_group.add(titem2);
                        counter++;
                     }

                     image.setInfo(stackSize + " " + ResBase.L_IMAGES + " " + image.getInfo());
                  }
               }

               // Study images never go to root; they go only under their studies. From the second
               // study on, a new IImage and tree item are made, because one tree item can have
               // only one parent.
               if (cdi.getIsInStudy()) {

                  boolean already_added = false;

                  RxLogWriter.LOG.debug("FilesPanelFx:updateImageList:image" + cdi.getImageID() + ":is in studies:" + cdi.getCStudyImages().size());

                  for (CStudyImage csi : cdi.getCStudyImages()) {
                     int studyid = csi.getStudyImage().getStudyID();
                     LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(studyid);
                     if (images_in_group == null) {
                        images_in_group = new LinkedList<>();
                        image_groups.put(studyid, images_in_group);
                     }
                     if (already_added) {
                        image = new IImage(image);
                        image.setCDImage(cdi);
                        titem = new FilterableTreeItem<>(image);
                     }
                     images_in_group.add(titem);
                     already_added = true;

                  }
                  continue;
               }

               // CAD/CAM cases, type 9 with subtype 130, are never put into an owner's sub group;
               // they go by parent id or to root.
               boolean isCADCAM = (cdi.getImageType() == 9 &&
               cdi.getImageInfo().getImageSubType() == 130);

               if (!isCADCAM && sub_groups.get(cdi.getImageID()) != null) {
                  LinkedList<TreeItem<IImage>> images_in_group = sub_groups.get(cdi.getImageID());
                  images_in_group.add(titem);
               } else {

                  int parentId = cdi.getCImage().getIntAttrib(625);
                  // Follows the redirect chain to its end. Example: an image's attribute 625 is
                  // 12, image 12 has subtype 140 and attribute 625 of 30, and 30 is not in the
                  // table, so the image is placed under 30.
                  while (parentRedirectTable.containsKey(parentId)) {
                     parentId = parentRedirectTable.get(parentId);
                  }

                  // Only types 8 and 9 with a positive parent id are nested; everything else is
                  // top-level.
                  if ((cdi.getImageType() == 8 || cdi.getImageType() == 9) && parentId > 0) {
                     LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(parentId);
                     if (images_in_group == null) {
                        images_in_group = new LinkedList<>();
                        image_groups.put(parentId, images_in_group);
                     }
                     images_in_group.add(titem);
                  } else {
                     root.getChildren().add(titem);
                  }
               }
            }

            // The count is shown only when above zero, e.g. "2D (3)".
            toggle_2d.setText("2D" + (m_2DImageCount > 0 ? " (" + m_2DImageCount + ")" : ""));
            toggle_3d.setText("3D" + (m_3DImageCount > 0 ? " (" + m_3DImageCount + ")" : ""));
            toggle_cadcam.setText("CAD/CAM" + (m_CADCAMImageCount > 0 ? " (" + m_CADCAMImageCount + ")" : ""));
            toggle_smiledesign.setText("SmileDesign" + (m_SmileDesignImageCount > 0 ? " (" + m_SmileDesignImageCount + ")" : ""));
            toggle_modelanalyser.setText("Model Analyser" + (m_ModelAnalyserImageCount > 0 ? " (" + m_ModelAnalyserImageCount + ")" : ""));
            toggle_attachments.setText(ResBase.L_ATTACHMENTS + (m_AttachmentsImageCount > 0 ? " (" + m_AttachmentsImageCount + ")" : ""));

            m_ToothRangePanel.setImages(tooth_range_images, false);

            List<Integer> sorted_years = new ArrayList<>(years.keySet());
            // Years are listed newest first.
            Collections.sort(sorted_years, Collections.reverseOrder());
            for (Integer year : sorted_years) {
               Label lb = new Label(year.toString());
               lb.setStyle("-fx-font-family:\"Roboto Medium\";-fx-text-fill:dark-54;");
               CheckBox y = new CheckBox();
               y.setSelected(true);
               HBox boxi = new HBox(0, lb, FxTools.addHSpring(), y);

               date_filter_box.getChildren().add(boxi);

               LinkedList<Integer> sorted_dates = years.get(year);
               Collections.sort(sorted_dates, Collections.reverseOrder());

               // The year box stays checked unless every date of that year is denied.
               boolean found = true;

               for (Integer d : sorted_dates)
                  if (!denied_dates.contains(d)) {
                     found = false;
                     break;
                  }

               y.setSelected(!found);

               for (Integer date : sorted_dates) {
                  RxTimeTools.dateArrFromInt(date);
                  String moday = "?";
                  try {
                     moday = RxTimeTools.formatDateWithoutYear(date);
                  } catch (Exception e1) {
                     RxLogWriter.LOG.error(e1);
                  }
                  Label lb2 = new Label(moday);
                  lb2.setStyle("-fx-text-fill:dark-54;");
                  CheckBox cbd = new CheckBox();
                  // Toggling a date rebuilds the whole list, which recreates these boxes from
                  // denied_dates.
                  cbd.setOnAction(ev -> {

                     if (((CheckBox) ev.getSource()).isSelected())
                        denied_dates.remove(date);
                     else
                        denied_dates.add(date);
                     updateImageList();
                  });
                  if (denied_dates.contains(date))
                     cbd.setSelected(false);
                  else
                     cbd.setSelected(true);

                  HBox boxi2 = new HBox(0, cbd, FxTools.addHSpring(), lb2);
                  boxi2.setStyle("-fx-padding:0 6 0 0;");
                  date_filter_box.getChildren().add(boxi2);
               }

               // Applies the year box to all its dates; the contains check keeps a date from being
               // listed twice.
               y.setOnAction(e -> {
                  boolean b = y.isSelected();
                  for (Integer date : sorted_dates) {
                     if (b)
                        denied_dates.remove(date);
                     else if (!denied_dates.contains(date))
                        denied_dates.add(date);
                  }
                  updateImageList();
               });
            }

            boolean foundAll = true;
            LinkedList<Integer> notFoundGroups = new LinkedList<>();

            // Attaches each group to its top-level item. Study groups are keyed by study id, so
            // study 42 matches the item whose image id is -42.
            for (Integer group : image_groups.keySet()) {
               LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(group);
               boolean found = false;
               for (TreeItem<IImage> child : root.getChildren()) {
                  boolean isGroupParent = false;

                  boolean isStudy = ((IImage) child.getValue()).m_CDImage.getImageType() == 9999;

                  // studies are keyed by their id, shown with a negated image id
                  if (isStudy && ((IImage) child.getValue()).m_CDImage.getImageID() == -group)
                     isGroupParent = true;

                  if (!isStudy && ((IImage) child.getValue()).m_CDImage.getImageID() == group)
                     isGroupParent = true;

                  if (isGroupParent) {
                     child.getChildren().addAll(images_in_group);
                     child.expandedProperty().addListener(e -> {
                        setCarouselImages();
                        setCarouselPositions(false);
                     });
                     found = true;
                     break;
                  }
               }
               if (!found) {
                  foundAll = false;
                  notFoundGroups.add(group);
               }
            }
            // Groups whose parent is not top-level are looked for one level down. Any still
            // unmatched have their children put at root, so no image disappears from the list.
            if (!foundAll) {
               LinkedList<Integer> remove = new LinkedList<>();
               for (Integer group : notFoundGroups) {
                  LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(group);
                  for (TreeItem<IImage> child : root.getChildren())
                     if (child.getChildren() != null)
                        for (TreeItem<IImage> child2 : child.getChildren())
                           if (((IImage) child2.getValue()).m_CDImage.getImageID() == group) {
                              child2.getChildren().addAll(images_in_group);
                              child2.expandedProperty().addListener(e -> {
                                 setCarouselImages();
                                 setCarouselPositions(false);
                              });
                              remove.add(group);
                              break;
                           }
               }
               notFoundGroups.removeAll(remove);
               for (Integer group : notFoundGroups) {
                  LinkedList<TreeItem<IImage>> images_in_group = image_groups.get(group);
                  for (TreeItem<IImage> child : images_in_group) {
                     root.getChildren().add(child);
                     System.out.println("FilesPanelFx:updateImageList:group parent:" + group + " missing from:" + child.getValue().getCDImage().getImageID());
                  }
               }
            }

            table.setRoot(root);

            // Default order is by this date column, newest first.
            expDateCol.setSortType(TreeTableColumn.SortType.DESCENDING);
            table.getSortOrder().clear();
            table.getSortOrder().add(expDateCol);

            setCarouselImages();
            setCarouselPositions(true);

            // Each 40 units of wheel delta moves one position, e.g. 120 gives 3. Integer division
            // truncates, so deltas below 40 move nothing.
            m_CarouselStackLayout.setOnScroll(se -> {
               int b = (int) se.getDeltaY();
               b /= 40;
               carousel_pos += b;
               setCarouselPositions(false);
            });
            table.setOnSort(e -> {
               setCarouselImages();
               setCarouselPositions(false);
            });

            // Keeps the carousel on the selected row; row -1, when nothing is selected, is
            // ignored.
            table.getSelectionModel().selectedIndexProperty().addListener((InvalidationListener) e -> {
               TreeItem<IImage> sel = (TreeItem<IImage>) table.getSelectionModel().getSelectedItem();
               int row = table.getRow(sel);
               if (row != carousel_pos && row >= 0) {
                  carousel_pos = row;
                  setCarouselPositions(false);
               }
            });

            table.setOnMouseClicked(me -> {
               if (me.getClickCount() == 2) {
                  TreeItem<IImage> item = (TreeItem<IImage>) table.getSelectionModel().getSelectedItem();
                  if (item == null || item.getValue() == null || item.getValue().getCDImage() == null)
                     return;
                  CDecodedImage cdi = item.getValue().getCDImage();
                  // A stack folder opens with itself and its members; any other image opens alone.
                  if (cdi.getStackedImages() == null || cdi.getStackedImages().isEmpty())
                     openImage(cdi);
                  else
                     openImage(new Object[]{ cdi, cdi.getStackedImages() });
               }
            });
         } else {
            table.setRoot(root);

            toggle_2d.setText("2D");
            toggle_3d.setText("3D");
            toggle_cadcam.setText("CAD/CAM");
            toggle_smiledesign.setText("SmileDesign");
            toggle_modelanalyser.setText("Model Analyser");
            toggle_attachments.setText(ResBase.L_ATTACHMENTS);

         }
         // Queued as a separate FX task, so the refresh runs after this rebuild has finished.
         Platform.runLater(() -> table.refresh());
      });
   }

   private boolean openImage(CDecodedImage cdi) {
      boolean result = false;
      // An image linked to a study opens that study instead. A failed open shows the error dialog
      // on the Swing thread.
      if (cdi.getThumbnailLinkedStudy() != null)
         result = m_App.openImage(cdi.getThumbnailLinkedStudy());
      else
         result = m_App.openImage(cdi);
      if (!result)
         SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResApp.E_MSG_ERROR_OPENING_IMAGE, ResApp.T_MSG_ERROR_OPENING_IMAGE, JOptionPane.ERROR_MESSAGE);
         });
      return result;
   }

   /**
    * Expects the folder at index 0 and its stacked images after it. Arrays shorter than two open
    * nothing and show the error dialog.
    */
   private boolean openImage(Object[] params) {
      boolean result = false;
      CDecodedImage cdi = null;

      if (params != null && params.length > 1)
         cdi = (CDecodedImage) params[0];

      if (cdi != null) {
         if (cdi.getThumbnailLinkedStudy() != null)
            result = m_App.openImage(cdi.getThumbnailLinkedStudy());
         else
            result = m_App.openImage(params);
      }
      if (!result)
         SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResApp.E_MSG_ERROR_OPENING_IMAGE, ResApp.T_MSG_ERROR_OPENING_IMAGE, JOptionPane.ERROR_MESSAGE);
         });
      return result;
   }

   /**
    * Picks the service by image kind. The work runs on the Swing thread, and the image leaves the
    * list only when the service reports success. With no service, nothing happens.
    */
   private void inactivate(CDecodedImage cdi) {
      if (cdi.getThumbnailLinkedStudy() != null) {
         IImagingServices twodee = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
         if (twodee != null)
            SwingUtilities.invokeLater(() -> {
               if (twodee.deleteStudy(cdi.getThumbnailLinkedStudy()))
                  removeImageFromPatient(cdi);
            });
      } else if (cdi.getImageType() == 9 &&
      cdi.getImageInfo().getImageSubType() == 130) {
         ICadCamServices cad = (ICadCamServices) m_App.getServiceProvider(ICadCamServices.class);
         if (cad != null)
            SwingUtilities.invokeLater(() -> {
               if (cad.inactivateCase(cdi.getCImage()))
                  removeImageFromPatient(cdi);
            });
      } else if ((cdi.getImageType() == 5 && cdi.getImageInfo().getImageSubType() == 1) || cdi.getImageType() == 8) {

         I3DImagingServices threedee = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
         if (threedee != null)
            SwingUtilities.invokeLater(() -> {
               if (threedee.deleteImage(cdi.getCImage()))
                  removeImageFromPatient(cdi);
            });
      } else {
         IImagingServices twodee = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
         if (twodee != null) {

            // A stack folder is inactivated together with all its members.
            ArrayList<CDecodedImage> list = new ArrayList<>();
            list.add(cdi);

            ArrayList<CDecodedImage> stackedCDImages = cdi.getStackedImages();
            if (stackedCDImages != null && !stackedCDImages.isEmpty())
               list.addAll(stackedCDImages);

            SwingUtilities.invokeLater(() -> {
               if (twodee.inactivateImage(m_App.getMainFrame(), list, false))
                  removeImageFromPatient(cdi);
            });
         }
      }
   }

   private void removeImageFromPatient(CDecodedImage cdi) {
      if (m_CPatient != null) {
         CImage ci = cdi.getCImage();
         // Type 4 with subtype 10 is the patient's face photo. Removing it also clears the patient
         // picture and saves the patient.
         boolean isPatientFacePhoto = ci.getImageType() == 4 && ci.getImageSubType() == 10;

         m_CPatient.removeCDecodedImage(cdi.getImageID());
         LinkedList<?> images = m_CPatient.getImageList();
         images.remove(cdi.getImageInfo());

         if (isPatientFacePhoto) {
            m_CPatient.setPatientImage(null);
            updatePatientImage(m_CPatient);
            IPatientModule patMod = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
            patMod.updatePatient(m_CPatient);
         }
      }
      updateImageList();
   }

   /**
    * The canvas is cleared to white first, then the longer side is scaled to 100 keeping the
    * aspect ratio. Example: 400x300 gives 0.25, drawn at 100x75. Square images take the height
    * branch.
    */
   private void updatePatientImage(CPatient cpatient) {
      BufferedImage pi = cpatient.getPatientImage();
      GraphicsContext gc = image.getGraphicsContext2D();
      gc.setFill(Color.WHITE);
      gc.fillRect(0, 0, image.getWidth(), image.getHeight());
      if (pi != null) {
         double wscale = 1, hscale = 1;
         if (pi.getWidth() > pi.getHeight()) {
            wscale = 100d / pi.getWidth();
            hscale = wscale;
         } else {
            hscale = 100d / pi.getHeight();
            wscale = hscale;
         }
         gc.drawImage(SwingFXUtils.toFXImage(pi, null), 0, 0, pi.getWidth() * wscale, pi.getHeight() * hscale);
      }
   }
}
