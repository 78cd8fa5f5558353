/*
 * Callback that takes one tree node and returns a boolean.
 */
package it.jrc.htmlparser;

public interface NodeVisitor {
	public boolean visit(HTMLNode n);
}
