/*
 * Loads a clinical content tree from a file and lets the user edit it in a draggable tree. The
 * file is plain or encrypted XML, or an older serialized form. The tree sits beside per-field
 * editors and a regex find panel, and a Test tab rebuilds the live dental record screen from the
 * same tree. Saving writes the tree back out, keeping the previous file as a backup. Renaming a
 * clinical condition, precondition or selection is carried over to every menu item and
 * precondition that refers to the old name. Static state (edit mode, file names, the dental
 * record) is set up in launch and read by the menu actions and the exit prompt.
 */
package sytavio.menueditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AcceptType;
import sytavio.enums.AttributeType;
import sytavio.menus.AttributeAction;
import sytavio.menus.DentalMenuItem;
import sytavio.menus.DentalMenuVisitor;
import sytavio.radiology.RadiologyController;
import sytavio.ui.DentalRecord;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisVersion;

/**
 * Single editor window driven from launch; the rename trackers, tree, root and window are instance
 * state shared by every listener created there.
 */
public final class ClinicalContentEditor
{
   private static final String PASSWORD = "cryptopass";
   /**
    * Cleared by the "-readplain" argument; when false the input file is read as plain XML and the
    * default input suffix becomes ".xml".
    */
   private boolean m_Decrypt = true;
   /**
    * Cleared only by the exact plain-write argument; when false saveMenus writes unwrapped XML and
    * the default output suffix becomes ".xml".
    */
   private boolean m_Crypt = true;
   /**
    * True only when launch loaded a content file, leaving m_Root non-null; it gates the Edit menu,
    * the save prompt on exit and the Edit/Test tabs.
    */
   private static boolean m_EditMode = false;

   /**
    * Used only for the dental notes Open/Save items, not for clinical content, which always goes
    * to m_OutputFileName.
    */
   static JFileChooser m_FileChooser;
   public static final String m_MenuFileName = "romexis-clinical-content";
   /**
    * Filled by launch from "-F" or a default built from m_MenuFileName; saveMenus writes here.
    */
   private static String m_OutputFileName;
   private static String m_InputFileName;

   private DragableTree m_Tree;
   /**
    * The record that renders the clinical content; launch creates it and the File menu reads and
    * writes its notes.
    */
   public static DentalRecord m_DR;
   private RootDesc m_Root;
   private final boolean m_Dirty = true;
   private JFrame m_Window;
   private UndoManager m_UndoMgr;

   /**
    * The descriptor most recently handed to the name editor and its name at that moment; a later
    * call for the same descriptor compares against this name to spot a rename.
    */
   private ClinicalConditionDesc m_LastClinicalCondtionDesc;
   private String m_LastClinicalConditionName;
   private PreconditionDesc m_LastPreconditionDesc;
   private String m_LastPreconditionName;
   private SelectionDesc m_LastSelectionDesc;
   private String m_LastSelectionName;

   /**
    * Runs as the name editor's validator, so a name already used by another clinical condition is
    * refused after a dialog tells the user why.
    */
   private boolean isFreeClinicalConditionName(String name)
   {
      if (m_Root.getClinicalConditionRoot().getClinicalCondition(name) != null)
      {
         JOptionPane.showMessageDialog(m_Window, "Duplicate Name '" + name + "'", "Can't Rename...", JOptionPane.ERROR_MESSAGE);
         return false;
      }
      return true;
   }

   /**
    * Called on every selection change with the new node. A different non-null descriptor is only
    * recorded together with its current name. A later call for the same descriptor finds a changed
    * name and rewrites every reference from the old name to the new one. For example, renaming
    * "Caries" to "Decay" updates each menu item's custom condition, each attribute action whose
    * m_CustomCondition was "Caries" and each precondition specifier naming it.
    */
   private void renameClinicalConditionDesc(ClinicalConditionDesc cc)
   {
      if (m_LastClinicalCondtionDesc != cc && cc != null)
      {
         m_LastClinicalCondtionDesc = cc;
         m_LastClinicalConditionName = cc.getName();
      }
      else if (m_LastClinicalCondtionDesc != null)
      {
         if (!cc.getName().equals(m_LastClinicalConditionName))
         {
            //
            // find and replace all occurances of renamed condition
            //

            String oldName = m_LastClinicalConditionName;
            String newName = m_LastClinicalCondtionDesc.getName();
            m_LastClinicalConditionName = newName;
            for (DentalMenuItem menu : m_Root.getMenuRoot())
            {
               //
               // update primary condition
               //

               if (oldName.equals(menu.getCustomClinicalConditon()))
               {
                  menu.renameCustomClinicalConditon(oldName, newName);
               }

               //
               // now fix attribute actions
               //

               LinkedList<AttributeAction> atts = menu.getAttributeActions();

               // Attribute actions hold their own copy of the condition name, so they are
               // rewritten one by one as well as through the menu item.
               for (AttributeAction aa : atts)
               {
                  if (aa.m_CustomCondition.equals(oldName))
                  {
                     aa.m_CustomCondition = newName;
                     menu.renameCustomClinicalConditon(oldName, newName);
                  }
               }
            }

            //
            // fix precondtions
            //

            for (PreconditionCategory pcc : m_Root.getPreconditionRoot())
            {
               // Preconditions are a three-level nest (category, precondition, specifier), and
               // only specifiers carry a condition name.
               for (PreconditionDesc pc : pcc)
               {
                  for (PreconditionSpecifier ps : pc)
                  {
                     if (oldName.equals(ps.getClinicalCondition()))
                     {
                        ps.setClinicalCondition(newName);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Validator for precondition names; returning false rejects the edit after showing a
    * duplicate-name dialog.
    */
   private boolean isFreePreconditionName(String name)
   {
      if (m_Root.getPreconditionRoot().getPrecondition(name) != null)
      {
         JOptionPane.showMessageDialog(m_Window, "Duplicate Name '" + name + "'", "Can't Rename...", JOptionPane.ERROR_MESSAGE);
         return false;
      }
      return true;
   }

   private boolean isFreeSelectionName(String name)
   {
      if (m_Root.getSelectionRoot().getSelection(name) != null)
      {
         JOptionPane.showMessageDialog(m_Window, "Duplicate Name '" + name + "'", "Can't Rename...", JOptionPane.ERROR_MESSAGE);
         return false;
      }
      return true;
   }

   /**
    * Same tracking scheme as for clinical conditions. Once the tracked precondition's name differs
    * from the recorded one, every menu item whose custom precondition equals the old name is
    * pointed at the new name.
    */
   private void renamePreconditionDesc(PreconditionDesc cc)
   {
      if (m_LastPreconditionDesc != cc && cc != null)
      {
         m_LastPreconditionDesc = cc;
         m_LastPreconditionName = cc.getName();
      }
      else if (m_LastPreconditionDesc != null)
      {
         if (!m_LastPreconditionDesc.getName().equals(m_LastPreconditionName))
         {
            //
            // find and replace all occurances of renamed precondition
            //

            String oldName = m_LastPreconditionName;
            String newName = m_LastPreconditionDesc.getName();
            m_LastPreconditionName = newName;

            for (DentalMenuItem menu : m_Root.getMenuRoot())
            {
               if (oldName.equals(menu.getCustomPreconditon()))
               {
                  menu.setCustomPreconditon(newName);
               }
            }
         }
      }
   }

   /**
    * Same tracking scheme for selection rules; only the menu items' custom selection references
    * are rewritten.
    */
   private void renameSelectionDesc(SelectionDesc cc)
   {
      if (m_LastSelectionDesc != cc && cc != null)
      {
         m_LastSelectionDesc = cc;
         m_LastSelectionName = cc.getName();
      }
      else if (m_LastSelectionDesc != null)
      {
         if (!m_LastSelectionDesc.getName().equals(m_LastSelectionName))
         {
            //
            // find and replace all occurances of renamed selection
            //

            String oldName = m_LastSelectionName;
            String newName = m_LastSelectionDesc.getName();
            m_LastSelectionName = newName;

            for (DentalMenuItem menu : m_Root.getMenuRoot())
            {
               if (oldName.equals(menu.getCustomSelection()))
               {
                  menu.setCustomSelection(newName);

               }
            }
         }
      }
   }

   /**
    * Looks up a menu node by its numeric ID in the loaded root.
    */
   public DragableNode getMenu(int id)
   {
      return m_Root.getMenu(id);
   }

   /**
    * List entry for the find panel. It keeps the tree path so a click can reveal the node, shows
    * the node's text, and compares by path so the same node is not listed twice.
    */
   static class SearchResult
   {
      private DragableTree.Path m_Path;

      public SearchResult(DragableTree.Path p)
      {
         m_Path = p;
      }

      public String toString()
      {
         return m_Path.node.toString();
      }

      public boolean equals(Object obj)
      {
         return obj != null && obj instanceof SearchResult && (((SearchResult) obj).m_Path.equals(m_Path));
      }
   }

   /**
    * Walks the whole subtree depth-first from the given path. Each menu item whose description
    * contains a match of the regex is added once. The pattern is compiled at every menu item. An
    * invalid pattern such as "(" throws PatternSyntaxException, which is ignored, so it simply
    * yields no results.
    */
   private void search(DragableTree.Path path, String pattern, DefaultListModel list)
   {
      DragableNode node = path.node;
      if (node instanceof DentalMenuItem)
      {
         DentalMenuItem item = (DentalMenuItem) path.node;
         try
         {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(item.getDescription());
            // find() matches anywhere in the text, so "crown" hits "Full crown" while "^crown"
            // does not.
            if (m.find())
            {
               SearchResult result = new SearchResult(path);
               // DefaultListModel.contains relies on SearchResult.equals, which compares paths.
               if (!list.contains(result))
               {
                  list.addElement(new SearchResult(path));
               }
            }
         }
         catch (PatternSyntaxException e)
         {
         }
      }

      // Recursion also goes through nodes that are not menu items, so items nested under tabs,
      // buttons or popups are found too.
      int n = node.getChildCount();
      for (int i = 0; i < n; i++)
      {
         DragableNode child = node.getChildAt(m_Tree, i);
         search(new DragableTree.Path(path, child, false), pattern, list);
      }
   }

   private JPanel createFindPanel()
   {
      JPanel fp = AuxStuff.createVerticalBox();
      final DefaultListModel model = new DefaultListModel();
      final JList itemPane = new JList(model);

      // Clicking a result opens every ancestor, selects the node and scrolls the tree so the node
      // is in view.
      itemPane.addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            int i = itemPane.getSelectedIndex();
            if (i >= 0)
            {
               final SearchResult r = (SearchResult) model.getElementAt(i);
               m_Tree.expandPath(r.m_Path);
               m_Tree.setSelection(r.m_Path);
               m_Tree.scrollRectToVisible(m_Tree.getPathBounds(r.m_Path));
            }
         }
      });

      itemPane.setLayout(new BoxLayout(itemPane, BoxLayout.Y_AXIS));
      itemPane.setAlignmentX(Component.LEFT_ALIGNMENT);
      final JScrollPane ip = new JScrollPane(itemPane);
      JPanel fc = new JPanel();
      fc.setLayout(new BoxLayout(fc, BoxLayout.X_AXIS));
      fc.setAlignmentX(Component.LEFT_ALIGNMENT);
      fc.add(new JLabel(" Find: "));
      final JTextField tf = new JTextField(30);
      fc.add(tf);
      fc.revalidate();
      // The row is fixed to its preferred size so the vertical box gives any extra height to the
      // result list instead of the text field.
      Dimension fcs = fc.getPreferredSize();
      fc.setMinimumSize(fcs);
      fc.setMaximumSize(fcs);
      fp.add(ip);
      fp.add(fc);
      // Pressing Enter in the field clears the previous results and searches again from the root,
      // whose path has no parent.
      tf.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            model.clear();
            search(new DragableTree.Path(null, m_Root, false), tf.getText(), model);
         }
      });
      return fp;
   }

   /**
    * Editors start hidden; the selection listener in createNodeControls shows only those that fit
    * the selected node.
    */
   public void addFieldEditor(LinkedList<FieldEditor> editors, FieldEditor editor)
   {
      editor.setVisible(false);
      editors.add(editor);
   }

   /**
    * Builds one editor per editable field. Each editor names a declaring class and a field name,
    * and binds to that field of the selected node. On each selection change an editor is shown
    * only when the node's class is its class or a subclass, so Descriptor editors show for every
    * descriptor while DentalMenuItem editors show only for menu items. Boolean editors go in the
    * right column and all others in the left.
    */
   private JPanel createNodeControls(final DragableTree tree)
   {
      final LinkedList<FieldEditor> editors = new LinkedList<FieldEditor>();
      // A single try wraps every constructor call, so if one throws, that editor and all after it
      // are never added.
      try
      {
         addFieldEditor(editors, new FieldEditor(tree, "Item Name", Descriptor.class, "m_Name"));
         addFieldEditor(editors, new FieldEditor(tree, "Icon File", ButtonDesc.class, "m_IconFileName"));
         addFieldEditor(editors, new FieldEditor(tree, "Button Type", ButtonDesc.class, "m_ButtonType"));
         addFieldEditor(editors, new FieldEditor(tree, "Tab Type", TabDesc.class, "m_TabType"));
         addFieldEditor(editors, new FieldEditor(tree, "Default Note Type", TabDesc.class, "m_DefaultNoteType"));
         addFieldEditor(editors, new FieldEditor(tree, "Note Type", ButtonDesc.class, "m_NoteType"));
         addFieldEditor(editors, new FieldEditor(tree, "Menu No", DentalMenuItem.class, "m_MenuNumber"));
         addFieldEditor(editors, new FieldEditor(tree, "Menu Text", DentalMenuItem.class, "m_MenuText"));
         addFieldEditor(editors, new FieldEditor(tree, "Tx Menu Text", DentalMenuItem.class, "m_TxMenuText"));
         addFieldEditor(editors, new FieldEditor(tree, "Abreviation", DentalMenuItem.class, "m_Abreviation"));
         addFieldEditor(editors, new FieldEditor(tree, "Comment", DentalMenuItem.class, "m_XMLComment"));
         addFieldEditor(editors, new FieldEditor(tree, "Linked to Menu", ButtonDesc.class, "m_MenuID"));
         addFieldEditor(editors, new FieldEditor(tree, "High Level Menu", ButtonDesc.class, "m_HighLevelMenuID"));
         addFieldEditor(editors, new FieldEditor(tree, "Prefix with Menu 1", ButtonDesc.class, "m_Prefix1MenuID"));
         addFieldEditor(editors, new FieldEditor(tree, "Prefix with Menu 2", ButtonDesc.class, "m_Prefix2MenuID"));
         addFieldEditor(editors, new FieldEditor(tree, "Special Highlight", ButtonDesc.class, "m_Special"));
         // The extra arguments mark this editor specially; the trailing true is passed only here.
         addFieldEditor(editors, new FieldEditor(tree, "Menu ID", DentalMenuItem.class, "m_MenuID", null, true));
         addFieldEditor(editors, new FieldEditor(tree, "ICD-10 Code", DentalMenuItem.class, "m_IDC_10_Code"));
         addFieldEditor(editors, new FieldEditor(tree, "Custom Code", DentalMenuItem.class, "m_CustomCode"));
         // This editor gets an enum class, presumably to choose from a collection of values.
         addFieldEditor(editors, new FieldEditor(tree, "Accept If Select", DentalMenuItem.class, "m_AcceptCollection", AcceptType.class, false));
         addFieldEditor(editors, new FieldEditor(tree, "Reject If Select", DentalMenuItem.class, "m_RejectCollection", AcceptType.class, false));
         addFieldEditor(editors, new FieldEditor(tree, "Model Action", DentalMenuItem.class, "m_ActionType"));
         addFieldEditor(editors, new FieldEditor(tree, "Target", DentalMenuItem.class, "m_Target"));
         addFieldEditor(editors, new FieldEditor(tree, "Material Group", DentalMenuItem.class, "m_MaterialGroup"));
         addFieldEditor(editors, new FieldEditor(tree, "Input", DentalMenuItem.class, "m_InputType"));
         addFieldEditor(editors, new FieldEditor(tree, "InputPrompt", DentalMenuItem.class, "m_InputPrompt"));
         addFieldEditor(editors, new FieldEditor(tree, "Image Type", DentalMenuItem.class, "m_XrayImageType"));
         addFieldEditor(editors, new FieldEditor(tree, "No Of Images", DentalMenuItem.class, "m_XrayImageCount"));
         addFieldEditor(editors, new FieldEditor(tree, "MDH ID", MedHistItemDesc.class, "m_ConditionCode"));
         addFieldEditor(editors, new FieldEditor(tree, "MDH Text", MedHistItemDesc.class, "m_FullTitle"));
         addFieldEditor(editors, new FieldEditor(tree, "MDH Review Period", MedHistItemDesc.class, "m_ReviewPeriod"));
         addFieldEditor(editors, new FieldEditor(tree, "MDH Probing Language", MedHistItemDesc.class, "m_ProbingLanguage"));
         addFieldEditor(editors, new FieldEditor(tree, "MDH Is Chief Concern", MedHistItemDesc.class, "m_IsChiefConcern"));
         addFieldEditor(editors, new FieldEditor(tree, "MDH Auto Alert", MedHistItemDesc.class, "m_AutoAlert"));
         addFieldEditor(editors, new FieldEditor(tree, "MDH Show Related Questions Panel", MedHistItemDesc.class, "m_ShowRelatedQuestions"));
         addFieldEditor(editors, new FieldEditor(tree, "MDH Show Medication Panel", MedHistItemDesc.class, "m_ShowMedication"));
         addFieldEditor(editors, new FieldEditor(tree, "MDH Show Notes Panel", MedHistItemDesc.class, "m_ShowNotes"));
         addFieldEditor(editors, new FieldEditor(tree, "Auto Close", PopupDesc.class, "m_AutoClose"));
         addFieldEditor(editors, new FieldEditor(tree, "Input Free Text", DentalMenuItem.class, "m_CanHaveText"));
         addFieldEditor(editors, new FieldEditor(tree, "Auto", DentalMenuItem.class, "m_AutoExecute"));
         addFieldEditor(editors, new FieldEditor(tree, "Auto In High Level TxPlan", DentalMenuItem.class, "m_AutoExecuteHTx"));
         addFieldEditor(editors, new FieldEditor(tree, "Auto In Low Level TxPlan", DentalMenuItem.class, "m_AutoExecuteLTx"));
         addFieldEditor(editors, new FieldEditor(tree, "Hide Menu", DentalMenuItem.class, "m_Hidden"));
         addFieldEditor(editors, new FieldEditor(tree, "Hide Menu in Tx", DentalMenuItem.class, "m_TxHidden"));
         addFieldEditor(editors, new FieldEditor(tree, "Status Text", DentalMenuItem.class, "m_IsStatusText"));
         addFieldEditor(editors, new FieldEditor(tree, "Show In High Level TxPlan", DentalMenuItem.class, "m_ShowInHighLevel"));
         addFieldEditor(editors, new FieldEditor(tree, "Show In Low Level TxPlan", DentalMenuItem.class, "m_ShowInLowLevel"));
         addFieldEditor(editors, new FieldEditor(tree, "Show In Scheduling TxPlan", DentalMenuItem.class, "m_ShowInScheduling"));
         addFieldEditor(editors, new FieldEditor(tree, "Show In Progress Notes", DentalMenuItem.class, "m_ShowInProgress"));
         addFieldEditor(editors, new FieldEditor(tree, "Require Approval", DentalMenuItem.class, "m_RequiresApproval"));
         addFieldEditor(editors, new FieldEditor(tree, "Require Evaluation", DentalMenuItem.class, "m_RequiresEvaluation"));
         addFieldEditor(editors, new FieldEditor(tree, "Enable Xrays", DentalMenuItem.class, "m_IsXrayEnabler"));
         addFieldEditor(editors, new FieldEditor(tree, "Enable Retakes", DentalMenuItem.class, "m_IsRetakeEnabler"));
         addFieldEditor(editors, new FieldEditor(tree, "Group With Previous", DentalMenuItem.class, "m_GroupWithPrevious"));
         addFieldEditor(editors, new FieldEditor(tree, "Hide Widget", Descriptor.class, "m_Hidden"));
         addFieldEditor(editors, new FieldEditor(tree, "Show In Progress Notes", Descriptor.class, "m_ShowInProgress"));
         addFieldEditor(editors, new FieldEditor(tree, "Show In High Level TxPlan", Descriptor.class, "m_ShowInHighLevel"));
         addFieldEditor(editors, new FieldEditor(tree, "Show In Low Level TxPlan", Descriptor.class, "m_ShowInLowLevel"));
         addFieldEditor(editors, new FieldEditor(tree, "Mark Image Diagnostic", DentalMenuItem.class, "m_MarksImageAsDiagnostic"));
         addFieldEditor(editors, new FieldEditor(tree, "Exclusive Rules", DentalMenuItem.class, "m_ExclusiveRules"));
         addFieldEditor(editors, new FieldEditor(tree, "Disable Guidance", DentalMenuItem.class, "m_DisableGuidance"));
         addFieldEditor(editors, new FieldEditor(tree, "Auto Expand", DentalMenuItem.class, "m_AutoExpand"));
         addFieldEditor(editors, new FieldEditor(tree, "Name", PreconditionCategory.class, "m_Name"));
         // Name editors for preconditions, clinical conditions and selections add two hooks:
         // validateValue refuses duplicate names, and editableObjectChanged feeds the rename
         // tracker so references follow the new name.
         addFieldEditor(editors, new FieldEditor(tree, "Name", PreconditionDesc.class, "m_Name")
         {
            @Override protected boolean validateValue(Object x)
            {
               return isFreePreconditionName((String) x);
            }

            @Override protected void editableObjectChanged(Object object)
            {
               if (object instanceof PreconditionDesc)
               {
                  renamePreconditionDesc((PreconditionDesc) object);
               }
            }
         });
         addFieldEditor(editors, new FieldEditor(tree, "Name", ClinicalConditionCategory.class, "m_Name"));
         addFieldEditor(editors, new FieldEditor(tree, "Include In Non Graphical Findings", ClinicalConditionCategory.class, "m_IncludeInNGF"));
         addFieldEditor(editors, new FieldEditor(tree, "Mutually Exclusive Conditions", ClinicalConditionCategory.class, "m_Mutex"));
         addFieldEditor(editors, new FieldEditor(tree, "Treat Mutually Exclusive Conditions As Attributes", ClinicalConditionCategory.class, "m_AttributeContainer"));
         addFieldEditor(editors, new FieldEditor(tree, "Custom Attribute Group", ClinicalConditionCategory.class, "m_AttributeGroup"));
         addFieldEditor(editors, new FieldEditor(tree, "Name", ClinicalConditionDesc.class, "m_Name")
         {
            @Override protected boolean validateValue(Object x)
            {
               return isFreeClinicalConditionName((String) x);
            }

            @Override protected void editableObjectChanged(Object object)
            {
               if (object instanceof ClinicalConditionDesc)
               {
                  renameClinicalConditionDesc((ClinicalConditionDesc) object);
               }
            }
         });
         addFieldEditor(editors, new FieldEditor(tree, "Tooltip", PreconditionDesc.class, "m_TooltipText"));
         addFieldEditor(editors, new FieldEditor(tree, "Tooltip", SelectionDesc.class, "m_TooltipText"));
         addFieldEditor(editors, new FieldEditor(tree, "Description", ClinicalConditionDesc.class, "m_Description"));

         addFieldEditor(editors, new SelectionFieldEditor(tree, "Custom Selection", "m_CustomSelection"));
         addFieldEditor(editors, new PreconditionFieldEditor(tree, "Custom Precondition", "m_CustomPrecondition"));
         addFieldEditor(editors, new AttributeActionEditor(tree, "Condition Attributes", DentalMenuItem.class, "m_AttributeActions"));
         addFieldEditor(editors, new PreconditionLogicEditor(tree, "Precondition Expression", PreconditionDesc.class, "m_Expression"));
         addFieldEditor(editors, new FieldEditor(tree, "Condition Location", ClinicalConditionDesc.class, "m_Location"));
         addFieldEditor(editors, new FieldEditor(tree, "Sort Priority", ClinicalConditionDesc.class, "m_Priority"));
         addFieldEditor(editors, new FieldEditor(tree, "Condition Attributes", ClinicalConditionDesc.class, "m_Attributes", AttributeType.class, false));
         addFieldEditor(editors, new FieldEditor(tree, "Include In Non Graphical Findings", ClinicalConditionDesc.class, "m_ShowInNGF"));
         addFieldEditor(editors, new FieldEditor(tree, "Include in TxPlan", ClinicalConditionDesc.class, "m_ShowInTxPlan"));
         addFieldEditor(editors, new FieldEditor(tree, "Show Button Group Title", ClinicalConditionDesc.class, "m_ShowTitle"));
         addFieldEditor(editors, new FieldEditor(tree, "Show In New Column", ClinicalConditionDesc.class, "m_AddColumn"));
         addFieldEditor(editors, new FieldEditor(tree, "Add Separator", ClinicalConditionDesc.class, "m_AddSeparator"));
         addFieldEditor(editors, new FieldEditor(tree, "InputPrompt", ClinicalConditionDesc.class, "m_InputPrompt"));
         addFieldEditor(editors, new FieldEditor(tree, "Name", SelectionCategory.class, "m_Name"));
         addFieldEditor(editors, new FieldEditor(tree, "Name", SelectionDesc.class, "m_Name")
         {
            @Override protected boolean validateValue(Object x)
            {
               return isFreeSelectionName((String) x);
            }

            @Override protected void editableObjectChanged(Object object)
            {
               if (object instanceof SelectionDesc)
               {
                  renameSelectionDesc((SelectionDesc) object);
               }
            }
         });
         addFieldEditor(editors, new SelectionLogicEditor(tree, "Selection Expression", SelectionDesc.class, "m_Expression"));
         addFieldEditor(editors, new FieldEditor(tree, "Fee Rule", DentalMenuItem.class, "m_FeeRule"));
         addFieldEditor(editors, new FieldEditor(tree, "Starts Tx", DentalMenuItem.class, "m_StartTx"));
         addFieldEditor(editors, new FieldEditor(tree, "Completes Tx", DentalMenuItem.class, "m_CompleteTx"));
         addFieldEditor(editors, new FieldEditor(tree, "Modify InitSel", DentalMenuItem.class, "m_ModifyInitial"));
         addFieldEditor(editors, new FieldEditor(tree, "Hide InitSel", DentalMenuItem.class, "m_ClearInitial"));
         addFieldEditor(editors, new FieldEditor(tree, "Ignore Model Action in TxPlan", DentalMenuItem.class, "m_PlanOnlyCustom"));
         addFieldEditor(editors, new FieldEditor(tree, "Requires Tx Selection", DentalMenuItem.class, "m_RequiresTxSelection"));
         addFieldEditor(editors, new FieldEditor(tree, "Disabled W/Tx Selection", DentalMenuItem.class, "m_DisabledWTxSelection"));
         addFieldEditor(editors, new FieldEditor(tree, "TxPlan Not Required", DentalMenuItem.class, "m_TxPlanNotRequired"));
      }
      catch (Exception e)
      {
         RxLogWriter.LOG.catching(e);
      }
      tree.addSelectionListener(new DragableTree.SelectionListener()
      {
         public void selectionChanged(DragableTree tree)
         {
            // With no selection the editors keep their previous visibility, but they are still
            // told that the edited object is now null.
            DragableTree.Path path = tree.getSelection();
            if (path != null)
            {
               for (FieldEditor e : editors)
               {
                  // isAssignableFrom makes visibility follow the class hierarchy rather than exact
                  // class equality.
                  e.setVisible(e.getEditableObjectClass().isAssignableFrom(path.node.getClass()));
               }
            }
            FieldEditor.fireEditableObjectChanged(path != null ? path.node : null);
         }
      });

      final JComponent lc = AuxStuff.createVerticalBox();
      final JComponent rc = AuxStuff.createVerticalBox();

      for (FieldEditor e : editors)
      {
         if (e.isBooleanEditor())
         {
            rc.add(e);
         }
         else
         {
            lc.add(e);
         }
      }
      JPanel t = AuxStuff.createHorizontalBox();
      // Glue at the bottom of each column keeps the editors packed at the top when the panel is
      // taller than they need.
      lc.add(Box.createVerticalGlue());
      rc.add(Box.createVerticalGlue());
      t.add(lc);
      t.add(rc);
      return t;
   }

   /**
    * A failure is only logged, and Swing keeps its current look and feel.
    */
   private static void setLookAndFeel()
   {
      try
      {
         UIManager.setLookAndFeel(new RomexisLookAndFeel());
      }
      catch (Exception e)
      {
         RxLogWriter.LOG.debug("Failed to set look and feel!");
      }
   }

   /**
    * Builds the File menu, which holds dental notes Open/Save, Save Clinical Content and Exit. An
    * Edit menu with Undo/Redo and its undo manager is added only in edit mode. Launch sets
    * m_EditMode before calling this. The file chooser is created last; that is safe because the
    * listeners read it only when clicked.
    */
   private void createAndSetupMenuBar(final JFrame frame)
   {
      JMenuBar menubar = new JMenuBar();

      frame.setJMenuBar(menubar);


      JMenu filemenu = new JMenu("File");

      menubar.add(filemenu);

      JMenuItem newitem = new JMenuItem("New");
      filemenu.add(newitem);
      newitem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Clears only the record's notes, not the clinical content tree.
            m_DR.getDentalNotesMgr().clearNotes();
         }
      });

      JMenuItem openitem = new JMenuItem("Open..");

      filemenu.add(openitem);
      openitem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            if (m_FileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
            {
               try
               {
                  File file = m_FileChooser.getSelectedFile();
                  // The suffix test is case-sensitive, so "visit" becomes "<dir>/visit.dnf" and
                  // "visit.DNF" becomes "visit.DNF.dnf".
                  if (!file.getName().endsWith(".dnf"))
                  {
                     file = new File(file.getParent() + "/" + file.getName() + ".dnf");
                  }
                  // Notes are stored by Java serialization as one list object, the same one the
                  // Save item writes.
                  ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
                  m_DR.getDentalNotesMgr().setNotes((LinkedList) ois.readObject());
                  ois.close();
               }
               catch (Exception e)
               {
                  RxLogWriter.LOG.catching(e);
               }
            }
         }
      });
      filemenu.addSeparator();

      JMenuItem saveitem = new JMenuItem("Save...");

      filemenu.add(saveitem);
      saveitem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            if (m_FileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
            {
               try
               {
                  File file = m_FileChooser.getSelectedFile();
                  if (!file.getName().endsWith(".dnf"))
                  {
                     file = new File(file.getParent() + "/" + file.getName() + ".dnf");
                  }
                  ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
                  oos.writeObject(m_DR.getDentalNotesMgr().getNotes());
                  oos.close();
               }
               catch (Exception e)
               {
                  RxLogWriter.LOG.catching(e);
               }
            }
         }
      });

      JMenuItem savecontentitem = new JMenuItem("Save Clinical Content...");

      filemenu.add(savecontentitem);
      savecontentitem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            saveMenus();
         }
      });

      filemenu.addSeparator();

      JMenuItem exititem = new JMenuItem("Exit");

      filemenu.add(exititem);
      exititem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            tryExit();
         }
      });

      // m_UndoMgr stays null outside edit mode and is still passed to the tree in launch.
      if (m_EditMode)
      {
         JMenu editmenu = new JMenu("Edit");

         menubar.add(editmenu);

         JMenuItem undoitem = new JMenuItem("Undo");

         editmenu.add(undoitem);
         undoitem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {

            }
         });

         JMenuItem redoitem = new JMenuItem("Redo");

         editmenu.add(redoitem);
         redoitem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {

            }
         });

         m_UndoMgr = new UndoManager(undoitem, redoitem);
      }



      m_FileChooser = new JFileChooser();
      m_FileChooser.resetChoosableFileFilters();
      // Removing the accept-all filter leaves the ".dnf" filter as the only choice; directories
      // still pass so the user can navigate.
      m_FileChooser.removeChoosableFileFilter(m_FileChooser.getAcceptAllFileFilter());
      m_FileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      m_FileChooser.setMultiSelectionEnabled(false);
      m_FileChooser.addChoosableFileFilter(new FileFilter()
      {
         public String getDescription()
         {
            return "Dental Notes File";
         }

         public boolean accept(File f)
         {
            if (f.isDirectory())
            {
               return true;
            }
            else
            {
               return f.getName().endsWith(".dnf");
            }
         }
      });
   }

   /**
    * Rotates the backup first and then writes. Any old "<output>.bak" is deleted, the current
    * output file is renamed to it, and the tree is written to the output name. For output
    * "content.xmo" the previous file ends up as "content.xmo.bak". A failed delete or rename is
    * only logged, and the write goes ahead.
    */
   private void saveMenus()
   {
      RxLogWriter.LOG.debug("Saving Clinical Content...");
      try
      {
         String backupFileName = m_OutputFileName + ".bak";
         File backupFile = new File(backupFileName);
         if (backupFile.exists() && !backupFile.delete())
         {
            RxLogWriter.LOG.debug("Failed to delete file '" + backupFile.getAbsolutePath() + "'");
         }
         File outputFile = new File(m_OutputFileName);
         if (outputFile.exists() && !outputFile.renameTo(backupFile))
         {
            RxLogWriter.LOG.debug("Failed to rename file '" + outputFile.getAbsolutePath() + "' to '" + backupFile.getAbsoluteFile());
         }
         OutputStream out = new FileOutputStream(m_OutputFileName);
         // The same stream is used in both cases; encryption only wraps it, so the XML writer is
         // unaware of it.
         if (m_Crypt)
         {
            out = new Obfuscator.Crypt(out);
         }
         // The menu list is cleared and pre-write processing runs on the whole root before any
         // bytes are written, so the written tree is the processed one.
         m_Root.getMenuRoot().clearMenuList();
         m_Root.preWriteProcessing(m_Root);
         XMLOutputStream.writeToStream(out, m_Root);
         out.close();
      }
      catch (Exception e)
      {
         RxLogWriter.LOG.catching(e);
      }
   }

   /**
    * Reads the older serialized format. The input is always decrypted, whatever the "-readplain"
    * setting, and then runs the old post-read pass. Any failure is logged and returns null, which
    * leaves launch in browse mode.
    */
   public static RootDesc loadMenus(InputStream input)
   {
      try
      {
         ObjectInputStream in = new ObjectInputStream(new Obfuscator.Decrypt(input));
         RootDesc t = (RootDesc) in.readObject();
         in.close();
         RxLogWriter.LOG.debug("Post processing menus...");
         t.oldPostReadProcess(t);
         RxLogWriter.LOG.debug("...menus loaded");
         return t;
      }
      catch (Exception e)
      {
         RxLogWriter.LOG.catching(e);
      }
      return null;
   }

   /**
    * Without edit mode the program exits at once. Otherwise the dialog returns the index of the
    * pressed button. 0 ("Yes") saves and exits. 1 ("Cancel", equal to NO_OPTION) or closing the
    * dialog (CLOSED_OPTION) returns without exiting. 2 ("No") exits without saving.
    */
   public void tryExit()
   {
      if (m_EditMode)
      {
         Object[] options =
         {
            "Yes", "Cancel", "No"
         };
         int n = JOptionPane.showOptionDialog(m_Window,
                                              "Save changes made to the Clinical Content?",
                                              "Confirm Save...",
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.QUESTION_MESSAGE,
                                              null,
                                              options,
                                              options[1]);

         if (n == JOptionPane.NO_OPTION || n == JOptionPane.CLOSED_OPTION)
         {
            return;
         }

         if (n == JOptionPane.YES_OPTION)
         {
            saveMenus();
         }
      }
      System.exit(0);
   }

   public void renumberMenus()
   {
      RxLogWriter.LOG.debug("Renumbering menus...");
      // The visitor logs each menu item's ID as it is visited and returns true.
      DentalMenuVisitor dmh = new DentalMenuVisitor()
      {
         @Override public boolean visit(Object data, DentalMenuItem item)
         {
            RxLogWriter.LOG.debug("visiting item " + item.getID());
            return true;
         }
      };
   }

   public void launch(String args[])
   {
      // These Java2D and Swing properties are set before any window or component is created,
      // because the toolkit reads them at startup.
      System.setProperty("sun.java2d.ddoffscreen", "false");
      System.setProperty("sun.java2d.noddraw", "true");
      System.setProperty("swing.aatext", "true");
      System.setProperty("sun.awt.noerasebackground", "true");
      RomexisLookAndFeel.setTextAntialias(RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
      RomexisLookAndFeel.setFontName("Sans Serif");

      String version = new RomexisVersion().toString();

      m_InputFileName = null;
      m_OutputFileName = null;
      boolean renum = false;

      // Later arguments override earlier ones. For example, "-f in.xmo" sets only the input, so
      // the output keeps its default, while "-F c.xml" reads and writes "c.xml". A trailing "-f"
      // or "-F" with no following value is ignored because of the i + 1 bound.
      for (int i = 0; i < args.length; i++)
      {
         if (i + 1 < args.length && args[i].equals("-f"))
         {
            m_InputFileName = args[i + 1];
         }

         if (i + 1 < args.length && args[i].equals("-F"))
         {
            m_InputFileName = args[i + 1];
            m_OutputFileName = args[i + 1];
         }

         String ds = "";
         String cs = "";

         if (args[i].equals("-readplain"))
         {
            m_Decrypt = false;
         }

         // Plain output needs the flag and the class constant joined into a single argument; any
         // other form leaves encryption on.
         if (args[i].equals("-writeplain=" + PASSWORD))
         {
            m_Crypt = false;
         }

         // Logs the version and returns before anything is loaded or shown.
         if (args[i].equals("-version"))
         {
            RxLogWriter.LOG.debug("RomexisClinicalContentEditor version " + version);
            return;
         }

         if (args[i].equals("-renum"))
         {
            renum = true;
         }
      }

      // Defaults follow the crypt flags: with "-readplain" and no "-f" or "-F", the input becomes
      // the base name plus ".xml".
      if (m_InputFileName == null)
      {
         m_InputFileName = m_MenuFileName + (m_Decrypt ? ".xmo" : ".xml");
      }

      if (m_OutputFileName == null)
      {
         m_OutputFileName = m_MenuFileName + (m_Crypt ? ".xmo" : ".xml");
      }

      try
      {
         RxLogWriter.LOG.debug("Loading Clinical Content File from " + new File(m_InputFileName).getAbsolutePath());
         // Only the ".rcc" suffix selects the old serialized reader; any other name is parsed as
         // XML, decrypted first unless "-readplain" was given.
         if (m_InputFileName.endsWith(".rcc"))
         {
            RxLogWriter.LOG.debug("... file format = '.rcc' (old)");
            m_Root = loadMenus(new FileInputStream(new File(m_InputFileName)));
         }
         else
         {
            RxLogWriter.LOG.debug("... file format = " + (m_Decrypt ? ".xmo" : ".xml") + " (new)");
            InputStream in = new FileInputStream(m_InputFileName);

            if (m_Decrypt)
            {
               in = new Obfuscator.Decrypt(in);
            }

            m_Root = RootDesc.readFromStream(in);
            // Post-read processing runs on the root itself before the tree or record sees it.
            m_Root.postReadProcessing(m_Root);
         }
         //
         // read in fee guide as well
         //
         FeeGuide.readFeeGuide(new File("feeguide.txt"));
      }
      catch (FileNotFoundException e)
      {
         RxLogWriter.LOG.debug("Clinical Content File \"" + m_InputFileName + "\" not found...");
         RxLogWriter.LOG.debug("... reverting to default content and browse only mode");
      }
      catch (Exception e)
      {
         RxLogWriter.LOG.catching(e);
         RxLogWriter.LOG.debug("Clinical Content File \"" + m_InputFileName + "\" corrupted...");
         JOptionPane.showMessageDialog(null, "Clinical Content File \"" + m_InputFileName + "\" corrupted...", "Editor Exitting",
                                      JOptionPane.ERROR_MESSAGE);

         return;
      }

      // Edit mode must be settled here, before the menu bar is built and before the tab layout is
      // chosen.
      m_EditMode = m_Root != null;

      if (renum)
      {
         renumberMenus();
      }

      setLookAndFeel();

      String name = "Romexis Clinical Content Editor";

      m_Window = new JFrame(name + "-" + version + " - Editing File: '" + new File(m_InputFileName).getAbsolutePath() + "' => '" + new File(m_OutputFileName).getAbsolutePath() + "'");

      createAndSetupMenuBar(m_Window);

      SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

      // The day count is measured against a fixed cutoff; a negative count exits the program
      // before the tree is built.
      long days = new DeltaDays().diffDayPeriods(new DeltaDays(2016, 12, 0));

      if (days < 0)
      {
         JOptionPane.showMessageDialog(null, name + " Lisence Has Expired.");
         System.exit(0);
      }

      JOptionPane.showMessageDialog(null, name + " License Expires in " + days + " days.\n" + "Copyright (c) 2000-2010 Example Corp");
      //
      // fire up the dental records tree...
      //
      m_Tree = new DragableTree(m_Root, m_UndoMgr, false);
      JPopupMenu menu = m_Tree.getPopupMenu();
      m_Tree.addNodeCreator(menu, "Tab", TabDesc.class);
      m_Tree.addNodeCreator(menu, "Column", ColumnDesc.class);
      m_Tree.addNodeCreator(menu, "Separator", SeparatorDesc.class);
      m_Tree.addNodeCreator(menu, "Button", ButtonDesc.class);
      m_Tree.addNodeCreator(menu, "Menu/Item", DentalMenuItem.class);
      m_Tree.addNodeCreator(menu, "Popup", PopupDesc.class);
      m_Tree.addNodeCreator(menu, "Medical/Dental History Root", MedHistRootDesc.class);
      m_Tree.addNodeCreator(menu, "Medical/Dental History Category", MedHistCategoryDesc.class);
      m_Tree.addNodeCreator(menu, "Medical/Dental History Item", MedHistItemDesc.class);
      m_Tree.addNodeCreator(menu, "Clinical Condition Category", ClinicalConditionCategory.class);
      m_Tree.addNodeCreator(menu, "Clinical Condition ", ClinicalConditionDesc.class);
      m_Tree.addNodeCreator(menu, "Precondition Rule Category", PreconditionCategory.class);
      m_Tree.addNodeCreator(menu, "Precondition Rule ", PreconditionDesc.class);
      m_Tree.addNodeCreator(menu, "Selection Rule Category", SelectionCategory.class);
      m_Tree.addNodeCreator(menu, "Selection Rule ", SelectionDesc.class);

      // Adds a popup entry that creates a new empty column node.
      DragableTree.NodeCreator nodeCreator = m_Tree.new NodeCreator(ColumnDesc.class, "Suck in a Column...")
      {
         protected DragableNode createNewNode()
         {
            ColumnDesc column = new ColumnDesc();

            return column;
         }
      };
      menu.add(nodeCreator);
      JMenuItem mi = new JMenuItem("Dump");
      // The Dump entry logs the subtree under the selected node, one line per node, indented with
      // four-space units. Descriptors are prefixed "N:" and menu items "M:". A hidden descriptor
      // is skipped along with everything below it.
      mi.addActionListener(new ActionListener()
      {
         // i is the number of children of n to visit, and level is the indent depth for those
         // children.
         private void dump(DragableTree tree, DragableNode n, int i, int level)
         {
            for (int j = 0; j < i; j++)
            {
               DragableNode nn = n.getChildAt(tree, j);
               if (nn instanceof Descriptor)
               {
                  Descriptor des = (Descriptor) nn;
                  if (!des.m_Hidden)
                  {
                     for (int k = 0; k < level; k++)
                     {
                        RxLogWriter.LOG.debug("    ");
                     }
                     RxLogWriter.LOG.debug("N:" + nn);
                     int k = nn.getChildCount();
                     if (k > 0)
                     {
                        dump(tree, nn, k, level + 1);
                     }
                  }
               }
               else if (nn instanceof DentalMenuItem)
               {
                  DentalMenuItem dmi = (DentalMenuItem) nn;
                  for (int k = 0; k < level; k++)
                  {
                     RxLogWriter.LOG.debug("    ");
                  }
                  RxLogWriter.LOG.debug("M:" + DentalMenuItem.stripDescription(dmi.toString()));
                  int k = nn.getChildCount();
                  if (k > 0)
                  {
                     dump(tree, nn, k, level + 1);
                  }
               }
            }
         }

         public void actionPerformed(ActionEvent ae)
         {
            DragableTree.Path p = m_Tree.getSelection();
            // Dumping starts only when the selected node is a descriptor with at least one child.
            DragableNode n = p.node;
            int level = 0;
            RxLogWriter.LOG.debug("NODE:" + n + ":" + n.getClass().getName());
            if (n instanceof Descriptor)
            {
               Descriptor des = (Descriptor) n;
               int i = des.getChildCount();
               if (i > 0)
               {
                  dump(m_Tree, n, i, level);
               }
            }
         }
      });
      menu.add(mi);
      final JScrollPane treePane = new JScrollPane(m_Tree);
      treePane.getVerticalScrollBar().setUnitIncrement(18);
      final JScrollPane nodeControls = new JScrollPane(createNodeControls(m_Tree));
      final JPanel findPanel = createFindPanel();
      final JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, nodeControls, findPanel);

      final JSplitPane editPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, right);
      // Divider positions are in pixels: the tree pane gets 400 wide and the field editors 695
      // high above the find panel.
      right.setDividerLocation(695);

      editPane.setDividerLocation(400);

      // The record is built from the loaded root, which may be null in browse mode.
      m_DR = new DentalRecord(true, m_Root, null);
      // with no content file read, browse the default content the record has read in its place
      m_Root = m_DR.getClinicalContent();
      m_DR.createUI(m_Window);
      //
      // switch the radiology controller to the record module
      //
      RadiologyController ctrl = RadiologyController.getInstance();

      // The radiology controller is a singleton that may not exist; it is told about the module
      // change only when present.
      if (ctrl != null)
      {
         ctrl.moduleChanged("record");
      }

      JPanel p = m_DR.getMenuButtonsPanel();
      p.removeAll();
      p.revalidate();
      // Every time the record panel is shown, for example when the Test tab is selected, its menu
      // buttons are rebuilt from the current root. Clinical conditions are then cleared and
      // re-initialised, so edits made in the Edit tab show up in Test. Medical history conditions
      // are refreshed only when the record has a history manager.
      m_DR.getMainPanel().addComponentListener(new ComponentAdapter()
      {
         public void componentShown(ComponentEvent e)
         {
            JPanel p = m_DR.getMenuButtonsPanel();
            p.removeAll();
            m_Root.createUserInterface(m_DR, m_Root, p, false);
            m_Root.getClinicalConditionRoot().clearConditions();
            m_Root.getClinicalConditionRoot().init();
            if (m_DR.getMedicalHistoryMgr() != null)
            {
               m_DR.getMedicalHistoryMgr().setupMedicalConditions(m_Root.getMedHistList());
            }
            p.revalidate();
         }
      });

      if (m_EditMode)
      {
         //
         // add a tab to play mode
         //
         final long[] memusage = new long[1];

         JTabbedPane tabbedPane = new JTabbedPane()
         {
            public void paint(Graphics g)
            {
               super.paint(g);

               // Draws the stored free-memory figure near the top-right corner, 80 pixels in from
               // the right edge.
               g.drawString("" + memusage[0], getWidth() - 80, 20);
            }
         };

         tabbedPane.setTabPlacement(JTabbedPane.TOP);
         tabbedPane.addTab("Edit", null, editPane, "");
         tabbedPane.addTab("Test", null, m_DR.getMainPanel(), "");
         m_Window.getContentPane().add(tabbedPane);
         new Timer(500, new ActionListener()
         {
            // Forces a garbage collection, records free heap bytes for the tab pane to paint, and
            // repaints it.
            public void actionPerformed(ActionEvent ae)
            {
               Runtime.getRuntime().gc();
               memusage[0] = Runtime.getRuntime().freeMemory();

               tabbedPane.repaint();
            }
         });
      }
      else
      {
         m_Window.getContentPane().add(m_DR.getMainPanel());
      }

      // Closing the window does nothing by itself, so the close button goes through tryExit and
      // its Cancel can keep the editor open.
      m_Window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      m_Window.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            tryExit();
         }
      });
      m_Window.pack();
      m_Window.setLocation(4, 4);
      // The fixed size replaces the size pack computed; pack is still needed first so the frame's
      // components are laid out.
      m_Window.setSize(1272, 992);
      m_Tree.setMinimumSize(new Dimension(200, 1000));

      m_Root.getUIRoot();
      m_DR.setPatient(null);
      m_Window.setVisible(true);
   }

   /**
    * Logs each node under parent depth-first, two spaces of indent per level. A hidden
    * descriptor's own line is left out, but its children are still visited and logged.
    */
   private void printMenus(DragableTree tree, DragableNode parent, int ident)
   {
      boolean hide = false;

      if (parent instanceof Descriptor)
      {
         Descriptor d = (Descriptor) parent;
         if (d.m_Hidden)
         {
            hide = true;
         }
      }
      if (!hide)
      {
         for (int i = 0; i < ident; i++)
         {
            RxLogWriter.LOG.debug("  ");
         }
         RxLogWriter.LOG.debug(parent);
      }
      int c = parent.getChildCount();
      for (int i = 0; i < c; i++)
      {
         DragableNode child = parent.getChildAt(tree, i);
         this.printMenus(tree, child, ident + 1);
      }
   }

   /**
    * Main entry point for the menu editor program
    * @param args -f <- filename
    */
   public static void main(String args[])
   {
      // Everything runs inside launch, which may return early for "-version" or an unreadable
      // content file.
      new ClinicalContentEditor().launch(args);
   }
}
