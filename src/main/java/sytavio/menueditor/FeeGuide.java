package sytavio.menueditor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sytavio.enums.AreaType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.ui.DentalRecord;

import vallanix.tools.LoginDialog;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;

/**
 *
 * This class holds info which is used to quickly estimate total cost of the treatment
 */
public class FeeGuide
{
 // This hash holds info on individual treatment codes.
 // The key is the numeric code as given in the fee guide, the value holds
 // the default cost (or minimum possible, if costs are not static),
 // the maximum possible cost and the item description as given in the fee guide.
 public static Hashtable<Integer,FeeGuide> m_Guide = new Hashtable<Integer,FeeGuide>();
 
 public int m_Code;
 public double m_LowFee, m_HighFee;
 public String m_Comment;
 
 public FeeGuide(int code, double low, double high, String comment)
 {
  m_Code=code;
  m_LowFee=low;
  m_HighFee=high;
  m_Comment=comment;
 }
 
 @Override
 public String toString()
 {
  // Pads the code to three digits so the text sorts by code in the code combo: 7 gives "007 ...",
  // 42 gives "042 ...". Codes of four or more digits are left as they are and sort as text, so
  // "1000" comes before "120".
  String c=Integer.toString(m_Code);
  if(c.length()==1) c="00"+c;
  if(c.length()==2) c="0"+c;
  return c+" "+m_Comment;
 }
 
 /**
  * Reads the fee guide
  */
 static public void readFeeGuide(File guide)
 {
  try {
   FileInputStream fis=new FileInputStream(guide);
   // The whole file is loaded into one array sized to its length and then parsed from memory. Any
   // exception is only logged, so entries parsed before a bad line stay in m_Guide.
   byte in[]=new byte[(int)guide.length()];
   fis.read(in);
   readFeeGuide(in);
  } catch(Exception ex) {RxLogWriter.LOG.error(ex);}
 }

 // Read fee guide from the memory
 static public void readFeeGuide(byte in[])
 {
  // m_Guide is never cleared here. Reading a second guide overwrites the codes it repeats and
  // keeps all the others.
  ByteArrayInputStream bais=new ByteArrayInputStream(in);
  // Decodes with the platform default charset.
  InputStreamReader isr=new InputStreamReader(bais);
  BufferedReader br=new BufferedReader(isr);
  String line;
  String comment;
  int lc=0;
  try {
   while((line=br.readLine())!=null) {
    lc++;
    if(line.length()<5) continue; // Too short to hold an entry
    if(line.charAt(0)=='#') continue; // Comment
    // Fields are split on single spaces, for example "120 45.5-60 # Exam" gives code 120, low
    // 45.5, high 60 and comment "Exam". Two spaces in a row give an empty fee field, and
    // parseDouble then throws NumberFormatException to the caller.
    String p[]=line.split(" ");
    if(p.length<2) {
     RxLogWriter.LOG.debug("FeeGuide:readFeeGuide:malformed line:"+lc+":"+line);
     continue;
    }
    // The fee is either just one number or 2 numbers dash-delimited
    int code=0;
    double low=0, high=0;
    comment=null;
    code=Integer.parseInt(p[0]);
    String r[]=p[1].split("-");
    if(r.length>0) {
     low=Double.parseDouble(r[0]);
     // A single fee leaves high at 0; getCostRange then shows only the low value.
     if(r.length>1) high=Double.parseDouble(r[1]);
    }
    // The comment is everything after the first '#'. It stays null when the line has none.
    int cp=line.indexOf("#");
    if(cp>0) comment=StrTools.lrtrimS(line.substring(cp+1, line.length()));
    // Lines with code 0 or less are parsed but not stored.
    if(code>0) {
     // A repeated code replaces the earlier entry; it is only logged.
     if(m_Guide.get(code)!=null) RxLogWriter.LOG.debug("FeeGuide:readFeeGuide:duplicate code at line:"+lc+":"+line);
     FeeGuide fg=new FeeGuide(code,low,high,comment);
     m_Guide.put(new Integer(code),fg);
    }
   }
  } catch(IOException ex) {}
 }
 
 // This method shows the rule editing dialog, which offers the possibility to add, edit or delete the rule
 // set. It returns the edited rule.
 public static String editRule(String rule, Window owner)
 {
  class RuleEdit extends RxDialog
  {
   String m_Rule; // The text representation of the rule as given in any Chart element
   ArrayList<Integer> m_Types;
   ArrayList<String> m_Ranges;
   ArrayList<Integer> m_Codes;
   JPanel m_Panel; // The panel were the entire rule set with add/del buttons is displayed
   public RuleEdit(String rule)
   {
    super(owner, "Edit Fee Rule", true, true);
    m_Rule=rule;
    m_Types=new ArrayList<Integer>();
    m_Ranges=new ArrayList<String>();
    m_Codes=new ArrayList<Integer>();
    // An empty rule splits to one empty element and becomes one default row 0::0 in parseRule.
    // Only a rule made solely of ';' splits to nothing.
    String rs[]=m_Rule.split(";");
    int l=rs.length;
    // If no rules, add the first one:
    if(l<1) {
     m_Types.add(new Integer(0));
     m_Ranges.add(new String(""));
     m_Codes.add(new Integer(0));
     m_Rule=makeRule();
    }
    m_Panel=PanelFactory.createEmptyPanel(1);
    m_Panel.setBorder(BorderFactory.createTitledBorder("Rule Set"));
    parseRule();
    // For each rule, currently we have one row composed of:
    // label as Type, combo box as type, label as sites, text field as sites
    // label as code, combo as code, button delete
    JButton add=new JButton("Add New Rule");
    add.setAlignmentX(0);
    add.setAlignmentY(0);
    add.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent ae)
     {
      m_Types.add(new Integer(0));
      m_Ranges.add(new String(""));
      m_Codes.add(new Integer(0));
      m_Rule=makeRule();
      parseRule();
      pack();
     }
    });
    add(add);
    add(m_Panel);
    addOkCancelPanel();
    pack();
   }

   // Forms the rule out of current elements
   private String makeRule()
   {
    String r="";
    for(int i=0;i<m_Types.size();i++) r+=m_Types.get(i)+":"+m_Ranges.get(i)+":"+m_Codes.get(i)+";";
    if(r.length()>0) r=r.substring(0, r.length()-1);
    return r;
   }

   // Parses the rule into a set of rows
   private void parseRule()
   {
    // Rebuilds both the rows and the three lists from m_Rule, so m_Rule must be regenerated with
    // makeRule before each call. Otherwise list edits would be overwritten by the old text. A
    // segment without exactly three ':' fields becomes type 0, empty sites, code 0.
    m_Panel.removeAll();
    String rs[]=m_Rule.split(";");
    int l=rs.length;
    if(l<1) l=1;
    for(int i=0;i<l;i++) {
     int type=0;
     String range="";
     int code=0;
     if(rs.length>0) {
      String v[]=rs[i].split(":");
      if(v.length==3) {
       type=Integer.parseInt(v[0]);
       range=v[1];
       code=Integer.parseInt(v[2]);
      }
     }
     if(m_Types.size()>i) {
      m_Types.remove(i);
      m_Ranges.remove(i);
      m_Codes.remove(i);
     }
     m_Types.add(i,new Integer(type));
     m_Ranges.add(i,range);
     m_Codes.add(i,new Integer(code));
     JPanel p=PanelFactory.createEmptyPanel(0);
     p.add(new JLabel("Type"));
     JComboBox c=getTypeCombo(type);
     // Each row's listeners are bound to the index at build time. After a delete all rows are
     // rebuilt, so the indices match again.
     final int ind=i;
     c.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae){m_Types.remove(ind); m_Types.add(ind, new Integer(c.getSelectedIndex()));}
     });
     p.add(c);
     p.add(new JLabel("Sites"));
     JTextField t=new JTextField(30);
     t.setText(range);
     // The sites text is stored on Enter and on every change to the field's text.
     t.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae){m_Ranges.remove(ind); m_Ranges.add(ind, t.getText());}
     });
     t.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent de){m_Ranges.set(ind, t.getText());}
      public void removeUpdate(DocumentEvent de){m_Ranges.set(ind, t.getText());}
      public void changedUpdate(DocumentEvent de){}
     });
     p.add(t);
     p.add(new JLabel("Code"));
     // The entry with the stored code is selected, and the selected entry's code is stored back. A
     // code not in the guide, such as 0, leaves nothing selected.
     final JComboBox cd=getCodeCombo(-1);
     cd.setSelectedItem(m_Guide.get(code));
     cd.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae){m_Codes.remove(ind); m_Codes.add(ind, new Integer(((FeeGuide)cd.getSelectedItem()).m_Code));}
     });
     p.add(cd);
     JButton b=new JButton("Del");
     b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae){
       // Deferred because deleteRule removes and rebuilds the row that holds this button while its
       // event is still running.
       SwingUtilities.invokeLater(new Runnable()
        {
         public void run()
         {
          deleteRule(ind);
          pack();
         }
        });
      }
     });
     p.add(b);
     m_Panel.add(p);
    }
   }

   private void deleteRule(int ind)
   {
    m_Types.remove(ind);
    m_Ranges.remove(ind);
    m_Codes.remove(ind);
    m_Rule=makeRule();
    parseRule();
   }

   // This combo box offers type choice
   private JComboBox getTypeCombo(int sel)
   {
    // The stored type is the index into this list, so reordering it changes the meaning of saved
    // rules. An index outside 0..10 makes setSelectedIndex throw.
    String types[]={"1 Surface","2 Surfaces","3 Surfaces",
                    "4 Surfaces","5 Surfaces", "Root Canals", "ToothSites","Sextants","Occurences","Once/Session","Max/Mand"};
    JComboBox b=new JComboBox(types);
    b.setSelectedIndex(sel);
    return b;
   }

   // This combo gets filled with data from the fee guide
   private JComboBox getCodeCombo(int sel)
   {
    Collection<FeeGuide> c=m_Guide.values();
    Vector<FeeGuide> v=new Vector<FeeGuide>(c);
    // Sorting by toString uses the zero-padded code, so three-digit codes come out in numeric
    // order.
    Collections.sort(v, new Comparator() {
     public int compare(Object o1, Object o2)
     {
      String s1=o1.toString();
      String s2=o2.toString();
      return s1.compareTo(s2);
     }
    });
    JComboBox b=new JComboBox(v.toArray());
    b.setSelectedIndex(sel);
    return b;
   }

   @Override
   public void onOK()
   {
    // Rebuilt from the lists so edits made since the last add or delete are kept.
    m_Rule=makeRule();
    setVisible(false);
   }

   @Override
   protected int getHelpCode()
   {
    return 0;
   }
  }

  RuleEdit re = new RuleEdit(rule);
  LoginDialog.centerOnComponent(owner, re);
  re.setVisible(true);
  // The edited rule is taken only for return value 0; otherwise the rule passed in is returned
  // unchanged.
  if(re.getReturnValue()==0) {
   rule=re.m_Rule;
   re.dispose();
  }
  return rule;
 }

 // This returns a string (which represents the cost of the option in currency - no $sign, but precisely the number)
 // given the rule string and a selection.
 // This function has to walk the rule set, find rule components whose selections are found in PlainSelection, and then
 // suck their cost part. When everything is done, it will have the totals this method and will return.
 public static String getCostRange(String rule, PlainSelection s)
 {
  s.asString();
  String c="";
  ArrayList<RuleType> m_Types=new ArrayList<RuleType>();
  ArrayList<String> m_Ranges=new ArrayList<String>();
  ArrayList<Integer> m_Codes=new ArrayList<Integer>();

  // Parse the rule first (duplicating the rule editor parser):
  String rs[]=rule.split(";");
  int l=rs.length;
  if(l<1) l=1;
  for(int i=0;i<l;i++) {
   RuleType type=null;
   String range="";
   int code=0;
   if(rs.length>0) {
    String v[]=rs[i].split(":");
    if(v.length==3) {
     type=RuleType.fromInt(Integer.parseInt(v[0]));
     range=v[1];
     code=Integer.parseInt(v[2]);
    }
   }
   if(m_Types.size()>i) {
    m_Types.remove(i);
    m_Ranges.remove(i);
    m_Codes.remove(i);
   }
   m_Types.add(i,type);
   m_Ranges.add(i,range);
   m_Codes.add(i,new Integer(code));
  }

  // Occurences
  if(m_Types.get(0)==RuleType.OCCURENCES || m_Types.get(0)==RuleType.PERSESSION) {
   // Flat fee from the first code only, cut to whole units: low 45.9 gives "45". If only one fee
   // is positive, that one is returned; if neither is, the result is "".
   FeeGuide fg=m_Guide.get(m_Codes.get(0));
   if(fg!=null) {
    RxLogWriter.LOG.debug("FeeGuide:getCostRange:rule:"+fg.m_Comment);
    if(fg.m_LowFee>0 && fg.m_HighFee>0) {
     c=((int)(fg.m_LowFee))+"-"+((int)(fg.m_HighFee));
    } else {
     if(fg.m_LowFee>0) c=""+((int)(fg.m_LowFee));
     if(fg.m_HighFee>0) c=""+((int)(fg.m_HighFee));
    }
   }
  }

  // Tooth sites
  if(m_Types.get(0)==RuleType.TOOTHSITES) {
   int sites=0;
   int low=0, high=0;
   // low and high are ints, so each += drops the fraction of that fee. Every selected tooth adds
   // every rule whose sites text contains its FDI string; an empty sites text matches every tooth.
   for(SelectionEntry se:s) {
    sites++;
    ToothSiteType tst=se.getToothSite();
    String site=(se.isPrimary())?DentalRecord.m_ToothToFDIPrimary.get(tst):DentalRecord.m_ToothToFDI.get(tst);
    for(int i=0;i<m_Ranges.size();i++) {
     String range=m_Ranges.get(i).trim();
     // This is a substring match on the raw sites text; the text is not split into separate sites.
     if(range.length()==0 || range.indexOf(site)>=0) {
      FeeGuide fg=m_Guide.get(m_Codes.get(i));
      if(fg != null) {
       low+=fg.m_LowFee;
       high+=fg.m_HighFee;
      }
     }
    }
   }
   if(low>0 && high>0) {
    c=""+low+"-"+high;
   } else {
    if(low>0) c=""+low;
    if(high>0) c=""+high;
   }
  }

  // Root Canals
  if(m_Types.get(0)==RuleType.ROOTCANALS) {
   int low=0, high=0;
   for(SelectionEntry se:s) {
    Iterator ai=se.getAreas().iterator();
    int areas=0;
    while(ai.hasNext()) {
     AreaType at=(AreaType)ai.next();
     if(    at==AreaType.ROOT_BUCCAL
         || at==AreaType.ROOT_DISTAL
         || at==AreaType.ROOT_LINGUAL
         || at==AreaType.ROOT_MESIAL) areas++;
    }
    if(areas>0) {
     ToothSiteType tst=se.getToothSite();
     String site=(se.isPrimary())?DentalRecord.m_ToothToFDIPrimary.get(tst):DentalRecord.m_ToothToFDI.get(tst);
     for(int i=0;i<m_Ranges.size();i++) {
      String range=m_Ranges.get(i).trim();
      if(range.length()==0 || range.indexOf(site)>=0) {
       FeeGuide fg=m_Guide.get(m_Codes.get(i));
       if(fg != null) {
        // The fee is multiplied by the number of root areas: three roots at low 200 add 600.
        low+=areas*fg.m_LowFee;
        high+=areas*fg.m_HighFee;
       }
      }
     }
    }
   }
   if(low>0 && high>0) {
    c=""+low+"-"+high;
   } else {
    if(low>0) c=""+low;
    if(high>0) c=""+high;
   }
  }

  // Surfaces
  if(m_Types.get(0)==RuleType.SURFACES_1 ||
     m_Types.get(0)==RuleType.SURFACES_2 ||
     m_Types.get(0)==RuleType.SURFACES_3 ||
     m_Types.get(0)==RuleType.SURFACES_4 ||
     m_Types.get(0)==RuleType.SURFACES_5) {
   int low=0, high=0;
   for(SelectionEntry se:s) {
    Iterator ai=se.getAreas().iterator();
    int areas=0;
    while(ai.hasNext()) {
     AreaType at=(AreaType)ai.next();
     if(    at==AreaType.CROWN_BUCCAL
         || at==AreaType.CROWN_DISTAL
         || at==AreaType.CROWN_LINGUAL
         || at==AreaType.CROWN_MESIAL
         || at==AreaType.CROWN_OCCLUSAL
         || at==AreaType.ROOT_SURFACE_BUCCAL
         || at==AreaType.ROOT_SURFACE_DISTAL
         || at==AreaType.ROOT_SURFACE_LINGUAL
         || at==AreaType.ROOT_SURFACE_MESIAL) areas++;
    }
    if(areas>0) {
     ToothSiteType tst=se.getToothSite();
     String site=(se.isPrimary())?DentalRecord.m_ToothToFDIPrimary.get(tst):DentalRecord.m_ToothToFDI.get(tst);
     for(int i=0;i<m_Ranges.size();i++) {
      // The surface count picks the rule type, and five or more surfaces use SURFACES_5. For
      // example, occlusal plus mesial crown gives 2. Unlike the branches above, an empty sites
      // text is not treated as matching every tooth.
      if(    (areas==1 && m_Types.get(i)==RuleType.SURFACES_1) ||
             (areas==2 && m_Types.get(i)==RuleType.SURFACES_2) ||
             (areas==3 && m_Types.get(i)==RuleType.SURFACES_3) ||
             (areas==4 && m_Types.get(i)==RuleType.SURFACES_4) ||
             (areas>=5 && m_Types.get(i)==RuleType.SURFACES_5)
        ) {
       if(m_Ranges.get(i).indexOf(site)>=0) {
        FeeGuide fg=m_Guide.get(m_Codes.get(i));
        if(fg != null) {
         low+=fg.m_LowFee;
         high+=fg.m_HighFee;
        }
       }
      }
     }
    }
   }
   if(low>0 && high>0) {
    c=""+low+"-"+high;
   } else {
    if(low>0) c=""+low;
    if(high>0) c=""+high;
   }
  }

  // Sextants
  if(m_Types.get(0)==RuleType.SEXTANTS) {
   // Permanent teeth are grouped 18-14, 13-23, 24-28, 38-34, 33-43 and 44-48. Primary teeth fall
   // in none of these, so they never count here.
   boolean[] sextants=new boolean[6];
   for(SelectionEntry se:s) {
    ToothSiteType tst=se.getToothSite();
    if(    tst==ToothSiteType.TOOTH_18
        || tst==ToothSiteType.TOOTH_17
        || tst==ToothSiteType.TOOTH_16
        || tst==ToothSiteType.TOOTH_15
        || tst==ToothSiteType.TOOTH_14
    ) sextants[0]=true;

    if(    tst==ToothSiteType.TOOTH_13
        || tst==ToothSiteType.TOOTH_12
        || tst==ToothSiteType.TOOTH_11
        || tst==ToothSiteType.TOOTH_21
        || tst==ToothSiteType.TOOTH_22
        || tst==ToothSiteType.TOOTH_23 ) sextants[1]=true;

    if(    tst==ToothSiteType.TOOTH_24
        || tst==ToothSiteType.TOOTH_25
        || tst==ToothSiteType.TOOTH_26
        || tst==ToothSiteType.TOOTH_27
        || tst==ToothSiteType.TOOTH_28
    ) sextants[2]=true;

    if(    tst==ToothSiteType.TOOTH_38
        || tst==ToothSiteType.TOOTH_37
        || tst==ToothSiteType.TOOTH_36
        || tst==ToothSiteType.TOOTH_35
        || tst==ToothSiteType.TOOTH_34
    ) sextants[3]=true;

    if(    tst==ToothSiteType.TOOTH_33
        || tst==ToothSiteType.TOOTH_32
        || tst==ToothSiteType.TOOTH_31
        || tst==ToothSiteType.TOOTH_41
        || tst==ToothSiteType.TOOTH_42
        || tst==ToothSiteType.TOOTH_43 ) sextants[4]=true;

    if(    tst==ToothSiteType.TOOTH_44
        || tst==ToothSiteType.TOOTH_45
        || tst==ToothSiteType.TOOTH_46
        || tst==ToothSiteType.TOOTH_47
        || tst==ToothSiteType.TOOTH_48
    ) sextants[5]=true;
   }
   int sites=0;
   for(boolean bs:sextants) {if(bs) sites++;}

   if(sites>0) {
    FeeGuide fg=m_Guide.get(m_Codes.get(0));
    if(fg != null) {
     if(fg.m_LowFee>0 && fg.m_HighFee>0) {
      // The fee is multiplied by the number of distinct sextants before truncation: teeth 16 and
      // 36 at low 80 give "160".
      c=""+((int)(fg.m_LowFee*sites))+"-"+((int)(fg.m_HighFee*sites));
     } else {
      if(fg.m_LowFee>0) c=""+((int)(fg.m_LowFee*sites));
      if(fg.m_HighFee>0) c=""+((int)(fg.m_HighFee*sites));
     }
    }
   }
  }

  // Maxmand
  if(m_Types.get(0)==RuleType.MAXMAND) {
   int sites=0;
   // The equalsMaxMand checks count 2, equalsMax or equalsMand count 1. Any other selection yields
   // no cost.
   if(s.equalsMaxMand(false)) sites=2;
   else if(s.equalsMaxMand(true)) sites=2;
   else if(s.equalsMax()) sites=1;
   else if(s.equalsMand()) sites=1;

   if(sites>0) {
    FeeGuide fg=m_Guide.get(m_Codes.get(0));
    if(fg != null) {
     if(fg.m_LowFee>0 && fg.m_HighFee>0) {
      c=""+((int)(fg.m_LowFee*sites))+"-"+((int)(fg.m_HighFee*sites));
     } else {
      if(fg.m_LowFee>0) c=""+((int)(fg.m_LowFee*sites));
      if(fg.m_HighFee>0) c=""+((int)(fg.m_HighFee*sites));
     }
    }
   }
  }

  l=c.length();
  if(l>0) {
   StringBuilder sb=new StringBuilder();
   for(int i=0;i<l;i++) {
    if(c.charAt(i)!='.') sb.append(c.charAt(i));
    else sb.append(',');
   }
   c=sb.toString();
  }
  return c;
 }
}
