/*
 * Replaces the parent's JavaFX files panel with a Swing image overview in file-browser mode,
 * topped by a toolbar of three import buttons. Each button calls an open dialog on the IRxViewer.
 * createUI registers this module as the image-load listener of the 2D imaging services. Each
 * loaded context then arrives in imagesLoaded, which stores it and shows it in the overview.
 * Double-clicking an image or selecting a view passes the images to the 2D or 3D imaging services.
 * Patient changes are ignored. createUI depends on m_App, so initModule must run before it.
 */
package vallanix.module;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.Border;

import belsatec.imodule.IRxModule;
import belsatec.imodule.IRxViewer;
import belsatec.res.ResBase;
import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import vallanix.cloud.ImageOverviewAdapter;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;

public class FilesViewerModule extends FilesModule implements IImageLoadListener
{
	private static final long serialVersionUID = -7602762691255273312L;
	/**
	 * Receives the three import actions.
	 */
	IRxViewer m_ViewerApp;
	ImgOverviewPanel2             m_ImageOverview;
	/**
	 * The last context passed to imagesLoaded; openImage(null) reads its selection.
	 */
	ImgContext					   m_ImgContext;
	/**
	 * The toolbar is built from this list, so the insertion indexes 0 to 2 set the order of the
	 * buttons.
	 */
	protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();


	public FilesViewerModule(IRxViewer viewerApp) {
		m_ViewerApp = viewerApp;
	}
	
	@Override
	public void setPatient(CPatient cpatient)
	{
		// The shown images come only through imagesLoaded, so a patient change leaves the view as
		// it is.
		return;
	}

	@Override
	public void createUI()
	{
		ImageOverviewAdapter adap = new ImageOverviewAdapter(m_App)
		{			
			@Override
			public void imageDblClicked(Object cdimage)
			{
				// A collection is handed whole to the 2D module after selecting it with force
				// true. The casts rely on the 2D service provider also being an IRxModule and an
				// IImgOverviewListener.
				if (cdimage instanceof Collection<?>)
				{
					IImagingServices services2D = m_App.getServiceProvider(IImagingServices.class);
					m_App.selectModule((IRxModule)services2D, true);
					((IImgOverviewListener)services2D).imageDblClicked(cdimage);
					return;
				}
				openImage((CDecodedImage)cdimage);
			}

			@Override
			public void viewSelected(boolean bStudyView)
			{
				// The flag is ignored; the current selection in the overview is opened.
				openImage(null);
			}			
			private void openImage(CDecodedImage cdimage)
			{
				IImagingServices services2D = m_App.getServiceProvider(IImagingServices.class);
				I3DImagingServices services3D = m_App.getServiceProvider(I3DImagingServices.class);

				LinkedList<CDecodedImage> images = new LinkedList<>();

				// A null argument means use the overview selection. If there is no context or the
				// selection is empty, the method logs and opens nothing.
				if (cdimage == null)
				{
					//selected in the overview panel
					if (m_ImgContext == null || m_ImgContext.getSelectedImages() == null || m_ImgContext.getSelectedImages().isEmpty())
					{
						RxLogWriter.LOG.debug("FilesViewerModule:ImageOverviewAdapter:openImage:no selected image");
						return;
					}

					images = m_ImgContext.getSelectedImages();
				}
				else
				{
					images.add(cdimage);
				}

				boolean has3d = false;

				LinkedList<CDecodedImage> images2d = new LinkedList<>();
                int image_id = -1;
				// 3D images go to the 3D services (last one wins), all others to the 2D services
				for (CDecodedImage cdi : images)
				{
					// && binds tighter than ||, so the test reads (type 5 and subtype 1) or type
					// 8. A type 8 image is 3D with any subtype, while a type 5 image with subtype
					// 2 goes to the 2D list.
					if (cdi.getImageType() == 5 && cdi.getImageInfo().getImageSubType() == 1 || cdi.getImageType()== 8)
					{
						has3d = true;
						image_id = cdi.getImageID();
					}
					else
					{
						images2d.add(cdi);
					}
				}

				// A mixed selection calls both services. 2D is called only if at least one image
				// is not 3D.
				if (!images2d.isEmpty())
				{
					services2D.setSelectedWithCDImages(images2d);
				}
				if (has3d)
				{
					services3D.setSelectedWithImage(image_id);
				}

			}
		};

		// setFileBrowserMode is applied straight after construction, before the panel is added to
		// the layout.
		m_ImageOverview = new ImgOverviewPanel2(m_App, null, adap, null, null, true, false, false);
		m_ImageOverview.setFileBrowserMode();

		Action action = null;

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_ViewerApp.showOpenDcmDialog();
			}
		};

		AbstractButton button = UITools.createButton(action, ResImg.loadIcon("icon_import_dicom.png"),
			ResImg.loadIcon("icon_import_dicom_s.png"), ResViewer.TT_OPEN_DCM_FILE, false, ResImg.L_TB_3DH_DICOM_OPEN, "ResImg.L_TB_3DH_DICOM_OPEN");

		m_InputButtons.add(0, button);
		button.setEnabled(true);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_ViewerApp.showOpenDicomDirDialog();
			}
		};

		button = UITools.createButton(action,ResImg.loadIcon("icon_import_dicomdir.png"),
			ResImg.loadIcon("icon_import_dicomdir_s.png"), ResViewer.TT_OPEN_DICOM_DIR, false, ResImg.L_TB_3DH_DICOMDIR_OPEN, "ResImg.L_TB_3DH_DICOMDIR_OPEN");

		m_InputButtons.add(1, button);
		button.setEnabled(true);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_ViewerApp.showOpenCloudZipDialog();
			}
		};

		button = UITools.createButton(action, ResImg.loadIcon("i_cloud_export.png"),
     ResImg.loadIcon("i_cloud_export_s.png"), ResViewer.L_OPEN_CLOUD_CASE, false, ResViewer.L_OPEN_CLOUD_CASE, "ResViewer.L_OPEN_CLOUD_CASE");

		m_InputButtons.add(2, button);
		button.setEnabled(true);



		// Dark toolbar strip with an empty outer margin around a rounded border. The import tool
		// group and a horizontal glue are added to it.
		JPanel buttons = PanelFactory.createEmptyPanel(0);
		buttons.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		Border empty = BorderFactory.createEmptyBorder(0,1,4,1);

		Border rounded = RoundedBorder.createRoundedBorder(8, 1.0f, LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);
		buttons.setBorder(BorderFactory.createCompoundBorder(empty, rounded));
		add(buttons);
		// The strip is registered as a main toolbar before the import tool group that uses the
		// same toolbar id is added.
		RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, ResBase.L_TOOLBAR_3DIMAGING_HORIZONTAL);

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, m_InputButtons, 0,
			RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S1, true,false));

		buttons.add(Box.createHorizontalGlue());

		add(m_ImageOverview);

		// Registering the listener makes imagesLoaded receive contexts. Adding the overview panel
		// gives the 2D services this panel as well.
		IImagingServices services2D=m_App.getServiceProvider(IImagingServices.class);
		services2D.registerImageLoadListener(this);
		services2D.addOverviewPanel(m_ImageOverview);

		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		// The parent's createUI is not called, so this override sets the flag itself.
		m_CreateUIDone  = true;
	}

	@Override
	public void imagesLoaded(ImgContext imgContext)
	{
		// The context is stored before it is shown, so a later openImage(null) reads the selection
		// of the context now displayed.
		m_ImgContext = imgContext;
		m_ImageOverview.setImages(imgContext, true);
	}


}
