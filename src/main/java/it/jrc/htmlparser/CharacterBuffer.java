package it.jrc.htmlparser;

import java.io.Reader;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ring buffer of look-ahead characters. get/getC consume from the bGet end, peekC reads ahead from
 * bPeek, and put appends at bAppend. All three indexes wrap at bufSize.
 */
public class CharacterBuffer {
	private int[] buffer; /* preloaded buffer */
	private int bAppend; /* append position */
	private int bGet; /* get position */
	private int bPeek; /* peek position */
	private int nPeek; /* number of chars peeked */
	private int nSize; /* number of chars in buffer */
	public static final int bufSize = 4096;
	private int maxHTMLDoclen = -1; /* maximum number of chars to read -1 = no limit */
	private long charsRead = 0;
	private Reader reader;
	private ISOMap iso;
	private static Logger logger = null;

	private class State {
		int bPeek; /* peek position */
		int nPeek; /* number of chars peeked */
	}

	private Stack<State> laState = new Stack<State>();
	private static final boolean DEBUG = false;

	public CharacterBuffer(Reader reader, int maxHTMLDoclen) {
		this.reader = reader;
		this.iso = new ISOMap();
		buffer = new int[bufSize];
		this.maxHTMLDoclen = maxHTMLDoclen;
		bAppend = 0;
		bGet = 0;
		bPeek = 0;
		nPeek = 0;
		nSize = 0;
		// The logger is static, so only the first instance creates it.
		if (logger==null) {
			logger = LogManager.getLogger("jrc.it.htmlparser.CharacterBuffer");
		}
	}

	public CharacterBuffer(Reader reader) {
		this(reader, -1);
	}

	public int read() {
		int c = 0;
		try {
			// skip NUL characters
			while ((c = reader.read()) == 0) {
			};
			// The end of input is not counted as a character read.
			if (c != -1) {
				charsRead++;
			}
			// Once the limit is passed, every later call also returns -1, because charsRead never
			// goes back down.
			if (maxHTMLDoclen > 0 && charsRead > maxHTMLDoclen) {
				logger.error("maxHTMLDoclen exceeded: reading stopped");
				c = -1;
			} else {
				// Only values 0..255 are remapped. The end-of-input value -1 and wider characters
				// pass through unchanged.
				if (0 <= c && c < 256) {
					c = iso.map[c];
				}
			}
		} catch (Exception e) {
			logger.error("Read :" + c + " error " + e.toString());
			c = -1;
		}
		return c;
	}

	public void put(int c) {
		nSize++;
		// On overflow the error is only logged. The write below still happens.
		if (nSize > bufSize) {
			logger.error("laBuffer overflow");
		}
		buffer[bAppend] = c;
		bAppend++;
		if (bAppend == bufSize) {
			bAppend = 0;
		}
	}

	public int get() {
		int c = buffer[bGet];
		bGet++;
		nSize--;
		if (bGet == bufSize) {
			bGet = 0;
		}
		// Consuming a character restarts look-ahead at the next unread one.
		bPeek = bGet;
		return c;
	}

	public int getC() {
		int c = 0;
		if (nSize > 0) {
			c = get();
		} else {
			c = read();
		}
		return c;
	}

	public int peekC() {
		int c = -1;
		if (nPeek < nSize) {
			c = buffer[bPeek];
			bPeek++;
			nPeek++;
			if (bPeek == bufSize) {
				bPeek = 0;
			}
		} else {
			c = read();
			put(c);
			bPeek++;
			if (bPeek == bufSize) {
				bPeek = 0;
			}
			nPeek = nSize;
		}
		return c;
	}

	/**
	 * Saves the peek position so reset can rewind look-ahead. Returns the first peeked character.
	 * Every mark must be matched by exactly one reset or clear, because pop on an empty stack
	 * throws.
	 */
	public int mark() {
		State state = new State();
		state.bPeek = bPeek;
		state.nPeek = nPeek;
		laState.push(state);
		return peekC();
	}

	public void reset() {
		State state = laState.pop();
		bPeek = state.bPeek;
		nPeek = state.nPeek;
	}

	public void clear() {
		laState.pop();
		// Only the outermost clear discards buffered characters. Nested clears keep them for the
		// enclosing mark.
		if (laState.size() == 0) {
			/* empty the buffer */
			bAppend = 0;
			bGet = 0;
			bPeek = 0;
			nPeek = 0;
			nSize = 0;
		}
	}

	public String getBuffer() {
		/* for printing and error analysis */
		int n = nSize;
		int i = bGet;
		StringBuilder sb = new StringBuilder();
		while (n > 0) {
			sb.append(((char) buffer[i++]));
			if (i == bufSize) {
				i = 0;
			}
			n--;
		}
		return "buffer:" + bGet + ":" + bPeek + ":" + nPeek + ":" + nSize + ":" + sb.toString();
	}

	public long getLength() {
		return charsRead;
	}
}
