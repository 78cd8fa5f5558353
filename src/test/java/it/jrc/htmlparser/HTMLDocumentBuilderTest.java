/*
 * Checks HTMLDocumentBuilder on each input form (string, Reader, byte stream with a charset, file)
 * and on how it repairs markup, comparing trees through the one-line rendering built by shape. The
 * expected strings show where stray, missing or unmatched end tags leave each node. One test
 * changes the static maximum document length and sets it back to -1 in a finally block, so later
 * tests in the same JVM read whole inputs again.
 */
package it.jrc.htmlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HTMLDocumentBuilderTest {

	/** The tree in one line: a tag as name(children), a text node as its text. */
	static String shape(HTMLNode n) {
		// A text node prints as its text alone, so a p holding the text x renders as p(x).
		if (n.token.ttype == Token.TXT) {
			return n.token.sval;
		}
		StringBuilder sb = new StringBuilder(n.token.sval);
		for (int i = 0; i < n.children.size(); i++) {
			// The first child opens the parenthesis and later ones follow after a space; a tag
			// with no children, such as br, prints as its bare name.
			sb.append(i == 0 ? "(" : " ").append(shape(n.children.get(i)));
		}
		return n.children.isEmpty() ? sb.toString() : sb.append(")").toString();
	}

	static HTMLNode body(HTMLDocument d) {
		// Index 1 because the built html node holds head first and body second, as the first
		// test's expected string shows.
		return d.children.get(1);
	}

	@Test
	void parsesStringAndReaderIntoHtmlHeadAndBody() {
		String page = "<html><head><title>T</title><p>x</p></head><body>y</body></html>";
		HTMLDocumentBuilder builder = new HTMLDocumentBuilder();
		assertEquals("html(head(title(T)) body(p(x) y))", shape(builder.parse(page)));
		assertEquals("html(head(title(T)) body(p(x) y))", shape(builder.parseReader(new StringReader(page))));
	}

	@Test
	void siblingOnlyTagsCloseOpenSiblingsOfEqualOrLowerWeight() {
		HTMLDocument d = new HTMLDocumentBuilder()
				.parse("<body><ul><li><a href=1>a<li>b</ul><a>q<p>r</a><div>c<li>d</div></body>");
		// The second li closes the open a and the first li, while the a around p stays p's parent.
		assertEquals("body(ul(li(a(a)) li(b)) a(q p(r)) div(c li(d)))", shape(body(d)));
	}

	@Test
	void simpleTagsEndTagsAndSelfClosingTags() {
		HTMLDocument d = new HTMLDocumentBuilder()
				.parse("<body><p>f<br>g<x/>h</p><div><span><b>i</div>j<table><td>k</span>l</table>m</body>");
		// </div> also ends the span and b inside it, but </span> inside td ends nothing, so l
		// stays in td; br and the self-closing x get no children.
		assertEquals("body(p(f br g x h) div(span(b(i))) j table(td(k l)) m)", shape(body(d)));
		// Here end tags with no open match still close elements: </span> ends p and b so c lands
		// in div, and </table> ends p so y lands in body.
		d = new HTMLDocumentBuilder().parse("<body><div><p>a<b>b</span>c</div>d<p>x</table>y</body>");
		assertEquals("body(div(p(a b(b)) c) d p(x) y)", shape(body(d)));
	}

	@Test
	void parsesStreamAndFileInTheirEncoding(@TempDir Path dir) throws IOException {
		HTMLDocumentBuilder builder = new HTMLDocumentBuilder();
		byte[] latin1 = { '<', 'p', '>', (byte) 0xE9, '<', '/', 'p', '>' };
		// With a null charset the single byte 0xE9 comes out as é.
		assertEquals("\u00e9", builder.parse(new ByteArrayInputStream(latin1), null).getTreeText());

		File file = dir.resolve("page.html").toFile();
		Files.writeString(file.toPath(), "<p>\u00e9\u00e9</p>", StandardCharsets.UTF_8);
		HTMLDocument d = builder.parse(file, "UTF-8");
		assertEquals("\u00e9\u00e9", d.getTreeText());
		// getDocLen counts characters, not bytes: <p>éé</p> is 9 characters though UTF-8 stores it
		// in 11 bytes, and an unclosed tag still counts all 10 characters.
		assertEquals(9, d.getDocLen());
		assertEquals(10, builder.parse("<p class=x").getDocLen());
	}

	@Test
	void maxDocLenStopsReadingAfterThatManyCharacters() {
		HTMLDocumentBuilder.setMaxHTMLDocLen(10);
		try {
			// Reading stops after <p>hello</, so only hello reaches the tree; the limit is static,
			// so it applies to every new builder.
			assertEquals("hello", new HTMLDocumentBuilder().parse("<p>hello</p><p>world</p>").getTreeText());
			HTMLDocumentBuilder.setMaxHTMLDocLen(3);
			assertEquals(3, new HTMLDocumentBuilder().parse("abc").getDocLen());
		} finally {
			HTMLDocumentBuilder.setMaxHTMLDocLen(-1);
		}
	}

	@Test
	void mainParsesTheFileNamedAndFailsOnAMissingOne(@TempDir Path dir) throws Exception {
		Path page = Files.writeString(dir.resolve("page.html"), "<title>\u00e9</title>", StandardCharsets.UTF_8);
		// main takes the file path as its first argument, and a missing file ends in an
		// IOException thrown out of main.
		HTMLDocumentBuilder.main(new String[] { page.toString() });
		assertThrows(IOException.class,
				() -> HTMLDocumentBuilder.main(new String[] { dir.resolve("missing.html").toString() }));
	}
}
