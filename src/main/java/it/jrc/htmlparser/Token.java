package it.jrc.htmlparser;

import java.util.HashMap;
import java.util.Set;

/**
 * Token
 * standard token for HTMLScanner
 */
public class Token {

	public String sval; // String value
	public int ival; // int value
	public int ttype;  // token type
	public int weight; // whole token weight (= total weight, see HTMLDocumentBuilder)
	public int dX;  // branch depth
		
	public HashMap<String,String> attList; // attribute list for start tag
	
	public static final int EOF = -1;
	public static final int SE = 0;
	public static final int EE = 1;
	public static final int DTD = 2;
	public static final int SSI = 3;
	public static final int REM = 4;
	public static final int PI = 6;
	public static final int SCRIPT = 7;
	public static final int TXT = 9;
	
	public Token() {
		weight = 0;
		ttype = EOF;
	}
	
	public Token(Token t) {
		// Throws NullPointerException when t.sval is null, as in a default Token; attList is not
		// copied, so the copy's list is null.
		this.sval = new String(t.sval);
		this.ival = t.ival;
		this.ttype = t.ttype;
		this.weight = t.weight;
		this.dX = t.dX;
	}
	
	public Token(int type, String s) {
		ttype = type;
		sval = s;
		weight = 0;
		dX = 0;
		// Only start tags get an attribute list; other types keep attList null.
		if (type==SE) this.attList = new HashMap<String,String>();
	}
	
	/**
	 * Escapes sval for HTML and returns null for a null sval. Example: "a<b\n" becomes
	 * "a&lt;b&#160;".
	 */
	public String html() {
		String result = sval;
		if (sval != null) {
			StringBuilder sb = new StringBuilder(4096);
			char [] ca = sval.toCharArray();
			for (int i=0; i< ca.length; i++) {
				int intc = ca[i];
				switch (intc) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\n': sb.append("&#160;"); break;
				default:
					if (Character.isISOControl((char)intc)) {
						// Newlines are caught by the case above, so only tabs and carriage returns
						// reach here.
						if ((intc == '\t') || (intc == '\n') || (intc == '\r')) {
							sb.append((char)intc);
						}
						// else don't append (i.e. by default a control char is ignored)
					}
					else sb.append((char)intc);
				}
			}
			result = sb.toString();
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Token type=").append(ttype).append(" ival=").append(ival).append(" sval=").append(sval);
		if ((attList != null) && (attList.size() >0)) {
			sb.append("\nattributes:");
			Set<String> aset = attList.keySet();
			for (String akey: aset) {
				String acontent = attList.get(akey);
				sb.append("\n").append(akey).append("=").append(acontent);
			}
		}
		return sb.toString();
	}
}
