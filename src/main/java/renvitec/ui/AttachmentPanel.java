/*
 * Swing panel that lists a patient's attachments in a table, with buttons to add, view, save and
 * inactivate them. It also has static helpers that store a file as a binary CImage through
 * ImageTools and register the stored image with IImagingServices. Rows arrive through
 * setAttachments, which filters the list and replaces the TableModelImages data; every button
 * handler uses selected row indices directly as indices into that data list. Selecting a row
 * passes the matching CImage to IDentalRecordServices, while selectAttachment changes the
 * selection with that listener detached. Adding goes through addAttachment, which checks the
 * chosen file and calls insertAttachment; failures are reported through the shared static error
 * message.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.io.FilenameUtils;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IAttachmentPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.TableModelImages;
import belsatec.uikit.RxTable;
import belsatec.uikit.UITools;

import sytavio.enums.AttributeType;
import sytavio.enums.NumericInputType;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.res.ResDR;
import sytavio.ui.InputDialog;
import sytavio.ui.MenuViewItem;

import cyrerex.ImageFactory;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

import sun.awt.shell.ShellFolder;

/**
 *
 * UI-panel, which contains list of attachments
 *
 *
 */
public class AttachmentPanel extends JPanel implements IAttachmentPanel {

	private static final long serialVersionUID = -4847573141907698840L;
	
	/**
	 * Handlers use a selected row index directly as an index into this table's TableModelImages
	 * data list.
	 */
	private RxTable<CDecodedImage> m_AttachmentTable;
	/**
	 * Kept as a field so selectAttachment can detach it during a programmatic selection and attach
	 * it again afterwards.
	 */
	private ListSelectionListener m_AttachmentTableSelectionListener;
	private JScrollPane m_AttachmentTableScroll;
	private IRxApplication m_App;

	/**
	 * Receives the selected attachments once the inactivate button's approval check passes.
	 */
	private IImgOverviewListener m_ImgOverviewListener = null;

	/**
	 * Decides the last argument that insertStreamedAttachment passes to
	 * ImageTools.insertStreamedAttachment: true only for DELETE_FILE.
	 */
	public enum Afterwards {
		NOTHING,
		DELETE_FILE
	}
	
	/**
	 * Input bundle for insertStreamedAttachment. A null patient means the application's current
	 * patient, file must be set, and afterwards defaults to DELETE_FILE.
	 */
	public static class AttachmentParameters {
		public CPatient patient = null;
		public File file = null;
		public String comment = null;
		public String type = null;
		public Afterwards afterwards = Afterwards.DELETE_FILE;
	}

	/**
	 * Constructor
	 *
	 * @param app app
	 * @param imgOverviewListener imgOverviewListener
	 */
	public AttachmentPanel(IRxApplication app, IImgOverviewListener imgOverviewListener) {
		m_App = app;
		m_ImgOverviewListener = imgOverviewListener;

		// Six column headers; column 0 gets the custom renderer below, which shows the
		// attachment's name.
		String[] columnHeaders = { ResImg.L_ATTACHMENT_FILE_NAME, ResImg.L_ATTACHMENT_FORMAT,
				ResImg.L_ATTACHMENT_FILE_DATE, ResImg.L_ATTACHMENT_ATTACHMENT_DATE, ResImg.L_ATTACHMENT_ATTACHED_BY,
				ResImg.L_BROWSER_COL_COMMENT };
		TableModelImages tableModel = new TableModelImages(columnHeaders, null);
		m_AttachmentTable = new RxTable<CDecodedImage>(tableModel);
		m_AttachmentTableScroll = new JScrollPane(m_AttachmentTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_AttachmentTableScroll.setVisible(true);
		m_AttachmentTableScroll.setBorder(null);
		
		// For CDecodedImage values, shows one icon when the approval attribute is above zero and
		// another otherwise, and replaces the cell text with the stored original name.
		m_AttachmentTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {

				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				if (c instanceof JLabel && value instanceof CDecodedImage) {

					ImageIcon ii = null;
					if (((CDecodedImage) value).getCImage().getIntAttrib(CImage.AT_ATTACHMENT_APPROVAL) > 0) {
						ii = ResDR.loadIcon("i_plan_selected_problem.png");
					} else {
						ii = ImageFactory.loadIcon("tree_leaf.png");
					}
					((JLabel) c).setIcon(ii);

					// Strips the folder and then the last extension, e.g. C:\docs\scan.final.pdf
					// with separator \ becomes scan.final. A separator or dot at position 0 or 1
					// is left in place, so .pdf stays .pdf; a missing name shows <unknown>.
					String type = ((CDecodedImage) value).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
					if (type == null) {
						type = "<unknown>";
					} else {
						String sep = FileTools.getFileSeparator();
						int ind = type.lastIndexOf(sep);
						if (ind > 1) {
							type = type.substring(ind + 1, type.length());
						}
						ind = type.lastIndexOf(".");
						if (ind > 1) {
							type = type.substring(0, ind);
						}
					}
					((JLabel) c).setText(" " + type);
					RxTable.setLabelStyle(table, (JLabel) c, isSelected, hasFocus, row, column, false);
				}
				return c;
			}

		});

		// Walks the images in list order and checks each against all selected rows, so the
		// attachment passed on is the selected one with the lowest index; e.g. rows 3 and 1
		// selected gives the image at index 1. If no dental record services provider exists,
		// nothing is passed on.
		m_AttachmentTableSelectionListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent lse) {

				// pass the first selected attachment to the dental record services
				int count = 0;
				AbstractList<CDecodedImage> images = ((TableModelImages) m_AttachmentTable.getModel()).getData();
				RxLogWriter.LOG.debug("ImgOverviewPanel:AttachmentTable:setSelectedWith:" + images.size());

				for (CDecodedImage cdi : images) {

					for (int row : m_AttachmentTable.getSelectedRows()) {

						if (row == count) {
							RxLogWriter.LOG.debug("ImgOverviewPanel:AttachmentTable:setSelectedWith:" + cdi.getCImage().getImageID());
							if ((IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class) != null)
								((IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class)).setSelectedWith(cdi.getCImage());
							return;
						}
					}
					count++;
				}
				return;
			}
		};
		m_AttachmentTable.getSelectionModel().addListSelectionListener(m_AttachmentTableSelectionListener);

		JPanel att = new JPanel();
		att.setLayout(new BoxLayout(att, BoxLayout.Y_AXIS));
		att.setOpaque(false);

		JPanel butt = new JPanel();
		butt.setLayout(new BoxLayout(butt, BoxLayout.X_AXIS));

		JButton add = new JButton(RxText.L_ADD);
		add.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {				
				addAttachment(AttachmentPanel.this);
			}
		});
		UsageTrackingTools.register(add, "RxText.L_ADD");

		JButton view = new JButton(ResImg.L_BROWSER_VIEW);
		// Collects every selected row but opens only the first one collected: its original data is
		// fetched from the imaging proxy and handed to FileTools.viewAttachment with the stored
		// original name. Any failure is only logged.
		view.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {

				if (m_AttachmentTable.getSelectedRowCount() < 1) {					
					return;
				}
										
				ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
				int[] selectedRows = m_AttachmentTable.getSelectedRows();

				for (int i : selectedRows) {
					Integer row = (Integer) i;
					CDecodedImage cdi = ((TableModelImages) m_AttachmentTable.getModel()).getData().get(row);					
					cdimageStack.add(cdi);
				}

				if (cdimageStack.size() > 0) {
					try {
						CImage cimage = cdimageStack.get(0).getCImage();
						byte[] data = m_App.getImagingProxy().getOrigImageData(cimage);
						String type = cimage.getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
						FileTools.viewAttachment(type, data);
					} catch (Exception ex) {
						RxLogWriter.LOG.error(ex);
					}
				}
				
			}
		});
		UsageTrackingTools.register(view, "ResImg.L_BROWSER_VIEW");

		JButton save = new JButton(RxText.L_SAVE);
		// Like view, this saves only the first selected attachment. Export permission is checked
		// after the selection is collected, and a refusal returns silently. A failed fetch leaves
		// data null, so no dialog opens.
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {

				if (m_AttachmentTable.getSelectedRowCount() < 1) {					
					return;
				}
										
				ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
				int[] selectedRows = m_AttachmentTable.getSelectedRows();

				for (int i : selectedRows) {
					Integer row = (Integer) i;
					CDecodedImage cdi = ((TableModelImages) m_AttachmentTable.getModel()).getData().get(row);					
					cdimageStack.add(cdi);
				}

				if (cdimageStack.size() > 0) {
					
					if (!m_App.getPermissionService().authorizedForExport()) {
						return;
					}
					
					byte[] data = null;
					try {
						data = m_App.getImagingProxy().getOrigImageData(cdimageStack.get(0).getCImage());
					} catch (Exception ex) {
						RxLogWriter.LOG.error(ex);
					}
					
					if (data != null) {
						
						// The system look and feel is set only around the file chooser and is
						// switched back as soon as the dialog closes.
						UITools.setSystemLookAndFeel();
					    JFileChooser chooser = null;
					    String last = cdimageStack.get(0).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
					    String type = cdimageStack.get(0).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_TYPE);
					    File lastf = null;

					    //  determine recent path for file choose dialog
					    if (last != null) {					    
					    	// With a stored original name, the chooser starts at that path and
					    	// preselects it. Otherwise it preselects a name built from the type
					    	// attribute and the image format, e.g. type report with format pdf
					    	// gives report.pdf.
					    	lastf = new File(last);
					    	String path = lastf.getPath();
					    	chooser = new JFileChooser(path);
					    } else {
					    	lastf = new File(type + "." + cdimageStack.get(0).getCImage().getImageInfo().getImageFormat());
					    	chooser = new JFileChooser();
						}
										
						chooser.setDialogType(JFileChooser.SAVE_DIALOG);
						chooser.setMultiSelectionEnabled(false);
						chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

						if (lastf != null) chooser.setSelectedFile(lastf);
												
						int returnVal = chooser.showSaveDialog(AttachmentPanel.this);
						UITools.setRomexisLookAndFeel();
						
						// Cancelling or closing the dialog leaves filename null, so nothing is
						// written.
						String filename = null ;
						if (returnVal == JFileChooser.APPROVE_OPTION) {						
							File file = chooser.getSelectedFile();
							filename = file.getAbsolutePath();
						}
						
						if (filename != null) {
							try {
								// A write failure is only logged; the user sees no message.
								FileTools.writeByteArr(filename, data, false);
							} catch (Exception writeEx) {
								RxLogWriter.LOG.error(writeEx);
							}
						}
					} else {
						RxLogWriter.LOG.debug("ImgOverviewPanel:attachment:no transferimage data from server");
					}
				}
			}
		});
		UsageTrackingTools.register(save, "RxText.L_SAVE");

		butt.setOpaque(false);
		butt.add(add);
		butt.add(view);

		// The 4-pixel strut separates save from add and view, and the glue pushes the inactivate
		// button to the right end of the row.
		butt.add(Box.createHorizontalStrut(4));
		butt.add(save);
		butt.add(Box.createHorizontalGlue());

		JButton delete = new JButton(RxText.L_INACTIVATE);
		// Inactivates all selected attachments at once through the overview listener. If any of
		// them has an approval attribute above zero and the current user lacks hasPermission(1),
		// an error dialog is shown and none of them are inactivated.
		delete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				
				if (m_AttachmentTable.getSelectedRowCount() < 1) {					
					return;
				}
				
				ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();

				boolean includesApproved = false;
				int[] selectedRows = m_AttachmentTable.getSelectedRows();

				for (int i : selectedRows) {
					Integer row = (Integer) i;
					CDecodedImage cdi = ((TableModelImages) m_AttachmentTable.getModel()).getData().get(row);					
					cdimageStack.add(cdi);
				
					if (cdi.getCImage().getIntAttrib(CImage.AT_ATTACHMENT_APPROVAL) > 0) {
						includesApproved = true;
					}
				}							
				
				if (includesApproved && !m_App.getCurrentUser().hasPermission(1)) {
					JOptionPane.showMessageDialog(AttachmentPanel.this, ResImg.MSG_ATTACHMENT_INACTIVATE, ResImg.ERR_ATTACHMENT_INACTIVATE, JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				m_ImgOverviewListener.inactivateImage(AttachmentPanel.this, cdimageStack);
			}
		});
		UsageTrackingTools.register(delete, "RxText.L_INACTIVATE");
		butt.add(delete);

		att.add(butt);
		att.add(Box.createVerticalStrut(2));

		// Keeps the row's preferred height but allows a width of 9999, so the vertical BoxLayout
		// stretches it across the panel without making it taller.
		Dimension bp = butt.getPreferredSize();
		bp.width = 9999;
		butt.setMaximumSize(bp);
		att.add(m_AttachmentTableScroll);
				
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);

		add(att);
	}

	/**
	 * Asks for a file and a comment through InputDialog with a FILE-input DentalMenuItem. It
	 * rejects a missing file, a file over Integer.MAX_VALUE bytes (its content must fit one byte
	 * array), and names ending in .exe, .dmg or .iso in any case, e.g. SETUP.EXE. An accepted file
	 * goes to insertAttachment; cancelling the dialog does nothing.
	 */
	@Override
	public void addAttachment(JComponent parent) {						

		DentalMenuItem dmi = new DentalMenuItem(MenuRoot.ATTACHMENT_MENU_ID, "Attachment:[sub][t][i]", true, false);
		dmi.setInputPrompt(ResImg.L_ATTACHMENT_COMMENT);
		dmi.m_InputType = NumericInputType.FILE;

		MenuViewItem mvi = new MenuViewItem(null, "", dmi);

		// Cleared first so a message left by an earlier call is not shown for this one;
		// insertAttachment sets it again on failure.
		error = null;
		if (InputDialog.getInput(this.m_App.getMainFrame(), parent, mvi, -1, -1, false)) {

			// check file
			if (mvi.m_Attach != null && mvi.m_Attach.exists()) {

				// check file size
				if (mvi.m_Attach.length() > Integer.MAX_VALUE) {			    
					JOptionPane.showMessageDialog(this, null, ResImg.ERR_ATTACHMENT_TOO_LARGE, JOptionPane.ERROR_MESSAGE);
				} else {																						

					// reject executables and disk images by their extension
					Path fp = mvi.m_Attach.toPath();
					boolean isRegularExecutableFile = Files.isRegularFile(fp) & Files.isReadable(fp) & Files.isExecutable(fp);
					RxLogWriter.LOG.debug("AttachmentPanel:addAttachment:isRegularExecutableFile:" + isRegularExecutableFile );
					if ( mvi.m_Attach.getName().toLowerCase().endsWith(".exe") || mvi.m_Attach.getName().toLowerCase().endsWith(".dmg") || mvi.m_Attach.getName().toLowerCase().endsWith(".iso") ) {	
								JOptionPane.showMessageDialog(this, null, ResImg.ERR_ATTACHMENT_WRONG_TYPE, JOptionPane.ERROR_MESSAGE);
					} else {					
						
						// Builds the attribute string from the CUSTOM tag plus the dialog's
						// attribute values; insertAttachment stores it under the attachment type
						// attribute.
						String attrs = AttributeType.getTag(AttributeType.CUSTOM);
						attrs = ADentalNote.plugInAttributes(attrs, mvi.getAttributeValues());

						// attach the file
						boolean ret = insertAttachment(m_App, mvi.m_Attach, mvi.getInputText(), attrs);
						if (!ret) {				
							JOptionPane.showMessageDialog(this, error, ResImg.ERR_ATTACHMENT_READ, JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			} else {				
				JOptionPane.showMessageDialog(this, null, ResImg.ERR_ATTACHMENT_NO_FILE, JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Message of the last read or store failure in insertAttachment. addAttachment shows it when
	 * insertAttachment returns false.
	 */
	static String error = null;

	/**
	 * Static method for inserting a file as an attachment.
	 *
	 * @param app
	 * @param attach file
	 * @param comment comment
	 * @param type type
	 *
	 * @return false if the file could not be read or stored, otherwise true
	 */
	public static boolean insertAttachment(IRxApplication app, File attach, String comment, String type) {

		// get the file handle
		String fullPath = attach.getAbsolutePath();

		// read the contents of the file into a byte array
		byte[] fileBytes = null;
		// Reads the whole file into memory. On IOException the message goes into error and false
		// is returned, since fileBytes is then still null.
		try {
			fileBytes = FileTools.readAsBytes(attach);
		} catch (IOException ioEx) {						
			error = ioEx.getMessage();
			RxLogWriter.LOG.error(ioEx);
			if (fileBytes == null) {
				return false;
			}
			
		}

		// create a new image with info and contents
		ImageInfo imageInfo = new ImageInfo();

		// Image date and time come from the file's last-modified time, not from the moment of
		// attaching.
		long filedate = attach.lastModified();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(filedate);
		int dateint = RxTimeTools.getDateInt(calendar);
		int timeint = RxTimeTools.getTimeInt(calendar);

		imageInfo.setImageDate(dateint);
		imageInfo.setImageTime(timeint);

		// The format is the text after the last dot of the absolute path, e.g. /home/a/scan.pdf
		// gives pdf; a path with no dot gives -.
		int dot = fullPath.lastIndexOf('.');
		String extension = dot >= 0 ? fullPath.substring(dot + 1) : "-";
		imageInfo.setImageFormat(extension);
		// The size here is the exact byte count, unlike in insertStreamedAttachment.
		imageInfo.setImageSize(fileBytes.length);
		imageInfo.setImageSource(3);
		imageInfo.setImageType(CImage.TYPE_BINARY);
		imageInfo.setPatientID(app.getCurrentPatient().getPerson().getPersonID());

		CImage cimage = new CImage(imageInfo, fileBytes);
		// Operator and updater IDs are filled in only when getCurrentUser returns a user.
		if (app.getCurrentUser() != null) {
			imageInfo.setUpdatedBy(app.getCurrentUser().getPersonID());
			imageInfo.setOperatorID(app.getCurrentUser().getPersonID());
			cimage.replaceAttribute(CImage.AT_OPERATOR_ID, app.getCurrentUser().getPersonID());
		}
		cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comment);
		cimage.replaceAttribute(CImage.AT_ATTACHMENT_TYPE, type);
		// Keeps the absolute path as the original name; the table renderer and the save dialog
		// derive the shown name and the start folder from it.
		cimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, fullPath);
		
		//  store the shell's folder type of the file
		try {
			// A failure to read the shell folder type is logged and ignored, so the attachment is
			// still stored without that attribute.
			cimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, ShellFolder.getShellFolder(new File(fullPath)).getFolderType());
		} catch (Exception shellEx) {
			RxLogWriter.LOG.error(shellEx);
		}

		RxLogWriter.LOG.debug("AttachmentPanel:insertAttachment:storing comment attr:" + comment + ":type attr:" + type + ":name attr:" + fullPath);

		// store and update ui
		try {
			// Exceptions from the insert are logged, kept in error and false is returned without
			// calling addImage.
			cimage = ImageTools.insertImage(app.getImagingProxy(), app.getCurrentPatient(), null, cimage, fileBytes, app.getClientWorkstation().getDeviceID(), false);
		} catch (RemoteException ex) {
			RxLogWriter.LOG.info("RemoteException in insertImage: " + ex.toString());
			error = ex.toString();
			return false;
		} catch (Exception ex) {
			RxLogWriter.LOG.info("Error in insertImage: " + ex.toString());
			error = ex.toString();
			return false;
		}

		// Wraps the CImage returned by the insert and adds it to the imaging services, which
		// happens only after the insert succeeds.
		CDecodedImage cdi = new CDecodedImage(cimage);
		app.getServiceProvider(IImagingServices.class).addImage(cdi);
		return true;
	}
	
	/**
	 * Static method for inserting file as image attachment.
	 *
	 * @param app - IRxApplication
	 * @param ap - AttachmentParameters
	 *
	 * @return false if storing failed, otherwise true
	 */
	public static boolean insertStreamedAttachment(IRxApplication app, AttachmentParameters ap) {
		
		// An explicit patient in ap takes precedence over the current patient; it supplies the
		// patient ID and is passed to the insert.
		CPatient patient = ap.patient != null ? ap.patient : app.getCurrentPatient();
		
		// create a new image with info and contents
		ImageInfo imageInfo = new ImageInfo();

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(ap.file.lastModified());
		imageInfo.setImageDate(RxTimeTools.getDateInt(calendar));
		imageInfo.setImageTime(RxTimeTools.getTimeInt(calendar));
		// The extension comes from the file name alone via FilenameUtils; a name without a dot
		// gives an empty string.
		imageInfo.setImageFormat(FilenameUtils.getExtension(ap.file.getName()));
		// The size is the file length divided by 1000 with the remainder dropped, e.g. 2,500,999
		// bytes gives 2500.
		imageInfo.setImageSize((int) (ap.file.length() / 1000));
		imageInfo.setImageSource(3);
		imageInfo.setImageType(CImage.TYPE_BINARY);
		imageInfo.setPatientID(patient.getPerson().getPersonID());

		// No content is attached here; the file itself is handed to
		// ImageTools.insertStreamedAttachment below, so this method never reads it into memory.
		CImage cimage = new CImage(imageInfo, null);
		if (app.getCurrentUser() != null) {
			imageInfo.setUpdatedBy(app.getCurrentUser().getPersonID());
			imageInfo.setOperatorID(app.getCurrentUser().getPersonID());
			cimage.replaceAttribute(CImage.AT_OPERATOR_ID, app.getCurrentUser().getPersonID());
		}
		
		cimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, ap.comment);
		cimage.replaceAttribute(CImage.AT_ATTACHMENT_TYPE, ap.type);
		// Stores the path as given, not made absolute as in insertAttachment.
		cimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, ap.file.getPath());
		
		//  store the shell's folder type of the file
		try {
			cimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, ShellFolder.getShellFolder(new File(ap.file.getPath())).getFolderType());
		} catch (Exception shellEx) {
			RxLogWriter.LOG.catching(shellEx);
		}

		RxLogWriter.LOG.info("AttachmentPanel:insertStreamedAttachment:storing comment attr:" + ap.comment + ":type attr:" + ap.type + ":name attr:" + ap.file.getPath());
		
		// store
		try {
			// The last argument is true only when ap.afterwards is DELETE_FILE.
			cimage = ImageTools.insertStreamedAttachment(app.getImagingProxy(), patient, cimage, ap.file, app.getClientWorkstation().getDeviceID(), ap.afterwards == Afterwards.DELETE_FILE);			
		} catch (RemoteException ex) {
			// Unlike insertAttachment, failures here leave error unchanged; callers see only
			// false.
			RxLogWriter.LOG.info("RemoteException in insertStreamedAttachment: " + ex.toString());
			RxLogWriter.LOG.catching(ex);
			return false;
		} catch (Exception ex) {
			RxLogWriter.LOG.info("Error in insertStreamedAttachment: " + ex.toString());
			RxLogWriter.LOG.catching(ex);
			return false;
		}
		
		CDecodedImage cdi = new CDecodedImage(cimage);		
		app.getServiceProvider(IImagingServices.class).addImage(cdi);
		
		return true;
	}

	/**
	 * Removes the sub-type-130 entries from the caller's list itself, hands that same list to the
	 * table model and notifies the table, so the caller's list changes too.
	 */
	@Override
	public void setAttachments(ArrayList<CDecodedImage> list) {
		if (m_AttachmentTable != null) {		
			
			Iterator<CDecodedImage> attIterator = list.iterator();

			// drop all images of sub type 130
			while (attIterator.hasNext()) { 

				CDecodedImage cdimage = attIterator.next(); 				
				if (cdimage.getImageInfo().getImageSubType() == 130) { 
					
					attIterator.remove();
				}				
			}

			((TableModelImages) m_AttachmentTable.getModel()).setData(list);
			((TableModelImages) m_AttachmentTable.getModel()).fireTableDataChanged();
		}
	}

	/**
	 * Finds the row whose image ID equals the given image's and selects only that row. The
	 * selection listener is removed during the change and added back afterwards, so a programmatic
	 * selection does not call setSelectedWith on the dental record services.
	 */
	@Override
	public void selectAttachment(CDecodedImage image) {
		if (m_AttachmentTable != null) {

			int count = 0;
			AbstractList<CDecodedImage> attachments = ((TableModelImages) m_AttachmentTable.getModel()).getData();
			for (CDecodedImage att : attachments) {
				if (att.getImageID() == image.getImageID()) {
					break;
				}
				count++;
			}
			RxLogWriter.LOG.debug("ImgOverviewPanel:selectAttachment:selecting row:" + count);
			m_AttachmentTable.getSelectionModel().removeListSelectionListener(m_AttachmentTableSelectionListener);
			m_AttachmentTable.getSelectionModel().setSelectionInterval(count, count);
			m_AttachmentTable.getSelectionModel().addListSelectionListener(m_AttachmentTableSelectionListener);
		}
	}
}
