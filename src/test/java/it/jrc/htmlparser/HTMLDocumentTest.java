/*
 * Exercises the queries an HTMLDocument answers after parsing: title, links, images, frames, tree
 * walking and printing. A single builder field parses the inputs, more than once within some
 * tests. The printing test swaps System.out for a byte buffer and restores it in a finally block.
 */
package it.jrc.htmlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HTMLDocumentTest {

	private final HTMLDocumentBuilder builder = new HTMLDocumentBuilder();

	@Test
	void titleIsTheFirstTitleTrimmedOrNull() {
		assertEquals("My Page", builder.parse("<title>  My Page </title><title>Other</title>").getTitle());
		assertNull(builder.parse("<p>no title</p>").getTitle());
	}

	@Test
	void hrefsMapToTitleOrLongestCompressedText() {
		HTMLDocument d = builder.parse("<a href=\"x.html\" title=\" T \">ignored</a>"
				+ "<a href='y.html'>go</a><a href=y.html> go \n  there </a><a href=y.html>z</a>");
		// For x.html the title attribute wins over the link text and is trimmed; for y.html the
		// longest text after compressing white space wins, so go there beats go and z.
		assertEquals(Map.of("x.html", "T", "y.html", "go there"), d.getHrefs());
	}

	@Test
	void imagesAreFilteredBySrcAndTheRemoteRule() {
		HTMLDocument d = builder.parse("<img src=\"a.png\" alt=A><img src=\"http://h/b.png\">"
				+ "<a href=z><img src=\"http://h/c.png\"></a><img src=logo.gif>"
				+ "<a href=z><img src=\"https://h/d.png\"></a><a href=z><img src=\"//h/e.png\"></a>");
		// With no arguments every img is kept, whatever its src or enclosing link.
		assertEquals(Set.of("a.png", "http://h/b.png", "http://h/c.png", "logo.gif", "https://h/d.png", "//h/e.png"),
				d.getImages().keySet());
		Map<String, HashMap<String, String>> images = d.getImages("png", false);
		// png keeps only sources ending in png, dropping logo.gif, and with false the three png
		// images inside links are dropped too, while b.png outside a link stays.
		assertEquals(Set.of("a.png", "http://h/b.png"), images.keySet());
		// Attribute values keep their quotes: alt=A is stored with double quotes around A.
		assertEquals("\"A\"", images.get("a.png").get("alt"));
	}

	@Test
	void framesListTheirSrcInOrder() {
		HTMLDocument d = builder.parse("<frameset><frame src=\"f1.html\"><frame src=f2.html></frameset>");
		assertEquals(List.of("f1.html", "f2.html"), d.getFrames());
	}

	@Test
	void walkVisitsInDocumentOrderAndPrintIndents() {
		HTMLDocument d = builder.parse("<body><ul><li>a</ul><p>b</p></body>");
		List<String> seen = new ArrayList<>();
		// Returning false for ul stops the walk from entering it, so li and its text a are never
		// seen, while p returns true and its text b is visited.
		d.walkTree(d, n -> seen.add(n.token.sval) && !n.token.sval.equals("ul"));
		assertEquals(List.of("html", "head", "body", "ul", "p", "b"), seen);

		HTMLNode p = d.getNodeList("p").get(0);
		StringWriter out = new StringWriter();
		d.printTree(p, new PrintWriter(out, true), ">");
		// Each nesting level adds a tab after the given prefix, and the end tag gets its own line.
		assertEquals(String.format("><p>%n>\tb%n></p>%n"), out.toString());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(bytes, true));
		try {
			// The one-argument form writes to System.out with no prefix or tab.
			d.printTree(p);
		} finally {
			System.setOut(old);
		}
		assertEquals(String.format("<p>%nb%n</p>%n"), bytes.toString());
	}
}
