/*
 * Keeps an ordered list of shells, one of which is selected, and relays selection and image events
 * to an optional SmileDesignUI parent. setShell, onSelectImage and deleteShell notify the parent
 * when the selection changes, while createShell, getShell and setItems only change the selection.
 * A shell is cast to Shell when it becomes selected, so the list is expected to hold Shell
 * instances. The static sortByDate methods order images or shells newest first by image date, then
 * by time.
 */
package renvitec.smiledesign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IProject;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;

import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

public class Project implements IProject {
	ArrayList<IShell> 		m_Shells;
	SmileDesignUI 			m_Parent;
	private Shell 			m_SelectedShell = null;
	String m_Id = ""; 
	public Project() {
		m_Shells 	= new ArrayList<IShell>();
		// A fresh random UUID string for each instance, returned by getId.
		m_Id 		= UUID.randomUUID().toString();
		RxLogWriter.LOG.debug("Project::Project() id:" + m_Id);
	}
	public Project(SmileDesignUI module)
	{
		this();
		m_Parent = module;
	}
	@Override
	public ArrayList<IShell> getItems()
	{
		return m_Shells;
	}
	@Override
	public void setItems(ArrayList<IShell> items)
	{
		// The old shells are dropped before the new ones are adopted. An empty items list then
		// makes get(0) throw IndexOutOfBoundsException, which leaves the project with no shells.
		m_Shells.clear();
		
		// all shells in the project should know the project
		for (IShell s : items) {
			s.setParent(this);
			m_Shells.add(s);
		}
		m_SelectedShell = (Shell)m_Shells.get(0);
	}
	@Override
	public IShell createShell()
	{
		// Selects the new shell without notifying the parent.
		Shell shell = new Shell(this);
		m_Shells.add(shell);
		m_SelectedShell = shell;
		return m_SelectedShell;
	}
	public IImage getSelectedImage()
	{
		
		if ( m_SelectedShell != null)
			return m_SelectedShell.getSelectedImage();
		else
			return null;
	}
	public IShell getShell()
	{
		// Falls back to the first shell, or creates one when the list is empty, so the result is
		// never null.
		if ( m_SelectedShell != null)
		{
			return m_SelectedShell;
		}
		else if ( m_Shells.isEmpty() )
		{
			return createShell();
		}
		else
		{
			m_SelectedShell = (Shell)m_Shells.get(0);
			return m_SelectedShell;
		}
	}
	public void setShell(Shell shell) {
		RxLogWriter.LOG.debug("Project::setShell(): " + shell.getId());
		if ( m_Parent != null)
		{
			// The parent finishes its current control and closes the old shell before the
			// selection changes. It learns of the new shell only after the shell is in the list.
			m_Parent.finishCurrentControl();
			m_Parent.onCloseShell();
		}
		m_SelectedShell = shell;
		if ( m_Shells.contains(shell) == false )
		{
			m_Shells.add(shell);
		}
		if ( m_Parent != null)
			m_Parent.onShellChanged(shell);
	}
	public SmileDesignUI getParent() {
		return m_Parent;
	}
	public void setParent(SmileDesignUI module) {
		m_Parent = module;
	}
	public void onSelectImage(Shell shell, IImage image) {
		RxLogWriter.LOG.debug("Project::onSelectImage() shellId: " + shell.getId() + " imageId: " + image.getId());
		// Switching to another shell makes the parent close the old one first; selecting another
		// image within the same shell skips this step.
		if ( m_SelectedShell != shell)		// another shell is the active shell
		{
			if ( m_Parent != null)
				m_Parent.onCloseShell();
		}
		m_SelectedShell = shell;
		shell.setSelectedImage(image);
		
		
		if ( m_Parent != null)
		{
			m_Parent.onSelectImage(shell);
			m_Parent.updateUI();
		}
			
	}
	public void onDeactivateImage(Shell shell,IImage image)
	{
		if ( m_Parent != null)
		{
			m_Parent.onDeactivateImage(shell,image);
		}
	}
	public void onAssignPhoto(Shell shell, IImage image)
	{
		if ( m_Parent != null)
		{
			m_Parent.onAssignPhoto(shell, image);
		}
	}
	public void cleanup() {
		
		// With the parent cleared first, any Project callback reached during shell cleanup relays
		// nothing.
		m_Parent = null;
		if ( m_Shells != null)
		{
			for (IShell shell : m_Shells) {
				if ( shell != null)
				{
					((Shell)shell).cleanup();
				}
			}
			m_Shells.clear();
		}
		m_SelectedShell = null;
	}
	public void deleteShell(Shell shell)
	{
		if ( m_Shells != null)
		{
			// The index is taken before removal, so the shell that moves into that slot becomes
			// selected. With shells A, B and C, deleting the selected C leaves index 2 above the
			// new last index 1, so B is chosen. Deleting an unselected shell keeps the current
			// selection, and a shell not in the list changes nothing.
			int shellIndex = m_Shells.indexOf(shell);
			boolean bCurrentShellDeleted = (shell == m_SelectedShell);
			boolean bRemoved = m_Shells.remove(shell);
			if ( bRemoved == false)
				return;
			if ( m_Shells.isEmpty() == false)
			{
				if ( bCurrentShellDeleted == true)	// if current shell was deleted, show shell
				{
					if ( shellIndex > m_Shells.size()-1)
						shellIndex = m_Shells.size()-1;
					m_SelectedShell = (Shell) m_Shells.get(shellIndex);
					setShell(m_SelectedShell);
				}
			}
			else		// no shell remaining
			{
				// Removing the last shell clears the selection without notifying the parent.
				m_SelectedShell = null;
			}
		}
	}
	public boolean containsImage(CDecodedImage cd) {
		for (IShell s : m_Shells) {
			Shell shell = (Shell)s;
			if ( shell.contains(cd) == true)
				return true;
		}
		return false;
	}
	public void sortAllByDateDesc()
	{
		RxLogWriter.LOG.debug("Project::sortAllByDateDesc()");
		// Collections.sort works in place, so the same list is assigned back.
		m_Shells = Project.sortByDate(m_Shells);
	}
	public static ArrayList<IImage> sortByDate(IShell shell) {
		Shell s = (Shell) shell;
		ArrayList<IImage> list = s.getImages();
		
		// Sorts the list returned by getImages in place. Every entry must be a LayerImage with a
		// decoded image and image info. compare(date 5, date 8) returns 8-5 = 3, so the later date
		// comes first, and equal dates fall back to the later time.
		Collections.sort(list,new Comparator<IImage>() {
			@Override
			public int compare(IImage e1, IImage e2) {
			
				LayerImage a 	= (LayerImage)e1;
				ImageInfo ai 	= a.getDecodedImage().getImageInfo();
				LayerImage b 	= (LayerImage)e2;
				ImageInfo bi 	= b.getDecodedImage().getImageInfo();
				int diff 		= bi.getImageDate()-ai.getImageDate();
				if ( diff == 0)
				{
					
					return bi.getImageTime()-ai.getImageTime();
				}
				return diff;
				
			}
		});
		return list;
	}
	public static ArrayList<IShell> sortByDate(ArrayList<IShell> list) {
		
		Collections.sort(list,new Comparator<IShell>() {
			@Override
			public int compare(IShell e1, IShell e2) {
				// Null shells sort to the end.
				if ( e1 == null )
					return ( e2 == null ) ? 0 : 1;
				if ( e2 == null)
					return -1;
				LayerImage a 	= null;
				ImageInfo ai 	= null;
				LayerImage b 	= null;
				ImageInfo bi 	= null;
				a 	= (LayerImage)((Shell)e1).getFaceImage();	// use face image
				b 	= (LayerImage)((Shell)e2).getFaceImage();
				boolean aOk = a != null && a.getDecodedImage() != null && a.getDecodedImage().getImageInfo() != null;
				boolean bOk = b != null && b.getDecodedImage() != null && b.getDecodedImage().getImageInfo() != null;
				// Shells whose face image, decoded image or image info is missing sort after the
				// complete ones and compare equal among themselves.
				if ( aOk == false || bOk == false )
					return ( aOk == bOk ) ? 0 : ( aOk ? -1 : 1 );
				if ( a != null)
				{
					if ( a.getDecodedImage() != null)
					{
						if ( a.getDecodedImage().getImageInfo() != null)
						{
							if ( b != null)
							{
								if ( b.getDecodedImage() != null)
								{
									if ( b.getDecodedImage().getImageInfo() != null)
									{
										ai 		= a.getDecodedImage().getImageInfo();
										bi 		= b.getDecodedImage().getImageInfo();
										// The same newest-first rule as the image sort, applied to
										// the face image of each shell.
										int diff = bi.getImageDate()-ai.getImageDate();
										if ( diff == 0)
										{
											
											return bi.getImageTime()-ai.getImageTime();
										}
										return diff;
									}
									else
										return -1;
								}
								else
									return -1;
							}
							else
								return -1;
						}
						else
							return 1;
					}
					else
						return 1;
				}
				else
					return 1;
				
			}
		});
		return list;
	}
	public int getShellCount()
	{
		return m_Shells.size();
	}
	public String getId() {
		return m_Id;
	}
}
