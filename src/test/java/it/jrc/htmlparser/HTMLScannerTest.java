/*
 * Drives HTMLScanner directly over a string with default TagProperties and collects tokens up to
 * EOF, checking token kinds, attribute forms, running distance counts and CDATA handling. types
 * writes each token as its type code, a colon and its text.
 */
package it.jrc.htmlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HTMLScannerTest {

	static List<Token> tokens(String page) {
		HTMLScanner scanner = new HTMLScanner(new StringReader(page), new TagProperties());
		List<Token> list = new ArrayList<>();
		// The EOF token ends the loop and is not added to the list.
		for (Token t = scanner.getToken(); t.ttype != Token.EOF; t = scanner.getToken()) {
			list.add(t);
		}
		return list;
	}

	static List<String> types(String page) {
		List<String> list = new ArrayList<>();
		for (Token t : tokens(page)) {
			list.add(t.ttype + ":" + t.sval);
		}
		return list;
	}

	@Test
	void tokenizesEachKindOfToken() {
		assertEquals(List.of("2: html", "4: c ", "6:<?php x ?>", "6:<% y='a' %>", "0:p", "9:t", "1:p",
				"7: var a = 1;", "0:br", "1:br"),
				types("<!DOCTYPE html><!-- c --><?php x ?><% y='a' %><p class=a>t</p><script>var a = 1;</script><br/>"));
	}

	@Test
	void readsEveryAttributeForm() {
		Token a = tokens("<a b c=d e='f&lt;g' h=\"i\" j = k>").get(0);
		// Unquoted values gain double quotes, single quotes are kept, entities in values are
		// decoded, a bare name maps to an empty string, and spaces around = are allowed.
		assertEquals(Map.of("b", "", "c", "\"d\"", "e", "'f<g'", "h", "\"i\"", "j", "\"k\""), a.attList);

		// A value over 256 characters is dropped with the rest of the tag.
		List<Token> tooLong = tokens("<a title=\"" + "x".repeat(300) + "\" href=y>t</a>");
		// The title keeps its name with an empty quoted value and href is lost, yet the text t
		// after the tag is still read.
		assertEquals(Map.of("title", "\"\""), tooLong.get(0).attList);
		assertEquals("t", tooLong.get(1).sval);
	}

	@Test
	void distancesAddUpAndWideImagesWeigh200() {
		List<Token> list = tokens("<a>x<img src=a width=600 height=40><img width=100 height=0>"
				+ "<img width=600 height=100><script>s</script><!--c-->");
		int[] dX = { 1, 0, 200, 200, 0, 50, 0 };
		// ival is the running total of dX: 1, 1+0=1, 1+200=201, 201+200=401, 401, 401+50=451, 451.
		int[] ival = { 1, 1, 201, 401, 401, 451, 451 };
		for (int i = 0; i < dX.length; i++) {
			assertEquals(dX[i], list.get(i).dX, "dX of token " + i);
			assertEquals(ival[i], list.get(i).ival, "ival of token " + i);
		}
	}

	@Test
	void cdataEndsAtItsCloserWithoutEatingWhatFollows() {
		// CDATA text ends at the first ]]>, a lone ]] or ] inside is kept, an unterminated section
		// yields its rest, and what follows the closer is read as its own tokens.
		assertEquals(List.of("4:x", "0:p", "9:y", "1:p"), types("<![CDATA[x]]><p>y</p>"));
		assertEquals(List.of("4:x", "9:abc"), types("<![CDATA[x]]>abc"));
		assertEquals(List.of("4:x"), types("<![CDATA[x"));
		assertEquals(List.of("4:a]]b", "9:x"), types("<![CDATA[a]]b]]>x"));
		assertEquals(List.of("4: a]b ", "9:abc"), types("<![CDATA[ a]b ]]>abc"));
	}
}
