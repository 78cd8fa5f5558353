/*
 * Splits an HTML character stream into tokens, one per getToken() call: start and end tags with
 * attribute maps, text with entities replaced by HTMLEntity's unicode() form, HTML comments,
 * CDATA, doctype declarations, server-side or processing blocks, and inline script bodies.
 * getToken() runs a character state machine and hands special forms to helpers such as
 * specialToken(), parseAttributeList(), getJavaScript(), copyHTMLComment(), copyCDATA() and
 * getSSScript(), all of which read from and push back into the shared CharacterBuffer. A start tag
 * closed with "/>" queues a matching end token in endTag, which the next call returns before
 * reading any input. Each non-text token also gets a horizontal distance added to the running
 * tokenDistance, which text tokens record but do not grow.
 */
package it.jrc.htmlparser;

import java.io.Reader;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTMLScanner {
  /**
   * Compile-time switches; when true, tokens, argument lists and script bodies are printed to
   * standard output through debug().
   */
  private static final boolean DEBUG = false;
  private static final boolean DEBUGSCRIPT = false;
  /**
   * Static, so it is shared by all instances and set by the first constructor call.
   */
  private static Logger logger = null;

  private Reader htmlReader;
  private CharacterBuffer charBuffer;
  private TagProperties tagProperties;
  /**
   * End token queued by getToken() for a start tag closed with "/>"; it is non-null only between
   * that call and the next one.
   */
  private Token endTag = null;
  /**
   * Indent level for debug output; jsIndent() adds two spaces per level, so at -1 it adds none.
   */
  private int jsDepth = -1;
  /**
   * Running sum of the dX values set by addDistance(); only the constructors reset it.
   */
  private int tokenDistance;

  /**
   * Lowercase keyword patterns matched case-insensitively by specialToken() and checkfor();
   * getToken() tells the returned arrays apart by reference, not by content.
   */
  private static char[] HTMLComment = {'!', '-', '-'};
  private static char[] CDATA = {'!', '[', 'c', 'd', 'a', 't', 'a', '['};
  private static char[] DTD = {'!', 'd', 'o', 'c', 't', 'y', 'p', 'e'};
  private static char[] SCRIPT = {'s', 'c', 'r', 'i', 'p', 't'};

  /**
   * Passes -1 as the CharacterBuffer size.
   */
  public HTMLScanner(Reader htmlReader, TagProperties tagProperties) {
    if (logger == null) {
      logger = LogManager.getLogger("jrc.it.htmlparser.HTMLScanner");
    }    
    this.tagProperties = tagProperties;
    this.htmlReader = htmlReader;
    charBuffer = new CharacterBuffer(this.htmlReader, -1);
    tokenDistance = 0;
  }

  /**
   * Same as the two-argument constructor but hands the caller's size to the CharacterBuffer.
   */
  public HTMLScanner(Reader htmlReader, TagProperties tagProperties, int bufferSize) {
    if (logger == null) {
      logger = LogManager.getLogger("jrc.it.htmlparser.HTMLScanner");
    }    
    this.tagProperties = tagProperties;
    this.htmlReader = htmlReader;
    charBuffer = new CharacterBuffer(this.htmlReader, bufferSize);
    tokenDistance = 0;
  }

  private String jsIndent() {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < jsDepth; i++) {
      sb.append("  ");
    }

    return sb.toString();
  }

  /**
   * Writes to standard output, not to the logger, prefixed by the jsIndent() indentation.
   */
  private void debug(String msg) {
    System.out.println(jsIndent() + msg);
  }

  /**
   * Collects every decimal digit in s and ignores all other chars, so "120px" gives 120, "1.5"
   * gives 15 and "abc" gives 0; null gives -1, and a digit run beyond int range wraps around.
   */
  int parseNumber(String s) {
    int retval = -1;

    if (s != null) {
      retval = 0;
      char[] c = s.toCharArray();

      for (int i = 0; i < c.length; i++) {
        int x = c[i] - '0';

        if (x >= 0 && x <= 9) {
          retval = retval * 10 + x;
        }
      }
    }

    return retval;
  }

  /**
   * Picks dX by token kind, adds it to tokenDistance and stores the new running total in t.ival,
   * so ival is the sum of dX over every non-text token up to and including this one.
   */
  public void addDistance(Token t) {
    int dx = 0;

    // Token types used in this class: EOF, SE start tag, EE end tag, DTD, REM comment, PI
    // server-side script, SCRIPT script, TXT text.
    if (t.ttype == Token.SCRIPT) {
      dx = 50; // min width of script tag
    } else if (t.ttype == Token.REM) { // comment
      dx = 0;
    } else if (t.sval.equals("img") && t.ttype == Token.SE) {
      // A missing attribute parses as -1, not 0, so an img with a width but no height attribute
      // fails both tests below and gets 0.
      int h = parseNumber(t.attList.get("height"));
      int w = parseNumber(t.attList.get("width"));

      // Width 600 and height 40 give 600 / 40 = 15, so 200; width 100 and height 20 give 5, so dx
      // stays 0. Height 0 with width above 50 already passes the first test, so the division never
      // runs with h == 0.
      if ((h == 0 && w > 0) || (w > 50 && w / h >= 10)) {
        dx = 200;
      }
    } else {
      // All other tokens, including end tags, DTD, PI and EOF (sval "eof"), are looked up by their
      // sval; an img start tag never reaches this line.
      dx = tagProperties.getXdist(t.sval);
    }

    t.dX = dx;
    tokenDistance += dx;
    t.ival = tokenDistance;
  }

  public long getLength() {
    return charBuffer.getLength();
  }

  private int getChar() {
    return charBuffer.getC();
  }

  private int peek() {
    return charBuffer.peekC();
  }

  /**
   * Called right after a '<' has been read; checks whether the next chars spell "!--", "![cdata[",
   * "!doctype" or "script" in any case and returns the matching pattern array, or null.
   */
  private char[] specialToken() {
    int c = 0;

    int first = charBuffer.mark();
    char[] retval = null;
    int i = 0;
    switch (first) {
      case '!':
        // could be a comment or a CDATA section or DTD.
        switch (peek()) {
          case '-':
            // could be a comment
            retval = HTMLComment;
            break;

          case 'D':
          case 'd':
            // could be a DTD
            retval = DTD;
            break;

          case '[':
            retval = CDATA;
            break;

          default:
            break;
        }

        // Index 0 ('!') was read by mark() and index 1 was already checked with peek(), so
        // matching resumes at index 2.
        i = 2;
        break;
      case 's':
      case 'S':
        // could be a script
        retval = SCRIPT;
        i = 1;
        break;
    }

    if (retval != null) {
      c = peek();

      int l = retval.length;

      // Each peek() returns the next lookahead char, walking the keyword one char at a time.
      while (c != -1 && i < l && Character.toLowerCase((char) c) == retval[i]) {
        c = peek();
        i++;
      }

      // On a full match the lookahead is committed and only the char after the keyword is pushed
      // back, so after "<!--x" the next getChar() returns 'x'.
      if (i == l) {
        charBuffer.clear();
        charBuffer.put(c);
      } else {
        retval = null;
      }
    }

    // No match: reset() rewinds so getToken() reads the char after '<' again as a tag name or
    // text.
    if (retval == null) {
      charBuffer.reset();
    }

    return retval;
  }

  /**
   * Same matching as specialToken() for one fixed pattern starting at the next char: on success
   * the pattern is consumed and the following char pushed back; on failure reset() leaves the
   * input as it was.
   */
  private boolean checkfor(char[] s) {
    int i = 0;
    int len = s.length;

    int c = charBuffer.mark();

    while (c != -1 && i < len && Character.toLowerCase((char) c) == s[i]) {
      c = peek();
      i++;
    }

    if (i == len) {
      charBuffer.clear();
      charBuffer.put(c);
      return true;
    } else {
      charBuffer.reset();
      return false;
    }
  }

  /**
   * ASCII letters only; chars between 'Z' and 'a' such as '[' or '_', and non-ASCII letters, give
   * false.
   */
  private boolean isAlpha(int c) {
    if (c < 'A') {
      return false;
    }

    if (c <= 'Z') {
      return true;
    }

    if (c < 'a') {
      return false;
    }

    if (c <= 'z') {
      return true;
    }

    return false;
  }

  /**
   * Chars that may continue a tag or attribute name once a letter has started it.
   */
  private boolean allowedInTag(int c) {
    if (c >= 'A' && c <= 'Z') {
      return true;
    }

    if (c >= 'a' && c <= 'z') {
      return true;
    }

    if (c >= '0' && c <= '9') {
      return true;
    }

    if (c == '_' || c == '-' || c == ':' || c == '.') {
      return true;
    }

    return false;
  }

  /**
   * The cast turns EOF (-1) into U+FFFF, which is not whitespace, so loops on whiteSpace() stop at
   * end of input.
   */
  private boolean whiteSpace(int c) {
    return Character.isWhitespace((char) c);
  }

  /**
   * Reads a quoted string whose opening quote term was already consumed; the result starts with
   * that quote and ends with the matching one. Entities other than a quote entity become their
   * unicode() form, and EOF ends the literal early and is pushed back so the caller also sees it.
   */
  private String getLiteral(int term) {
    StringBuilder literal = new StringBuilder();

    boolean done = false;
    boolean escaped = false;
    int c;

    literal.append((char) term);

    while (!done) {
      c = getChar();
      switch (c) {
        case -1:
          done = true;
          charBuffer.put(c);
          break;

        case '"':
        case '\'':
          literal.append((char) c);
          // Only an unescaped quote of the same kind ends the literal: with term '\'' the text
          // it"s keeps the double quote as content.
          done = (c == term && !escaped);
          escaped = false;
          break;

        case '\\':
          literal.append((char) c);
          // Toggling means two backslashes cancel, so the quote right after them does end the
          // literal.
          escaped = (!escaped);
          break;

        case '&':
          HTMLEntity entity = new HTMLEntity(charBuffer);
          
          if (entity.entity().equals("&quot;") || entity.entity().equals("&#34;")) {
            literal.append(entity.entity()); // if its a quote, does'nt count as terminator
          }  else {
            literal.append(entity.unicode());
          }  
          
          escaped = false;
          break;
        default:
          escaped = false;
          literal.append((char) c);
          break;
      }
    }

    return literal.toString();
  }

  /**
   * Reads a quoted attribute value whose opening quote the caller has already consumed and stored;
   * the result ends with the closing quote but lacks the opening one. Values longer than the cap
   * are dropped: the input is rewound, skipped up to the next '>' or '<', and only the quote char
   * is returned.
   */
  private String getAttributeValue(int term, String attName) {
    StringBuilder literal = new StringBuilder();

    boolean done = false;
    int maxValue = 256;
    int nChar;

    // The cap counts loop passes, so an entity counts as one char however long its text is.
    if (attName.equals("href")) {
      maxValue = 1024;
    }

    nChar = 0;

    // mark() reads the first value char and sets the point that reset() returns to when the value
    // is too long.
    int c = charBuffer.mark();
    done = (c == -1);

    while (!done && nChar < maxValue) {
      switch (c) {
        case -1:
          done = true;
          charBuffer.put(c);
          break;

        case '"':
        case '\'':
          literal.append((char) c);
          // Unlike getLiteral(), a backslash does not protect the closing quote here.
          done = (c == term);
          break;

        case '&':
          HTMLEntity entity = new HTMLEntity(charBuffer);

          if (entity.entity().equals("&quot;") || entity.entity().equals("&#34;")) { // if its a quote, does'nt count as terminator
            literal.append(entity.entity());
          } else {
            literal.append(entity.unicode());
          }

          break;
        default:
          literal.append((char) c);
          break;
      }

      if (!done) {
        // peek() reads on without committing, so reset() can still return to the value's start;
        // clear() commits once the value is complete.
        c = peek();
      }

      nChar++;
    }

    if (!done) {
      if (DEBUG) {
        debug("ERROR: Attribute " + attName + "  value is too long - terminating");
      }

      // Rewind to the value's start, then discard up to the tag end.
      charBuffer.reset();

      while (c != -1 && c != '>' && c != '<') {
        c = getChar();
      }

      // The '>' or '<' is pushed back so the attribute loop or getToken() sees where the tag ends.
      charBuffer.put(c);

      // With term '"' the caller ends up storing two quotes, its own opening one plus this one,
      // that is an empty quoted value.
      return Character.toString((char) term);
    } else {
      charBuffer.clear();
      return literal.toString();
    }
  }

  /**
   * Copies a script body up to the closing script tag, which is consumed but not copied, or up to
   * an unmatched '}' or EOF. States: 0 code, 1 after a literal, 2 after '<', 3 after '/', 4 line
   * comment, 5 and 6 block comment, 8 '<' inside a line comment, 9 inside the closing tag, 10
   * regex literal, 11 '/' after a literal. String literals, block comments and regex literals
   * never check for '<', so a closing tag inside them does not end the script.
   */
  private String getJavaScript() {
    int c;
    int state = 0;
    boolean escaped = false;
    // The result always begins with a single space.
    StringBuilder script = new StringBuilder(" ");

    int terminator = 99;

    while (state != terminator) {
      c = getChar();
      // EOF is pushed back so the next getToken() returns EOF; the state is set before the switch,
      // which has no case for 99, so the -1 is not copied.
      if (c == -1) {
        charBuffer.put(c);
        state = terminator;
      }
      switch (state) {
        case 0:
          switch (c) {
            case '<':
              // "<!--" inside a script is treated as a line comment up to the end of the line.
              if (checkfor(HTMLComment)) {
                state = 4;
              } else {
                state = 2;
              }
              break;

            case '/':
              script.append((char) c);
              state = 3;
              break;

            // The char after a backslash is copied without being looked at, so an escaped quote or
            // slash starts nothing.
            case '\\':
              script.append((char) c);
              c = getChar();
              script.append((char) c);
              break;

            case '\'':
            case '"':
              script.append(getLiteral(c));
              state = 1;
              break;

            case '(':
              script.append("(");
              // getArgList() copies up to the matching ')' and consumes it; on failure the rest up
              // to the closing tag is copied raw and skipUntil() pushes that tag back, so the next
              // getToken() returns it as an end tag.
              if (getArgList(script)) {
                script.append(")");
                state = 1;
              } else {
                script.append(skipUntil("</" + "script>"));
                state = terminator;
              }
              break;
            case '{': // I haven't figured out whether to grab weird {, but let's do it...
              script.append("{");
              // The nested call ends at the matching '}', consuming but not copying it, so both
              // braces are added here.
              script.append(getJavaScript());
              script.append("}");
              break;
            case '}': // also grab weird } and finish out the Javascript block
              state = terminator;
              break;
            default:
              script.append((char) c);
              break;
          }

          break;

        // After a literal: blanks are kept, a line break, '+' or ')' goes back to code, a '/' may
        // be division or a comment start, and any other char is pushed back to be read again in
        // state 0.
        case 1:
          switch (c) {
            case ' ':
            case '\t':
              script.append((char) c);
              break;

            case '\n':
            case '\r':
              script.append((char) c); // tack on white space as well
              state = 0;
              break;

            case '/': // division or start of a comment
              script.append((char) c);
              state = 11;
              break;

            case '+':
            case ')':
              script.append((char) c);
              state = 0;
              break;

            default:
              charBuffer.put(c);
              state = 0;
              break;
          }

          break;

        // After '<': "/script" moves to state 9 to skip to the closing '>'; otherwise the '<' (and
        // "</" for any other end tag) is kept as code.
        case 2:
          switch (c) {
            case '/':
              if (checkfor(SCRIPT)) {
                state = 9;
              } else {
                script.append("</");
                state = 0;
              }

              break;

            default:
              script.append('<');
              charBuffer.put(c);
              state = 0;
              break;
          }

          break;

        case 3:
          switch (c) {
            case '/':
              // must be a lineComment
              script.append((char) c);
              state = 4;
              break;

            // A backslash right after '/' starts a regex with an escape, as in /\d+/.
            case '\\':
              script.append((char) c);
              c = getChar();
              script.append((char) c);
              state = 10;
              break;

            case '*':
              script.append((char) c);
              state = 5;
              break;

            default:
              if ('0' <= c && c <= '9') { // default is divide, cause I dunno what else to do
                state = 0;
              } else {
                state = 10;
              }

              script.append((char) c);
              break;
          }

          break;

        // A '<' is held back here so that a closing script tag inside a line comment still ends
        // the script.
        case 4:
          switch (c) {
            case '<':
              state = 8;
              break;

            case '\r':
            case '\n':
              script.append((char) c);
              state = 0;
              break;

            default:
              script.append((char) c);
              break;
          }

          break;

        case 5:
          script.append((char) c);

          if (c == '*') {
            // possible end of the block comment
            state = 6;
          }

          break;

        case 6:
          script.append((char) c);

          if (c == '/') {
            state = 0;
          } else if (c == '*') {
            state = 6;
          } else {
            state = 5;
          }

          break;

        // Like state 2, but non-matching text returns to the line comment instead of code.
        case 8:
          switch (c) {
            case '/':
              if (checkfor(SCRIPT)) {
                state = 9;
              } else {
                script.append("</");
                state = 4;
              }

              break;

            default:
              script.append('<');
              charBuffer.put(c);
              state = 4;
              break;
          }

          break;

        // Chars of the closing tag are dropped until its '>'.
        case 9:
          if (c == '>') {
            state = terminator;
          }

          break;

        // regular expression literal
        case 10:
          // Backslashes toggle escaping, so in /a\/b/ the middle slash is kept and only the last
          // one goes back to code.
          switch (c) {
            case '\\':
              script.append((char) c);
              escaped = (!escaped);
              break;
            case '/':
              script.append((char) c);
              if (escaped) {
                escaped = false;
              }
              else {  
                state = 0;
              }  
              break;
            default:
              escaped = false;
              script.append((char) c);
              break;
          }
          break;
          
        // '/' after a literal: comment start or division
        case 11:
          // A '/' after a literal starts a comment only when '/' or '*' follows; anything else is
          // division and code resumes.
          switch (c) {
            case '/':
              script.append((char) c);
              state = 4;
              break;

            case '*':
              script.append((char) c);
              state = 5;
              break;

            default:
              script.append((char) c);
              state = 0;
              break;
          }

          break;
      }
    }

    if (DEBUGSCRIPT) {
      debug(script.toString());
    }

    return script.toString();
  }

  /**
   * Copies the body of an HTML comment after "<!--" up to "-->", dropping the terminator. The
   * state counts pending dashes (0, 1 or 2), and dashes that turn out not to end the comment are
   * written back, so "a-b" and "a--b" come back unchanged. At EOF the pending dashes are appended
   * and -1 is pushed back.
   */
  private String copyHTMLComment() {
    int c = 0;
    int state = 0;
    StringBuilder comment = new StringBuilder();

    while (state != 99) {
      c = getChar();

      switch (state) {
        case 0:
          switch (c) {
            case -1:
              state = 99;
              charBuffer.put(c);
              break;

            case '-':
              state = 1;
              break;

            default:
              comment.append((char) c);
              break;
          }

          break;

        case 1:
          switch (c) {
            case -1:
              state = 99;
              comment.append('-');
              charBuffer.put(c);
              break;

            case '-':
              state = 2;
              break;

            default:
              comment.append('-');
              comment.append((char) c);
              state = 0;
              break;
          }

          break;

        case 2:
          switch (c) {
            case -1:
              comment.append('-');
              comment.append('-');
              charBuffer.put(c);
              state = 99;
              break;

            // After "--", whitespace followed by '>' also closes the comment, as in "-- >".
            case ' ':
            case '\t':
            case '\n':
            case '\r':
              // peek() scans ahead over the blanks to see whether a '>' follows; only then are the
              // blanks and the '>' consumed with getChar().
              while (whiteSpace(c = peek())) {
              }

              if (c == '>') {
                while (whiteSpace(c = getChar())) {
                }

                state = 99;
              }

              break;

            // A third dash keeps state 2 and is kept as text, so "a--->" gives "a-".
            case '-':
              comment.append((char) c);
              break;

            case '>':
              state = 99;
              break;

            default:
              comment.append('-');
              comment.append('-');
              comment.append((char) c);
              state = 0;
              break;
          }

          break;
      }
    }

    return comment.toString();
  }

  /**
   * Copies a CDATA body after "<![cdata[" up to "]]>", which is dropped; a ']' or "]]" not
   * followed by '>' is written back, so "a]]b" stays "a]]b".
   */
  private String copyCDATA() {
    StringBuilder comment = new StringBuilder();

    int state = 0;

    int c;

    c = getChar();

    while ((state != 99) && c != -1) {
      switch (state) {
        case 0:
          switch (c) {
            case ']':
              state = 1;
              break;

            default:
              comment.append((char) c);
              break;
          }

          break;

        case 1:
          switch (c) {
            case ']':
              state = 2;
              break;

            default:
              comment.append("]").append((char) c);
              state = 0;
              break;
          }

          break;

        case 2:
          switch (c) {
            case '>':
              state = 99;
              break;

            default:
              comment.append("]]").append((char) c);
              state = 0;
              break;
          }

          break;

        default:
          comment.append((char) c);
          break;
      }

      // After the closing '>' no further char is read, so the next token starts right after it.
      if (state != 99) {
        c = getChar();
      }
    }

    return comment.toString();
  }

  /**
   * Copies a server-side or processing block up to and including the '>' that follows endChar or
   * '/', with any whitespace between them dropped; quoted strings go through getLiteral() so a '>'
   * inside them does not end the block. With endChar '?' the input "php x ?>" comes back
   * unchanged.
   */
  private String getSSScript(int endChar) {
    StringBuilder script = new StringBuilder();
    int state = 0;
    int c;

    boolean inLiteral = false;
    boolean escaped = false;
    int terminator = 99;

    while (state != terminator) {
      c = getChar();

      // At EOF the loop ends; the switch has no case for 99, so nothing more is appended.
      if (c == -1) {
        state = terminator;
      }

      switch (state) {
        case 0:
          script.append((char) c);

          if (c == endChar || c == '/') {
            state = 1;
          } else if (c == '\'' || c == '"') {
            script.append(getLiteral(c).substring(1)); // the opening quote is already appended
          }

          break;

        case 1:
          // Whitespace after endChar is skipped; any other char is kept and, unless it is '>',
          // returns to state 0.
          if (!whiteSpace(c)) {
            script.append((char) c);
            if (c == '>') {
              state = terminator;
            } else {
              state = 0;
            }
          }

          break;
      }
    }

    if (DEBUGSCRIPT) {
      debug(script.toString());
    }

    return script.toString();
  }

  /**
   * Encodes spaces as %20 and drops line breaks and tabs, so "a b", a newline, then "c" gives
   * "a%20bc".
   */
  private String cleanAttributeValue(StringBuilder av) {
    StringBuilder newVal = new StringBuilder();

    for (int i = 0; i < av.length(); i++) {
      char c = av.charAt(i);

      switch (c) {
        case ' ':
          newVal.append("%20");
          break;

        case '\n':
        case '\r':
        case '\t':
          break;

        default:
          newVal.append(c);
          break;
      }
    }

    return newVal.toString();
  }

  /**
   * Reads input up to and including targetString and returns the chars before it; state counts how
   * many target chars have matched. With target "</script>" the input "a<b</script>" returns
   * "a<b". The target is pushed back afterwards so the next reader sees it again, even when EOF
   * ended the loop.
   */
  private String skipUntil(String targetString) {
    StringBuilder retval = new StringBuilder(256);
    int c;
    int state = 0;
    char[] t = targetString.toCharArray();

    while (state < t.length) {
      c = getChar();

      if (c == -1) {
        // end of input before the target string
        break;
      }

      // On a mismatch the partly matched prefix is returned to the text.
      if (t[state] == (char) c) {
        state++;
      } else {
        // the chars of a partial match are text, and c may start the target again
        retval.append(t, 0, state);
        // If c restarts the match, state becomes 1 and c is held back; otherwise state is 0 and c
        // is copied below.
        state = (t[0] == (char) c) ? 1 : 0;
      }

      if (state == 0) {
        retval.append((char) c);
      }
    }

    for (int i = 0; i < t.length; i++) {
      charBuffer.put(t[i]);
    }

    return retval.toString();
  }

  /**
   * Copies a JavaScript argument list after its '(' up to the matching ')', which is consumed but
   * not copied, and appends it to script even when it fails. Nested parentheses recurse, braces go
   * to getJavaScript() and strings to getLiteral(). Returns false when a string is followed by a
   * char that cannot continue the expression, and callers then skip ahead.
   */
  private boolean getArgList(StringBuilder script) {
    int state = 0;
    boolean finished = false;
    boolean retval = true;
    StringBuilder javaScript = new StringBuilder();
    int c = getChar();

    while (!finished && c != -1) {
      switch (state) {
        case 0:
          switch (c) {
            case ' ':
              javaScript.append(" "); // forget about it
              break;

            // A '/' at the start is read as a regex literal in state 2, up to the next unescaped
            // '/'.
            case '/':
              javaScript.append("/");
              state = 2;
              break;

            case ')':

              finished = true;
              break;

            case '{':
              javaScript.append('{');
              javaScript.append(getJavaScript());
              javaScript.append('}');
              break;

            case '\'':
            case '"':
              javaScript.append(getLiteral(c));
              c = getChar();
              while (c != -1 && Character.isWhitespace(c)) {
                javaScript.append((char) c);
                c = getChar();
              }

              // After a string and any whitespace only these chars may follow; they are pushed
              // back to be read again, so ("a" + b) passes while ("a" b) returns false.
              if (c == -1 || c == '.' || c == '+' || c == ')' || c == ',' || c == '=' || c == 'i' || c == '?' || c == '!') {
                charBuffer.put(c);
              } else {
                finished = true;
                retval = false;
              }

              break;

            default:
              javaScript.append((char) c);
              state = 1;
              break;
          }

          break;

        case 1:
          switch (c) {
            case ')':
              finished = true;
              break;

            // A failing nested list stops this one too; its ')' is still appended.
            case '(':
              javaScript.append("(");
              retval = getArgList(javaScript);
              finished = !retval;
              javaScript.append(")");
              break;

            case '\'':
            case '"':
              javaScript.append(getLiteral(c));
              break;

            case '{':
              javaScript.append('{');
              javaScript.append(getJavaScript());
              javaScript.append('}');
              break;

            default:
              javaScript.append((char) c);
              break;
          }

          break;

        case 2:
          switch (c) {
            case '/':
              javaScript.append("/");
              state = 1;

              break;

            case '\\':
              javaScript.append((char) c);
              c = getChar();
              javaScript.append((char) c);

              break;

            default:
              javaScript.append((char) c);
              break;
          }

          break;
      }

      if (!finished) {
        c = getChar();
      }
    }

    if (DEBUG) {
      debug("Arglist returns " + retval + ", value is" + javaScript.toString());
    }

    // Partial text is appended even when the result is false.
    script.append(javaScript);

    return retval;
  }

  /**
   * Reads attributes after a tag name up to '>' into a new token.attList keyed by lowercased name,
   * returning true only for a tag ending in "/>". Quoted values keep their quotes, unquoted ones
   * are wrapped in double quotes, and a bare name maps to "". A '<' before '>' ends the list and
   * is pushed back to start the next token. For <a HREF=x.html title='t' checked> the map holds
   * href "x.html" with quotes, title 't' with quotes, and checked with "".
   */
  private boolean parseAttributeList(Token token) {
    int state = 0;
    token.attList = new HashMap<String, String>();
    StringBuilder name = new StringBuilder();
    StringBuilder value = new StringBuilder();

    boolean done = false;
    boolean tagAlone = false;
    int c = getChar();

    while (!done && c != -1) {
      switch (state) {
        case 0:
          switch (c) {
            case '>':
              done = true;
              break;

            case '/':
              state = 9;
              break;

            case '<':
              charBuffer.put(c);
              done = true;
              break;

            // Chars that cannot start a name, such as quotes or digits, are skipped in state 0.
            default:
              if (isAlpha(c)) {
                name.append((char) c);
                state = 1;
              }

              break;
          }

          break;

        case 1:
          if (allowedInTag(c)) {
            name.append((char) c);
          } else if (whiteSpace(c)) {
            state = 2;
          } else if (c == '=') {
            state = 3;
          } else if (c == '/') {
            state = 9;
          } else if (c == '>') {
            if (name.length() > 0) {
              token.attList.put(name.toString().toLowerCase(), "");
            }

            done = true;
          }

          break;

        case 2:
          // whiteSpace(-1) is false, so EOF stops this loop and then the outer one.
          while (whiteSpace(c)) {
            c = getChar();
          }

          switch (c) {
            case '=':
              state = 3;
              break;

            case '>':
              token.attList.put(name.toString().toLowerCase(), "");
              done = true;
              break;

            case '/':
              state = 9;
              break;

            // Another name starts: the previous one is stored with an empty value, so "checked id"
            // gives checked "".
            default:
              token.attList.put(name.toString().toLowerCase(), "");
              name.setLength(0);
              if (isAlpha(c)) {
                name.append((char) c);
                state = 1;
              } else {
                state = 0;
              }

              break;
          }

          break;

        case 3:
          while (whiteSpace(c)) {
            c = getChar();
          }

          if (c == '"' || c == '\'') {
            value.append((char) c);
            String attName = name.toString().toLowerCase();
            value.append(getAttributeValue(c, attName));
            token.attList.put(attName, value.toString());
            name.setLength(0);
            value.setLength(0);
            state = 0;
          } else {
            // Unquoted value: open a double quote and push c back so state 4 reads it first.
            value.append("\"");
            charBuffer.put(c);
            state = 4;
          }

          break;

        case 4:
          // A '>' ends both the value and the tag.
          done = (c == '>');

          if (whiteSpace(c) || c == '\'' || c == '"' || done) {
            value.append("\"");
            token.attList.put(name.toString().toLowerCase(), value.toString());
            name.setLength(0);
            value.setLength(0);
            state = 0;
          } else if ((c == '/') && (peek() == '>')) {
            // A '/' ends the value only when '>' follows, so href=a/b keeps its slash.
            value.append("\"");
            token.attList.put(name.toString().toLowerCase(), value.toString());
            name.setLength(0);
            value.setLength(0);
            state = 9;
          } else if (c == '&') {
            // Quote entities stay in entity form so they are not taken for the value's end.
            HTMLEntity entity = new HTMLEntity(charBuffer);

            if (entity.entity().equals("&quot;")) { // if its a quote, does'nt count as terminator
              value.append(entity.entity());
            } else {
              value.append(entity.unicode());
            }

          } else if (c == '(') {
            // A '(' in an unquoted value, as in onclick=f(1), is copied with getArgList() and
            // closes the value, giving "f(1)" with quotes; on failure the input is skipped past
            // the next ')'.
            value.append("(");
            if (!getArgList(value)) {
              skipUntil(")");
              getChar();
            }
            value.append(")\"");
            token.attList.put(name.toString().toLowerCase(), value.toString());
            name.setLength(0);
            value.setLength(0);
            state = 0;
          } else {
            value.append((char) c);
          }

          break;

        // A '/' not followed by '>' is dropped and attribute scanning resumes.
        case 9:
          if (c == '>') {
            tagAlone = true;
            done = true;
          } else {
            state = 0;
          }

          break;
      }

      if (!done) {
        c = getChar();
      }
    }

    return tagAlone;
  }

  private boolean getComment(StringBuilder comment) {
    boolean returnValue = false;

    int state = 0;
    int c;

    while (state != 99) {
      c = getChar();
      if (c == -1) {
        logger.error("reached end of file looking for end of javascript comment");
        state = 99;
      }

      switch (state) {
        case 0:
          if (c == '*') {
            comment.append((char) c);
            state = 1;
          } else {
            charBuffer.put(c);
            state = 99;
          }

          break;

        case 1:
          comment.append((char) c);

          if (c == '*') {
            state = 2;
          }

          break;

        case 2:
          comment.append((char) c);

          if (c == '/') {
            returnValue = true;
            state = 99;
          } else if (c == '*') {
            ;
          } else {
            state = 1;
          }

          break;
      }
    }

    return returnValue;
  }

  /**
   * Returns the next token; a queued end tag is returned first without reading input. Otherwise
   * state 0 skips leading blanks and picks the kind from the first char, 1 follows '<', 2 reads a
   * start-tag name, 3 an end-tag name and 5 text up to the next '<' or EOF. Start tags then get
   * attributes from parseAttributeList(), and read errors are logged while the partial token is
   * still returned.
   */
  public Token getToken() {
    Token t = new Token();
    StringBuilder tTokenString = new StringBuilder();

    int c;
    int state = 0;
    char[] endString;
    boolean sawNewLine = false;

    // The queued token skips addDistance(), so its dX and ival are not set here.
    if (endTag != null) {
      t.ttype = endTag.ttype;
      t.sval = endTag.sval;
      endTag = null;
      return t;
    }

    try {
      while (state != 99) {
        c = getChar();

        switch (state) {
          case 0: // reading first char
            switch (c) {
              case -1:
                t.ttype = Token.EOF;
                t.sval = "eof";
                state = 99;
                break;

              case ' ':
              case '\t':
              case '\r':
                break;

              // A newline before '/' lets it start a block comment; elsewhere a '/' begins text.
              case '\n':
                sawNewLine = true;
                break;

              case '&':
                t.ttype = Token.TXT;
                tTokenString.append(new HTMLEntity(charBuffer).unicode());
                state = 5;
                break;

              case '/': // could be a /* comment
                tTokenString.append((char) c);

                // If no comment follows, the chars already appended stay and the token goes on as
                // text.
                if (sawNewLine) {
                  boolean hasComment = getComment(tTokenString);
                  if (hasComment) {
                    t.ttype = Token.REM; // comment
                    t.sval = tTokenString.toString();
                    state = 99;
                  } else {
                    t.ttype = Token.TXT;
                    state = 5;
                  }
                } else {
                  t.ttype = Token.TXT;
                  state = 5;
                }
                break;

              case '<':
                endString = specialToken();
                if (endString == SCRIPT) {
                  t.ttype = Token.SCRIPT;
                  // The script tag's attributes land on t, but its "/>" result is ignored and no
                  // end token is queued; getJavaScript() then reads the body.
                  parseAttributeList(t);
                  t.sval = getJavaScript();
                  state = 99;
                } else if (endString == HTMLComment) {
                  t.ttype = Token.REM;
                  t.sval = copyHTMLComment();
                  state = 99;
                } else if (endString == DTD) {
                  // The doctype text after the keyword, up to a '>' that is consumed, becomes
                  // sval.
                  c = getChar();
                  while (c != -1 && c != '>') {
                    tTokenString.append((char) c);
                    c = getChar();
                  }
                  t.ttype = Token.DTD;
                  t.sval = tTokenString.toString();
                  state = 99;
                } else if (endString == CDATA) {
                  t.ttype = Token.REM;
                  t.sval = copyCDATA();
                  state = 99;
                } else {
                  // Plain '<': specialToken() rewound, so the char after '<' is read again in
                  // state 1.
                  state = 1;
                }
                break;

              default:
                t.ttype = Token.TXT;
                tTokenString.append((char) c);
                state = 5;
                break;
            }

            break;

          case 1: // found a '<'
            switch (c) {
              case -1:
                t.ttype = Token.EOF;
                t.sval = "eof";
                logger.debug("HTML Scanner: unexpected EOF");

                state = 99;
                break;

              case '/':
                state = 3;
                t.ttype = Token.EE; // end tag
                break;

              case '!':
                // "<![" not followed by "cdata[" is read like server-side code up to "]>"; other
                // "<!" forms are copied up to '>'.
                c = getChar();
                if (c == '[') {
                  t.sval = "<![" + getSSScript(']');
                  t.ttype = Token.PI; // server side script
                  state = 99;
                } else {
                  while (c != -1 && c != '>') {
                    tTokenString.append((char) c);
                    c = getChar();
                  }
                  t.ttype = Token.PI;
                  t.sval = "<!" + tTokenString.toString();
                  state = 99;
                }
                break;

              case '?':
              case '%':
                // "<?php x ?>" gives sval "<?php x ?>".
                t.sval = "<" + (char) c + getSSScript(c);
                t.ttype = Token.PI;
                state = 99;
                break;

              default:
                // A '<' followed by a non-letter, as in "< 3", starts text that includes the '<'.
                if (isAlpha(c)) {
                  state = 2;
                  t.ttype = Token.SE; // start tag
                  tTokenString.append((char) c);
                } else {
                  state = 5;
                  t.ttype = Token.TXT;
                  tTokenString.append('<');
                  tTokenString.append((char) c);
                }

                break;
            }

            break;

          case 2: // reading first tag
            if (allowedInTag(c)) {
              tTokenString.append((char) c);
            } else if (whiteSpace(c) || c == '/' || c == '>') {
              // The char ending the name is pushed back so parseAttributeList() sees the '/' or
              // '>'.
              charBuffer.put(c);
              t.sval = tTokenString.toString().toLowerCase();

              state = 99;
            } else if (c != -1) {
              // A char not allowed in a tag name turns the whole thing into text, with '<' written
              // as "&lt;".
              String badTag = tTokenString.toString();
              // For "<a$b>" the text goes on as "&lt;a$b>" until the next '<'.
              tTokenString.setLength(0);
              tTokenString.append("&lt;" + badTag);
              tTokenString.append((char) c);
              t.ttype = Token.TXT;
              state = 5;
            } else {
              // EOF inside a tag name drops the partial name and returns EOF.
              t.ttype = Token.EOF;
              t.sval = "eof";
              logger.debug("HTML Scanner: unexpected EOF");

              state = 99;
            }

            break;

          case 3: // reading an end token
            if (allowedInTag(c)) {
              tTokenString.append((char) c);
            } else {
              // Whitespace after an end-tag name is skipped and a '>' consumed; any other char
              // that ends the name is put back.
              while (whiteSpace(c)) {
                c = getChar();
              }
              // Anything else after an end-tag name is left in the input, so "</a x>" gives end
              // tag a and then text "x>".
              if (c != '>') {
                charBuffer.put(c);
              }
              t.sval = tTokenString.toString().toLowerCase();
              state = 99;
            }

            break;

          case 5: // reading text until we see an entity or tag
            switch (c) {
              case '<':
              // Text stops before '<' or EOF, which is pushed back so the next call starts there;
              // inner whitespace is kept but leading blanks were skipped in state 0.
              case -1:
                charBuffer.put(c);
                state = 99;
                t.sval = tTokenString.toString();
                break;

              case '&':
                tTokenString.append(new HTMLEntity(charBuffer).unicode());
                break;

              default:
                tTokenString.append((char) c);
            }

            break;

          case 6:
            tTokenString.append((char) c);

            if (c == '*') {
              state = 7;
            } else {
              t.ttype = Token.TXT;
              state = 5;
            }
            break;

          case 7:
            tTokenString.append((char) c);

            if (c == '*') {
              state = 8;
            }

            break;
        }
      }
    } catch (Exception e) {
      // The token built so far is still finished and returned below.
      logger.error("HTMLScanner: Error reading tokenstream ", e);
    }

    // Attributes are read only once the name is set; a "/>" queues an end token with the same name
    // for the next call.
    if ((t.ttype == Token.SE) && parseAttributeList(t)) {
      endTag = new Token(Token.EE, t.sval);
    }

    if (DEBUG) {
      debug(t.toString());
    }

    // Text tokens take the current running distance without adding to it; every other token, EOF
    // included, goes through addDistance().
    if (t.ttype == Token.TXT) {
      t.ival = tokenDistance;
    } else {
      addDistance(t);
    }

    return t;
  }
}
