/*
 * Converts between nested Java maps and org.json trees in both directions. encode walks a map with
 * getEncodedContent, which writes plain values straight into the current JSONObject or JSONArray
 * and hands ObjectMap or ArrayMap values to setJsonValues, which recurses into a fresh JSONObject
 * or JSONArray; ArrayMap keys must be decimal indexes. decode parses the string, and
 * getDecodedContent mirrors this: setMapValues turns nested objects into ObjectMap and nested
 * arrays into ArrayMap keyed "0", "1" and so on, so decoded output can be passed back to encode.
 */
package de.pelsavia.framework.utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json extends BasicClass {

	/**
	 * Returns null, after logging, for a null map; otherwise the top level is always a JSONObject,
	 * so the passed map's keys are used as names, never as indexes.
	 */
	public JSONObject encode(Map<String, Object> valuesToEncode) {
		JSONObject jsonObject = null;

		if (valuesToEncode == null) {
			getLogger().error("Fehler beim JSON enkodieren: valuesToEncode -> " + valuesToEncode);
		} else {
			jsonObject = new JSONObject();
			jsonObject = (JSONObject) getEncodedContent(valuesToEncode, jsonObject);

		}

		return jsonObject;
	}

	/**
	 * Returns null for a null string or for text JSONObject cannot parse, so the input must be a
	 * JSON object, not a top-level array. The top-level result is a plain HashMap; only nested
	 * levels use ObjectMap and ArrayMap.
	 */
	public Map<String, Object> decode(String jsonString) {
		Map<String, Object> valuesToReturn = null;

		if (jsonString == null) {
			getLogger().error("kein Decodierung möglich da jsonString -> " + jsonString);
		} else {
			Map<String, Object> containerMap = new HashMap<String, Object>();

			JSONObject jsonContent = null;
			try {
				jsonContent = new JSONObject(jsonString);
			} catch (JSONException e) {
				getLogger().error("Fehler beim JSON dekodieren; e -> " + e);
				return valuesToReturn;
			}

			valuesToReturn = getDecodedContent(jsonContent, containerMap);
		}

		return valuesToReturn;
	}

	// Rekursiver Methodenaufruf um den Stammbaum von weiteren Objects und Arrays
	// ab zu suchen.
	@SuppressWarnings( { "rawtypes", "unchecked" })
	// Da mit Objekten die den Typ des Objekts nicht kennende Casts durchgeführt werden.
	private Object getEncodedContent(Map<String, Object> valuesToEncode, Object result) {
		
		// HashMap order is unspecified, but array slots are filled by parsed index, so order does
		// not decide placement: ArrayMap {"1":"b","0":"a"} puts "b" at 1 with index 0 padded, then
		// "a" at 0, giving ["a","b"].
		for(Map.Entry<String, Object> item : valuesToEncode.entrySet()) {
			String key = item.getKey();
			
			/*
			 * Wenn ein neuer Wert erstellt werden kann, wird an dieser Stelle
			 * die rekursive Methode abgebrochen
			 */
			if (!(isObjectMap(item.getValue())) && 
					!(isArrayMap(item.getValue()))) {
				try {
					if (isJsonObject(result)) {
						((JSONObject)result).put(key, item.getValue());
					} else if (isJsonArray(result)) {
						((JSONArray)result).put(Integer.parseInt(key), item.getValue());
					}
				} catch (JSONException e) {
					getLogger().error(e);						
				}
				
				continue;
			}
			
			// Only ObjectMap or ArrayMap values reach here; any other value, plain HashMaps
			// included, was passed to put as it is.
			setJsonValues(result, key, item.getValue());   
		}
		
		return result;
	}
	
	/**
	 * The value's marker type chooses the nested container, and result's type chooses where it
	 * attaches: by name in a JSONObject, by parsed index in a JSONArray. A non-numeric key under
	 * an array, or a JSONException, is logged and only that entry is dropped.
	 */
	private void setJsonValues(Object result, String key, Object itemValue) {
		/*
		 * Es wurde kein JSONObjekt
		 * oder Array gefunden, daher wird
		 * weiter gesucht. 
		 */
		
		try {
			if (isJsonObject(result)) {
				/* Es handelt sich um eine Map, muss
				 * also auf der Ebene des JSONObjects
				 * angehänkt werden. */
				if (isObjectMap(itemValue)){
					((JSONObject)result).put(key, 
							getEncodedContent((ObjectMap)itemValue, 
									new JSONObject()));					
				} else {
					((JSONObject)result).put(key, 
							getEncodedContent((ArrayMap)itemValue, 
									new JSONArray()));
				}
			} else {
				/* Es handelt sich um einen Array, muss
				 * also auf der Ebene des JSONArray
				 * angehänkt werden. */
				if (isObjectMap(itemValue)){
					((JSONArray)result).put(Integer.parseInt(key), 
							getEncodedContent((ObjectMap)itemValue, 
									new JSONObject()));					
				} else {
					((JSONArray)result).put(Integer.parseInt(key), 
							getEncodedContent((ArrayMap)itemValue, 
									new JSONArray()));
				}				
			}
		} catch (NumberFormatException e) {
			getLogger().error(e);
		} catch (JSONException e) {
			getLogger().error(e);
		}
	}

	/**
	 * Fills result with a JSONObject's members by name or a JSONArray's elements by index string,
	 * recursing through setMapValues for nested containers; any other element leaves result
	 * unchanged. A member whose read fails is logged and skipped, so the map can come back
	 * partial.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getDecodedContent(Object jsonElement, Map<String, Object> result) {
		
		if (jsonElement instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) jsonElement;
			for (Iterator<?> keys = jsonObject.keys(); keys.hasNext();) {
				String key = (String) keys.next();

				try {
					if (isJsonObject(jsonObject.get(key)) || 
							isJsonArray(jsonObject.get(key))) {
						setMapValues(result, jsonObject.get(key), key);
					} else {

						result.put(key, jsonObject.get(key));
					}
				} catch (JSONException e) {
					getLogger().error(e);
				} catch (Exception e) {
					getLogger().error(e);
				}
			}
		}
		if (jsonElement instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) jsonElement;
			
			for (int i = 0; i < jsonArray.length(); i++) {

				try {
					if (isJsonObject(jsonArray.get(i)) || 
							isJsonArray(jsonArray.get(i))) {
						// Index 2 is stored under "2", the form encode later reads back with
						// Integer.parseInt.
						setMapValues(result, jsonArray.get(i), String.valueOf(i));
					} else {
						result.put(String.valueOf(i), jsonArray.get(i));
					} 
				} catch (JSONException e) {
					getLogger().error(e);
				} catch (Exception e) {
					getLogger().error(e);
				} 
			}
		}
		return result;
	}
	
	private void setMapValues(Map<String, Object> result, Object jsonElement, String key) {
		if (isJsonObject(jsonElement)) {
			result.put(key, 
					getDecodedContent(jsonElement, new ObjectMap<String, Object>()));
		} 
		if (isJsonArray(jsonElement)) {
			result.put(key, 
					getDecodedContent(jsonElement, new ArrayMap<String, Object>()));
		}
	}
	
	private boolean isJsonObject(Object object) {
		return object instanceof JSONObject;
	}

	private boolean isJsonArray(Object object) {
		return object instanceof JSONArray;
	}
	
	private boolean isObjectMap(Object object) {
		return object instanceof ObjectMap;
	}

	private boolean isArrayMap(Object object) {
		return object instanceof ArrayMap;
	}
	
	// Nur für weitere Ausdifferenzierung, ob es sich um einen Array, oder
	// ein Object mit key->value Beziehung handelt.
	public class ObjectMap<K, V> extends HashMap<K, V> {
	}

	/**
	 * ObjectMap and ArrayMap add nothing to HashMap; their type alone tells encode whether to
	 * build an object or an array. Both are inner non-static classes, so code outside Json creates
	 * them through an instance, as in json.new ArrayMap<String, Object>().
	 */
	public class ArrayMap<K, V> extends HashMap<K, V> {
	}
}
