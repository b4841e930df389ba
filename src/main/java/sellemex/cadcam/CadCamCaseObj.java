package sellemex.cadcam;

import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CImage;

/**
 * CAD/CAM case container object with its attachments
 *
 */
public class CadCamCaseObj
{

    /**
     * Default order type is PlanCADEasy, set in the type field below.
     */
    public enum Type
    {
        PlanCADEasy,
        ModelAnalyzer;
    }

    /**
     * image object of the CAD/CAM case
     */
    CImage                  caseImgObj;

    /**
     * list of surface models attached to the case
     */
    LinkedList<CImage> surfaceModels;

    /**
     * list of PDF documents attached to the case
     */
    ArrayList<CImage>       orderFormPDFs;

    /**
     * if postponed order is preselected in list
     */
    boolean                                 isOrderPreselected;

    /**
     * type of order in case
     */
    Type    type    =       Type.PlanCADEasy;


    /**
     * constructor
     */
    public CadCamCaseObj(CImage caseImgObj)
    {
        // Both attachment lists stay null here until an add method creates them. Their getters can
        // return null.
        this.caseImgObj = caseImgObj;
    }


    /**
     * constructor
     */
    public CadCamCaseObj(CImage caseImgObj, LinkedList<CImage> surfaceModels, ArrayList<CImage> orderFormPDFs, boolean isOrderPreselected)
    {
        this.caseImgObj = caseImgObj;
        // The given lists are stored as passed, and either may be null. The add methods then
        // append to the caller's list.
        this.surfaceModels = surfaceModels;
        this.orderFormPDFs = orderFormPDFs;
        this.isOrderPreselected = isOrderPreselected;
    }


    /**
     * @return the caseImgObj
     */
    public CImage getCaseImgObj()
    {
        return caseImgObj;
    }


    /**
     * @param caseImgObj the caseImgObj to set
     */
    public void setCaseImgObj(CImage caseImgObj)
    {
        this.caseImgObj = caseImgObj;
    }


    /**
     * @return the surfaceModels
     */
    public LinkedList<CImage> getSurfaceModels()
    {
        // Returns the stored list itself, which may be null if nothing has been added or set.
        return surfaceModels;
    }


    /**
     * @param surfaceModels the surfaceModels to set
     */
    public void setSurfaceModels(LinkedList<CImage> surfaceModels)
    {
        this.surfaceModels = surfaceModels;
    }


    /**
     * @param surfaceModel the surfaceModel to add
     */
    public void addSurfaceModel(CImage surfaceModel)
    {
        // The list is created on first add, so adding works after the single-argument constructor.
        if (this.surfaceModels == null) {
            this.surfaceModels = new LinkedList<CImage>();
        }
        surfaceModels.add(surfaceModel);
    }


    /**
     * @return the orderFormPDFs
     */
    public ArrayList<CImage> getOrderFormPDFs()
    {
        return orderFormPDFs;
    }


    /**
     * @param orderFormPDFs the orderFormPDFs to set
     */
    public void setOrderFormPDFs(ArrayList<CImage> orderFormPDFs)
    {
        this.orderFormPDFs = orderFormPDFs;
    }


    /**
     * @param orderFormPDF the orderFormPDF to add
     */
    public void addOrderFormPDFs(CImage orderFormPDF)
    {
        if (this.orderFormPDFs == null) {
            this.orderFormPDFs = new ArrayList<CImage>();
        }
        orderFormPDFs.add(orderFormPDF);
    }


    /**
     * @return the isOrderPreselected
     */
    public boolean isOrderPreselected()
    {
        return isOrderPreselected;
    }


    /**
     * @param isOrderPreselected the isOrderPreselected to set
     */
    public void setOrderPreselected(boolean isOrderPreselected)
    {
        this.isOrderPreselected = isOrderPreselected;
    }


    /**
     * @return the type
     */
    public Type getType()
    {
        return type;
    }


    /**
     * @param type the type to set
     */
    public void setType(Type type)
    {
        this.type = type;
    }

}
