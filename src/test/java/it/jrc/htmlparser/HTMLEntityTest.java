/*
 * Tests HTMLEntity both as a string converter and as a reader that takes one reference from a
 * CharacterBuffer positioned just after an ampersand, plus decoding of lowercase hex references in
 * parsed text and attributes.
 */
package it.jrc.htmlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class HTMLEntityTest {

	@Test
	void convertDecodesReferencesAndKeepsTheRest() {
		assertEquals("a & A J \u00e9 &bogus; & x &#65",
				new HTMLEntity().convert("a &amp; &#65; &#x4a; &eacute; &bogus; & x &#65"));
		assertEquals("\u00e9\u00e9 & x & &# y; &#xz; \ud83d\ude00 a b\nc",
				new HTMLEntity().convert("&eacute;&eacute; & x &amp; &# y; &#xz; &#128512; a&#32;b&#10;c"));
	}

	@Test
	void bufferConstructorReadsOneReferenceOrRewinds() {
		CharacterBuffer buf = new CharacterBuffer(new StringReader("eacute;r#x41;s t"));
		HTMLEntity named = new HTMLEntity(buf);
		assertEquals("&eacute;", named.entity());
		assertEquals("\u00e9", named.unicode());
		// The named reference is consumed through its semicolon, so r is the next character read.
		assertEquals('r', buf.getC());
		HTMLEntity hex = new HTMLEntity(buf);
		assertEquals("&#65;", hex.entity());
		assertEquals("A", hex.unicode());
		assertEquals('s', buf.getC());
		// With nothing valid after the ampersand the entity is the ampersand itself and the buffer
		// is rewound, so the space comes next; #200 with no semicolon likewise decodes to a plain
		// ampersand.
		assertEquals("&amp;", new HTMLEntity(buf).entity());
		assertEquals(' ', buf.getC());
		assertEquals("&", new HTMLEntity(new CharacterBuffer(new StringReader("#200 x"))).unicode());
	}

	@Test
	void lowercaseHexReferencesDecodeInTextAndAttributes() {
		HTMLDocument d = new HTMLDocumentBuilder()
				.parse("<p>&#x201c;q&#x201C; &#xab;&#x2f;</p><a href=x title=\"&#x201c;&#Xab;\">y</a>");
		assertEquals("\u201cq\u201c \u00ab/ y", d.getTreeText());
		assertEquals("\u201c\u00ab", d.getHrefs().get("x"));
	}
}
