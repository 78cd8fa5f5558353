package it.jrc.emmutils;

/**
 * Small string helpers used by the HTML parser.
 */
public class Utils {

	/**
	 * Turns each run of white space into one space and trims both ends. null gives null.
	 */
	public static String compressWhiteSpace(String s) {
		if (s == null) {
			return null;
		}
		return s.replaceAll("\\s+", " ").trim();
	}
}
