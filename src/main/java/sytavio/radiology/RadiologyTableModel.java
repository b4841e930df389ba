/*
 * Builds the rows of a radiology notes table from imaging notes, images and studies, grouped under
 * collapsible headers. setData and setImagesAndStudies rebuild the header rows and the per-study
 * and per-image note rows through regenerateRowData. Every entry point then flattens them into
 * m_listData with updateListData. Headers stay in m_headers and are found by type and ID.
 * m_stackIdPerImageId links images of one stack so they share a header and a selection. The
 * display flags and the selection decide which studies, images and rows reach the flat list.
 */
package sytavio.radiology;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.SwingConstants;

import belsatec.res.ResBase;
import belsatec.uikit.RxTableModel;

import sytavio.enums.NoteTypeType;
import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;

import ralradex.tools.RxDebug;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;

public class RadiologyTableModel extends RxTableModel
{
	private static final long	serialVersionUID		= 8628830476908316456L;

	/**
	 * Display options that setModelProperties copies into the model before it rebuilds the rows
	 * once.
	 */
	public static class ModelProperties
	{
		public boolean showViews = false;
		public boolean showAllImages = false;
		public boolean show3dImages = false;
		public boolean showStudies = false;
	}

	public static final String	COL_TITLE_DATE				= "Date";

	public static final String	COL_TITLE_APPROVED_ICON		= "A";

	public static final String	COL_TITLE_SITE				= "Site";

	public static final String	COL_TITLE_NOTES				= "Notes";							// notes
	
	public static final String COL_TITLE_IMAGE_LINK = "Image";
	
	public static final String COL_TITLE_COLLAPSE_BTN = "Collapse";

	public static final int		COL_INDEX_NOTE				= 0;

	public static final int		COL_INDEX_ICON				= 1;

	protected static Icon m_ApprovedIcon = ResDR.loadIcon("i_ch_approved.png");
	protected static Icon m_RequiresApprovalIcon = ResDR.loadIcon("i_ch_requires_approval.png");

	// column width mappings, keyed by column title
	private Hashtable<String, Integer> m_widthMap			= new Hashtable<String, Integer>();

	private boolean m_showAllImages = false;
	
	private boolean m_showStudies = false;
	
	private boolean m_show3dImages = false;
	
	/**
	 * Read only while headers are regenerated: each new Requests header starts collapsed unless
	 * this is true, so a change shows after the next setData or setImagesAndStudies.
	 */
	public boolean m_requestsOpen = false;
	
	private LinkedList<ImageInfo> m_selectedImages = new LinkedList<ImageInfo>();
	
	private CStudy m_selectedStudy = null;
	
	private LinkedList<CImage> m_allImages = new LinkedList<CImage>();
	
	private ArrayList<CStudy> m_allStudies = new ArrayList<CStudy>();
	
	private ArrayList<ADentalNote> m_notes = new ArrayList<ADentalNote>();
	
	/**
	 * Note rows for notes without a study, keyed by image ID; its keys decide which images
	 * updateListData walks.
	 */
	private Hashtable<Integer, ArrayList<NoteRow>> m_rowsPerImageId = new Hashtable<Integer, ArrayList<NoteRow>>();
	
	/**
	 * Keyed by nonzero study ID; a study with no notes still maps to an empty list, so its header
	 * can be listed.
	 */
	private Hashtable<Integer, ArrayList<NoteRow>> m_rowsPerStudyId = new Hashtable<Integer, ArrayList<NoteRow>>();
	
	/**
	 * Image ID to stack UID, only for images that carry the stack attribute.
	 */
	private Hashtable<Integer, String> m_stackIdPerImageId = new Hashtable<Integer, String>();
	
	/**
	 * Header rows persist across updateListData calls, so their collapsed state survives until
	 * regenerateRowData replaces them.
	 */
	private LinkedList<NoteRow> m_headers = new LinkedList<NoteRow>();
	
	RootDesc m_rootDesc;
	

	public RadiologyTableModel(DentalRecord dr)
	{
		m_rootDesc = dr.getClinicalContent();
		// Widths must be in m_widthMap before createColumns, which reads them by column title.
		m_widthMap.put("DEFAULT", 100);
		m_widthMap.put(COL_TITLE_NOTES, 400);
		m_widthMap.put(COL_TITLE_COLLAPSE_BTN, 20);
		
		String[] asColHeaders = { COL_TITLE_NOTES, COL_TITLE_COLLAPSE_BTN };
		createColumns(asColHeaders);
	}
	
	public void setModelProperties(ModelProperties props)
	{
		m_showAllImages = props.showAllImages;
		m_showStudies = props.showStudies;
		m_show3dImages = props.show3dImages;
		
		// Collapsing runs before the rebuild so the flat list already omits rows under unselected
		// headers.
		if(m_showAllImages)
			collapseAllButSelected();
		
		updateListData();
	}

	public void showAllImages(boolean showAll)
	{
		// Collapse runs whenever showAll is true, even if all images were already shown; the list
		// is rebuilt only when the flag changes.
		if(showAll)
			collapseAllButSelected();
		
		if(showAll != m_showAllImages)
		{
			m_showAllImages = showAll;
			updateListData();
		}
	}
	
	public boolean isShowingAllImages()
	{
		return m_showAllImages;
	}
	
	public void setSelectedImages(LinkedList<ImageInfo> images, CStudy selectedStudy)
	{
		m_selectedImages = images;
		// A null selection is treated as an empty one so isSelected can always iterate it.
		if(m_selectedImages == null)
			m_selectedImages = new LinkedList<ImageInfo>();
		m_selectedStudy = selectedStudy;
		updateListData();
	}
	
	public void refresh()
	{
		updateListData();
	}
	
	public void setImagesAndStudies(LinkedList<CImage> images, ArrayList<CStudy> studies)
	{
		m_allStudies = studies;
		if(m_allStudies == null)
			m_allStudies = new ArrayList<CStudy>();
		m_allImages = images;
		if(m_allImages == null)
			m_allImages = new LinkedList<CImage>();
		// Headers are rebuilt from the notes already held, so images, studies and notes can arrive
		// in either order.
		regenerateRowData(m_notes, m_allImages, m_allStudies);
		updateListData();
	}

	@Override
	public void setData(AbstractList ablData)
	{
		// Only imaging notes are kept, and m_notes is replaced, not merged.
		ArrayList<ADentalNote> imagingNotes = RadiologyTools.keepOnlyImagingNotes(ablData);
		RadiologyTools.sortNotesByImageID(imagingNotes);
		m_notes = imagingNotes;
		regenerateRowData(m_notes, m_allImages, m_allStudies);
		updateListData();
	}

	@Override
	public boolean removeRow(Object o)
	{
		// Rows cannot be removed through this model; it always reports false.
		return false;
	}

	@Override
	public Class<?> getColumnClass(int iColumn)
	{
		// getValueAt returns the row's NoteRow for any column, so each column reports the class of
		// row 0's object.
		return getValueAt(0, iColumn).getClass();
	}

	@Override
	protected void createColumns(String[] asColHeaders)
	{
		ColumnData acolColumns[] = new ColumnData[asColHeaders.length];
		int nWidth = 0;
		int nAlign = 0;
		String strTitle = null;
		for (int n = 0; n < asColHeaders.length; n++)
		{
			nAlign = SwingConstants.LEFT;
			strTitle = asColHeaders[n];
			nWidth = m_widthMap.get(strTitle);
			// The default width is used only when the stored width is zero.
			if (nWidth == 0)
				nWidth = m_widthMap.get("DEFAULT");

			acolColumns[n] = new ColumnData(strTitle, nWidth, nAlign);
		}
		m_columns = acolColumns;
	}
	
	private void regenerateRowData(ArrayList<ADentalNote> notes, LinkedList<CImage> allImages, ArrayList<CStudy> allStudies)
	{
		try
		{
			int imgCount = allImages != null ? allImages.size() : 0;
			int noteCount = notes != null ? notes.size() : 0;
			int studyCount = allStudies != null ? allStudies.size() : 0;
			// The counts only feed this debug line.
			RxDebug.print("--> regenerating notes, notecount = " + noteCount + " ; imgCount = " + imgCount + " ; studyCount = " + studyCount);
			
			m_rowsPerImageId.clear();
			m_rowsPerStudyId.clear();
			
			m_headers.clear();
			
			// The stack map must be filled before the image loop, which reads it.
			fillStackIdMap(allImages);
			
			Hashtable<Integer, ArrayList<ADentalNote>> notesPerStudyId = divideNotesPerStudyID(notes);
			for(CStudy study : allStudies)
			{
				Study realStudy = study.getStudy();
				int studyID = realStudy != null ? realStudy.getStudyID() : 0;
				// Study ID 0 is the key for notes without a study, so such studies get no header.
				if(studyID == 0)
					continue;
				String date = RxTimeTools.formatDate(realStudy.getStudyDate());
				String title = ResBase.T_STUDY + ": " + study.getCTemplate().getDescription() + "  " + date;
				if(study.getStudy().getStudyComment() != null)
					title += (" " + study.getStudy().getStudyComment());
				
				NoteRow studyHeader = NoteRow.createStudyHeader(title, studyID);
				m_headers.add(studyHeader);
				
				// Each study adds its own Requests header, but getRequestHeader only ever returns
				// the first one in m_headers.
				NoteRow indicationHeader = NoteRow.createIndicationHeader("Requests");
				indicationHeader.setCollapsed(!m_requestsOpen);
				m_headers.add(indicationHeader);
				
				
				ArrayList<ADentalNote> studyNotes = notesPerStudyId.get(studyID);
				
				ArrayList<NoteRow> studyRows = new ArrayList<NoteRow>();
				if(studyNotes != null && studyNotes.size() > 0)
				{
					for(ADentalNote note : studyNotes)
					{
						NoteRow row = NoteRow.createRow(note);
						studyRows.add(row);
					}
				}
				m_rowsPerStudyId.put(studyID, studyRows);
			}
			
			// Only notes without a study are grouped under images; a note with a study never
			// appears under an image header.
			ArrayList<ADentalNote> notesWithoutStudy = notesPerStudyId.get(0);
			
			Hashtable<Integer, ArrayList<ADentalNote>> notesPerImageId = divideNotesPerImageID(notesWithoutStudy);
			
			LinkedList<String> alreadyAddedStackVolumeUIDs = new LinkedList<String>();
			for(CImage cimage : allImages)
			{
				int imageID = cimage.getImageID();
				ArrayList<ADentalNote> nts = notesPerImageId.get(imageID);
				NoteRow imgHeaderRow = createImgHeaderRow(cimage.getImageInfo(), nts);
				m_headers.add(imgHeaderRow);
				 
				String stackID = m_stackIdPerImageId.get(imageID);
				// One stack header per UID, built from the first image of that stack in allImages
				// order; later images of the stack add only their note rows.
				if(stackID != null && !alreadyAddedStackVolumeUIDs.contains(stackID))
				{
					String title = RadiologyTools.getHeaderString(cimage.getImageInfo(), true, true);
					NoteRow stackRow = NoteRow.createStackHeader(title, imageID, stackID);
					
					m_headers.add(stackRow);
					alreadyAddedStackVolumeUIDs.add(stackID);
				}
				
				ArrayList<NoteRow> imgNotes = new ArrayList<NoteRow>();
				if(nts != null && nts.size() > 0)
				{
					for(ADentalNote note : nts)
					{
						NoteRow row = NoteRow.createRow(note);
						imgNotes.add(row);
					}
				}
				
				m_rowsPerImageId.put(imageID, imgNotes);
			}

			// The headers are new objects, so the collapse state for show-all mode is applied
			// again.
			if(m_showAllImages)
				collapseAllButSelected();
		}
		catch(Exception ex)
		{
			// Failures are logged and swallowed; the maps may be left partly filled and callers
			// still run updateListData.
			RxLogWriter.LOG.error("RadiologyTableModel: regenerateRowData: exception: ", ex);
			RxLogWriter.writeAllStackTraces();
		}
	}
	
	private void collapseAllButSelected()
	{
		if(m_headers == null)
			return;
		
		for(NoteRow header : m_headers)
		{
			// Headers of types not checked below end up collapsed.
			boolean collapse = true;
			int type = header.getType();
			if(type == NoteRow.TYPE_HEADER_IMAGE)
			{
				collapse = !isSelected(header.getImageId(), null);
			}
			else if(type == NoteRow.TYPE_HEADER_STACK)
			{
				collapse = !isSelected(header.getImageId(), header.getStackUID());
			}
			else if(type == NoteRow.TYPE_HEADER_REQUEST)
			{
				// Requests headers keep whatever collapsed state they have.
				continue;
			}
			else if(type == NoteRow.TYPE_HEADER_STUDY)
			{
				// A study header stays open only for the selected study.
				if(m_selectedStudy != null && m_selectedStudy.getStudyID() == header.getStudyId())
					collapse = false;
				else
					collapse = true;
			}
			header.setCollapsed(collapse);
		}
	}
	
	private void fillStackIdMap(AbstractList<CImage> allImages)
	{
		// Cleared first so images dropped from the list lose their stack entry.
		m_stackIdPerImageId.clear();
		
		if(allImages == null)
			return;
		
		for(CImage image : allImages)
		{
			// attribute 171 holds the stack UID of the image
			String stackID = image.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
			if(stackID != null)
				m_stackIdPerImageId.put(Integer.valueOf(image.getImageID()), stackID);
		}
	}
	
	private Hashtable<Integer, ArrayList<ADentalNote>> divideNotesPerImageID(ArrayList<ADentalNote> allNotes)
	{
		if(allNotes == null)
			return new Hashtable<Integer, ArrayList<ADentalNote>>();
		
		// divideNotesPerID reads this same list and needs it ordered by image ID.
		RadiologyTools.sortNotesByImageID(allNotes);
		
		return divideNotesPerID(allNotes, false);
	}
	
	private Hashtable<Integer, ArrayList<ADentalNote>> divideNotesPerStudyID(ArrayList<ADentalNote> allNotes)
	{
		if(allNotes == null)
			return new Hashtable<Integer, ArrayList<ADentalNote>>();
		
		// Reads the same list afterwards, so it must be ordered by study ID here.
		RadiologyTools.sortNotesByStudyID(allNotes);
		
		return divideNotesPerID(allNotes, true);
	}
	
	/**
	 * Splits a sorted list into runs with the same study or image ID. For IDs 3,3,5 it gives
	 * {3:[a,b], 5:[c]}. On unsorted input a later run of an ID replaces an earlier one, because
	 * put overwrites. Exceptions are logged and the groups built so far are returned.
	 */
	private Hashtable<Integer, ArrayList<ADentalNote>> divideNotesPerID(ArrayList<ADentalNote> sorted, boolean compareStudies)
	{
		Hashtable<Integer, ArrayList<ADentalNote>> dividedNotes = new Hashtable<Integer, ArrayList<ADentalNote>>();
		
		try
		{
			ArrayList<ADentalNote> curIDNotes = null;
			// Starts at -1, so a first note whose ID is -1 finds no list yet and is not collected.
			int prevID = -1;
			for(ADentalNote note : sorted)
			{
				int curNoteID = -1;
				if(compareStudies)
					curNoteID = note.getStudyID();
				else
				{
					curNoteID = note.getImageID();
				}
				if(prevID != curNoteID)
				{
					// A change of ID closes the previous run.
					if(curIDNotes != null)
						dividedNotes.put(prevID, curIDNotes);
					curIDNotes = new ArrayList<ADentalNote>();
					prevID = curNoteID;
				}
				
				if(curIDNotes != null)
					curIDNotes.add(note);
			}
			// The last run is stored here because no change of ID follows it.
			if(curIDNotes != null)
				dividedNotes.put(prevID, curIDNotes);
		}
		catch(Exception ex)
		{
			RxLogWriter.LOG.catching(ex);
			RxLogWriter.LOG.error("RadiologyTableModel: divideNotesPerID: ", ex);
		}
		
		return dividedNotes;		
	}
	
	private NoteRow createImgHeaderRow(ImageInfo imgInfo, ArrayList<ADentalNote> nts)
	{
		// 3D volumes get no image link in their header text.
		boolean addLink = !RadiologyTools.is3dVolume(imgInfo);
		String txt = null;
		int nNotes = 0;
		if(nts != null)
			nNotes = nts.size();
		// txt is always null here, so the header string is always built from the image info.
		if(txt == null)
			txt = RadiologyTools.getHeaderString(imgInfo, addLink, false);
		NoteRow header = NoteRow.createImgHeader(txt, addLink, imgInfo.getImageID());
		return header;
	}
	
	private void updateListData()
	{
		try
		{
			// The flat list is rebuilt from scratch on each call, and only then swapped into
			// m_listData.
			ArrayList<NoteRow> notes = new ArrayList<NoteRow>();
			
			ArrayList<ADentalNote> requestList = new ArrayList<ADentalNote>();
			boolean hasRequests = false;
			// Requests are collected from all notes, whatever their study or image.
			for(ADentalNote note : m_notes)
			{
				NoteTypeType type = note.getNoteType();
				if(type == NoteTypeType.INDICATION_AND_REQUEST)
				{
					requestList.add(note);
					hasRequests = true;
				}
			}

			if(hasRequests && getRequestHeader() != null)
			{
				NoteRow indicationHeader = getRequestHeader();
				
				notes.add(indicationHeader);
				
				for(ADentalNote note : requestList)
				{
					// Request rows are new objects on each call and are parented to the first
					// Requests header.
					NoteRow noteRow = NoteRow.createRow(note);
					noteRow.setParent(indicationHeader);
					// setParent runs before isCollapsed(true), so the row is tied to this header
					// when its collapsed state is checked.
					if(noteRow.isCollapsed(true))
						continue;
					notes.add(noteRow);
				}				
			}
			
			if(m_showStudies)
			{
				LinkedList<Integer> allStudyIds = new LinkedList<Integer>(m_rowsPerStudyId.keySet());
				// Studies are listed in ascending ID order.
				Collections.sort(allStudyIds);
				for(Integer id : allStudyIds)
				{
					// Without show-all, only the selected study is listed.
					if(!m_showAllImages && !(m_selectedStudy != null && m_selectedStudy.getStudyID() == id.intValue()))
						continue;
					
					NoteRow header = getStudyHeader(id);
					if(header == null)
					{
						RxLogWriter.LOG.info("RadiologyTableModel: updateListData: INTERNAL ERROR: cannot find header for study: " + id);
						continue;
					}
					
					notes.add(header);

					ArrayList<NoteRow> studyNotes = m_rowsPerStudyId.get(id);
					if(studyNotes == null)
						continue;
					for(NoteRow n : studyNotes)
					{
						n.setParent(header);
						if(n.isCollapsed(true))
							continue;
						notes.add(n);
					}					
				}
			}
			
			
			
			boolean onlyCurrentStudy = false;
			// With studies shown, no show-all and a selected study, the image section is left out
			// entirely.
			if(m_showStudies && !m_showAllImages && m_selectedStudy != null)
				onlyCurrentStudy = true;
			
			if(!onlyCurrentStudy)
			{
				LinkedList<Integer> allImgIds = new LinkedList<Integer>(m_rowsPerImageId.keySet());
				// Images are listed in ascending ID order, so a stack header appears at its
				// lowest-ID image.
				Collections.sort(allImgIds);
				LinkedList<String> alreadyAddedVolumesIDs = new LinkedList<String>();
				for(Integer id : allImgIds)
				{
					ImageInfo info = getImageInfo(id);
					if(info == null)
					{
						RxLogWriter.LOG.info("RadiologyTableModel: updateListData: IMAGEINFO IS NULL!");
						continue;
					}
					// 3D volumes are hidden unless show3dImages is set.
					if(!m_show3dImages && RadiologyTools.is3dVolume(info))
						continue;
					
					String stackUID = m_stackIdPerImageId.get(id);
					
					// Without show-all, an image passes if it or any image of its stack is
					// selected.
					if(!m_showAllImages && !isSelected(id, stackUID))
						continue;
										
					NoteRow header = null;
					boolean addHeader = true;
					if(stackUID == null)
					{
						header = getImageHeader(id);
						addHeader = true;
					}
					else
					{
						// Only the first image of a stack adds the shared header; the others just
						// add their notes.
						if(!alreadyAddedVolumesIDs.contains(stackUID))
						{
							alreadyAddedVolumesIDs.add(stackUID);
							addHeader = true;
						}
						else
						{
							addHeader = false;
						}
						
						header = getStackHeader(stackUID);
					}

					if(header == null)
					{
						RxLogWriter.LOG.info("RadiologyTableModel: updateListData: INTERNAL ERROR: cannot find header for image: " + id);
						continue;
					}
					
					if(addHeader)
						notes.add(header);
					
					ArrayList<NoteRow> imgNotes = m_rowsPerImageId.get(id);
					if(imgNotes == null)
						continue;
					for(NoteRow n : imgNotes)
					{
						// Notes of every image in a stack are parented to the one stack header.
						n.setParent(header);
						if(n.isCollapsed(true))
							continue;
						notes.add(n);
					}
				}
			}
			
			m_listData = notes;
			
			// Listeners are notified only after m_listData holds the whole new list.
			fireTableDataChanged();
		}
		catch(Exception ex)
		{
			RxLogWriter.LOG.error("RadiologyTableModel: updateListData: ", ex);
			RxLogWriter.writeAllStackTraces();
			RxLogWriter.LOG.catching(ex);
		}
	}
	
	private ImageInfo getImageInfo(int id)
	{
		for(CImage cimage : m_allImages)
		{
			if(cimage.getImageID() == id)
				return cimage.getImageInfo();
		}
		return null;
	}
	
	/**
	 * True when a selected image has this ID or shares the given stack UID: with image 7 in stack
	 * S selected, image 9 in stack S matches.
	 */
	private boolean isSelected(int imageId, String stackID)
	{
		for(ImageInfo info : m_selectedImages)
		{
			if(info.getImageID() == imageId)
				return true;
			
			String stackID2 = m_stackIdPerImageId.get(info.getImageID());
			if(stackID2 != null && stackID != null && stackID2.equals(stackID))
				return true;
		}
		return false;
	}
	
	public NoteRow getNoteRowAt(int iRow)
	{
		NoteRow record = null;
		Object o = null;
		// Out-of-range indexes give null instead of throwing.
		if (m_listData != null && iRow < m_listData.size() && iRow >= 0)
		{
			o = m_listData.get(iRow);
			if (o instanceof NoteRow)
				record = (NoteRow) o;
		}
		return record;
	}
	
	private NoteRow getStudyHeader(int studyID)
	{
		return getHeader(studyID, null, 0, false);
	}
	
	private NoteRow getImageHeader(int imageID)
	{
		return getHeader(0, null, imageID, false);
	}
	
	private NoteRow getStackHeader(String stackID)
	{
		return getHeader(0, stackID, 0, false);
	}
	
	private NoteRow getRequestHeader()
	{
		return getHeader(0, null, 0, true);
	}

	/**
	 * Checked per header in this order: Requests, study, stack, then image. Zero IDs and a null
	 * stack UID skip a test; a missing header gives null.
	 */
	private NoteRow getHeader(int studyID, String stackID, int imageID, boolean isRequest)
	{
		NoteRow header = null;
		for(NoteRow h : m_headers)
		{
			if(isRequest && h.getType() == NoteRow.TYPE_HEADER_REQUEST)
				return h;
			
			if(studyID > 0)
			{
				if(h.getType() == NoteRow.TYPE_HEADER_STUDY && h.getStudyId() == studyID)
				{
					header = h;
					break;
				}
			}
			else if(stackID != null && h.getStackUID() != null)
			{
				if(h.getType() == NoteRow.TYPE_HEADER_STACK && stackID.equals(h.getStackUID()))
				{
					header = h;
					break;
				}
			}
			else if(imageID > 0)
			{
				if(h.getType() == NoteRow.TYPE_HEADER_IMAGE)
				{
					if(h.getImageId() == imageID)
					{
						header = h;
						break;
					}
				}
			}
		}
		return header;
	}
	
	@Override
	public Object getValueAt(int iRow, int iCol)
	{
		// The column is ignored; each cell of a row holds the same NoteRow.
		if (iRow < 0 || iRow >= m_listData.size())
			return null;
		NoteRow record = getNoteRowAt(iRow);

		return record;
	}

	/**
	 * Row order comes entirely from updateListData, so this does nothing.
	 */
	@Override
	public void sortData()
	{
	}

}
