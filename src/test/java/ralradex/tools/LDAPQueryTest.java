package ralradex.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import ldapstub.LdapStub;

/**
 * Directory sign-in of a non-SSO user (LDAPQuery.AuthNonSignedOnUser, as the login module calls it)
 * against the directory stand-in. The JAAS configuration the code reads ("login.conf" in the working
 * directory) names the JDK's LdapLoginModule, which checks the password by a simple bind.
 */
public class LDAPQueryTest
{
  private LdapStub m_stub;
  private final File m_loginConf = new File("login.conf");
  private final File m_krb5 = new File("krb5.ini");

  @Before
  public void setUp() throws Exception
  {
    // never overwrite a real configuration in the working directory
    Assume.assumeTrue(!m_loginConf.exists() && !m_krb5.exists());
    m_stub = new LdapStub(0, LdapStub.builtInEntries());
    String conf = "NonSignedOnUserLoginContext {\n"
        + "  com.sun.security.auth.module.LdapLoginModule REQUIRED\n"
        + "    userProvider=\"ldap://127.0.0.1:" + m_stub.getPort() + "/ou=Users,dc=example,dc=com\"\n"
        + "    userFilter=\"(sAMAccountName={USERNAME})\"\n"
        + "    useSSL=false;\n};\n";
    Files.write(m_loginConf.toPath(), conf.getBytes(StandardCharsets.UTF_8));
    Files.write(m_krb5.toPath(), new byte[0]);
  }

  @After
  public void tearDown()
  {
    if (m_stub != null)
    {
      m_stub.stop();
      m_loginConf.delete();
      m_krb5.delete();
    }
  }

  @Test
  public void directoryLoginChecksPassword()
  {
    LDAPQuery lDap = new LDAPQuery("127.0.0.1", "jdoe@example.com", false);
    assertTrue(lDap.AuthNonSignedOnUser("jdoe", "secret"));
    assertFalse(new LDAPQuery("127.0.0.1", "jdoe@example.com", false).AuthNonSignedOnUser("jdoe", "wrong"));
    assertFalse(new LDAPQuery("127.0.0.1", "nobody@example.com", false).AuthNonSignedOnUser("nobody", "secret"));
  }

  @Test
  public void groupMemberIsMatchedByWholeCn() throws Exception
  {
    // the context is made only by a Kerberos sign-in, which the stand-in does not speak
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + m_stub.getPort());
    LDAPQuery lDap = new LDAPQuery("127.0.0.1", "jdoe@example.com", false);
    java.lang.reflect.Field ctx = LDAPQuery.class.getDeclaredField("m_ctx");
    ctx.setAccessible(true);
    ctx.set(lDap, new InitialDirContext(env));
    String dentists = "cn=Dentists,ou=Groups,dc=example,dc=com";
    assertTrue(lDap.isMemberOfADGroup(dentists, "jdoe"));
    assertFalse(lDap.isMemberOfADGroup(dentists, "doe"));
  }
}
