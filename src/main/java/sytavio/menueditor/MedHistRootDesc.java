/*
 * Root descriptor of the medical and dental history tree. It accepts only category and item
 * descriptors as children, given as instances or Class objects, and always refuses deletion with a
 * fixed message.
 */
package sytavio.menueditor;

public class MedHistRootDesc extends Descriptor {
    private final static  String XML_NAME = "mdh-root";
    private static final long serialVersionUID = 2L;

    public MedHistRootDesc(DragableNode root) { super("Medical And Dental History"); }

    /**
     * An instance is first turned into its Class, so the comparison is exact class equality.
     * Subclasses of the two accepted classes are therefore refused.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public boolean canInsert(Object t  )     {
        if (!(t instanceof Class)) t=t.getClass();


        return (t.equals(MedHistCategoryDesc.class) ||
                t.equals(MedHistItemDesc.class));
    }

    public MedHistRootDesc() {
    }

    @Override
    public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
        return "Medical History Root cannot be deleted";
    }

}
