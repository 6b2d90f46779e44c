/*
 * Turns escape sequences into HTML: it drops \c0x tags that carry eight hex digits and \w tags,
 * maps \h to a heart, maps newlines to <br />, and maps numbered escapes to a full-width space.
 */
package net.torrario.avg.aqua_gp;

public class ExUtils {
	static public String convertTag(String src) {
		String dst = src.replaceAll("\\\\c0x[0-9a-f]{8}", "");
		dst = dst.replaceAll("\\\\w[0-9]*", "");
		dst = dst.replaceAll("\\\\h", "♥");
		dst = dst.replaceAll("\\n", "<br />");
		dst = dst.replaceAll("\\\\n", "<br />");
		dst = dst.replaceAll("\\\\[0-9]+", "　");
		
		return dst;
	}
}
