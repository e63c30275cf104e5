// Content API stand-in: what the stand-in's services keep (the statuses posted to the Twitter
// stand-in, the usage traces the tracing host received), one JSON object a line in files that every
// instance of the stand-in on this machine shares: the ports are shared (SO_REUSEPORT), so a
// request may reach any instance, in this JVM or in another one, and each must see what the others
// kept. Each entry is appended with one write (O_APPEND); a line cut short by a writer still busy
// is skipped when reading.
package contentapi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

final class Kept {

	private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "contentapi-kept");

	private Kept() {
	}

	/** Appends an entry to the store of that name. */
	static void add(String store, JsonObject entry) {
		byte[] line = (entry.toString() + "\n").getBytes(StandardCharsets.UTF_8);
		try {
			DIR.mkdirs();
			Files.write(new File(DIR, store + ".jsonl").toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND,
					StandardOpenOption.WRITE);
		} catch (IOException e) {
			throw new IllegalStateException("contentapi: can't keep " + store, e);
		}
	}

	/** The entries of the store of that name, oldest first. */
	static List<JsonObject> all(String store) {
		List<JsonObject> entries = new ArrayList<>();
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(DIR, store + ".jsonl").toPath(), StandardCharsets.UTF_8);
		} catch (NoSuchFileException e) {
			return entries;
		} catch (IOException e) {
			throw new IllegalStateException("contentapi: can't read " + store, e);
		}
		for (String line : lines) {
			try {
				entries.add(JsonParser.parseString(line).getAsJsonObject());
			} catch (JsonParseException | IllegalStateException e) {
				// a line still being written
			}
		}
		return entries;
	}
}
