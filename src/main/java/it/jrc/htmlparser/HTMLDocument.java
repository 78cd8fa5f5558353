package it.jrc.htmlparser;

import it.jrc.emmutils.Utils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

/**
 * An HTML document tree
 * 
 * 
 */
public class HTMLDocument extends HTMLNode {
	private static final boolean DEBUG = false;
	private HTMLNode htmlRoot;
	private long docLen;

	public HTMLDocument() {
	}

	public HTMLDocument(HTMLNode root, long docLen) {
		htmlRoot = root;
		// children is the same list object as root's, so nodes added through either one appear in
		// both.
		parent = htmlRoot.parent;
		children = htmlRoot.children;
		token = htmlRoot.token;
		this.docLen = docLen;
	}

	public long getDocLen() {
		return docLen;
	}

	public void walkTree(HTMLNode root, NodeVisitor visitor) {
		// A false result from the visitor skips that node's whole subtree.
		if (visitor.visit(root)) {
			for (int i = 0; i < root.children.size(); i++) {
				walkTree(root.children.get(i), visitor);
			}
		}
	}

	public void printTree(HTMLNode root, PrintWriter writer, String indent) {
		try {
			if (root.token.ttype == Token.TXT) {
				writer.print(indent);
				writer.println(root.token.sval);
			} else {
				writer.print(indent);
				writer.println("<" + root.token.sval + ">");
				for (int i = 0; i < root.children.size(); i++) {
					printTree(root.children.get(i), writer, indent + "\t");
				}
				writer.print(indent);
				writer.println("</" + root.token.sval + ">");
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public void printTree(HTMLNode root) {
		if (root.token.ttype == Token.TXT) {
			System.out.println(root.token.sval);
		} else {
			System.out.println("<" + root.token.sval + ">");
			for (int i = 0; i < root.children.size(); i++)
				printTree(root.children.get(i));
			System.out.println("</" + root.token.sval + ">");
		}
	}

	/**
	 * parses html images and return a HashMap with image names as keys and tag
	 * attributes as values
	 */
	public HashMap getImages() {
		return getImages(null, true);
	}

	/**
	 * parses html images and return a HashMap with image names as keys and tag
	 * attributes as values filter for partial matching on image names, null is ok
	 * allowRemote to set or unset loading remote pictures, if false only
	 * relative-addressed pix are returned
	 */
	public HashMap<String, HashMap<String, String>> getImages(String filter, boolean allowRemote) {
		HashMap<String, HashMap<String, String>> images = new HashMap<String, HashMap<String, String>>();
		Vector<HTMLNode> nodes = getNodeList("img");
		boolean keep;
		boolean matchesFilter;
		for (int i = 0; i < nodes.size(); i++) {
			// A null filter passes every image.
			matchesFilter = (filter == null);
			keep = allowRemote;
			HTMLNode node = nodes.get(i);
			HashMap<String, String> attList = node.token.attList;
			String key = attList.get("src");
			if (key != null && !key.equals("")) {
				// Attribute values keep their surrounding quotes; this strips the first and last
				// character, e.g. "\"a.png\"" becomes a.png.
				key = key.substring(1, key.length() - 1);
				if (!matchesFilter)
					matchesFilter = key.indexOf(filter) >= 0;
				if (!keep && (key.startsWith("http://") || key.startsWith("https://") || key.startsWith("//"))) {
					keep = false;
				} else {
					keep = true;
				}
				// An image that would be dropped is still kept unless its parent is an <a> with
				// href or onclick. An image with no parent stays dropped.
				if (matchesFilter && !keep) {
					if (node.parent != null) {
						Token ptk = node.parent.token;
						if (ptk.sval.equals("a"))
							keep = !(ptk.attList.containsKey("href") || ptk.attList.containsKey("onclick"));
						else
							keep = true;
					}

				}
				// Keys are src values, so a later img with the same src replaces the attributes of
				// an earlier one.
				if (matchesFilter && keep)
					images.put(key, attList);
			}
		}
		return (images);
	}

	/*
	 * parses html frames and return a Vector of frames
	 */
	public Vector<String> getFrames() {
		Vector<String> frames = new Vector<String>();
		Vector<HTMLNode> nodes = getNodeList("frame");
		for (int i = 0; i < nodes.size(); i++) {
			HTMLNode node = nodes.get(i);
			HashMap<String, String> attList = node.token.attList;
			String key = attList.get("src");
			if (key != null && !key.equals("")) {
				key = key.substring(1, key.length() - 1);
				frames.add(key);
			}
		}
		return (frames);
	}

	/*
	 * parses html hrefs and return a HashMap with href as keys and the title
	 * attribute, or else the longest link text, as values
	 */
	public HashMap<String, String> getHrefs() {
		HashMap<String, String> hrefs = new HashMap<String, String>();
		Vector<HTMLNode> nodes = getNodeList("a");
		for (int i = 0; i < nodes.size(); i++) {
			HTMLNode node = nodes.get(i);
			HashMap<String, String> attList = node.token.attList;
			String key = attList.get("href");
			if (key != null && !key.equals("")) {
				key = key.substring(1, key.length() - 1).trim();
				String text = attList.get("title");
				if (text != null && !text.equals("")) {
					hrefs.put(key, text.substring(1, text.length() - 1).trim());
				} else {
					text = Utils.compressWhiteSpace(node.getTreeText());
					if (text == null) {
						text = "";
					}

					String oldtext = hrefs.get(key);
					if ( oldtext == null  || text.length() > oldtext.length()  ) {
						hrefs.put(key, text);
					}
				}
			}

		}
		return (hrefs);
	}

	/*
	 * parses html <title> element and return its content or null in case title is
	 * missing
	 */
	public String getTitle() {
		String res = null;
		Vector<HTMLNode> nodes = getNodeList("title");
		// Only the first <title> and its first child are read. With no title or an empty title,
		// null is returned.
		if (nodes.size() > 0) {
			HTMLNode node = nodes.get(0);
			if (node.children.size() > 0) {
				res = node.children.get(0).token.sval;
				res = (res != null) ? res.trim() : null;
			}
		}
		return (res);
	}
}
