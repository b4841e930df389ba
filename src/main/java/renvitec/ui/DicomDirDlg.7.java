package renvitec.ui;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DicomDirectoryRecord;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.SequenceItem;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import belsatec.uikit.RxDialog;

import vallanix.patient.IPatientSelection;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import valroro.tools.DicomTools;
import valroro.types.DcmConstants;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

public class DicomDirDlg extends RxDialog implements IPatientSelection
{
	protected JTree m_Tree;
	protected String m_ClientAeTitle;
	protected HashMap m_ChkBoxes;	
	protected HashMap<String, ImageWrapper> m_ImageFiles;
	protected Attribute m_SequenceAt;
	protected AttributeList m_List;
	protected int m_Offset;
	protected String m_Error = null;	
	
	private class ImageWrapper
	{		
		private ImageInfo m_ImageInfo;
		private CPatient m_CPatient;
		private int m_AnonymizingIndex = 1;
		
		public ImageWrapper(CPatient cPatient, ImageInfo imageInfo)
		{
			m_CPatient = cPatient;
			m_ImageInfo = imageInfo;			
		}

		public CPatient getCPatient()
		{
			return m_CPatient;
		}
		
		public ImageInfo getImageInfo()
		{
			return m_ImageInfo;
		}
		
		public void setAnonymizingIndex(int id)
		{
			m_AnonymizingIndex = id;
		}
		
		public int getAnonymizingIndex()
		{
			return m_AnonymizingIndex;
		}

	}
	
	/**
	 * Replaces patient name and ID in every directory record with anonymous values numbered per
	 * PATIENT record. It then shifts the stored byte offsets by the size change, because the new
	 * values can pad to a different length.
	 */
	private void anonymizeDirectoryFile(AttributeList list)
	{
		if(list != null)
		{
			int offsetSubtraction = 0;
			int lastRecordOffset =0;
			int index = 0;
			Collection values = list.values();
			Iterator iterator = values.iterator();
			try 
			{
				if(iterator != null)
				{
					while(iterator.hasNext())
					{
						Attribute attribute = (Attribute)iterator.next();
						if(attribute != null && attribute.getTag().equals(TagFromName.DirectoryRecordSequence))
						{
							SequenceAttribute sequence = (SequenceAttribute)attribute;
							if(sequence != null)
							{
								Iterator items = sequence.iterator();
								while(items.hasNext())
								{
									SequenceItem item = (SequenceItem)items.next();
									if(item != null)
									{
										AttributeList sqalist = item.getAttributeList();
										
										Attribute aRecordType = sqalist.get(TagFromName.DirectoryRecordType);
										if(aRecordType != null)
										{
											String type = aRecordType.getSingleStringValueOrEmptyString();
											if(type.trim().equalsIgnoreCase("PATIENT"))
											{
												lastRecordOffset = 0;
												// index counts PATIENT records from 1. Records
												// before the first PATIENT record get 0. Each IMAGE
												// record passes the current index to its wrapper,
												// keyed by referenced file ID.
												index++;
											}
											else if(type.trim().equalsIgnoreCase("IMAGE"))
											{
												Attribute aFileName = sqalist.get(TagFromName.ReferencedFileID);
												if(aFileName != null)
												{
													String filename = aFileName.getSingleStringValueOrNull();
													if(filename != null)
													{
														ImageWrapper imgWrapper = m_ImageFiles.get(filename);
														if(imgWrapper != null)
															imgWrapper.setAnonymizingIndex(index);
													}
												}												
											}
										}
										
										// Track how much the record shrinks or grows when the value is replaced
										Attribute aPatientName = sqalist.get(TagFromName.PatientName);
										if(aPatientName != null)
										{
											// The padded length is what the value takes in the
											// file. For example, a 9-character value pads to 10,
											// and replacing it with a 6-character value adds 4 to
											// offsetSubtraction.
											long offset = aPatientName.getPaddedVL();
											offsetSubtraction += offset;
											lastRecordOffset += offset;
											
											aPatientName.removeValues();
											aPatientName.addValue(DcmConstants.DCM_ANONYMOUS_PATIENT_NAME_PREFIX + String.valueOf(index) + "^^^^");
											offset = aPatientName.getPaddedVL();
											offsetSubtraction -= offset;
											lastRecordOffset -= offset;
										}
										
										Attribute aPatientID = sqalist.get(TagFromName.PatientID);
										if(aPatientID != null)
										{
											long offset = aPatientID.getPaddedVL();
											offsetSubtraction += offset;
											lastRecordOffset += offset;
											
											aPatientID.removeValues();
											aPatientID.addValue(DcmConstants.DCM_ANONYMOUS_PATIENT_ID_PREFIX + String.valueOf(index));
											offset = aPatientID.getPaddedVL();
											offsetSubtraction -= offset;
											lastRecordOffset -= offset;
										}
										
										// Shift the stored record offsets by the accumulated size change
										Attribute aNextOffset = sqalist.get(TagFromName.OffsetOfTheNextDirectoryRecord);
										if(aNextOffset != null)
										{
											long offset = aNextOffset.getSingleLongValueOrDefault(0);
											// 0 means no next record, so it is left unchanged.
											if(offset > 0)
											{
												// offsetSubtraction already includes this record's
												// own change, which lies before the next record. A
												// positive value means the file shrank.
												offset -= offsetSubtraction;
												sqalist.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
												aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
												aNextOffset.addValue(offset);
												sqalist.put(aNextOffset);	
											}											
										}		
										
										Attribute aLowerOffset = sqalist.get(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
										if(aLowerOffset != null)
										{
											long offset = aLowerOffset.getSingleLongValueOrDefault(0);
											if(offset > 0)
											{
												offset -= offsetSubtraction;
												sqalist.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
												aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
												aLowerOffset.addValue(offset);
												sqalist.put(aLowerOffset);
											}
										}		
									}
								}
							}
						}	
					}
				}
				
				Attribute aLastRecord = list.get(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
				if(aLastRecord != null)
				{
					long offset = aLastRecord.getSingleLongValueOrDefault(0);
					if(offset > 0)
					{
						// lastRecordOffset restarts at each PATIENT record, so only the changes
						// made before the last PATIENT record are subtracted. For example, if the
						// blocks shrink by 6 and then 4, offsetSubtraction is 10, lastRecordOffset
						// is 4, and the offset moves by 6.
						offset -= (offsetSubtraction - lastRecordOffset);
						list.remove(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
						aLastRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
						aLastRecord.addValue(offset);
						list.put(aLastRecord);
					}
				}

			} 
			catch (Exception e) 
			{
				// Records changed before the failure stay changed, and the caller sees only
				// m_Error.
				m_Error = e.getMessage();
				RxLogWriter.LOG.error("DicomDirDlg: anonymizeDirectoryFile: Clearing person information failed", e);
			}
		}
	}
	
	private void tryDeleteTempFolder(String folderName)
	{
		try
		{
			File fFolder = new File(folderName);
			if (fFolder.exists())
				FileTools.deleteAllFiles(fFolder);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("DicomDirDlg: Export: tryDeleteTempFolder: " + "foldername: " + folderName, e);
		}		
	}
	
	private void createExportableAttributeList(String folderToSave, boolean writeInfoFile)
	{
		m_List = createDicomDirHeader();
		// This fresh sequence collects the records. Line 251 puts it in place of the empty one, so
		// the header is measured while still empty.
		m_SequenceAt = new SequenceAttribute(TagFromName.DirectoryRecordSequence);		
		// The header's empty sequence is written with its 8-byte delimitation item. Dropping those
		// 8 bytes leaves m_Offset at the file position where the first record item starts.
		m_Offset = getAttributeListLength(m_List, true) - 8;	
		
		try
		{		
			Attribute aFirstRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
			aFirstRecord.addValue(m_Offset);
			m_List.remove(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);			
			m_List.put(aFirstRecord);
			
			// Row 0 is the root. Path count 2 is a root-level record, and 5 is an image record.
			addDicomDirItem(m_Tree.getPathForRow(0), folderToSave, writeInfoFile);

			m_List.put(m_SequenceAt);			
		}
		catch (Exception e) 
		{
			RxLogWriter.LOG.error("DicomDirDlg: createExportableAttributeList", e);
			RxLogWriter.LOG.catching(e);
		}		
	}
	
	private void addDicomDirItem(TreePath path, String saveRootPath, boolean writeInfoFile)
	{
		TreeNode tn = null;
		TreeNode previous = null;
		TreePath tp = null;	
		TreePath prevPath = null;
		int nDirOffset = 0; 
				
		if (path == null)
			return;

		TreeNode node = (TreeNode) path.getLastPathComponent();	
		Enumeration children = node.children();
			
		try 
		{
			while (children != null && children.hasMoreElements())
			{
				// The recursive call has advanced m_Offset past previous's whole subtree, so
				// m_Offset is now where the next sibling will be written.
				if(previous != null)
				{
					DicomDirectoryRecord ddr = (DicomDirectoryRecord) previous;
					AttributeList list = ddr.getAttributeList();
					Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
					list.remove(TagFromName.OffsetOfTheNextDirectoryRecord);
					aNextOffset.addValue(m_Offset);
					list.put(aNextOffset);
						
					if (prevPath.getPathCount() == 2)
					{
						Attribute aLastRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
						aLastRecord.addValue(m_Offset);
						m_List.remove(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);			
						m_List.put(aLastRecord);
					}
				}

				tn = (TreeNode) children.nextElement();
				tp = path.pathByAddingChild(tn);

				// Levels above images are kept only if they have selected images beneath them. At
				// image level the checkbox decides, and a node without a checkbox is kept.
				if (tp.getPathCount() < 5 && getSelImgCount(tp) == 0)
					continue;				
				
				JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(tn);
				if (tp.getPathCount() == 5 && chkBox != null && !chkBox.isSelected())
					continue;
				
				DicomDirectoryRecord ddr = (DicomDirectoryRecord) tn;	
				((SequenceAttribute)m_SequenceAt).addItem(ddr.getAttributeList());
				
				// Record length plus item header and item delimiter
				nDirOffset = getAttributeListLength(ddr.getAttributeList(), false) + 16;	
				
				m_Offset += nDirOffset;
				
				// The first child is written directly after this record by the recursion below, so
				// it starts at the updated m_Offset.
				if (tn.getChildCount() > 0)
				{
					AttributeList list = ddr.getAttributeList();					
					Attribute aLowerOffset = new UnsignedLongAttribute(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
					list.remove(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);					
					aLowerOffset.addValue(m_Offset);
					list.put(aLowerOffset);									
				}
				
				if (tp.getPathCount() == 5)
				{
					CodeStringAttribute refFile = (CodeStringAttribute)ddr.getAttributeList().get(TagFromName.ReferencedFileID);
					if(refFile != null)
					{
						saveDicomImage(refFile.getDelimitedStringValuesOrEmptyString(), saveRootPath, writeInfoFile);
					}
				}										
	
				previous = tn;
				prevPath = tp;
				// Items must be appended depth-first in the same order m_Offset advances, or the
				// stored offsets will not match the written positions.
				addDicomDirItem(tp, saveRootPath, writeInfoFile);
			}	
	 
			// A next offset of 0 ends the sibling chain.
			if(previous != null)
			{
				DicomDirectoryRecord ddr = (DicomDirectoryRecord) previous;
				AttributeList list = ddr.getAttributeList();				
				Attribute aNextOffset = new UnsignedLongAttribute(TagFromName.OffsetOfTheNextDirectoryRecord);
				list.remove(TagFromName.OffsetOfTheNextDirectoryRecord);					
				aNextOffset.addValue(0);
				list.put(aNextOffset);				
			}
		} 
		catch (Exception e) 
		{
			// Failures are only recorded. Outer recursion levels continue with the remaining
			// nodes.
			m_Error = e.getMessage();
			RxLogWriter.LOG.info("DicomDirDlg:addDicomDirItem - " + e.getMessage(), Boolean.TRUE);
		} 
	}
	
	/**
	 * Returns 0 if writing fails. Lengths are measured in Explicit VR Little Endian, the syntax
	 * the header declares.
	 */
	private int getAttributeListLength(AttributeList list, boolean bIncHeader)
	{
		int length = 0;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);			
			list.write(dos, "1.2.840.10008.1.2.1", bIncHeader, true);
			length = dos.size();
			dos.close();
			baos.close();		
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.info("DicomDirDlg:getAttributeListLength - " + e.getMessage(), Boolean.TRUE);
		}
		
		return length;
	}
	
	private AttributeList createDicomDirHeader()
	{
		AttributeList al = new AttributeList();
		
		try
		{
			FileMetaInformation.addFileMetaInformation(al, "1.2.840.10008.1.3.10", sellemex.tools.DicomTools.generateUID(1), "1.2.840.10008.1.2.1", m_ClientAeTitle);
			Attribute aFileSetId = new CodeStringAttribute(TagFromName.FileSetID);
			aFileSetId.addValue("DICOMDIR");
			al.put(aFileSetId);
	
			// The 0 values are placeholders filled in later. UL values have a fixed size, so
			// rewriting them never changes the lengths already measured.
			Attribute aFirstRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity);
			aFirstRecord.addValue(0);
			al.put(aFirstRecord);
			
			Attribute aLastRecord = new UnsignedLongAttribute(TagFromName.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity);
			aLastRecord.addValue(0);
			al.put(aLastRecord);
			
			Attribute aConsistency = new UnsignedShortAttribute(TagFromName.FileSetConsistencyFlag);
			aConsistency.addValue(0);
			al.put(aConsistency);
			
			Attribute aSequence = new SequenceAttribute(TagFromName.DirectoryRecordSequence);
			al.put(aSequence);
			// createExportableAttributeList replaces this sequence after measuring the header.
			m_SequenceAt = aSequence;			
		}
		catch (DicomException de)
		{
			RxLogWriter.LOG.info("DicomDirDlg:createDicomDirHeader - " + de.getMessage(), Boolean.TRUE);
			return null;
		}
	
		return al;
	}
	
}
