/*
 * Builds an iterable list of HostAndPort entries from one of three sources: the integer IPs of a
 * Common.Server message, a list passed in directly, or a text such as "h1:5660,h2:5660". parseFrom
 * scans the text one character at a time with a two-state machine (host, then port). It adds an
 * entry at the first host character, sets that entry's host at ':', and sets its port at ',' or
 * ';' or at the end of the input. The instance keeps the list it was given and exposes it through
 * getHostList, iterator and size.
 */
package com.galvitor.client.impl.rpc;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.net.InetAddresses;
import com.galvitor.fs.proto.Common;

import java.util.Iterator;
import java.util.List;

/*
 * Provides ways to create service hosts, either from a list, from an address
 * string or from a Common.Server object.
 */
public final class ServiceHosts implements Iterable<HostAndPort> {
	private final List<HostAndPort> hostList;

	private ServiceHosts(List<HostAndPort> hostList) {
		this.hostList = hostList;
	}

	private static IllegalArgumentException invalidAddress(int strIdx, String serviceAddresses) {
		return new IllegalArgumentException(
				"Invalid token at position " + strIdx + " for addresses " + serviceAddresses);
	}

	/**
	 * Entries keep the order of the message's IPs, and a message with no IPs gives an empty list.
	 */
	public static ServiceHosts createServiceHostsFromServerMsg(Common.Server serverMsg) {
		ImmutableList.Builder<HostAndPort> builder = ImmutableList.builder();
		final int ipCount = serverMsg.getIpsCount();
		String ipAddress;
		int port;
		for (int i = 0; i < ipCount; ++i) {
			// toString() yields "/a.b.c.d"; the leading slash is stripped below
			ipAddress = InetAddresses.fromInteger(serverMsg.getIps(i).getHost()).toString();
			port = serverMsg.getIps(i).getPort();
			builder.add(new HostAndPort(ipAddress.substring(1), port));
		}
		return new ServiceHosts(builder.build());
	}

	/**
	 * The list is stored as given, not copied, so later changes to it show through this instance.
	 */
	public static ServiceHosts createServiceHosts(List<HostAndPort> hostList) {
		return new ServiceHosts(hostList);
	}

	/**
	 * Example: for "a:1, b:2", the ':' sets host "a", the ',' sets port 1 and clears the current
	 * entry, then "b" starts a new entry, and port 2 is set by the step after the loop.
	 */
	public static ServiceHosts parseFrom(String serviceAddresses) {
		Preconditions.checkNotNull(serviceAddresses);
		final int inHost = 1;
		final int inPort = 2;
		final int strSize = serviceAddresses.length();
		int parseState = inHost;

		StringBuffer fragment = new StringBuffer();

		ImmutableList.Builder<HostAndPort> builder = ImmutableList.builder();
		HostAndPort currHostAndPort = null;

		char nextChar;
		for (int strIdx = 0; strIdx < strSize; strIdx++) {
			nextChar = serviceAddresses.charAt(strIdx);
			switch (nextChar) {
			case ':':
				// A ':' before any host character, or a second ':' within a port, is rejected.
				if (parseState != inHost || currHostAndPort == null)
					throw invalidAddress(strIdx, serviceAddresses);

				currHostAndPort.setHost(fragment.toString().trim());
				fragment.setLength(0);

				parseState = inPort;
				break;

			case ',':
			case ';':
				// A separator is accepted only after a ':'; an empty port, as in "a:,", makes
				// Integer.valueOf throw NumberFormatException.
				if (parseState != inPort)
					throw invalidAddress(strIdx, serviceAddresses);

				currHostAndPort.setPort(Integer.valueOf(fragment.toString().trim()));
				currHostAndPort = null;
				fragment.setLength(0);

				parseState = inHost;
				break;

			default:
				// Whitespace is skipped before the character check, so "a : 1" parses the same as
				// "a:1".
				if (Character.isWhitespace(nextChar))
					continue;

				String otherValidChars = " -.";
				// Only letters, digits, '-' and '.' can extend a host or port, and any other
				// character throws with its index. Letters are also accepted in the port state, so
				// a non-numeric port fails later in Integer.valueOf.
				if (Character.isLetterOrDigit(nextChar) || (otherValidChars.indexOf(nextChar) != -1)) {
					// The entry is added to the builder as soon as its first character is seen and
					// is filled in later through setHost and setPort.
					if (currHostAndPort == null) {
						currHostAndPort = new HostAndPort();
						builder.add(currHostAndPort);
					}
					fragment.append(nextChar);
				} else {
					throw invalidAddress(strIdx, serviceAddresses);
				}
			}

		}

		// The last entry has no trailing separator, so its port is set here, after the loop.
		if ((parseState == inPort) && (currHostAndPort != null)) {
			currHostAndPort.setPort(Integer.valueOf(fragment.toString().trim()));
		}
		return new ServiceHosts(builder.build());
	}

	@Override
	public String toString() {
		return String.valueOf(getHostList());
	}

	public List<HostAndPort> getHostList() {
		return hostList;
	}

	@Override
	public Iterator<HostAndPort> iterator() {
		return hostList.iterator();
	}

	public int size() {
		return hostList.size();
	}
}
