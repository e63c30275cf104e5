/*
 * Checks UriParser's two extractions. The first is the comma-separated source_ids of a menu URI's
 * query. The second is the text between square brackets in a top-tips URI, read from plain or
 * URL-encoded input and from either the menu scheme or the categories scheme.
 */
package de.mirorix.navigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import de.mirorix.start.AppTestRunner;

/** The URI rules beneath the menus and lists: source ids of a menu URI and the top-tip filter in brackets. */
@RunWith(AppTestRunner.class)
public class UriParserTest {

	@Test
	public void sourceIdsComeFromTheQuery() {
		// The ids come back in their order in the query, split at the commas.
		assertArrayEquals(new String[] { "77", "78" }, UriParser.parseSourceIds("menu://tours?source_ids=77,78"));
		assertArrayEquals(new String[] { "77" }, UriParser.parseSourceIds("menu://dynamicMenu/1?source_ids=77"));
		// no query, or a query without source_ids
		assertNull(UriParser.parseSourceIds("menu://tours"));
		assertNull(UriParser.parseSourceIds("menu://tours?sort=name"));
		// a list of nothing but separators holds no id
		assertNull(UriParser.parseSourceIds("menu://tours?source_ids=,"));
	}

	@Test
	public void toptipFilterIsTheBracketContentOfBothForms() {
		assertEquals("name='Sommer'", UriParser.extractToptipFilter("menu://toptips[name='Sommer']"));
		// menu items arrive URL-encoded
		assertEquals("prefix=Som", UriParser.extractToptipFilter("menu%3A%2F%2Ftoptips%5Bprefix%3DSom%5D"));
		// the api key scheme (R.string.api_key), in both spellings
		assertEquals("tag='familie'", UriParser.extractToptipFilter("wanderapp://categories/toptips[tag='familie']"));
		// Both spellings, toptips and toptipps, are recognised.
		assertEquals("tagPrefix=fam", UriParser.extractToptipFilter("wanderapp://categories/toptipps[tagPrefix=fam]"));
	}

	@Test
	public void withoutBracketsThereIsNoToptipFilter() {
		assertNull(UriParser.extractToptipFilter("menu://toptips"));
		assertNull(UriParser.extractToptipFilter("wanderapp://categories/toptipps"));
		// A query without brackets gives no filter.
		assertNull(UriParser.extractToptipFilter("menu://toptips?source_ids=77"));
		// one bracket alone is no filter
		assertNull(UriParser.extractToptipFilter("menu://toptips[name='Sommer'"));
	}
}
