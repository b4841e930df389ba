/*
 * Renders a volume as stacks of textured quads along each axis, using a Texture3DVolume when the
 * context's m_HQ flag is set and a Texture2DVolume otherwise. update compares the context's
 * "Transparency" and "Pseudo" attributes with the last applied values and rebuilds through reload,
 * which calls loadQuads to build all three axes. setWhichChild builds the current axis on demand
 * and switches to its front or back slice group. reset swaps the texture volume when the quality
 * flag has changed, keeping both kinds cached, and clears the per-axis loaded flags so the next
 * display rebuilds geometry.
 */
package torrotor.renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture2D;
import javax.vecmath.Point3d;

import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.ToggleAttr;

import ralradex.tools.RxLogWriter;

public class Axis2DRenderer extends AxisRenderer {

    DoubleAttr m_TransparencyAttr;
    Context m_Context;
    /**
     * Last transparency applied to the shared transparency attributes; update compares the context
     * value against it.
     */
    float m_Transparency = 1.f;
    boolean m_Pseudo = false;
    /**
     * True once loadAxis has built the slice shapes for that axis; reset clears all three.
     */
    boolean m_XAxisLoaded = false;
    boolean m_YAxisLoaded = false;
    boolean m_ZAxisLoaded = false;
    /**
     * Cached texture volumes of each kind, so switching quality back and forth reuses an existing
     * one instead of building it again.
     */
    Texture2DVolume m_2DTVol = null;
    Texture3DVolume m_3DTVol = null;

    public Axis2DRenderer(Context context, Volume vol) {
        super(context, vol);
        m_Context = context;
        if (context.m_HQ) {
            m_TextureVolume = new Texture3DVolume(vol, this);
            m_3DTVol = (Texture3DVolume) m_TextureVolume;
        } else {
            m_TextureVolume = new Texture2DVolume(vol, this);
            m_2DTVol = (Texture2DVolume) m_TextureVolume;
        }
        // Seeds the last-applied values, so the first update reacts only to later changes of these
        // attributes.
        m_Transparency = (float) ((DoubleAttr) m_Context.getAttr("Transparency")).getValue();
        m_Pseudo = ((ToggleAttr) m_Context.getAttr("Pseudo")).getValue();


    }
    protected int m_First = 0;

    /**
     * Resets the active texture volume before any swap, so the volume that was active when reset
     * was called is reset, not the one swapped in.
     */
    public void reset() {
        if (m_TextureVolume != null) {
            m_TextureVolume.reset();
        }
        // Quality now high but a 2D volume is active: switch to the cached 3D volume, creating it
        // on first need; the else branch does the reverse.
        if (m_Context.m_HQ && m_TextureVolume instanceof Texture2DVolume) {
            if (m_3DTVol == null) {
                m_TextureVolume = new Texture3DVolume(volume, this);
                m_3DTVol = (Texture3DVolume) m_TextureVolume;
            } else {
                m_TextureVolume = m_3DTVol;
            }
        } else if (!m_Context.m_HQ && m_TextureVolume instanceof Texture3DVolume) {
            if (m_2DTVol == null) {
                m_TextureVolume = new Texture2DVolume(volume, this);
                m_2DTVol = (Texture2DVolume) m_TextureVolume;
            } else {
                m_TextureVolume = m_2DTVol;
            }
        }

        m_XAxisLoaded = false;
        m_YAxisLoaded = false;
        m_ZAxisLoaded = false;
    }
    private volatile boolean updating = false;

    /**
     * The updating flag only logs a re-entry; the update still runs.
     */
    @Override
    void update() {
        if (updating) {
            RxLogWriter.LOG.debug("Axis2DRenderer:update already in progress!!!");
        }
        updating = true;
        boolean textchange = Volume.m_TextureDataChanged;
        float currTrans = (float) ((DoubleAttr) m_Context.getAttr("Transparency")).getValue();
        // A transparency change sets both edit ids to 1, updates the shared attributes and returns
        // at once, so a pseudo change or texture update in the same call waits for the next
        // update.
        if (currTrans != m_Transparency) {
            m_TextureVolume.volEditId = 1;
            m_TextureVolume.m_Volume.editId = 1;
            m_TransparencyAttribs.setTransparency(currTrans);
            m_Transparency = currTrans;
            updating = false;
            return;
        }

        boolean currPseudo = ((ToggleAttr) m_Context.getAttr("Pseudo")).getValue();
        // A texture update forces a slice rebuild only for the 3D volume.
        if (m_TextureVolume.update() && m_TextureVolume instanceof Texture3DVolume) {
            reloadNeeded = true;
        }

        if (currPseudo != m_Pseudo) {
            m_Pseudo = currPseudo;
            reloadNeeded = true;
        }

        if (reloadNeeded) {
            reload();
        }
        updating = false;
    }

    /**
     * Both branches call loadQuads. setWhichChild then runs even when the volume has no data, and
     * reloadNeeded is cleared so update does not rebuild again.
     */
    void reload() {
        clearData();
        if (volume.hasData()) {
            if (m_TextureVolume instanceof Texture3DVolume) {
                loadQuads();
            } else {
                loadQuads();
            }
        }
        setWhichChild();
        reloadNeeded = false;
    }

    @Override
    public void eyePtChanged(Point3d eyePt) {
        super.eyePtChanged(eyePt);
    }

    /**
     * Builds textures and geometry lazily for the current axis only, so axes never shown cost
     * nothing until the view turns to them.
     */
    @Override
    protected void setWhichChild() {
        if (debug) {
            RxLogWriter.LOG.debug("Displaying axis: " + dirStrings[curDir] + axisStrings[curAxis]);
        }
        if (curAxis == 0) {
            if (!m_TextureVolume.m_XTexLoaded) {
                // Passes true here, whereas loadAxis passes false when it loads a missing texture
                // itself.
                m_TextureVolume.loadTexture(0, true);
            }
            if (!m_XAxisLoaded) {
                loadAxis(0);
            }
        }

        if (curAxis == 1) {
            if (!m_TextureVolume.m_YTexLoaded) {
                m_TextureVolume.loadTexture(1, true);
            }
            if (!m_YAxisLoaded) {
                loadAxis(1);
            }
        }

        if (curAxis == 2) {
            if (!m_TextureVolume.m_ZTexLoaded) {
                m_TextureVolume.loadTexture(2, true);
            }
            if (!m_ZAxisLoaded) {
                loadAxis(2);
            }
        }

        // axisIndex maps axis and direction to the switch child; index 0 of the second dimension
        // is the front group and 1 the back group, as loadAxis fills them.
        axisSwitch.setWhichChild(axisIndex[curAxis][curDir]);
    }

    /**
     * Builds Z, then Y, then X, moving the shared progress bar from 90 to 96; each loadAxis sets
     * its axis's loaded flag.
     */
    void loadQuads() {
        RendererPanel.m_Progress.setValue(90);
        loadAxis(2);
        RendererPanel.m_Progress.setValue(93);
        loadAxis(1);
        RendererPanel.m_Progress.setValue(96);
        loadAxis(0);
    }
    Texture2D texture2D = null;
    int[][] texColorMap;

    /**
     * Does nothing when volume.xTexSize is 0, leaving every loaded flag unchanged.
     */
    private void loadAxis(int axis) {

        if (volume.xTexSize == 0) {// not loaded ?
            return;
        }

        int rSize = 0;
        OrderedGroup frontGroup = null,  backGroup = null;
        Texture2D[] textures = null;
        TexCoordGeneration tg = null;

        // For the chosen axis this selects the front and back groups, the slice count (the volume
        // dimension along that axis), the per-slice textures and their coordinate generation, and
        // marks the axis loaded before any slice is built.
        switch (axis) {
            case 0:
                frontGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[0][0]);
                backGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[0][1]);
                rSize = volume.xDim;
                if (!m_TextureVolume.m_XTexLoaded) {
                    m_TextureVolume.loadTexture(0, false);
                }
                textures = m_TextureVolume.xTextures;
                tg = m_TextureVolume.texCoordGenX;
                setCoordsX();
                m_XAxisLoaded = true;
                break;
            case 1:
                frontGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[1][0]);
                backGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[1][1]);
                rSize = volume.yDim;
                if (!m_TextureVolume.m_YTexLoaded) {
                    m_TextureVolume.loadTexture(1, false);
                }
                textures = m_TextureVolume.yTextures;
                tg = m_TextureVolume.texCoordGenY;
                setCoordsY();
                m_YAxisLoaded = true;
                break;
            case 2:
                frontGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[2][0]);
                backGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[2][1]);
                rSize = volume.zDim;
                if (!m_TextureVolume.m_ZTexLoaded) {
                    m_TextureVolume.loadTexture(2, false);
                }

                textures = m_TextureVolume.zTextures;
                tg = m_TextureVolume.texCoordGenZ;
                setCoordsZ();
                m_ZAxisLoaded = true;
                break;
            default:
                break;
        }



        float[] texCoords0 = new float[8];

        switch (axis) {
            case 0: {
                float scale = volume.xTexGenScale;
                texCoords0[0] = 0.f;
                texCoords0[1] = 0.f;
                texCoords0[2] = scale;
                texCoords0[3] = 0.f;
                texCoords0[4] = scale;
                texCoords0[5] = scale;
                texCoords0[6] = 0.f;
                texCoords0[7] = scale;
            }
            break;
            case 1: {
                float scale = volume.yTexGenScale;
                texCoords0[0] = 0.f;
                texCoords0[1] = 0.f;
                texCoords0[2] = 0.f;
                texCoords0[3] = scale;
                texCoords0[4] = scale;
                texCoords0[5] = scale;
                texCoords0[6] = scale;
                texCoords0[7] = 0.f;
            }
            break;
            case 2: {
                float scale = volume.zTexGenScale;
                texCoords0[0] = 0.f;
                texCoords0[1] = 0.f;
                texCoords0[2] = scale;
                texCoords0[3] = 0.f;
                texCoords0[4] = scale;
                texCoords0[5] = scale;
                texCoords0[6] = 0.f;
                texCoords0[7] = scale;
            }
            break;
            default:
                break;
        }

        // Large textures: draw only every second slice
        int step = 1;
        // Samples the middle slice's texture: if either side exceeds 256 texels, every second
        // slice is drawn, e.g. 200 slices of 512x512 give slices 0, 2, ... 198, i.e. 100 quads.
        if (textures != null && textures.length > 0 && textures[rSize / 2] != null) {
            int th = textures[rSize / 2].getHeight();
            int tw = textures[rSize / 2].getWidth();
            step = 1;
            if (th > 256 || tw > 256) {
                step = 2;
            }
        }

        for (int i = 0; i < rSize; i += step) {

            // With texFactor above 1, slice indices are scaled down to volume coordinates, e.g.
            // texFactor 2 puts slice 10 at 5.0; otherwise the index is used directly.
            if (volume.texFactor > 1) {
                switch (axis) {
                    case 0:
                        setCurCoordX((double) i / volume.texFactor);
                        break;
                    case 1:
                        setCurCoordY((double) i / volume.texFactor);
                        break;
                    case 2:
                        setCurCoordZ((double) i / volume.texFactor);
                        break;
                    default:
                        break;
                }
            } else {
                switch (axis) {
                    case 0:
                        setCurCoordX(i);
                        break;
                    case 1:
                        setCurCoordY(i);
                        break;
                    case 2:
                        setCurCoordZ(i);
                        break;
                    default:
                        break;
                }
            }

            // 2D path: each slice has its own texture, indexed by the slice number i.
            if (!(m_TextureVolume instanceof Texture3DVolume)) {
                Texture2D tex = textures[i];
                Appearance appearance = new Appearance();
                appearance.setTransparencyAttributes(m_TransparencyAttribs);
                appearance.setTexture(tex);
                appearance.setTextureAttributes(texAttr);
                appearance.setTexCoordGeneration(tg);
                RenderingAttributes r = new RenderingAttributes();
                // The depth test stays on but depth writes are off, so a drawn translucent slice
                // does not hide the slices drawn after it.
                r.setDepthBufferEnable(true);
                r.setDepthBufferWriteEnable(false);
                appearance.setRenderingAttributes(r);
                appearance.setPolygonAttributes(polygonAttr);
                QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES);
                quadArray.setCoordinates(0, quadCoords);
                Shape3D frontShape = new Shape3D(quadArray, appearance);
                BranchGroup frontShapeGroup = new BranchGroup();
                frontShapeGroup.setPickable(false);
                // ALLOW_DETACH lets each slice branch be removed from the live scene graph later.
                frontShapeGroup.setCapability(BranchGroup.ALLOW_DETACH);
                frontShapeGroup.addChild(frontShape);
                frontShapeGroup.compile();
                // The front group appends slices in increasing order, while the back group inserts
                // each at index 0 and so holds them reversed; an OrderedGroup draws children in
                // index order, so each group draws from one end of the stack to the other.
                frontGroup.addChild(frontShapeGroup);

                // The back shape shares the quad geometry and appearance with the front shape, so
                // both groups draw identical slices.
                Shape3D backShape = new Shape3D(quadArray, appearance);
                BranchGroup backShapeGroup = new BranchGroup();
                backShapeGroup.setPickable(false);
                backShapeGroup.setCapability(BranchGroup.ALLOW_DETACH);
                backShapeGroup.addChild(backShape);
                backShapeGroup.compile();
                backGroup.insertChild(backShapeGroup, 0);
            } else /* is Texture3DVolume */ {
                // 3D path: every slice shares the volume's single 3D texture and its coordinate
                // generation, so no per-slice texture array is read.
                Appearance appearance = new Appearance();

                appearance.setMaterial(m_Material);
                appearance.setTransparencyAttributes(m_TransparencyAttribs);
                appearance.setTextureAttributes(texAttr);

                appearance.setTexture(((Texture3DVolume) m_TextureVolume).getTexture());
                appearance.setTexCoordGeneration(((Texture3DVolume) m_TextureVolume).getTexGen());
                // Rendering attributes are added only when depth writes are disabled; otherwise
                // Java 3D defaults apply.
                if (!dbWriteEnable) {
                    RenderingAttributes r = new RenderingAttributes();
                    r.setDepthBufferWriteEnable(dbWriteEnable);
                    appearance.setRenderingAttributes(r);
                }
                appearance.setPolygonAttributes(polygonAttr);
                QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES);
                quadArray.setCoordinates(0, quadCoords);
                Shape3D frontShape = new Shape3D(quadArray, appearance);
                BranchGroup frontShapeGroup = new BranchGroup();
                frontShapeGroup.setPickable(false);
                frontShapeGroup.setCapability(BranchGroup.ALLOW_DETACH);
                frontShapeGroup.addChild(frontShape);
                // Unlike the 2D path, these branches are not compiled before being attached.
                frontGroup.addChild(frontShapeGroup);

                Shape3D backShape = new Shape3D(quadArray, appearance);
                BranchGroup backShapeGroup = new BranchGroup();
                backShapeGroup.setPickable(false);
                backShapeGroup.setCapability(BranchGroup.ALLOW_DETACH);
                backShapeGroup.addChild(backShape);
                backGroup.insertChild(backShapeGroup, 0);
            }
        }
    }
}
