package ldapstub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFReader;

/**
 * Stand-in for the directory (LDAP / Active Directory) sign-in service that ralradex.tools.LDAPQuery,
 * the login module and the AD group dialogs talk to over JNDI. It is an UnboundID in-memory LDAP
 * server listening on 127.0.0.1 only: simple bind (dn or entry with userPassword) and search.
 * It does not speak Kerberos/GSSAPI. Entries carry the Active Directory attribute names the code
 * reads (sAMAccountName, userPrincipalName, memberOf, member, name, groupType, cn, givenName, sn,
 * initials, distinguishedName); memberOf is derived from the groups' member values on start, as
 * the directory does it.
 *
 * <pre>java ldapstub.LdapStub [port (389)] [entries.ldif]</pre>
 * Without an LDIF file it holds the domain example.com (dc=example,dc=com) with the users jdoe and
 * asmith (password "secret"), the security groups Dentists and Staff (Dentists is nested in Staff)
 * and the distribution group Newsletter. With an LDIF file its first entry is the base DN.
 */
public class LdapStub
{
  private final InMemoryDirectoryServer m_server;

  /**
   * @param nPort port on 127.0.0.1 (0: any free port)
   * @param entries the entries to hold; the first one is the base DN
   */
  public LdapStub(int nPort, List<Entry> entries) throws Exception
  {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(entries.get(0).getDN());
    // Without a schema, entries are stored with no check on attribute names or object classes,
    // while Active Directory rejects anything its schema does not define.
    config.setSchema(null);    // the AD attribute names (sAMAccountName, memberOf...) are no standard schema
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
        InetAddress.getByName("127.0.0.1"), nPort, null));
    m_server = new InMemoryDirectoryServer(config);
    m_server.importFromLDIF(true, new LDIFReader(toLdif(entries)));
    // memberOf is written once, from the member values present at start. Active Directory keeps it
    // as a back-link that follows every later change to a group's members.
    addMemberOf();
    m_server.startListening();
  }

  public int getPort()
  {
    return m_server.getListenPort();
  }

  public void stop()
  {
    m_server.shutDown(true);
  }

  /** Writes memberOf on every entry named in a group's member values. */
  private void addMemberOf() throws LDAPException
  {
    for (Entry group : m_server.search(m_server.getBaseDNs().get(0).toString(),
        SearchScope.SUB, "(member=*)").getSearchEntries())
    {
      for (String member : group.getAttributeValues("member"))
      {
        Entry target = m_server.getEntry(member);
        if (target != null && !target.hasAttributeValue("memberOf", group.getDN()))
          m_server.modify(member, new Modification(ModificationType.ADD, "memberOf", group.getDN()));
      }
    }
  }

  private static InputStream toLdif(List<Entry> entries)
  {
    StringBuilder sb = new StringBuilder();
    for (Entry e : entries)
      sb.append(e.toLDIFString()).append('\n');
    return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** The built-in domain example.com. */
  public static List<Entry> builtInEntries()
  {
    String base = "dc=example,dc=com";
    List<Entry> list = new ArrayList<Entry>();
    list.add(new Entry(base, new Attribute("objectClass", "top", "domain"), new Attribute("dc", "example")));
    list.add(new Entry("ou=Users," + base, new Attribute("objectClass", "top", "organizationalUnit"),
        new Attribute("ou", "Users")));
    list.add(new Entry("ou=Groups," + base, new Attribute("objectClass", "top", "organizationalUnit"),
        new Attribute("ou", "Groups")));
    list.add(user(base, "jdoe", "John", "Doe", "JD", "Dentist", "1001"));
    list.add(user(base, "asmith", "Anna", "Smith", "AS", "Assistant", "1002"));
    // groupType: -2147483646 global security group, 2 global distribution group
    list.add(group(base, "Dentists", "-2147483646", "cn=jdoe,ou=Users," + base));
    list.add(group(base, "Staff", "-2147483646", "cn=asmith,ou=Users," + base, "cn=Dentists,ou=Groups," + base));
    list.add(group(base, "Newsletter", "2", "cn=jdoe,ou=Users," + base));
    return list;
  }

  private static Entry user(String base, String login, String given, String sn, String initials,
      String title, String employeeID)
  {
    String dn = "cn=" + login + ",ou=Users," + base;
    return new Entry(dn,
        new Attribute("objectClass", "top", "person", "organizationalPerson", "user"),
        new Attribute("cn", login), new Attribute("name", login),
        new Attribute("sAMAccountName", login),
        new Attribute("userPrincipalName", login + "@example.com"),
        new Attribute("distinguishedName", dn),
        new Attribute("givenName", given), new Attribute("sn", sn), new Attribute("initials", initials),
        new Attribute("title", title), new Attribute("employeeID", employeeID),
        new Attribute("userPassword", "secret"));
  }

  private static Entry group(String base, String name, String groupType, String... members)
  {
    String dn = "cn=" + name + ",ou=Groups," + base;
    return new Entry(dn,
        new Attribute("objectClass", "top", "group"),
        new Attribute("cn", name), new Attribute("name", name), new Attribute("sAMAccountName", name),
        new Attribute("distinguishedName", dn), new Attribute("groupType", groupType),
        new Attribute("member", members));
  }

  /**
   * @param args [port (389)] [entries.ldif]
   */
  public static void main(String[] args) throws Exception
  {
    int nPort = args.length > 0 ? Integer.parseInt(args[0]) : 389;
    List<Entry> entries = new ArrayList<Entry>();
    if (args.length > 1)
    {
      LDIFReader reader = new LDIFReader(args[1]);
      Entry e;
      while ((e = reader.readEntry()) != null)
        entries.add(e);
      reader.close();
    }
    else
      entries = builtInEntries();
    LdapStub stub = new LdapStub(nPort, entries);
    System.out.println("ldapstub: directory " + new DN(entries.get(0).getDN()) + " on ldap://127.0.0.1:"
        + stub.getPort());
  }
}
