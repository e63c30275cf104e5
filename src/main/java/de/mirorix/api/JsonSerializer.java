package de.mirorix.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Set;

/**
 * Singleton wrapper around one shared Gson instance; all reads and writes use UTF-8.
 */
public class JsonSerializer {
	
	private static final String DEFAULT_ENCODING = "utf-8";
	
	private Gson gson;
	
	private static JsonSerializer unique = null;
	
	private JsonSerializer() {
		gson = new Gson();
	}
	
	/**
	 * Lazy creation is unsynchronized, so two threads calling this at once may each build an
	 * instance.
	 */
	public static JsonSerializer instance() {
		if (unique == null) {
			unique = new JsonSerializer();
		}
		return unique;
	}


	public <T> void serializeObjectToStream(OutputStream outputStream, T object) throws IOException {
		
		JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(outputStream, DEFAULT_ENCODING));
		// Serializes by the runtime class rather than T, so subclass fields are written; a null
		// object throws here.
		gson.toJson(object, object.getClass(), jsonWriter);
		jsonWriter.flush();
		// Closing the writer also closes the caller's output stream.
		jsonWriter.close();
	}
	
	/**
	 * gets the passed stream and creates a object of the given type from it
	 * 
	 * @param inputStream
	 * @param typeOfT
	 * @param consumedWrapper should be true for jsontypes it is nested into a name 
	 * @return the object created by the stream
	 * @throws IOException
	 * @throws JsonSyntaxException
	 */
	public <T> T deserializeObjectFromStream(InputStream inputStream, Type typeOfT, boolean consumedWrapper) throws IOException, JsonSyntaxException {
		
		JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, DEFAULT_ENCODING));
		
		// With consumedWrapper set, an outer object is entered and its first field name is
		// skipped, so the value of that first field is read and any later fields are ignored.
		if (consumedWrapper && jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
			jsonReader.beginObject();
			jsonReader.nextName();			
		}
		
		// A wrapped array is entered as well, so only its first element is read into typeOfT.
		if (consumedWrapper && jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
            jsonReader.beginArray();
		}
		
		T object = gson.fromJson(jsonReader, typeOfT);
		// Closing the reader also closes the caller's input stream.
		jsonReader.close();
		
		return object;
	}
	
	public <T> void serializeTypedCollectionToStream(OutputStream outputStream, Collection<T> collection) throws IOException {
		
		JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(outputStream, DEFAULT_ENCODING));

		jsonWriter.beginArray();
		
		// Each element is written with its runtime class; a null element throws here.
		for (T object : collection) {
			gson.toJson(object, object.getClass(), jsonWriter);
		}
	
		jsonWriter.endArray();
		jsonWriter.flush();
		jsonWriter.close();
	}
	
	public <T> void deserializeTypedCollectionFromStream(InputStream inputStream, Type typeOfT, boolean consumeWrapper, boolean arrayWrapUp, Collection<T> result) throws IOException, IllegalArgumentException {
		deserializeTypedCollectionFromStream(inputStream, typeOfT, null, consumeWrapper, arrayWrapUp, result);
	}
	
	/**
	 * gets the passed stream and creates a collection of objects of the given type from it,
	 * and stores it into the collection which was passed
	 *  
	 * @param inputStream
	 * @param typeOfT is the type for the elements to be serialized
	 * @param indexes is the set of Integers which are serialized. set null if all objects should be serialized.
	 * @param consumeWrapper should be true if the collection is wrapped into a jsonobject and its type is not already given by the passed type
	 * @param arrayWrapUp if true, a field name following an array is skipped, so that further arrays are read as well, e.g. a json like
	 * 					
	 * 					{
	 *						 "elements": [ [...], [ { ... }, { ... } ], [...], ... ]
	 *					}
	 * 
	 * @param result the deserialized objects are stored into this collection
	 *  must not be null;
	 *  
	 * @throws IOException
	 * @throws IllegalArgumentException if given collection is null
	 */
	public <T> void deserializeTypedCollectionFromStream(InputStream inputStream, Type typeOfT, Set<Integer> indexes, boolean consumeWrapper, boolean arrayWrapUp, Collection<T> result) throws IOException, IllegalArgumentException {		
				
		// Checked before clear(), so a null collection fails before the stream is read.
		if (result == null) {
			throw new IllegalArgumentException("resulting collection can't be null");
		}
		
		// The result collection is emptied first, so results never accumulate across calls.
		result.clear();
		
		JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, DEFAULT_ENCODING));
		
		if (consumeWrapper && jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
			jsonReader.beginObject();
			jsonReader.nextName();			
		}
		
		// The index runs across all arrays read in this call, not per array, so indexes select
		// positions in the combined sequence, e.g. with arrays of 2 and 3 elements, index 3 is the
		// second element of the second array.
		int index = 0;				
		
		// Reading stops at the first value that is not an array; if the wrapper is not consumed
		// and the stream starts with an object, nothing is read and result stays empty.
		while (jsonReader.peek() == JsonToken.BEGIN_ARRAY) { 		
			jsonReader.beginArray();

			while (jsonReader.hasNext()) {
				// Skipped elements still advance the index, so positions stay stable whatever is
				// filtered out.
				if (indexes != null && !indexes.contains(index)) {
					jsonReader.skipValue();
					index++;
					continue;
				}
				
				 T object = gson.fromJson(jsonReader, typeOfT);
				 result.add(object);
				 index++;
			}
			
			jsonReader.endArray();
			
			// skip the field name that follows the array
			if (arrayWrapUp && jsonReader.peek() == JsonToken.NAME) {
				jsonReader.nextName();			
			}
		}
		
		jsonReader.close();
	}
	
	
}
