package it.jrc.htmlparser;

import java.util.HashMap;

/**
 * Decodes HTML character references. The constructor parses one reference from a CharacterBuffer,
 * and convert() rewrites every reference in a string. Both store the last value in sval and ival,
 * so calls on one instance overwrite each other's state.
 */
public class HTMLEntity {
	
	private static final boolean DEBUG = false;
	
    /**
     * Keys include the leading '&' and the trailing ';' and are case-sensitive: "&Eacute;" and
     * "&eacute;" are separate entries, and "&EACUTE;" matches nothing.
     */
    private static HashMap<String, String> toUTF8;
	static {
	    toUTF8 = new HashMap<String, String>();

	    toUTF8.put("&quot;", "\"");
	    toUTF8.put("&amp;", "&");

	    // whitespace
	    toUTF8.put("&nbsp;", new Character('\u00A0').toString());

	    // ISO 8859-1 characters
	    toUTF8.put("&lt;", "<");
	    toUTF8.put("&gt;", ">");
	    toUTF8.put("&copy;", new Character('\u00A9').toString());
	    toUTF8.put("&euro;", new Character('\u20AC').toString());

	    // apostrophe
	    toUTF8.put("&#39;", "'");
	    toUTF8.put("&apos;", "'");

	    // Quotation marks
	    toUTF8.put("&#145;", new Character('\u2018').toString());
	    toUTF8.put("&lsquo;", new Character('\u2018').toString());
	    toUTF8.put("&#146;", new Character('\u2019').toString());
	    toUTF8.put("&rsquo;", new Character('\u2019').toString());
	    toUTF8.put("&#147;", new Character('\u201C').toString());
	    toUTF8.put("&ldquo;", new Character('\u201C').toString());
	    toUTF8.put("&#148;", new Character('\u201D').toString());
	    toUTF8.put("&rdquo;", new Character('\u201D').toString());
	    toUTF8.put("&#149;", new Character('\u2022').toString());
	    toUTF8.put("&bull;", new Character('\u2022').toString());

	    // dashes
	    toUTF8.put("&#151;", new Character('\u2014').toString());
	    toUTF8.put("&emdash;", new Character('\u2014').toString());
	    
	    // format chars
	    toUTF8.put("&zwnj;", new Character('\u200C').toString());
	    toUTF8.put("&zwj;", new Character('\u200D').toString());
	    
	    toUTF8.put("&lrm;", new Character('\u200e').toString());
	    toUTF8.put("&rlm;", new Character('\u200f').toString());

	    // Spaces
	    toUTF8.put("&ensp;", new Character('\u2002').toString()); // en space
	    toUTF8.put("&emsp;", new Character('\u2003').toString()); // em space
	    toUTF8.put("&thinsp;", new Character('\u2009').toString()); // thin space


	    // ISO 8859-1 characters
	    toUTF8.put("&Agrave;", new Character('\u00C0').toString());
	    toUTF8.put("&Aacute;", new Character('\u00C1').toString());
	    toUTF8.put("&Acirc;", new Character('\u00C2').toString());
	    toUTF8.put("&Atilde;", new Character('\u00C3').toString());
	    toUTF8.put("&Auml;", new Character('\u00C4').toString());
	    toUTF8.put("&Aring;", new Character('\u00C5').toString());
	    toUTF8.put("&AElig;", new Character('\u00C6').toString());
	    toUTF8.put("&Ccedil;", new Character('\u00C7').toString());
	    toUTF8.put("&Egrave;", new Character('\u00C8').toString());
	    toUTF8.put("&Eacute;", new Character('\u00C9').toString());
	    toUTF8.put("&Ecirc;", new Character('\u00CA').toString());
	    toUTF8.put("&Euml;", new Character('\u00CB').toString());
	    toUTF8.put("&Igrave;", new Character('\u00CC').toString());
	    toUTF8.put("&Iacute;", new Character('\u00CD').toString());
	    toUTF8.put("&Icirc;", new Character('\u00CE').toString());
	    toUTF8.put("&Iuml;", new Character('\u00CF').toString());
	    toUTF8.put("&ETH;", new Character('\u00D0').toString());
	    toUTF8.put("&Ntilde;", new Character('\u00D1').toString());
	    toUTF8.put("&Ograve;", new Character('\u00D2').toString());
	    toUTF8.put("&Oacute;", new Character('\u00D3').toString());
	    toUTF8.put("&Ocirc;", new Character('\u00D4').toString());
	    toUTF8.put("&Otilde;", new Character('\u00D5').toString());
	    toUTF8.put("&Ouml;", new Character('\u00D6').toString());
	    toUTF8.put("&times;", new Character('\u00D7').toString());
	    toUTF8.put("&Oslash;", new Character('\u00D8').toString());
	    toUTF8.put("&Ugrave;", new Character('\u00D9').toString());
	    toUTF8.put("&Uacute;", new Character('\u00DA').toString());
	    toUTF8.put("&Ucirc;", new Character('\u00DB').toString());
	    toUTF8.put("&Uuml;", new Character('\u00DC').toString());
	    toUTF8.put("&Yacute;", new Character('\u00DD').toString());
	    toUTF8.put("&THORN;", new Character('\u00DE').toString());
	    toUTF8.put("&szlig;", new Character('\u00DF').toString());
	    toUTF8.put("&agrave;", new Character('\u00E0').toString());
	    toUTF8.put("&aacute;", new Character('\u00E1').toString());
	    toUTF8.put("&acirc;", new Character('\u00E2').toString());
	    toUTF8.put("&atilde;", new Character('\u00E3').toString());
	    toUTF8.put("&auml;", new Character('\u00E4').toString());
	    toUTF8.put("&aring;", new Character('\u00E5').toString());
	    toUTF8.put("&aelig;", new Character('\u00E6').toString());
	    toUTF8.put("&ccedil;", new Character('\u00E7').toString());
	    toUTF8.put("&egrave;", new Character('\u00E8').toString());
	    toUTF8.put("&eacute;", new Character('\u00E9').toString());
	    toUTF8.put("&ecirc;", new Character('\u00EA').toString());
	    toUTF8.put("&euml;", new Character('\u00EB').toString());
	    toUTF8.put("&igrave;", new Character('\u00EC').toString());
	    toUTF8.put("&iacute;", new Character('\u00ED').toString());
	    toUTF8.put("&icirc;", new Character('\u00EE').toString());
	    toUTF8.put("&iuml;", new Character('\u00EF').toString());
	    toUTF8.put("&eth;", new Character('\u00F0').toString());
	    toUTF8.put("&ntilde;", new Character('\u00F1').toString());
	    toUTF8.put("&ograve;", new Character('\u00F2').toString());
	    toUTF8.put("&oacute;", new Character('\u00F3').toString());
	    toUTF8.put("&ocirc;", new Character('\u00F4').toString());
	    toUTF8.put("&otilde;", new Character('\u00F5').toString());
	    toUTF8.put("&ouml;", new Character('\u00F6').toString());
	    toUTF8.put("&divide;", new Character('\u00F7').toString());
	    toUTF8.put("&oslash;", new Character('\u00F8').toString());
	    toUTF8.put("&ugrave;", new Character('\u00F9').toString());
	    toUTF8.put("&uacute;", new Character('\u00FA').toString());
	    toUTF8.put("&ucirc;", new Character('\u00FB').toString());
	    toUTF8.put("&uuml;", new Character('\u00FC').toString());
	    toUTF8.put("&yacute;", new Character('\u00FD').toString());
	    toUTF8.put("&thorn;", new Character('\u00FE').toString());
	    toUTF8.put("&yuml;", new Character('\u00FF').toString());
	}

	/**
	 * ASCII letters only, so a digit or a non-ASCII letter ends a named entity.
	 */
	private boolean isAlpha(int ch) {
		if (ch >= 'A' && ch <= 'Z')
			return true;

		if (ch >= 'a' && ch <= 'z')
			return true;

		return false;
	}

	private String sval;
	private int ival;
	
	public HTMLEntity() {
		
	}
	
	/**
	 * Parses the text after an '&'. The first character picks the form: '#' means numeric, a
	 * letter means named, and anything else keeps the "&amp;" default for a bare ampersand.
	 * Numeric forms become decimal, so "&#x41;" and "&#65;" both give sval "&#65;" and ival 65.
	 */
	public HTMLEntity(CharacterBuffer buf) {
		int c;
		sval = "&amp;";
		ival = 0;
		
		c = buf.mark();
		int count = 0;
        
		if (c == '#') {
            c = buf.peekC();
            if (c == 'x' || c == 'X') {
                c = buf.peekC();
                // the ';' test covers an empty hex entity '&#x;'
                if (c != ';' && c >= 'a') // to uppercase
                    c = (c + 'A')-'a';
                while (c != ';' && count < 10 && 
                    ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'))) {
	                // Moves 'A'..'F' to just after '9': 'C' (67) - 7 = 60, and 60 - '0' = 12.
	                if (c > '9')
	                	c -= 7;
	                ival = ival * 16 + (c - '0');
                    c = buf.peekC();
                    if (c >= 'a') // to uppercase
                        c = (c + 'A')-'a';
	                count++;
                }
            } else {
                while (c != ';' && count < 10 && 
                       (c >= '0' && c <= '9')) {
                    ival = ival * 10 + (c - '0');
                    c = buf.peekC();
                    count++;
                }
            }
            // This is set only when a ';' closes it, even with no digits, so "&#;" yields "&#0;".
            // Else the input is read again as text, and the "&amp;" default stands.
            if (c == ';')
                sval = "&#"+ival+";";
            else
                ival = 0;
            
        } else if (isAlpha(c)) {
        	StringBuilder buff = new StringBuilder();

            // bounded to 10 characters
            while (c != ';' && count < 10 && isAlpha(c)) {
                buff.append((char) c);
                c = buf.peekC();
                count++;
            }
            /* a real entity? */
            if (c == ';') {
                // A name cut off by a non-letter or by the 10-character limit keeps the "&amp;"
                // default.
                sval = "&"+buff.toString()+";";
            }
        }
        
		if (c == ';')
		    buf.clear();
		else
            buf.reset();
	}
	
    /**
     * Replaces references in the input with their characters and copies all other text through.
     * Null input gives "". Anything not decoded is copied exactly as written, including unknown
     * names, over-long references and a reference left open at the end. States: 0 is text, 1 is
     * after '&', 2 is decimal after '&#', 3 is named, 4 is hex after '&#x'.
     */
    public String convert(String in) {

    	StringBuilder out = new StringBuilder();
    	StringBuilder buf = null;
    	
    	int count = 0;
        int  state = 0;
        int i = 0;

        sval = "&amp;";
        ival = 0;

        if (in == null)
        	return out.toString();
        
        while (i < in.length()) { 
        	
        	char c = in.charAt(i++); 
        	
        	// A '&' ends an open reference, which is copied through as written, and starts a new one.
        	if (state != 0 && c == '&') {
        		out.append(buf);
        		state = 0;
        	}
        	switch (state) {
	            case 0: 
	            	// out state -----------------------------------------------
	                if (c == '&') {
	                    state = 1;
	                    // A fresh buffer for each reference keeps the raw text, so it can be
	                    // written out unchanged when decoding fails.
	                    buf = new StringBuilder();
	                    buf.append(c);
	                    count = 0;
	                } else {
	                	out.append(c);
	                }
	            	break;
	            	
	            case 1: 
	            	// '&' ----------------------------------------------------------
	            	// buffer holds '&' --------------------------------------------
	            	buf.append(c);
	            	
	            	// Any other character starts a named form, including ';' or a space. So "& x"
	            	// is gathered as a name until a ';', a '&' or 10 characters, then copied
	            	// through.
	            	if (c == '#') {
	                    // numeric form '#ddd;' or hex form '#xhh;'
	                    ival = 0; count = 0;
	                    state = 2;
	                } else {
	                	// alphanumeric form '&aaaa;' or '&aa..aaa;'
	                    state = 3;
	                }
	            	break;
	            	
	            case 2: 
	            	//'&#' or '&#x' ----------------------------------------------------------
	            	buf.append(c);
	                if (c == 'x' || c == 'X') {
	            		// hex form '#xhh;'
	                	state = 4;
	                } else {
	                	// sval is set before unicode() so keys such as "&#39;" in the table can
	                	// match.
	                	if(c == ';') {
	                        sval = "&#"+ival+";";
	         			   String to = unicode(); 
	         			   if(to == null)
	         				   out.append(buf);
	         			   else
	         				   out.append(to);
	         				state = 0;
	                	} 
	                	else if(count==10) {
	                		out.append(buf);
	                		state = 0;
	                	}
	                	else {
	            			// decimal, '#dd...' -- a non-digit ends it, copied through
	       					if (c >= '0' && c <= '9') {
		                        ival = ival * 10 + (c - '0');
		                        count++;
	                        } else {
	                        	out.append(buf);
	                        	state = 0;
	                        }
	                	}
	                }
	            	break;
	            	
	            case 3: 
	            	//'&' followed by some [^#]:
	            	buf.append(c);
               		// Counts every character after the first, ';' included. The ';' test runs
               		// first, so a name of up to 10 characters still matches.
               		count++;
	            	
	                if(c == ';') {
       				   // The lookup goes straight to the table, so unknown names stay verbatim.
       				   // The constructor instead reaches unicode(), which turns them into "".
       				   String to = toUTF8.get(buf.toString()); 
     				   if(to == null)
       					out.append(buf);
     				   else
       					out.append(to);
     				   state = 0;
               	}
                else {
                	
	                    if(count==10) {
	                        // give up and declare an error
	                		out.append(buf);
	                		state = 0;
	                    }
                	}
	            	break;

	            case 4: 
	            	// hex '&#x' ----------------------------------------------------------
	            	buf.append(c);
	                if(c != ';') {
		                // Subtracting 32 maps 'a'..'f' to 'A'..'F'. Other characters at or above
		                // 'a' shift as well and then end it as non-hex, e.g. 'x' becomes 'X'.
		                if (c >= 'a') // to uppercase
		                    c -= 32;
	                }
	                
	                if(c == ';') {
                        sval = "&#"+ival+";";
     			   String to = unicode(); 
     			   if(to == null)
     				   out.append(buf);
     				 else
     				  out.append(to);
     				state = 0;
            	} 
            	else if(count==10) {
                		out.append(buf);
                		state = 0;
                	}
	                else if(c>='0' && c <='9' || c>='A' && c <='F') {
	                	// hexadecimal, '#xhh;'
                       if (c > '9')
                           c -= 7;
                       ival = ival * 16 + (c - '0');
                       count++;
	                }
	                else {
	                	out.append(buf);
	                	state = 0;
	                }
	                
	            	break;
                	
            }
            
        }

        // keep an unterminated entity at the end of the input
        if (state != 0)
        	out.append(buf);

        return out.toString();
    }

    
	/** return the XML/HTML entity string */
	public String entity() {
		return sval;
	}
	/** map the entity to the corresponding UTF-8 string */
	public String unicode() {
		
		 String sub = null;

		 if (ival >= 0xa0)
			 sub = Character.toString(Character.isValidCodePoint(ival) ? ival : (char)ival);
		 else
			 sub = toUTF8.get(sval);

		 if (sub == null) {
			 if (ival >= ' ' || ival == '\t' || ival == '\n' || ival == '\r') {
				 sub = Character.toString((char)ival);
			 } else {
				 sub = "";
			 }
		 }
		 
		 return sub;
	}
}
