package vallanix.patient;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxSimpleImagePanel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Panel for displaying the patient photo in a GUI component.<br>
 * The photo can be imported and removed through this UI.<br>
 */

public class InputPanelPhoto extends JPanel {

	private static final long serialVersionUID = 8039332070793698821L;
	public RxSimpleImagePanel m_photoPanel;
	JLabel m_labelName;

	IRxApplication m_App; // Application context
	CUser m_CUser;
	CPatient m_CPatient;
	JButton upload;
	JButton remove;

	private boolean m_PatientPhotoChanged = false;
	/**
	 * Static, so the last import folder is shared by every instance of this panel. It stays null
	 * until a first import succeeds.
	 */
	private static File m_ImportFolder = null;

	/**
	 * The Constructor.
	 * 
	 * @param app
	 *            The application context.
	 * @param user
	 *            The current user.
	 * @param patient
	 *            The patient.
	 */
	public InputPanelPhoto(IRxApplication app, CUser user, CPatient patient) {
		m_App = app;
		m_CUser = user;
		m_CPatient = patient;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(LEFT_ALIGNMENT);
		setAlignmentY(TOP_ALIGNMENT);
		create_GUI();
	}

	/**
	 * Creates the GUI.
	 */
	private void create_GUI() {

		// Photo panel:
		m_photoPanel = new RxSimpleImagePanel(false, false);
		// Preferred, minimum and maximum sizes are all 250 x 300, so BoxLayout keeps the photo
		// area fixed whether or not an image is shown.
		Dimension d = new Dimension(250, 300);
		m_photoPanel.setPreferredSize(d);
		m_photoPanel.setSize(d);
		m_photoPanel.setMaximumSize(d);
		m_photoPanel.setMinimumSize(d);

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(m_photoPanel);
		panel.setAlignmentX(LEFT_ALIGNMENT);


		// Label for patientName
		JPanel panelTxt = PanelFactory
				.createEmptyPanel(BoxLayout.Y_AXIS);

		panelTxt.add(PanelFactory.createFillerY());
		// The temporary text only lets getPreferredSize report a text height at the enlarged font.
		// It is replaced by a single space once the size is fixed.
		m_labelName = new JLabel(" Pyg\uc692 ");
		// The font grows to 1.5 times its default, e.g. 12 pt becomes 18 pt. This must happen
		// before the height is measured.
		float fs = m_labelName.getFont().getSize();
		m_labelName.setFont(m_labelName.getFont().deriveFont(fs * 1.5f));
		m_labelName.setAlignmentX(LEFT_ALIGNMENT);
		m_labelName.setAlignmentY(TOP_ALIGNMENT);
		m_labelName.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

		// The width of 250 matches the photo panel so the rows line up.
		Dimension d2 = new Dimension(250, m_labelName.getPreferredSize().height);
		m_labelName.setPreferredSize(d2);
		m_labelName.setSize(d2);
		m_labelName.setMaximumSize(d2);
		m_labelName.setMinimumSize(d2);
		m_labelName.setText(" ");
		panelTxt.add(m_labelName);
		panel.add(panelTxt);
		panel.setBorder(BorderFactory.createEmptyBorder(8, 2, 2, 2));

		// Buttons Upload/Remove patient image:
		JPanel buttonpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		upload = new JButton(ResResource.L_IMPORT_PHOTO);
		upload.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				onImportImage();
			}
		});
		// Remove image button
		remove = new JButton(ResResource.L_REMOVE_PHOTO);
		remove.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				onRemoveImage();
			}

		});
		buttonpanel.add(Box.createHorizontalGlue());
		buttonpanel.add(upload);
		buttonpanel.add(Box.createHorizontalStrut(8)); // space
		buttonpanel.add(remove);
		buttonpanel.add(Box.createHorizontalGlue());

		// The button row is pinned to the same width of 250 as the photo and the label.
		Dimension d3 = new Dimension(250, buttonpanel.getPreferredSize().height);
		buttonpanel.setPreferredSize(d3);
		buttonpanel.setSize(d3);
		buttonpanel.setMaximumSize(d3);
		buttonpanel.setMinimumSize(d3);
		panel.add(PanelFactory.createFillerY());
		panel.add(buttonpanel);

		panel.add(PanelFactory.createFillerY());

		add(panel);
	}

	/**
	 * Remove the image from patient, keep the image-data in database.<br>
	 * 
	 */
	public void onRemoveImage() {
		// With no image in the viewer there is nothing to remove, and no dialog is shown.
		CDecodedImage im = m_photoPanel.getImage();

		// Check if there's no image - do nothing:
		if (im == null) {
			return;
		}

		// try to remove image from patient
		int i = JOptionPane.showConfirmDialog(
				this,
				ResResource.MSG_REMOVE_PHOTO,
				ResResource.L_REMOVE_PHOTO,
				JOptionPane.YES_NO_OPTION);
		if (i == JOptionPane.YES_OPTION) {
			try {
				// Remove photo from patient, keep the image-data in database
				ImageInfo ii = new ImageInfo(im.getImageInfo());
				ii.setImageSubType(0);
				ii.setUpdatedBy(m_CUser.getPersonID()); // current user
				m_App.getImagingProxy()
						.updateImageInfo(im.getImageInfo(), ii);
				// Set only when the server call returned without an exception.
				m_PatientPhotoChanged = true;
			} catch (RemoteException rex) {
			} catch (Exception ex) {
			}
		}

		// Clear the viewer and reload the patient photo
		m_photoPanel.setImage(null);
		// This reset and reload run whether or not the user confirmed. After No, the same photo is
		// fetched again.
		m_labelName.setText(" ");
		setPatientPhoto(m_CUser, m_CPatient);
	}

	/**
	 * Import photo from file and set in patient.
	 */
	public void onImportImage() {
		// Without import permission the click does nothing.
		if (!m_App.getPermissionService().authorizedForImport()) {
			return;
		}

		boolean dirSaved = false;

		// check last import folder
		File lastf = null;
		if (m_ImportFolder != null) {
			lastf = m_ImportFolder;
		}

		// no file filter
		RxFileFilter filter = null;

		File[] files = UITools
				.openFileChooser(m_App.getMainFrame(), filter, lastf, null,
						null,
						true, true, true, false, true);

		// A null or empty selection imports nothing.
		if (files != null && files.length > 0) {
			for (int n = 0; n < files.length; n++) {
				// Open dialog with import image properties and upload image to
				// patient
				if (!importImage(ResImg.L_IMPORT, files[n], false,
						new ImageInfo(), false)) {
					// After a failed file the user is asked whether to go on, except after the
					// last file.
					if (n < files.length - 1) {
						int ret = JOptionPane.showConfirmDialog(
								m_App.getMainFrame(),
								ResResource.MSG_CONTINUE_IMPORTING,
								ResResource.L_IMPORT,
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (ret != JOptionPane.YES_OPTION) {
							return; // stop importing further files
						}
					}
				} else if (!dirSaved) {
					// The folder is taken from the first selected file once any file imports.
					// Later successes do not change it.
					m_ImportFolder = files[0].getParentFile(); // remember last
																// dir
					dirSaved = true; // new folder already set
				}
			}
		}
	}

	/**
	 * Open dialog for setting patient image.
	 * 
	 * @param title
	 * @param file
	 * @param isDicom
	 * @param imageInfo
	 * @param auto
	 * @return true if patient image set
	 */
	public boolean importImage(String title, File file, boolean isDicom,
			ImageInfo imageInfo, boolean auto) {
		// Get image caption:
		ImageParamDlg importDlg = new ImageParamDlg(m_App.getMainFrame(),
				title, file, isDicom,
				m_App.getImagingProxy(),
				m_CPatient, m_CUser,
				m_App.getClientWorkstation().getDeviceID(), auto, true);
		// In auto mode the dialog is shown only when it already holds an image. Otherwise only its
		// return value is checked.
		if (!auto || importDlg.getImage() != null) {
			importDlg.setVisible(true);
		}
		// A return value of 0 counts as accepted. Anything else leaves the panel unchanged and
		// returns false.
		if (importDlg.getReturnValue() == 0) {
			CDecodedImage cdimage = importDlg.getImage();
			if (cdimage != null) {
				// show image file
				m_photoPanel.setImage(cdimage);
				// add patient name to image
				if (m_labelName != null && m_CPatient != null) {
					m_labelName.setText(m_CPatient.getName(
							RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0)));
				}
				revalidate();
				repaint();

				// notify imaging service (workspace could be refreshed
				// immediately):
				IImagingServices is = m_App
						.getServiceProvider(IImagingServices.class);
				// The changed flag is set only when the imaging service is available, although the
				// image is shown and true is returned either way.
				if (is != null) {
					is.addImage(cdimage);
					m_PatientPhotoChanged = true;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Enable or disable editing functionality of the patient.
	 * 
	 * @param editable
	 *            If set to true, sets the editable capability of this instance,
	 *            if set to false set non-editable
	 */
	public void setEditable(boolean editable) {
		if (editable) {
			upload.setEnabled(true);
			remove.setEnabled(true);
		} else {
			upload.setEnabled(false);
			remove.setEnabled(false);
		}
	}

	/**
	 * Find patient photo and add it in patient UI.<br>
	 * 
	 */
	public void setPatientPhoto(CUser user, CPatient person) {
		// Members are updated first so that later remove and import calls act on this user and
		// patient.
		m_CUser = user; // keep members up to date
		m_CPatient = person;

		if (person == null) {
			m_labelName.setText(""); // patient name label
			m_photoPanel.setImage(null); // remove possible previous image
			m_photoPanel.invalidate();
			repaint();
		} else {
			// Try to find patient photo:
			try {
				CImage cimage = null;
				CDecodedImage cdimage = null;

				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setPatientID(person.getPersonID());
				imageInfo.setImageType(CImage.TYPE_PHOTO);
				imageInfo.setImageSubType(CImage.IST_FACE_PHOTO);
				boolean getPixels = true; // decode image
				boolean getThumbnail = false; // get full image
				// When no image comes back, the panel and label are cleared.
				cimage = m_App.getImagingProxy().getCImage(imageInfo, true,
						false);

				if (cimage != null) {
					cdimage = new CDecodedImage(cimage);
					cdimage.decode(true);
					m_photoPanel.setImage(cdimage);
					m_photoPanel.invalidate();
					m_labelName.setText(person.getName(
							RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0)));
				} else {
					m_labelName.setText(" ");
					m_photoPanel.setImage(null);
					m_photoPanel.invalidate();
				}
			} catch (Exception ex) {
				// Any failure, including a decode error, shows the not-available text and an empty
				// viewer.
				RxLogWriter.LOG
						.debug("InputPanelPhoto:setPatientPhoto:no photo found for patient"
								+ ex);
				m_labelName
						.setText(ResResource.L_PHOTO_NOT_AVAILABLE);
				m_photoPanel.setImage(null);
				m_photoPanel.invalidate();
				repaint();
			}
			invalidate();
			repaint();
		}
	}

	/**
	 * Returns true if patient image changed (added, removed). 
	 */
	public boolean isPatientPhotoChanged() {
		return m_PatientPhotoChanged;
	}
}
