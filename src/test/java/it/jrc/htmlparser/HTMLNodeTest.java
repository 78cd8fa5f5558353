/*
 * Checks the descendant queries and joined text of the body node of a small parsed page.
 */
package it.jrc.htmlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class HTMLNodeTest {

	@Test
	void nodeListsTreeTextAndToString() {
		HTMLDocument d = new HTMLDocumentBuilder().parse("<body><p>a <a href=1>b</a></p><p>c</p></body>");
		HTMLNode body = HTMLDocumentBuilderTest.body(d);
		assertEquals(List.of("a", "b", "c"),
				body.getTextNodes().stream().map(n -> n.token.sval).collect(Collectors.toList()));
		assertEquals(2, body.getNodeList("p").size());
		assertEquals(3, body.getNodeList(Token.TXT).size());
		assertEquals("a b c", body.getTreeText());
		// toString shows the token type code, the tag name and each attribute with its stored
		// quotes.
		assertEquals("type = 0 sval = a<attributes:href=\"1\"/>", body.getNodeList("a").get(0).toString());
	}
}
