package it.jrc.htmlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TokenTest {

	@Test
	void htmlEscapesMarkupAndDropsControlCharacters() {
		assertEquals("a&lt;b&amp;c&gt;&#160;\td", new Token(Token.TXT, "a<b&c>\n\t\u0001d").html());
	}
}
