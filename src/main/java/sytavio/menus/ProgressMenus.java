/*
 * Keeps menu items in a table keyed by their integer ID, with lookup, add, remove and a search for
 * a free ID. It also XORs a byte stream with a key. mangle writes the result to a file, and
 * unmangle returns it in memory. XOR with the same key reverses itself, so both use the same loop.
 * writeOutMenus prints each item that has button text, with its submenus.
 */
package sytavio.menus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import ralradex.tools.RxLogWriter;

public final class ProgressMenus
{
	private Hashtable<Integer, DentalMenuItem> m_Menus = new Hashtable<Integer, DentalMenuItem>(2000, 0.75f);

	public Enumeration elements()
	{
		return m_Menus.elements();
	}

	/**
	 * Starts at size+1 and counts up. For example, with IDs {1,2,4} the size is 3, so the search
	 * starts at 4, finds it taken and returns 5.
	 */
	public int getFreeID()
	{
		int id = m_Menus.size() + 1;

		while (m_Menus.containsKey(new Integer(id)))
			id++;
		return id;
	}

	public boolean containsMenu(DentalMenuItem item)
	{
		return m_Menus.containsValue(item);
	}

	public void addMenu(DentalMenuItem item)
	{
		// An item with the same ID is replaced.
		m_Menus.put(new Integer(item.getID()), item);
	}

	public void removeMenu(DentalMenuItem item)
	{
		m_Menus.remove(new Integer(item.getID()));
	}

	public DentalMenuItem getMenu(int menuID)
	{
		DentalMenuItem menu = m_Menus.get(new Integer(menuID));
		// Logs the missing ID, then returns null.
		if (menu == null)
			RxLogWriter.LOG.debug("Missing menu " + menuID);
		return menu;
	}

	// some basic obfuscation of the bytestream

	private void mangle(InputStream in, byte[] key)
	{
		try
		{
			int n = in.available();
			byte[] b = new byte[n];

			in.read(b);
			in.close();

			int kl = key.length;
			for (int i = 0; i < n; i++)
			{
				// Byte i is XORed with key byte i mod key length, so the key repeats every kl
				// bytes.
				b[i] = (byte) (b[i] ^ (key[i % kl]));
			}

			// Written to the working directory, replacing any existing file.
			OutputStream out = new FileOutputStream(new File("dr_menus_mangled.xml"));
			out.write(b);
			out.close();
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	static InputStream unmangle(InputStream in, byte[] key)
	{
		try
		{
			int n = in.available();
			byte[] b = new byte[n];

			// A single read may return fewer bytes, so reading continues until n bytes are filled.
			for (int tr = 0; tr < n; tr += in.read(b, tr, n - tr))
			{
			}
			in.close();

			int kl = key.length;
			for (int i = 0; i < n; i++)
			{
				b[i] = (byte) (b[i] ^ (key[i % kl]));
			}

			ByteArrayInputStream out = new ByteArrayInputStream(b);
			return (out);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		// Any exception is logged and gives null.
		return (null);
	}

	private byte[] getMangleKey()
	{
		int N = 1024;
		byte[] b = new byte[N];
		// The fixed seed yields the same 1024 key bytes on every call and every run.
		Random rnd = new Random(412569823); // some fixed seed is the point of
											// this
											// xor mangle

		for (int i = 0; i < N; i++)
			b[i] = (byte) (rnd.nextInt() % 256 - 128);
		return (b);
	}

	public void dump()
	{
		for (Enumeration e = m_Menus.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			DentalMenuItem item = m_Menus.get(key);
		}
	}

	public void writeOutMenus(PrintStream out)
	{
		// One table is shared by every writeOutMenu call in this pass.
		Hashtable processed = new Hashtable();
		for (Enumeration e = m_Menus.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			DentalMenuItem item = m_Menus.get(key);

			// Only items with button text start a block. Other items are not printed from here.
			if (item.getButtonText() != null)
			{
				out.println("button: " + item.getButtonText());
				item.writeOutMenu(processed, out, 1);
				out.println();
			}

		}
	}

}
