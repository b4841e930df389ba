/*
 * Side-panel group that shows the current shell's intraoral image as a single slider element for
 * its transparency, under a header with delete and visibility (eye) buttons. updateContent
 * rebuilds the element map from the UI's shell: when an intraoral image exists it shows the panels
 * and a slider seeded from that image's transparency, otherwise it hides them. Slider moves,
 * delete clicks and eye clicks are forwarded to SmileDesignUI, and both delete paths rerun
 * updateContent so the panel follows the shell's current state.
 */
package renvitec.smiledesign.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import renvitec.smiledesign.Shell;
import renvitec.smiledesign.SmileDesignUI;
import renvitec.ui.ObjectSelectionElement;
import renvitec.ui.ObjectSelectionGroup;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

public class IntraObjectBrowserGroup extends ObjectSelectionGroup
{
    private Integer m_CurrentId = null;
    private DecimalFormat m_TreeDigitFormat = new DecimalFormat("0.000");

    private Frame m_Parent;

    SmileDesignUI m_UI;

    Color m_Color = LAFConstants.GREY1;
    Color m_HeaderColor = LAFConstants.GREY0;

    /**
     * Builds the group without a SmileDesignUI, so m_UI stays null: updateContent always takes the
     * hidden branch, and the delete and eye handlers do nothing.
     */
    public IntraObjectBrowserGroup(Frame parent, int maxWidth)
    {
        super(parent, maxWidth, LAFConstants.GREY0, false);
        m_Parent = parent;
    }

    /**
     * Takes the owner frame and maximum width from the UI's main image frame, and keeps the UI so
     * the shell and its intraoral image can be read later.
     */
    public IntraObjectBrowserGroup(SmileDesignUI ui)
    {
        super(ui.getMainImageFrame().getMainFrame(),
                ui.getMainImageFrame().getToolsHolderPanelWidth(),
                Color.WHITE, false);
        m_Parent = ui.getMainImageFrame().getMainFrame();
        m_UI = ui;
        setId("IntraObjectBrowserGroup");
    }

    /**
     * The header element gets delete and eye buttons but no color button or checkbox, and delete
     * confirmation is switched off; the closing updateContent sets panel visibility from the
     * current shell.
     */
    @Override
    protected void createToolPanels()
    {
        RxLogWriter.LOG.debug("AnnotationObjectBrowserGroup::createToolPanels()");

        m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, false);
        m_ToolElement.showDeleteButton(true);

        m_ToolElement.showEyeButton(true);
        m_ToolElement.showColorButton(false);
        m_ToolElement.showCheckBox(false);
        m_ToolElement.setHeaderGradient(false);
        m_ToolElement.createToolPanel("IO Image");
        m_ToolElement.setAskDeleteConfirmation(false);

        m_ToolPanel.add(m_ToolElement.getBasePanel());
        
        m_BasePanel.add(m_ToolPanel);
        m_BasePanel.setOpaque(false);

        updateContent();
    }

    @Override
    public Color getColumnBackgroudColor() {
        return m_Color;
    }

    @Override
    public Color getHeaderBackgroudColor() {
        return m_HeaderColor;
    }

    public void updateContent()
    {
        // A fresh map on every call drops the previous slider element, so repeated calls do not
        // stack duplicate sliders.
        m_ElementGroups = new HashMap<>();

        boolean show = false;

        String groupKey = "default";

        if(m_UI!=null
           &&m_UI.getShell()
                 !=null&&m_UI.getShell().getIntraImage()!=null)
        {
            if(m_ToolPanel != null)
            {
                m_ToolPanel.setVisible(true);
            }
            if(m_BasePanel!=null)
            {
                m_BasePanel.setVisible(true);
                m_BasePanel.revalidate();
            }

            ImageIcon sliderIntraIcon = ResImg.loadIcon("i_slider_superimposed_20.png", false);

            int transparency = 0;
            Shell shell = m_UI.getShell();
            if(shell!=null&&shell.getIntraImage()!=null)
            {
                // The cast requires the shell's intraoral image to be a LayerImage; its
                // transparency seeds the slider, e.g. 40 places the knob at 40 on the 0 to 100
                // range.
                LayerImage image = (LayerImage)shell.getIntraImage();
                transparency = image.getTransparency();
            }

            // slider controlling the transparency of the intraoral image
            ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth, false);
            element.setPadding(16, 5, 16, 5);
            // sliderValueChanged ignores the id and forwards the value unchanged, so the 0 to 100
            // range set here is exactly what the UI receives.
            element.createImageSliderElementPanel(0, sliderIntraIcon, 0, 100,
                    transparency, 3, ResImg.L_INTRAORAL_TRANSPARENCY,
                    "ResImg.L_INTRAORAL_TRANSPARENCY", null, 1.0);
            addElement(groupKey, element);
            element.setSelected(true);

            updateElements(false, false);

            // Returning here skips the hide branch below.
            return;
        }

        // Without a UI, shell or intraoral image, both panels are hidden, and the repaint clears
        // whatever was drawn before.
        if(m_ToolPanel != null)
        {
            m_ToolPanel.setVisible(false);
        }
        if(m_BasePanel!=null)
        {
            m_BasePanel.setVisible(false);
            m_BasePanel.revalidate();
            m_BasePanel.repaint();
        }

        updateElements(false, false);
    }

    protected void updateSelectState()
    {

    }

    @Override public void elementSelected(int elementId, int clickCount)
    {
        RxLogWriter.LOG.debug("elementSelected() elementId: "+elementId);

        updateSelectState();
    }

    /**
     * Removes the shell's intraoral image whatever is selected, then updateContent rereads the
     * shell and hides the group if no intraoral image is left.
     */
    @Override
    public void deleteSelected()
    {
        if(m_UI != null&&m_UI.getShell()!=null)
        {
            m_UI.deleteIntraImage();
            updateContent();
        }
    }

    /**
     * Element id and type are only logged; the same intraoral delete and refresh as deleteSelected
     * follow.
     */
    @Override public void deleteElement(int elementId,
            int elementType)
    {
        RxLogWriter.LOG.debug("deleteElement : "+elementId+" type:"+elementType);

        if(m_UI != null&&m_UI.getShell()!=null)
        {
            m_UI.deleteIntraImage();
            updateContent();
        }

    }

    @Override public void elementColorChanged(int elementId,
            Color newColor, int objectType)
    {
        RxLogWriter.LOG.debug("elementColorChanged : "
                              +elementId+" type:"+objectType);
    }

    /**
     * A selected eye maps to type 1 and a deselected one to 0 before the call to onShowIntraOral.
     */
    @Override public void eyeSelected(boolean selected)
    {
        RxLogWriter.LOG.debug("IntraObjectBrowser::eyeSelected");

        if(m_UI != null&&m_UI.getShell()!=null)
        {
            int type = 0;

            if(selected)
                type = 1;

            m_UI.onShowIntraOral(type);

        }
    }

    @Override public void colorOfSelectedChanged(Color newColor)
    {
        RxLogWriter.LOG.debug("colorOfSelectedChanged");
    }

    @Override public void onElementProperties(int elementId, int type)
    {
        RxLogWriter.LOG.debug("onElementProperties : "+elementId+" type:"+type);
    }
    @Override public void onUpButton(int elementId)
    {
        RxLogWriter.LOG.debug("onUpButton : "+elementId);
    }

    @Override public void onDownButton(int elementId)
    {
        RxLogWriter.LOG.debug("onDownButton : "+elementId);
    }

    @Override public void toolDoubleClicked()
    {
        super.toolDoubleClicked();
        RxLogWriter.LOG.debug("toolDoubleClicked");
    }

    JPanel m_ObjectBrowserPanel = null;
    JPanel m_ObjectBrowserLabelPanel = null;

    /**
     * Wraps the base panel in a centered flow panel with a two-pixel red line border, kept in
     * m_ObjectBrowserPanel, and then refreshes the content.
     */
    public void createObjectBrowserGroup()
    {
        JPanel basePanel = this.getBasePanel();

        m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(FlowLayout.CENTER);
        m_ObjectBrowserPanel.add(basePanel);
        m_ObjectBrowserPanel.setOpaque(false);
        m_ObjectBrowserPanel.setAlignmentX(0.5f);
        m_ObjectBrowserPanel.setOpaque(true);
        m_ObjectBrowserPanel.setBorder(BorderFactory.createLineBorder(Color.RED, 2));


        updateContent();
    }

    /**
     * Every slider in the group reports here; the id is dropped and the value goes straight to the
     * UI's intraoral transparency setter.
     */
    @Override public void sliderValueChanged(int id, int val)
    {
        m_UI.setTransparencyIntraSliderValue(val);
    }

    /**
     * Always reports one selected element, whatever updateContent built.
     */
    @Override public int getSelectedElementCount()
    {
        return 1;
    }

    /**
     * Dialogs belong to the main image frame's dialog parent when the UI and that frame exist;
     * otherwise the superclass chooses the owner.
     */
    @Override public Frame getDialogOwner()
    {
        if(m_UI != null && m_UI.getMainImageFrame() != null)
        {
            return m_UI.getMainImageFrame().getDialogParent();
        }

        return super.getDialogOwner();
    }

    /**
     * m_ToolElement exists only after createToolPanels has run; an earlier call fails with a
     * NullPointerException.
     */
    public void setEyeButtonSelected(boolean on)
    {
        m_ToolElement.setEyeButtonSelected(on);
    }
}
