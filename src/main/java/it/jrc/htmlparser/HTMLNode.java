/*
 * Holds one token per node in a tree built top-down: a child is created only through addNode,
 * which links it to its parent, appends it to the parent's children and sets its depth one above
 * the parent's. The query methods walk the subtree from this node depth-first, checking each node
 * before its children, so results follow tree order. Every node visited must carry a non-null
 * token, because each check reads its ttype. getTreeText builds on getTextNodes.
 */
package it.jrc.htmlparser;

import java.util.Vector;

public class HTMLNode {
    HTMLNode parent = null;       // null for root
	Vector<HTMLNode> children;
	Token token;
	/**
	 * Stays 0 for nodes built without a parent, so a root is 0, its children 1 and their children
	 * 2.
	 */
	int depth = 0;
	
	public HTMLNode() {
		children = new Vector<HTMLNode>();
	}

	public HTMLNode(Token t) {
		this();
		token = t;
	}

	/**
	 * p must be non-null, since the depth is read from it.
	 */
	public HTMLNode(HTMLNode p, Token t) {
		this();
		parent = p;
		token = t;
		depth = parent.depth + 1;
	}
	
	public HTMLNode addNode(Token t) {
		// add a document leaf to the tree
		HTMLNode node = new HTMLNode(this, t);
		children.add(node);
		return node;
	}
	
	public Token getToken() {
		return token;
	}
	
	public Vector<HTMLNode> getChildren() {
		return children;
	}
	
	/**
	 * Pre-order walk: a parent's text comes before any text in its children, and siblings come in
	 * insertion order.
	 */
	private void getTextNodes(HTMLNode n, Vector<HTMLNode> text) {
		
		if (n.token.ttype == Token.TXT) {
			text.add(n);
		}

		for(int i=0; i < n.children.size(); i++) {
			getTextNodes(n.children.get(i), text);
		}
	}

	private void getTagNodes(HTMLNode n, String tag, Vector<HTMLNode> nodeList) {
		
		// Exact, case-sensitive match on sval, and only for start tags.
		if ((n.token.ttype == Token.SE) && n.token.sval.equals(tag)) {
			nodeList.add(n);
        }

		for(int i=0; i < n.children.size(); i++) {
			getTagNodes(n.children.get(i), tag, nodeList);
		}
	}
	
	private void getTokenNodes(HTMLNode n, int ttype, Vector<HTMLNode> nodeList) {
		
		if (n.token.ttype == ttype) {
			nodeList.add(n);
        }

		for(int i=0; i < n.children.size(); i++) {
			getTokenNodes(n.children.get(i), ttype, nodeList);
		}
	}

	/**
	 * Includes this node itself when it is a TXT node, and returns a new vector on each call.
	 */
	public Vector<HTMLNode> getTextNodes() {
		Vector<HTMLNode> text = new Vector<HTMLNode>();
		getTextNodes(this, text);
		return text;		
	}
	
	public Vector<HTMLNode> getNodeList(String tag) {
		Vector<HTMLNode> nodeList = new Vector<HTMLNode>();
		getTagNodes(this, tag, nodeList);
		return nodeList;
	}
	
	public Vector<HTMLNode> getNodeList(int ttype) {
		Vector<HTMLNode> nodeList = new Vector<HTMLNode>();
		getTokenNodes(this, ttype, nodeList);
		return nodeList;
	}
	
	/**
	 * Joins the text nodes with one space between them and none at the ends, e.g. "Hello" and
	 * "world" give "Hello world"; with no text nodes the result is "".
	 */
	public String getTreeText() {
		
		StringBuilder treeTxt = new StringBuilder("");
		Vector<HTMLNode> text = getTextNodes();

		if(text.size() > 0) {
			treeTxt.append(text.get(0).token.sval);
			for(int i = 1; i < text.size(); i++) {
				HTMLNode t = text.get(i);
				treeTxt.append(" ");
				treeTxt.append(t.token.sval);
			}
		}
		return treeTxt.toString();
	    
	}

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(64);
        
        out
        	.append("type = ")
        	.append(token.ttype)
        	.append(" sval = ")
        	.append(token.sval);

        // The attribute part is added only when the token has a non-empty attribute map.
        if(token.attList != null && token.attList.size() > 0) {
        	
        	out.append("<attributes:");
        	
            for(String k: token.attList.keySet()) {
            	out.append(k).append("=").append(token.attList.get(k));
            }

            out.append("/>");
        }
        
        return out.toString();
    }

}
