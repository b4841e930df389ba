/*
 * Loads one URL both as a JavaFX Image and as a Swing ImageIcon; if the string is not a
 * well-formed URL, the error is logged and asImageIcon returns null.
 */
package belsatec.wizards;

import java.net.MalformedURLException;
import java.net.URL;

import javafx.beans.NamedArg;
import javafx.scene.image.Image;

import javax.swing.ImageIcon;

import ralradex.tools.RxLogWriter;

public class FxImageForSwing extends Image 
{
	private ImageIcon m_imageIcon;
	
	public FxImageForSwing ( @NamedArg("url") String url )
	{
		super ( url );
		try
		{
			m_imageIcon = new ImageIcon ( new URL ( url ));
		}
		catch (MalformedURLException e) 
		{
			RxLogWriter.LOG.catching(e);
		}
	}
	
	public ImageIcon asImageIcon () 
	{
		return m_imageIcon;
	}
}
