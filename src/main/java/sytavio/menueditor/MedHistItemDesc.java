/*
 * Describes one medical-history condition in the editor tree. It holds a numeric condition code, a
 * title, a review period, prompt text and five flags, and round-trips them through XML attributes.
 * writeXMLAttributes always writes every field after the superclass attributes. readXMLAttributes
 * requires the numeric fields and makes four of the flags optional. The item accepts no children,
 * and cannotBeDeleted returns no message.
 */
package sytavio.menueditor;

import org.xml.sax.Attributes;

public class MedHistItemDesc extends Descriptor
                              {
    private static final long serialVersionUID = 2L;
    private int           m_ConditionCode;
    private String        m_FullTitle           = "";
    private int           m_ReviewPeriod;
    /**
     * Default prompt, kept only until readXMLAttributes runs; that method assigns the raw
     * attribute value, so a file without "prompt" leaves this null.
     */
    private String        m_ProbingLanguage     = "How do you do?";
    private boolean       m_AutoAlert;
    private boolean       m_ShowRelatedQuestions;
    private boolean       m_ShowMedication;
    private boolean       m_ShowNotes;
    private boolean       m_IsChiefConcern      = false;
    private final static  String XML_NAME = "mdh-item";


    {
        // The instance initializer runs for both constructors. The three display flags therefore
        // start true, and a file that omits showrq, showm or shown leaves them visible.
        m_ShowRelatedQuestions = true;
        m_ShowMedication       = true;
        m_ShowNotes            = true;
    }

    public boolean showRelatedQuestions() { return m_ShowRelatedQuestions;}
    public boolean showMedication()       { return m_ShowMedication; }
    public boolean showNotes()            { return m_ShowNotes;}
    public boolean isAutoAlert()          { return m_AutoAlert; }

    public boolean isChiefConcern() { return m_IsChiefConcern;}


    @Override
    public void writeXMLAttributes(XMLOutputStream out) {
        // Superclass attributes are written first, so the base descriptor's attributes come before
        // the item's own.
        super.writeXMLAttributes(out);
        out.writeAttribute("code", m_ConditionCode);
        out.writeAttribute("title",m_FullTitle);
        out.writeAttribute("review", m_ReviewPeriod);
        out.writeAttribute("prompt", m_ProbingLanguage);
        out.writeAttribute("autoalert", m_AutoAlert);
        out.writeAttribute("showrq", m_ShowRelatedQuestions);
        out.writeAttribute("showm", m_ShowMedication);
        out.writeAttribute("shown", m_ShowNotes);
        out.writeAttribute("iscc", m_IsChiefConcern);
    }

    @Override
    public void readXMLAttributes(Attributes atts) {
            super.readXMLAttributes(atts);
            // Integer.parseInt throws NumberFormatException when "code" is missing or not a
            // decimal integer, so both "code" and "review" are effectively required.
            m_ConditionCode = Integer.parseInt(atts.getValue("code"));
            // A missing "title" sets this to null rather than "", so getFullTitle would then
            // return null instead of falling back to the node text.
            m_FullTitle  = atts.getValue("title");
            m_ReviewPeriod = Integer.parseInt(atts.getValue("review"));
            m_ProbingLanguage = atts.getValue("prompt");
            // Boolean.parseBoolean yields true only for "true" in any letter case, so an absent or
            // misspelled autoalert reads as false.
            m_AutoAlert = Boolean.parseBoolean(atts.getValue("autoalert"));
            // optional attributes keep their defaults when absent
            if (atts.getValue("showrq") != null) {
                m_ShowRelatedQuestions = Boolean.parseBoolean(atts.getValue("showrq"));
            }
            if (atts.getValue("showm") != null) {
                m_ShowMedication = Boolean.parseBoolean(atts.getValue("showm"));
            }
            if (atts.getValue("shown") != null) {
                m_ShowNotes = Boolean.parseBoolean(atts.getValue("shown"));
            }
            if (atts.getValue("iscc") != null) {
                m_IsChiefConcern = Boolean.parseBoolean(atts.getValue("iscc"));
            }

    }



    public MedHistItemDesc(){
    }

    public MedHistItemDesc(DragableNode root) {
        super("New Medical Condition");
    }


    public boolean isHidden() { return m_Hidden;}

    public String getProbingLanguage(){ return m_ProbingLanguage; }

    public boolean canInsert(Object t  )     { return false; }

    /**
     * The fallback to getNodeText applies only when the title is exactly the empty string, as it
     * is for a freshly constructed item.
     */
    public String getFullTitle() {
        if ("".equals(m_FullTitle)) return getNodeText();
        return m_FullTitle;
    }

    public int getConditionCode() { return m_ConditionCode;}
    public int getReviewPeriod() { return m_ReviewPeriod;}

    @Override
    public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
        // Returns null instead of a reason string, unlike the root descriptor, which always
        // returns a message.
        return null;
    }

}
