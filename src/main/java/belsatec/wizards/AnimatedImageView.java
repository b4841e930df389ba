/*
 * JavaFX pane that shows a still image and reveals an animated one on demand. A listener keeps the
 * inner ImageView in step with the still-image property. When the popup flag is set, a click opens
 * a borderless Swing dialog over the pane's screen position showing the animation as an ImageIcon;
 * a click or the mouse leaving closes it. When the flag is clear, hovering swaps the ImageView
 * between the animated and still images in place. At most one popup exists at a time, held in
 * m_popup.
 */
package belsatec.wizards;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class AnimatedImageView extends AnchorPane 
{
	private final ImageView m_imageView = new ImageView();
	
	private JDialog m_popup;
	
	private final ObjectProperty<Image> m_stillImageProperty = 
			new ObjectPropertyBase<Image>() 
	{	
        @Override public Object getBean() 
        {
            return AnimatedImageView.this;
        }
        @Override public String getName() 
        {
            return "Still Image";
        }
    };
    
	private final ObjectProperty<FxImageForSwing> m_animatedImageProperty = 
			new ObjectPropertyBase<FxImageForSwing>() 
	{	
        @Override public Object getBean() 
        {
            return AnimatedImageView.this;
        }
        @Override public String getName() 
        {
            return "Animated Image";
        }
    };
    
    /**
     * True by default, choosing the popup mode over in-place hover swapping.
     */
    private boolean m_showAnimationInPopup = true;
    
	public AnimatedImageView ()
	{
		initialize();
	}
	
	public AnimatedImageView ( Image still, FxImageForSwing animated ) 
	{
		initialize();
		setStillImage(still);
		setAnimatedImage(animated);
	}
	
	public void initialize ()
	{
		m_imageView.setOnMouseEntered(event -> onMouseEntered());
		m_imageView.setOnMouseExited(event -> onMouseExited());
		m_imageView.setOnMouseClicked(event -> onMouseClicked());
		
		getChildren().add(m_imageView);
        // Only later changes reach the view, so the second constructor sets the images after
        // initialize.
        stillImageProperty().addListener((ChangeListener<Image>) (observable, oldValue, newValue) -> 
        {
            m_imageView.setImage(getStillImage());
        });
	}
	
	
	private void onMouseClicked () 
	{
		if(!m_showAnimationInPopup)
			return;
		
		createAndShowAnimationPopup();
	}
	
	private void createAndShowAnimationPopup() 
	{
		// Dialog work runs on the Swing event thread; closing any earlier popup first keeps a
		// single dialog.
		SwingUtilities.invokeLater( () ->
		{
			closePopup();
			
			m_popup = new JDialog();
			m_popup.setModal(false);
			m_popup.setUndecorated(true);

			final FxImageForSwing animatedImage = getAnimatedImage();
			final Bounds bounds = localToScreen(getBoundsInLocal());
			
			JLabel label;
			
			// With no animation the dialog shows a text label 50 pixels larger than the pane in
			// each direction.
			if(animatedImage == null || animatedImage.asImageIcon() == null)
			{
				label = new JLabel("No video");
				label.setHorizontalAlignment(JLabel.CENTER);
				label.setVerticalAlignment(JLabel.CENTER);
				label.setPreferredSize(new Dimension((int) bounds.getWidth() + 50, (int) bounds.getHeight() + 50));
			}
			else
			{
				label = new JLabel(animatedImage.asImageIcon());
			}
			m_popup.getContentPane().add(label);

			// Placed 5 pixels up and left of the pane's top-left screen corner.
			m_popup.setLocation((int)bounds.getMinX() - 5,
					(int)bounds.getMinY() - 5);

			m_popup.setSize(label.getPreferredSize());
			
			m_popup.addMouseListener (new MouseAdapter() 
			{
				@Override public void mouseClicked(java.awt.event.MouseEvent e) 
				{
					closePopup();
				}
				
				@Override public void mouseExited(java.awt.event.MouseEvent e) 
				{
					closePopup();
				}				
			});
			
			m_popup.setVisible(true);
			m_popup.setAlwaysOnTop(true);
			m_popup.toFront();
		});
	}
	
	private void closePopup() 
	{
		if(m_popup != null)
		{
			m_popup.dispose();
			m_popup = null;
		}
	}

	/**
	 * FxImageForSwing is an Image, so the animated image can replace the still one directly.
	 */
	private void onMouseEntered() 
	{
		if(!m_showAnimationInPopup)
			m_imageView.setImage(getAnimatedImage());
	}

	private void onMouseExited() 
	{
		if(!m_showAnimationInPopup)
			m_imageView.setImage(getStillImage());
	}
	
    public ObjectProperty<Image> stillImageProperty()
    {
        return m_stillImageProperty;
    }
    public javafx.scene.image.Image getStillImage()
    {
        return m_stillImageProperty.get();
    }
    public void setStillImage(javafx.scene.image.Image value)
    {
        stillImageProperty().set(value);
    }
    	
    public ObjectProperty<FxImageForSwing> animatedImageProperty()
    {
        return m_animatedImageProperty;
    }
    public FxImageForSwing getAnimatedImage()
    {
        return m_animatedImageProperty.get();
    }
    public void setAnimatedImage(FxImageForSwing value)
    {
        animatedImageProperty().set(value);
    }
}
