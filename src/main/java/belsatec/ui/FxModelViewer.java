/*
 * Shows imported surface models in a modal JavaFX 3D window beside an object browser that lists
 * each model with a visibility button. show() builds the browser header, then starts a thread that
 * calls buildScene(), which calls loadMeshViews() to fetch missing surface data through the
 * imaging proxy, turn each model's first surface overlay into a textured or plain MeshView, and
 * decide whether the z axis must be flipped. buildScene() then centers all meshes on their common
 * mean and adds lights, and the window is assembled on the FX thread. The camera and the point
 * light share the rotation and zoom fields, which mouse drag and scroll update.
 */
package belsatec.ui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.LinkedList;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.paint.Stop;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.vecmath.Point3f;

import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.uikit.UITools;

import cyrerex.FxProgressMonitor;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;

public class FxModelViewer {
    
    /**
     * Models to display, in the order their browser rows and meshes are created; entries may be
     * updated in place with contents fetched from the proxy.
     */
    private LinkedList<CImage>     m_Models;
    private IImagingProxy          m_ImagingProxy;
    private Window                 m_OwnerStage;
    /**
     * Right-hand panel; show() must create it before loadMeshViews() appends one row per shown
     * model.
     */
    private VBox                   m_ObjectBrowser;
    private FxProgressMonitor           m_ProgressMonitor;
    private boolean                m_ModelCase; // case model images are in reversed zpos
    
    private Stage                  m_PrimaryStage;

    /**
     * Camera rotation in degrees about the X axis (xrotate) and Z axis (yrotate), reapplied
     * together with zoom whenever the camera transforms are rebuilt.
     */
    private double xrotate = 0;
    private double yrotate = 0;
    /**
     * Camera offset along its own z axis, kept by the scroll handler within -1000 to 50.
     */
    private double zoom = -200;
    private double mousePosX;
    private double mousePosY;
    private double mouseOldX;
    private double mouseOldY;
    private double mouseDeltaX;
    private double mouseDeltaY;
    /**
     * Side length in pixels of the square 3D viewport; it is static, so a constructor call changes
     * it for every instance.
     */
    private static int VIEWPORT_SIZE = 1000;

    private static final Color ambientColor = Color.rgb(100, 100, 100, 1.0);
    private static final Color lightColor = Color.rgb(190, 190, 190);
    private static final Color modelColor = Color.rgb(180, 190, 222);

    private Group root;
    private PointLight pointLight;

    /**
     * Running sums of the per-model mesh centers, filled in loadMeshViews() and turned into their
     * mean by buildScene().
     */
    private float gavex = 0f;
    private float gavey = 0f;
    private float gavez = 0f;
    /**
     * Set by loadMeshViews(); when true, buildScene() mirrors every mesh with a 180 degree
     * rotation about Y.
     */
    boolean zflip = false;
    
    public FxModelViewer( Window ownerStage, IImagingProxy imagingProxy, LinkedList<CImage> models, FxProgressMonitor progressMonitor, boolean modelCase) {
        m_Models = models;
        m_ImagingProxy = imagingProxy;
        m_OwnerStage = ownerStage;
        m_ProgressMonitor = progressMonitor;
        m_ModelCase = modelCase;
        
        // Shrinks the viewport to fit shorter owner windows, e.g. an owner 900 pixels high gives a
        // viewport of 820.
        if ( m_OwnerStage.getHeight() < 1080 ) {
            VIEWPORT_SIZE = ((int)m_OwnerStage.getHeight()) - 80;
        }
    }
    
    /**
     * Builds one MeshView per model that has a surface overlay and returns them in model order;
     * views, centers and shownModels always grow together, so one index selects the same model in
     * all three.
     */
    private MeshView[] loadMeshViews() { 
        LinkedList<MeshView> views = new LinkedList<>();
        LinkedList<Point3f> centers = new LinkedList<>();
        LinkedList<CImage> shownModels = new LinkedList<>();
        int modelc = 0;
        
        for ( CImage model : m_Models ) {
            modelc++;

            final int fmodelc = modelc;
            // Progress text is posted to the FX thread because this method runs on the loader
            // thread; the count includes models that are later skipped.
            Platform.runLater( () -> {
                m_ProgressMonitor.setNote( ResImg.L_IMPORT_LOADING_PREVIEW + " " + fmodelc + "/" + m_Models.size() );
            });
            
            // load surface overlays for display
            if ( model.getCSurfaceOverlays().isEmpty() ) {
                try {
                    // Models without overlays are reloaded from the proxy; a failed load is only
                    // logged, and a model that still has no overlay is skipped with no browser row
                    // and no mesh.
                    CImage cimage = m_ImagingProxy.getCImage( model.getImageInfo(), true, false );
                    model.updateContents( cimage );
                } catch( Exception e ) {
                    RxLogWriter.LOG.error( e );
                }
                
                if ( model.getCSurfaceOverlays().isEmpty() ) {
                    continue;
                }
            }
            
            // add panel with visible button and a name label
            HBox hbox = new HBox();
            hbox.setStyle( "-fx-padding:4 16 2 16;-fx-background-color:white;-fx-border-color:#f7f9fa;-fx-border-width:0 0 1 0;" );
            
            Button visi = FxTools.createImageButton("i_eye_s_primary.png", "i_eye_d_primary.png");
            String filenameOrig = model.getStringAttrib( CImage.AT_IMPORTED_FILE_ORIG_NAME );
            if ( filenameOrig == null || filenameOrig.trim().isEmpty() ) {
                // Fallback label uses the running model count, so the third model in the list is
                // named with 3 even if earlier ones were skipped.
                filenameOrig = ResImg.L_MODEL + " " + modelc;
            }
            Label name = new Label(filenameOrig);
            name.setStyle( "-fx-padding:0 0 0 10;");
            hbox.getChildren().add( visi );
            hbox.getChildren().add( name );
            m_ObjectBrowser.getChildren().add( hbox );
            
            // make meshview
            try {
                // Only the first surface overlay of a model is turned into a mesh.
                CSurfaceOverlay csurfaceOverlay = model.getCSurfaceOverlays().getFirst();
                CSurfaceOverlay completeSurface;
                float[] verts = csurfaceOverlay.getVerticesF();

                // An overlay can arrive without its binary data; loadBinaryData returns a copy
                // that has vertices, normals, indices and colors.
                if ( verts == null ) {
                    // reload surface overlay from proxy, it's first without vertices etc binary data
                    completeSurface = m_ImagingProxy.loadBinaryData(csurfaceOverlay);
                } else {
                    completeSurface = csurfaceOverlay;
                }
                
                verts = completeSurface.getVerticesF();

                float avex = 0f;
                float avey = 0f;
                float avez = 0f;
                float maxx = 0f;
                float maxy = 0f;
                float maxz = 0f;

                // Vertices are packed as x, y, z triples; the sums are divided below by the vertex
                // count to give the mean position used as the model's center.
                for ( int i = 0;i < verts.length;i+=3 ) {
                    avex += verts[i];
                    avey += verts[i + 1];
                    avez += verts[i + 2];
                    
                    if ( verts[i] > maxx )
                        maxx = verts[i];
                    if ( verts[i + 1] > maxy )
                        maxy = verts[i + 1];
                    if ( verts[i + 2] > maxz )
                        maxz = verts[i + 2];
                }
                
                float centerX = avex / ( verts.length / 3 );
                float centerY = avey / ( verts.length / 3 );
                float centerZ = avez / ( verts.length / 3 );
                
                float[] normals = completeSurface.getNormalsF();
                int[] indices = completeSurface.getAllIndices();
                float[] scols = completeSurface.getSurfaceColorsF();
                // Colors are read as r, g, b triples per vertex with components in 0 to 1; fewer
                // than four values count as no vertex colors.
                boolean hasVertexColors = scols != null && scols.length > 3;
                
                // POINT_NORMAL_TEXCOORD makes each face corner a triple of point, normal and
                // texture index, which the face loop below relies on.
                TriangleMesh mesh = new TriangleMesh( VertexFormat.POINT_NORMAL_TEXCOORD );
                
                mesh.getPoints().addAll( verts, 0, verts.length );
                mesh.getNormals().addAll( normals, 0, normals.length );

                MeshView meshView = new MeshView( mesh );
                Image image = null;                
                
                // if we have vertex colors, create texture coordinates and fill a texture image with matching colors.
                if ( hasVertexColors ) {
                    // Each triangle gets its own 2x2 pixel block, so four pixels per triangle;
                    // e.g. 300 indices are 100 triangles, 400 pixels, width 20 and height
                    // ceil(400/20) = 20, which holds 10 by 10 blocks.
                    int numColors = indices.length / 3 * 4;
                    int width = (int) Math.sqrt( numColors );
                    
                    // texture should have an even width so that a triangle is fully within a 2x2 pixel block
                    if ( width%2 == 1 ) {
                        width++;
                    }
                    
                    // Height is rounded up so the blocks cover all triangles; e.g. 3 triangles
                    // give 12 pixels, width 3 becomes 4, height ceil(12/4) = 3 becomes 4, room for
                    // 4 blocks.
                    int height = (int) Math.ceil( (double) numColors / width );
                    
                    // texture should have an even height so that a triangle is fully within a 2x2 pixel block
                    if ( height%2 == 1 ) {
                        height++;
                    }
                    
                    // One (u, v) pair per index entry, so texture index i belongs to the i-th
                    // corner in the indices array rather than to a vertex.
                    float[] texCoords = new float[indices.length*2];
                    BufferedImage bi = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
                    int[] data = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();

                    final float fw = width;
                    final float fh = height;
                    int row = 0, col = 0;

                    for (int i = 0; i < indices.length; i+=3) {
                        final int index0 = indices[i+0];
                        final int index1 = indices[i+1];
                        final int index2 = indices[i+2];
                        
                        final float cr0 = scols[index0*3+0];
                        final float cg0 = scols[index0*3+1];
                        final float cb0 = scols[index0*3+2];
                        
                        final float cr1 = scols[index1*3+0];
                        final float cg1 = scols[index1*3+1];
                        final float cb1 = scols[index1*3+2];
                        
                        final float cr2 = scols[index2*3+0];
                        final float cg2 = scols[index2*3+1];
                        final float cb2 = scols[index2*3+2];

                        int basei = i;
                        // Adding 0.5 samples pixel centers, so each corner reads exactly its own
                        // pixel; e.g. block col 0, row 0 in a 20 wide texture gives corner 0 at u
                        // = v = 0.025.
                        float frow = row+0.5f;
                        float fcol = col+0.5f;

                        // texture coordinates are such that a triangle is within a quad of 4 pixels
                        texCoords[(basei+0)*2+0] = fcol             / fw; // u
                        texCoords[(basei+0)*2+1] = frow             / fh; // v
                        texCoords[(basei+1)*2+0] = ( fcol + 1.0f )  / fw; // u
                        texCoords[(basei+1)*2+1] = frow             / fh; // v                     
                        texCoords[(basei+2)*2+0] = fcol             / fw; // u
                        texCoords[(basei+2)*2+1] = ( frow + 1.0f  ) / fh; // v

                        // make texture
                        int r,g,b;
                        
                        // Components in 0 to 1 scale to 0 to 255 and are packed as ARGB; e.g. 0.5
                        // becomes 127.
                        r=(int)(cr0*255);
                        g=(int)(cg0*255);
                        b=(int)(cb0*255);
                        data[ row    * width + col    ] = ( 0xFF << 24 ) | ( r << 16 ) | (g << 8 ) | b;
                        r=(int)(cr1*255);
                        g=(int)(cg1*255);
                        b=(int)(cb1*255);
                        data[ row    * width + col + 1] = (0xFF << 24) | (r << 16) | (g << 8) | b;
                        r=(int)(cr2*255);
                        g=(int)(cg2*255);
                        b=(int)(cb2*255);
                        
                        // The third corner's color fills both lower pixels, so the whole 2x2 block
                        // is defined.
                        data[ (row+1)* width + col    ] = (0xFF << 24) | (r << 16) | (g << 8) | b;
                        data[ (row+1)* width + col + 1] = (0xFF << 24) | (r << 16) | (g << 8) | b;

                        // Blocks advance left to right, then down two rows when the row is full;
                        // the even width means a block never straddles the right edge.
                        col += 2;
                        
                        if (col>=width) {
                            col = 0;
                            row += 2;
                            if (row >= height-1 )
                                break; // just in case.
                        }
                    }
                    
                    image = SwingFXUtils.toFXImage(bi, null);
                    
                    mesh.getTexCoords().addAll(texCoords,0,texCoords.length);
                } else {
                    // Without vertex colors a single (0, 0) texture coordinate is shared by every
                    // corner, since faces still need a valid texture index.
                    float[] texCoords = new float[2];
                    mesh.getTexCoords().addAll(texCoords,0,texCoords.length);
                }
                
                // Each corner uses the same index for its point and its normal, and with vertex
                // colors its own position i, i+1 or i+2 as texture index.
                for ( int i = 0; i < indices.length; i+=3 ) {
                    int ind0 = indices[i];
                    int ind1 = indices[i + 1];
                    int ind2 = indices[i + 2];
                    
                    // note : normals are indexed the same way as points.
                    int tex0 = hasVertexColors ? i+0 : 0;
                    int tex1 = hasVertexColors ? i+1 : 0;
                    int tex2 = hasVertexColors ? i+2 : 0;
                    
                    mesh.getFaces().addAll(
                            ind0, ind0, tex0,
                            ind1, ind1, tex1,
                            ind2, ind2, tex2
                    );
                }

                PhongMaterial sample;
                if ( image != null ) {
                    sample = new PhongMaterial();
                    sample.setDiffuseMap( image );
                    // The texture is stored on the mesh so the color toggle in show() can restore
                    // it after switching to the plain material.
                    meshView.getProperties().put("Romexis.MeshView.Image", image );
                } else {
                   sample = new PhongMaterial( modelColor );
                }

                sample.setSpecularColor( lightColor );
                sample.setSpecularPower( 1000.0 );

                meshView.setMaterial( sample );
                // Culling is off so faces are drawn from both sides regardless of winding.
                meshView.setCullFace( CullFace.NONE );
                views.add( meshView );
                centers.add( new Point3f(centerX,centerY,centerZ) );
                shownModels.add( model );
                gavex += centerX;
                gavey += centerY;
                gavez += centerZ;
                
                // The eye button toggles the mesh and swaps the button's stored normal and
                // selected graphics so its look matches the new visibility.
                visi.setOnAction(
                        ( ev ) -> {
                            ImageView normal = FxTools.createImageView( "i_eye_s_primary.png" );
                            ImageView selected = FxTools.createImageView( "i_eye_d_primary.png" );
                            
                            meshView.setVisible( !meshView.isVisible() );
                            
                            if ( meshView.isVisible() ) {
                                visi.getProperties().put( "Romexis.Button.Selected", selected );
                                visi.getProperties().put( "Romexis.Button.Normal", normal );
                                visi.setGraphic( normal );
                            } else {
                                visi.getProperties().put( "Romexis.Button.Selected", normal );
                                visi.getProperties().put( "Romexis.Button.Normal", selected );
                                visi.setGraphic( selected );
                            }
                        }
                );
            } catch( Exception e ) {
                RxLogWriter.LOG.catching(e);
            }
        }
        
        // see upper and lower jaws and whether z is flipped
        int upper = -1;
        int lower = -1;

        modelc = 0;
        for ( CImage model : shownModels ) {
            MeshView view = views.get( modelc );
            
            ImageAttrib cadcamStlTypeAttrib = model.getAttrib( CImage.AT_CADCAM_STL_TYPE );
            ImageAttrib stlOrigNameAttrib = model.getAttrib( CImage.AT_IMPORTED_FILE_ORIG_NAME );
            int cadcamType = -1;
            String cadcamOrigName = "";

            if ( cadcamStlTypeAttrib != null ) {
                cadcamType = cadcamStlTypeAttrib.getIntValue();
            }
            
            if ( stlOrigNameAttrib != null ) {
                cadcamOrigName = ( stlOrigNameAttrib.getStringValue() != null )? stlOrigNameAttrib.getStringValue() : "";
                // Names are lowercased before the suffix tests, so a file named scan_Upper.STL
                // matches upper.stl.
                cadcamOrigName = cadcamOrigName.toLowerCase();
            }
            
            if ( cadcamType > -1 || !cadcamOrigName.isEmpty() ) {
                if ( ( cadcamOrigName.endsWith( "upper.stl" ) 
                        || cadcamOrigName.endsWith( "upperstl.stl" ) 
                        || cadcamType == 7 )
                      ) {
                    upper = modelc;
                } else if ( cadcamOrigName.endsWith( "lower.stl" )
                        || cadcamOrigName.endsWith( "lowerstl.stl" )
                        || cadcamType == 8 ) {
                    lower = modelc;
                }
            }
            
            modelc++;
        }
        
        // decide if z-axis will be flipped
        zflip = false;
        
        // Here modelc equals the number of shown models, so gcenter is the mean of all mesh
        // centers before buildScene() divides the sums.
        if ( upper >= 0 || lower >= 0 ) {
            float models = modelc;
            Point3f gcenter = new Point3f( gavex/models, gavey/models, gavez/models );
 
            if ( upper >= 0 && lower >= 0 ) {
                 Point3f upper_center = centers.get(upper);
                 Point3f lower_center = centers.get(lower);
                 
                 // With both jaws known the flip follows their relative height; e.g. upper center
                 // z 10 and lower center z -5 sets zflip.
                 if ( upper_center.z > lower_center.z ) {
                     zflip = true; // flip if upper jaw z-axis values are larger than for lower jaw.  
                 }
            } else {
                 if ( upper >= 0 ) {
                     Point3f upper_center = centers.get( upper );
                     
                     // With one jaw known it is compared with the mean center instead: an upper
                     // jaw above it or a lower jaw below it sets zflip.
                     if ( upper_center.z > gcenter.z ) {
                         zflip = true; // flip if upper jaw center z is larger than global center z
                     }
                 } 

                 if ( lower >= 0 ) {
                     Point3f lower_center = centers.get( lower );

                     if ( lower_center.z < gcenter.z ) {
                         zflip = true; // flip if lower jaw center z is smaller than global center z
                     }
                 }
             }
        } else if ( m_ModelCase ) {
            // this is model case, thus received images have z flipped
            zflip = true;
        }
        
        return views.toArray( new MeshView[ views.size() ] );
    }
    
    /**
     * Calls loadMeshViews() first, since that fills the center sums and zflip used here, then
     * moves every mesh so the mean center lands at the origin and adds the lights.
     */
    private Group buildScene() {
       MeshView[] meshViews = loadMeshViews();
       
       // Turns the sums of the shown models' centers into their mean.
       gavex /= (float)meshViews.length;
       gavey /= (float)meshViews.length;
       gavez /= (float)meshViews.length;
       
       for ( int i = 0; i<meshViews.length; i++ ) {
           meshViews[i].setTranslateX( -gavex );
           meshViews[i].setTranslateY( -gavey );
           // When flipped, the rotation below is applied before the translation and maps z to -z
           // and x to 2*gavex - x, so translating z by +gavez instead of -gavez still brings a
           // center at (gavex, gavey, gavez) to the origin.
           meshViews[i].setTranslateZ( zflip ? gavez : -gavez );
           
           if ( zflip ) {
               meshViews[i].getTransforms().add( new Rotate( 180.0, gavex, gavey, 0, Rotate.Y_AXIS ) );
           }
       }
 
       pointLight = new PointLight( lightColor );
       // With the integer viewport size, e.g. 1000 puts the light at (750, 500, 500) before the
       // drag handler adds its own transforms.
       pointLight.setTranslateX( ( ( VIEWPORT_SIZE * 3 ) / 4 ) );
       pointLight.setTranslateY( (    VIEWPORT_SIZE      ) / 2 );
       pointLight.setTranslateZ( (    VIEWPORT_SIZE      ) / 2 );
       AmbientLight ambient = new AmbientLight( ambientColor );

       // Meshes are direct children of root, which the color toggle depends on when it scans the
       // group for MeshView nodes.
       root = new Group( meshViews );
       Group plGroup = new Group();
       plGroup.getChildren().add( pointLight );
       root.getChildren().add( plGroup );
       root.getChildren().add( ambient );
       
       return root;
    }
    
    public Stage getPrimaryStage() {
        return m_PrimaryStage;
    }
    
    /**
     * Builds the browser header on the caller's thread, loads and builds the scene on a new
     * thread, then creates and shows the modal window on the FX thread and closes the progress
     * monitor.
     */
    public void show() {
        m_PrimaryStage = new Stage();
        m_ObjectBrowser = new VBox();
        m_ObjectBrowser.setStyle( "-fx-background-color:grey1;-fx-border-radius:4;-fx-border-color:grey2;-fx-padding:0 0 0 0;");
        Label labelViewTools = new Label ("View Tools");
        labelViewTools.setStyle( "-fx-padding:4 16 4 16;-fx-background-color:white;" );
        HBox toolsTitleArea = new HBox( labelViewTools );
        toolsTitleArea.setStyle( "-fx-background-color:white;" );
        
        ToggleButton toggleColors = FxTools.createImageToggleButton( "i_colorize.png", "i_colorize_s.png" );
        toggleColors.setStyle( "-fx-background-color:null;-fx-border-color:null;-fx-padding:10 10 10 10;" );
        toggleColors.setTooltip( new Tooltip ("Toggle Colors On/Off") );
        HBox viewTools = new HBox( toggleColors );
        
        Label labelObjectBrowser = new Label( ResImg.L_OBJECT_BROWSER );
        labelObjectBrowser.setStyle( "-fx-padding:4 16 4 16;-fx-background-color:white;" );
        HBox browserTitleArea = new HBox( labelObjectBrowser );
        browserTitleArea.setStyle( "-fx-background-color:white;" );
        
        Label label2 = new Label ("Models");
        label2.setStyle("-fx-padding:4 16 4 16; -fx-font-family:\"Roboto Medium\"; -fx-text-fill: dark-87;");
        
        // The title block is added first, so model rows appended by loadMeshViews() appear below
        // it.
        VBox titlebox = new VBox( toolsTitleArea, viewTools, browserTitleArea, label2 );
        titlebox.setStyle( "-fx-background-color:#f7f9fa;");
        titlebox.setPrefSize( 262.0, 24.0 );
        m_ObjectBrowser.getChildren().add( titlebox );
        
        final Thread loader = new Thread( () -> { 
            Group group = buildScene();

            // A selected toggle means colors off: every mesh gets the plain model color; otherwise
            // meshes with a stored texture get it back and the rest stay plain.
            toggleColors.setOnAction( ( ae ) -> {
                boolean nocolors = toggleColors.isSelected();
                
                // Only MeshView children are changed; the light group and ambient light in the
                // same group are skipped.
                for ( Node child : group.getChildren() ) {
                    if ( child instanceof MeshView ) {
                        MeshView mv = (MeshView)child;
                        Image image = (Image)mv.getProperties().get( "Romexis.MeshView.Image" );
                        PhongMaterial sample;
                        
                        if ( !nocolors && image != null ) {
                            sample = new PhongMaterial();
                            sample.setDiffuseMap( image );
                        } else {
                            sample = new PhongMaterial( modelColor );
                        }
                        
                        sample.setSpecularColor( lightColor );
                        sample.setSpecularPower( 1000.0 );

                        mv.setMaterial( sample );
                    }
                }
            }
            );

            Platform.runLater( () -> {
                // The fixed-eye camera sits at the origin, so all viewing comes from its transform
                // list; far clip 1000 matches the lowest zoom value.
                PerspectiveCamera camera = new PerspectiveCamera( true);
                camera.setFarClip( 1000 );
                Group root3D = new Group( camera, group );

                Stop[] stops = new Stop[]{ new Stop(0.0f, Color.rgb( 225, 230, 239 ) ), new Stop(1.0f, Color.WHITE ) };
                Paint paint = new LinearGradient(0.0f, 0.0f, 0.0f, 1.0f, true, CycleMethod.NO_CYCLE, stops);
                
                SubScene subscene = new SubScene( root3D, VIEWPORT_SIZE, VIEWPORT_SIZE, true, SceneAntialiasing.BALANCED );
                
                subscene.setCamera( camera );
                subscene.setFill( Color.rgb( 225, 230, 239 ) );
                // Scrolling moves the zoom by a fifth of the wheel delta, e.g. a delta of 40 adds
                // 8, and rebuilds the camera transforms in the order Z rotation, X rotation, then
                // the zoom offset.
                subscene.setOnScroll( ( ScrollEvent me ) -> {
                        zoom += me.getDeltaY() / 5.0;
                        
                        if ( zoom > 50 ) {
                            zoom = 50;
                        }
                        
                        if ( zoom < -1000 ) {
                            zoom = -1000;
                        }                        
                        camera.getTransforms().clear();
                        camera.getTransforms().addAll( 
                            new Rotate( yrotate, Rotate.Z_AXIS ),
                            new Rotate( xrotate, Rotate.X_AXIS ),
                            new Translate( 0, 0, zoom)
                        );
                    }
                );
                // Setting old and current positions to the press point makes the first drag delta
                // start from where the button went down.
                subscene.setOnMousePressed( ( MouseEvent me ) -> {
                    mousePosX = me.getSceneX();
                    mousePosY = me.getSceneY();
                    mouseOldX = me.getSceneX();
                    mouseOldY = me.getSceneY();
                });
                subscene.setOnMouseDragged( ( MouseEvent me ) -> {
                    mouseOldX = mousePosX;
                    mouseOldY = mousePosY;
                    mousePosX = me.getSceneX();
                    mousePosY = me.getSceneY();
                    mouseDeltaX = (mousePosX - mouseOldX);
                    mouseDeltaY = (mousePosY - mouseOldY);
                    
                    if (me.isPrimaryButtonDown()) {
                        // Rotation is scaled so dragging across the full subscene width or height
                        // turns 180 degrees; e.g. 500 pixels in a 1000 pixel wide view adds 90
                        // degrees.
                        yrotate += mouseDeltaX * 180 / subscene.getWidth();
                        xrotate += -mouseDeltaY * 180 / subscene.getHeight();
                        camera.getTransforms().clear();
                        camera.getTransforms().addAll(
                            new Rotate( yrotate, Rotate.Z_AXIS ),
                            new Rotate( xrotate, Rotate.X_AXIS ),
                            new Translate( 0, 0, zoom)
                        );
                        // The light gets the same rotations as the camera, so lighting stays fixed
                        // relative to the view.
                        pointLight.getTransforms().clear();
                        pointLight.getTransforms().addAll(
                            new Rotate( yrotate, Rotate.Z_AXIS ),
                            new Rotate( xrotate, Rotate.X_AXIS ),
                            new Translate( 20, 20, -4000 )
                        );
                    }
                    else if (me.isSecondaryButtonDown()) {
                        // Secondary drag moves the camera's own translateZ property, which is kept
                        // apart from the transform list and so survives the list being rebuilt.
                        camera.setTranslateZ( camera.getTranslateZ() - mouseDeltaY / 10 );
                    }
                });
                
                BorderPane pane = new BorderPane();
                // The extra 262 pixels match the fixed browser width set below.
                Scene scene = new Scene( pane, VIEWPORT_SIZE + 262, VIEWPORT_SIZE );
                pane.setRight( m_ObjectBrowser );
                m_ObjectBrowser.setMaxWidth( 262 );
                m_ObjectBrowser.setMinWidth( 262 );
                HBox.setHgrow( subscene, Priority.ALWAYS );
                VBox.setVgrow( subscene, Priority.ALWAYS );
                pane.setCenter( subscene );
                subscene.heightProperty().bind( pane.heightProperty() );
                // Keeps the subscene filling the pane minus the 262 pixel browser as the window is
                // resized; its height is bound directly.
                pane.widthProperty().addListener( (obs,oldval,newval) -> {
                    subscene.setWidth( pane.getWidth() - 262 );
                });
                pane.setBackground( new Background( new BackgroundFill(paint, new CornerRadii(0.0f), Insets.EMPTY ) ) );
                // The owner window must be a Stage, because its scene's stylesheets are copied to
                // give the viewer the same styling.
                scene.getStylesheets().addAll( ( (Stage)m_OwnerStage ).getScene().getStylesheets() );
                scene.setFill( paint );
                m_PrimaryStage.setTitle( UITools.getTitleString() );
                m_PrimaryStage.setScene( scene );
                m_PrimaryStage.setAlwaysOnTop( true );
                m_PrimaryStage.initOwner( m_OwnerStage );
                m_PrimaryStage.initModality( Modality.APPLICATION_MODAL );
                m_PrimaryStage.show( );
                
                // The starting view angle is applied on a later FX pulse, after the stage has been
                // shown, and uses the current zoom value.
                Platform.runLater( () -> {
                    yrotate = -100.0;
                    xrotate = 60.0;
                    camera.getTransforms().clear();
                    camera.getTransforms().addAll(
                            new Rotate( yrotate, Rotate.Z_AXIS ),
                            new Rotate( xrotate, Rotate.X_AXIS ),
                            new Translate( 0, 0, zoom)
                    );
                    pointLight.getTransforms().clear();
                    pointLight.getTransforms().addAll(
                            new Rotate( yrotate, Rotate.Z_AXIS ),
                            new Rotate( xrotate, Rotate.X_AXIS ),
                            new Translate( 20, 20, -4000 )
                    );
                } );
                // Closing the monitor here means it stays open until the window has been built and
                // shown.
                m_ProgressMonitor.close();
            } );
        } );

        loader.start();     
    }
}
