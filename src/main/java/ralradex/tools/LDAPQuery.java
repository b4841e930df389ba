package ralradex.tools;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/*
 * LDAP queries against Active Directory using Kerberos (GSSAPI) authentication.
 * Requires the files "krb5.ini" and "login.conf" in the working directory of the application.
 */

public class LDAPQuery
{

  /**
   * When true, memberOfGroups checks each direct group with isSecurityGroup, and group names are
   * logged in full instead of cut to their first seven characters.
   */
  private boolean    m_bDebug     = false;

  private String m_szIPAddr;
  private String m_szDNAcc;
  /**
   * Text before the first '@' of the principal, e.g. "user"; it stays "" when the principal is
   * empty.
   */
  private String m_szDNUser;
  /**
   * Search base built from the domain part, e.g. "corp.example.com" becomes
   * "dc=corp,dc=example,dc=com"; the constructor leaves it unset when the principal is empty or
   * has no domain.
   */
  private String     m_szDC;
  /**
   * Directory context that is assigned only in JndiAction.performJndiOperation; it is null before
   * CreateContext succeeds and again after closeCtx.
   */
  private DirContext m_ctx        = null;

  /**
   * Group names collected by getOUUnits and searchQuery, index-aligned with m_ListGroupQuery;
   * nothing here clears it, so repeated scans append to the same list.
   */
  public LinkedList<String> m_ListGroup = new LinkedList<String>();
  /**
   * For each entry of m_ListGroup, the DN of the organizational unit that was searched to find
   * that group.
   */
  public LinkedList<String> m_ListGroupQuery = new LinkedList<String>();

  /**
   * Holds the action most recently built by getJNDIAction; every call replaces it.
   */
  private JndiAction m_JNDIAction = null;

  // Kerberos related
  private static Oid krb5Oid;
  /**
   * Login made by one of the Auth methods; CreateContext takes its subject for the bind, and
   * CloseContext logs it out.
   */
  private LoginContext m_loginContext = null;


  /**
   * Picks ldaps on port 636 over plain ldap on port 389 in JndiAction; only the three-argument
   * constructor sets it.
   */
  private boolean m_bUseSSL = false;

  /**
   * C'tor
   *
   * @param strIP               AD-server IP-address
   * @param strUserPrincipalName user logon name in the form "UserLogon"@"DNS domain name"
   */
  public LDAPQuery(String strIP, String strUserPrincipalName)
  {
    // Values are stored before validation, so an empty or domain-less principal still leaves a
    // usable host and account string.
    m_szIPAddr = strIP;
    m_szDNAcc = strUserPrincipalName;
    m_szDNUser = "";

    // Empty principal: m_szDNUser stays "" and m_szDC is never built, so searches that need a base
    // cannot run.
    if (m_szDNAcc.isEmpty())
    {
      RxLogWriter.LOG.debug("No userPrincipalName given");
      return;
    }


    StringTokenizer tokenizer = new StringTokenizer(m_szDNAcc, "@");
    m_szDNUser = tokenizer.nextToken();
    // A principal with no '@' leaves m_szDNUser as the whole string and m_szDC unset.
    if (!tokenizer.hasMoreTokens())
    {
      RxLogWriter.LOG.debug("(ERROR)Wrong principalname, should contain domain addess! IP:" + m_szIPAddr + "; userPrincipalName:" + m_szDNAcc + "; Domain:" + m_szDNUser);
      return;
    }
    String strDomain = tokenizer.nextToken();

    // Each dot-separated label becomes one dc component, joined by commas.
    m_szDC = "dc=";
    tokenizer = new StringTokenizer(strDomain, ".");

    // Trace for "corp.example.com": "dc=corp", then ",dc=example", then ",dc=com" gives
    // "dc=corp,dc=example,dc=com".
    m_szDC += tokenizer.nextToken();
    while (tokenizer.hasMoreTokens())
    {
      m_szDC += ",dc=" + tokenizer.nextToken();
    }

    RxLogWriter.LOG.debug("IP:"+m_szIPAddr + " User:"+m_szDNUser + " Domain:"+m_szDC);
  }

  /**
   * Same parsing as the two-argument constructor, then the transport choice that JndiAction reads.
   */
  public LDAPQuery(String strIP, String strUserPrincipalName, boolean bUseSSL)
  {
    this(strIP, strUserPrincipalName);
    m_bUseSSL = bUseSSL;
  }

  public void setDebugFlag(boolean bSet)
  {
    m_bDebug = bSet;
  }


  /**
   * Re-derives m_szDNAcc, m_szDNUser and m_szDC from a ticket principal, the same way the
   * constructor does. When the name has no '@' domain, m_szDC keeps whatever value it had before.
   */
  private void SetUserProperties(String userPrincipalName)
  {
    m_szDNAcc = userPrincipalName;

    m_szDNUser = "";
    if (m_szDNAcc.isEmpty())
    {
      RxLogWriter.LOG.debug("(SetUserProperties) No userPrincipalName given");
      return;
    }

    StringTokenizer tokenizer = new StringTokenizer(m_szDNAcc, "@");
    m_szDNUser = tokenizer.nextToken();
    if (!tokenizer.hasMoreTokens())
    {
      RxLogWriter.LOG.debug("(ERROR (SetUserProperties))Wrong principalname, should contain domain addess! IP:" + m_szIPAddr + "; userPrincipalName:" + m_szDNAcc + "; Domain:" + m_szDNUser);
      return;
    }
    String strDomain = tokenizer.nextToken();

    m_szDC = "dc=";
    tokenizer = new StringTokenizer(strDomain, ".");

    m_szDC += tokenizer.nextToken();
    while (tokenizer.hasMoreTokens())
    {
      m_szDC += ",dc=" + tokenizer.nextToken();
    }

  }

  /**
   * METHOD RE: Kerberos SSO connection to LDAP
   */
  public JndiAction getJNDIAction()
  {
    // A new action is made on each call, and CreateContext hands it straight to Subject.doAs.
    String[] argsDummy = {""};

    m_JNDIAction = new JndiAction(argsDummy);
    return m_JNDIAction;
  }
  // ===========================   LDAP lookup test  =====================================

  public String searchQuery(DirContext ctx, String szQuery, String szObject)
  {
    // The return value is overwritten for each child, so it describes only the last child handled,
    // prefixed by what the recursive call returned and a comma.
    String szOU = "";

    try
    {
      NamingEnumeration answer = ctx.search(szQuery, szObject, null);
      while (answer.hasMore())
      {
        NameClassPair nc = (NameClassPair)answer.next();
        szOU = nc.getName();
        String szNextQuery = nc.getNameInNamespace();
        RxLogWriter.LOG.debug(szNextQuery);
        RxLogWriter.LOG.debug("=======================");
        try
        {
          // The child's DN becomes the base for a one-level group search, so only groups placed
          // directly in that unit are recorded here.
          NamingEnumeration answerGroup = ctx.search(szNextQuery, "(objectclass=group)", null);
          while (answerGroup.hasMore())
          {
            NameClassPair ncGr = (NameClassPair)answerGroup.next();
            szOU = String.format("%1$40s     **DC: %2$s", ncGr.getName(), szNextQuery);
            m_ListGroup.add(ncGr.getName());
            m_ListGroupQuery.add(szNextQuery);
          }
        }
        catch (NamingException ex)
        {
          // A failed group search is only logged, so the recursion into sub-units still runs for
          // this child.
          RxLogWriter.LOG.debug("Group name not found");
        }

        // Recurse into the sub-units
        String szLocal = searchQuery(ctx, szNextQuery, szObject);
        // Joins the deeper path before the current name, e.g. "Sub," + "Top", giving a
        // comma-separated path.
        if (!szLocal.isEmpty())
        {
          szLocal += ",";
          szOU = szLocal + szOU;
        }
      }
    }
    catch (NamingException ex)
    {
    }
    // Any NamingException in the outer search ends the walk silently and returns what was built so
    // far; "" means no matching child was read.
    return szOU;
  }


  /**
   * Checks that the JAAS login entry "SignedOnUserLoginContext" succeeds with the user's existing
   * Kerberos credentials, then logs out again. The result is true only when login() returns
   * without a LoginException, and the argument takes no part in the check.
   */
  public static boolean AuthSignedOnUserStatic(String principalUserName)
  {
    boolean bAuth = false;
    // Both files are looked up relative to the working directory, and a missing file returns false
    // before any system property is changed.
    String kerbInitFile = "krb5.ini";
    File f = new File(kerbInitFile);
    if (!f.exists())
    {
      RxLogWriter.LOG.debug("(Exception) Kerberos 'krb5.ini' file missing (on working path)");
      return false;
    }
    String kerbLoginFile = "login.conf";
    f = new File(kerbLoginFile);
    if (!f.exists())
    {
      RxLogWriter.LOG.debug("(Exception) Kerberos 'login.conf' file missing (on working path)");
      return false;
    }

    // These properties are JVM-wide, so they apply to every later Kerberos or JAAS login in the
    // process, not just this one.
    System.setProperty("java.security.krb5.conf", kerbInitFile);
    System.setProperty("java.security.auth.login.config", kerbLoginFile);

    Set<Principal> principSet = null;
    Subject signedOnUserSubject = null;
    LoginContext lc = null;
    try
    {
      lc = new LoginContext("SignedOnUserLoginContext");
      // Attempt authentication
      lc.login();
      bAuth = true;
      // Perform work as authenticated Subject
      signedOnUserSubject = lc.getSubject();          // for SignedOn User
      principSet = signedOnUserSubject.getPrincipals();

      String userPrincip = principSet.toString().toLowerCase();
      userPrincip = userPrincip.substring(1, userPrincip.length() - 1);

      lc.logout();
    }
    catch (LoginException ex1)
    {
      RxLogWriter.LOG.debug("(Exception) login context");
      RxLogWriter.LOG.error(ex1);
    }

    return bAuth;
  }


  /**
   * @return      Returns the principal name of the Kerberos ticket of the signed on user or NULL if cannot be determined
   */
  public static String GetTicketPrincipalName()
  {
    String principalName = null;
    String kerbInitFile = "krb5.ini";
    File f = new File(kerbInitFile);
    if (!f.exists())
    {
      RxLogWriter.LOG.debug("(Exception) Kerberos 'krb5.ini' file missing (on working path)");
      return null;
    }
    String kerbLoginFile = "login.conf";
    f = new File(kerbLoginFile);
    if (!f.exists())
    {
      RxLogWriter.LOG.debug("(Exception) Kerberos 'login.conf' file missing (on working path)");
      return null;
    }

    System.setProperty("java.security.krb5.conf", kerbInitFile);
    System.setProperty("java.security.auth.login.config", kerbLoginFile);

    Set<Principal> principSet = null;
    Subject signedOnUserSubject = null;

    LoginContext lc = null;
    try
    {
      lc = new LoginContext("SignedOnUserLoginContext");
      // Attempt authentication
      lc.login();
      // Perform work as authenticated Subject
      signedOnUserSubject = lc.getSubject();          // for SignedOn User
      principSet = signedOnUserSubject.getPrincipals();

      String userPrincip = principSet.toString().toLowerCase();
      userPrincip = userPrincip.substring(1, userPrincip.length() - 1);
      // The lowercase form matters to callers that compare it with configured names.
      principalName = userPrincip;

      lc.logout();

    }
    catch (LoginException ex1)
    {
      RxLogWriter.LOG.debug("(Exception) GetTicketPrincipalName: Ticket Problem ( 'krb5.ini' or 'login.conf'");
      RxLogWriter.LOG.error(ex1);
      return null;
    }

    return principalName;
  }


  /**
   * LDAP SSO login with the Windows system Kerberos ticket; the ticket principal must match the given principal name.
   *
   * @return      true if the login succeeded and the ticket matches the given principal name
   */
  public boolean AuthSignedOnUserForLDAP(String principalUserName)
  {
    boolean bAuth = false;
    String kerbInitFile = "krb5.ini";
    File f = new File(kerbInitFile);
    if (!f.exists())
    {
      RxLogWriter.LOG.debug("(Exception) Kerberos 'krb5.ini' file missing (on working path)");
      return false;
    }
    String kerbLoginFile = "login.conf";
    f = new File(kerbLoginFile);
    if (!f.exists())
    {
      RxLogWriter.LOG.debug("(Exception) Kerberos 'login.conf' file missing (on working path)");
      return false;
    }

    System.setProperty("java.security.krb5.conf", kerbInitFile);
    System.setProperty("java.security.auth.login.config", kerbLoginFile);

    Set<Principal> principSet = null;
    Subject signedOnUserSubject = null;

    try
    {
      m_loginContext = new LoginContext("SignedOnUserLoginContext");
      // Attempt authentication
      m_loginContext.login();
      bAuth = true;
      // Perform work as authenticated Subject
      signedOnUserSubject = m_loginContext.getSubject();          // for SignedOn User
      principSet = signedOnUserSubject.getPrincipals();

      String userPrincip = principSet.toString().toLowerCase();
      userPrincip = userPrincip.substring(1, userPrincip.length() - 1);

      // After this, m_szDNUser and m_szDC come from the ticket, e.g. "user" and
      // "dc=corp,dc=example,dc=com".
      SetUserProperties(userPrincip);

      StringTokenizer token = new StringTokenizer(userPrincip, "@");
      String ticketName = "";
      String ticketDNS = "";
      if (token.countTokens() > 1)
      {
        ticketName = token.nextToken();
        ticketDNS = token.nextToken();
      }

      // Without an '@', the whole given string serves as the name and confDNS stays "", which
      // skips the domain check.
      token = new StringTokenizer(principalUserName, "@");
      String givenName = principalUserName;
      String confDNS = "";
      if (token.countTokens() > 1)
      {
        givenName = token.nextToken();
        confDNS = token.nextToken();
      }

      // Only the given name is lowercased here; the ticket side was already lowercased. So "User"
      // and a ticket for "user" are accepted.
      if (givenName.toLowerCase().compareTo(ticketName) != 0)
      {
        // Something wrong... Env hack ?
        bAuth = false;
        RxLogWriter.LOG.debug("System environment username different than kerberos ticket user. Env hacked!!???!");
        RxLogWriter.LOG.debug("username is case sensitive...");
        RxLogWriter.LOG.debug("Found username : " + givenName + " Ticket name: " + ticketName);
      }

      // The domain is compared case-sensitively against the lowercased ticket domain:
      // "CORP.EXAMPLE.COM" fails where "corp.example.com" passes, which is why main lowercases
      // USERDNSDOMAIN first.
      if (!confDNS.isEmpty())
        if (confDNS.compareTo(ticketDNS) != 0)
        {
          // Something wrong... Env hack ?
          bAuth = false;
          RxLogWriter.LOG.debug("Configurated DNS name different than kerberos ticket DNS");
          RxLogWriter.LOG.debug("DNS is case sensitive.Check conf setting of Security");
          RxLogWriter.LOG.debug("Found DNS name : " + confDNS + " Ticket DNS name: " + ticketDNS);
        }

    }
    catch (LoginException ex1)
    {
      RxLogWriter.LOG.debug("(Exception) AuthSignedOnUserForLDAP: Problem with 'krb5.ini' or 'login.conf'");
      RxLogWriter.LOG.error(ex1);
    }

    // true needs a successful login and a match on both name and, when given, domain; a login
    // failure is logged and gives false.
    return bAuth;
  }

  /**
   * Requires a prior Auth call that set m_loginContext. Returns true only when the bind in
   * JndiAction produced a context.
   */
  public boolean CreateContext()
  {
    boolean bRet = false;

    if (m_loginContext == null)
    {
      RxLogWriter.LOG.debug("Login context null!");
      return bRet;
    }

    Subject signedOnUserSubject = null;
    try
    {
      signedOnUserSubject = m_loginContext.getSubject();          // for SignedOn User
    }
    catch (Exception ex)
    {
      RxLogWriter.LOG.debug("Could not get subject for loginContext");
      RxLogWriter.LOG.error(ex);
      return bRet;
    }

    // create the directory context as the authenticated subject
    System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
    // Any earlier context is closed first, so m_ctx is null unless the new bind succeeds.
    closeCtx();
    // JndiAction runs as the authenticated subject, so the GSSAPI bind can use that subject's
    // Kerberos credentials; it returns nothing and reports success only through m_ctx.
    Subject.doAs(signedOnUserSubject, getJNDIAction());

    if (m_ctx != null)
      bRet = true;

    return bRet;
  }

  /**
   * Returns false and does nothing if either the login or the directory context is missing.
   * Otherwise it closes the context and logs out, returning true when logout succeeds.
   */
  public boolean CloseContext()
  {
    boolean bRet = false;

    if (m_loginContext == null)
    {
      return bRet;
    }

    if (m_ctx == null)
    {
      return bRet;
    }

    // The context is closed before logout, while the credentials it was bound with still exist.
    closeCtx();
    try
    {
      m_loginContext.logout();
      bRet = true;
    }
    catch (LoginException ex)
    {
      RxLogWriter.LOG.debug("Could not close connection to AD");
    }

    return bRet;
  }

  /**
   * Closing is best effort: a failure is logged, and m_ctx is cleared either way so later checks
   * see no context.
   */
  private void closeCtx()
  {
    if (m_ctx == null)
      return;
    try
    {
      m_ctx.close();
    }
    catch (NamingException ex)
    {
      RxLogWriter.LOG.debug("Could not close LDAP context");
    }
    m_ctx = null;
  }


  /**
   * Kerberos login with user name and password.
   * @param       userName User logon name
   * @param       password User password
   * @return      Requested user is or isn't authenticated
   */
  public boolean AuthNonSignedOnUser(String userName,String password)
  {
    boolean bAuth = false;
    String kerbLoginFile = "login.conf";
    File f = new File(kerbLoginFile);
    if (!f.exists())
    {
      RxLogWriter.LOG.debug("(Exception) Kerberos 'login.conf' file missing (on working path)");
      return false;
    }
    System.setProperty("java.security.auth.login.config", kerbLoginFile);

    String kerbInitFile = "krb5.ini";
    f = new File(kerbInitFile);
    if (!f.exists())
    {
      RxLogWriter.LOG.debug("(Exception) Kerberos 'krb5.ini' file missing (on working path)");
      return false;
    }
    System.setProperty("java.security.krb5.conf", kerbInitFile);

    // Create a LoginContext with a callback handler
    Set<Principal> principSet = null;
    try
    {
      // m_loginContext is replaced before login() runs, so it holds this attempt even when the
      // login then fails.
      m_loginContext = new LoginContext("NonSignedOnUserLoginContext", new LoginCallbackHandler(userName,password));

      // Attempt authentication
      m_loginContext.login();
      // Reached only when login() raised no LoginException.
      bAuth = true;

    }
    catch (LoginException ex1)
    {
      RxLogWriter.LOG.debug("(Exception) AuthNonSignedOnUser: Problem with 'user or password'/'krb5.ini'/'login.conf'/'SSL cert'");
    }

    return bAuth;
  }


  /**
   * Lists the organizational units of the domain and collects their groups into m_ListGroup / m_ListGroupQuery.
   *
   * @return 0 on success, 1 if there is no context or the search failed
   */
  public int getOUUnits()
  {
    // Without a bound context there is nothing to search, so 1 is returned before any lookup.
    if (m_ctx == null)
    {
      return 1;
    }

    int nRet = 0;
    String szOU = "";
    String szOUT = "";
    try
    {
      NamingEnumeration answer = m_ctx.search(m_szDC, "(objectclass=organizationalUnit)", null);
      while (answer.hasMore())
      {
        NameClassPair nc = (NameClassPair)answer.next();
        szOUT = nc.getName();
        String szQuery = nc.getNameInNamespace();
        try
        {
          // Groups are looked up one level under the unit's DN, in the same way as in searchQuery.
          NamingEnumeration answerGroup = m_ctx.search(szQuery, "(objectclass=group)", null);
          while (answerGroup.hasMore())
          {
            NameClassPair ncGr = (NameClassPair)answerGroup.next();
            // This will show group list under current OU 'szOUT'
            szOU = String.format("%1$40s     **DC: %2$s", ncGr.getName(), szQuery);
            RxLogWriter.LOG.debug(szOU);
            m_ListGroup.add(ncGr.getName());
            m_ListGroupQuery.add(szQuery);
          }
        }
        catch (NamingException ex)
        {
          RxLogWriter.LOG.debug("Group name not found");
        }
        // The recursion also appends groups of nested units to the shared lists. Its path string
        // is put in front of this unit's name for the log line.
        szOU = searchQuery(m_ctx, szQuery, "(objectclass=organizationalUnit)");
        if (!szOU.isEmpty())
        {
          szOU += ",";
          szOUT = szOU + szOUT;
        }
        RxLogWriter.LOG.debug(szOUT);
      }

    }
    catch (NamingException ex)
    {
      // Only a failure of the top-level OU search sets the error code; group-search failures
      // inside are logged and skipped.
      RxLogWriter.LOG.debug("OU name not found");
      nRet = 1;
    }

    RxLogWriter.LOG.debug(" ");
    RxLogWriter.LOG.debug("DONE!!");
    return nRet;
  }
// ===========================  END of LDAP test ==== EO  ===============================

  /**
   * Escapes a value for use inside an LDAP search filter.
   */
  private static String escapeFilterValue(String value)
  {
    if (value == null)
      return null;
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray())
    {
      switch (c)
      {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /*  ============================= SSO ==========================================================  */
  public LinkedList<String> memberOfGroups(String username, String userBaseDomain, boolean bReadNestedGroups)
  {
    LinkedList<String> groupList = null;
    LinkedList<String> totalGroupList = null;

    String MEMBER_OF = "memberOf";

    String[] attrIdsToSearch =
        {
            MEMBER_OF
        };
    String SEARCH_BY_SAM_ACCOUNT_NAME = "(sAMAccountName=%s)";
    // E.g. "user" gives "(sAMAccountName=user)"; a null name is formatted as the text "null".
    String filter = String.format(SEARCH_BY_SAM_ACCOUNT_NAME, escapeFilterValue(username));

    SearchControls constraints = new SearchControls();
    // Subtree scope covers accounts below the base at any depth, and asking only for memberOf
    // keeps the reply small; the same controls are passed on to getNestedGroups.
    constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
    constraints.setReturningAttributes(attrIdsToSearch);

    NamingEnumeration results = null;
    try
    {
      results = m_ctx.search(userBaseDomain, filter, constraints);
    }
    catch (NamingException ex1)
    {
      RxLogWriter.LOG.debug("(membOfGr) Context error");
      return null;
    }

    try
    {
      // No matching entry gives null, not an empty list, so callers must handle both.
      if (results == null || !results.hasMore())
      {
        RxLogWriter.LOG.debug("No result found");
        return null;
      }
    }
    catch (NamingException ex2)
    {
      RxLogWriter.LOG.debug("((memberOfGr) Exception - results.hasMore");
      return null;
    }

    SearchResult result = null;
    try
    {
      // Only the first match is used; sAMAccountName is expected to identify a single account.
      result = (SearchResult)results.next();
    }
    catch (NamingException ex3)
    {
      RxLogWriter.LOG.debug("(memberOfGr) Exception - results.next");
      return null;
    }


    NameParser parser = null;
    Name contextName = null;
    try
    {
      parser = m_ctx.getNameParser("");
    }
    catch (NamingException ex4)
    {
      RxLogWriter.LOG.debug("(memberOfGr) Exception - Context nameParser()");
      return null;
    }

    Name baseName;
    try
    {
      contextName = parser.parse(m_ctx.getNameInNamespace());
    }
    catch (NamingException ex5)
    {
      RxLogWriter.LOG.debug("(memberOfGr) Exception parser.parse(ctx.getName..)");
      return null;
    }

    try
    {
      baseName = parser.parse(userBaseDomain);
    }
    catch (NamingException ex6)
    {
      RxLogWriter.LOG.debug("(memberOfGr) Exception parser.parse(userBaseDomain)");
      return null;
    }

    try
    {
      parser.parse(new CompositeName(result.getName()).get(0));
    }
    catch (NamingException ex7)
    {
      RxLogWriter.LOG.debug("(memberOfGr) Exception - parser.parse(CompositeName())");
      return null;
    }


    // result.getAttributes() returns the attributes of the user searched for.
    Attributes attrs = result.getAttributes();

    // Null means the account has no memberOf values, so null is returned.
    Attribute attr = attrs.get(attrIdsToSearch[0]);

    // If attr is null here then MEMBER_OF not present for user
    if (attr == null)
    {
      RxLogWriter.LOG.debug("No attribute found");
      return null;
    }

    NamingEnumeration e = null;
    try
    {
      e = attr.getAll();
    }
    catch (NamingException ex8)
    {
      RxLogWriter.LOG.debug("(memberOfGr) Exception - attr.getAll()");
      return null;
    }
    RxLogWriter.LOG.debug("Member of group and nested group");

    groupList = new LinkedList<String>();
    totalGroupList = new LinkedList<String>();

    try
    {
      while (e.hasMore())
      {
        String value = (String)e.next();

        // A value like "CN=Sales,OU=Groups,DC=corp,DC=com" gives "CN=Sales" as first token, and
        // substring(3) removes "CN=" to leave "Sales". Values without a comma are skipped.
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        if (tokenizer.countTokens() > 1)
        {
          String strGr = tokenizer.nextToken();
          strGr = strGr.substring(3);

          // The group-type check runs only in debug mode; otherwise every parsed group is kept.
          boolean bCheckGroupType = false;
          boolean bAddGroup = true;
          if (m_bDebug)
          {
            bCheckGroupType = true;
          }

          if (bCheckGroupType)
          {
            // isSecurityGroup answers true on any lookup error, so a failed check keeps the group.
            bAddGroup = isSecurityGroup(userBaseDomain, strGr);
          }

          if (m_bDebug)
          {
            if (bAddGroup)
            {
              RxLogWriter.LOG.debug("(debug) Group = '" + strGr + "' is security group");
            }
            else
            {
              RxLogWriter.LOG.error("(debug) Group = '" + strGr + "' is NOT security group");
            }
          }

          if (bAddGroup)  // goes only having security group tested
          {
            groupList.add(strGr);
          }
        }
      }
    }
    catch (NamingException ex9)
    {
      // An error while reading values stops the loop, and only the groups read so far are used.
      RxLogWriter.LOG.debug("(memberOfGr) Exception - attr.next()/saving name into list");
    }


    // Nested mode adds each direct group, then everything getNestedGroups finds above it. Each
    // direct group gets a fresh visited set, so a parent shared by two direct groups is listed
    // twice.
    if (bReadNestedGroups)
    {
      if (groupList.size() > 0)
      {
        for (String group : groupList)
        {

          try
          {
            if (m_bDebug)
            {
              RxLogWriter.LOG.debug("Group = " + group);
            }
            else
            {
              // Outside debug mode only the first seven characters are logged, e.g. "Finance..."
              // for "FinanceTeam".
              RxLogWriter.LOG.debug("Group = " + group.substring(0, Math.min(7, group.length())) + "...");
            }

            int nLevel = 0;
            totalGroupList.add(group);
            // nLevel starts at 0 and is only used to show the depth in log lines.
            getNestedGroups(nLevel, userBaseDomain, group, constraints, totalGroupList);
          }
          catch (Exception e1)
          {
          }
        }
      }
    }
    else
    {
      // Without nesting, the direct groups are copied unchanged into the returned list.
      if (groupList.size() > 0)
      {
        for (String group : groupList)
        {

          try
          {
            if (m_bDebug)
            {
              RxLogWriter.LOG.debug("Group = " + group);
            }
            else
            {
              RxLogWriter.LOG.debug("Group = " + group.substring(0, Math.min(7, group.length())) + "...");
            }

            totalGroupList.add(group);

            // No group type tested  !!!!
          }
          catch (Exception e1)
          {
          }
        }
      }
    }
    // The result is a new list on each call; it is empty when no memberOf value had a comma.
    return totalGroupList;
  }

  /**
   * Looks up the entry whose name equals group anywhere under userBaseDomain and reads its
   * groupType. Returns true for the high-bit case handled below. Search or read errors also return
   * true, so memberOfGroups keeps the group when it cannot check.
   */
  boolean isSecurityGroup(String userBaseDomain, String group)
  {
    boolean bIsSecurityGroup = false;

    SearchControls constraints = new SearchControls();
    constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);


    // Every entry type is matched by name, and only the first result is examined.
    String filter = "(name=" + group + ")";

    NamingEnumeration results = null;
    try
    {
      results = m_ctx.search(userBaseDomain, filter, constraints);
    }
    catch (InvalidSearchFilterException ex)
    {
      RxLogWriter.LOG.debug("(isSecurityGroup) search context - search(): InvalidSearchFilterException");
      bIsSecurityGroup = true;
      return bIsSecurityGroup;
    }
    catch (InvalidSearchControlsException exx)
    {
      RxLogWriter.LOG.debug("(isSecurityGroup) search context - search(): InvalidSearchControlsException");
      bIsSecurityGroup = true;
      return bIsSecurityGroup;
    }
    catch (NamingException e)
    {
      RxLogWriter.LOG.debug("(isSecurityGroup) search context - search(): NamingException");
      bIsSecurityGroup = true;
      return bIsSecurityGroup;
    }


    if (results != null)
    {
      SearchResult result = null;
      try
      {
        // No match throws NoSuchElementException, which is caught and answered with true.
        result = (SearchResult)results.next();
      }
      catch (NamingException ex3)
      {
        RxLogWriter.LOG.debug("(isSecurityGroup) parse - results.next(): NamingException");
        bIsSecurityGroup = true;
        return bIsSecurityGroup;
      }
      catch (NoSuchElementException ex4)
      {
        RxLogWriter.LOG.debug("(isSecurityGroup) parse - results.next():  java.util.NoSuchElementException");
        bIsSecurityGroup = true;
        return bIsSecurityGroup;
      }
      String SEARCH_ATTR = "groupType";


      String[] attrIdsToSearch =
          {
              SEARCH_ATTR
          };

      if (result != null)
      {
        Attributes attrs = result.getAttributes();
        Attribute attr = attrs.get(attrIdsToSearch[0]);

        if (attr != null)
        {
          try
          {
            // A missing groupType attribute skips this block and gives false.
            String strValue = (String)attr.get();
            long lValue = 0;
            long lHexValue = 0;
            int nTemp = 0;
            // Only a negative groupType, i.e. the top bit of the 32-bit value set, can reach the
            // comparison. It is first shifted into its unsigned form, written as hex text and read
            // back before being compared; zero or positive values give false.
            nTemp = Integer.parseInt(strValue);
            if (nTemp < 0)
            {
              lValue = 0x100000000L + nTemp;
              lHexValue = Long.parseLong(Long.toHexString(lValue));
              if (lHexValue >= 0x80000000)
              {
                bIsSecurityGroup = true;
              }
            }
          }
          catch (NamingException e)
          {
            RxLogWriter.LOG.debug("(isSecurityGroup) search grouptype - attr.get():  java.util.NoSuchElementException");
            bIsSecurityGroup = true;
          }
          catch (NoSuchElementException ee)
          {
            RxLogWriter.LOG.debug("(isSecurityGroup) search grouptype - attr.get():  java.util.NoSuchElementException");
            bIsSecurityGroup = true;
          }
        }
      }

    }
    return bIsSecurityGroup;
  }


  /**
   * Reports true when the first entry named group under userBaseDomain has a showInAddressBook
   * attribute of any value. A failed search leaves results null and the answer false.
   */
  boolean isDistributionGroup(String userBaseDomain, String group)
  {
    boolean bIsDistrGroup = false;
    SearchControls constraints = new SearchControls();

    constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

    String filter = "(name=" + group + ")";

    NamingEnumeration results = null;
    try
    {
      results = m_ctx.search(userBaseDomain, filter, constraints);
    }
    catch (NamingException e)
    {
      RxLogWriter.LOG.catching(e);
    }

    if (results != null)
    {
      SearchResult result = null;
      try
      {
        result = (SearchResult)results.next();
      }
      catch (NamingException ex3)
      {
        RxLogWriter.LOG.debug("(name) distribution group Exception - results.next");
      }
      String SEARCH_ATTR = "showInAddressBook";


      String[] attrIdsToSearch =
          {
              SEARCH_ATTR
          };

      if (result != null)
      {
        Attributes attrs = result.getAttributes();
        Attribute attr = attrs.get(attrIdsToSearch[0]);

        if (attr != null)
        {
          bIsDistrGroup = true;
        }
      }
    }
    return bIsDistrGroup;
  }


  /**
   * Entry point that starts each walk with an empty visited set, so cycle detection covers one
   * top-level group at a time.
   */
  void getNestedGroups(int nLevel, String userBaseDomain, String group, SearchControls constraints,
                       LinkedList<String> groupList)
  {
    getNestedGroups(nLevel, userBaseDomain, group, constraints, groupList, new HashSet<String>());
  }

  /**
   * Depth-first walk up the memberOf chain. Each parent CN is appended to groupList before
   * recursing, so for A member of B and B member of C the list gains B, then C.
   */
  private void getNestedGroups(int nLevel, String userBaseDomain, String group, SearchControls constraints,
                       LinkedList<String> groupList, Set<String> visitedGroups)
  {
    // Set.add returns false for a name already walked, which ends cycles such as A in B and B in
    // A, and also stops a second walk of the same parent.
    if (!visitedGroups.add(group)) {
      // this is a cyclical membership
      return;
    }

    // nLevel is a local copy; the increment only labels log lines for deeper calls, and the
    // caller's value is never changed.
    nLevel++;
    try
    {

      String filter = "(name=" + group + ")";

      // The constraints come from memberOfGroups, so the search covers the subtree and returns
      // only memberOf.
      NamingEnumeration results = m_ctx.search(userBaseDomain, filter, constraints);
      if (results != null)
      {
        SearchResult result = null;
        try
        {
          result = (SearchResult)results.next();
        }
        catch (NamingException ex3)
        {
          RxLogWriter.LOG.debug("(memberOf) nested group Exception - results.next");
        }
        catch (NoSuchElementException ex4)
        {
          RxLogWriter.LOG.debug("(memberOf) nested group Exception - results.next");
        }
        String MEMBER_OF = "memberOf";


        String[] attrIdsToSearch =
            {
                MEMBER_OF
            };

        // No entry named group, e.g. when the next() call failed, ends this branch without adding
        // anything.
        if (result == null)
        {
          return;
        }
        Attributes attrs = result.getAttributes();
        Attribute attr = attrs.get(attrIdsToSearch[0]);

        if (attr != null)
        {
          NamingEnumeration e = null;
          try
          {
            e = attr.getAll();
          }
          catch (NamingException ex81)
          {
            RxLogWriter.LOG.debug("(memberO) nexted group Exception - attr.getAll()");
          }

          try
          {
            while (e.hasMore())
            {
              String value = (String)e.next();
              StringTokenizer tokenizer = new StringTokenizer(value, ",");
              if (tokenizer.countTokens() > 1)
              {
                String strGr = tokenizer.nextToken();
                // Same CN extraction as in memberOfGroups: "CN=Admins,OU=..." becomes "Admins".
                strGr = strGr.substring(3);

                groupList.add(strGr);

                if (m_bDebug)
                {
                  RxLogWriter.LOG.debug("... Level: " + nLevel + " Nested Group = " + strGr);
                }
                else
                {
                  RxLogWriter.LOG.debug("... Level: " + nLevel + " Nested Group = " + strGr.substring(0, Math.min(7, strGr.length())) + "...");
                }

                // The visited set is passed down, so every branch of this walk shares one record
                // of the groups already seen.
                getNestedGroups(nLevel, userBaseDomain, strGr, constraints, groupList, visitedGroups);
              }
            }
          }
          catch (NamingException ex91)
          {
            RxLogWriter.LOG.debug("(memberOf) nested group Exception - attr.next()/saving name into list");
          }
        }
      }
    }
    catch (NamingException e)
    {
    }
    nLevel--;
  }
/* ================================   EO SSO  =====================================*/


  /**
   *
   * Check if the member list of a given AD group contains a given cn name
   *
   * @param dnADGroup distinguished name of the AD group
   * @param cnName    cn name of the user
   * @return true if a member entry of the group is named by the cn name (its first part is cn=cnName)
   */
  public boolean isMemberOfADGroup(String dnADGroup, String cnName)
  {
    try
    {
      DirContext lookedContext = (DirContext)m_ctx.lookup(dnADGroup);
      Attribute attrs = lookedContext.getAttributes("").get("member");
      // A group with no member attribute has no members to match.
      if (attrs == null)
      {
        return false;
      }
      for (int i = 0; i < attrs.size(); i++)
      {
        LdapName foundMember = new LdapName((String)attrs.get(i));
        if (foundMember.getRdn(foundMember.size() - 1).equals(new Rdn("cn", cnName)))
        {
          return true;
        }
      }
      return false;
    }
    catch (NamingException ex)
    {
      // Any naming error, including an invalid DN or RDN, is logged and reported as "not a
      // member".
      String msg = "There has been an error trying to determin a group membership for AD " +
          "user with cnName: " + cnName;
      RxLogWriter.LOG.debug(msg);
      RxLogWriter.LOG.error(ex);

      return false;
    }
  }


  // ========================================================================
  // Search methods
  // ========================================================================
  public SearchResult findAccountByAccountName(String accountName) throws NamingException
  {
    if (m_szDC.isEmpty() || (m_ctx == null))
    {
      return null;
    }

    // The account name is escaped so that characters such as '*' match literally, e.g. "a*"
    // becomes "a\2a".
    String searchFilter = "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(accountName) + "))";

    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

    NamingEnumeration<SearchResult> results = m_ctx.search(m_szDC, searchFilter, searchControls);

    SearchResult searchResult = null;
    if (results.hasMoreElements())
    {
      // Only the first element is kept, and a second element turns the answer into null.
      searchResult = results.nextElement();

      //make sure there is not another item available, there should be only 1 match
      if (results.hasMoreElements())
      {
        RxLogWriter.LOG.error("Matched multiple users for the accountName: " + accountName);
        return null;
      }
    }

    return searchResult;
  }

  /**
   * Builds the SID of the user's primary group by swapping the last part of the user's SID for
   * primaryGroupID. E.g. user "S-1-5-21-1-2-3-1105" with primaryGroupID "513" gives
   * "S-1-5-21-1-2-3-513".
   */
  public String getPrimaryGroupSID(SearchResult srLdapUser) throws NamingException
  {
    // The cast to byte[] relies on JndiAction listing objectSID as a binary attribute; a missing
    // attribute throws NullPointerException here.
    byte[] objectSID = (byte[])srLdapUser.getAttributes().get("objectSid").get();
    String strPrimaryGroupID = (String)srLdapUser.getAttributes().get("primaryGroupID").get();

    String strObjectSid = decodeSID(objectSID);

    // lastIndexOf('-') + 1 keeps the prefix including its final dash.
    return strObjectSid.substring(0, strObjectSid.lastIndexOf('-') + 1) + strPrimaryGroupID;
  }


  /**
   * Looks up a group by objectSid in string form under ldapSearchBase using the given context
   * instead of m_ctx. Returns its sAMAccountName for exactly one match, otherwise null.
   */
  public String findGroupBySID(DirContext ctx, String ldapSearchBase, String sid) throws NamingException
  {
    String searchFilter = "(&(objectClass=group)(objectSid=" + sid + "))";

    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

    NamingEnumeration<SearchResult> results = ctx.search(ldapSearchBase, searchFilter, searchControls);

    if (results.hasMoreElements())
    {
      SearchResult searchResult = results.nextElement();

      //make sure there is not another item available, there should be only 1 match
      if (results.hasMoreElements())
      {
        RxLogWriter.LOG.error("Matched multiple groups for the group with SID: " + sid);
        return null;
      } else
      {
        return (String)searchResult.getAttributes().get("sAMAccountName").get();
      }
    }
    return null;
  }

  /**
   * Turns a binary SID into "S-revision-authority-sub1-sub2…". Byte 0 is the revision and byte 1
   * the number of sub-authorities. Bytes 2 to 7 hold the authority big-endian, and each
   * sub-authority follows as four bytes little-endian. E.g. 01 02 00 00 00 00 00 05 15 00 00 00 20
   * 02 00 00 gives "S-1-5-21-544".
   */
  public static String decodeSID(byte[] sid)
  {
    final StringBuilder strSid = new StringBuilder("S-");
    // get version
    final int revision = sid[0];
    strSid.append(Integer.toString(revision));
    //next byte is the count of sub-authorities
    final int countSubAuths = sid[1] & 0xFF;

    //get the authority
    long authority = 0;
    for (int i = 2; i <= 7; i++)
    {
      // Byte i=2 is shifted by 40 bits and byte 7 by 0, which assembles the 48-bit authority most
      // significant byte first.
      authority |= ((long)sid[i]) << (8 * (5 - (i - 2)));
    }
    strSid.append("-");
    // The authority is written in hex; for small values such as 5 the hex and decimal forms are
    // the same.
    strSid.append(Long.toHexString(authority));
    //iterate all the sub-auths
    int offset = 8;
    int size = 4; //4 bytes for each sub auth
    // The array must hold at least 8 + 4 × count bytes, otherwise the index goes past its end.
    for (int j = 0; j < countSubAuths; j++)
    {
      long subAuthority = 0;
      for (int k = 0; k < size; k++)
      {
        // Byte k is shifted by 8k bits, so 20 02 00 00 reads as 0x220 = 544.
        subAuthority |= (long)(sid[offset + k] & 0xFF) << (8 * k);
      }
      strSid.append("-");
      strSid.append(subAuthority);
      offset += size;
    }
    return strSid.toString();
  }


  public String getUserAttributes(SearchResult srLdapUser, Map<String, String> in_optionalMap,
                                  Map<String, String> out_Map) throws NamingException
  {
    if (srLdapUser == null)
    {
      return "";
    }

    String strVal = null;
    String strAttributes = "CN="+(String)srLdapUser.getAttributes().get("cn").get();
    strAttributes +="; PRINCIPAL="+(String)srLdapUser.getAttributes().get("userPrincipalName").get();

    strVal = null;
    try
    {
      // A missing attribute makes get(...) return null, and the resulting exception is swallowed,
      // so strVal stays null and the field is left out.
      strVal =  (String)srLdapUser.getAttributes().get("givenName").get();
    }
    catch (Exception e)
    {
    }
    if (strVal != null && !strVal.isEmpty() )
      strAttributes+=";FIRSTNAME="+strVal;

    strVal = null;
    // Each map value names an AD attribute and each key is the caller's label. E.g. {"333":
    // "title"} puts {"333": "Manager"} into out_Map when the entry has that title. out_Map must be
    // non-null whenever in_optionalMap has entries that resolve.
    if (in_optionalMap != null )
      for(Map.Entry<String, String> entry : in_optionalMap.entrySet())
      {
        String key = entry.getKey();
        String value = entry.getValue();

        strVal = null;
        try
        {
          strVal =  (String)srLdapUser.getAttributes().get( value ).get();
        }
        catch (Exception e)
        {
        }
        if (strVal != null && !strVal.isEmpty() )
        {
          out_Map.put(key, strVal);
        }

      }

    strVal = null;
    try
    {
      strVal =  (String)srLdapUser.getAttributes().get("initials").get();
    }
    catch (Exception e)
    {
    }
    if (strVal != null && !strVal.isEmpty() )
      strAttributes+=";INITIALS="+strVal;

    strVal = null;
    try
    {
      strVal =  (String)srLdapUser.getAttributes().get("sn").get();
    }
    catch (Exception e)
    {
    }
    if (strVal != null && !strVal.isEmpty() )
      strAttributes+=";LASTNAME="+strVal;

    strVal = null;
    try
    {
      strVal =  (String)srLdapUser.getAttributes().get("personalTitle").get();
    }
    catch (Exception e)
    {
    }
    // Unlike the other fields, TITLE is added for an empty value too; only null is left out.
    if (strVal != null )
      strAttributes+=";TITLE="+strVal;

    return strAttributes;
  }




// ====================================
// METHODS RE: CERTIFICATES
// ====================================

  public static void disableCertificateValidation() {
    // Create a trust manager that does not validate certificate chains
    TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
      public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
      public void checkClientTrusted(X509Certificate[] certs, String authType) {
      }
      public void checkServerTrusted(X509Certificate[] certs, String authType) {
      }
    }
    };

    // Ignore differences between given hostname and certificate hostname
    HostnameVerifier hv = new HostnameVerifier() {
      public boolean verify(String hostname, SSLSession session) { return true; }
    };

    // Install the all-trusting trust manager
    try {
      SSLContext sc = SSLContext.getInstance("SSL");
      sc.init(null, trustAllCerts, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(hv);
    } catch (Exception e) {}
  }

  /**
   * JNDI operation for Kerberos SSO connection
   */
  class JndiAction implements PrivilegedAction
  {
    /**
     * Copy of the constructor arguments, handed to performJndiOperation when run executes.
     */
    private String[] args;

    public JndiAction(String[] origArgs)
    {
      // Cloning keeps later changes to the caller's array from reaching this action.
      args = origArgs.clone();
    }


    /**
     * Called from Subject.doAs in CreateContext, so the GSSAPI bind inside runs with the logged-in
     * subject. The result is stored in m_ctx instead of being returned.
     */
    public Object run()
    {
      performJndiOperation(args);

      return null; // nothing to return
    }


    /**
     * Builds the JNDI environment for a GSSAPI bind to m_szIPAddr and opens the context. The two
     * branches differ only in the URL scheme and port and in the SSL security protocol.
     */
    private void performJndiOperation(String[] args)
    {
      Hashtable env = null;
      if (m_bUseSSL)
      {
        RxLogWriter.LOG.debug("Set SSL for LDAP ");
        RxLogWriter.LOG.debug("-----------------");
        RxLogWriter.LOG.debug(" ");

        env = new Hashtable(11);

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_PROTOCOL, "ssl");
        env.put(Context.PROVIDER_URL, "ldaps://" + m_szIPAddr + ":636");
        env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
        // With useSubjectCredsOnly set to true, the GSSAPI layer takes Kerberos credentials from
        // the current subject, which is why the call has to run inside Subject.doAs.
        env.put("javax.security.auth.useSubjectCredsOnly", "true");
        env.put("javax.security.sasl.maxbuf", "16384");
        // Without this entry objectSid would come back as text, and getPrimaryGroupSID's cast to
        // byte[] would fail.
        env.put("java.naming.ldap.attributes.binary", "objectSID");    // return objectSID in binary form
      }
      else
      {
        RxLogWriter.LOG.debug("NOTE! Using LDAP without security (SSL)");

        env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + m_szIPAddr + ":389");
        env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
        env.put("javax.security.auth.useSubjectCredsOnly", "true");
        env.put("javax.security.sasl.maxbuf", "16384");
        env.put("java.naming.ldap.attributes.binary", "objectSID");    // return objectSID in binary form
      }

      try
      {
        // On failure the exception is only logged and m_ctx stays null, which CreateContext
        // reports as false.
        m_ctx = new InitialDirContext(env);
      }
      catch (NamingException e)
      {
        RxLogWriter.LOG.catching(e);
      }
    }
  }


  //====================
  // SETTINGS RE: AD and CERTIFICATES
  //====================

  /**
   * Map add multiple values to key
   * @param hashMap   sent hashmap
   * @param key  key   -> such key is a domain name
   * @param value  value -> such value is a IP or computer domain name
   */
  public static void addMapValues(Map<String, ArrayList<String>> hashMap, String key, String value)
  {
    ArrayList<String> tempList = null;
    if (hashMap.containsKey(key))
    {
      tempList = hashMap.get(key);
      if (tempList == null)
      {
        tempList = new ArrayList<String>();
        tempList.add(value);
      }
      else
      {
        if (!tempList.contains(value))
        {
          tempList.add(value);
        }
      }
    }
    else
    {
      tempList = new ArrayList<String>();
      tempList.add(value);
    }
    // The list is stored back even when unchanged, which also replaces a null mapping.
    hashMap.put(key, tempList);
  }


  /**
   * Pairs the nth domain with the nth host from two lists split on ';', ',' or '/'. E.g.
   * "corp.example.com;corp.example.com" with "dc1;dc2" gives {"corp.example.com": ["dc1", "dc2"]}.
   * Returns null when inputs and the USERDNSDOMAIN/LOGONSERVER fallback are unusable.
   */
  public static Map<String, ArrayList<String>> createDomainServerMap(String dnsDomains, String hostnames)
  {
    if (dnsDomains == null || hostnames == null)
    {
      RxLogWriter.LOG.debug("createDomainServerMap(): 'hostnames' or 'dnsDomain' = null. Try to use env variables");
      dnsDomains = System.getenv("USERDNSDOMAIN");
      hostnames = System.getenv("LOGONSERVER");

      if (dnsDomains == null || hostnames == null)
      {
        RxLogWriter.LOG.debug("createDomainServerMap(): 'hostnames' or 'dnsDomain' = null. No USERDNSDOMAIN or LOGONSERVER");
        return null;
      }
      // LOGONSERVER is written like "\\DC1", so dropping two characters leaves "DC1".
      hostnames = hostnames.substring(2, hostnames.length());
    }

    // The environment fallback here runs only when both strings are empty; one empty string alone
    // is parsed as given.
    if (dnsDomains != null && dnsDomains.isEmpty() && hostnames != null && hostnames.isEmpty())
    {
      RxLogWriter.LOG.debug("createDomainServerMap(): 'hostnames' or 'dnsDomains' = empty. Try to use env variables");
      dnsDomains = System.getenv("USERDNSDOMAIN");
      hostnames = System.getenv("LOGONSERVER");

      if (dnsDomains == null || hostnames == null)
      {
        RxLogWriter.LOG.debug("createDomainServerMap(): 'hostnames' or 'dnsDomain' = null. No USERDNSDOMAIN or LOGONSERVER");
        return null;
      }

      hostnames = hostnames.substring(2, hostnames.length());

      if (hostnames.isEmpty() || dnsDomains.isEmpty())
      {
        RxLogWriter.LOG.debug("createDomainServerMap(): 'hostnames' or 'dnsDomains' still empty. PROBLEM!");
        return null;
      }
    }



    //Make domain values "search actions" all lowerCase
    dnsDomains = dnsDomains.toLowerCase();


    Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();

    // Domains are lowercased so the keys match the lowercased lookup in getAndSetSSLCertificate;
    // hosts keep their case.
    StringTokenizer tokenizerD = new StringTokenizer(dnsDomains, ";,/");
    StringTokenizer tokenizerS = new StringTokenizer(hostnames, ";,/");

    if (tokenizerD.countTokens() < 1)
    {
      RxLogWriter.LOG.debug("createDomainServerMap(): (ERROR) No domains parsed from string ");
      return null;
    }

    String strKey = tokenizerD.nextToken();
    String strKeyTrimmed = strKey.trim();
    String strValue = tokenizerS.nextToken();

    // Domains are trimmed, host tokens are not, so spaces around a host remain part of its name.
    addMapValues(map, strKeyTrimmed, strValue);

    while (tokenizerD.hasMoreElements())
    {
      strKey = tokenizerD.nextToken();
      strKeyTrimmed = strKey.trim();
      try
      {
        // Extra hosts beyond the domain count are ignored. A missing host is stored as the text
        // "value missing!" so the domain still appears in the map.
        strValue = tokenizerS.nextToken();
      }
      catch (Exception ex)
      {
        strValue = "value missing!";
        RxLogWriter.LOG.debug("createDomainServerMap(): (ERROR) Could not parse server address value from string values!");
        RxLogWriter.LOG.debug("AD Servers: addr1;addr2;addr3      There should be Server addresses for every DNS ");
      }

      addMapValues(map, strKeyTrimmed, strValue);
    }
    if (map.isEmpty())
    {
      RxLogWriter.LOG.debug("createDomainServerMap(): (ERROR) Could not create map for domains/servers!");
      return null;
    }
    return map;
  }

  /**
   * Same result as createDomainServerMap, including null on failure.
   */
  public static Map<String, ArrayList<String>> getDomainServerMap(String dnsDomains, String hostnames)
  {
    Map<String, ArrayList<String>> map = createDomainServerMap(dnsDomains, hostnames);
    return map;
  }
/// EO getDomainServerMap of Active Directory servers

  /**
   * METHOD:  getAndSetSSLCertificate
   * @param userDnsDomain  current logged on user domain name
   * @param map            List of pairs Key=DOMAIN, Values=DCs (more than one if complecated and distributed setup)
   * @param bRenew         true: re-create the keystore files of all DCs of the domain
   * @return               Return TRUE: a keystore file of the domain exists and is set active,   False->NONE
   *
   * This method uses JVM system variable "javax.net.ssl.trustStore"
   *
   */
  public static boolean getAndSetSSLCertificate(String userDnsDomain, final Map<String, ArrayList<String>> map, boolean bRenew)
  {
    if (userDnsDomain == null)
    {
      RxLogWriter.LOG.debug("getAndSetSSLCertificate: domain is null!");
      return false;
    }
    boolean bCertificateOK = false;
    boolean bADEnvFail = false;
    String strADhostname = null;
    // Keys built by createDomainServerMap are lowercase, so the domain is lowercased before
    // lookup.
    userDnsDomain = userDnsDomain.toLowerCase();
    Map<String, ArrayList<String>> maplocal = null;
    if (map == null)
    {
      RxLogWriter.LOG.debug("(PROBLEM LDAPQuery::getAndSetSSLCertificate(): map is null. Create it using env variables");
      String domains = System.getenv("USERDNSDOMAIN");
      String hostnames = System.getenv("LOGONSERVER");
      if (domains == null || hostnames == null)
      {
        RxLogWriter.LOG.debug(" ... no LOGONSERVER or USERDNSDOMAIN env variable set");
        return false;
      }
      hostnames = hostnames.substring(2, hostnames.length());

      maplocal = getDomainServerMap(domains, hostnames);
    }

    if (!bADEnvFail)
    {
      ArrayList<String> tempList = null;
      if (maplocal != null)
      {
        tempList = maplocal.get(userDnsDomain);
      }
      else
      {
        tempList = map.get(userDnsDomain);
      }

      if (tempList != null)
      {
        if (bRenew)
        {
          for (String value : tempList)
          {
            strADhostname = value;
            // Keystore names are per host, e.g. "jssecacerts_dc1" in the working directory.
            String keystore = "jssecacerts_" + strADhostname;

            File f = new File(keystore);
            RxLogWriter.LOG.debug("Re-Creating SSL certificate for AD connection to host: " + strADhostname);
            RxLogWriter.LOG.debug(" ");
            if ((f.exists()))
            {
              if (!f.delete())
              {
                RxLogWriter.LOG.debug("FAILED to delete keystore file: " + keystore);
              }
            }

            boolean bDebug = false;
            try
            {
              // Port 636 is the ldaps port JndiAction connects to when SSL is on; a failure for
              // one host is logged and the loop goes on with the next.
              ServerCertificateTools.AddServerCertificate(strADhostname,636,bDebug);
              RxLogWriter.LOG.debug("Keystore:'" + keystore + "' created");
            }
            catch (Exception e)
            {
              RxLogWriter.LOG.debug("Failed to create SSL certificate! Wrong IP or server down?");
            }
          }
        }
        else
        {
          for (String value : tempList)
          {
            strADhostname = value;
            String keystore = "jssecacerts_" + strADhostname;

            File f = new File(keystore);

            if ((!f.exists()))
            {
              RxLogWriter.LOG.debug("Creating SSL certificate for AD connection to host: " + strADhostname);
              RxLogWriter.LOG.debug(" ");

              boolean bDebug = false;
              try
              {
                ServerCertificateTools.AddServerCertificate(strADhostname,636,bDebug);
                RxLogWriter.LOG.debug("Keystore:'" + keystore + "' created");
              }
              catch (Exception e)
              {
                RxLogWriter.LOG.debug("Failed to create SSL certificate! Wrong IP or server down?");
              }
            }
          }
        }


        /*** CHECK ALL FOR ACTIVE FILE   ***/

        // The first existing keystore file of the domain is set active for the JVM
        for (String value : tempList)
        {
          strADhostname = value;
          String keystore = "jssecacerts_" + strADhostname;
          File f = new File(keystore);
          if (f.exists())
          {
            RxLogWriter.LOG.debug("set SSL file '" + keystore + "' active for host:" + strADhostname);
            // The property is JVM-wide, so every later TLS connection in the process uses this
            // keystore as its trust store.
            System.setProperty("javax.net.ssl.trustStore", keystore);
            bCertificateOK = true;
            break;
          }
        }
        /*** END: CHECK ALL FOR ACTIVE FILE   ***/

      }
      else
      {
        RxLogWriter.LOG.debug("getAndSetSSLCertificate: Could not read list of domain controller addresses");
      }
    }
    return bCertificateOK;
  }

  /**
   * Prompts for a password through the console, or from standard input when no console is
   * attached.
   */
  private static String readPwd()
      throws IOException
  {
    Console c = System.console();
    if (c == null)
    {
      RxLogWriter.LOG.debug("Password: ");
      InputStream in = System.in;
      // Reads once, taking at most 50 bytes; l counts the bytes read, or -1 at end of stream.
      int max = 50;
      byte b[] = new byte[max];
      int l = in.read(b);
      // The two decrements drop two trailing bytes, so the code assumes a two-byte line ending:
      // "secret\r\n" reads 8 bytes and keeps 6. Two bytes or fewer, or end of stream, give null.
      l--;
      if (--l > 0)
      {
        byte e[] = new byte[l];
        System.arraycopy(b, 0, e, 0, l);
        return new String(e);
      }
      else
      {
        return null;
      }
    }
    else
    {
      return new String(c.readPassword("Password: "));
    }
  }



  // ===============================================================
  //  D E F I N E MAIN
  // ===============================================================
  /**
   * @param args the command line arguments
   */
  public static void main(String[] args) throws GSSException
  {
    String stringDNUser = "";
    String stringIP = "";
    String stringUseSSL = "1";


    int nLen = args.length;

    // One argument means SSO; a second argument switches to password login for that account.
    boolean bSSOtest = true;    // defaults to SSO auth testing

    boolean bUseSSL = true;

    if (nLen > 0)
    {
      stringIP = args[0];
      if (nLen > 1)
      {
        bSSOtest = false;            // Arguments defines a user-account
        stringDNUser = args[1];
      }
      if (nLen > 2)
      {
        stringUseSSL = args[2];
        // Any "0" in the text disables SSL, so "10" also turns it off.
        if (stringUseSSL.contains("0")) // defaults to "1" if no arg 3 is given
          bUseSSL = false;
      }
    }
    else
    {
      RxLogWriter.LOG.debug("Usage for non-SSO:  LDAPQuery <AD server Addess> <<ADAccount> <useSSL= 1/0 (default=1)> ");
      RxLogWriter.LOG.debug("sample: java -jar <JAR-package> adserver.example jdoe@<domain> 0");
      RxLogWriter.LOG.debug("  ");
      RxLogWriter.LOG.debug("Usage for SSO:  LDAPQuery <AD server Addess> ");
      RxLogWriter.LOG.debug("sample: java -jar <JAR-package> <AD server Addess>");
      RxLogWriter.LOG.debug("NOTE! SSO user principal is created using Windows env variables");
      return;
    }

    //
    // D O M A I N  S E T T I N G S
    //
    String dnsDomain = System.getenv("USERDNSDOMAIN");
    String hostname = System.getenv("LOGONSERVER");
    if (dnsDomain == null || hostname == null)
    {
      RxLogWriter.LOG.debug(" ... no LOGONSERVER or USERDNSDOMAIN env variable set");
      return;
    }
    // "\\DC1" becomes "DC1", the logon server's name used for keystore file names.
    hostname = hostname.substring(2, hostname.length());


    String ADhostname = stringIP;
    // The keystore is named after the logon server when one is known, while the bind still goes to
    // the address from the first argument.
    if (hostname != null && !hostname.isEmpty())
      ADhostname = hostname;


    //  *******************************************************************************
    //  S S L    C E R T I F I C A T E    C R E A T I O N      F O R      J V M
    //  *******************************************************************************
    if (RxTools.isWindowsOS())
    {
      String keystore = "jssecacerts_" + ADhostname;
      boolean bSSLCertificateFound = false;

      File f = new File(keystore);
      // An existing file is used as it is; otherwise every DC of the domain gets a fresh keystore
      // through getAndSetSSLCertificate with renewal on.
      if ((f.exists()))
      {
        bSSLCertificateFound = true;
        System.setProperty("javax.net.ssl.trustStore", keystore);
      }
      else
      { // test get and save for renew
        RxLogWriter.LOG.debug("Could not find cert/keystore file: " + keystore + " -> create it.");
        Map<String, ArrayList<String>> map = null;
        map = createDomainServerMap(dnsDomain, hostname);
        if (map != null)
        {
          bSSLCertificateFound = getAndSetSSLCertificate(dnsDomain, map, true);
        }
      }
    }
    else
    {
      // Non-Windows: create the keystore for the AD host if it is missing
      String keystore = "jssecacerts_" + ADhostname;
      try
      {
        boolean bDebug = true;
        boolean bSSLCertificateFound = false;
        File f = new File(keystore);
        if ((f.exists()))
          bSSLCertificateFound = true;

        if (!bSSLCertificateFound)
        {
          // create keystore based on the domain names -> server addresses map
          Map<String, ArrayList<String>> map = null;
          map = createDomainServerMap(dnsDomain, hostname);
          // createDomainServerMap may return null here, which getAndSetSSLCertificate treats as
          // "build from environment".
          bSSLCertificateFound = getAndSetSSLCertificate(dnsDomain, map, true);

          if (!bSSLCertificateFound)
          {
            // If no domain keystore could be set, a keystore is made for the logon server alone
            // and set as the trust store.
            ServerCertificateTools.AddServerCertificate(ADhostname, 636, bDebug);
            RxLogWriter.LOG.debug("Keystore:'" + keystore + "' created");
            System.setProperty("javax.net.ssl.trustStore", keystore);
          }
        }
        else
        {
          System.setProperty("javax.net.ssl.trustStore", keystore);
        }
      }
      catch (Exception e)
      {
        RxLogWriter.LOG.catching(e);
      }
    }

    LDAPQuery lDap = null;

    boolean bRet = false;
    if (!bSSOtest)
    {
      // Instantiate with logon name (it contains the domain)
      RxLogWriter.LOG.debug("Using non-SSO authentication .");
      RxLogWriter.LOG.debug("=============================");
      RxLogWriter.LOG.debug(" \n");

      lDap = new LDAPQuery(stringIP, stringDNUser, bUseSSL);
      lDap.setDebugFlag(true);
      String szPWD = "";
      try
      {
        szPWD = readPwd();
      }
      catch (IOException e)
      {
        RxLogWriter.LOG.catching(e);
        RxLogWriter.LOG.debug("Could not read password");
        System.exit(0);
      }
      // m_szDNUser holds only the part before '@', and that is the name given to the password
      // login.
      bRet = lDap.AuthNonSignedOnUser(lDap.m_szDNUser,szPWD);
      if (bRet)
      {
        RxLogWriter.LOG.debug("Non SS0 user '" + lDap.m_szDNUser + "' authenticated successfully");
      }
      else
      {
        RxLogWriter.LOG.debug("ERROR: Non SS0 user '" + lDap.m_szDNUser + "'  FAILED to authenticate!!");
        System.exit(0);
      }
    }
    else
    {
      RxLogWriter.LOG.debug("Using SSO authentication.");
      RxLogWriter.LOG.debug("=============================");
      RxLogWriter.LOG.debug(" \n");

      /* ==> NOTE!!! SSO user principal name is built from env variables (not tickets) */
      RxLogWriter.LOG.debug("Create principal name using env variables....");

      // The domain is lowercased because AuthSignedOnUserForLDAP compares it case-sensitively with
      // the lowercased ticket domain.
      String userDnsDomain = System.getenv("USERDNSDOMAIN");
      if (userDnsDomain != null)
        userDnsDomain = userDnsDomain.toLowerCase();
      else
      {
        RxLogWriter.LOG.debug("FAIL: Cannot read env variable USERDNSDOMAIN or it's value is empty! Cannot log as SSO-user.");
      }
      String strPrincipalName = "";
      // Without user.name the principal stays "", and the constructor then leaves the user fields
      // empty.
      String strUserLogon = System.getProperty("user.name");
      if (strUserLogon != null)
        strPrincipalName = strUserLogon + "@" + userDnsDomain;

      RxLogWriter.LOG.debug("OK");
      RxLogWriter.LOG.debug("  ");

      RxLogWriter.LOG.debug("Authenticate the SSO user: " + strPrincipalName);
      RxLogWriter.LOG.debug("-------------------------------------------------");
      RxLogWriter.LOG.debug("  ");

      // The SSO path always connects with SSL, whatever the third argument says.
      lDap = new LDAPQuery(stringIP, strPrincipalName, true);
      lDap.setDebugFlag(true);


      bRet = lDap.AuthSignedOnUserForLDAP(strPrincipalName);
      if (!bRet)
      {
        RxLogWriter.LOG.debug("ERROR: SS0 Authenticationn failed? Wrong server? Kerberos Conf or Login files wrong?");
        lDap.CloseContext();
        System.exit(0);
      }
      else
      {
        RxLogWriter.LOG.debug("SS0 user '" + strPrincipalName + "' autheticated succesfully");
      }

      RxLogWriter.LOG.debug("OK");
      RxLogWriter.LOG.debug("  ");
    }

    // USING EITHER SS0 or NON-SS0, context is same
    bRet = lDap.CreateContext();
    if (!bRet)
    {
      RxLogWriter.LOG.debug("ERROR: Could not create context!!");
      lDap.CloseContext();
      System.exit(0);
    }
    else
    {
      String username = lDap.m_szDNUser;
      // After SSO these come from the ticket, because AuthSignedOnUserForLDAP called
      // SetUserProperties.
      String userBase = lDap.m_szDC;

      RxLogWriter.LOG.debug("LDAP Query test: Get AD groups of the user: " + username);
      RxLogWriter.LOG.debug("----------------------------------");
      RxLogWriter.LOG.debug("  ");

      boolean bReadNestedGroups = true;
      // The returned list is not kept; the groups appear only in the log output.
      lDap.memberOfGroups(username, userBase, bReadNestedGroups);

      RxLogWriter.LOG.debug("OK");
      RxLogWriter.LOG.debug("  ");

      /* *****************************************************************************************
      *  GET USER INFO FROM AD SYSTEM FOR THE LOGGED ON USER
       * ***************************************************************************************** */

      // logon name only, without domain
      String ldapAccountToLookup = lDap.m_szDNUser;

      RxLogWriter.LOG.debug("LDAP Query test: Lookup user info");
      RxLogWriter.LOG.debug("---------------------------------");
      RxLogWriter.LOG.debug("  ");
      try
      {
        SearchResult srLdapUser = lDap.findAccountByAccountName(ldapAccountToLookup);

        // Following example demonstrates how to get OPTIONAL attributes.
        Map<String, String> optionalMap = null;
        // Left empty, so getUserAttributes reads no optional attributes and outMap stays empty.
        optionalMap = new HashMap<String, String>();

        Map<String, String> outMap = new HashMap<String, String>();
        // optionalMap -> optional attributes to query
        // outMap      -> stores read optional attributes

        String attributes = lDap.getUserAttributes(srLdapUser,optionalMap,outMap);
        RxLogWriter.LOG.debug("Account's '" + ldapAccountToLookup + "'  contentname (cn) = " + attributes);

        if (outMap != null)
          for(Map.Entry<String, String> entry : outMap.entrySet())
          {
            String key = entry.getKey();
            String newValue = entry.getValue();
            // Keys are expected to be numeric labels; a non-numeric key would make parseInt throw
            // NumberFormatException.
            int attrib = Integer.parseInt(key);
            if (attrib == 331)
              RxLogWriter.LOG.debug("Optional attribute (mapped as 'employeeID'in AD) " + attrib + "= " + newValue);
            else if (attrib == 334)
              RxLogWriter.LOG.debug("Optional attribute (mapped as 'logonCount' in AD) " + attrib + "= " + newValue);
            else if (attrib == 333)
              RxLogWriter.LOG.debug("Optional attribute (mapped as 'title' in AD) " + attrib + "= " + newValue);
            else
              RxLogWriter.LOG.debug("Optional attribute " + attrib + "= " + newValue);
          }

      }
      catch (NamingException ex)
      {
        RxLogWriter.LOG.debug("naming exception");
        lDap.CloseContext();
        System.exit(0);
      }
    }

    RxLogWriter.LOG.debug("END of Unit tests of LDAPQuery class.");
    // Every path ends the JVM with status 0, including the error exits above.
    System.exit(0);
  }


}
