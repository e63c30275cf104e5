// Content API stand-in: the media server of the audio and video guides (/media/<file>). It serves
// the files that an object's media (audio, video) names, made for the object: as long as reading
// its description aloud takes. Audio is a WAV file (a plain tone), video an AVI file of
// uncompressed frames (a coloured picture with a bar that grows with the time played).
package contentapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class MediaFiles {

	/** Characters read aloud per second. */
	private static final int CHARACTERS_PER_SECOND = 15;
	private static final int MIN_SECONDS = 10;
	private static final int SAMPLE_RATE = 8000;
	private static final int VIDEO_WIDTH = 80, VIDEO_HEIGHT = 60;

	private final ContentData mData;

	MediaFiles(ContentData data) {
		mData = data;
	}

	/** The file of an object's audio or video guide, or not found if no object names it. */
	ContentApi.Answer file(String name) {
		for (JsonObject o : mData.objects.values()) {
			JsonObject media = o.getAsJsonObject("media");
			for (String kind : new String[] { "audio", "video" }) {
				if (media == null || !media.has(kind)) {
					continue;
				}
				for (JsonElement e : media.getAsJsonArray(kind)) {
					if (e.getAsJsonObject().get("url").getAsString().endsWith("/media/" + name)) {
						int seconds = seconds(o);
						return kind.equals("audio") ? new ContentApi.Answer(200, "audio/x-wav", wav(seconds))
								: new ContentApi.Answer(200, "video/x-msvideo", avi(seconds, Png.colourFor("video " + name)));
					}
				}
			}
		}
		return ContentApi.Answer.notFound();
	}

	/** How long reading the object's description aloud takes. */
	static int seconds(JsonObject o) {
		int characters = 0;
		for (String field : new String[] { "shortText", "longText" }) {
			characters += o.has(field) ? o.get(field).getAsString().length() : 0;
		}
		return Math.max(MIN_SECONDS, characters / CHARACTERS_PER_SECOND);
	}

	/** A mono 8 bit PCM WAV file of a 440 Hz tone. */
	static byte[] wav(int seconds) {
		int samples = SAMPLE_RATE * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		b.put(ascii("RIFF")).putInt(36 + samples).put(ascii("WAVE"));
		b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
				.putShort((short) 1).putShort((short) 8);
		b.put(ascii("data")).putInt(samples);
		for (int i = 0; i < samples; i++) {
			b.put((byte) (128 + Math.round(40 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE))));
		}
		return b.array();
	}

	/** An AVI file of one uncompressed frame (24 bit, bottom-up rows) per second. */
	static byte[] avi(int seconds, int rgb) {
		int frameSize = VIDEO_WIDTH * VIDEO_HEIGHT * 3;
		int movi = 4 + seconds * (8 + frameSize);
		int strl = 4 + (8 + 56) + (8 + 40);
		int hdrl = 4 + (8 + 56) + (8 + strl);
		int idx1 = seconds * 16;
		int riff = 4 + (8 + hdrl) + (8 + movi) + (8 + idx1);
		ByteBuffer b = ByteBuffer.allocate(8 + riff).order(ByteOrder.LITTLE_ENDIAN);
		b.put(ascii("RIFF")).putInt(riff).put(ascii("AVI "));
		b.put(ascii("LIST")).putInt(hdrl).put(ascii("hdrl"));
		// avih: µs per frame, max bytes/s, padding, flags (has index), frames, initial frames,
		// streams, buffer size, width, height, reserved
		b.put(ascii("avih")).putInt(56).putInt(1000000).putInt(frameSize).putInt(0).putInt(0x10).putInt(seconds).putInt(0)
				.putInt(1).putInt(frameSize).putInt(VIDEO_WIDTH).putInt(VIDEO_HEIGHT).putInt(0).putInt(0).putInt(0).putInt(0);
		b.put(ascii("LIST")).putInt(strl).put(ascii("strl"));
		// strh: type, handler, flags, priority, language, initial frames, scale, rate (1 frame/s),
		// start, length, buffer size, quality, sample size, frame rectangle
		b.put(ascii("strh")).putInt(56).put(ascii("vids")).put(ascii("DIB ")).putInt(0).putShort((short) 0).putShort((short) 0)
				.putInt(0).putInt(1).putInt(1).putInt(0).putInt(seconds).putInt(frameSize).putInt(-1).putInt(0)
				.putShort((short) 0).putShort((short) 0).putShort((short) VIDEO_WIDTH).putShort((short) VIDEO_HEIGHT);
		// strf: BITMAPINFOHEADER of the frames
		b.put(ascii("strf")).putInt(40).putInt(40).putInt(VIDEO_WIDTH).putInt(VIDEO_HEIGHT).putShort((short) 1).putShort((short) 24)
				.putInt(0).putInt(frameSize).putInt(0).putInt(0).putInt(0).putInt(0);
		b.put(ascii("LIST")).putInt(movi).put(ascii("movi"));
		for (int frame = 0; frame < seconds; frame++) {
			b.put(ascii("00db")).putInt(frameSize);
			int bar = VIDEO_WIDTH * (frame + 1) / seconds;
			for (int y = 0; y < VIDEO_HEIGHT; y++) {
				for (int x = 0; x < VIDEO_WIDTH; x++) {
					int colour = y < VIDEO_HEIGHT / 8 && x < bar ? 0xFFFFFF : rgb;
					b.put((byte) colour).put((byte) (colour >> 8)).put((byte) (colour >> 16));
				}
			}
		}
		b.put(ascii("idx1")).putInt(idx1);
		for (int frame = 0; frame < seconds; frame++) {
			b.put(ascii("00db")).putInt(0x10).putInt(4 + frame * (8 + frameSize)).putInt(frameSize);
		}
		return b.array();
	}

	private static byte[] ascii(String fourcc) {
		return fourcc.getBytes(StandardCharsets.US_ASCII);
	}
}
