/*
 * With service.secure.ip set to addresses and CIDR ranges, refuses remote addresses outside them.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.secure;

import com.zalnoren.mbs.impl.services.jsonrpc.main.Messages;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IPFilterAuthenticator implements RemoteAuthenticator {
	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp,
			String module, String method) throws IOException {
		// An absent or blank setting puts no limit on addresses.
		Object ranges = Config.get(req, "service.secure.ip");
		if (ranges == null || ranges.toString().trim().length() == 0) {
			return true;
		}
		// Null when the remote address is not a literal; it then matches no entry, but the entries
		// are still checked for syntax.
		byte[] remote = parse(req.getRemoteAddr());
		for (String part : ranges.toString().split(",")) {
			part = part.trim();
			if (part.length() == 0) {
				continue;
			}
			int slash = part.indexOf('/');
			byte[] net = parse(slash < 0 ? part : part.substring(0, slash));
			int bits;
			try {
				// Without a prefix, the entry must match exactly: 32 bits for IPv4, 128 for IPv6.
				bits = slash < 0 ? net.length * 8 : Integer.parseInt(part.substring(slash + 1));
			} catch (NumberFormatException e) {
				bits = -1;
			}
			if (net == null || bits < 0 || bits > net.length * 8) {
				Config.refuse(resp, HttpServletResponse.SC_FORBIDDEN);
				throw new IOException(Messages.Secure_ERR_CIDR_PART + " " + part);
			}
			// inRange never matches an IPv4 address against an IPv6 entry, or the other way round.
			if (remote != null && inRange(remote, net, bits)) {
				return true;
			}
		}
		return Config.refuse(resp, HttpServletResponse.SC_FORBIDDEN);
	}

	/** literal addresses only, never asking DNS */
	private static byte[] parse(String addr) {
		if (addr == null || !(addr.matches("\\d{1,3}(\\.\\d{1,3}){3}") || addr.indexOf(':') >= 0)) {
			return null;
		}
		try {
			return InetAddress.getByName(addr).getAddress();
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean inRange(byte[] addr, byte[] net, int bits) {
		if (addr.length != net.length) {
			return false;
		}
		for (int i = 0; i < bits; i++) {
			int mask = 0x80 >> (i % 8);
			if ((addr[i / 8] & mask) != (net[i / 8] & mask)) {
				return false;
			}
		}
		return true;
	}
}
