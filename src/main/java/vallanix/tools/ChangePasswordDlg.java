/*
 * Modal dialog that lets the user named by a given User change their own password. The constructor
 * loads the stored User and CUser through the resource proxy, builds four labelled fields
 * (read-only username, old, new, retyped new) and fills in the username. onOK, also bound to Enter
 * in the retype field, checks the entered old password against the stored encrypted one. It then
 * applies the match, digit, special-character and length rules from RxSettings. On success it
 * saves an updated copy of the user and records a user event. The static check methods are public
 * and can be used without the dialog.
 */
package vallanix.tools;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.tools.RxCr;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPasswordField;
import belsatec.uikit.RxTextField;

import vallanix.module.LoginModule;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.Device;
import solmetra.typesg.User;

public final class ChangePasswordDlg extends RxDialog {

  /**
   * Loaded in the constructor; onOK builds its updated copy from it and passes it to updateUser as
   * the previous state.
   */
  private CUser m_CUser = null; // the CUser that we're editing

  private IResourceProxy m_ResourceProxy;
  private IRxApplication m_App;

  private String[] m_labelStringsUser;
  private JTextField[] m_entryFieldsUser;
  private JTabbedPane m_TabbedPane;
  private JPanel m_TabUser;

  protected JButton m_ButtonChangePwd;

  /**
   * Indexes shared by the label array and the field array; NUM_U_FIELDS sizes both.
   */
  private static final int IDXU_USERNAME          =   0;
  private static final int IDXU_OLD_PASSWORD      =   1;
  private static final int IDXU_NEW_PASSWORD      =   2;
  private static final int IDXU_RT_NEW_PASSWORD   =   3;
  private static final int NUM_U_FIELDS           =   4;

  /**
   * Throws IncorrectUserException when the given user has no username or when the proxy lookup
   * throws; in the second case the original cause is not kept. The GUI is built only after m_CUser
   * is loaded, because setUserFields reads from it.
   */
  public ChangePasswordDlg(Frame frame_parent, User user, IResourceProxy ResProxy, IRxApplication Application) throws Exception {
    super(frame_parent, "", true, true);

    String strUsername = user.getUsername();
    if (strUsername == null || strUsername.length() == 0) {
    throw new IncorrectUserException(ResResource.E_USERNAME_REQUIRED);
    } else {
    // Only the username is copied into the query user, so the lookup is by name alone.
    User quser = new User();
    quser.setUsername(user.getUsername());
    User saved_user = null;
    m_ResourceProxy = ResProxy;
    m_App = Application;
    try {
      saved_user = m_ResourceProxy.getUser(quser);
      m_CUser = m_ResourceProxy.getCUser(saved_user);
    } catch (Exception e) {
      throw new IncorrectUserException(ResResource.E_INCORRECT_USER);
    }

      create_GUI(frame_parent);
      setLocationRelativeTo(frame_parent);
      setTitle(AdmText.L_CHANGE_PASSWORD);
      setUserFields();
      pack();
    }
  }

  private void create_GUI(Frame frame_parent) {
    createUserFields();
    JPanel UserPanel = PanelFactory.createInputPanel(m_labelStringsUser, m_entryFieldsUser, null);
    JComponent[] ucomponents = {UserPanel};
    LayoutTools.makeSameSize(ucomponents, (short) 1);

    // Enter in the retype-password field runs onOK directly, so the change can be submitted from
    // the keyboard.
    Action actionPwdChanged = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onOK();
      }
    };
    m_entryFieldsUser[IDXU_RT_NEW_PASSWORD].addActionListener(actionPwdChanged);

    JPanel contentPane = (JPanel) getContentPane();
    contentPane.add(UserPanel);
    contentPane.setBorder(PanelFactory.createFillerBorder());
    String helpText = null;
    // A requirement is listed only when its setting is active: a positive minimum length, or a
    // nonzero digit or special-character flag. With none active, no help text is set. For example,
    // a minimum of 8 with digits required lists two items.
    int pwdLength = RxSettings.getGN(RxSettings.KEY_GN_SEC_MIN_PWD_LENGTH, -1);
    int pwdDigitRequired = RxSettings.getGN(RxSettings.KEY_GN_SEC_INTEGERS_REQUIRED, 0);
    int pwdSpecialCharsRequired = RxSettings.getGN(RxSettings.KEY_GN_SEC_SPECIAL_CHARACTERS_REQUIRED, 0);
    if (pwdLength > 0 || pwdDigitRequired != 0 || pwdSpecialCharsRequired != 0) {
      helpText = "<html>Password requirements: <br>" + "<ul>";
      if (pwdLength > 0) {
        helpText += " <li> Minimum password length is " + pwdLength + " characters </li>";
      }
      if (pwdDigitRequired != 0) {
        helpText += " <li> At least one digit required </li>";
      }
      if (pwdSpecialCharsRequired != 0) {
        helpText += " <li> At least one special character required <br>" + "</li></ul>";
      }
      helpText += " <ul>";
    }
    if (helpText != null) {
      setHelpText(helpText);
    }
    addOkCancelPanel();
    pack();
    m_entryFieldsUser[IDXU_USERNAME].requestFocusInWindow();
  }

  private void createUserFields() {
    m_labelStringsUser = new String[NUM_U_FIELDS];
    m_entryFieldsUser = new JTextField[NUM_U_FIELDS];
    m_labelStringsUser[IDXU_USERNAME] = ResourceLabels.L_Username;
    m_labelStringsUser[IDXU_OLD_PASSWORD] = ResourceLabels.L_OldPassword;
    m_labelStringsUser[IDXU_NEW_PASSWORD] = ResourceLabels.L_NewPassword;
    m_labelStringsUser[IDXU_RT_NEW_PASSWORD] = ResResource.L_RETYPE_NEW_PASSWORD;

    // The username is limited to 85 characters; the three password fields are RxPasswordField,
    // which onOK casts to JPasswordField to read them.
    m_entryFieldsUser[IDXU_USERNAME] = new RxTextField(25);
    RxTextField temp = (RxTextField) m_entryFieldsUser[IDXU_USERNAME];
    temp.setMaxLength(85);
    m_entryFieldsUser[IDXU_OLD_PASSWORD] = new RxPasswordField(25);
    m_entryFieldsUser[IDXU_NEW_PASSWORD] = new RxPasswordField(25);
    m_entryFieldsUser[IDXU_RT_NEW_PASSWORD] = new RxPasswordField(25);
  }


  /**
   * Shows the loaded username and makes its field read-only and skipped by focus traversal, so
   * only the password fields are edited.
   */
  private final void setUserFields() {
    CPerson cperson = m_CUser.getCPerson();
    User user = m_CUser.getUser();
    m_entryFieldsUser[IDXU_USERNAME].setText(user.getUsername());
    m_entryFieldsUser[IDXU_USERNAME].setEditable(false);
    m_entryFieldsUser[IDXU_USERNAME].setFocusable(false);
  }

  /**
   * True when the password is at least the configured minimum length; with no setting, the default
   * of -1 lets every password pass, including an empty one.
   */
  public static boolean checkPasswordLength (String newPassword) {
    int minLength = RxSettings.getGN(RxSettings.KEY_GN_SEC_MIN_PWD_LENGTH, -1);
    if (newPassword.length() >= minLength) {
      return true;
    }
    return false;    
  }

  /**
   * True as soon as any character is a digit by Character.isDigit, which also accepts non-ASCII
   * digits; false for an empty string.
   */
  public static boolean checkPasswordDigit (String newPassword) {
    for (int i=0; i < newPassword.length(); ++i) {
      if (Character.isDigit(newPassword.charAt(i))) return true;
    }
    return false;
  }

  /**
   * Any character that is neither a letter nor a digit counts as special, so spaces and
   * punctuation qualify; for example "abc 1" gives true and "abc1" gives false.
   */
  public static boolean checkPasswordSpecialChars (String newPassword) {
    for (int i=0; i < newPassword.length(); ++i) {
      if (!(Character.isDigit(newPassword.charAt(i)) || Character.isLetter(newPassword.charAt(i)))) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected int getHelpCode() {
    return 990;
  }

  @Override
  protected void onOK() {

    User old_user = null;
    if (m_CUser != null) {
      old_user = new User(m_CUser.getUser()); // a copy of the current User object
      old_user.setUpdatedBy(m_CUser.getPersonID());
    }

    // new_cuser holds new_user itself, so the password set on new_user below is what gets saved.
    User new_user = new User(m_CUser.getUser());
    CPerson new_cperson = new CPerson(m_CUser.getCPerson());
    CUser new_cuser = new CUser(new_cperson, new_user, m_CUser.getGroupMemberships(), m_CUser.getPermissions());
    String pwd_old = new String(((JPasswordField) m_entryFieldsUser[IDXU_OLD_PASSWORD]).getPassword());
    String pwd_new = new String(((JPasswordField) m_entryFieldsUser[IDXU_NEW_PASSWORD]).getPassword());
    String pwd_new_rt = new String(((JPasswordField) m_entryFieldsUser[IDXU_RT_NEW_PASSWORD]).getPassword());

    // new_user briefly holds the entered old password so that it can be passed to crypt.
    new_user.setPassword(pwd_old);
    // verify the entered old password against the stored one
    String cryptedPwd = RxCr.crypt(old_user.getPassword(), new_user.getPassword());
    String pwd = cryptedPwd.substring(0, old_user.getPassword().length());
    if (!pwd.equals(old_user.getPassword())) {
      String strMsg = ResResource.E_PASSWORDS_DONT_MATCH;
      String strCaption = "Password quality error";
      JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (!pwd_new.equals(pwd_new_rt)) {
      String strMsg = ResResource.E_PASSWORDS_ARE_NOT_EQUAL;
      String strCaption = "Password quality error";
      JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
      return;
    }

    // The digit and special-character checks run only when their settings are positive, while the
    // length check always runs with its own threshold.
    if (RxSettings.getGN(RxSettings.KEY_GN_SEC_INTEGERS_REQUIRED, 0) > 0) {
      if (!checkPasswordDigit(pwd_new)) {
        String strMsg = ResResource.E_PASSWORD_CHECK_DIGIT;
        String strCaption = "Password quality error";
        JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
        return;        
      }
    }
    if (RxSettings.getGN(RxSettings.KEY_GN_SEC_SPECIAL_CHARACTERS_REQUIRED, 0) > 0) {
      if (!checkPasswordSpecialChars(pwd_new)) {
        String strMsg = ResResource.E_PASSWORD_CHECK_SPECIAL_CHAR;
        String strCaption = "Password quality error";
        JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
        return;        
      }
    }
    if (!checkPasswordLength(pwd_new)) {
      String strMsg = ResResource.E_PASSWORD_CHECK_LENGTH;
      String strCaption = "Password quality error";
      JOptionPane.showMessageDialog(this, strMsg, strCaption, JOptionPane.ERROR_MESSAGE);
      return;
    }

    // The new password is saved in the form that LoginModule.crPwd produces, replacing the entered
    // old password set earlier.
    new_user.setPassword(LoginModule.crPwd(pwd_new));
    try {
      if (m_CUser == null) {
        return;
      }
      // updateUser receives the loaded CUser as the previous state and new_cuser as the
      // replacement; an event with code 3 is then recorded for the client workstation.
      m_ResourceProxy.updateUser(m_CUser, new_cuser);
      Device ws = m_App.getClientWorkstation();
      LoginModule.addUserEvent(m_ResourceProxy, ws, m_CUser, 3, null);
    } catch (Exception e) {
      // The failure is logged with the full exception, then shown to the user with only its
      // message; the dialog still closes afterwards.
      RxLogWriter.LOG.catching(e);
      String msg = AdmText.M_PWD_CHANGE_FAILED + "\n" + e;
      RxLogWriter.LOG.info(msg, true);
      msg = AdmText.M_PWD_CHANGE_FAILED + "\n\n" + e.getMessage();
      String caption = RxText.T_ERR_DB;
      JOptionPane.showMessageDialog(this, msg, caption, JOptionPane.ERROR_MESSAGE);
    }
    dispose();
  }
}
