package it.jrc.htmlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class CharacterBufferTest {

	@Test
	void mapsIsoControlRangeAndSkipsNul() {
		CharacterBuffer buf = new CharacterBuffer(new StringReader("\u0080\u0081\u009d\u0000\u0001a"));
		assertEquals(0x20AC, buf.getC());
		assertEquals(0x81, buf.getC());
		assertEquals(' ', buf.getC());
		assertEquals(' ', buf.getC());
		assertEquals('a', buf.getC());
		assertEquals(-1, buf.getC());
	}

	@Test
	void resetRewindsLookAheadAndOnlyTheOutermostClearDropsIt() {
		CharacterBuffer buf = new CharacterBuffer(new StringReader("abcd"));
		assertEquals('a', buf.mark());
		assertEquals('b', buf.mark());
		assertEquals('c', buf.peekC());
		buf.clear();
		buf.reset();
		assertEquals('a', buf.getC());
		assertEquals('b', buf.mark());
		assertEquals('c', buf.peekC());
		buf.clear();
		assertEquals('d', buf.getC());
	}
}
