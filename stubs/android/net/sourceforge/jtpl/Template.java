// Stand-in for the jtpl template engine (net.sourceforge.jtpl), which is not served here.
package net.sourceforge.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small template engine. The text holds variables written as {NAME} and blocks written as
 * <code>&lt;!-- BEGIN: name --&gt;</code> ... <code>&lt;!-- END: name --&gt;</code>, which may be
 * nested. The whole text is the top block; it has no name, so block paths start below it and
 * name nested blocks with dots, e.g. "author.source.sourceLink".
 * <p>
 * A block shows nothing until it is parsed: {@link #parse(String)} renders it with the variables
 * assigned so far and the parsed content of its sub-blocks, and appends that to what the block
 * shows, so a block parsed n times shows n times. {@link #out()} renders the top block the same
 * way. Variables that were not assigned render as empty text.
 */
public class Template {

	private static final Pattern TAG = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w\\-]+)\\s*-->");
	private static final Pattern VARIABLE = Pattern.compile("\\{([\\p{L}\\p{N}_]+)\\}");

	private final Block mRoot;
	private final Map<String, String> mVariables = new HashMap<String, String>();

	/**
	 * Reads the whole template text from the reader and closes it.
	 * 
	 * @throws IOException if the text cannot be read
	 * @throws IllegalArgumentException if the blocks are not properly nested
	 */
	public Template(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		try {
			char[] buffer = new char[4096];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				text.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		mRoot = compile(text.toString());
	}

	/**
	 * Sets a variable for all later renderings; a null value renders as empty text.
	 */
	public void assign(String name, String value) {
		mVariables.put(name, value);
	}

	/**
	 * Renders the block at the given dotted path and appends the result to its content. The parsed
	 * content of its sub-blocks goes into it and is then cleared.
	 * 
	 * @throws IllegalArgumentException if the template has no such block
	 */
	public void parse(String blockPath) {
		Block block = mRoot;
		for (String name : blockPath.split("\\.")) {
			block = block.children.get(name);
			if (block == null) {
				throw new IllegalArgumentException("Template has no block " + blockPath);
			}
		}
		block.parsed.append(render(block));
	}

	/**
	 * @return the top block rendered with the current variables and the parsed blocks in it
	 */
	public String out() {
		StringBuilder result = new StringBuilder();
		for (Object part : mRoot.parts) {
			if (part instanceof Block) {
				result.append(((Block) part).parsed);
			} else {
				appendText(result, (String) part);
			}
		}
		return result.toString();
	}

	private String render(Block block) {
		StringBuilder result = new StringBuilder();
		for (Object part : block.parts) {
			if (part instanceof Block) {
				Block child = (Block) part;
				result.append(child.parsed);
				child.parsed.setLength(0);
			} else {
				appendText(result, (String) part);
			}
		}
		return result.toString();
	}

	/**
	 * Appends the text with each {NAME} replaced by the value of the variable.
	 */
	private void appendText(StringBuilder result, String text) {
		Matcher matcher = VARIABLE.matcher(text);
		int start = 0;
		while (matcher.find()) {
			result.append(text, start, matcher.start());
			String value = mVariables.get(matcher.group(1));
			if (value != null) {
				result.append(value);
			}
			start = matcher.end();
		}
		result.append(text, start, text.length());
	}

	/**
	 * Splits the text into the tree of blocks below an unnamed top block.
	 */
	private static Block compile(String text) {
		Block root = new Block(null);
		List<Block> open = new ArrayList<Block>();
		open.add(root);

		Matcher matcher = TAG.matcher(text);
		int start = 0;
		while (matcher.find()) {
			Block current = open.get(open.size() - 1);
			if (matcher.start() > start) {
				current.parts.add(text.substring(start, matcher.start()));
			}
			start = matcher.end();

			String name = matcher.group(2);
			if (matcher.group(1).equals("BEGIN")) {
				if (current.children.containsKey(name)) {
					throw new IllegalArgumentException("Block " + name + " appears twice in the same block");
				}
				Block block = new Block(name);
				current.parts.add(block);
				current.children.put(name, block);
				open.add(block);
			} else {
				if (current == root || !current.name.equals(name)) {
					throw new IllegalArgumentException("END: " + name + " does not close the open block");
				}
				open.remove(open.size() - 1);
			}
		}
		if (open.size() > 1) {
			throw new IllegalArgumentException("Block " + open.get(open.size() - 1).name + " is not closed");
		}
		if (start < text.length()) {
			root.parts.add(text.substring(start));
		}
		return root;
	}

	/**
	 * A block: its text pieces and sub-blocks in order, and what it shows so far.
	 */
	private static class Block {

		final String name;
		final List<Object> parts = new ArrayList<Object>();
		final Map<String, Block> children = new LinkedHashMap<String, Block>();
		final StringBuilder parsed = new StringBuilder();

		Block(String name) {
			this.name = name;
		}
	}
}
