/*
 * Answers fixed questions about HTML tag names from five static tables that are filled once, in
 * the static initializers, when the class loads. The instance methods only read these tables, so
 * every instance gives the same answers and no method changes them. Lookups are exact and
 * case-sensitive against lowercase keys. A tag missing from a table gives 0 for the numeric
 * lookups and false for the set lookups, so callers cannot tell an unlisted tag from one listed
 * with 0.
 */
package it.jrc.htmlparser;

import java.util.HashMap;
import java.util.HashSet;

public class TagProperties {
	
	/**
	 * Xdist value per tag, read by getXdist.
	 */
	private static HashMap<String,Integer> tagXdist = new HashMap<String,Integer>();
	
	/**
	 * Weight per tag, read by getWeight; it covers fewer tags than tagXdist, so tags such as "p"
	 * or "b" have an Xdist entry but weight 0.
	 */
	private static HashMap<String,Integer> tagWeights = new HashMap<String,Integer>();
	
	/**
	 * Ten tag names, checked by isSimpleTag.
	 */
	private static HashSet<String> simpleTags = new HashSet<String>();
	/**
	 * Eight tag names, checked by isAllowedHeadElement.
	 */
	private static HashSet<String> headElements = new HashSet<String>();
	/**
	 * Five tag names, checked by isSiblingOnly.
	 */
	private static HashSet<String> siblingOnly = new HashSet<String>();
	
	static {
		// Values rank tags: html at 1000, head and body at 500, then the table family at 370 to
		// 400 (table 400, colgroup, col and tbody 390, tr, thead and tfoot 380, td and th 370).
		// Frames, scripts and embedded objects sit at 290 to 300, form and layout tags at 200 to
		// 250, list and option tags at 180 to 190, and "a" lowest at 100. Any unlisted tag falls
		// below "a" with 0.
		tagWeights.put("html", new Integer(     1000));

		tagWeights.put("head", new Integer(      500));
		tagWeights.put("body", new Integer(      500));

		tagWeights.put("table", new Integer(     400));
		tagWeights.put("colgroup", new Integer(  390));
		tagWeights.put("col", new Integer(       390));
		tagWeights.put("tbody", new Integer(     390));
		tagWeights.put("td", new Integer(        370));
		tagWeights.put("tr", new Integer(        380));
		tagWeights.put("th", new Integer(        370));
		tagWeights.put("tfoot", new Integer(     380));
		tagWeights.put("thead", new Integer(     380));

		tagWeights.put("frameset", new Integer(  300));
		tagWeights.put("frame", new Integer(     290));
		tagWeights.put("iframe", new Integer(    290));
		tagWeights.put("noframes", new Integer(  300));

		tagWeights.put("script", new Integer(    300));
		tagWeights.put("noscript", new Integer(  300));

		tagWeights.put("embed", new Integer(     300));
		tagWeights.put("object", new Integer(    300));

		tagWeights.put("applet", new Integer(    300));

		tagWeights.put("form", new Integer(      250));
		tagWeights.put("fieldset", new Integer(  240));
		tagWeights.put("div", new Integer(       220));

		tagWeights.put("span", new Integer(      200));

		tagWeights.put("select", new Integer(    200));
		tagWeights.put("optgroup", new Integer(  190));
		tagWeights.put("option", new Integer(	 180));

		tagWeights.put("dl", new Integer(        190));
		tagWeights.put("dt", new Integer(        180));
		tagWeights.put("dd", new Integer(        180));

		tagWeights.put("ul", new Integer(        190));
		tagWeights.put("menu", new Integer(      190));
		tagWeights.put("ol", new Integer(        190));
		tagWeights.put("li", new Integer(        180));

		tagWeights.put("a", new Integer(         100));
	}
	
	static {
		// Many entries are 0, the same value an unlisted tag gets, so getXdist("b") and
		// getXdist("blink") both return 0.
		tagXdist.put("a",          new Integer(1));
		tagXdist.put("abbr",       new Integer(10));
		tagXdist.put("acronym",    new Integer(10));
		tagXdist.put("address",    new Integer(10));
		tagXdist.put("applet",     new Integer(50));
		tagXdist.put("area",       new Integer(10));
		tagXdist.put("b",          new Integer(0));
		tagXdist.put("base",       new Integer(10));
		tagXdist.put("basefont",   new Integer(10));
		tagXdist.put("bdo",        new Integer(10));
		tagXdist.put("big",        new Integer(0));
		tagXdist.put("blockquote", new Integer(10));
		tagXdist.put("body",       new Integer(10));
		tagXdist.put("br",         new Integer(0));
		tagXdist.put("button",     new Integer(10));
		tagXdist.put("caption",    new Integer(10));
		tagXdist.put("center",     new Integer(0));
		tagXdist.put("cite",       new Integer(10));
		tagXdist.put("code",       new Integer(10));
		tagXdist.put("col",        new Integer(10));
		tagXdist.put("colgroup",   new Integer(10));
		tagXdist.put("dd",         new Integer(10));
		tagXdist.put("del",        new Integer(10));
		tagXdist.put("dfn",        new Integer(10));
		tagXdist.put("dir",        new Integer(10));
		tagXdist.put("div",        new Integer(20));
		tagXdist.put("dl",         new Integer(10));
		tagXdist.put("dt",         new Integer(10));
		tagXdist.put("em",         new Integer(0));
		tagXdist.put("embed",      new Integer(10));
		tagXdist.put("fieldset",   new Integer(10));
		tagXdist.put("font",       new Integer(0));
		tagXdist.put("form",       new Integer(50));
		tagXdist.put("frame",      new Integer(10));
		tagXdist.put("frameset",   new Integer(10));
		tagXdist.put("h1",         new Integer(0));
		tagXdist.put("h2",         new Integer(0));
		tagXdist.put("h3",         new Integer(0));
		tagXdist.put("h4",         new Integer(0));
		tagXdist.put("h5",         new Integer(0));
		tagXdist.put("h6",         new Integer(0));
		tagXdist.put("head",       new Integer(10));
		tagXdist.put("hr",         new Integer(20));
		tagXdist.put("html",       new Integer(10));
		tagXdist.put("i",          new Integer(0));
		tagXdist.put("iframe",     new Integer(5));
		tagXdist.put("img",        new Integer(0));
		tagXdist.put("input",      new Integer(50));
		tagXdist.put("ins",        new Integer(10));
		tagXdist.put("isindex",    new Integer(10));
		tagXdist.put("kbd",        new Integer(10));
		tagXdist.put("label",      new Integer(10));
		tagXdist.put("legend",     new Integer(10));
		tagXdist.put("li",         new Integer(0));
		tagXdist.put("link",       new Integer(10));
		tagXdist.put("map",        new Integer(10));
		tagXdist.put("marquee",    new Integer(50));
		tagXdist.put("menu",       new Integer(10));
		tagXdist.put("meta",       new Integer(10));
		tagXdist.put("multicol",   new Integer(10));
		tagXdist.put("noframes",   new Integer(10));
		tagXdist.put("noscript",   new Integer(10));
		tagXdist.put("object",     new Integer(10));
		tagXdist.put("ol",         new Integer(5));
		tagXdist.put("optgroup",   new Integer(10));
		tagXdist.put("option",     new Integer(10));
		tagXdist.put("p",          new Integer(0));
		tagXdist.put("param",      new Integer(10));
		tagXdist.put("pre",        new Integer(10));
		tagXdist.put("q",          new Integer(10));
		tagXdist.put("s",          new Integer(0));
		tagXdist.put("samp",       new Integer(10));
		tagXdist.put("script",     new Integer(50));
		tagXdist.put("select",     new Integer(10));
		tagXdist.put("small",      new Integer(0));
		tagXdist.put("spacer",     new Integer(20));
		tagXdist.put("span",       new Integer(0));
		tagXdist.put("strike",     new Integer(0));
		tagXdist.put("strong",     new Integer(0));
		tagXdist.put("style",      new Integer(10));
		tagXdist.put("sub",        new Integer(0));
		tagXdist.put("sup",        new Integer(0));
		tagXdist.put("table",      new Integer(20));
		tagXdist.put("tbody",      new Integer(10));
		tagXdist.put("td",         new Integer(5));
		tagXdist.put("textarea",   new Integer(10));
		tagXdist.put("tfoot",      new Integer(10));
		tagXdist.put("th",         new Integer(10));
		tagXdist.put("thead",      new Integer(10));
		tagXdist.put("title",      new Integer(10));
		tagXdist.put("tr",         new Integer(10));
		tagXdist.put("tt",         new Integer(0));
		tagXdist.put("u",          new Integer(0));
		tagXdist.put("ul",         new Integer(0));
		tagXdist.put("var",        new Integer(10));
	}
	
	static {
		simpleTags.add("meta");
		simpleTags.add("base");
		simpleTags.add("link");
		simpleTags.add("img");
		simpleTags.add("area");
		simpleTags.add("param");
		simpleTags.add("spacer");
		simpleTags.add("embed");
		simpleTags.add("br");
		simpleTags.add("hr");
	}
	
	static {
		headElements.add("style");
		headElements.add("meta");
		headElements.add("title");
		headElements.add("base");
		headElements.add("object");
		headElements.add("link");
		headElements.add("script");
		headElements.add("noscript");
	}
	
	static {
		siblingOnly.add("li");
		siblingOnly.add("dt");
		siblingOnly.add("dd");
		siblingOnly.add("p");
		siblingOnly.add("a");
	}

	/**
	 * Holds no state of its own; all tables are static and shared.
	 */
	public TagProperties() {
	
	}
	
	/**
	 * Case-sensitive: "td" returns 5 but "TD" returns 0. A null tag also gives 0, since
	 * HashMap.get accepts a null key and finds no entry.
	 */
	public int getXdist(String tag) {
		Integer xdist = tagXdist.get(tag);
		if(xdist == null) return 0;
		return xdist.intValue();		
	}
	
	/**
	 * For example, getWeight("tr") returns 380 and getWeight("p") returns 0, since "p" has no
	 * weight entry.
	 */
	public int getWeight(String tag) {
		Integer w = tagWeights.get(tag);
		if(w == null) return 0;
		return w.intValue();
	}
	
	/**
	 * True only for the ten listed lowercase names; "BR" and unlisted tags give false.
	 */
	public boolean isSimpleTag(String tag) {
		return simpleTags.contains(tag);
	}
	
	/**
	 * The set includes "object" and "noscript" as well as the usual head tags, matched exactly as
	 * written.
	 */
	public boolean isAllowedHeadElement(String tag) {
		return headElements.contains(tag);
	}
	
	/**
	 * True for "li", "dt", "dd", "p" and "a" only, compared case-sensitively.
	 */
	public boolean isSiblingOnly(String tag) {
		return siblingOnly.contains(tag);
	}

}
