package torrotor.renderer;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.geometry.Cylinder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.RegionModel;
import torrotor.surgery.SurgeryPlane;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.RxMeshTools;
import sellemex.types_3d.RotationMatrix;

/**
 * Keeps one Switch per overlay kind and one mixed list, m_ControlledImplants, holding both
 * implant-type and surface overlays. Each update method rebuilds only its own half of that list.
 */
public class CubeRenderer implements VolRendListener, MouseBehaviorCallback {

    /**
     * Switches needed for implants, teeth, nerves and regions
     */
    RxSwitch m_ImplantSwitch;
    RxSwitch m_ProModelScrewSwitch;
    RxSwitch m_NerveSwitch;
    RxSwitch m_RegionSwitch;
    RxSwitch m_IOScanSwitch;
    RxSwitch m_SurgicalSplintSwitch;
    RxSwitch m_ProModelImplantSwitch;
    RxSwitch m_ToothSwitch;

    private Switch m_SurgicalPlaneSwitch;

    Vector<ControlledOverlay3D> m_ControlledImplants = new Vector<ControlledOverlay3D>();
    Hashtable<Integer, RxBranchGroup> m_ImplantBranches = new Hashtable<Integer, RxBranchGroup>();
    Hashtable<Integer, RxBranchGroup> m_ProModelScrewBranches = new Hashtable<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_IOScanBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_SurgicalSplintBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_SegmentBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_ProModelImplantBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_ToothBranches = new HashMap<Integer, RxBranchGroup>();
    HashMap<Integer, RxBranchGroup> m_NerveBranches = new HashMap<Integer, RxBranchGroup>();

    HashMap<Integer, RegionShape> m_Regions = new HashMap<Integer, RegionShape>();

    private ActionController m_ActionController;

    private int m_RendererType;

    HashMap<Integer, BranchGroup> m_Sleeves; // for the collar shape in case of a guided implant


    public void addSleeve( ImplantModel implant, SleeveHolder sleeve ) {

        BranchGroup bg = null;

        // The map is created lazily on the first sleeve, so there is never an old sleeve to detach
        // on that call.
        if( m_Sleeves == null ) {
            m_Sleeves = new HashMap<Integer, BranchGroup>();

        } else {
            bg = m_Sleeves.get( implant.getId() );
            if( bg != null ) {
                m_ImplantSwitch.removeChild( bg );
            }

        }

        bg = new BranchGroup();
        // ALLOW_DETACH is required so this group can later be removed from the live implant switch
        // when the sleeve is replaced.
        bg.setCapability( BranchGroup.ALLOW_DETACH );
        bg.setCapability( BranchGroup.ALLOW_CHILDREN_READ );
        bg.setCapability( BranchGroup.ALLOW_CHILDREN_WRITE );
        m_Sleeves.put( implant.getId(), bg );

        Appearance app = RxMeshTools.createImplantAppearance( implant.getColor(), true );

        TransparencyAttributes ta = new TransparencyAttributes();
        ta.setTransparency( 0.50f );
        // Screen-door transparency stipples pixels instead of blending, so the three parts need no
        // depth sorting against each other.
        ta.setTransparencyMode( TransparencyAttributes.SCREEN_DOOR );
        app.setTransparencyAttributes( ta );

        // Cylinder outer
        Cylinder cyl = new Cylinder( (float)(sleeve.collar_diam_outer / 2), (float)sleeve.collar_height, 1, 100, 1, app );
        Shape3D bod = cyl.getShape( Cylinder.BODY );
        // Detaches the body shape from the Cylinder so it can be added to the OrderedGroup below,
        // because a scene graph node may have only one parent. Only the first strip of the body
        // geometry is used afterwards.
        cyl.removeAllChildren();

        TriangleStripArray tsa = (TriangleStripArray)bod.getGeometry();
        int strip_counts[] = new int[tsa.getNumStrips()];
        tsa.getStripVertexCounts( strip_counts );
        for( int sc : strip_counts ) {
            RxLogWriter.LOG.debug( "STRIP:" + sc );
        }

        float[] coordinates = new float[strip_counts[0] * 3];
        tsa.getCoordinates( 0, coordinates );
        RxLogWriter.LOG.debug( "GEOMETRY:" + bod.getGeometry().getClass().getName() + ":"
                + tsa.getNumStrips() + ":coords:" + coordinates.length );

        // Cylinder inner
        Appearance innerApp = RxMeshTools.createImplantAppearance( implant.getColor(), true );

        TransparencyAttributes innerTa = new TransparencyAttributes();
        innerTa.setTransparency( 0.50f );
        innerTa.setTransparencyMode( TransparencyAttributes.SCREEN_DOOR );
        innerApp.setTransparencyAttributes( innerTa );

        // Primitive flags 5 add GENERATE_NORMALS_INWARD to GENERATE_NORMALS, so this copy is lit
        // from inside the bore. The copy built with flags 1 only supplies vertex positions for the
        // ring.
        Cylinder innerCylFaces = new Cylinder( (float)(sleeve.collar_diam_inner / 2), (float)sleeve.collar_height, 5, 100, 1, innerApp );
        Cylinder innerCyl = new Cylinder( (float)(sleeve.collar_diam_inner / 2), (float)sleeve.collar_height, 1, 100, 1, innerApp );
        Shape3D innerShape = innerCyl.getShape( Cylinder.BODY );
        innerCyl.removeAllChildren();

        Shape3D innerBod = innerCylFaces.getShape( Cylinder.BODY );
        innerCylFaces.removeAllChildren();

        TriangleStripArray innerStrips = (TriangleStripArray)innerShape.getGeometry();

        // Sized from the outer strip's vertex count. This holds only while both cylinders use the
        // same 100 x 1 subdivision, so change both constructors together.
        float[] innerCoordinates = new float[strip_counts[0] * 3];
        innerStrips.getCoordinates( 0, innerCoordinates );
        RxLogWriter.LOG.debug( "GEOMETRY:" + innerShape.getGeometry().getClass().getName() );


        int maxcc = -1;
        int mincc = -1;
        boolean has_opening = false;
        // Only a strictly positive angle position opens the ring. A position of exactly 0 degrees
        // is treated as a closed ring.
        if( sleeve.open_angle_pos > 0.0 ) {
            has_opening = true;
            // Maps degrees onto the 100 circumference divisions, rounded to nearest. For example,
            // pos 90 and width 40 give 19 and 31, which become 18 and 30 below. Ring vertex 2c
            // belongs to division c, so triangles with k in [36, 60) are left out.
            mincc = (int)( ( sleeve.open_angle_pos - sleeve.open_angle_width / 2 ) / 360.0 * 100.0 + 0.5 );
            maxcc = (int)( ( sleeve.open_angle_pos + sleeve.open_angle_width / 2 ) / 360.0 * 100.0 + 0.5 );
            // round down to even values
            mincc /= 2;
            mincc *= 2;
            maxcc /= 2;
            maxcc *= 2;
            RxLogWriter.LOG.debug( "sleeve:mincc:" + mincc + ":maxcc:" + maxcc );
        }

        // alternate the vertices of the outer and the inner cylinder
        float[] inner_top_coordinates = new float[coordinates.length];
        // Only logged. The ring triangles are counted separately in count.
        int triangles = (coordinates.length / 3) - 2;

        Vector3d v0 = new Vector3d();
        Vector3d v1 = new Vector3d();
        Vector3d v2 = new Vector3d();

        int n = 0;
        for (int i = 0, j = 0; i < inner_top_coordinates.length; i +=3, j++ )
        {
            if ( (j % 2)==0 )
            {
                inner_top_coordinates[i + 0] = coordinates[i + 0] ;
                inner_top_coordinates[i + 1] = coordinates[i + 1] ;
                inner_top_coordinates[i + 2] = coordinates[i + 2] ;
            }
            else
            {
                // Odd slots take inner vertex j-1, not j, so both cylinders contribute only their
                // even-indexed strip vertices, which is the same row of each body strip.
                // Alternating outer and inner vertices from that row forms a flat ring between the
                // two radii.
                inner_top_coordinates[i + 0] = innerCoordinates[i-3 +0] ;
                inner_top_coordinates[i + 1] = innerCoordinates[i-3 +1] ;
                inner_top_coordinates[i + 2] = innerCoordinates[i-3 +2] ;
            }
            n++;
        }
        // count the triangles outside the opening
        int count = 0;
        // This predicate must match the one in the fill loop exactly. The arrays below are sized
        // from count, and any mismatch overruns them.
        for( int k = 2; k < n; k++ ) {
            if( !has_opening || k < mincc * 2 || k >= maxcc * 2 ) {

                count++;
            }
        }

        RxLogWriter.LOG.debug( "TRIANGLES:" + triangles + ":NORMALS:" + n + ":V:" + strip_counts[0] + ":COUNT:" + count );
        int strip_counts2[] = new int[1];
        strip_counts2[0] =  count;

        TriangleArray topArray = new TriangleArray( count * 3, TriangleArray.COORDINATES | TriangleArray.NORMALS );
        float[] top_coordinates_strip = new float[count * 3 * 3];

        int stripPos = 0;
        // Triangle k of the strip uses ring vertices k-2, k-1 and k. Each triangle is copied out
        // as an independent triangle, so skipped ones leave a gap.
        for( int k = 2; k < n; k++ ) {
            if( !has_opening || k < mincc * 2 || k >= maxcc * 2 ) {
                top_coordinates_strip[stripPos * 3 + 0] = inner_top_coordinates[(k - 2) * 3 + 0];
                top_coordinates_strip[stripPos * 3 + 1] = inner_top_coordinates[(k - 2) * 3 + 1];
                top_coordinates_strip[stripPos * 3 + 2] = inner_top_coordinates[(k - 2) * 3 + 2];
                top_coordinates_strip[stripPos * 3 + 3] = inner_top_coordinates[(k - 1) * 3 + 0];
                top_coordinates_strip[stripPos * 3 + 4] = inner_top_coordinates[(k - 1) * 3 + 1];
                top_coordinates_strip[stripPos * 3 + 5] = inner_top_coordinates[(k - 1) * 3 + 2];
                top_coordinates_strip[stripPos * 3 + 6] = inner_top_coordinates[(k - 0) * 3 + 0];
                top_coordinates_strip[stripPos * 3 + 7] = inner_top_coordinates[(k - 0) * 3 + 1];
                top_coordinates_strip[stripPos * 3 + 8] = inner_top_coordinates[(k - 0) * 3 + 2];

                // stripPos counts vertices, three per triangle, and each vertex takes three
                // floats, hence the stripPos * 3 offsets.
                stripPos += 3;
            }
        }

        topArray.setCoordinates( 0, top_coordinates_strip );
        float[] top_normals = new float[count * 3 * 3];

        // Every ring vertex gets the +Y normal. This matches a ring lying in a plane perpendicular
        // to the cylinder axis.
        for (int i = 0; i < top_normals.length; i+=3 )
        {
            top_normals[i + 0] = 0 ;
            top_normals[i + 1] = 1 ;
            top_normals[i + 2] = 0 ;
        }

        topArray.setNormals( 0, top_normals );


        // Top outer
        Appearance topApp = RxMeshTools.createImplantAppearance( implant.getColor(), true );

        TransparencyAttributes topTa = new TransparencyAttributes();
        topTa.setTransparency( 0.50f );
        topTa.setTransparencyMode( TransparencyAttributes.SCREEN_DOOR );
        topApp.setTransparencyAttributes( topTa );

        Shape3D top = new Shape3D( topArray, topApp );

        // The new group is already registered in m_Sleeves at this point, but it is attached only
        // when the implant has a branch.
        RxBranchGroup rbg = m_ImplantBranches.get( implant.getId() );
        if( rbg == null ) {
            return;
        }
        ControlledOverlay3D ci3 = rbg.getControlledImplant3D();
        OverlayShape3D storedImplant = ci3.getImplantShape();

        RxLogWriter.LOG.debug( "IMPLANT LENGTH:" + implant.getlength_mm() );

        // The Cylinder is centred on the origin along Y, so half the height is added to lift its
        // bottom to collar_offset above the implant tip. For example, length 10, offset 1 and
        // height 4 put the centre at 13, spanning 11 to 15.
        Transform3D tf = new Transform3D();
        // move the sleeve upwards like the implant
        tf.setTranslation( new Vector3d( 0, sleeve.collar_offset + sleeve.collar_height/2
                + implant.getlength_mm(), 0 ) );

        TransformGroup tfxGrp2 = new TransformGroup( tf );
        tfxGrp2.setCapability( TransformGroup.ALLOW_CHILDREN_READ );
        tfxGrp2.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE );
        tfxGrp2.setCapability( TransformGroup.ALLOW_CHILDREN_EXTEND );


        // OrderedGroup renders its children in insertion order: inner wall, outer wall, then ring.
        // The reordering is kept stable for the screen-door transparent parts.
        OrderedGroup og = new OrderedGroup();
        og.addChild( innerBod );
        og.addChild( bod );
        og.addChild( top );
        tfxGrp2.addChild( og );

        TransformGroup tfxGrp = new TransformGroup( storedImplant.getImplantTfx() );
        tfxGrp.setCapability( TransformGroup.ALLOW_CHILDREN_READ );
        tfxGrp.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE );
        tfxGrp.setCapability( TransformGroup.ALLOW_CHILDREN_EXTEND );
        tfxGrp.addChild( tfxGrp2 );

        bg.addChild( tfxGrp );

        RxBranchGroup rxbg = m_ImplantBranches.get( implant.getId() );
        if( rxbg != null ) {
            RxLogWriter.LOG.debug( "CubeRenderer:addSleeve:adding to implant switch" );
            m_ImplantSwitch.addChild( bg );
        }

    }


    public void updateImplants( int currentId, Hashtable<Integer, RxBranchGroup> implantBranches, Hashtable<Integer, RxBranchGroup> surgeryScrewBranches ) {

        // Nothing changes until ControlledShape3D reports that adjustment is done, so the previous
        // branches and list stay in place.
        if( !ControlledShape3D.getAdjustmentDone() ) {
            return;
        }

        m_ImplantSwitch.removeAllChildren();
        m_ProModelScrewSwitch.removeAllChildren();

        m_ImplantBranches = implantBranches;
        m_ProModelScrewBranches = surgeryScrewBranches;
        // Keep the surface overlays, which updateSurfaceOverlays owns. The implant entries are
        // re-added from the new branches in updateImplantSelectState.
        Vector<ControlledOverlay3D> newControlledImplants = new Vector<ControlledOverlay3D>();
        for( ControlledOverlay3D controlledImp : m_ControlledImplants ) {
            if( controlledImp.isSurfaceOverlay() ) {
                newControlledImplants.add( controlledImp );
            }
        }
        m_ControlledImplants = newControlledImplants;

        updateImplantSelectState( currentId );

    }


    public void updateImplantSelectState( int currentId ) {

        // called from:
        // - updateImplants

        for( RxBranchGroup implantBranch : m_ImplantBranches.values() ) {
            ControlledOverlay3D controlledImplant = implantBranch.getControlledImplant3D();
            // Vector.contains uses equals, which prevents duplicates when an overlay is already
            // listed.
            if( !m_ControlledImplants.contains( controlledImplant ) ) {
                m_ControlledImplants.addElement( controlledImplant );
            }
            // Exactly the overlay whose ID matches is selected and all others are deselected. An
            // unknown ID deselects every one.
            controlledImplant.setSelected( currentId == controlledImplant.getOverlayID() );
        }
    }

    public void updateSurfaceOverlays( int currentId, HashMap<Integer, RxBranchGroup> teethBranches, HashMap<Integer, RxBranchGroup> iosBranches,
            HashMap<Integer, RxBranchGroup> surgicalSplintBranches, HashMap<Integer, RxBranchGroup> promodelImplantBranches,
            HashMap<Integer, RxBranchGroup> segmentBranches ) {

        if( !ControlledShape3D.getAdjustmentDone() ) {
            return;
        }

        m_IOScanSwitch.removeAllChildren();
        m_ToothSwitch.removeAllChildren();
        m_SurgicalSplintSwitch.removeAllChildren();
        m_ProModelImplantSwitch.removeAllChildren();

        m_IOScanBranches = iosBranches;
        m_ToothBranches = teethBranches;
        m_SurgicalSplintBranches = surgicalSplintBranches;
        m_SegmentBranches = segmentBranches;
        m_ProModelImplantBranches = promodelImplantBranches;
        // make sure to get rid of those that are still in the list
        Vector <ControlledOverlay3D> newControlledImplants = new Vector <ControlledOverlay3D>(  );
        for ( ControlledOverlay3D controlledImp:m_ControlledImplants ) {
            if ( !controlledImp.isSurfaceOverlay() ) newControlledImplants.add( controlledImp );
        }
        m_ControlledImplants = newControlledImplants;

        updateSurfaceOverlaySelectState( currentId );
    }

    public void updateSurfaceOverlaySelectState( int currentId ) {
        // called from:
        // updateSurfaceOverlays

		for (RxBranchGroup implantBranch : m_IOScanBranches.values()) {
			ControlledOverlay3D controlledImplant = implantBranch
					.getControlledImplant3D();
			if (!m_ControlledImplants.contains(controlledImplant)) {
				
				m_ControlledImplants.addElement(controlledImplant);
			}
			controlledImplant.setSelected(currentId == controlledImplant
					.getOverlayID());
		}

        for( RxBranchGroup implantBranch : m_ToothBranches.values() ) {
            ControlledOverlay3D controlledImplant = implantBranch.getControlledImplant3D();
            if( !m_ControlledImplants.contains( controlledImplant ) ) {
                m_ControlledImplants.addElement( controlledImplant );
            }
            controlledImplant.setSelected( currentId == controlledImplant.getOverlayID() );
        }

        for( RxBranchGroup splintBranch : m_SurgicalSplintBranches.values() ) {
            ControlledOverlay3D controlledImplant = splintBranch.getControlledImplant3D();
            if( !m_ControlledImplants.contains( controlledImplant ) ) {
                m_ControlledImplants.addElement( controlledImplant );
            }
            controlledImplant.setSelected( currentId == controlledImplant.getOverlayID() );
        }

        for( RxBranchGroup segmentBranch : m_SegmentBranches.values() ) {
            ControlledOverlay3D controlledImplant = segmentBranch.getControlledImplant3D();
            if( !m_ControlledImplants.contains( controlledImplant ) ) {
                m_ControlledImplants.addElement( controlledImplant );
            }
            controlledImplant.setSelected( currentId == controlledImplant.getOverlayID() );
        }
    }

    public void updateNerves( int currentId, HashMap<Integer, RxBranchGroup> branches ) {
        m_NerveSwitch.removeAllChildren();

        m_NerveBranches = branches;

        // TODO: implement select state for nerves
    }



    public void setOverlaySelected( int id, OverlayModel.OverlayType type ) {
        m_ActionController.activateOverlay( id, type );
    }

    @Override public void updateContrastAndBrightness( int contrast, int brightness ) {}

    @Override public void updateSharpen( int sharpen ) {}

    public void overlayMoved() {
        // notify the action controller that an overlay has been moved
        m_ActionController.notifyModelChange();
    }

    public void updateRegions( HashMap<Integer, RegionModel> regions, double pixelSize, int sizeX, int sizeY, int sizeZ, RotationMatrix rotation ) {

        // removing regions code takes care of deleted regions and regions that have been changed.
        Set<Integer> set = m_Regions.keySet();
        Iterator<Integer> i = set.iterator();

        // IDs are collected first and removed afterwards. Removing from m_Regions while iterating
        // its keySet would throw ConcurrentModificationException.
        Vector<Integer> removeList = new Vector<Integer>();

        while( i.hasNext() ) {
            Integer regionId = i.next();
            if( !regions.containsKey( regionId ) ) {
                removeList.add( regionId );
            } else {
                RegionShape storedRegion = m_Regions.get( regionId );
                RegionModel regionModel = regions.get( regionId );
                // A changed region is removed here and rebuilt in the second pass, because it is
                // then absent from m_Regions. A colour-only change is applied in place instead.
                if( regionModel != null && storedRegion.changed( regionModel ) ) {
                    removeList.add( regionId );
                }
            }
        }

        for( Integer id : removeList ) {
            removeRegion( id );
        }

        // add the regions that are not shown yet

        set = regions.keySet();

        i = set.iterator();

        boolean create = false;

        while( i.hasNext() ) {
            Integer regionId = i.next();
            RegionModel regionModel = regions.get( regionId );
            create = false;

            if( m_Regions.containsKey( regionId ) ) {
                //region exists but colour may have changed
                RegionShape storedRegion = m_Regions.get( regionId );

                if( storedRegion.colorChanged( regionModel.getColor() ) ) {
                    storedRegion.changeColor( regionModel.getColor() );
                }

            } else {
                create = true;
            }

            if( regionModel != null && create ) {
                //it is not in the list of current regions
                //so create it and add it to the scene
                if( regionModel.getRendRegionBlob() == null ) {
                    // Regions without a render blob are not stored, so they are retried on every
                    // update until a blob exists.
                    continue;
                }
                BranchGroup bg = new BranchGroup();

                // removeRegion finds the group by this name, so each region group must carry its
                // ID as its name.
                bg.setName( regionId.toString() );
                bg.setCapability( BranchGroup.ALLOW_DETACH );

                // pixel size does not take account of the scaling factors built into the panoramic, we only set the scale of the shape so only take the scaling
                // off of the region for volume renderer
                float rendScale = ( m_RendererType == 1 ) ? 1.0f : (float)( 1.0 / (double)( pixelSize * sizeX ) );
                RegionShape regionShape = new RegionShape( m_RendererType, (float)pixelSize, regionModel );
                regionShape.createShape( regionModel, rendScale, rotation );

                m_Regions.put( regionId, regionShape );

                Transform3D transform = new Transform3D();

                RxVector3 corner = regionModel.getCorner(); // left hand corner of the region

                // Z is flipped against the volume depth. With sizeZ 400, corner.z 100 and
                // pixelSize 0.2, the Z offset is 60 for type 1, or 0.75 of the depth for the other
                // renderer.
                if( m_RendererType == 1 ) {
                    transform.set( regionModel.getRendRotationMatrix() );
                    transform.setTranslation( new Vector3f( (float)( ( corner.x ) * pixelSize ), (float)( ( corner.y ) * pixelSize ),
                            (float)( ( sizeZ - corner.z ) * pixelSize ) ) );
                } else {
                    transform.set( regionModel.getRendRotationMatrix() );
                    transform.setTranslation( new Vector3f( (float)( ( corner.x ) / sizeX ), (float)( ( corner.y ) / sizeY ),
                            (float)( ( sizeZ - corner.z ) / sizeZ ) ) );

                }
                TransformGroup tfxGrp = new TransformGroup( transform );
                tfxGrp.setCapability( TransformGroup.ALLOW_CHILDREN_READ );
                tfxGrp.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE );
                tfxGrp.setCapability( TransformGroup.ALLOW_CHILDREN_EXTEND );

                tfxGrp.addChild( regionShape.getShape() );

                bg.addChild( tfxGrp );
                bg.compile();
                m_RegionSwitch.addChild( bg );
            }
        }
    }

    private void removeRegion( Integer regionId ) {
        m_Regions.remove( regionId );

        String ids = regionId.toString();
        int cnt = m_RegionSwitch.numChildren();

        for( int i = 0; i < cnt; i++ ) {
            // Every child of the region switch must be a named BranchGroup, otherwise the cast or
            // getName().equals fails.
            BranchGroup nbg = (BranchGroup)m_RegionSwitch.getChild( i );
            if( nbg.getName().equals( ids ) ) {
                m_RegionSwitch.removeChild( nbg );
                // Stops at the first match. Removing a child shifts later indices, so the loop
                // must not continue with the stale cnt.
                break;
            }
        }
    }

    public boolean isAnyControlledImplantSelected() {
        // on key press commands, we want to know if the object the command is being applied to is
        // 1) an implant
        // 2) a generic crown
        // 3) that it is selected
        // 4) that it is live
        if( m_ControlledImplants != null ) {
            // Unlike the IO-scan and tooth checks, visibility is not required here.
            for( int i = 0; i < m_ControlledImplants.size(); i++ ) {
                ControlledOverlay3D ctrlShape = m_ControlledImplants.get( i );
                if( ctrlShape.isSelected() && ctrlShape.isLive() && ( ctrlShape.isImplant() || ctrlShape.isGenericCrown() ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isAnyControlledIOScanSelected() {
        if( m_ControlledImplants != null ) {
            for( int i = 0; i < m_ControlledImplants.size(); i++ ) {
                ControlledOverlay3D ctrlShape = m_ControlledImplants.get( i );
                if( ctrlShape.isSelected() && ctrlShape.isVisible() && ctrlShape.isLive() && ctrlShape.isDentalModel() ) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isAnyControlledToothSelected() {
        if( m_ControlledImplants != null ) {
            for( int i = 0; i < m_ControlledImplants.size(); i++ ) {
                ControlledOverlay3D ctrlShape = m_ControlledImplants.get( i );
                if( ctrlShape.isSelected() && ctrlShape.isVisible() && ctrlShape.isLive() && ctrlShape.isSegmentedTooth() ) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the live Vector, not a copy. The update methods replace the field with a new Vector,
     * so a held reference goes stale after the next update.
     */
    public Vector<ControlledOverlay3D> getControlledShapes() {
        return m_ControlledImplants;
    }

    /**
     * Geometry read and write capabilities allow the geometry to be read or replaced after the
     * shape is live.
     */
    private class PMShape3D extends Shape3D {
        public PMShape3D() {
            setCapability( ALLOW_GEOMETRY_READ );
            setCapability( ALLOW_GEOMETRY_WRITE );
        }

        public PMShape3D( Geometry geometry, Appearance appearance ) {
            super( geometry, appearance );
            setCapability( ALLOW_GEOMETRY_READ );
            setCapability( ALLOW_GEOMETRY_WRITE );
        }


        @Override protected void finalize() {}
    }


    /**
     * picks the plane closest to the camera that is hit by the given ray.
     *
     * @param ray
     * 		- the ray starting at the current eye_position pointing in the mouse looking direction
     *
     * @return the plane that has been hit, null if none
     */
    public SurgeryPlane getPickedSurgicalPlane( Point3d eye_pos, Vector3d ray ) {

        // getAllChildren lists every child whatever the switch mask is. Visibility is checked
        // through the child mask below.
        Enumeration e = m_SurgicalPlaneSwitch.getAllChildren();
        ArrayList<SurgeryPlane> hitPlanes = new ArrayList<SurgeryPlane>();

        while( e.hasMoreElements() ) {
            Object o = e.nextElement();
            if( o == null || !( o instanceof BranchGroup ) ) {continue;}
            BranchGroup bg = (BranchGroup)o;
            // we polled the children of the switch not the currently active ones so have
            // to take only those which are visible
            int index = m_SurgicalPlaneSwitch.indexOfChild( bg );
            BitSet mask = m_SurgicalPlaneSwitch.getChildMask();
            if( mask.get( index ) == false ) {continue;}
            // Each plane group is expected to hold an OrderedGroup at index 0 whose children
            // include the SurgeryPlane nodes.
            if( bg.getChild( 0 ) == null || !( bg.getChild( 0 ) instanceof OrderedGroup ) ) {continue;}
            OrderedGroup og = (OrderedGroup)bg.getChild( 0 );
            Enumeration e_og = og.getAllChildren();
            while( e_og.hasMoreElements() == true ) {
                Object o_og = e_og.nextElement();
                if( o_og == null || !( o_og instanceof SurgeryPlane ) ) {continue;}
                SurgeryPlane surgeryPlane = (SurgeryPlane)o_og;
                // Every visible plane is cleared first, so at most the picked plane ends up
                // highlighted.
                surgeryPlane.mouseIsOver( false ); // make sure they all get turned off initially
                Shape3D planeShape = surgeryPlane.getPlaneShape();
                if( planeShape != null ) {
                    // does it hit the plane?
                    if( surgeryPlane.rayHitsPlane( eye_pos, ray ) ) {
                        hitPlanes.add( surgeryPlane );
                    }
                }
            } // end while

        } // end while
        SurgeryPlane pickedPlane = null;
        if( hitPlanes.size() > 0 ) {
            // choose the one closest to camera
            double distance = 100000.0;
            int selectedIndex = -1;
            for( int i = 0; i < hitPlanes.size(); i++ ) {
                SurgeryPlane plane = hitPlanes.get( i );
                double dist = eye_pos.distance( new Point3d( plane.getIntersection() ) );
                if( dist < distance ) {
                    distance = dist;
                    selectedIndex = i;
                }
            }
            if( selectedIndex != -1 ) {
                pickedPlane = hitPlanes.get( selectedIndex );
                pickedPlane.mouseIsOver( true );
            }
        }

        return pickedPlane;
    }
}
