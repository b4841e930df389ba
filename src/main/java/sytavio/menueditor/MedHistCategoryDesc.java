package sytavio.menueditor;

import org.xml.sax.Attributes;

/**
 *
 * Most of elements of the dragable tree have descriptor classes which are available for
 * editing etc. This one says how to store and use the Medical History Category
 * Most of the job is done by Descriptor and DragableNode, the only thing this class does is tell us
 * what can be inserted into the MedHistCategoryDesc
 */
public class MedHistCategoryDesc extends Descriptor
{
 private static final long serialVersionUID=2L;
 
 private static final String XML_NAME="mdh-category";

 public MedHistCategoryDesc() {}
 public MedHistCategoryDesc(DragableNode root){super("New Medical Category");}

 public boolean isHidden(){return m_Hidden;}

 @Override
 public void readXMLAttributes(Attributes atts)
 {
  super.readXMLAttributes(atts);
 }

 @Override
 public void writeXMLAttributes(XMLOutputStream out)
 {
  super.writeXMLAttributes(out);
 }

 @Override
 public boolean canInsert(Object t)
 {
  // Accepts either a Class or an instance. Only MedHistItemDesc itself matches, since equals
  // rejects subclasses.
  if(!(t instanceof Class)) t=t.getClass();
  return t.equals(MedHistItemDesc.class);
 }

 @Override
 public String cannotBeDeleted(DragableTree tree, DragableNode parent) {return null;}
}
