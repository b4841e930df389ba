/*
 * Builds a browser panel that lists a UI's annotations in named groups and routes clicks, deletes
 * and color changes to the action and image controllers. updateAnnotations fills the parallel
 * arrays m_Views and m_Annotations and the element groups; each list element stores its array
 * index as its id, and every callback reads both arrays back through that id. The id of the active
 * annotation is kept in m_CurrentId, and updateSelectState turns it into the toggled element.
 * Because the callbacks index those arrays, updateAnnotations must run before any element exists.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;

/**
 * Diese Klasse steuert die Objektbrowsergruppe für Anntationen.
 */
public class AnnotationObjectBrowserGroup extends ObjectSelectionGroup implements ActionModeChangeListener
{
  /** Elter */
  private AbstractUI m_ParentUI;
  
  /** Key des UIs zu dem die Gruppe gehört */
  private String m_UIKey;
  
  /** Alle Views, die durch eine Anntation definiert sind. */
  private CView3d[] m_Views;
  
  /** Alle Annotationen */
  private CAnnotation[] m_Annotations;
  
  /** Image Controller */
  private ImageController m_ImageController;
  
  /** Action Controller */
  private ActionController m_ActionController;
  
  /** Id der aktuell ausgewählten Annotation */
  private Integer m_CurrentId = null;
  
  /** Digitformat für das Regionsvolumen */
  private DecimalFormat m_TreeDigitFormat = new DecimalFormat("0.000");
  
  /**
   * Konstruktor
   * 
   * @param imageController   Image Controller
   * @param actionController  Action Controller
   * @param ui                Elterndialog
   */
  public AnnotationObjectBrowserGroup(ImageController imageController, ActionController actionController, AbstractUI ui, String uiKey, int maxWidth, boolean dark)
  {
    super(ui.getDialogOwner(), maxWidth, Color.WHITE, dark);
    
    m_ImageController = imageController;
    m_ActionController = actionController;
    m_ParentUI = ui;
    m_UIKey = uiKey; 
    // Registers under the UI key so that actionModeChangePerformed can keep the eye button in step
    // with the controller's mode.
    m_ActionController.addModeChangeListener(m_UIKey, this);
  }

  @Override
  protected void createToolPanels()
  {
    // The tool element is the group header; its delete and eye buttons act on all
    // checkbox-selected elements through deleteSelected and eyeSelected.
    m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
    m_ToolElement.showDeleteButton(true);
    m_ToolElement.showEyeButton(true);
    m_ToolElement.createToolPanel(ResImg.L_ANNOTATIONS);
    m_ToolPanel.add(m_ToolElement.getBasePanel());
    m_BasePanel.add(m_ToolPanel);
  }
  
  /**
   * Mit dieser Methode werden die Elemente des Panels mit den übergebenen
   * Annotationen neu gebaut.
   * 
   * @param annotations
   */
  public void updateAnnotations(Hashtable<CView3d, CAnnotation> annotations)
  {
    // A null table leaves the previous arrays, groups and selection untouched.
    if(annotations == null)
      return;
    
    m_Views = new CView3d[annotations.size()];
    m_Annotations = new CAnnotation[annotations.size()];
    // Groups are rebuilt from scratch on every call, so elements from an earlier call are dropped.
    m_ElementGroups = new HashMap<>();
    double pixelSize = m_ImageController.getPixelSizeMM();
    boolean show = false;
    String name = null;
    String groupKey = null;
    // i moves on only for entries of view type 4, so element ids are dense indices of those
    // entries; slots past the last such entry may stay null, which is why later lookups skip null
    // annotations.
    int i=0;
    for(Enumeration e = annotations.keys(); e.hasMoreElements();)
    {
      CView3d view = (CView3d) e.nextElement();
      CAnnotation annotation = annotations.get(view);
      m_Views[i] = view;
      m_Annotations[i] = annotation;
      
      if(view.getViewType() == 4)
      {
        CView3d menuview = view;
        show = false;
        // The view name is split on ':'; part 1 is matched against this UI's view keys and part 2
        // becomes the label, for example "…:key:Label" gives "<group> : Label".
        String sp[] = view.getViewName().split(":");
        String vname = sp[1];
        if(Constant3D.axialOfThisModule(vname, m_UIKey))
        {
          groupKey = ResImg3D.L_AXIAL;
          name = groupKey + " : " + sp[2];
          show = true;
        }
        else if(Constant3D.sagittalOfThisModule(vname, m_UIKey))
        {
          groupKey = ResImg3D.L_SAGITTAL;
          name = groupKey + " : " + sp[2];
          show = true;
        }
        else if(Constant3D.coronalOfThisModule(vname, m_UIKey))
        {
          groupKey = ResImg3D.L_CORONAL;
          name = groupKey + " : " + sp[2];
          show = true;
        }
        else if(vname.endsWith("L"))
        {
          groupKey = "Left";
          name = groupKey + " : " + sp[2];
          show = true;
        }
        else if(vname.endsWith("R"))
        {
          groupKey = "Right";
          name = groupKey + " : " + sp[2];
          show = true;
        }
        else if(Constant3D.crossSecOfThisModule(vname, m_UIKey))
        {
          groupKey = ResImg3D.L_CROSS_SECTION;
          name = groupKey + " : " + sp[2];
          show = true;
        }
        else if(Constant3D.panoramicOfThisModule(vname, m_UIKey))
        {
          groupKey = ResImg3D.L_PANORAMIC;
          name = groupKey + " : " + sp[2];
          show = true;
        }
        else if(vname.equals(m_UIKey) || Constant3D.keyOfExplorerOriented(vname))
        {
          groupKey = "3D";
          // Only region types 23, 24 and 25 use a computed label; type 70 and all other types fall
          // back to part 2 of the name.
          if(annotation.getType() == 70)
          {
            name = groupKey + " : " + sp[2];
            show = true;  
          }
          else if(annotation.getType() == 25 
              || annotation.getType() == 24
              || annotation.getType() == 23)
          {
            // Regionen zeigen ihr Volumen (Voxelanzahl * Voxelgröße) in cm³
            double regionVolume = Integer.valueOf(sp[7]) * pixelSize * pixelSize * pixelSize / 1000.0;
            // Example: part 7 = 1000 voxels with a pixel size of 0.5 mm gives 1000 * 0.125 / 1000
            // = 0.125, shown as "0.125 cm³".
            name = groupKey + " : " + ResImg.L_REGION + " " + m_TreeDigitFormat.format(regionVolume) + " cm\u00b3";
            show = true;            
          }
          else
          {
            name = groupKey + " : " + sp[2];
            show = true;            
          }
        }   
        
        // When no branch matched, show stays false and name and groupKey keep stale values, so
        // nothing is added or logged for that entry.
        if(show)
        {
          ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
          element.createBasicElementPanel(i, name, annotation.getColor());
          element.showDeleteButton(true);
          
          Vector<ObjectSelectionElement> elements;
          if(m_ElementGroups.containsKey(groupKey))
          {
            elements = m_ElementGroups.get(groupKey);
          }
          else
          {
            elements = new Vector<>();
            m_ElementGroups.put(groupKey, elements);
          }
          elements.add(element);
          // Each list is re-sorted after every insert, using the elements' own ordering.
          Collections.sort(elements);
        }
        
        if(show)RxLogWriter.LOG.debug("view " + name);
        
        i++;     
      }                   
    }
    
    // The selection is applied again after the rebuild, because the new elements start untoggled.
    updateElements(false, false);
    updateSelectState();
  }
  
  /**
   * Selektierte Anntation setzen.
   * 
   * @param id
   */
  public void setCurrentId(Integer id)
  {
    m_CurrentId = id;
    updateSelectState();
  }
  
  /**
   * Selektierte Anntationsid holen
   * 
   * @return id der selektierten Annotationen
   */
  public Integer getCurrentId()
  {
    return m_CurrentId;
  }

  
  protected void updateSelectState()
  {
    // m_Annotations and m_ElementGroups are set together, so a null array also means there are no
    // groups yet.
    if(m_Annotations == null)
    {
      return;
    }
    
    // With no current id, elementId stays -1, which no element has, so every element is untoggled.
    int elementId = -1;
    if(m_CurrentId != null)
    {
      for(int i=0; i<m_Annotations.length; i++)
      {
        if(m_Annotations[i] == null)
          continue;
        int annoNum = m_Annotations[i].getAnnotationNumber();
        if(annoNum == m_CurrentId)
        {
          elementId = i;
          break;
        }        
      }
      // An id with no matching annotation returns early and keeps the existing toggle states.
      if(elementId < 0)
      {
        return;
      }
    }
    
    for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
    {
      Vector<ObjectSelectionElement> elements = entry.getValue();
      
      for(ObjectSelectionElement obe : elements)
      {
        if(obe.getId() == elementId)
        {
          obe.setToggled(true);
        }
        else
        {
          obe.setToggled(false);
        }
      }
    }
    
  }

  @Override
  protected void elementSelected(int elementId)
  {
    CAnnotation canno = m_Annotations[elementId];
    if(canno == null)
      return;
    
    int id = canno.getAnnotationNumber();
     
    // The null check comes first because comparing with the int id unboxes m_CurrentId.
    if(m_CurrentId != null && m_CurrentId == id)
    {
      // Clicking the active annotation again deselects it and deactivates it in the controller.
      m_CurrentId = null;
      m_ActionController.deActivateAnnotation(m_UIKey);
    }
    else
    {
      m_ActionController.setCubeEditMode(m_UIKey, false, 1000);
      CView3d view = m_Views[elementId];
      // A view with sub image view 1 fills both display slots, the main view in slot 0 and the sub
      // view in slot 1; otherwise only slot 0 is set.
      if(view.hasSubImageViews(1))
      {
        m_ParentUI.setView(0, view, false, true);
        m_ParentUI.setView(1, view.getSubImageView(1), true, false);
      }
      else
      {
        m_ParentUI.setView(0, view, true, true);
      }
      // The id is stored before activation, so activateAnnotation receives the new number.
      m_CurrentId = canno.getAnnotationNumber();
      m_ActionController.activateAnnotation(m_UIKey, m_CurrentId);
    }
  }
  
  @Override
  protected void deleteSelected()
  {
    // Names of all checked elements across all groups are collected and deleted in one call, then
    // the header selection is cleared.
    Vector<String> viewsToDelete = new Vector<>();
    for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
    {
      Vector<ObjectSelectionElement> elements = entry.getValue();
      
      for(ObjectSelectionElement obe : elements)
      {
        if(obe.isCheckboxSelected())
        {
          CView3d view = m_Views[obe.getId()];
          viewsToDelete.add(view.getViewName());
        }
      }
      
    }
    m_ParentUI.deleteViews(viewsToDelete);
    m_ToolElement.setSelected(false);    
  }

  @Override
  protected void deleteElement(int elementId, int elementType)
  {
    // elementType is not used; the view is found only by its index.
    CView3d view = m_Views[elementId];
    m_ParentUI.deleteView(view);
  }

  @Override
  protected void onElementProperties(int elementId, int type)
  {
    
  }

  @Override
  protected void onUpButton(int elementId)
  {
    
  }

  @Override
  protected void onDownButton(int elementId)
  {
    
  }

  @Override
  protected void eyeSelected(boolean selected)
  {
    // Shows or hides every annotation of this UI at once.
    m_ActionController.showAnnotations(m_UIKey, selected);
  }

  @Override
  protected void elementColorChanged(int elementId, Color newColor, int objectType)
  {
    CAnnotation oldCanno = m_Annotations[elementId];
    // The copy, not the stored object, carries the new color; updateAnnotation finds the original
    // by its annotation number, and m_Annotations only changes on the next updateAnnotations.
    CAnnotation newCanno = new CAnnotation(oldCanno);
    newCanno.setColor(newColor);
    m_ImageController.updateAnnotation(newCanno, oldCanno.getAnnotationNumber());
    m_ParentUI.updateViews();
  }

  @Override
  protected void colorOfSelectedChanged(Color newColor)
  {
    for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet())
    {
      Vector<ObjectSelectionElement> elements = entry.getValue();
      
      for(ObjectSelectionElement obe : elements)
      {
        if(obe.isCheckboxSelected())
        {
          CAnnotation oldCanno = m_Annotations[obe.getId()];
          CAnnotation newCanno = new CAnnotation(oldCanno);
          newCanno.setColor(newColor);
          m_ImageController.updateAnnotation(newCanno, oldCanno.getAnnotationNumber());
        }
      }
      // updateViews runs once per group, after that group's checked elements are recolored.
      m_ParentUI.updateViews();
    }
    m_ToolElement.setSelected(false);
  }

  @Override
  public void actionModeChangePerformed(ActionModeChangeEvent event)
  {
    int id = event.getID();
    boolean on = event.on();
    
    // Only mode id 82 is handled; its on state is mirrored onto the eye button.
    if(id == 82)
      m_ToolElement.setEyeButtonSelected(on);
  }

  @Override
  public void toolDoubleClicked()
  {
    super.toolDoubleClicked();
  }

}
