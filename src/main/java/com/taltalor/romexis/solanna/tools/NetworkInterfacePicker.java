package com.taltalor.romexis.solanna.tools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Chooses one multicast-capable, non-loopback interface, preferring a manually named one and
 * otherwise ranking candidates by their addresses.
 */
public class NetworkInterfacePicker {

    private final static Logger logger = LogManager.getLogger(NetworkInterfacePicker.class);

    private static final String IP_PREFIX_10_X = "10.";
    private static final String IP_PREFIX_192_X = "192.168.";

    /**
     * Null means automatic selection.
     */
    private final String m_manualIface;

    /**
     * Constructor
     *
     */
    public NetworkInterfacePicker() {
        m_manualIface = null;
    }

    /**
     * Constructor with specific interface name
     *
     * @param iface Interface name
     */
    public NetworkInterfacePicker(final String iface) {
        m_manualIface = iface;
    }

    @Override
    public String toString() {

        final NetworkInterface netint = pickInterface();
        // The interface is picked again on every call, so the text follows the current system
        // state.
        if (null == netint) {
            return "null";
        }
        return String.format("%s %s", netint.toString(), getIpv4Address(netint));

    }

    /**
     * Return selected interface on this system.
     *
     * @return Best network interface on the current system
     */
    public NetworkInterface pickInterface() {

        return pickNetworkInterface(m_manualIface);
    }


    /**
     * Pick a network interface
     *
     * @param iface Name of a manually chosen interface, or null
     * @return The named interface if valid, otherwise the best one, or null if no interface was found
     */
    protected NetworkInterface pickNetworkInterface(final String iface) {

        NetworkInterface result = null;

        List<NetworkInterface> ifaces = null;
        try {
            ifaces = listValidNetworkInterfaces();

            // A name not among the valid interfaces, e.g. a loopback one, falls through to
            // automatic selection instead of failing.
            if (null != iface) {
                // Test if the user has specified a valid name for a manual interface
                for(final NetworkInterface ifaceElement : ifaces) {
                    if (ifaceElement.getName().equals(iface)) {
                        return ifaceElement;
                    }
                }
            }

            // Manual interface not valid (or not defined)--test for automatic selection
            result = pickBestInterface(Collections.enumeration(ifaces));
        } catch (SocketException e) {
            // On a socket error null is returned, even when a manual name was given.
            logger.warn("Error picking interface: " + e.toString());
        }

        return result;

    }

    /**
     * Pick the best interface from the list of given
     *
     * @param netifs Network interfaces to go through
     *
     * @return Best interface to use for broadcasting in multicast support
     */
    public static NetworkInterface pickBestInterface(final Enumeration<NetworkInterface> netifs) throws SocketException {

        logger.debug("Interesting network interfaces:");

        NetworkInterface result = null;

        while (netifs.hasMoreElements()) {

            final NetworkInterface netint = netifs.nextElement();

            // Just pick standard Ethernet-like interfaces...
            if(!netint.supportsMulticast() || netint.isLoopback()) {
                // Same filter as listValidNetworkInterfaces, applied again because the enumeration
                // passed in may contain any interfaces.
                continue;
            }

            final Enumeration<InetAddress> addrs = netint.getInetAddresses();

            // Only report interfaces that have something interesting
            if (addrs.hasMoreElements()) {
                logger.debug(netint.getName() + ": " + netint.getDisplayName());
            }

            // Go through all IP addresses
            while (addrs.hasMoreElements()) {
                InetAddress addr = addrs.nextElement();

                // Only report if we are to report this at all...
                if (netint.getInetAddresses().hasMoreElements()) {
                    logger.debug("  --> "  + addr.toString());
                }
            }

            // Folds the candidates pairwise: the winner so far is compared with each new interface
            // in turn.
            result = pickBetterInterface(result, netint);

        }

        // Null when no interface passes the filter.
        return result;
    }

    /**
     * List all valid network interfaces
     *
     * @return list or interfaces found
     * @throws SocketException
     */
    public static List<NetworkInterface> listValidNetworkInterfaces() throws SocketException {

        List<NetworkInterface> result = new ArrayList<>();

        final Enumeration<NetworkInterface> netifs = NetworkInterface.getNetworkInterfaces();

        while (netifs.hasMoreElements()) {

            final NetworkInterface netint = netifs.nextElement();

            // Just pick standard Ethernet-like interfaces...
            if(!netint.supportsMulticast() || netint.isLoopback()) {
                continue;
            }

            result.add(netint);

        }

        return result;
    }

    /**
     * List all valid network interfaces
     *
     * @return list or interface and possible IP addresses
     * @throws SocketException
     */
    public static String listValidNetworkInterfaceNames() throws SocketException {

        final List<NetworkInterface> ifaces = listValidNetworkInterfaces();

        // Stays null, not an empty string, when there is no valid interface.
        String result = null;
        for(final NetworkInterface iface : ifaces) {

            if (null != result) {
                result += ", " + iface.getName() + " (" + listIpAddresses(iface) + ")";
            }
            else {
                result = iface.getName() + " (" + listIpAddresses(iface) + ")";
            }
        }

        return result;
    }


    /**
     * List all IP addresses available for the given interface
     *
     * @param iface Interface to inspect
     * @return Comma-separated list of possible IP addresses
     */
    public static String listIpAddresses(final NetworkInterface iface) {

        // Null for a null interface or one with no addresses.
        String result = null;
        if (null != iface) {

            final Enumeration<InetAddress> addressList = iface.getInetAddresses();

            if (addressList.hasMoreElements()) {
                result = addressList.nextElement().getHostAddress();

                while (addressList.hasMoreElements()) {
                    result += ", " + addressList.nextElement().getHostAddress();
                }
            }
        }

        return result;
    }


    /**
     * Pick the best network interface from these candidates
     *
     * @param first
     * @param second
     * @return Best of the two or null if no interface was found
     */
    private static NetworkInterface pickBetterInterface(final NetworkInterface first,
            final NetworkInterface second) {

        // First null
        if (null == first) {
            // Tests run in priority order and the first that separates the two decides: not only
            // link-local, then an address outside site-local and link-local ranges, then a 10.x
            // address, then a 192.168.x address, then the smaller name.
            return second;
        }

        // Second null
        if (null == second) {
            return first;
        }

        // Link-local only?
        if (onlyLinkLocalAddress(first)) {
            // When first is link-local only, second wins whatever its addresses, so of two
            // link-local-only interfaces the later one is kept.
            return second;
        }
        if (onlyLinkLocalAddress(second)) {
            return first;
        }

        // Non-site local?
        if (notSiteLocalAddress(first) && !notSiteLocalAddress(second)) {
            return second;
        }
        if (notSiteLocalAddress(second) && !notSiteLocalAddress(first)) {
            return first;
        }

        // Non 10.X.X.X address?
        if (not10xAddress(first) && !not10xAddress(second)) {
            return second;
        }
        if (not10xAddress(second) && !not10xAddress(first)) {
            return first;
        }

        // Non 192.168.X.X address?
        if (not192xAddress(first) && !not192xAddress(second)) {
            return second;
        }
        if (not192xAddress(second) && !not192xAddress(first)) {
            return first;
        }

        // Final tie-break by name, e.g. "eth0" beats "eth1".
        return first.getName().compareTo(second.getName()) < 0 ? first : second;

    }

    /**
     * Test if an interface contains any other kind of IP addresses than link-local ones
     *
     * @param iface Interface to test
     * @return true if the interface only contains link local addresses, false otherwise
     */
    private static boolean onlyLinkLocalAddress(final NetworkInterface iface) {

        final Enumeration<InetAddress> e = iface.getInetAddresses();

        boolean linkGlobalAddressFound = false;
        while (e.hasMoreElements()) {

            if (! e.nextElement().isLinkLocalAddress())
            {
                linkGlobalAddressFound = true;
                break;
            }
        }

        // An interface with no addresses also counts as link-local only.
        return !linkGlobalAddressFound;
    }

    /**
     * Does this interface have only site local or link local addresses?
     *
     * @param iface Interface to test
     * @return true if the interface only contains site local or link local addresses, false otherwise
     */
    private static boolean notSiteLocalAddress(final NetworkInterface iface) {

        final Enumeration<InetAddress> e = iface.getInetAddresses();

        boolean globalAddressFound = false;
        while (e.hasMoreElements()) {

            final InetAddress elem = e.nextElement();

            if (! (elem.isSiteLocalAddress() || elem.isLinkLocalAddress()))
            {
                globalAddressFound = true;
                break;
            }
        }

        // True when no address lies outside the site-local and link-local ranges, including when
        // there are no addresses.
        return !globalAddressFound;
    }

    /**
     * Does this interface lack site local addresses starting with 10.x.x.x?
     *
     * @param iface Interface to test
     * @return true if the interface has no site local 10.x.x.x address, false otherwise
     */
    private static boolean not10xAddress(final NetworkInterface iface) {

        final Enumeration<InetAddress> e = iface.getInetAddresses();

        boolean tenXAddressFound = false;
        while (e.hasMoreElements()) {

            final InetAddress elem = e.nextElement();

            if (elem.isSiteLocalAddress())
            {
                // Checked on the text form; 172.16.x addresses are site-local too but match
                // neither prefix, so they get no preference here.
                if (elem.getHostAddress().startsWith(IP_PREFIX_10_X)) {
                    tenXAddressFound = true;
                    break;
                }
            }
        }

        return !tenXAddressFound;
    }

    /**
     * Does this interface lack site local addresses starting with 192.168.x.x?
     *
     * @param iface Interface to test
     * @return true if the interface has no site local 192.168.x.x address, false otherwise
     */
    private static boolean not192xAddress(final NetworkInterface iface) {

        final Enumeration<InetAddress> e = iface.getInetAddresses();

        boolean tenXAddressFound = false;
        while (e.hasMoreElements()) {

            final InetAddress elem = e.nextElement();

            if (elem.isSiteLocalAddress())
            {
                if (elem.getHostAddress().startsWith(IP_PREFIX_192_X)) {
                    tenXAddressFound = true;
                    break;
                }
            }
        }

        return !tenXAddressFound;
    }

    public static String getIpv4Address(final NetworkInterface netint) {

        String result = "";

        final Enumeration<InetAddress> addressList = netint.getInetAddresses();

        if (addressList.hasMoreElements()) {

            while (addressList.hasMoreElements()) {

                final InetAddress addr = addressList.nextElement();

                if (addr instanceof Inet4Address) {

                    result = String.format("(%s)", addr.getHostAddress());
                    break;
                }
            }

        }

        return result;
    }

}
