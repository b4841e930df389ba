package belsatec.uikit;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for the file choosers of UITools: accepts folders and files whose extension is in
 * its list, ignoring case. Its description shows the extension list, e.g.
 * "Images (*.jpg, *.png)", unless that is turned off.
 */
public class RxFileFilter extends FileFilter
{
	private ArrayList<String> m_Extensions = new ArrayList<String>();
	private String m_Description = null;
	private String m_FullDescription = null;
	private boolean m_UseExtensionsInDescription = true;

	/**
	 * A filter with no extensions: it accepts only folders until extensions are added.
	 */
	public RxFileFilter()
	{
	}

	public RxFileFilter(String extension, String description)
	{
		// The extension goes through addExtension, so null is skipped and a leading dot is
		// dropped.
		this(new String[] { extension }, description);
	}

	public RxFileFilter(String[] extensions)
	{
		this(extensions, null);
	}

	public RxFileFilter(String[] extensions, String description)
	{
		// extensions must not be null; null entries are skipped by addExtension.
		for (String ext : extensions)
			addExtension(ext);
		setDescription(description);
	}

	/**
	 * Folders are accepted so that the user can move through them.
	 */
	@Override
	public boolean accept(File f)
	{
		if (f == null)
			return false;
		if (f.isDirectory())
			return true;
		String ext = getExtension(f);
		return ext != null && m_Extensions.contains(ext);
	}

	/**
	 * @return the extension of the file name after its last dot, lower case, or null
	 */
	public String getExtension(File f)
	{
		if (f == null)
			return null;
		String filename = f.getName();
		int i = filename.lastIndexOf('.');
		// i > 0 rejects names that only start with a dot (".profile"), and the upper bound rejects
		// a trailing dot ("name."); "scan.JPG" gives "jpg".
		if (i > 0 && i < filename.length() - 1)
			return filename.substring(i + 1).toLowerCase(Locale.ROOT);
		return null;
	}

	/**
	 * Adds an extension ("jpg", not "*.jpg" or ".jpg"; a leading dot is dropped).
	 */
	public void addExtension(String extension)
	{
		if (extension == null)
			return;
		if (extension.startsWith("."))
			extension = extension.substring(1);
		String ext = extension.toLowerCase(Locale.ROOT);
		// Extensions are stored lower case and only once, so "JPG", ".jpg" and "jpg" are one
		// entry.
		if (!m_Extensions.contains(ext))
			m_Extensions.add(ext);
		// Drops the cached description so the next getDescription lists the new extension.
		m_FullDescription = null;
	}

	/**
	 * @return the extensions, lower case, in the order added
	 */
	public String[] getFilterExtensions()
	{
		return m_Extensions.toArray(new String[m_Extensions.size()]);
	}

	/**
	 * @return the extensions as patterns, e.g. "*.jpg"
	 */
	public String[] getFilterExtensionListWithAsterisk()
	{
		String[] list = new String[m_Extensions.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = "*." + m_Extensions.get(i);
		return list;
	}

	@Override
	public String getDescription()
	{
		if (m_FullDescription == null)
		{
			// Without a description the list stands alone ("*.jpg, *.png"); with one it is
			// appended in brackets ("Images (*.jpg, *.png)"). An empty extension list gives "" or
			// "Images ()".
			if (m_Description == null || m_UseExtensionsInDescription)
			{
				StringBuilder sb = new StringBuilder();
				if (m_Description != null)
					sb.append(m_Description).append(" (");
				for (int i = 0; i < m_Extensions.size(); i++)
				{
					if (i > 0)
						sb.append(", ");
					sb.append("*.").append(m_Extensions.get(i));
				}
				if (m_Description != null)
					sb.append(")");
				m_FullDescription = sb.toString();
			}
			else
			{
				// The extension list is left out only when a description exists and the flag is
				// off.
				m_FullDescription = m_Description;
			}
		}
		return m_FullDescription;
	}

	public void setDescription(String description)
	{
		m_Description = description;
		m_FullDescription = null;
	}

	/**
	 * @param b false to show the description alone, without the extension list
	 */
	public void setExtensionListInDescription(boolean b)
	{
		m_UseExtensionsInDescription = b;
		m_FullDescription = null;
	}
}
