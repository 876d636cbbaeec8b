package panda0.natalia.crasher.android.record;

import org.json.JSONArray;
import org.json.JSONException;

/** One key and its value in a KeyValueDB table. */
public class KVRecord {
	private final String key;
	private final String value;

	public KVRecord(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/** The whole args array as one value; getArgsFromValue gives it back. */
	public static String getValueFromArgs(Object[] args) {
		JSONArray array = new JSONArray();
		for (Object arg : args) {
			array.put(arg);
		}
		return array.toString();
	}

	public static Object[] getArgsFromValue(String value) {
		try {
			JSONArray array = new JSONArray(value);
			Object[] args = new Object[array.length()];
			for (int i = 0; i < args.length; i++) {
				args[i] = array.get(i);
			}
			return args;
		} catch (JSONException e) {
			throw new IllegalArgumentException(value, e);
		}
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
