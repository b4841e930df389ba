/*
 * Converts between composite domain objects and flat lists of SyncObject records, in both
 * directions. marshallObject flattens one composite into its head record followed by its dependent
 * records, and recurses through marshallObjects for nested composites. unmarshallObjects groups a
 * flat list by exact runtime class with syncObjectsToMap, then switches on the proxy call name to
 * choose which composite to rebuild, linking children to parents by matching ID fields. Several
 * private helpers remove the records they match from the grouped lists, so within one unmarshall
 * the order of the steps decides which records later steps still see. Unknown object types and
 * unknown call names raise exceptions.
 */
package valritec.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ralradex.tools.RxLogWriter;
import ralradex.types.SyncObject;

import sellemex.types.CAnnotation;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImageOp;
import sellemex.types.CImagingPlan;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSleeve;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.CView3d;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroup;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.ImplantLib;
import sellemex.typesg.ImplantLibAttr;
import sellemex.typesg.PlanImage;
import sellemex.typesg.RxMatrix4d;
import sellemex.typesg.SleeveAttr;
import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.SurfaceParams;
import sellemex.typesg.Template;
import sellemex.typesg.TemplateImage;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Group;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.GroupPermission;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

/**
 * All methods are static and the class holds no fields, so separate calls share nothing except the
 * lists passed into them.
 */
public class SynchronizationMarshallingTools {
    /**
     * Dispatches on runtime type through an if/else instanceof chain, so the first matching branch
     * wins and the plain SyncObject branch near the end only catches records not claimed earlier.
     * Each branch emits the head record first and then its dependents, recursing for nested
     * composites. Null gives an empty list, and any type outside the chain throws
     * IllegalArgumentException naming the class.
     */
    public static ArrayList<SyncObject> marshallObject(Object obj) throws IllegalArgumentException {
        ArrayList<SyncObject> result = new ArrayList<>();
        if (obj == null) {
            return result;
        }
        // ImageInfo goes first, followed by attributes, params, overlays, matrices, views,
        // annotations, owned image groups, implants, surface params and image ops.
        // unmarshallObjects regroups records by class, so this order only matters within a class,
        // where the first record of the head class is taken as the head.
        if (obj instanceof CImage) {
            CImage cimage = (CImage)obj;
            result.add(cimage.getImageInfo());
            LinkedList<ImageAttrib> imageAttribs = cimage.getAttributes();
            if (imageAttribs != null) {
                result.addAll(imageAttribs);
            }
            LinkedList<ImageParam> imageParams = cimage.getImageParams();
            if (imageParams != null) {
                result.addAll(imageParams);
            }
            LinkedList<CSurfaceOverlay> stlOverlays = cimage.getCSurfaceOverlays();
            // The emptiness check only skips a call that would add nothing, because
            // marshallObjects returns an empty list for an empty input.
            if (stlOverlays != null && !stlOverlays.isEmpty()) {
                result.addAll(marshallObjects(stlOverlays));
            }
            LinkedList<CRxMatrix4d> orientationMatrices = cimage.getCRxMatrices();
            if (orientationMatrices != null && !orientationMatrices.isEmpty()) {
                result.addAll(marshallObjects(orientationMatrices));
            }
            List<CView3d> views = cimage.get3DViews();
            if (views != null && !views.isEmpty()) {
                result.addAll(marshallObjects(views));
            }
            LinkedList<CAnnotation> cannotations = cimage.getCAnnotations();
            // Annotations are flattened depth-first with duplicate IDs skipped, so a
            // sub-annotation reachable from two places is emitted only once.
            result.addAll( parseSyncObjectsFromCAnnotations(cannotations) );
            LinkedList<CImageGroup> imageGroups = cimage.getImageGroupsOwned();
            if (imageGroups != null && !imageGroups.isEmpty()) {
                result.addAll(marshallObjects(imageGroups));
            }
            LinkedList<CImplant> implants = cimage.getImplants();
            if (implants != null && !implants.isEmpty()) {
                result.addAll(marshallObjects(implants));
            }
            LinkedList<SurfaceParams> surfaceParams = cimage.getSurfaceParamsList();
            if (surfaceParams != null && !surfaceParams.isEmpty()) {
                result.addAll(surfaceParams);
            }
            LinkedList<CImageOp> cimageOps = cimage.getImageOps();
            // Image ops are checked for null only, and an empty list simply adds nothing.
            if (cimageOps != null) {
                result.addAll(marshallObjects(cimageOps));
            }
        } else if (obj instanceof CDicomAe) {
            CDicomAe cDicomAe = (CDicomAe)obj;
            // The AE record comes first and its attributes follow; on unmarshall, insertDicomAe
            // and updateDicomAe take the first DicomAe as the head.
            result.add(cDicomAe.getAe());
            result.addAll(cDicomAe.getAttributes());
        } else if (obj instanceof CGroup) {
            CGroup cgroup = (CGroup)obj;
            result.add(cgroup.getGroup());
            result.addAll(cgroup.getPermissions());
        } else if (obj instanceof CImageGroup) {
            CImageGroup cig = (CImageGroup)obj;
            result.add(cig.getGroup());
            result.addAll(cig.getGroupElements());
        } else if (obj instanceof CImageOp) {
          // CImageOp is itself a SyncObject and is emitted whole, so unmarshallObjects finds it
          // under the CImageOp.class key.
          result.add((CImageOp)obj);
        } else if (obj instanceof CImagingPlan) {
            CImagingPlan cip = (CImagingPlan)obj;
            result.add(cip.getPlan());
            result.addAll(cip.getPlanImages());
        } else if (obj instanceof CImplant) {
            CImplant cimplant = (CImplant)obj;
            result.add(cimplant.getImplant());
            // The sleeve is emitted itself, followed by its attributes. On unmarshall, the sleeve
            // is rejoined to its implant by implant ID, and the attributes are rejoined to the
            // sleeve by comparing their sleeve library external ID with the sleeve ID.
            CSleeve csleeve = cimplant.getSleeve();
            if (csleeve != null) {
                result.add(csleeve);
                for (SleeveAttr attr : csleeve.getAttributes()) {
                    result.add(attr);
                }
            }
            Abutment abutment = cimplant.getAbutment();
            if (abutment != null) {
                result.add(abutment);
            }
            // The implant attributes include the type 1 attribute whose int value holds the
            // abutment ID; unmarshallObjects uses that attribute to find the abutment again.
            LinkedList<ImplantAttrib> attrs = cimplant.getImplantAttribs();
            if (attrs != null) {
            	for (ImplantAttrib attr : attrs) {
            		result.add(attr);
            	}
            }
            List<CRxMatrix4d> matrices = cimplant.getCRxMatrices();
            if (!matrices.isEmpty()) {
            	result.addAll(marshallObjects(matrices));
            }
        } else if (obj instanceof CImplantLib) {
        	CImplantLib cImpLib = (CImplantLib) obj;
        	result.add(cImpLib.getImplantLib());
        	// The favorite attribute is optional; updateLibraryImplant rebuilds with or without it
        	// depending on whether an ImplantLibAttr record is present.
        	if (cImpLib.getFavoriteAttrib() != null) {
        		result.add(cImpLib.getFavoriteAttrib() );
        	}
        } else if (obj instanceof CPerson) {
            // Person, addresses and attributes are emitted in the same grouping that the person
            // and patient cases of unmarshallObjects read back.
            result.add(((CPerson)obj).getPerson());
            result.addAll(((CPerson)obj).getAddresses());
            result.addAll(((CPerson)obj).getAttributes());
        } else if (obj instanceof CRxMatrix4d) {
            result.add( ((CRxMatrix4d)obj).getRxMatrix() );
        } else if (obj instanceof CSurfaceOverlay) {
            CSurfaceOverlay cso = (CSurfaceOverlay)obj;
            result.add(cso.getSurfaceOverlay());
            // Both lists go through marshallObjects, so a null list adds nothing and each element
            // is dispatched by its own runtime type.
            result.addAll(marshallObjects(cso.getCRxMatrices()));
            result.addAll(marshallObjects(cso.getSurfaceOverlayAttribs()));
        } else if (obj instanceof CTemplate) {
            CTemplate ct = (CTemplate)obj;
            result.add(ct.getTemplate());
            // Only each template image's record is emitted; unmarshallObjects wraps each
            // TemplateImage in a new CTemplateImage again.
            for (CTemplateImage cti : ct.getCTemplateImages()) {
                result.add(cti.getTemplateImage());
            }
        } else if (obj instanceof CUser) {
            CUser cuser = (CUser)obj;
            result.add(cuser.getUser());
            result.addAll(cuser.getGroupMemberships());
            // The linked person is flattened by a recursive call, so its Person, Address and
            // PersonAttrib records follow the user's group memberships. insertUser and updateUser
            // rebuild it from the same list.
            if (cuser.getCPerson() != null) {
                result.addAll(marshallObject(cuser.getCPerson()));
            }
        } else if (obj instanceof CView3d) {
            CView3d cview = (CView3d)obj;
            result.add(cview.getView3d());
            result.addAll(cview.getViewAttributes());
            // Sub-views are flattened recursively into the same flat list. On unmarshall, all
            // View3d records are rebuilt side by side and then passed to
            // CView3d.formParentChildCViewRelation.
            if (!cview.getSubViews().isEmpty()) {
                result.addAll(marshallObjects(cview.getSubViews()));
            }
        } else if (obj instanceof SyncObject) {
            // A record that is already flat passes through as a one-element list.
            result.add((SyncObject)obj);
        } else {
            throw new IllegalArgumentException(SynchronizationMarshallingTools.class.getCanonicalName()
                    + "::marshallObject: Unknown Object: "
                    + obj.getClass().getCanonicalName());
        }
        return result;
    }

    /**
     * Concatenates the per-element results in list order, and a null list yields an empty result.
     * If any element has an unknown type, the IllegalArgumentException propagates and the partial
     * result is discarded.
     */
    public static ArrayList<SyncObject> marshallObjects(List<? extends Object> objects) throws IllegalArgumentException {
        ArrayList<SyncObject> result = new ArrayList<>();
        if (objects != null) {
            for (Object obj : objects) {
                result.addAll(marshallObject(obj));
            }
        }
        return result;
    }

    /**
     * Rebuilds composites from a flat record list for the named proxy call. Head records are read
     * with get(0), so each case expects at least one record of its head class. With none, the map
     * lookup yields null and the call throws NullPointerException. Records whose class the chosen
     * case never looks up are ignored.
     */
    public static ArrayList<Object> unmarshallObjects(List<SyncObject> objectList, String proxyCall) throws Exception {
        ArrayList<Object> result = new ArrayList<>();
        // The map's lists are fresh ArrayLists owned by this call, and objectList itself is only
        // read. Helpers below remove matched records from these lists, which changes what later
        // lookups in the same call return.
        Map<Class<? extends SyncObject>, ArrayList<SyncObject>> objectMap = syncObjectsToMap(objectList);
        switch(proxyCall) {
            case "insertCImagingPlan":
            case "updateCImagingPlan": 
            {
                // Only the first ImagingPlan is used; every PlanImage in the list is attached to
                // it without checking any ID.
                ImagingPlan plan = (ImagingPlan) objectMap.get(ImagingPlan.class).get(0);
                List<SyncObject> planImageObjList = objectMap.get(PlanImage.class);
                LinkedList<PlanImage> planImages = new LinkedList<>();
                for(SyncObject planImageObj : planImageObjList){
                    planImages.add( (PlanImage) planImageObj);
                }
                CImagingPlan cip = new CImagingPlan(plan, planImages);
                result.add(cip);
                break;
            }
            case "insertCPatient": 
            case "updateCPatient": 
            case "insertCPerson":
            case "updateCPerson": 
            {
                // One Person plus every Address and PersonAttrib in the list builds the result.
                // Addresses and attributes are optional, so missing lists leave them empty.
                Person person = (Person)objectMap.get(Person.class).get(0);
                LinkedList<Address> addrs = new LinkedList<>();
                List<SyncObject> objAddr = objectMap.get(Address.class);
                if (objAddr != null) {
                    for (SyncObject obj : objAddr) {
                        if (obj instanceof Address) {
                            addrs.add( (Address)obj );
                        }
                    }
                }
                LinkedList<PersonAttrib> attribs = new LinkedList<>();
                List<SyncObject> objAttribs = objectMap.get(PersonAttrib.class);
                if (objAttribs != null) {
                    for (SyncObject obj : objAttribs) {
                        if (obj instanceof PersonAttrib) {
                            attribs.add( (PersonAttrib) obj );
                        }
                    }
                }
                // The call name alone chooses the type. For example, "insertCPatient" builds a
                // CPatient, while "updateCPerson" builds a CPerson from the same three parts.
                if (proxyCall.equals("insertCPatient") 
                        || proxyCall.equals("updateCPatient")) {
                    result.add(new CPatient(person, attribs, addrs));
                }else{
                    result.add(new CPerson(person, attribs, addrs));
                }
                break;
            }
            case "insertCTemplate":
            case "updateCTemplate":
            {
                // The first Template is the head, and every TemplateImage in the list is wrapped
                // into its own CTemplateImage in input order.
                Template template = (Template)objectMap.get(Template.class).get(0);
                List<SyncObject> templateImages = objectMap.get(TemplateImage.class);
                LinkedList<CTemplateImage> ctemplateImages = new LinkedList<CTemplateImage>();
                if (templateImages != null) {
                    for (SyncObject tiObj : templateImages) {
                        CTemplateImage cti = new CTemplateImage((TemplateImage)tiObj);
                        ctemplateImages.add(cti);
                    }
                }
                CTemplate ctemplate = new CTemplate(template, ctemplateImages);
                result.add(ctemplate);
                break;
            }
            case "insertCView3d": 
            {
                // Without any View3d records this case returns an empty list rather than throwing.
                List<SyncObject> views = objectMap.get(View3d.class);
                if (views != null) {
                    List<SyncObject> attributes = objectMap.get(ViewAttrib.class);
                    if (attributes == null) {
                        // Missing view attributes are replaced by an empty list so constructCViews
                        // can iterate; each view then gets an empty attribute list.
                        attributes = new ArrayList<>();
                    }
                    LinkedList<CView3d> cviews = constructCViews(views, attributes);
                    if (!cviews.isEmpty()) {
                        // The first view is taken before cviews is reassigned by the relation
                        // call, so the single returned view is the one whose View3d came first in
                        // objectList.
                        CView3d firstObject = cviews.getFirst();
                        cviews = CView3d.formParentChildCViewRelation(cviews, cviews);
                        result.add(firstObject);
                    }
                }
                break;
            }
            case "insertDicomAe":
            case "updateDicomAe": 
            {
                DicomAe dicomAe = (DicomAe)objectMap.get(DicomAe.class).get(0);
                List<SyncObject> attrObjs = objectMap.get(DicomAeAttrib.class);
                LinkedList<DicomAeAttrib> attributes = new LinkedList<>();
                for (SyncObject attrObj : attrObjs) {
                    attributes.add( (DicomAeAttrib)attrObj );
                }
                CDicomAe cDicomAe = new CDicomAe(dicomAe, attributes, null);
                result.add(cDicomAe);
                break;
            }
            case "insertGroup": 
            case "updateGroup": 
            {
                // One Group with all GroupPermission records in the list, or an empty permission
                // list when there are none.
                Group group = (Group)objectMap.get(Group.class).get(0);
                List<SyncObject> groupPermissions = objectMap.get(GroupPermission.class);
                LinkedList<GroupPermission> permList = new LinkedList<>();
                if (groupPermissions != null) {
                    for (SyncObject perm : groupPermissions) {
                        permList.add( (GroupPermission)perm);
                    }
                }
                result.add(new CGroup(group, permList));
                break;
            }
            case "insertImage": 
            case "insertImage2": 
            case "updateImage": 
            {
                // The first ImageInfo becomes the image. Every later step attaches records to it,
                // some filtered by image or implant ID and some taken as they are.
                ImageInfo imageInfo = (ImageInfo) objectMap.get(ImageInfo.class).get(0);
                List<SyncObject> ipObjList = objectMap.get(ImageParam.class);
                LinkedList<ImageParam> ipList = new LinkedList<>();
                if(ipObjList != null){
                    for (SyncObject ipObj : ipObjList) {
                        ImageParam ip = (ImageParam)ipObj;
                        ipList.add(ip);
                    }
                }
                List<SyncObject> iaObjList = objectMap.get(ImageAttrib.class);
                LinkedList<ImageAttrib> iaList = new LinkedList<>();
                if (iaObjList != null){
                    for (SyncObject iaObj : iaObjList) {
                        ImageAttrib ia = (ImageAttrib) iaObj;
                        iaList.add(ia);
                    }
                }
                CImage cimage = new CImage(imageInfo, ipList, iaList);
                
                // CImageOp records sit under their own class key because marshallObject emits them
                // whole.
                List<SyncObject> cioJSONList = objectMap.get(CImageOp.class);
                LinkedList<CImageOp> cioList = new LinkedList<>();
                if (cioJSONList != null) {
                    for (Object cioJSON : cioJSONList) {
                        CImageOp cio = (CImageOp) cioJSON;
                        cioList.add(cio);
                    }
                }
                cimage.setImageOps(cioList);
                
                // All View3d records in the list are attached to this image; unlike overlays and
                // matrices, they are not filtered by image ID.
                List<SyncObject> views = objectMap.get(View3d.class);
                if (views != null) {
                    List<SyncObject> attributes = objectMap.get(ViewAttrib.class);
                    if (attributes == null) {
                        attributes = new ArrayList<>();
                    }
                    LinkedList<CView3d> cviews = constructCViews(views, attributes);
                    cviews = CView3d.formParentChildCViewRelation(cviews, cviews);
                    cimage.set3DViews(cviews);
                }
                // Overlays must be built before the matrix lookup below.
                // unmarshallCSurfaceOVerlays removes every RxMatrix4d it assigns to an overlay
                // from the map's list, so the image and implants only see matrices that no overlay
                // claimed.
                LinkedList<CSurfaceOverlay> surfaceOverlays = unmarshallCSurfaceOVerlays(objectMap);
                Iterator<CSurfaceOverlay> csoIt = surfaceOverlays.iterator();
                while (csoIt.hasNext()) {
                    CSurfaceOverlay cso = csoIt.next();
                    // Overlays for a different image are dropped here, but the matrices and
                    // attributes they claimed have already left the map's lists.
                    if (cimage.getImageID() != cso.getImageID()) {
                        csoIt.remove();
                    }
                }
                cimage.setCSurfaceOverlays(surfaceOverlays);
                List<SyncObject> surfaceParamObjs = objectMap.get(SurfaceParams.class);
                if(surfaceParamObjs != null){
                    LinkedList<SurfaceParams> surfaceParamsList = new LinkedList<>();
                    for (SyncObject sp : surfaceParamObjs) {
                        surfaceParamsList.add((SurfaceParams)sp);
                    }
                    cimage.setSurfaceParamsList(surfaceParamsList);
                }
                // Matrices are kept for the image when their image ID matches. The same list is
                // scanned again for each implant by implant ID, so a matrix matching both IDs ends
                // up in both places.
                List<SyncObject> matrixObjs = objectMap.get(RxMatrix4d.class);
                if(matrixObjs != null){
                    LinkedList<RxMatrix4d> matrices = new LinkedList<RxMatrix4d>();
                    for (Object matrixObj : matrixObjs) {
                        RxMatrix4d matrix = (RxMatrix4d)matrixObj;
                        if (matrix.getImageID() == imageInfo.getImageID()) {
                            matrices.add(matrix);
                        }
                    }
                    cimage.setRxMatrices(matrices);
                }
                List<SyncObject> implantObjs = objectMap.get(Implant.class);
                if(implantObjs != null){
                    LinkedList<CImplant> implants = new LinkedList<>();
                    // These lookups happen once, outside the implant loop; each implant then scans
                    // the full lists to pick out its own records by ID.
                    List<SyncObject> csleeveObjs = objectMap.get(CSleeve.class);
                    List<SyncObject> csleeveAttrObjs = objectMap.get(SleeveAttr.class);
                    List<SyncObject> abutmentObjs = objectMap.get(Abutment.class);
                    List<SyncObject> attributeObjs = objectMap.get(ImplantAttrib.class);
                    
                    for(SyncObject io : implantObjs){
                        Implant implant = (Implant) io;
                        CImplant cimplant = new CImplant(implant);
                        int implantID = implant.getImplantID();
                        // If an implant has several type 1 attributes, the last one scanned
                        // decides the abutment.
                        ImplantAttrib abutmentAttrib = null;
                        LinkedList<ImplantAttrib> attributes = new LinkedList<>();
                        if (attributeObjs != null) {
                            for (SyncObject attrObj : attributeObjs) {
                                ImplantAttrib attr = (ImplantAttrib)attrObj;
                                if (attr.getImplantID() == implantID) {
                                    attributes.add(attr);
                                    // attribute type 1 holds the abutment ID
                                    if (attr.getAttribType() == 1) {
                                        abutmentAttrib = attr;
                                    }
                                }
                            }
                        }
                        cimplant.setImplantAttribs(attributes);
                        // Each sleeve with this implant ID gets its attributes set, but setSleeve
                        // is called for every match, so the implant keeps the last match. For
                        // example, two sleeves with implant ID 3 leave the second one on implant
                        // 3.
                        if(csleeveObjs != null){
                            for(Object sleeveObj : csleeveObjs){
                                CSleeve csleeve = ((CSleeve) sleeveObj);
                                if (csleeve.getImplantID() == implantID) {
                                    LinkedList<SleeveAttr> sleeveAttributes = new LinkedList<SleeveAttr>();
                                    for(Object attrObj : csleeveAttrObjs){
                                        SleeveAttr attr = (SleeveAttr) attrObj;
                                        // Sleeve attributes belong to a sleeve when their sleeve
                                        // library external ID equals the sleeve's ID.
                                        if(attr.getSleeveLibExternalID() == csleeve.getSleeveID()){
                                            sleeveAttributes.add(attr);
                                        }
                                    }
                                    csleeve.setAttributes(sleeveAttributes);
                                    cimplant.setSleeve(csleeve);
                                }
                            }
                        }
                        // An abutment is linked only when the implant has a type 1 attribute and
                        // Abutment records exist. An attribute int value of 12 picks the Abutment
                        // with ID 12, and the last such match wins.
                        if (abutmentAttrib != null && abutmentObjs != null) {
                            for (Object abutmentObject : abutmentObjs) {
                                Abutment abutment = (Abutment) abutmentObject;
                                if (abutment.getAbutmentID() == abutmentAttrib.getIntValue()) {
                                    cimplant.setAbutment(abutment);
                                }
                            }
                        }
                        // Each implant gets a fresh list of the matrices whose implant ID matches,
                        // which is empty when none match or none are present.
                        LinkedList<RxMatrix4d> matrices = new LinkedList<RxMatrix4d>();
                        if(matrixObjs != null){
                            for (Object matrixObj : matrixObjs) {
                                RxMatrix4d matrix = (RxMatrix4d)matrixObj;
                                if(matrix.getImplantID() == implantID){
                                    matrices.add(matrix);
                                }
                            }
                        }
                        cimplant.setRxMatrices(matrices);
                        implants.add(cimplant);
                    }
                    cimage.setImplants(implants);
                }
                List<SyncObject> annotationObjectList = objectMap.get(Annotation.class);
                List<SyncObject> annotationVertexObjectList = objectMap.get(AnnotationVertex.class);
                if (annotationObjectList != null) {
                    // The vertex list may be null, in which case every annotation gets no
                    // vertices. The returned list holds only root annotations, and the deeper ones
                    // hang beneath them.
                    LinkedList<CAnnotation> cannotations = constructCAnnotations(annotationObjectList, annotationVertexObjectList);
                    formParentChildCAnnotationRelationship(cannotations);
                    cimage.setCAnnotations(cannotations);
                }
                List<SyncObject> imageGroupObjs = objectMap.get(ImageGroup.class);
                if(imageGroupObjs != null){
                    LinkedList<CImageGroup> imageGroups = new LinkedList<>();
                    List<SyncObject> imageGroupElemObjs = objectMap.get(ImageGroupElem.class);
                    // Each group gets the elements whose group ID equals its own; groups with no
                    // matching elements get an empty list.
                    for(SyncObject imGroupObj : imageGroupObjs){
                        ImageGroup imGroup = (ImageGroup) imGroupObj;
                        LinkedList<ImageGroupElem> imGroupElems = new LinkedList<>();
                        for(Object imGroupElemObj : imageGroupElemObjs){
                            if(imGroupElemObj instanceof ImageGroupElem){
                                ImageGroupElem imGroupElem = (ImageGroupElem)imGroupElemObj;
                                if(imGroupElem.getGroupID() == imGroup.getGroupID()){
                                    imGroupElems.add(imGroupElem);
                                }
                            }
                        }
                        CImageGroup cimGroup = new CImageGroup(imGroup, imGroupElems);
                        imageGroups.add(cimGroup);
                    }
                    cimage.setOwnedImageGroups(imageGroups);
                }
                result.add(cimage);
                break;
            }
            case "upsertCSurfaceOverlay":
                // Unlike the image case, every rebuilt overlay is returned, whatever its image ID.
                result.addAll(unmarshallCSurfaceOVerlays(objectMap));
                break;
            case "upsertImageGroup":
            {
                // The first ImageGroup receives every ImageGroupElem in the list without any group
                // ID check.
                ImageGroup ig = (ImageGroup) objectMap.get(ImageGroup.class).get(0);
                List<SyncObject> igeList = objectMap.get(ImageGroupElem.class);
                LinkedList<ImageGroupElem> elements = new LinkedList<ImageGroupElem>();
                if(igeList != null){
                    for(SyncObject ige : igeList){
                        elements.add((ImageGroupElem) ige);
                    }
                }
                CImageGroup cig = new CImageGroup(ig, elements);
                result.add( cig );
                break;
            }
            case "updateLibraryImplant": {
                ImplantLib implantLib = (ImplantLib) objectMap.get(ImplantLib.class).get(0);
                // The library attribute is optional; when present, only the first ImplantLibAttr
                // is used.
                if (objectMap.containsKey(ImplantLibAttr.class)) {
                    ImplantLibAttr implantLibAttr = (ImplantLibAttr) objectMap.get(ImplantLibAttr.class).get(0);
                    result.add(new CImplantLib(implantLib, implantLibAttr));
                }else{
                    result.add(new CImplantLib(implantLib));
                }
                break;
            }
            case "updateImageAttrib":
            case "updateImageParam":
            case "detachImageFromStudies":
            case "updateImageInfo":
            case "updateGroupAttrib":
            case "insertAssignment":
            case "updateAssignment":
            case "insertStudy":
            case "updateStudyImage":
            case "insertStudyImage":
            case "setClientName":
            case "updateStudy":
            case "updatePersonAttrib":
            case "insertPersonAttrib":
            case "deleteStudy":
            case "updateSurfaceOverlay":
            case "insertSurfaceOverlay":
            case "insertOverlay":
            case "updateOverlay":
            case "insertUserEvent":
            case "deleteTemplate":
            case "updateTemplate":
            case "updateImplant":
            case "updateLibraryAbutment":
            case "insertLibraryImplant":
            case "updateJawTrackingRecord":
            case "updateImagingPlan":
            case "updatePlanImage":
            case "saveImageSpecificBinaryFile":{
                // SyncConstants maps the call name to its head record class. The result is every
                // record of that class in input order, and everything else is dropped. If no
                // record of that class is present, get returns null and addAll throws
                // NullPointerException.
                Class<? extends SyncObject> soClass = SyncConstants.getHeadObjectFromProxyCall(proxyCall);
                result.addAll(objectMap.get(soClass));
                break;
            }
            case "updatePerson": {
                // Only the Person record is returned; any addresses or attributes in the list are
                // ignored for this call.
                Person person = (Person) objectMap.get(Person.class).get(0);
                result.add(person);
                break;
            }
                
            case "insertUser":
            case "updateUser":
            {
                User user = (User) objectMap.get(User.class).get(0);
                List<SyncObject> gmObjects = objectMap.get(GroupMembership.class);
                LinkedList<GroupMembership> gmList = new LinkedList<>();
                if(gmObjects != null){
                    for (SyncObject gm : objectMap.get(GroupMembership.class)) {
                        gmList.add((GroupMembership)gm);
                    }
                }
                // The recursive call regroups the same objectList into a new map and rebuilds the
                // person with addresses and attributes through the patient path. The CUser is
                // built from the first result that is a CPerson; if there is none, this case
                // returns an empty list.
                List<Object> objList = unmarshallObjects(objectList, "insertCPatient");
                for (Object obj : objList) {
                    if (obj instanceof CPerson) {
                        CPerson cperson = (CPerson) obj;
                        CUser cuser = new CUser(cperson, user, gmList, null);
                        result.add(cuser);
                        break;
                    }
                }
                break;
            }
            default: 
            {
                // Unknown call names are logged at info level and then raised as a checked
                // Exception carrying the same message.
                String msg = SynchronizationMarshallingTools.class.getCanonicalName() 
                    + "::unmarshallObjects: Unknown proxy call: " + proxyCall;
                RxLogWriter.LOG.info(msg);
                throw new Exception(msg);
            }
        }
        return result;
    }
    
    /**
     * Builds one CSurfaceOverlay per SurfaceOverlay record in input order, with the matrices and
     * attributes whose surface overlay ID matches. Matched records are removed from the map's own
     * lists when those lists exist, so each goes to the first overlay with that ID and later
     * lookups in the caller no longer see them. Returns an empty list when there are no overlays.
     */
    private static LinkedList<CSurfaceOverlay> unmarshallCSurfaceOVerlays(
            Map<Class<? extends SyncObject>, ArrayList<SyncObject>> objectMap) throws Exception {
        LinkedList<CSurfaceOverlay> csos = new LinkedList<>();
        List<SyncObject> surfaceOverlayObjs = objectMap.get(SurfaceOverlay.class);
        if (surfaceOverlayObjs == null) {
            return csos;
        }
        ArrayList<SyncObject> rxmatrix4dObjs = objectMap.get(RxMatrix4d.class);
        if (rxmatrix4dObjs == null) {
            // A missing matrix or attribute list is replaced by a local empty list; removals then
            // touch only that local list.
            rxmatrix4dObjs = new ArrayList<>();
        }
        ArrayList<SyncObject> surfOverlayAttribs = objectMap.get(SurfOverlayAttr.class);
        if (surfOverlayAttribs == null) {
            surfOverlayAttribs = new ArrayList<>();
        }
        
        for (SyncObject soo : surfaceOverlayObjs) {
            SurfaceOverlay so = (SurfaceOverlay)soo;
            // Both inner scans compare against this ID, and the removal during each scan keeps
            // later overlays from re-scanning records already claimed.
            int soID = so.getSurfaceOverlayID();
            LinkedList<RxMatrix4d> matrices = new LinkedList<>();
            Iterator<SyncObject> ito = rxmatrix4dObjs.iterator();
            while(ito.hasNext()){
                RxMatrix4d rxm4d = (RxMatrix4d)ito.next();
                if(rxm4d.getSurfaceOverlayID() == soID){
                    matrices.add(rxm4d);
                    ito.remove();
                }
            }
            ito = surfOverlayAttribs.iterator();
            LinkedList<SurfOverlayAttr> attribs = new LinkedList<>();
            while (ito.hasNext()) {
                SurfOverlayAttr attr = (SurfOverlayAttr)ito.next();
                if (attr.getSurfaceOverlayID() == soID) {
                    attribs.add(attr);
                    ito.remove();
                }
            }
            CSurfaceOverlay cso = new CSurfaceOverlay(so);
            cso.setRxMatrices(matrices);
            cso.setSurfaceOverlayAttribs(attribs);
            csos.add(cso);
        }
        return csos;
    }
    
    /**
     * Builds annotations with their vertices, then returns only the roots, those with parent ID 0.
     * Each remaining annotation is attached to the root whose ID equals its parent ID, or else to
     * another non-root annotation with that ID. One with no such parent is logged and left out of
     * the returned list. Matched vertices are removed from the passed list, so each
     * vertex goes to the first annotation with its ID.
     */
    private static LinkedList<CAnnotation> constructCAnnotations(List<SyncObject> annotationObjectList, List<SyncObject> annotationVertexObjectList){
        LinkedList<CAnnotation> cAnnList = new LinkedList<>();
        Iterator<SyncObject> annIt = annotationObjectList.iterator();
        while(annIt.hasNext()){
            Annotation annotation = (Annotation) annIt.next();
            LinkedList<AnnotationVertex> vertices = new LinkedList<>();
            if(annotationVertexObjectList != null){
                int annotationID = annotation.getAnnotationID();
                Iterator<SyncObject> vertIt = annotationVertexObjectList.iterator();
                while(vertIt.hasNext()){
                    AnnotationVertex vertex = (AnnotationVertex) vertIt.next();
                    if(vertex.getAnnotationID() == annotationID){
                        vertices.add(vertex);
                        vertIt.remove();
                    }
                }
            }
            CAnnotation cann = new CAnnotation(annotation, vertices);
            cAnnList.add(cann);
        }
        //Construct hierarchical structure of the CAnnotations
        LinkedList<CAnnotation> parents = new LinkedList<>();
        Iterator<CAnnotation> cannIt = cAnnList.iterator();
        while(cannIt.hasNext()){
            CAnnotation cann = cannIt.next();
            if(cann.getAnnotation().getParentID() == 0){
                parents.add(cann);
                cannIt.remove();
            }
        }
        // Non-roots look for a parent among the roots first, and then among the other non-roots.
        // Example: root 1, annotation 2 with parent 1, and annotation 3 with parent 2. Annotation
        // 2 is attached to root 1, annotation 3 is found through the second loop and attached to
        // 2, and only [1] is returned.
        cannIt = cAnnList.iterator();
        while(cannIt.hasNext()){
            CAnnotation child = cannIt.next();
            boolean parentFound = false;
            for (CAnnotation parent : parents) {
                if(parent.getAnnotationID() == child.getAnnotation().getParentID()){
                    parent.addChild(child);
                    parentFound = true;
                    break;
                }
            }
            if (!parentFound) {
                for (CAnnotation otherChild : cAnnList) {
                    // The identity check stops an annotation whose parent ID equals its own ID
                    // from being attached to itself.
                    if (child != otherChild && otherChild.getAnnotationID() == child.getAnnotation().getParentID()) {
                        otherChild.addChild(child);
                        parentFound = true;
                        break;
                    }
                }
            }
            if(!parentFound){
                RxLogWriter.LOG.info(SynchronizationMarshallingTools.class.getCanonicalName()+ "::constructCAnnotations: Could not find parent for annotation");
            }
        }
        return parents;
    }
    
    /**
     * Builds one CView3d per View3d in input order, each with the attributes whose view ID
     * matches. Matched attributes are removed from the passed list, so each attribute goes to the
     * first view with that ID and the caller's list shrinks. Attributes for unknown view IDs stay
     * in the list.
     */
    private static LinkedList<CView3d> constructCViews(List<SyncObject> views, List<SyncObject> attributes){
        LinkedList<CView3d> cviews = new LinkedList<>();
        for(Object viewObj : views){
            View3d view = (View3d) viewObj;
            LinkedList<ViewAttrib> attribs = new LinkedList<>();
            int viewID = view.getViewID();
            Iterator<SyncObject> attrIt = attributes.iterator();
            while(attrIt.hasNext()){
                ViewAttrib attr = (ViewAttrib)attrIt.next();
                if(attr.getViewID() == viewID){
                    attribs.add(attr);
                    attrIt.remove();
                }
            }
            CView3d cview = new CView3d(view);
            cview.setViewAttributes(attribs);
            cviews.add(cview);
        }
        return cviews;
    }
    
    /**
     * Starts the recursive walk with an empty set of seen IDs.
     */
    private static List<SyncObject> parseSyncObjectsFromCAnnotations( List<CAnnotation> cannotations ){
        return parseSyncObjectsFromCAnnotations( cannotations, new HashSet<Integer>() );
    }
    /**
     * Walks depth-first and emits each annotation, then its vertices, then its sub-annotations.
     * The ID set is shared across the recursion, so an annotation already emitted is skipped along
     * with its whole subtree. ID 0 bypasses the set and is emitted every time it is reached.
     * Example: root 5 with child 7, with 7 also listed at top level, gives 5, its vertices, 7 and
     * its vertices, with the second 7 skipped.
     */
    private static List<SyncObject> parseSyncObjectsFromCAnnotations( 
            List<CAnnotation> cannotations, Set<Integer> annotationIDs ){
        List<SyncObject> resultList = new ArrayList<>();
        for( CAnnotation cann : cannotations ){
            int annotationID = cann.getAnnotationID();
            if( annotationID != 0 ){
                if( !annotationIDs.add( annotationID ) ){
                    continue;
                }
            }
            resultList.add( cann.getAnnotation() );
            resultList.addAll( cann.getVertices() );
            List<CAnnotation> children = cann.getSubAnnotations();
            resultList.addAll( parseSyncObjectsFromCAnnotations( children, annotationIDs ) );
        }
        return resultList;
    }
    
    
    /**
     * For every annotation with a nonzero parent ID, attaches it to the first list member whose ID
     * matches, searching the whole list. Returns only the parent ID 0 annotations in order.
     * Children are not removed from the input list, and an annotation with no matching parent is
     * logged and stays detached.
     */
    private static LinkedList<CAnnotation> formParentChildCAnnotationRelationship(LinkedList<CAnnotation> cAnnList){
        LinkedList<CAnnotation> cannotations = new LinkedList<CAnnotation>();
        Iterator<CAnnotation> childIterator = cAnnList.iterator();
        while(childIterator.hasNext()){
            CAnnotation child = childIterator.next();
            int parentID = child.getAnnotation().getParentID();
            if(parentID == 0){
                cannotations.add(child);
                continue;
            }
            Iterator<CAnnotation> parentIterator = cAnnList.iterator();
            boolean foundParent = false;
            while(parentIterator.hasNext()){
                CAnnotation parent = parentIterator.next();
                if(parent.getAnnotationID() == parentID){
                    parent.addChild(child);
                    foundParent = true;
                    break;
                }
            }
            if(!foundParent){
                RxLogWriter.LOG.info(SynchronizationMarshallingTools.class.getCanonicalName()+ "::formParentChildCAnnotationRelationship: no parent found for CAnnotation: " + child + " (ID: " + child.getAnnotationID() + ")");
            }
        }
        return cannotations;
    }
    
    /**
     * Groups records by exact runtime class and keeps input order within each list. Example:
     * [ImageInfo a, ImageParam p1, ImageParam p2] gives {ImageInfo: [a], ImageParam: [p1, p2]}.
     * Because the key is getClass(), a subclass instance lands under its own class and is not
     * found by a lookup on its superclass.
     */
    private static Map<Class<? extends SyncObject>,ArrayList<SyncObject>> syncObjectsToMap(List<SyncObject> objects){
        Map<Class<? extends SyncObject>,ArrayList<SyncObject>> map = new HashMap<Class<? extends SyncObject>,ArrayList<SyncObject>>();
        for(SyncObject object: objects){
            @SuppressWarnings("unchecked")
            Class<? extends SyncObject> clss = (Class) object.getClass();
            // The first record of a class creates its list, and later records of that class are
            // appended to it, which is what makes get(0) return the earliest one.
            if(map.containsKey(clss)){
                map.get(clss).add(object);
            }else{
                ArrayList<SyncObject> newList = new ArrayList<SyncObject>();
                newList.add(object);
                map.put(clss, newList);
            }
        }
        return map;
    }
}
