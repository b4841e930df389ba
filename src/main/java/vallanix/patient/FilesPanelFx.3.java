package vallanix.patient;
import java.util.LinkedList;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import sellemex.iclient.IImageLoadListener;
import sellemex.tools.ImageTypeUtil;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Study;
import solmetra.types.CUser;

/**
 * This is the image list panel with category toggles and sub-filters. isImageFiltered decides
 * which images are hidden and counts images per category.
 */
public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener{
	IRxApplication m_App;
	TreeTableView<IImage> table;
	ToggleButton toggle_2d;
	ToggleButton toggle_3d;
	ToggleButton toggle_cadcam;
	ToggleButton toggle_smiledesign;
	ToggleButton toggle_modelanalyser;
	ToggleButton toggle_attachments;
	ToggleButton tb_study;        // 2D filter button
	ToggleButton tb_pan;          // 2D filter button
	ToggleButton tb_cbct;         // 2D filter button
	ToggleButton tb_ceph;         // 2D filter button
	ToggleButton tb_photo;        // 2D filter button
	ToggleButton tb_intra;        // 2D filter button
	ToggleButton tb_volume;       // 3D volume filter
	ToggleButton tb_surface;      // 3D surface filter
	ToggleButton tb_proface;      // 3D proface filter	
	HBox filter_buttons_2;
	VBox filter_buttons;
	ToothRangePanel m_ToothRangePanel;
    ToggleButton date_filter;
    ToggleButton tooth_filter;
    boolean smileEnabled;
    
    LinkedList<Integer> denied_dates = new LinkedList<Integer>();
    LinkedList<CDecodedImage> m_tooth_range_images;

    private int m_2DImageCount;
    private int m_3DImageCount;
    private int m_CADCAMImageCount;
    private int m_SmileDesignImageCount;
    private int m_ModelAnalyserImageCount;
    private int m_AttachmentsImageCount;
    
    private ContextMenu createContextMenu() {
        ContextMenu rowMenu = new ContextMenu();
        final MenuItem openItem = new MenuItem(RxText.L_OPEN);
        UsageTrackingTools.register(openItem, "RxText.L_OPEN");
        openItem.setOnAction((ActionEvent event) -> {
            _lambda$createContextMenu$34(event);
        });
        final MenuItem removeItem = new MenuItem(RxText.L_INACTIVATE);
        UsageTrackingTools.register(removeItem, "RxText.L_INACTIVATE");
        removeItem.setOnAction((ActionEvent event) -> {
            _lambda$createContextMenu$35(event);
        });
        final MenuItem openItemSmileDesign = new MenuItem(ResResource.L_OPENIN_SMILEDESIGN);
        UsageTrackingTools.register(openItemSmileDesign, "ResResource.L_OPENIN_SMILEDESIGN");
        openItemSmileDesign.setOnAction((ActionEvent event) -> {
            _lambda$createContextMenu$37(event);
        });
        final MenuItem editCommentItem = new MenuItem(ResImg.L_SET_COMMENT);
        UsageTrackingTools.register(editCommentItem, "ResImg.L_SET_COMMENT");
        editCommentItem.setOnAction((ActionEvent event) -> {
            _lambda$createContextMenu$39(event);
        }); 
        final MenuItem setAsPhotoItem = new MenuItem(ResImg.L_ASSIGN_PHOTO);
        UsageTrackingTools.register(setAsPhotoItem, "ResImg.L_ASSIGN_PHOTO");
        setAsPhotoItem.setOnAction((ActionEvent event) -> {
            _lambda$createContextMenu$40(event);
        }); 
        SeparatorMenuItem separator = new SeparatorMenuItem();
        rowMenu.setOnShowing(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
            	// With no row selected, the menu shows whatever entries were left from the
            	// previous opening.
            	if( table.getSelectionModel().getSelectedIndex() < 0 )
            	{
            		return;
            	}
            	IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
                CDecodedImage cdi = iimage.m_CDImage;
            	
                
            	if(smileEnabled && !UITools.isSmileDesignStandalone() )
            	{
	            	if( cdi!=null && cdi.getImageType() == 4 ) // photo
	            	{
	            		if( !rowMenu.getItems().contains(openItemSmileDesign))
	            		{
	            			// Index 1 puts the Smile Design entry directly below the open item.
	            			rowMenu.getItems().add(1,openItemSmileDesign);
	            		}
	            	}
	            	else
	            	{
	            		rowMenu.getItems().remove(openItemSmileDesign);
	            	}
	                if( smileEnabled && !UITools.isSmileDesignStandalone() && cdi!=null && cdi.getImageType() == 4 )
	                {
	                	openItem.setText(ResResource.L_OPENIN_2DMODULE);
	                }
	                else
	                {
	                	openItem.setText(RxText.L_OPEN);
	                }
            	}
                
            	if(cdi!=null && cdi.getImageType() == 4)
            	{
            		// setAsPhotoItem goes just before the separator. This relies on the separator
            		// always being in the menu, because indexOf returns -1 otherwise and add would
            		// throw.
            		int idx = rowMenu.getItems().indexOf(separator); 
            		if(!rowMenu.getItems().contains(setAsPhotoItem))
            		{
            			rowMenu.getItems().add(idx,setAsPhotoItem);
            		}
            	}
            	else
            	{
            		rowMenu.getItems().remove(setAsPhotoItem);
            	}
            }
        });
        MenuItem moveItem = new MenuItem(ResImg.L_MOVE_IMAGE);
        moveItem.setOnAction((ActionEvent event) -> {
            _lambda$createContextMenu$42(event);
        });
        
        
        // This is the base order that the showing handler relies on: open item first, and the
        // separator right before the remove item.
        rowMenu.getItems().addAll(openItem, editCommentItem,setAsPhotoItem, moveItem, separator,removeItem);
        return rowMenu;
    }

    
    private boolean getHidingSetting() {
    	CUser cuser = m_App.getCurrentUser();
    	if( cuser == null ) {
    		RxLogWriter.LOG.debug("FilesPanelFx:getHidingSetting: no user set yet!");
    		// Without a user, hiding defaults to on.
    		return true;
    	}
    	// Setting 1002 is stored per user as "1" or "0" by updateHidingSetting. Any other value
    	// other than "1" gives false, and a non-numeric value throws NumberFormatException.
    	GlobalSetting gs = RxSettings.getGlobalSetting(1002, cuser.getPersonID());
    	if( gs== null || gs.getStringValue()==null ) return false;
    	else {
    		int val = Integer.parseInt(gs.getStringValue());
    		if( val == 1 ) return true;
    		else return false;
    	}
    }
    
    private void updateHidingSetting(boolean hiding) {
    	CUser cuser = m_App.getCurrentUser();
    	// Without a current user, the change is dropped silently.
    	if( cuser == null ) return;
    	RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(1002,hiding?"1":"0",cuser.getPersonID(),m_App.getBaseProxy());
    }
    
    
    private String updateImageComment(CDecodedImage cdi, String comment) {
    	CImage cimage = cdi.getCImage();
    	
    	if(cimage.getImageType() == 9999) {
    		// study thumbnail: the comment goes to the linked study
            CStudy cstudy = cdi.getThumbnailLinkedStudy();
            if( cstudy!=null) {
            	Study newStudy = new Study(cstudy.getStudy());
                newStudy.setStudyComment(comment);
                newStudy.setUpdatedDate(0);
                newStudy.setUpdatedTime(0);
                newStudy.setUpdatedBy(m_App.getCurrentUser().getPersonID());
                try {
                    // refresh/update study
                	newStudy = m_App.getImagingProxy().updateStudy(cstudy.getStudy(), newStudy);                	
                }
                catch(Exception ex) { RxLogWriter.LOG.error(ex); }
                // This runs even when updateStudy threw, so the local study keeps the new comment
                // although the server may not have it.
                cstudy.setStudy(newStudy);
            }
            
            String scom = null;
            String tem = cstudy!=null ? cstudy.getCTemplate().getTemplate().getDescription() : null;
            if(tem!=null)scom = tem;
            if(comment!=null) {
            	if(scom!=null) {
            		// The template prefix is cut by its length plus one separator character, which
            		// assumes the comment starts with it. For example, with template "Ceph", the
            		// comment "Ceph lateral" becomes "lateral" and the stored text becomes "Ceph
            		// lateral" again.
            		if(comment.contains(tem))
            			comment = comment.substring(tem.length()+1);
            		scom=scom+" "+comment;
            	}else scom = comment;
            }
            
            // For study thumbnails, attribute 2 is replaced only on the local image; no image
            // attribute is sent to the server.
            if(scom!=null)cimage.replaceAttribute(2,scom);
            return scom;
    	}
    	
    	String t = comment;
        // A whitespace-only comment is treated as clearing it. A null comment throws here.
        if( t.trim().length()< 1 ) t = null;
        ImageAttrib olda = cimage.getAttrib(2);
        // The old value and attribute are copied before the update, so the server receives the
        // previous state as it was, even though cimage is changed after the call.
        String oldsval = olda!=null && olda.getStringValue()!=null ?  new String(olda.getStringValue()) : null;
        if( olda!=null) {
        	olda = new ImageAttrib(olda);
        	if( olda.getStringValue()!=null)
        		olda.setStringValue(new String(olda.getStringValue()));
        }
        ImageAttrib ia = null;
        if(olda!=null&& olda.getAttribID()>=1) {
        	RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:update comment attrib:"+t);
            ia = new ImageAttrib(olda);
            // An unchanged comment returns null without a server call.
            if( oldsval!=null && oldsval.equals(t) ) {
            	RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:no need to update duplicate attrib:"+t);
            	return null;
            }
        }else{
        	RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:insert new comment attrib:"+t);
            olda = null;
        	ia = new ImageAttrib();
        	ia.setAttribType(2);
            ia.setImageID(cimage.getImageID());
            if( t == null ) {
            	RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:no need to insert new null attrib:"+t);
            	// There is no existing attribute and the text is empty, so nothing is inserted.
            	return null;
            }
        }
        ia.setStringValue(t);
        ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());
        try {
            ImageAttrib inserted = m_App.getImagingProxy().updateImageAttrib(olda,ia);
            cimage.replaceAttribute(inserted);
            // The return value is null for no change, for a cleared comment and for a failed
            // update alike, so callers cannot tell these cases apart from it.
            return t;
        }
        catch(Exception ex) {
        	RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:error updating comment attrib");
            RxLogWriter.LOG.error(ex);
        }
        return null;
    }

    
    private void resetFilters(){
    	// runs on the FX thread, directly or deferred
    	Runnable reset = () -> {
			toggle_2d.setSelected(false);
			toggle_3d.setSelected(false);
			toggle_cadcam.setSelected(false);
			toggle_smiledesign.setSelected(false);
			toggle_modelanalyser.setSelected(false);
			toggle_attachments.setSelected(false);
			tb_study.setSelected(false);
			tb_pan.setSelected(false);
			tb_cbct.setSelected(false);
			tb_ceph.setSelected(false);
			tb_photo.setSelected(false);
			tb_intra.setSelected(false);
			tb_volume.setSelected(false);
			tb_surface.setSelected(false);
			tb_proface.setSelected(false);
			denied_dates.clear();
			m_tooth_range_images = null;
			m_ToothRangePanel.clearSelection();
			if( date_filter.isSelected() ) {
				date_filter.setSelected(false);
				// setSelected does not fire onAction, so the handler is invoked by hand to undo
				// the filter's effect. This is done only for filters that were on, and it assumes
				// a handler is set.
				date_filter.onActionProperty().getValue().handle(new ActionEvent());
			}
			if( tooth_filter.isSelected() ) {
				tooth_filter.setSelected(false);
				tooth_filter.onActionProperty().getValue().handle(new ActionEvent());
			}
		};
		// Controls must be changed on the FX thread, so calls from other threads are deferred.
		if(Platform.isFxApplicationThread()){
			reset.run();
		}else{
			Platform.runLater(reset); 
		}
    }
    
    private void filterImageList(){
		double cur_opa = filter_buttons_2.getOpacity();
		double target_opa = 0.0;
		if( toggle_2d.isSelected() ) enable2DFilters();
		else disable2DFilters();
		if( toggle_3d.isSelected() ) enable3DFilters();
		else disable3DFilters();
		if( !toggle_2d.isSelected() &&
				!toggle_3d.isSelected() &&
				!toggle_cadcam.isSelected() &&
				!toggle_smiledesign.isSelected() &&
				!toggle_modelanalyser.isSelected() &&
				!toggle_attachments.isSelected()
				){
			target_opa = 0.0;
		}else{
			target_opa = 1.0;
			// The sub filter row is added back to the layout before fading in.
			if( !filter_buttons.getChildren().contains(filter_buttons_2) ) filter_buttons.getChildren().add(filter_buttons_2);
		}
		final double ftarget_opa = target_opa;
		// The fade runs only when the opacity changes, so repeated calls with the same state do
		// not restart it.
		if( cur_opa!=target_opa)
		{
			// fade the sub filter row in or out
			Timeline timeline = new Timeline();
			KeyFrame key = new KeyFrame(Duration.millis(150),
					new KeyValue(filter_buttons_2.opacityProperty(),target_opa, Interpolator.EASE_IN));
			timeline.getKeyFrames().add(key);   
			timeline.play();
			timeline.setOnFinished(event -> _lambda$filterImageList$44(ftarget_opa, event));
		}
		// The list is refreshed immediately, without waiting for the fade to finish.
		updateImageList();
    }    


    private void disableFilters() {
    	disable2DFilters();
    	disable3DFilters();
    }
    
	private void enable2DFilters() {
		tb_study.setVisible(true);
		tb_pan.setVisible(true);
		tb_cbct.setVisible(true);
		tb_ceph.setVisible(true);
		tb_photo.setVisible(true);
		tb_intra.setVisible(true);
		tb_study.setManaged(true);
		tb_pan.setManaged(true);
		tb_cbct.setManaged(true);
		tb_ceph.setManaged(true);
		tb_photo.setManaged(true);
		tb_intra.setManaged(true);
	}

	private void disable2DFilters() {
		tb_study.setVisible(false);
		tb_pan.setVisible(false);
		tb_cbct.setVisible(false);
		tb_ceph.setVisible(false);
		tb_photo.setVisible(false);
		tb_intra.setVisible(false);
		// Unmanaged buttons take no layout space while they are hidden.
		tb_study.setManaged(false);
		tb_pan.setManaged(false);
		tb_cbct.setManaged(false);
		tb_ceph.setManaged(false);
		tb_photo.setManaged(false);
		tb_intra.setManaged(false);
	}

	private void enable3DFilters() {
		tb_volume.setVisible(true);
		tb_surface.setVisible(true);
		tb_proface.setVisible(true);
		tb_volume.setManaged(true);
		tb_surface.setManaged(true);
		tb_proface.setManaged(true);
	}

	private void disable3DFilters() {
		tb_volume.setVisible(false);
		tb_surface.setVisible(false);
		tb_proface.setVisible(false);
		tb_volume.setManaged(false);
		tb_surface.setManaged(false);
		tb_proface.setManaged(false);
	}

    private boolean isImageFiltered(CDecodedImage cdi) {
		boolean is2d = ImageTypeUtil.is2DImage(cdi.getCImage());
		boolean is3d = (cdi.getImageType() == 5 && 
		                   cdi.getImageInfo().getImageSubType() == 1) ||   // Volume
		            		   cdi.getImageType() == 8;
        boolean isCADCAM = cdi.getImageType() == 9 &&
                    cdi.getImageInfo().getImageSubType() == 130;
		boolean isSmileDesign = cdi.getCImage().isSmileDesignIntraPhotoImage() || cdi.getCImage().isSmileDesignSmilePhotoImage();
		boolean isModelAnalyser = cdi.getImageType() == 12;
		boolean isAttachments = cdi.getImageType() == 9 &&
                		cdi.getImageInfo().getImageSubType() != 130;;			
		// Subtype 140 is always hidden, and it returns before the counters, so these images are
		// never counted in any category.
		if(cdi.getImageInfo().getImageSubType()==140) {
			return true;
		}
		// These counters grow on every call and are never reset here, so they only give per-pass
		// totals if they are zeroed before each pass over the images.
		if( is2d) m_2DImageCount++;
		if( is3d) m_3DImageCount++;
		if( isCADCAM) m_CADCAMImageCount++;
		if( isSmileDesign) m_SmileDesignImageCount++;
		if( isModelAnalyser) m_ModelAnalyserImageCount++;
		if( isAttachments) m_AttachmentsImageCount++;							
                    
		if( !toggle_2d.isSelected() &&
			!toggle_3d.isSelected() &&
			!toggle_cadcam.isSelected() &&
			!toggle_smiledesign.isSelected() &&
			!toggle_modelanalyser.isSelected() &&
			!toggle_attachments.isSelected()
			) return false; // no filtering
		else {
			// True here means the image is hidden. The 2D and 3D blocks assign result outright,
			// while the later category blocks only ever clear it to false, so a match in any
			// selected category keeps the image.
			boolean result = true;
			// if 2D is selected, check the selected 2D filter
			if( toggle_2d.isSelected() ) {
				if( is2d ) {
					if( !tb_study.isSelected() &&
						!tb_pan.isSelected()   &&
						!tb_cbct.isSelected()  &&
						!tb_ceph.isSelected()  &&
						!tb_intra.isSelected() &&
						!tb_photo.isSelected()) {
						// False keeps the image, so with 2D on and no 2D sub-filter chosen, every
						// 2D image stays in the list.
						result = false;	// nothing was selected so filter out by default
					}
                    else {
                         // result2 stays true and hides the image unless one of the selected
                         // sub-filters matches its type.
                         boolean result2 = true; // default leave in
                         if( tb_study.isSelected() && cdi.getImageType() ==  9999 )          result2 = false;
						 if( tb_pan.isSelected()   && cdi.getImageType() ==  1 ) result2 = false;
                         if( tb_cbct.isSelected()  && cdi.getImageType() ==  5 && 
                    	                cdi.getImageInfo().getImageSubType() ==  2 )                                             result2 = false; // cbct slice
						 if( tb_ceph.isSelected()  && cdi.getImageType() ==  2 )          result2 = false;
						 if( tb_intra.isSelected() && cdi.getImageType() ==  3) result2 = false;
						 if( tb_photo.isSelected() && cdi.getImageType() ==  4 )          result2 = false;
						 result = result2;
                    }
				}
			}
			// if 3D is selected, check the selected 3D filter
			if( toggle_3d.isSelected() ) {
				if( is3d ) {
					if( !tb_volume.isSelected() &&
							!tb_surface.isSelected() &&
							!tb_proface.isSelected()
								){
						result = false; // nothing was selected so filter out
					}
					else {
						boolean result2 = true; // default leave in
						// Only the first surface overlay is checked; a type 8 overlay there marks
						// the image as proface.
						boolean isproface = false;
						if( !cdi.getCImage().getCSurfaceOverlays().isEmpty() ) {
							if( ((CSurfaceOverlay) cdi.getCImage().getCSurfaceOverlays().getFirst()).getType() == 8) isproface = true;
						}
						if( tb_volume.isSelected() && cdi.getImageType() == 5 && 
								cdi.getImageInfo().getImageSubType() == 1   ) result2 = false;
						if( tb_surface.isSelected() && cdi.getImageType()  == 8 && !isproface) result2 = false;   // regular, non-proface surface
						// This test does not check the image type, so any image whose first
						// overlay is type 8 matches the proface filter.
						if( tb_proface.isSelected() && isproface ) result2 = false; // proface surface 
						result = result2;
					}
				}  
			} 
			if( toggle_cadcam.isSelected() ) {
				if( isCADCAM ) {
					result = false; 
				}
				
			}
			if( toggle_smiledesign.isSelected() ) {
				if( isSmileDesign) {
					result = false; 
				}			
			}
			if( toggle_modelanalyser.isSelected() ) {
				if( isModelAnalyser) {
					result = false; 
				}	
			}
			if( toggle_attachments.isSelected() ) {
				if( isAttachments) {
					result = false; 
				}	
			}
			return result;
		}
    }

}
