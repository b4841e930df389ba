package torrotor.module;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.ui.IPopupMenuButtons;
import torrotor.ui.ToolPopup;
import torrotor.ui.VolumePreview;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;

/**
 * The 3D Module implementation.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices,
        ICloudSteward, IModuleLifeCycle {

	public IRxApplication m_App;

	protected AbstractButton m_ButtonExport;
	protected AbstractButton m_ButtonExportSTL;
	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonReset3DView;
	protected AbstractButton m_ButtonIOScanImport;
	public AbstractButton m_ButtonProperties;
	protected AbstractButton m_ButtonRadiology;
	private AbstractButton m_ButtonCaptureCBCT;
	private AbstractButton m_ButtonCaptureImpression;
	private AbstractButton m_ButtonEliminateArtifacts;
	protected AbstractButton m_ButtonStitch;
	protected AbstractButton m_ButtonDicomPrint;
	protected AbstractButton m_ButtonDicomStorage;
	protected AbstractButton m_ButtonLaunchApp;
	protected AbstractButton m_ButtonLaunchCodiagnostix;
	protected AbstractButton m_ButtonLaunchDolphin;
	protected AbstractButton m_ButtonLaunchNobel;
	protected AbstractButton m_ButtonLaunchSimplant;
	protected AbstractButton m_ButtonSave2D;
	protected AbstractButton m_ButtonSave3DView;
	protected AbstractButton m_ButtonExportTo3DDiagnostix;
	protected AbstractButton m_ButtonExportTo360Imaging;
	protected AbstractButton m_ButtonExportToMaestro;
	protected AbstractButton m_ButtonCeph;
	protected AbstractButton m_ButtonCloud;
	protected AbstractButton m_ButtonDDXCloud;
	protected AbstractButton m_ButtonViewImage;
	protected AbstractButton m_ButtonDeleteImage;

	// Groups of buttons for different views
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	protected AbstractButton[] m_ImagingButtons;
	protected AbstractButton[] m_ExplorerButtons;
	protected AbstractButton[] m_ProFaceButtons;
	protected AbstractButton[] m_CompareButtons;
	protected AbstractButton[] m_SurgeryButtons;

	public VolumePreview m_VolumePreview;

	public void showPopup(Point p, Object ctx) {
		// Closing first keeps at most one popup open; the old one is cancelled and disposed before
		// its reference is replaced.
		closePopup();
		IPopupMenuButtons buttons = null;
		// Any other context, including null, leaves buttons null for the popup.
		if (ctx instanceof IPopupMenuButtons) {
			buttons = (IPopupMenuButtons) ctx;
		}
		m_ToolPopUp = new ToolPopup(this.m_App, m_ViewButtons, getCurrentUI(), buttons);
		int usableHeight = UITools.getUsableScreenSize(m_App.getMainFrame()).height;
		// Make sure the popup is always in the visible screen area:
		if (p.y + m_ToolPopUp.getPreferredSize().height > usableHeight) {
			p.y -= ((p.y + m_ToolPopUp.getPreferredSize().height) - usableHeight);
		}
		m_ToolPopUp.setLocation(p);
		m_ToolPopUp.setVisible(true);
	}

	public void closePopup() {
		if (m_ToolPopUp != null) {
			m_ToolPopUp.onCancel();
			m_ToolPopUp.dispose();
			// Clearing the reference makes a second call a no-op and marks that no popup is open.
			m_ToolPopUp = null;
		}
	}

	public static AbstractButton createButton(Action a, ImageIcon aImgStandard, ImageIcon aImgPressed, ImageIcon aImgRollover, String aTooltip,
			String aTrackName, boolean isToggle) {
		// The tooltip is stored on the Action, so every button built from the same Action shares
		// it.
		a.putValue(Action.SHORT_DESCRIPTION, aTooltip);
		AbstractButton rc;
		if (isToggle) {
			rc = new JToggleButton(a);
		} else {
			rc = new JButton(a);
		}
		if (aImgStandard != null) {
			rc.setIcon(aImgStandard);
		}
		if (aImgPressed != null) {
			// The pressed image serves for both the selected state of a toggle button and the
			// pressed state.
			rc.setSelectedIcon(aImgPressed);
			rc.setPressedIcon(aImgPressed);
		}
		if (aImgRollover != null) {
			rc.setRolloverIcon(aImgRollover);
		}

		rc.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Buttons always start disabled.
		rc.setEnabled(false);
		rc.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		if (aTrackName != null) {
			rc.putClientProperty("trackName", aTrackName);
		} else {
			// Without a track name, the tooltip text is used as the track name.
			rc.putClientProperty("trackName", aTooltip);
		}
		// Fix the button size to the size of the standard icon
		if (aImgStandard != null) {
			Image img = aImgStandard.getImage();
			int w, h;
			w = img.getWidth(null);
			h = img.getHeight(null);
			rc.setMinimumSize(new Dimension(w, h));
			rc.setPreferredSize(new Dimension(w, h));
			rc.setMaximumSize(new Dimension(w, h));
		}
		rc.setOpaque(false);

		return rc;
	}

	/**
	 * The arrays copy the current field values, so this must run after the buttons are created; a
	 * field still null at that point stays null in its array. One button can belong to several
	 * groups.
	 */
	protected void fillButtonArrays() {
		m_ImagingButtons = new AbstractButton[] {   
				
				m_ButtonDicomPrint, m_ButtonDicomStorage, m_ButtonLaunchApp,
				m_ButtonExportTo3DDiagnostix, m_ButtonExportTo360Imaging, m_ButtonExportToMaestro,
				m_ButtonLaunchCodiagnostix, m_ButtonLaunchDolphin, m_ButtonLaunchNobel,
				m_ButtonLaunchSimplant, m_ButtonExport, m_ButtonSave2D, m_ButtonCeph, m_ButtonPrint,
				m_ButtonProperties, m_ButtonDeleteImage, m_ButtonSave3DView, m_ButtonReset3DView, m_ButtonIOScanImport, m_ButtonRadiology,
				m_ButtonCloud, m_ButtonDDXCloud, m_ButtonExportSTL};

		m_ExplorerButtons = new AbstractButton[] { m_ButtonCaptureCBCT, m_ButtonCaptureImpression, m_ButtonEliminateArtifacts, m_ButtonStitch, m_ButtonViewImage };

		m_ProFaceButtons = new AbstractButton[] {  m_ButtonCaptureCBCT, m_ButtonCaptureImpression, m_ButtonSave2D, m_ButtonPrint, m_ButtonViewImage,
				m_ButtonProperties, m_ButtonDeleteImage, m_ButtonExport, m_ButtonLaunchApp, m_ButtonReset3DView, m_ButtonCloud, m_ButtonDDXCloud, m_ButtonExportToMaestro, m_ButtonExportSTL};

		m_SurgeryButtons = new AbstractButton[] { m_ButtonExport, m_ButtonExportSTL, m_ButtonCloud, m_ButtonReset3DView, m_ButtonProperties, m_ButtonDeleteImage };

		m_CompareButtons = new AbstractButton[] { m_ButtonSave2D, m_ButtonPrint, m_ButtonDicomPrint, m_ButtonSave3DView, m_ButtonReset3DView };

	}

	/**
	 * Null while no popup is open.
	 */
	ToolPopup m_ToolPopUp;

	private boolean m_UseJawTrackingTab = false;


	public void openToJawTracking() {
		// The flag is set before opening, so it is already true when the image is opened.
		m_UseJawTrackingTab = true;
		m_VolumePreview.openSelectedImage();
	}

}
