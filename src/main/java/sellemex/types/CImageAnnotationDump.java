/*
 * Writes a debug trace of image annotations to the application log: the image and list entry
 * points loop over annotations and hand each to the recursive single-annotation dump, which
 * indents by nesting level and can descend into vertices and children. Vertex lines go to standard
 * output instead of the log.
 */
package sellemex.types;

import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import sellemex.typesg.AnnotationVertex;

public class CImageAnnotationDump {
	
	public static void dumpAnnotations(CImage cimage,boolean activeonly,boolean childrens)
	{
		RxLogWriter.LOG.debug("\n CImageAnnotationDump::dumpAnnotations CIMAGE.ID: " + cimage.getImageID() + " activeonly: " + activeonly);
		
		if(cimage.getCAnnotations() != null) {
			// activeonly picks the image's active annotations instead of all of them; the null
			// check above tests the full list.
			LinkedList<CAnnotation> list = activeonly ? cimage.getActiveCAnnotations() : cimage.getCAnnotations();
			for(CAnnotation ann : list) {
				dumpAnnotation(ann,childrens);
			}
		}
		
		RxLogWriter.LOG.debug("CImageAnnotationDump::dumpAnnotations  CIMAGE.ID: " + cimage.getImageID() + " done \n" );
		
	}
	
	public static void dumpAnnotations(LinkedList<CAnnotation> list, boolean activeonly,boolean childrens)
	{
		RxLogWriter.LOG.debug("\n CImageAnnotationDump::dumpAnnotations list, activeonly: " + activeonly);
		
		for(CAnnotation ann : list) {
			dumpAnnotation(ann,childrens);
		}
		
		RxLogWriter.LOG.debug("CImageAnnotationDump::dumpAnnotations  list,  done \n" );
		
	}
	
	public static void dumpAnnotation(CAnnotation ann)
	{
		dumpAnnotation(ann,true);
	}
	
	public static void dumpAnnotation(CAnnotation ann,boolean childrens)
	{
		dumpAnnotation(ann,childrens,false,0);
	}
	
	public static void dumpAnnotation(CAnnotation ann,boolean childrens,boolean vertices,int level)
	{
		String str = "";
		// One tab per level, so level 2 prefixes every line of this annotation with two tabs.
		for(int i = 0; i < level; i++) str = str + "\t";
		
		RxLogWriter.LOG.debug(str + "dumpAnnotation CAnn.ID: " + ann.getAnnotationID() + 
		" Number: " + ann.getAnnotationNumber() + " Type: " + ann.getType() + " status: " + ann.getStatus() + " text: " + ann.getText() + " BEGIN" );
		
		
		if(vertices && ann.getVertices() != null) {
			for(AnnotationVertex v : ann.getVertices()) {
				dumpVertex(v,level+1);
			}
		}
		
		if(childrens && ann.getChildren() != null) {
			RxLogWriter.LOG.debug(str + "CHILDRENS BEGIN:" );
			for(CAnnotation child : ann.getChildren()) {
				// Children are always dumped with vertices and their own children, whatever flags
				// the caller passed, one level deeper.
				dumpAnnotation(child,true,true,level+1);
			}
			RxLogWriter.LOG.debug(str + "CHILDRENS END:" );
		}
		
		RxLogWriter.LOG.debug(str + "dumpAnnotation CAnn.ID: " + ann.getAnnotationID() + " END" );
	}
	
	public static void dumpVertex(AnnotationVertex v,int level)
	{
		String str = "";
		for(int i = 0; i < level; i++) str = str + "\t";
		
		// The level prefix follows an extra leading tab, so a vertex at level 1 is indented by two
		// tabs.
		System.out.format("\t%s dumpVertex ID: %d: ANN_ID: %d: TYPE: %d: (%d,%d,%d)\n",str,v.getVertexID(),v.getAnnotationID(),
		v.getVertexType(),v.getX(),v.getY(),v.getZ());
	}
	
}
