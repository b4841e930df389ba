package belsatec.ddx;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The DDX "accounts_get" response: the accounts (labs) connected to the practice, each an
 * "account" element. Unknown child elements are ignored.
 */
@Root(strict = false)
public class AccountsInfoXML {
	/**
	 * Inline list: each "account" element sits directly under the root with no wrapping element.
	 * When there is none, the list stays the empty one created here.
	 */
	@ElementList(inline = true, entry = "account", required = false)
	private List<AccountXML> accounts = new ArrayList<AccountXML>();

	/**
	 * @return the accounts, empty when the response held none
	 */
	public List<AccountXML> getAccountList() { return accounts; }
	/**
	 * The given list is kept as it is; the getter then returns that same list, null included.
	 */
	public void setAccountList(List<AccountXML> list) { accounts = list; }
}
