package vallanix.patient;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Optional;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SortEvent;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.RxCommandKey;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.UITools;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {

    IRxApplication m_App;
    TreeTableView<IImage> table;
    HBox filter_buttons_2;
    VBox filter_buttons;
    ToothRangePanel m_ToothRangePanel;
    ToggleButton date_filter;
    ToggleButton tooth_filter;
    SplitPane sp;
    ToggleButton sort_carousel;
    boolean smileEnabled;
    HBox module_content;
    SwingNode m_SwingNode;

    /**
     * Dates whose images are hidden. A date that is absent from this list is shown, so an empty
     * list shows every date.
     */
    LinkedList<Integer> denied_dates = new LinkedList<>();
    
    LinkedList<CDecodedImage> m_tooth_range_images;
    /**
     * -1 means no carousel position has been set yet.
     */
    int carousel_pos = -1;
    int carousel_pos_max = -1;
    /**
     * Volatile because waiter threads read it off the FX thread.
     */
    volatile boolean animation_running = false;
    volatile Hashtable<TreeItem<IImage>, VBox> m_ImageBoxes;
    volatile Hashtable<TreeItem<IImage>, ImageView> m_ImageViews;
    volatile Hashtable<TreeItem<IImage>, Label> m_ImageLabels;

    // Sizes the thumbnail box for the current view mode and appends its animation targets to vals.
    private void setSizeAndAnimationKeys(TreeItem<IImage> ti, LinkedList<KeyValue> vals, double scale, double xpos, double ypos, double alpha) {
        VBox image = m_ImageBoxes.get(ti);
        ImageView shadow = m_ImageViews.get(ti);
        // With no box or view for this item, no key values are added, so the item is left out of
        // the animation.
        if (shadow == null || image == null) {
            return ;
        }
        Label datetime = m_ImageLabels.get(ti);
        KeyValue kv;
        if (sort_carousel.isSelected()) {
            shadow.setFitWidth(140.0d);
            shadow.setFitHeight(140.0d);
            image.setPrefHeight(140.0d);
            image.setPrefWidth(150.0d);
            image.setMaxHeight(140.0d);
            image.setMaxWidth(150.0d);
            image.setMinHeight(140.0d);
            image.setMinWidth(150.0d);
            // In carousel mode the box keeps a fixed 150 x 140 size and is scaled by the animation
            // instead. The vertical offset is derived from scale, so any ypos passed in is
            // ignored.
            ypos = -10.0d * scale;
            datetime.setVisible(false);
        }
        else {
            shadow.setFitWidth(140.0d * scale);
            shadow.setFitHeight(140.0d * scale);
            image.setPrefHeight(140.0d * scale + 24.0d);
            image.setPrefWidth(140.0d * scale + 10.0d);
            image.setMaxHeight(140.0d * scale + 24.0d);
            image.setMaxWidth(140.0d * scale + 10.0d);
            image.setMinHeight(140.0d * scale + 24.0d);
            image.setMinWidth(140.0d * scale + 10.0d);
            // In list mode the size comes from the layout dimensions above, so the animated scale
            // is reset to 1. For example, scale 0.8 gives a 112 px image in a 122 x 136 box drawn
            // at scale 1.
            scale = 1.0d;
            datetime.setVisible(true);
        }
        kv = new KeyValue(image.scaleXProperty(), scale, Interpolator.EASE_IN);
        vals.add(kv);
        kv = new KeyValue(image.scaleYProperty(), scale, Interpolator.EASE_IN);
        vals.add(kv);
        kv = new KeyValue(image.translateXProperty(), xpos, Interpolator.EASE_IN);
        vals.add(kv);
        kv = new KeyValue(image.translateYProperty(), ypos, Interpolator.EASE_IN);
        vals.add(kv);
        kv = new KeyValue(image.opacityProperty(), alpha, Interpolator.EASE_IN);
        vals.add(kv);
        // Items processed later end up on top, so the order of calls sets the stacking order.
        image.toFront();
    }

    @Override
    public void navigatorSelectionChanged(LinkedList<CDecodedImage> imageSelection) {
        RxLogWriter.LOG.debug("FilesPanelFx:navigatorSelectionChanged:" + imageSelection);
        m_tooth_range_images = imageSelection;
        updateImageList();
    }

    @Override
    public void imagesLoaded(ImgContext imgContext) {
        RxLogWriter.LOG.debug("FilesPanelFx:imagesLoaded:" + imgContext.getImageCount());
        updateImageList();
    }

    public SwingNode getSwingNode() {
        return m_SwingNode;
    }
    
    private void handleImageMouseClick(Node cur, CDecodedImage cdi, int foffset, MouseEvent me) {
        // Thumbnails faded out by the carousel stay in the scene graph. This check keeps them from
        // reacting to clicks.
        if (cur.getOpacity() < 0.01d) {
            return ;
        }
        else if (me.isPopupTrigger() || (me.getClickCount() == 1 && me.getButton() == MouseButton.SECONDARY)) {
            // right click
            boolean found = false;
            int count = table.getExpandedItemCount();
            for (int i=0; i<count; i++) {
                // Identity comparison, so a row matches only if it holds this exact image object.
                // Only expanded rows are searched, and if no row matches, no menu is shown.
                if (table.getTreeItem( i ).getValue().getCDImage() == cdi) {
                    table.getSelectionModel().select( i );
                    found = true;
                    // stop at the first row showing the clicked image
                    break;
                }
            }
            if (found) {
                final ContextMenu rowMenu = createContextMenu();

                rowMenu.show( cur, me.getScreenX(), me.getScreenY() );
            }
            return ;
        }
        // The first click of a double-click also arrives with count 1, so the carousel recenters
        // on the image before it is opened.
        if (me.getClickCount() == 1 && sort_carousel.isSelected() && carousel_pos != foffset) {
            carousel_pos = foffset;
            setCarouselPositions(true);
        }
        if (me.getClickCount() >= 2) {
            // Smile photos go to SmileDesign only when it is enabled and not standalone. Intra
            // photos always go there.
            if ((smileEnabled && !UITools.isSmileDesignStandalone() && cdi.getCImage().isSmileDesignSmilePhotoImage()) || cdi.getCImage().isSmileDesignIntraPhotoImage()) {
                Object[] params = { cdi, "SmileDesign" };
                openImage(params);
                UsageTrackingTools.imageOpened(((CDecodedImage)params[0]).getImageType(), "FilesPanel_previewImage");
            } else {
                openImage(cdi);
                UsageTrackingTools.imageOpened(cdi.getImageType(), "FilesPanel_previewImage");
            }
        }
    }
    
    private void onThumbnailExit(VBox image, MouseEvent me) {
        if (sort_carousel.isSelected()) {
            return ;
        }
        final double scale = 1.0d;
        Timeline timeline = new Timeline();
        KeyFrame key = new KeyFrame(
                Duration.millis(50),
                new KeyValue(image.scaleXProperty(), scale, Interpolator.EASE_IN),
                new KeyValue(image.scaleYProperty(), scale, Interpolator.EASE_IN));
            timeline.getKeyFrames().add(key);
            
            timeline.play();
    }

    private void onThumbnailEnter(VBox image, MouseEvent me) {
        // In carousel mode the carousel animation owns the scale properties, so hover does not
        // change them.
        if (sort_carousel.isSelected()) {
            return ;
        }
        // Hover enlarges the thumbnail by 5% over 50 ms. onThumbnailExit restores it to 1.0.
        final double scale = 1.05d;
        Timeline timeline = new Timeline();
        KeyFrame key = new KeyFrame(
                Duration.millis(50),
                new KeyValue(image.scaleXProperty(), scale, Interpolator.EASE_IN),
                new KeyValue(image.scaleYProperty(), scale, Interpolator.EASE_IN));
            timeline.getKeyFrames().add(key);
            
            timeline.play();
    }
    private void onTableMouseClicked(MouseEvent me) {
        if (me.isPopupTrigger())
            return ;
        if (me.getClickCount() >= 2)
        {
            TreeItem<IImage> sel = table.getSelectionModel().getSelectedItem();
            if (sel != null)
            {
                CDecodedImage cdi = sel.getValue().m_CDImage;
                if ((smileEnabled && !UITools.isSmileDesignStandalone() && cdi.getCImage().isSmileDesignSmilePhotoImage()) || cdi.getCImage().isSmileDesignIntraPhotoImage()) {
                    Object[] params = { cdi, "SmileDesign" };
                    openImage(params);
                    UsageTrackingTools.imageOpened(((CDecodedImage)params[0]).getImageType(), "FilesPanel_table");
                } else {
                    openImage(cdi);
                    UsageTrackingTools.imageOpened(cdi.getImageType(), "FilesPanel_table");
                }
            }
        }
    }
    
    private void onTableSort(SortEvent e) {
        // The selection is captured before the sort is applied. Its new row is only known after
        // the sort, which is why the lookup is deferred.
        final TreeItem<IImage> sel = table.getSelectionModel().getSelectedItem();
        Platform.runLater(() -> {
            int row = table.getRow(sel);
            if (row >= 0) {
                carousel_pos = row;
                setCarouselImages();
                setCarouselPositions(false);
                table.getSelectionModel().select( sel );
                // Scrolling is deferred once more so it runs after the carousel update. Any
                // failure while scrolling is ignored.
                Platform.runLater(() -> {
                    try {
                        table.scrollTo(row);
                    } catch (Exception exc) {
                        // empty
                    }
                });
            }
        });
    }

    private void onCarouselScroll(ScrollEvent se) {
        if (sort_carousel.isSelected() && se.getEventType() == ScrollEvent.SCROLL) {
            int lastpos = carousel_pos;
            final double dy = se.getDeltaY();
            // Deltas smaller than 10 are ignored so that small trackpad movements do not step the
            // carousel.
            if (Math.abs(dy) < 10.0d) {
                return ;
            }
            // Scrolling up moves toward index 0. The position is clamped to the range 0 to
            // carousel_pos_max - 1.
            if (dy > 0.0d) {
                carousel_pos--;
                if (carousel_pos < 0) {
                    carousel_pos = 0;
                }
            }
            else {
                carousel_pos++;
                if (carousel_pos >= carousel_pos_max) {
                    carousel_pos = carousel_pos_max - 1;
                }
            }
            if (lastpos != carousel_pos) {
                if (animation_running) {
                    // wait for the running animation to end, then reposition on the FX thread
                    Runnable wa = () -> {
                        while (animation_running) {
                            try {
                                Thread.sleep(150);
                            } catch (InterruptedException ex) {
                                
                            }
                        }
                        javafx.application.Platform.runLater(() -> {
                            setCarouselPositions(true);
                        });
                    };
                    Thread waiter = new Thread(wa);
                    waiter.start();
                }
                else {
                    setCarouselPositions(true);
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private void onDateFilterAllToggled(CheckBox y, LinkedList sorted_dates, ActionEvent e) {
        if (y.isSelected()) {
            for (Integer d : (LinkedList<Integer>)sorted_dates) {
                if (denied_dates.contains(d)) {
                    // d is an Integer, so this calls remove(Object) and drops the date by value.
                    // Unboxing it to int would call remove(int) and delete by index instead.
                    denied_dates.remove(d);
                }
            }
        }
        else {
            for (Integer d : (LinkedList<Integer>)sorted_dates) {
                if (!denied_dates.contains(d)) {
                    denied_dates.add(d);
                }
            }
        }
        updateImageList();
    }

    private void onDateToggled(Integer date, ActionEvent e) {
        if (!denied_dates.contains(date)) {
            denied_dates.add(date);
        }
        else {
            // date stays an Integer, so this removes by value. Because of the contains check
            // above, the list never holds the same date twice.
            denied_dates.remove(date);
        }
        updateImageList();
    }
    private void onAttachmentsAction(ActionEvent e) {
        twoDeeAction(m_App, ResBase.L_ATTACHMENTS, false);
    }
    
    private void onLaunchMillModelImport(ActionEvent e) {
        // The CAD/CAM module is selected first. The service call is queued on the Swing thread, so
        // it runs after that switch.
        m_App.setSelectedModule("CAD/CAM", true);
        SwingUtilities.invokeLater(() -> {
            ICadCamServices cadcamServies = (ICadCamServices)m_App.getServiceProvider(ICadCamServices.class);
            cadcamServies.onLaunchImportMillModel();
        });
    }

    private void onLaunchBrowseStls(ActionEvent e) {
        m_App.setSelectedModule("CAD/CAM", true);
        SwingUtilities.invokeLater(() -> {
            ICadCamServices cadcamServies = (ICadCamServices)m_App.getServiceProvider(ICadCamServices.class);
            cadcamServies.onLaunchBrowseSTLs();
        });
    }

    private void onImportCadCamCases(ActionEvent e) {
        SwingUtilities.invokeLater(() -> {
            ICadCamServices cadcamServies = (ICadCamServices)m_App.getServiceProvider(ICadCamServices.class);
            cadcamServies.importCadCamCases();
        });
    }
    private void onDicomdirImport(ActionEvent e) {
        twoDeeAction(m_App, ResImg.L_TB_H_DICOMDIR_IMPORT, true);
    }

    private static void onModelsImport(ActionEvent e) {
        modelsImport();
    }
    private void on3dImport(ActionEvent e) {
        executeRxCommands(RxCommandKey.OPEN_3D_MODULE, RxCommandKey.Module3D.IMPORT);
    }

    private void onSmileDesignImport(ActionEvent e) {
        smileDesignImport(m_App);
    }

    private void onImportImage(ActionEvent e) {
        twoDeeAction(m_App, ResImg.L_TB_H_IMPORT_IMAGE, true);
    }
    private void onFilterAnimationFinished(final double targetOpacity, ActionEvent e) {
        // Only a fade-out to zero removes the second button row. A fade-in leaves the layout
        // unchanged.
        if (targetOpacity == 0.0d) {
            filter_buttons.getChildren().remove(filter_buttons_2);
        }
    }
    
    private void onMoveImage(ActionEvent e) {
        if (table.getSelectionModel().getSelectedIndex() < 0) {
            return ;
        }
        IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
        IImagingServices xray = (IImagingServices)m_App.getServiceProvider(IImagingServices.class);
        CDecodedImage cdi = iimage.m_CDImage;
        ArrayList<CDecodedImage> ilist;
        // Stacked images are moved together as a group. A single image is wrapped in a one-element
        // list.
        if (cdi.getStackedImages() != null) {
            ilist = cdi.getStackedImages();
        } else {
            ilist = new ArrayList<CDecodedImage>();
            ilist.add(cdi);
        }
        
        SwingUtilities.invokeLater(() -> {
            xray.moveImage(null, ilist);
        });
    }

    private void onAssignPhoto(ActionEvent e) {
        if (table.getSelectionModel().getSelectedIndex() < 0) {
            return ;
        }
        IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
        CUser user = m_App.getCurrentUser();
        CPatient patient = m_App.getCurrentPatient();
        IImagingProxy imagingProxy = m_App.getImagingProxy();
        IImagingServices xray = (IImagingServices)m_App.getServiceProvider(IImagingServices.class);
        ImgContext context = xray.getImageContext();
        CDecodedImage cd = iimage.m_CDImage;
        ImageTools.assignPhoto(cd, imagingProxy, context, user);
        IPatientModule patMod = (IPatientModule)m_App.getServiceProvider(IPatientModule.class);
        // After the photo is assigned, the current patient is passed to the patient module.
        patMod.updatePatient(patient);
    }
    
    private void onEditComment(ActionEvent e) {
        if (table.getSelectionModel().getSelectedIndex() < 0) {
            return ;
        }
        IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
        String existing = iimage.getCDImage().getCImage().getStringAttrib(2);
        // For this image type the comment is read from the linked study rather than from string
        // attribute 2.
        if (iimage.getCDImage().getCImage().getImageType() == 9999) {
            existing = iimage.getCDImage().getThumbnailLinkedStudy().getStudy().getStudyComment();
        }
        TextInputDialog edit = new TextInputDialog(existing);
        edit.setTitle("Taltalor Romexis");
        edit.setHeaderText(ResImg.L_SET_COMMENT);
        edit.setContentText(ResImg.L_COMMENTS);
        edit.initOwner(module_content.getScene().getWindow());
        edit.setGraphic(null);
        Optional<String> result = edit.showAndWait();
        result.ifPresent(comment -> {
            String t = updateImageComment(iimage.getCDImage(), comment);
            // A null result leaves the row unchanged. Otherwise a valueChanged event is fired so
            // the table redraws the row's new comment.
            if (t != null) {
                iimage.setComment(t);
                TreeItem.TreeModificationEvent<IImage> event = new TreeItem.TreeModificationEvent<>( TreeItem.valueChangedEvent(),  table.getSelectionModel().getSelectedItem());
                Event.fireEvent(table.getSelectionModel().getSelectedItem(), event );
            }
        });
    }
    
    private void onOpenSmileDesign(ActionEvent e) {
        if (table.getSelectionModel().getSelectedIndex() < 0) {
            return ;
        }
        IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
        SwingUtilities.invokeLater(() -> {
            CDecodedImage cdi = iimage.m_CDImage;
            Object[] params = { cdi, "SmileDesign" };
            m_App.openImage(params);
            UsageTrackingTools.imageOpened(((CDecodedImage)params[0]).getImageType(), "Files_right_click_menu");
        });
    }

    private void onInactivate(ActionEvent e) {
        if (table.getSelectionModel().getSelectedIndex() < 0) {
            return ;
        }
        IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
        inactivate(iimage.m_CDImage);
    }
    private void onOpenImage(ActionEvent e) {
        if (table.getSelectionModel().getSelectedIndex() < 0) {
            return ;
        }
        IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
        SwingUtilities.invokeLater(() -> {
            CDecodedImage cdi = iimage.m_CDImage;
            // Unlike the double-click paths, this does not check the standalone flag before
            // choosing smile-design handling. The flag only selects which target string is passed.
            if ((smileEnabled && cdi.getCImage().isSmileDesignSmilePhotoImage()) || cdi.getCImage().isSmileDesignIntraPhotoImage()) {
                Object[] params = { cdi, UITools.isSmileDesignStandalone()?"SmileDesign":"2D" };
                openImage(params);
                UsageTrackingTools.imageOpened(((CDecodedImage)params[0]).getImageType(), "Files_right_click_menu");
            } else {
                openImage(cdi);
                UsageTrackingTools.imageOpened(cdi.getImageType(), "Files_right_click_menu");
            }
        });
    }

    private void onToothFilterToggled(HBox tooth_filter_hbox, VBox tooth_filter_carousel_vbox, ActionEvent e) {
        if (tooth_filter.isSelected()) {
            tooth_filter_hbox.setOpacity(0.0d);
            // The panel is inserted at the top while fully transparent and then faded in, so it
            // never appears abruptly.
            tooth_filter_carousel_vbox.getChildren().add(0, tooth_filter_hbox);
            // The divider moves down by the panel's height as a fraction of the split pane. For
            // example, a 120 px panel in a 600 px pane adds 0.2.
            final double[] posses = sp.getDividerPositions();
            final double sp_height = sp.getHeight();
            final double tf_height = m_ToothRangePanel.getPreferredSize().getHeight();
            posses[0] += tf_height/sp_height;
            Timeline timeline = new Timeline();
            KeyFrame key = new KeyFrame(
            Duration.millis(150),
            new KeyValue(tooth_filter_hbox.opacityProperty(), 1.0d, Interpolator.EASE_IN));
            timeline.getKeyFrames().add(key);
            key = new KeyFrame(
            Duration.millis(150),
            new KeyValue(sp.getDividers().get(0).positionProperty(), posses[0], Interpolator.EASE_IN));
            timeline.getKeyFrames().add(key);

            timeline.play();
        }
        else {
            final double[] posses = sp.getDividerPositions();
            final double sp_height = sp.getHeight();
            final double tf_height = m_ToothRangePanel.getPreferredSize().getHeight();
            posses[0] -= tf_height/sp_height;
            Timeline timeline = new Timeline();
            KeyFrame key = new KeyFrame(
            Duration.millis(150),
            new KeyValue(tooth_filter_hbox.opacityProperty(), 0, Interpolator.EASE_IN));
            timeline.getKeyFrames().add(key);
            key = new KeyFrame(
            Duration.millis(150),
            new KeyValue(sp.getDividers().get(0).positionProperty(), posses[0], Interpolator.EASE_IN));
            timeline.getKeyFrames().add(key);

            timeline.play();
            // The panel is removed from the layout only after the fade-out finishes, so it stays
            // visible while it fades.
            timeline.setOnFinished(hiddenEvent -> {
                    onToothFilterHidden(tooth_filter_carousel_vbox, tooth_filter_hbox, hiddenEvent);});
        }
    }

    private static void onToothFilterHidden(VBox tooth_filter_carousel_vbox, HBox tooth_filter_hbox, ActionEvent de) {
            tooth_filter_carousel_vbox.getChildren().remove(tooth_filter_hbox);
    }

    private void onDateFilterToggled(HBox carousel_date_hbox, ScrollPane scrollPaneDateFilter, ActionEvent e) {
        if (date_filter.isSelected()) {
            carousel_date_hbox.getChildren().add(scrollPaneDateFilter);
        } else {
            carousel_date_hbox.getChildren().remove(scrollPaneDateFilter);
        }
        // Deferred so the carousel is positioned after layout has applied the added or removed
        // date pane.
        Platform.runLater(() -> {
            setCarouselPositions(true);
        });
    }

    /**
     * Each call wraps the current string in a read-only property. A later change shows only when
     * the cell is refreshed.
     */
    private static ObservableValue infoColumnValue(TreeTableColumn.CellDataFeatures param) {
        return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getInfo());
    }

    private static ObservableValue diagColumnValue(TreeTableColumn.CellDataFeatures param) {
        return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getDiag());
    }

    private static ObservableValue evalColumnValue(TreeTableColumn.CellDataFeatures param) {
        return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getEval());
    }

    private static ObservableValue toothSitesColumnValue(TreeTableColumn.CellDataFeatures param) {
        return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getToothSites());
    }
}
