package it.jrc.htmlparser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class builds an HTML document tree from an HTML page.
 * 
 * heuristics - assume html, head and body - insert everything not allowed
 * in head into body - sibling-only tags close the previous sibling - an
 * end tag closes the implicitly open tags of lower weight
 * 
 * 
 */
public class HTMLDocumentBuilder {
	private static final boolean DEBUG = false;
	private static Logger logger=null ;
	/**
	 * Static and replaced by every constructor, so all builders share the last TagProperties. A
	 * builder must be constructed before parsing.
	 */
	private static TagProperties tagProperties;
	private static int maxHTMLDoclen=-1;
	

	public HTMLDocumentBuilder() {
		if (logger==null) {
			logger = LogManager.getLogger("jrc.it.htmlparser");
		}
		tagProperties = new TagProperties();
	}

	/**
	 * Static: the limit applies to every parse that starts afterwards, in any builder. -1 means no
	 * limit.
	 */
	public static void setMaxHTMLDocLen( int len) {
		maxHTMLDoclen = len;
	}

	private HTMLNode parseHTML(HTMLScanner scanner) {
		HTMLNode current;
		HTMLNode root;
		HTMLNode bodyNode, headNode;
		Token tk;
		Token top;
		Token htmlTK;
		Stack<Token> lastTK = new Stack<Token>();

		htmlTK = new Token(Token.SE, "html");
		htmlTK.weight = tagProperties.getWeight("html");
		lastTK.push(htmlTK);
		// The tree always has html, head and body, whatever the input contains. Their start and
		// end tags only move the insertion point, so attributes on them are not kept.
		root = new HTMLNode(new Token(Token.SE, "html"));
		current = root;
		headNode = new HTMLNode(current, new Token(Token.SE, "head"));
		bodyNode = new HTMLNode(current, new Token(Token.SE, "body"));
		current.children.add(headNode);
		current.children.add(bodyNode);
		try {
			tk = scanner.getToken();
			while (tk.ttype != Token.EOF) { /* end of input */
				if (tk.ttype == Token.SE) { /* start tag */
					if (tk.sval.equals("html")) {
						current = root;
						lastTK.clear();
						lastTK.push(htmlTK);
					} else if (tk.sval.equals("head")) {
						current = headNode;
						lastTK.clear();
						lastTK.push(htmlTK);
					} else if (tk.sval.equals("body")) {
						current = bodyNode;
						lastTK.clear();
						lastTK.push(htmlTK);
					} else {
						// A tag not allowed in head is placed in body instead.
						if (current == headNode && !tagProperties.isAllowedHeadElement(tk.sval)) {
							current = bodyNode;
						}
						top = lastTK.peek();
						tk.weight = tagProperties.getWeight(tk.sval);
						// A sibling-only tag closes open sibling-only tags of equal or lower
						// weight, e.g. a new <li> closes the previous <li>.
						while (tagProperties.isSiblingOnly(tk.sval) && tagProperties.isSiblingOnly(top.sval)
								&& tk.weight >= top.weight) {
							lastTK.pop();
							current = current.parent; // close tag
							top = lastTK.peek();
						}

						if (current == null) {
							System.out.println("Builder: !!! root is NULL!!! token = " + tk.sval);
						}

						HTMLNode node = current.addNode(tk);

						// Simple tags get no children, so they are never pushed or made current.
						if (!tagProperties.isSimpleTag(tk.sval)) {
							lastTK.push(tk);
							current = node;
						}
					}
				} else if (tk.ttype == Token.EE) { /* end tag */
					if (tk.sval.equals("html") || tk.sval.equals("head") || tk.sval.equals("body")) {
						/* in case it was omitted before ? */
						current = root;
						lastTK.clear();
						lastTK.push(htmlTK);
					} else {
						top = lastTK.peek();
						if (top.sval.equals(tk.sval)) {
							lastTK.pop(); /* ok close directly */
							current = current.parent;
						} else { /* search which is the first opened tag matching this endtag */
							tk.weight = tagProperties.getWeight(tk.sval);
							// Pops open tags up to and including the match. An open tag of equal or
							// higher weight met first stays open, and the end tag stops there.
							while (!top.sval.equals(tk.sval)
									&& (lastTK.peek().sval.equals(tk.sval) || tk.weight > lastTK.peek().weight)) {
								top = lastTK.pop();
								if (top.sval.equals("html") || tk.sval.equals("head") || tk.sval.equals("body")) {
									current = root;
									lastTK.clear();
									lastTK.push(htmlTK);
								} else {
									current = current.parent;
								}
							}
						}
					}
				} else if (tk.ttype == Token.TXT || tk.ttype == Token.SCRIPT) { /* text */

					// Text is trimmed. A text token that trims to empty still becomes a node.
					tk.sval = tk.sval.trim();
					current.addNode(tk);
				}

				tk = scanner.getToken();
			}
		} catch (Exception e) {
			// Any exception ends parsing; the partial tree built so far is returned.
			logger.error("HTMLDocumentBuilder: ", e);
		}
		return root;
	}

	/**
	 * parse a Reader object
	 * 
	 * @param in Reader
	 */
	public HTMLDocument parseReader(Reader in) {
		HTMLScanner scanner = new HTMLScanner(in, tagProperties, maxHTMLDoclen);
		HTMLNode node = parseHTML(scanner);
		return (new HTMLDocument(node, scanner.getLength()));
	}

	/**
	 * parses a generic InputStream object
	 * 
	 * @param in InputStream
	 * @param encoding the encoding of the input stream
	 */
	public HTMLDocument parse(InputStream in, String encoding) throws IOException {
		if (encoding == null) {
			// With no encoding given, the stream is decoded as ISO-8859-1. The stream is not
			// closed here.
			encoding = "iso-8859-1";
		}
		return parseReader(new InputStreamReader(in, encoding));
	}

	/**
	 * parses a File object
	 * 
	 * @param file file
	 * @param encoding the file encoding
	 */
	public HTMLDocument parse(File file, String encoding) throws IOException {
		// The file is closed only after parsing finishes.
		try (FileInputStream in = new FileInputStream(file)) {
			return parseReader(new InputStreamReader(in, encoding));
		}
	}

	/**
	 * parses a String
	 * 
	 * @param s string to parse
	 */
	public HTMLDocument parse(String s) {
		return parseReader(new StringReader(s));
	}

	/**
	 * used for testing
	 */
	public static void main(String[] args) throws Exception {
		HTMLDocumentBuilder builder = new HTMLDocumentBuilder();
		builder.parse(new File(args[0]), "utf-8");
	}
}
