// Content API stand-in: the map tile servers (http[s]://s0 to s3 of the tile host, paths
// /<layer path>/<zoom>/<x>/<y>.png, the layers in tiles.json). Each tile is a plain placeholder
// PNG of 256 x 256 pixels computed for its place: a base map is filled with the layer's colour,
// lighter and darker in a checkerboard of the tiles, with a grid line along the tile's edges; an
// overlay is transparent but for a band in the layer's colour, at a height of its own. Tiles
// outside the world at their zoom, or at a zoom the layer does not serve, are not found.
package contentapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class TileApi {

	static final int TILE_SIZE = 256;
	private static final int GRID_WIDTH = 2;
	private static final int BAND_HEIGHT = 6;

	/** A layer of tiles.json. */
	private static final class Layer {
		final String path;
		final boolean base;
		final int colour;
		final int minZoom;
		final int maxZoom;
		final int index;

		Layer(JsonObject json, int index) {
			path = json.get("path").getAsString();
			base = json.get("base").getAsBoolean();
			colour = Integer.parseInt(json.get("colour").getAsString(), 16);
			minZoom = json.get("minZoom").getAsInt();
			maxZoom = json.get("maxZoom").getAsInt();
			this.index = index;
		}
	}

	private final List<Layer> mLayers = new ArrayList<>();
	/** The tiles differ only by layer and checkerboard field, so each kind is made once. */
	private final Map<String, byte[]> mTiles = new ConcurrentHashMap<>();

	TileApi() {
		int index = 0;
		for (JsonElement e : ContentData.load("tiles.json").getAsJsonArray("layers")) {
			mLayers.add(new Layer(e.getAsJsonObject(), index++));
		}
	}

	/** The tile of the path, null if the path is no tile path of a known layer. */
	ContentApi.Answer answer(List<String> path) {
		if (path.size() < 4 || !path.get(path.size() - 1).endsWith(".png")) {
			return null;
		}
		String layerPath = String.join("/", path.subList(0, path.size() - 3));
		Layer layer = null;
		for (Layer l : mLayers) {
			if (l.path.equals(layerPath)) {
				layer = l;
			}
		}
		if (layer == null) {
			return null;
		}
		int zoom, x, y;
		try {
			zoom = Integer.parseInt(path.get(path.size() - 3));
			x = Integer.parseInt(path.get(path.size() - 2));
			String last = path.get(path.size() - 1);
			y = Integer.parseInt(last.substring(0, last.length() - ".png".length()));
		} catch (NumberFormatException e) {
			return ContentApi.Answer.notFound();
		}
		if (zoom < layer.minZoom || zoom > layer.maxZoom || x < 0 || y < 0 || x >= (1 << zoom) || y >= (1 << zoom)) {
			return ContentApi.Answer.notFound();
		}
		final Layer l = layer;
		boolean dark = (x + y) % 2 == 1;
		byte[] png = mTiles.computeIfAbsent(layer.path + "/" + dark, key -> tile(l, dark));
		return new ContentApi.Answer(200, "image/png", png);
	}

	private static byte[] tile(Layer layer, boolean dark) {
		int[] pixels = new int[TILE_SIZE * TILE_SIZE];
		if (layer.base) {
			int fill = 0xff000000 | shade(layer.colour, dark ? 0.94f : 1f);
			int grid = 0xff000000 | shade(layer.colour, 0.7f);
			for (int y = 0; y < TILE_SIZE; y++) {
				for (int x = 0; x < TILE_SIZE; x++) {
					boolean edge = x < GRID_WIDTH || y < GRID_WIDTH;
					pixels[y * TILE_SIZE + x] = edge ? grid : fill;
				}
			}
		} else {
			int band = 0xc0000000 | layer.colour;
			int top = (24 + layer.index * 14) % (TILE_SIZE - BAND_HEIGHT);
			for (int y = top; y < top + BAND_HEIGHT; y++) {
				for (int x = 0; x < TILE_SIZE; x++) {
					pixels[y * TILE_SIZE + x] = band;
				}
			}
		}
		return Png.rgba(TILE_SIZE, TILE_SIZE, pixels);
	}

	/** The colour with each channel scaled by the factor. */
	private static int shade(int rgb, float factor) {
		int r = Math.min(255, Math.round(((rgb >> 16) & 0xff) * factor));
		int g = Math.min(255, Math.round(((rgb >> 8) & 0xff) * factor));
		int b = Math.min(255, Math.round((rgb & 0xff) * factor));
		return (r << 16) | (g << 8) | b;
	}
}
