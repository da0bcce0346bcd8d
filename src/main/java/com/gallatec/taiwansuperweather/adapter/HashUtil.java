/*
 * Holds a table of hex-encoded entries with a lazily filled cache of their decoded text, plus
 * SHA-256 hashing to a lowercase hex string. decodeEntry turns one entry's leading hex pairs into
 * characters and stores the result in a SparseArray keyed by index, so later calls for that index
 * skip decoding. sha256Hex digests a string's bytes and formats them through toHex.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.util.SparseArray;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

	/**
	 * An entry needs at least 16 hex digits, and any digits after the 16th, such as the pair these
	 * entries end with, never reach the decoded text.
	 */
	public final static String[] encodedEntries = {"30666F3948646965DA","3144365A7221644DDA","32322A216656584BDA","324243777A6E6262DA","334C6243522A5179DA","335A574B5564415ADA","3452764B65735365DA","3523495E797A6845DA","36694C7561445046DA","3761506666743350DA","3771474B38694467DA","3826734D76684C45DA","3937776440734473DA","414F77426E696B76DA","417A24686C335742DA","4278243950406134DA","4351736823305A6ADA","43407832354C2573DA","444D495E49415063DA","453775656354566ADA","4638714739764E5EDA","46237A7342254549DA","4756716536577576DA","48314372796E6873DA","485A2A5E54514946DA","496C736F39506B64DA","4A4267514A767171DA","68696869796F796FDA","4A684B5272505571DA","4B70467444323349DA","4C336E4F7079354CDA","4D4E53527364644CDA","4D7075495A587545DA","4E4C776C31776765DA","4F584430394A6940DA","4F6377485A356336DA","5054315E4E4B4835DA","5159504A512A396EDA","517062724A4C3049DA","52636E4378597177DA","536153557435312ADA","4171543457496C54DA","4C62434F56347351DA","5763364E334F5738DA","6E6354593971556EDA","7841427250344A48DA","57665A3347572376DA","58332561355A436DDA","58752574495A7433DA","5963246D354F5E74DA","5A4F444F38497A6BDA","5A216C463248767ADA","6154673269212173DA","626E3246714F6D45DA","6240497A384B5767DA","636A56264E532174DA","646C444878517033DA","6541534C67456579DA","6568793631664B6ADA","66514D49596A7577DA","676C21494145767ADA","6832334352514926DA","69324E3131315764DA","6970345944357139DA","6A36472A58573224DA","6B36264050722445DA","6B4E47786C504A4BDA","6C6540695A6A4621DA","6C7A496F68737169DA","6D26703735535447DA","6E48722538685766DA","6E7769334B2A7725DA","6F68316F5A445E53DA","70492A26544B6D52DA","71514F2567615A2ADA","716977667A4C4F6DDA","72784F2523527646DA","73425757255A566CDA","744B614742504625DA","74776131266D2A41DA","7536754348364F55DA","7571417551623932DA","767126656A306B49DA","7766766377622A4EDA","785040486C705674DA","79316E4954253073DA","797431365E474372DA","7A5138716D4C5079DA","7A676B6758513871DA","2173373376446C50DA","403335505A497849DA","23354C6A55622A76DA","236D47426D212431DA","245667686B706B50DA","25576A4025632A68DA","5E334D3362327821DA","5E21304940507450DA","264B79417A52536CDA","266D4D754375384BDA","2A5A304644516B6BDA"};

	private final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	private final static SparseArray<String> cache = new SparseArray<>();

	/**
	 * An index outside the table throws ArrayIndexOutOfBoundsException on a cache miss; entries
	 * are never evicted, so the cache holds at most one string per index.
	 */
	public static String decodeEntry(int index) {
		String e = cache.get(index);

		if (e == null) {
			char[] s = encodedEntries[index].toCharArray();
			StringBuilder builder = new StringBuilder();

			// Only the first 8 hex pairs of an entry are decoded into characters
			for (int i = 0, p = 0; i < 8; i++, p += 2) {
				// The high digit is shifted left four bits and ORed with the low one, so the pair
				// "7f" gives (7 << 4) | 15 = 127.
				builder.append((char) (
						(Character.digit(s[p], 16) << 4) |
						Character.digit(s[p + 1], 16)
				));
			}

			e = builder.toString();
			cache.put(index, e);
		}

		return e;
	}

	private static String toHex(byte[] data) {
		char[] chars = new char[data.length * 2];
		int v;

		for (int i = 0, p = 0; i < data.length; i++, p += 2) {
			// The mask keeps a negative byte from sign-extending and indexing past HEX_DIGITS;
			// byte -1 becomes 255 and writes "ff", byte 10 writes "0a".
			v = data[i] & 0xff;

			chars[p] = HEX_DIGITS[v >> 4];
			chars[p + 1] = HEX_DIGITS[v & 0x0f];
		}

		return new String(chars);
	}

	/**
	 * Returns 64 hex characters, or null when SHA-256 is unavailable; getBytes uses the platform
	 * default charset, so non-ASCII input hashes by that encoding.
	 */
	public static String sha256Hex(String in) {
		MessageDigest digest = null;

		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException ignored) {}

		if (digest != null) {
			digest.update(in.getBytes());
			return toHex(digest.digest());
		}

		return null;
	}

	public static int getVersion() {
		return 46;
	}
}
