package sytavio.radiology;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import sytavio.enums.NoteTypeType;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.ui.MenuViewItem;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/**
 * Various static radiology tools
 */
public class RadiologyTools
{
	/**
	 * Only static methods are used, so no instance is ever created.
	 */
	private RadiologyTools() {};

	/**
	 * Formats a note for wanted purpose
	 * @param note What to format
	 * @param clinicalContent For plaintext note. Otherwise may be null
	 * @param html True means HTML, false means plain text
	 * @return Formatted note
	 */
	public static String getNoteString(
			final ADentalNote note, final RootDesc clinicalContent, boolean html)
	{
		// With no menu path the result is the empty string in both HTML and plain text mode.
		String str = ""; //$NON-NLS-1$
		final MenuPath path = note.getMenuPath();
		if(path != null)
		{
			// Opening tags go in this order: bold for alerts and consultations, strike-through for
			// notes that no longer apply, then at most one colour chosen by the first menu id of
			// the path.
			if(html)
			{
				if(note.isAlert() || note.getNoteType() == NoteTypeType.CONSULTATION)
				{
					str += "<b>"; //$NON-NLS-1$
				}
				if(note.getNoLongerApplies())
				{
					str += "<font style=\"text-decoration:line-through\">"; //$NON-NLS-1$
				}
				if(path.getMenuIDat(0) == MenuRoot.MAIN_EXAMINATION)
				{
					str += "<font color=green>"; //$NON-NLS-1$
				}
				if(path.getMenuIDat(0) == MenuRoot.MAIN_RADIOGRAPHIC)
				{
					str += "<font color=#800080>"; //$NON-NLS-1$
				}
				if(path.getMenuIDat(0) == MenuRoot.MAIN_DIAGNOSIS)
				{
					str += "<font color=#FF8C00>"; //$NON-NLS-1$
				}
				if(path.getMenuIDat(0) == MenuRoot.MAIN_PROGRESS_NOTES)
				{
					str += "<font color=blue>"; //$NON-NLS-1$
				}
			}

			// The loop stops before the last path element, so that menu text is never written. The
			// note's own asString output ends the string instead. A path of 3 menus writes texts 0
			// and 1, each followed by a space, then the note text.
			for(int i = 0; i < path.size() - 1; i++)
			{
				String curstr = path.getMenuText(clinicalContent, i);
				curstr = StrTools.stripTags(curstr, html);
				str += StrTools.stripTags(curstr, html);
				str += " "; //$NON-NLS-1$
			}
			String fs = note.asString(clinicalContent, true);
			str += StrTools.stripTags(fs, html);
		}
		return str;
	}


	/**
	 * Extracts a descriptive string for wanted item
	 * @param note Item to create the string for
	 * @param clinicalContent Clinical content data
	 * @return HTML string, using link tags
	 */
	public static String getHeaderLinkString(
			final ADentalNote note, final RootDesc clinicalContent)
	{
		// Null clinical content returns null rather than an empty HTML string, so callers must
		// check for it.
		if(clinicalContent == null)
		{
			return null;
		}

		final MenuPath path = note.getMenuPath();
		boolean hasImgLinkTag = false;
		boolean hasNoteLinkTag = false;

		if(path != null)
		{
			// Unlike getNoteString, this scans every path element including the last. A "[i]" or
			// "[dn]" in any menu text turns on the matching link.
			for(int i = 0; i < path.size(); i++)
			{
				String curstr = path.getMenuText(clinicalContent, i);
				if(curstr.indexOf("[i]") >= 0) //$NON-NLS-1$
				{
					hasImgLinkTag = true;
				}
				if(curstr.indexOf("[dn]") >= 0) //$NON-NLS-1$
				{
					hasNoteLinkTag = true;
				}
			}
		}

		String withlink = "<html>"; //$NON-NLS-1$
		if(hasImgLinkTag)
		{
			// The study reference wins. The image reference is used only when the study reference
			// is null.
			if(note.getStudyRefString() != null)
			{
				withlink += " " + StrTools.getLinkString( //$NON-NLS-1$
						note.getStudyRefString());
			}
			else if(note.getImageRefString() != null)
			{
				withlink += " " + StrTools.getLinkString( //$NON-NLS-1$
						note.getImageRefString());
			}
		}

		if(hasNoteLinkTag && note.getNoLongerAppliesRefString() != null)
		{
			withlink += " " + StrTools.getLinkString( //$NON-NLS-1$
					note.getNoLongerAppliesRefString());
		}

		// Image links, consult text and free text are appended whether or not a tag was found.
		// With nothing present the result is "<html></html>".
		if(note.getImageLinksString() != null)
		{
			withlink += " " + note.getImageLinksString(); //$NON-NLS-1$
		}

		if(note.getConsultString() != null)
		{
			withlink += " <b>" + note.getConsultString() + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(note.getFreeTextString() != null)
		{
			withlink += " <b>" + note.getFreeTextString() + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		withlink += "</html>"; //$NON-NLS-1$
		return withlink;
	}

	/**
	 * Extracts a descriptive string for wanted item
	 * @param info Item to create the string for
	 * @param withLink True means HTML with links
	 * @param isSmartpan This is a smart panorama view
	 * @return Plain text string, or HTML
	 */
	public static String getHeaderString(
			final ImageInfo info, final boolean withLink, final boolean isSmartpan)
	{
		String text = MenuViewItem.formImageRefString(info);
		if(isSmartpan)
		{
			// The prefix is added before link wrapping, so it becomes part of the linked text.
			text = "smart" + text; //$NON-NLS-1$
		}
		if(withLink)
		{
			String linkstuff = StrTools.getLinkString(text); // Make this a link
			text = "<html>" + linkstuff + "</html>"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return text;
	}


	/**
	 * Checks whether a given image is a 3D volume
	 * (image type 5 with sub type 1)
	 * @param info Item to check
	 * @return True means a 3D volume
	 */
	public static boolean is3dVolume(final ImageInfo info)
	{
		// Both the type and the sub type must match. Type 5 with any other sub type gives false.
		if( info.getImageType() == 5 &&
				info.getImageSubType() == 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the given notes as a new list.
	 * @param allNotes Notes to copy
	 * @param imageId Image id of interest
	 * @return List of notes
	 */
	public static ArrayList<ADentalNote> keepOnlyNotesForImage(
			final AbstractList<ADentalNote> allNotes, final int imageId)
	{
		return keepOnlyImagingNotes(allNotes, 0, imageId);
	}


	/**
	 * Returns the given notes as a new list.
	 * @param allNotes Notes to copy
	 * @return List of notes
	 */
	public static ArrayList<ADentalNote> keepOnlyImagingNotes(
			final AbstractList<ADentalNote> allNotes)
	{
		return keepOnlyImagingNotes(allNotes, 0, 0);
	}


	/**
	 * Returns the given notes as a new list.
	 * No notes are currently filtered out.
	 * One of the ids can be given, or both can be zero.
	 * @param allNotes Notes to copy
	 * @param wantedStudyId Study id of interest
	 * @param wantedImageId Image id of interest
	 * @return List of notes
	 */
	private static ArrayList<ADentalNote> keepOnlyImagingNotes(
			final AbstractList<ADentalNote> allNotes,
			final int wantedStudyId, final int wantedImageId)
	{
		// Giving both ids is only logged, and processing goes on.
		if(wantedStudyId > 0 && wantedImageId > 0)
		{
			RxLogWriter.LOG.info("RadiologyTools: keepOnlyImagingNotes: Internal error, " +
					"wantedStudyId & wantedImageId > 0");
		}

		/*
		 * Create working list
		 */
		ArrayList<ADentalNote> notes = null;
		// A null input gives an empty list, never null. The result is a new list, so sorting it
		// leaves the caller's list order unchanged.
		if(allNotes != null)
		{
			notes = new ArrayList<ADentalNote>(allNotes);
		}
		else
		{
			notes = new ArrayList<ADentalNote>();
		}

		notes.listIterator();
		return notes;
	}


	/**
	 * Sorts the list according to image id.
	 * Works in place.
	 * @param notes List to sort
	 */
	public static void sortNotesByImageID(final AbstractList<ADentalNote> notes)
	{
		/*
		 * Create a comparator
		 */
		final Comparator comp = new Comparator()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				ADentalNote note1 = (ADentalNote) o1;
				ADentalNote note2 = (ADentalNote) o2;
				// Sorts by ascending image id. For example, image ids 3 and 5 compare to -2, so
				// image 3 comes first. Within one image, notes with note id 0 go after notes with
				// a nonzero id.
				int retVal = note1.getImageID() - note2.getImageID();
				if(retVal == 0)
				{
					if(note1.getNoteID() == 0)
					{
						return 1;
					}
					if(note2.getNoteID() == 0)
					{
						return -1;
					}
					retVal = note1.getNoteID() - note2.getNoteID();
				}
				return retVal;
			}
		};
		Collections.sort(notes, comp);
	}


	/**
	 * Sorts the list according to study id
	 * Works in place.
	 * @param notes List to sort
	 */
	public static void sortNotesByStudyID(final AbstractList<ADentalNote> notes)
	{
		/*
		 * Create a comparator
		 */
		final Comparator comp = new Comparator()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				ADentalNote note1 = (ADentalNote) o1;
				ADentalNote note2 = (ADentalNote) o2;
				// Same ordering as sortNotesByImageID, keyed on study id instead of image id.
				int retVal = note1.getStudyID() - note2.getStudyID();
				if(retVal == 0)
				{
					if(note1.getNoteID() == 0)
					{
						return 1;
					}
					if(note2.getNoteID() == 0)
					{
						return -1;
					}
					retVal = note1.getNoteID() - note2.getNoteID();
				}
				return retVal;
			}
		};
		Collections.sort(notes, comp);
	}


	/**
	 * Builds a statement of the radiology items (stack or element)
	 * @param notes All the notes.
	 * @param imgStack The image stack
	 * @param clinicalContent The clinical content
	 * @param notePrefix Prefix to write in front of each line. May be null
	 * @return A statement with all notes
	 */
	public static String createStatementForStack(
			final AbstractList<ADentalNote> notes,
			final LinkedList<CImage> imgStack,
			final RootDesc clinicalContent, String notePrefix)
	{
		StringBuffer buf = new StringBuffer();
		// A null stack gives the empty string. Statements are appended in stack order, one block
		// per image.
		if(imgStack != null)
		{
			for(final CImage cimage : imgStack)
			{
				String statement = RadiologyTools.createStatementForImage(
						notes, cimage.getImageID(), clinicalContent, notePrefix);
				buf.append(statement);
			}
		}
		return buf.toString();
	}



	/**
	 * Builds a statement of the radiology items
	 * @param notes All the notes.
	 * @param imageId ID of the wanted image
	 * @param clinicalContent The clinical content
	 * @param notePrefix Prefix to write in front of each line. May be null
	 * @return A statement with all the notes
	 */
	public static String createStatementForImage(
			final AbstractList<ADentalNote> notes,
			final int imageId,
			final RootDesc clinicalContent, String notePrefix)
	{
		final StringBuffer buf = new StringBuffer();
		ArrayList<ADentalNote> sortedNotes =
			RadiologyTools.keepOnlyNotesForImage(notes, imageId);
		// Sorting happens on the copy, so the caller's notes keep their order.
		RadiologyTools.sortNotesByImageID(sortedNotes);

		for(final ADentalNote note : sortedNotes)
		{
			final NoteTypeType type = note.getNoteType();
			// Export, retake and print events never appear in the statement.
			if(type == NoteTypeType.IMAGE_EXPORTED ||
					type == NoteTypeType.IMAGE_RETAKE ||
					type == NoteTypeType.IMAGE_PRINTED)
			{
				continue;
			}

			if(notePrefix != null)
			{
				buf.append(notePrefix);
			}
			// Plain text mode is used. Anchor tags left in the text are removed afterwards.
			String text = getNoteString(note, clinicalContent, false);
			text = text.replaceAll("<a>", ""); //$NON-NLS-1$ //$NON-NLS-2$
			text = text.replaceAll("</a>", ""); //$NON-NLS-1$ //$NON-NLS-2$
			buf.append(text);
			// The platform line separator follows every note, including the last.
			final String separator = System.getProperty("line.separator"); //$NON-NLS-1$
			buf.append(separator);
		}
		return buf.toString();
	}



	/**
	 * Creates a new list with newly created CImage-objects
	 * @param infoList Referenced items
	 * @return List. May be null if infoList was null.
	 */
	public static LinkedList<CImage> createCImageList(final List<ImageInfo> infoList)
	{
		// A null list returns null, not an empty list. Otherwise the result holds one CImage per
		// info, in the same order.
		if(infoList == null)
		{
			return null;
		}
		final LinkedList<CImage> cimages = new LinkedList<CImage>();
		for(ImageInfo info : infoList)
		{
			cimages.add(new CImage(info, null));
		}
		return cimages;
	}


	/**
	 * If the images only contain a single image or stack,
	 * the value of onlyOne becomes true.
	 * Note: Stack image id = -1 states that the object is not
	 * part of a stack, and is an individual item.
	 * @param images Images to check
	 * @return True means only one image of the same stack
	 */
	public static boolean containSingleImageOrStack(final LinkedList<CImage> images)
	{
		// A null or empty list gives false. A single image gives true whatever its stack id.
		boolean onlyOne = false;
		if(images != null)
		{
			if(images.size() == 0)
			{
				onlyOne = false;
			}
			else if(images.size() == 1)
			{
				onlyOne = true;
			}
			else if(images.size() > 1)
			{
				boolean sameStack = false;
				int prevStackId = -1;
				for(CImage cimage : images)
				{
					// Attribute 171 holds the stack id
					final int stackId = cimage.getIntAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
					// A negative stack id marks an image that is not in a stack, so one such image
					// in a list of two or more makes the result false at once.
					if(stackId < 0)
					{
						sameStack = false;
						break;
					}
					else if(prevStackId < 0)
					{
						// The first image sets the reference stack id and every later image must
						// match it. For example, stack ids 7, 7, 7 give true, while 7, 7, 9 stop
						// at the third image with false.
						prevStackId = stackId;
						sameStack = true;
						continue;
					}
					else if(prevStackId != stackId)
					{
						sameStack = false;
						break;
					}
					sameStack = true;
				}
				onlyOne = sameStack;
			}
		}
		return onlyOne;
	}

}
