/*
 * Shows six image grids side by side in one row with a blue border, one grid per image category,
 * all built with the same parent frame, imaging proxy, overview listener and application.
 * setImages gives each category's list to its grid and keeps the lists so setPanelSizes can tell
 * whether anything is loaded. clearSelection, frameMoved and the visible case of setVisible pass
 * the call on to every grid in m_Panels. When the panel is shown, each grid refreshes its
 * selection first, and only grids with at least one selected image stay visible. The grids and
 * m_Panels are built in the constructor, so they are set before any other method runs.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RxPanel;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImageLayout;

public class ImgComparePanel extends RxPanel
{
    /**
     * These lists are read only by setPanelSizes, to skip resizing when every category is null or
     * empty.
     */
    private ArrayList<CDecodedImage> m_PanImages;
    private ArrayList<CDecodedImage> m_PhotoImages;
    private ArrayList<CDecodedImage> m_CephImages;
    private ArrayList<CDecodedImage> m_IntraImages;
    private ArrayList<CDecodedImage> m_OtherImages;
    private ArrayList<CDecodedImage> m_CBCTImages;
    
    private ImageGridPanel m_PanPanel;
    private ImageGridPanel m_CephPanel;
    private ImageGridPanel m_IntraPanel;
    private ImageGridPanel m_OtherPanel;
    private ImageGridPanel m_PhotoPanel;
    private ImageGridPanel m_CBCTPanel;

    /**
     * The order here (Pan, Ceph, Intra, Other, Photo, CBCT) is the left-to-right column order in
     * the layout.
     */
    private ImageGridPanel[] m_Panels;
    
    private IImagingProxy m_ImagingProxy;
    private final GridBagLayout m_GridBagLayout = new GridBagLayout();
	private IRxApplication m_App;
    
    public ImgComparePanel(Frame parent, IImagingProxy imagingproxy, int maxHeight, IImgOverviewListener imgOverviewListener, IRxApplication app)
    {
        super(0, null);
        m_App = app;
        m_ImagingProxy = imagingproxy;
        create_GUI(parent, maxHeight, imgOverviewListener);
    }
    
    /**
     * Asks each grid in turn, passing null as the second argument, and stops at the first one that
     * reports the image open; false only when none do.
     */
    public boolean isImageOpen(CDecodedImage cdimage){
    	if (m_PanPanel.isImageOpen(cdimage, null)){
    		return true;
    	} else if (m_CephPanel.isImageOpen(cdimage, null)){
    		return true;
    	} else if (m_IntraPanel.isImageOpen(cdimage, null)){
    		return true;
    	} else if (m_OtherPanel.isImageOpen(cdimage, null)){
    		return true;
    	} else if (m_PhotoPanel.isImageOpen(cdimage, null)){
    		return true;
    	} else if (m_CBCTPanel.isImageOpen(cdimage, null)){
    		return true;
    	}
    	return false;
    }
    
    /**
     * The parameter order differs from the column order, and camImages goes to the photo grid.
     */
    public void setImages(ArrayList<CDecodedImage> panImages, ArrayList<CDecodedImage> cbctImages, ArrayList<CDecodedImage> cephImages, ArrayList<CDecodedImage> intraImages, ArrayList<CDecodedImage> otherImages, ArrayList<CDecodedImage> camImages)
    {
        m_PanImages = panImages;
        m_CBCTImages = cbctImages;
        m_CephImages = cephImages;
        m_IntraImages = intraImages;
        m_OtherImages = otherImages;
        m_PhotoImages = camImages;
        m_PanPanel.setImages(panImages);
        m_CBCTPanel.setImages(cbctImages);
        m_CephPanel.setImages(cephImages);
        m_IntraPanel.setImages(intraImages);
        m_OtherPanel.setImages(otherImages);
        m_PhotoPanel.setImages(camImages);
        // Clearing after the lists are replaced stops a selection made on the old images from
        // carrying over.
        clearSelection();
        revalidate();
        repaint();
    }

    private void create_GUI(Frame parent, int nMaxHeight, IImgOverviewListener imgOverviewListener)
    {
        m_PanPanel = new ImageGridPanel(parent, m_ImagingProxy,imgOverviewListener, m_App);
        m_CephPanel = new ImageGridPanel(parent, m_ImagingProxy,imgOverviewListener, m_App);
        m_IntraPanel = new ImageGridPanel(parent, m_ImagingProxy,imgOverviewListener, m_App);
        m_OtherPanel = new ImageGridPanel(parent, m_ImagingProxy,imgOverviewListener, m_App);
        m_PhotoPanel = new ImageGridPanel(parent, m_ImagingProxy,imgOverviewListener, m_App);
        m_CBCTPanel = new ImageGridPanel(parent, m_ImagingProxy,imgOverviewListener, m_App);
        
        // Only the intra grid changes entry 2 of its layout config; the other grids keep their
        // defaults.
        m_IntraPanel.m_Config[2] = new ImageLayout(new int[] { 2 }, 1);
        
        ImageGridPanel[] panels = new ImageGridPanel[] { 
                m_PanPanel, m_CephPanel, m_IntraPanel, m_OtherPanel, m_PhotoPanel, m_CBCTPanel 
        };
        
        m_Panels = panels;
        
        setLayout(m_GridBagLayout);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;      
        gbc.weighty = 1.0;
        
        // Each grid's main panel goes in the next column of row 0, with gridx running 0 to 5.
        // Every column has weightx 1.0, so spare width is split evenly, and fill BOTH with weighty
        // 1.0 lets the columns stretch vertically as well.
        for (int n = 0;n < m_Panels.length;n++)
        {
            add(m_Panels[n].getMainPanel(), gbc);
            gbc.gridx = gbc.gridx +1;
            gbc.weightx = 1.0;
        }
        
        setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
    }

    public void clearSelection()
    {
        for (int n = 0;n < m_Panels.length;n++)
        {
            m_Panels[n].clearSelection();
        }
    }
    
    @Override
    public void setVisible(boolean bVisible)
    {
        super.setVisible(bVisible);
        
        // Selections are refreshed before setPanelSizes because the visibility of each grid
        // depends on getNumSelected.
        if (bVisible == true)
        {
            for (int n = 0;n < m_Panels.length;n++)
            {
                m_Panels[n].updateSelection();
            }
            setPanelSizes();
        }
    }
    
    public void frameMoved()
    {
    	for (ImageGridPanel igp : m_Panels)
    		igp.frameMoved();
    }

    /**
     * When all six lists are null or empty, this returns without touching visibility, so the grids
     * keep their previous state. Otherwise a grid with no selected images is hidden. For example,
     * if only the pan grid has 2 selected, only column 0 stays shown, and GridBagLayout gives it
     * the freed width because it ignores hidden components.
     */
    private void setPanelSizes()
    {
        if ((m_PanImages == null || m_PanImages.isEmpty()) && (m_CephImages == null || m_CephImages.isEmpty()) && 
             (m_IntraImages == null || m_IntraImages.isEmpty()) && (m_OtherImages == null || m_OtherImages.isEmpty()) &&
        	 (m_PhotoImages == null || m_PhotoImages.isEmpty()) && (m_CBCTImages == null || m_CBCTImages.isEmpty())) return;

        for (int n = 0;n < m_Panels.length;n++)
        {
            m_Panels[n].getMainPanel().setVisible(m_Panels[n].getNumSelected()>0);   
        }
        
        revalidate();
    }    
}
