/*
 * Converts TourOrPoi objects to and from JSON field by field. read walks the object's keys, maps
 * each known key to a setter and skips unknown ones; nested skiresort and mountainHut objects go
 * through a plain Gson instance. write always emits the core and numeric fields. It adds the other
 * text fields, price, regions and the nested objects only when they are set. Regions are handled
 * only while mParseRegions is true, and nothing in this class changes it.
 */
package de.mirorix.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.mirorix.objects.MountainHut;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.TourOrPoi;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Gson TypeAdapter for TourOrPoi objects
 */
public class TourOrPoiGsonAdapter extends TypeAdapter<TourOrPoi> {

	private boolean mParseRegions = true;
	/**
	 * A plain Gson with no adapters registered, used only for the nested Skiresort and MountainHut
	 * objects.
	 */
	private Gson mGson;

	public TourOrPoiGsonAdapter() {
		super();
		mGson = new Gson();
	}

	@Override
	public TourOrPoi read(JsonReader reader) throws IOException {
		TourOrPoi tourOrPoi = new TourOrPoi();
		reader.beginObject();
		// Loops until the closing brace, so key order in the input doesn't matter, and a repeated
		// key overwrites the earlier value.
		while (reader.peek() != JsonToken.END_OBJECT) {
			String name = reader.nextName();
			if (name.equals("id")) {
				// nextString accepts a JSON string or number but throws on a JSON null, so string
				// fields may not be null in the input.
				tourOrPoi.setId(reader.nextString());
			} else if (name.equals("title")) {
				tourOrPoi.setTitle(reader.nextString());
			} else if (name.equals("type")) {
				tourOrPoi.setType(reader.nextString());
			} else if (name.equals("subtype")) {
				tourOrPoi.setSubtype(reader.nextString());
			} else if (name.equals("categoryid")) {
				tourOrPoi.setCategoryid(reader.nextString());
			} else if (name.equals("imageid")) {
				tourOrPoi.setImageid(reader.nextString());
			} else if (name.equals("iconName")) {
				tourOrPoi.setIconName(reader.nextString());
			} else if (name.equals("favicon")) {
				tourOrPoi.setFavicon(reader.nextString());
			} else if (name.equals("sourceId")) {
				tourOrPoi.setSourceId(reader.nextString());
			} else if (name.equals("dayOfInspection")) {
				tourOrPoi.setDayOfInspection(reader.nextString());
			} else if (name.equals("riskDescription")) {
				tourOrPoi.setRiskDescription(reader.nextString());
			} else if (name.equals("weatherDescription")) {
				tourOrPoi.setWeatherDescription(reader.nextString());
			} else if (name.equals("longText")) {
				tourOrPoi.setLongText(reader.nextString());
			} else if (name.equals("priceText")) {
				tourOrPoi.setPriceText(reader.nextString());
			} else if (name.equals("price")) {
				tourOrPoi.setPrice(reader.nextDouble());
			} else if (name.equals("latitude")) {
				tourOrPoi.setLatitude(reader.nextDouble());
			} else if (name.equals("longitude")) {
				tourOrPoi.setLongitude(reader.nextDouble());
			} else if (name.equals("length")) {
				tourOrPoi.setLength(reader.nextDouble());
			} else if (name.equals("ranking")) {
				tourOrPoi.setRanking(reader.nextDouble());
			} else if (name.equals("communityRating")) {
				tourOrPoi.setCommunityRating(reader.nextDouble());
			} else if (name.equals("communityRatingCount")) {
				tourOrPoi.setCommunityRatingCount(reader.nextInt());
			} else if (name.equals("time")) {
				tourOrPoi.setTime(reader.nextInt());
			} else if (name.equals("difficulty")) {
				tourOrPoi.setDifficulty(reader.nextInt());
			} else if (name.equals("top")) {
				tourOrPoi.setTop(reader.nextBoolean());
			} else if (name.equals("workflowState")) {
				tourOrPoi.setWorkflowState(reader.nextString());
			} else if (name.equals("regions") && mParseRegions) {
				ArrayList<String> list = new ArrayList<>();
				reader.beginArray();
				while (reader.peek() != JsonToken.END_ARRAY) {
					list.add(reader.nextString());
				}
				reader.endArray();
				tourOrPoi.setRegions(list);
			} else if (name.equals("skiresort")) {
				// fromJson reads exactly one value from the shared reader, which leaves it at the
				// next key of this object.
				Skiresort skiresort = mGson.fromJson(reader, Skiresort.class);
				tourOrPoi.setSkiresort(skiresort);
			} else if (name.equals("mountainHut")) {
				MountainHut mountainHut = mGson.fromJson(reader, MountainHut.class);
				tourOrPoi.setMountainHut(mountainHut);
			} else {
				// The value of an unknown key must be skipped; otherwise the next nextName call
				// would find a value instead of a name and fail.
				reader.skipValue();
			}
		}
		reader.endObject();
		return tourOrPoi;
	}

	@Override
	public void write(JsonWriter writer, TourOrPoi value) throws IOException {
		writer.beginObject();
		writer.name("id");
		writer.value(value.getId());
		writer.name("title");
		writer.value(value.getTitle());
		writer.name("categoryid");
		writer.value(value.getCategoryid());
		writer.name("type");
		writer.value(value.getType());
		writer.name("imageid");
		writer.value(value.getImageid());
		writer.name("iconName");
		writer.value(value.getIconName());
		writer.name("latitude");
		// Numeric fields are written every time, with whatever the getters return, even when they
		// were never set.
		writer.value(value.getLatitude());
		writer.name("longitude");
		writer.value(value.getLongitude());
		writer.name("length");
		writer.value(value.getLength());
		writer.name("ranking");
		writer.value(value.getRanking());
		writer.name("time");
		writer.value(value.getTime());
		writer.name("difficulty");
		writer.value(value.getDifficulty());
		writer.name("communityRating");
		writer.value(value.getCommunityRating());
		writer.name("communityRatingCount");
		writer.value(value.getCommunityRatingCount());
		if (value.getFavicon() != null) {
			writer.name("favicon");
			writer.value(value.getFavicon());
		}

		if (value.getSourceId() != null) {
			writer.name("sourceId");
			writer.value(value.getSourceId());
		}

		writer.name("top");
		writer.value(value.isTop());

		if (value.getWorkflowState() != null) {
			writer.name("workflowState");
			writer.value(value.getWorkflowState());
		}

		if (value.getDayOfInspection() != null) {
			writer.name("dayOfInspection");
			writer.value(value.getDayOfInspection());
		}
		if (value.getRiskDescription() != null) {
			writer.name("riskDescription");
			writer.value(value.getRiskDescription());
		}
		if (value.getWeatherDescription() != null) {
			writer.name("weatherDescription");
			writer.value(value.getWeatherDescription());
		}
		if (value.getLongText() != null) {
			writer.name("longText");
			writer.value(value.getLongText());
		}
		if (value.getPriceText() != null) {
			writer.name("priceText");
			writer.value(value.getPriceText());
		}
		// A price of -1 or below is left out of the output.
		if (value.getPrice() > -1) {
			writer.name("price");
			writer.value(value.getPrice());
		}
		// A null or empty region list isn't written at all, so reading the result back never calls
		// setRegions.
		if (this.mParseRegions && value.getRegions() != null && value.getRegions().size() > 0) {
			writer.name("regions");
			writer.beginArray();
			for (String item : value.getRegions()) {
				writer.value(item);
			}
			writer.endArray();
		}

		if (value.getSkiresort() != null) {
			writer.name("skiresort");
			// Writes the nested object straight into this writer, so it appears inline as the
			// value of the name just written.
			mGson.toJson(value.getSkiresort(), Skiresort.class, writer);
		}

		if (value.getMountainHut() != null) {
			writer.name("mountainHut");
			mGson.toJson(value.getMountainHut(), MountainHut.class, writer);
		}

		writer.endObject();
	}
}
