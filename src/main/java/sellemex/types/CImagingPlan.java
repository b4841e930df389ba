/*
 * Pairs an ImagingPlan with its ordered list of PlanImage slots and answers queries about them. A
 * slot counts as filled or free depending on its image ID and exposure date. Change listeners are
 * kept in a static list shared by every instance, so planChanged notifies the same listeners
 * whatever plan is passed. Because the list is static, Java serialization of an instance carries
 * only the plan and its images, never the listeners.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.iclient.IPlanChangeListener;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;

public class CImagingPlan implements Serializable {

    private ImagingPlan m_ImagingPlan;

    private LinkedList<PlanImage> m_PlanImages;

    /**
     * Created lazily by the first addPlanChangeListener call; until then planChanged does nothing.
     */
    private static LinkedList<IPlanChangeListener> m_Listeners;

    public CImagingPlan(ImagingPlan plan, LinkedList<PlanImage> planImages) {
        super();
        m_ImagingPlan = plan;
        m_PlanImages = planImages;
    }

    public ImagingPlan getPlan() {
        return m_ImagingPlan;
    }

    public static void addPlanChangeListener(IPlanChangeListener listener) {
        if (m_Listeners == null) {
            m_Listeners = new LinkedList<>();
        }
        // Duplicate registration is skipped using the listener's equals, so a listener is called
        // at most once per change.
        if (!m_Listeners.contains(listener))
            m_Listeners.add(listener);
    }

    public static void planChanged(CImagingPlan plan) {
        if (m_Listeners == null) {
            return;
        }
        // Listeners are called in the order they were registered.
        for (IPlanChangeListener ls : m_Listeners) {
            ls.imagingPlanChanged(plan);
        }
    }

    public void setPlan(ImagingPlan plan) {
        m_ImagingPlan = plan;
    }

    public LinkedList<PlanImage> getPlanImages() {
        return m_PlanImages;
    }

    /**
     * Counts only slots holding an image, meaning an image ID greater than zero.
     */
    public int getImageCount() {
        int cnt = 0;
        if (m_PlanImages == null) {
            return cnt;
        }
        for (PlanImage pimage : m_PlanImages) {
            if (pimage.getImageID() > 0) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * An imageType of zero or less matches every type. A slot is free only when both its image ID
     * and exposure date are exactly 0, e.g. a slot with ID 0 and a nonzero exposure date is not
     * counted.
     */
    public int getFreeCount(int imageType) {
        int cnt = 0;
        if (m_PlanImages == null) {
            return cnt;
        }
        for (PlanImage pimage : m_PlanImages) {
            if (imageType > 0 && pimage.getImageType() != imageType)
                continue;
            if (pimage.getImageID() != 0 || pimage.getExposureDate() != 0)
                continue;
            ++cnt;
        }
        return cnt;
    }

    public int getPlanImageCount() {
        int cnt = 0;
        if (m_PlanImages != null) {
            cnt =  m_PlanImages.size();
        }
        return cnt;
    }

    public String getPlanTitle() {
        String title = null;
        if (m_ImagingPlan != null) {
            title = m_ImagingPlan.getPlanTitle();
        }
        // Never returns null: a missing plan or title gives an empty string.
        return title == null ? "" : title;
    }

    public void addPlanImage(PlanImage planImage) {
        if (m_PlanImages == null) {
            m_PlanImages = new LinkedList<>();
        }
        m_PlanImages.add(planImage);
    }

    /**
     * Returns the first slot whose plan image ID matches, or null if none does.
     */
    public PlanImage getPlanImage(int planImageID) {
        if (m_PlanImages == null) {
            return  null;
        }
        for (PlanImage planImage : m_PlanImages) {
            if (planImage.getPlanImageID() == planImageID) {
                return planImage;
            }
        }
        return null;
    }

    /**
     * Returns the first slot in list order with no image (ID and exposure date both zero or less)
     * and the exact image type. A toothMask or templateImageID of zero or less acts as a wildcard,
     * e.g. toothMask 0 accepts any tooth mask.
     */
    public PlanImage findFreeImage(int imageType, int toothMask, int templateImageID) {
        if (m_PlanImages == null) {
            return  null;
        }
        for (PlanImage planImage : m_PlanImages) {
            if (planImage.getImageID() > 0 || planImage.getExposureDate() > 0) continue;
            if (planImage.getImageType() != imageType) continue;
            if (toothMask > 0 && planImage.getToothMask() != toothMask) continue;
            if (templateImageID > 0 && planImage.getTemplateImageID() != templateImageID) continue;
            return planImage;
         }
        return null;
    }

    /**
     * Builds new plan and slot objects through their copy constructors, so the clone has its own
     * list. The clone's list is empty rather than null when the source had none. A null cplan
     * throws NullPointerException at the getPlan call.
     */
    public static CImagingPlan cloneCPlan(CImagingPlan cplan) {
        ImagingPlan newPlan = new ImagingPlan(cplan.getPlan());
        LinkedList<PlanImage> planImages = cplan.getPlanImages();
        LinkedList<PlanImage> newPlanImages = new LinkedList<>();
        if (planImages != null) {
            for (PlanImage p : planImages) {
                PlanImage planImage = new PlanImage(p);
                newPlanImages.add(planImage);
            }
        }
        return new CImagingPlan(newPlan, newPlanImages);
    }
}
