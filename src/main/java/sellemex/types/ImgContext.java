/*
 * Keeps one patient's decoded images in per-type lists, plus the patient's studies, and keeps them
 * in step with the CPatient's decoded-image table and image info list. addImage routes each image
 * to a list by its image type and subtype, then generates a missing thumbnail and registers the
 * image with the patient; removeImage and removeStudy undo both sides. Each study also appears as
 * a thumbnail image whose ID is the negated study ID, which is how removeStudy finds it again. Two
 * arrays group the lists: the narrower one drives selection, deselection and sorting, the wider
 * one drives counting and removal. Adding to a list, adding a study or replacing the studies sets
 * a dirty flag that callers clear with setClean.
 */
package sellemex.types;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;

import solmetra.types.CPatient;

/**
 * Subclasses build it through the protected constructor, which only stores the patient; the lists
 * start empty and m_CStudies stays null until studies are set or added.
 */
public abstract class ImgContext
{
	protected CPatient									m_CPatient;
	private final int									m_InitialCapacity		= 20;
	private final int									m_InitialCapacityIntra	= 100;
	private final ArrayList<CDecodedImage>				m_ListPanImages			= new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage>				m_ListCephImages		= new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage>				m_ListIntraImages		= new ArrayList<>(m_InitialCapacityIntra);
	private final ArrayList<CDecodedImage>				m_ListPhotoImages		= new ArrayList<>(m_InitialCapacityIntra);
	private final ArrayList<CDecodedImage>				m_ListOtherImages		= new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage>				m_ListCBCTImages		= new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage>				m_ListBinaryImages		= new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage>				m_ListOrthoImages		= new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage>				m_ListVolumeImages		= new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage>				m_ListStudyImages		= new ArrayList<>(m_InitialCapacity);
	/**
	 * Seven lists that selection, deselection, thumbnail reset, setImageSelected,
	 * getSelectedImages and sortData walk; the binary, ortho and study lists are not part of it.
	 */
	private final ArrayList[]							m_ImageLists			= new ArrayList[]	{ m_ListPanImages,
			m_ListCephImages,
			m_ListIntraImages,
			m_ListPhotoImages,
			m_ListOtherImages,
			m_ListCBCTImages,
			m_ListVolumeImages };
	/**
	 * Nine lists used by getImageCount and removeImage: the lists above plus binary and ortho, but
	 * not the study thumbnail list.
	 */
	private final ArrayList[]							m_ImageListsAll			= new ArrayList[]	{ m_ListPanImages,
			m_ListCephImages,
			m_ListIntraImages,
			m_ListPhotoImages,
			m_ListOtherImages,
			m_ListCBCTImages,
			m_ListBinaryImages,
			m_ListOrthoImages,
			m_ListVolumeImages };
	/**
	 * Null until setCStudies, addCStudy or getCStudies runs, so readers other than getCStudies
	 * check for null first.
	 */
	protected ArrayList<CStudy>							m_CStudies;
	protected boolean									m_bIsDirty				= false;
	protected boolean									m_bImagesLoaded			= false;
	/**
	 * Passed to CDecodedImageComparator by sortData: 0 and 2 sort ascending, other values
	 * descending, and 0 and 1 compare image date and time while other values compare update date
	 * and time.
	 */
	protected int										m_SortMode				= 0;

	protected ImgContext( CPatient patient )
	{
		m_CPatient = patient;
	}

	public CPatient getPatient()
	{
		return m_CPatient;
	}

	public int getPatientID()
	{
		return m_CPatient.getPersonID();
	}

	protected String getName()
	{
		return m_CPatient.getName( 0 );
	}

	public void setSortMode( int mode )
	{
		m_SortMode = mode;
	}

	public boolean isDirty()
	{
		return m_bIsDirty;
	}

	public void setClean()
	{
		m_bIsDirty = false;
	}

	public boolean imagesLoaded()
	{
		return m_bImagesLoaded;
	}

	/**
	 * @return - current (possible stale) selection status
	 */
	public LinkedList<CImage> getImageSelection()
	{
		// Unlike the other selection methods this one also checks the study thumbnail list, so a
		// selected study thumbnail appears here; selection flags are read as they are now, not
		// refreshed.
		LinkedList<CImage> selection = new LinkedList<>();

		updateSelection( m_ListPanImages, selection );
		updateSelection( m_ListCephImages, selection );
		updateSelection( m_ListIntraImages, selection );
		updateSelection( m_ListPhotoImages, selection );
		updateSelection( m_ListOtherImages, selection );
		updateSelection( m_ListCBCTImages, selection );
		updateSelection( m_ListVolumeImages, selection );
		updateSelection( m_ListStudyImages, selection );

		return selection;
	}

	/**
	 * Appends the CImage of every selected entry in list order; a null list adds nothing.
	 */
	private void updateSelection( ArrayList<CDecodedImage> images, LinkedList<CImage> selection )
	{
		if ( images != null )
		{
			int size = images.size();
			for ( int n = 0; n < size; n++ )
			{
				CDecodedImage cdimage = images.get( n );
				if ( cdimage.isSelected() )
					selection.add( cdimage.getCImage() );
			}
		}
	}

	/**
	 * Clears every selection first, so at most one image ends up selected; the search stops at the
	 * first match and returns false when no list in m_ImageLists holds the ID, leaving nothing
	 * selected.
	 */
	public boolean setImageSelected( int imageID )
	{
		boolean selected = false;
		deselectAll(); // deselect all images
		for ( int n = 0; n < m_ImageLists.length && !selected; n++ )
		{
			ArrayList<CDecodedImage> images = m_ImageLists[ n ];
			int size = images.size();
			for ( int i = 0; i < size && !selected; i++ )
			{
				CDecodedImage cdimage = images.get( i );
				if ( cdimage.getImageID() == imageID )
				{
					cdimage.setSelected( true );
					selected = true;
				}
			}
		}
		return selected;
	}

	/**
	 * Study thumbnails are not counted because m_ImageListsAll does not include their list.
	 */
	public int getImageCount()
	{
		int count = 0;

		for ( int n = 0; n < m_ImageListsAll.length; n++ )
		{
			ArrayList<CDecodedImage> images = m_ImageListsAll[ n ];
			int size = images.size();
			count += size;
		}

		return count;
	}

	/**
	 * Each list is scanned to its end, so the last entry with the ID in a list is the one removed;
	 * a match is also taken out of the patient's decoded-image table and its ImageInfo out of the
	 * patient's image list, keeping all three in step.
	 */
	public boolean removeImage( int imageID )
	{
		boolean removed = false;

		for ( int n = 0; n < m_ImageListsAll.length; n++ )
		{
			ArrayList<CDecodedImage> images = m_ImageListsAll[ n ];
			int size = images.size();
			CDecodedImage cdimageToBeRemoved = null;
			for ( int i = 0; i < size; i++ )
			{
				CDecodedImage cdimage = images.get( i );
				if ( cdimage.getImageID() == imageID )
					cdimageToBeRemoved = cdimage;
			}

			if ( cdimageToBeRemoved != null )
			{
				images.remove( cdimageToBeRemoved ); // remove decoded image
														// from image list also
														// used by image panels
				removed = true;
				// also remove image from patient
				m_CPatient.removeCDecodedImage( imageID );

				LinkedList<?> rimages = m_CPatient.getImageList();
				rimages.remove( cdimageToBeRemoved.getImageInfo() );
			}
		}

		return removed;
	}

	/**
	 * Returns true only when a study with this ID was in m_CStudies and got removed; clearing
	 * image references and the thumbnail happen as separate steps and do not change the result.
	 */
	public boolean removeStudy( int studyID )
	{
		// remove study reference from images
		int index = -1;
		CStudy studyToBeRemoved = null;
		if ( m_CStudies != null )
		{
			int size = m_CStudies.size();
			// No break, so if two entries share the ID the later one is chosen.
			for ( int n = 0; n < size; n++ )
			{
				CStudy cstudy = m_CStudies.get( n );
				if ( cstudy.getStudy().getStudyID() == studyID )
				{
					studyToBeRemoved = cstudy;
					index = n;
				}
			}
		}

		if ( studyToBeRemoved != null )
		{
			RxLogWriter.LOG.debug( "ImgContext:removeStudy:remove reference to study:" + studyToBeRemoved.getStudyID() );

			// Every decoded image of the patient that belongs to the study through one of its
			// CStudyImage entries is told to drop that study.
			Hashtable<Integer, CDecodedImage> images = (Hashtable<Integer, CDecodedImage>) m_CPatient.getCDImageHashtableCopy();
			for ( CDecodedImage cdimage : images.values() )
			{
				if ( cdimage.getCStudyImages() != null )
				{
					for ( CStudyImage csi : cdimage.getCStudyImages() )
					{
						if ( csi.getStudyImage().getStudyID() == studyID )
						{
							RxLogWriter.LOG.debug( "ImgContext:removeStudy:removed reference to study:" + cdimage.getImageID() );
							cdimage.removeFromStudy( studyID );
						}
					}
				}
			}
		}

		// also check for study thumbnail to be removed
		CDecodedImage imageToBeRemoved = null;
		for ( CDecodedImage cdi : m_ListStudyImages )
		{
			// Study thumbnails carry the negated study ID, so study 42 is matched by image ID -42.
			if ( cdi.getImageID() != -studyID )
				continue;

			// also remove image from patient
			m_CPatient.removeCDecodedImage( cdi.getImageID() );
			LinkedList<?> images = m_CPatient.getImageList();
			images.remove( cdi.getImageInfo() );

			imageToBeRemoved = cdi;
			break;
		}

		// remove also study thumbnail in ui etc
		if ( imageToBeRemoved != null )
		{
			RxLogWriter.LOG.debug( "ImgContext:removeStudy:remove study thumbnail:" + imageToBeRemoved.getImageID() );
			m_ListStudyImages.remove( imageToBeRemoved );
		}

		// remove study
		if ( index >= 0 )
			return m_CStudies.remove( index ) != null;

		return false;
	}

	/**
	 * Null entries are skipped here; only the seven lists in m_ImageLists are read, so binary,
	 * ortho and study thumbnails never appear.
	 */
	public LinkedList<CDecodedImage> getSelectedImages()
	{
		LinkedList<CDecodedImage> selectedImages = new LinkedList<>();

		for ( int n = 0; n < m_ImageLists.length; n++ )
		{
			ArrayList<CDecodedImage> images = m_ImageLists[ n ];
			int size = images.size();
			for ( int i = 0; i < size; i++ )
			{
				CDecodedImage cdimage = images.get( i );
				if ( cdimage != null && cdimage.isSelected() )
					selectedImages.add( cdimage );
			}
		}

		return selectedImages;
	}

	/**
	 * Passing false walks the lists without changing anything; only true clears the selection
	 * flags.
	 */
	public void resetThumbnails( boolean deselect )
	{
		for ( int n = 0; n < m_ImageLists.length; n++ )
		{
			ArrayList<CDecodedImage> images = m_ImageLists[ n ];
			resetThumbnails( images, deselect );
		}
	}

	private void resetThumbnails( ArrayList<CDecodedImage> images, boolean deselect )
	{
		if ( images != null )
		{
			int size = images.size();
			for ( int n = 0; n < size; n++ )
			{
				CDecodedImage cdimage = images.get( n );
				if ( deselect )
					cdimage.setSelected( false );
			}
		}
	}

	/**
	 * deselect all images
	 */
	public void deselectAll()
	{
		for ( int n = 0; n < m_ImageLists.length; n++ )
		{
			ArrayList<CDecodedImage> images = m_ImageLists[ n ];
			int size = images.size();
			for ( int i = 0; i < size; i++ )
			{
				CDecodedImage cdimage = images.get( i );
				cdimage.setSelected( false );
			}
		}
	}

	/**
	 * A study whose ID is already present is ignored, so calling this twice neither duplicates the
	 * study nor adds a second thumbnail.
	 */
	public void addCStudy( CStudy cstudy )
	{
		int id = cstudy.getStudy().getStudyID();

		// do not add same study twice
		CStudy cs = getCStudy( id );
		if ( cs != null )
			return;

		// add study to studies list
		if ( m_CStudies == null )
			m_CStudies = new ArrayList<>( m_InitialCapacity );

		m_CStudies.add( cstudy );
		m_bIsDirty = true; // mark dirty

		// Sorting runs before the thumbnail is added, so it orders the new study among the others
		// and the existing image lists.
		sortData();

		// add study as thumbnail
		CDecodedImage cdi = createMockCDecodedImageFromStudy( cstudy );

		cdi.setImageSortType( 0 );

		// add comment based on template description
		String scom = null;
		// The template and its inner template object must be non-null here; only the description
		// may be null.
		String tem = cstudy.getCTemplate().getTemplate().getDescription();
		if ( tem != null )
			scom = tem;

		// The comment joins template description and study comment with one space: description
		// "Bitewing" and comment "left" give "Bitewing left"; with only one present that one is
		// used, with neither no attribute is written.
		String com = cstudy.getStudy().getStudyComment();
		if ( com != null )
		{
			if ( scom != null )
				scom = scom + " " + com;
			else
				scom = com;
		}

		if ( scom != null )
			cdi.getCImage().replaceAttribute( CImage.AT_IMAGE_COMMENTS, scom );

		addImage( cdi );
	}

	protected static CDecodedImage createMockCDecodedImageFromStudy( CStudy study )
	{
		ImageInfo ii = new ImageInfo();
		// Negating the study ID keeps thumbnail IDs apart from positive image IDs and lets
		// removeStudy find the thumbnail from the study ID alone.
		ii.setImageID( -study.getStudyID() );
		ii.setImageDate( study.getStudy().getStudyDate() );
		ii.setImageTime( study.getStudy().getStudyTime() );
		ii.setImageType( CImage.TYPE_IMAGE_LIST_STUDY ); // study thumbnail type

		CImage cimage = new CImage( ii, null, null );
		CDecodedImage cdi = new CDecodedImage( cimage );
		cdi.setThumbnailLinkedStudy( study );

		return cdi;
	}

	/**
	 * Replaces the study list with the given list itself, not a copy; when image locking is
	 * enabled in the settings, each study's lock flag is set from its age first.
	 */
	protected void setCStudies( ArrayList<CStudy> cstudies )
	{
		// lock studies older than the configured timeout (hours)
		if ( RxSettings.getGN( RxSettings.KEY_GN_IMAGE_LOCKING_ENABLED, 0 ) == 1 )
		{
			for ( CStudy study : cstudies )
			{
				int imageLockTimeout = RxSettings.getGN( RxSettings.KEY_GN_IMAGE_LOCKING_TIMEOUT, 0 );
				long imageTime = RxTimeTools.dateTimeToLong( study.getStudy().getStudyDate(), study.getStudy().getStudyTime() );
				long curTime = RxTimeTools.getDateTime();
				// With a timeout of 24, a study 30 hours old gives 108000 seconds, 108000 / 3600 =
				// 30 hours, 30 >= 24, so it is locked; integer division drops part hours, so 23.9
				// hours counts as 23.
				long diffInSecs = RxTimeTools.getDiffInSeconds( curTime, imageTime, false );
				long diffInHours = diffInSecs / 3600;

				if ( diffInHours >= imageLockTimeout )
					study.setIsLocked( true );
				else
					study.setIsLocked( false );
			}
		}

		m_CStudies = cstudies;
		m_bIsDirty = true;
	}

	/**
	 * add image to image list
	 * 
	 * @param cdimage
	 * @param list image list
	 */
	private void addImage( CDecodedImage cdimage, ArrayList<CDecodedImage> list )
	{
		int size = list.size();
		list.add( cdimage );

		// Only runs the first time a list gets an entry; with false the reset leaves selection
		// flags alone.
		if ( size == 0 )
			resetThumbnails( false );

		m_bIsDirty = true;
	}

	/**
	 * add decoded image to patient image list
	 * 
	 * @param cdimage
	 */
	public void addImage( CDecodedImage cdimage )
	{
		// Same as passing a null proxy, which is forwarded to the thumbnail generator.
		IImagingProxy imagingProxy = null;
		addImage( cdimage, imagingProxy );
	}

	/**
	 * add image to image list, generate thumbnail and update current patient from patient module
	 * 
	 * @param cdimage
	 * @param imagingProxy - a suitable imaging proxy (proxies can have issues due to settings related to image access)
	 */
	public void addImage( CDecodedImage cdimage, IImagingProxy imagingProxy )
	{
		int nImageType = cdimage.getImageInfo().getImageType();

		// Order matters: type 5 with subtype 2 must be tested before plain type 5, which goes to
		// the volume list. Types not matched here are placed in no list but still
		// reach the thumbnail step below.
		if ( nImageType == 1 )
			addImage( cdimage, m_ListPanImages );
		else
			if ( nImageType == 5 && cdimage.getImageInfo().getImageSubType() == 2 )
				addImage( cdimage, m_ListCBCTImages );
			else
				if ( nImageType == 2 )
					addImage( cdimage, m_ListCephImages );
				else
					if ( nImageType == 3 )
						addImage( cdimage, m_ListIntraImages );
					else
						if ( nImageType == 4 )
							addImage( cdimage, m_ListPhotoImages );
						else
							if ( nImageType == 9 )
								addImage( cdimage, m_ListBinaryImages );
							else
								if ( nImageType == 12 )
									addImage( cdimage, m_ListOrthoImages );
								else
									if ( nImageType == 5 )
										addImage( cdimage, m_ListVolumeImages );
									else
										if ( nImageType == 8 )
											addImage( cdimage, m_ListVolumeImages );
										else
											if ( nImageType == 9999 )
												addImage( cdimage, m_ListStudyImages );
											else
												if ( nImageType == 7 )
													addImage( cdimage, m_ListOtherImages );

		// generate thumbnail if not already generated and add image to patient (can be new image)
		if ( cdimage.getImageThumbnailFx() == null )
		{
			// Runs for every image, whether or not a list took it, so an image of an unmatched
			// type still gets a thumbnail and is registered with the patient.
			ImageTools.generateImageThumbnail( imagingProxy, cdimage, cdimage.getThumbnailLinkedStudy(), (Hashtable<Integer, CDecodedImage>) m_CPatient.getCDImageHashtableCopy() );
			m_CPatient.addCDecodedImage( cdimage.getImageID(), cdimage );

			LinkedList imageInfoList = m_CPatient.getImageList();
			// The patient's image list is locked for the contains check and add together, so two
			// threads adding the same ImageInfo cannot both insert it.
			synchronized ( imageInfoList )
			{
				if ( !imageInfoList.contains( cdimage.getImageInfo() ) )
					imageInfoList.add( cdimage.getImageInfo() );
			}
		}
	}

	/**
	 * add image decoded image as stack to patient image list
	 * 
	 * @param cdimage
	 */
	public void addImageStack( CDecodedImage cdimage )
	{
		// Only the images inside the stack go into a list; the stack holder itself is put in no
		// list and, if it has no thumbnail yet, only enters the patient's decoded-image table, not
		// the image info list.
		int nImageType = cdimage.getImageInfo().getImageType();

		ArrayList<CDecodedImage> stackedImages = cdimage.getStackedImages();
		if ( stackedImages == null || stackedImages.isEmpty() )
		{
			RxLogWriter.LOG.info( "Tried to add image(s) as stack (type:"
					+ nImageType + ") while stacked list size was "
					+ ( stackedImages == null ? "null" : stackedImages.size() ) );
			return;
		}

		// only CBCT and pano stacks are supported
		ArrayList<CDecodedImage> imageList = null;
		// Type 5 with subtype 2 goes to the CBCT list and type 1 to the pan list; anything else is
		// logged and nothing is added.
		if ( nImageType == 5 && cdimage.getImageInfo().getImageSubType() == 2 )
			imageList = m_ListCBCTImages;
		else
			if ( nImageType == 1 )
				imageList = m_ListPanImages;
			else
			{
				RxLogWriter.LOG.info( "Tried to add image(s) as stack (type:"
						+ nImageType + ") while stacked list size was "
						+ stackedImages.size() );
				return;
			}

		for ( CDecodedImage cdim : stackedImages )
			addImage( cdim, imageList );

		if ( cdimage.getImageThumbnailFx() == null )
		{
			// No imaging proxy is passed for a stack, unlike the single-image path.
			ImageTools.generateImageThumbnail( null, cdimage, cdimage.getThumbnailLinkedStudy(), (Hashtable<Integer, CDecodedImage>) m_CPatient.getCDImageHashtableCopy() );
			m_CPatient.addCDecodedImage( cdimage.getImageID(), cdimage );
		}
	}

	/**
	 * add list of decoded images to patient image list
	 * 
	 * @param cdimages
	 */
	public void addImages( AbstractList<CDecodedImage> cdimages )
	{
		IImagingProxy imagingProxy = null;
		addImages( cdimages, imagingProxy );
	}

	/**
	 * add list of decoded images to patient image list
	 * 
	 * @param cdimages
	 * @param imagingProxy - imaging proxy (proxies can have issues due to settings related to 3rd party image access)
	 */
	public void addImages( AbstractList<CDecodedImage> cdimages, IImagingProxy imagingProxy )
	{
		// A null list is ignored and null entries are skipped; each remaining image takes the
		// single-image path with the same proxy.
		if ( cdimages != null )
		{
			for ( CDecodedImage cdimage : cdimages )
			{
				if ( cdimage != null )
					addImage( cdimage, imagingProxy );
			}
		}
	}

	/**
	 * Returns the live list, not a copy, so changes by the caller change this context; unknown
	 * types give null.
	 */
	public ArrayList<CDecodedImage> getImages( int nImageType )
	{
		ArrayList<CDecodedImage> list = null;

		if ( nImageType == 1 )
			list = m_ListPanImages;
		else
			if ( nImageType == 2 )
				list = m_ListCephImages;
			else
				if ( nImageType == 3 )
					list = m_ListIntraImages;
				else
					if ( nImageType == 4 )
						list = m_ListPhotoImages;
					else
						if ( nImageType == 7 )
							list = m_ListOtherImages;
						else
							if ( nImageType == 5 )
								list = m_ListCBCTImages;
							else
								if ( nImageType == 9 )
									list = m_ListBinaryImages;
								else
									if ( nImageType == 12 )
										list = m_ListOrthoImages;
									else
										if ( nImageType == 9999 )
											list = m_ListStudyImages;
										else
											if ( nImageType == 99 )
												list = m_ListVolumeImages;

		return list;
	}

	/**
	 * get all 2D/3D images of this context currently loaded
	 */
	public ArrayList<CDecodedImage> getImages()
	{
		ArrayList<CDecodedImage> list = new ArrayList<>();

		list.addAll( m_ListPanImages );
		list.addAll( m_ListCephImages );
		list.addAll( m_ListIntraImages );
		list.addAll( m_ListPhotoImages );
		list.addAll( m_ListOtherImages );
		list.addAll( m_ListCBCTImages );
		list.addAll( m_ListVolumeImages );
		list.addAll( m_ListBinaryImages );
		list.addAll( m_ListOrthoImages );

		return list;
	}

	/**
	 * get 2D images of this context currently loaded
	 */
	public ArrayList<CDecodedImage> get2DImages()
	{
		ArrayList<CDecodedImage> list = new ArrayList<>();

		list.addAll( m_ListPanImages );
		list.addAll( m_ListCephImages );
		list.addAll( m_ListIntraImages );
		list.addAll( m_ListPhotoImages );
		list.addAll( m_ListOtherImages );
		list.addAll( m_ListCBCTImages ); // 2D
		list.addAll( m_ListStudyImages );

		return list;
	}

	/**
	 * Creates the list on first use, so callers never get null and what they add lands in this
	 * context.
	 */
	public ArrayList<CStudy> getCStudies()
	{
		if ( m_CStudies == null )
			m_CStudies = new ArrayList<>();

		return m_CStudies;
	}

	/**
	 * Returns the first study with the ID, or null when none matches or no studies are set.
	 */
	public CStudy getCStudy( int studyID )
	{
		if ( m_CStudies == null )
			return null;

		int size = m_CStudies.size();
		CStudy cstudy = null;
		for ( int n = 0; n < size; n++ )
		{
			cstudy = m_CStudies.get( n );
			if ( cstudy.getStudy().getStudyID() == studyID )
				return cstudy;
		}

		return null;
	}

	/**
	 * find image based on type and id
	 * 
	 * @param imageType - image type
	 * @param imageID - image ID
	 * @return decoded image or null if not found
	 */
	public CDecodedImage findImage( int imageType, int imageID )
	{
		// An unknown type gives a null list, which counts as not found.
		ArrayList<CDecodedImage> list = getImages( imageType );
		if ( list == null )
			return null;

		for ( CDecodedImage cdimage : list )
		{
			if ( cdimage.getImageID() == imageID )
				return cdimage;
		}

		return null;
	}

	/**
	 * find image based on id
	 * 
	 * @param imageID - image ID
	 * @return decoded image or null if not found
	 */
	public CDecodedImage findImage( int imageID )
	{
		// check across image lists, intra first
		CDecodedImage cdimage = findImage( 3, imageID );
		if ( cdimage == null )
			cdimage = findImage( 7, imageID );
		if ( cdimage == null )
			cdimage = findImage( 1, imageID );
		if ( cdimage == null )
			cdimage = findImage( 2, imageID );
		if ( cdimage == null )
			cdimage = findImage( 4, imageID );
		if ( cdimage == null )
			cdimage = findImage( 5, imageID );
		if ( cdimage == null )
			cdimage = findImage( 9, imageID );

		return cdimage;
	}

	/**
	 * Returns null when there are no pan images, no UID or no group for the UID; otherwise a list
	 * that may be empty.
	 */
	public ArrayList<CDecodedImage> findSmartpanStack( String smartpanUID )
	{
		// get all pano images
		ArrayList<CDecodedImage> panImages = getImages( 1 );
		if ( panImages == null || smartpanUID == null )
			return null;

		LinkedList<CImage> cimages = ImageTools.extractCImagesFromCDecodedImage( panImages );
		// Pan images are grouped by their stack UID through ImageTools, with "notStacked" passed
		// as the key used for images outside any stack.
		HashMap<String, ArrayList<CImage>> stacksPerUID = ImageTools.groupStackImages( cimages, "notStacked" );
		ArrayList<CImage> stack = stacksPerUID.get( smartpanUID );

		ArrayList<CDecodedImage> cdStack = null;
		if ( stack != null )
		{
			cdStack = new ArrayList<>();
			for ( CImage cimage : stack )
			{
				// Each grouped image is looked up again by ID across the lists to get its decoded
				// form; images not found are left out.
				CDecodedImage cdimage = findImage( cimage.getImageID() );
				if ( cdimage != null )
					cdStack.add( cdimage );
			}
		}

		return cdStack;
	}

	/**
	 * add images to studies, i.e.add relations on the level of study-entry->study-image->image
	 */
	public void addImagesToStudies()
	{
		if ( m_CStudies == null )
			return;

		int size = m_CStudies.size();
		CStudy cstudy = null;
		for ( int n = 0; n < size; n++ )
		{
			cstudy = m_CStudies.get( n );
			attachStudyImages( cstudy );
		}
	}

	/**
	 * attach images to study entries
	 * 
	 * @param cstudy
	 */
	protected void attachStudyImages( CStudy cstudy )
	{
		// The CTemplate is assumed to be set; a template without template images is skipped, and
		// each template image must give a non-null study image list.
		CTemplate ctemplate = cstudy.getCTemplate();
		LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();

		if ( ctemplateImages == null )
			return;

		for ( CTemplateImage ctimage : ctemplateImages )
		{
			LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();

			for ( CStudyImage csimage : cstudyImages )
			{
				StudyImage simage = csimage.getStudyImage();
				int id = simage.getImageID();
				int type = ctimage.getImageType();

				CDecodedImage cdimage = null;
				cdimage = findImage( type, id );
				if ( cdimage == null )
				{
					// A type-3 entry not found in its own list is tried again as type 7, so an
					// image filed under the other-images list still gets linked.
					if ( type == 3 )
						cdimage = findImage( 7, id ); // try to find image under other type, because type was maybe not sent correctly
				}

				// An entry with no matching image keeps whatever decoded image it had before.
				if ( cdimage != null )
					csimage.setCDecodedImage( cdimage );
			}
		}
	}

	/**
	 * sort all data
	 */
	public void sortData()
	{
		// Studies are always sorted with ascending set to false, newest first, whatever the sort
		// mode; images follow m_SortMode.
		boolean bSortAsc = false;

		for ( int n = 0; n < m_ImageLists.length; n++ )
		{
			ArrayList<CDecodedImage> images = m_ImageLists[ n ];
			// Only the seven lists in m_ImageLists are sorted; binary, ortho and study thumbnail
			// lists keep their insertion order.
			if ( images != null && images.size() > 0 )
			{
				Collections.sort( images, new CDecodedImageComparator( m_SortMode ) );
			}
		}

		if ( m_CStudies != null && m_CStudies.size() > 0 )
			Collections.sort( m_CStudies, new CStudyComparator( bSortAsc ) );
	}

	// helper classes for sorting
	private class CDecodedImageComparator implements Comparator
	{
		protected boolean	m_bSortAsc;
		protected int		m_Mode;

		public CDecodedImageComparator( int mode )
		{
			// Modes 0 and 2 sort ascending; any other mode, such as 1 or 3, sorts descending.
			m_bSortAsc = ( mode == 0 || mode == 2 );
			m_Mode = mode;
		}

		@Override
		public int compare( Object o1, Object o2 )
		{
			if ( o1 instanceof CDecodedImage && o2 instanceof CDecodedImage )
			{
				CDecodedImage cdimage1 = (CDecodedImage) o1;
				CDecodedImage cdimage2 = (CDecodedImage) o2;

				ImageInfo i1 = cdimage1.getImageInfo();
				ImageInfo i2 = cdimage2.getImageInfo();

				// Date and time only decide order between images of equal type and subtype;
				// otherwise the order is by type, then subtype, always ascending whatever the
				// mode, which matters in the volume list holding both types 5 and 8.
				if ( i1.getImageType() == i2.getImageType() && i1.getImageSubType() == i2.getImageSubType() )
				{
					// same type, use date
					int date1;
					int date2;

					// modes 0 and 1 sort by image date/time, others by update date/time
					if ( m_Mode == 0 || m_Mode == 1 )
					{
						date1 = cdimage1.getImageInfo().getImageDate();
						date2 = cdimage2.getImageInfo().getImageDate();
					}
					else
					{
						date1 = cdimage1.getCImage().getUpdatedDate();
						date2 = cdimage2.getCImage().getUpdatedDate();
					}

					// With ascending off, date1 = 100 and date2 = 90 give 10, negated to -10, so
					// the first image sorts ahead, newest first; equal dates fall back to the time
					// difference the same way.
					int result = date1 - date2;
					if ( result == 0 ) // same date, use time
					{
						int time1;
						int time2;

						if ( m_Mode == 0 || m_Mode == 1 )
						{
							time1 = cdimage1.getImageInfo().getImageTime();
							time2 = cdimage2.getImageInfo().getImageTime();
						}
						else
						{
							time1 = cdimage1.getCImage().getUpdatedTime();
							time2 = cdimage2.getCImage().getUpdatedTime();
						}

						result = time1 - time2;
					}

					if ( !m_bSortAsc )
						result = -result;

					return result;
				}
				else
					if ( i1.getImageType() == i2.getImageType() )
					{
						// use subtype
						return i1.getImageSubType() - i2.getImageSubType();
					}
					else
					{
						// use type
						return i1.getImageType() - i2.getImageType();
					}
			}

			// Objects that are not both CDecodedImage compare as equal.
			return 0;
		}
	}

	/**
	 * Orders studies by study date, then study time, with the sign flipped when descending.
	 */
	private class CStudyComparator implements Comparator
	{
		protected boolean	m_bSortAsc;

		public CStudyComparator( boolean bSortAsc )
		{
			m_bSortAsc = bSortAsc;
		}

		@Override
		public int compare( Object o1, Object o2 )
		{
			if ( o1 instanceof CStudy && o2 instanceof CStudy )
			{
				// sort using study date
				Study study1 = ( (CStudy) o1 ).getStudy();
				Study study2 = ( (CStudy) o2 ).getStudy();

				// For descending, dates 100 and 90 give 10, negated to -10, so the later study
				// comes first.
				int result = study1.getStudyDate() - study2.getStudyDate();
				if ( result == 0 ) // same date, use time
					result = study1.getStudyTime() - study2.getStudyTime();

				if ( !m_bSortAsc )
					result = -result;

				return result;
			}

			return 0;
		}

	}

}
