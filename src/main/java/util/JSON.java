/*
 * Static helpers reach into nested org.json data with path strings and read or write the node they
 * name. A path names object keys separated by '.' and array elements in brackets, either as a
 * number or as key=value, which picks the first object element whose string field has that value.
 * Reads call getUni, which walks one segment at a time and recurses on the rest. Writes split off
 * the last segment and resolve its parent through the same read path, so parents must already
 * exist. The class also extends JSONObject with chainable setters, and adds file, parse and
 * byte-encoding helpers.
 */
package util;

import com.briveza.log.UcLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSON extends JSONObject {
	
	/**
	 * A numeric key must be in range, and when equal is true it may also be length, the append
	 * slot. Otherwise "id=7" matches {"id":"7"} but not {"id":7}, because only string values are
	 * compared. Any other form gives -1.
	 */
	private static int parseArrayIndex(JSONArray a, String s, boolean equal) {
		if (a == null || s == null || s.length() == 0) {
			return -1;
		}
		
		try {
			int index = Integer.valueOf(s);
			if (index < 0 || index >= (equal ? a.length() + 1 : a.length())) {
				return -1;
			}
			return index;
		} catch (Exception e) {
			int p = s.indexOf("=");
			if (p > 0) {
				String var = s.substring(0, p);
				String val = s.substring(p + 1);
				if (val.length() == 0) {
					return -1;
				}
				for (int i = 0 ; i < a.length(); i += 1) {
					Object o = a.opt(i);
					if (o instanceof JSONObject) {
						JSONObject e1 = (JSONObject) o;
						Object val2 = e1.opt(var);
						if (val2 instanceof String && val2.equals(val)) {
							return i;
						}
					}
				}
				return -1;
			}
		}
		
		return -1;
	}
	
	private static Object extractFromArray(JSONArray a, String s) {
		int index = parseArrayIndex(a, s, false);
		if (index >= 0) {
			return a.opt(index);
		}
		return null;
	}
	
	/**
	 * Class.cast throws ClassCastException on a type mismatch, and JSONObject.NULL is returned
	 * unchanged.
	 */
	public static <T> T getValue(JSONObject o, String key, Class<T> valueType) {
		Object v = o == null || key == null || key.length() == 0 ? null : o.opt(key);
		return valueType.cast(v);
	}
	
	public static <T> T get(JSONArray a, String path, Class<T> valueType) {
		Object v = JSON.getUni(a, path);
		if (JSONObject.NULL.equals(v)) {
			return null;
		}
		
		return valueType.cast(v);
	}
	
	/**
	 * JSONObject.NULL is mapped to null. For example, "a.b[2].c" reads key c of element 2 of array
	 * b inside object a.
	 */
	public static <T> T get(JSONObject o, String path, Class<T> valueType) {
		Object v = JSON.getUni(o, path);
		if (JSONObject.NULL.equals(v)) {
			return null;
		}
		
		return valueType.cast(v);
	}
	
	public static boolean set(JSONObject root, String path, Object value) {
		if (root == null || path == null || path.length() == 0) {
			return false;
		}
		
		String nodePath = null, key = null;
		boolean isArr = false;
		int pi = -1, ai = -1;
		
		// Scans backwards to the last '.' or '['. Any ']' met on the way is recorded in ai, so ai
		// > pi means the bracket is closed.
		for (int i = path.length() - 1; i >= 0; i -= 1) {
			char c = path.charAt(i);
			
			switch (c) {
			case '.':
			case '[':
				pi = i;
				break;
			case ']':
				ai = i;
				break;
			}
			
			if (pi >= 0) break;
		}
		
		// With no separator the path is a single key on root.
		if (pi < 0) {
			// We are at the top level
			try {
				root.put(path, value);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		isArr = path.charAt(pi) == '[';
		if (isArr) {
			if (ai < pi) return false;
			
			// Text after the closing bracket, as in "items[1]name", names a key on the element, so
			// the parent is "items[1]" and the key is "name".
			if (ai != path.length() - 1) {
				isArr = false; // Array should be retrieved, not set
				nodePath = path.substring(0, ai + 1);
				key = path.substring(ai + 1);
			} else {
				// "items[2]" writes element 2 of array items, where the index may equal the array
				// length to append, or may be a key=value selector that replaces its match.
				nodePath = path.substring(0, pi);
				key = path.substring(pi + 1, path.length() - 1);	
			}
		} else {
			nodePath = path.substring(0, pi);
			key = path.substring(pi + 1);
		}
		
		if (isArr) {
			// The parent must already exist, because no intermediate nodes are created.
			JSONArray a = JSON.get(root, nodePath, JSONArray.class);
			if (a == null) return false;
			
			int index = parseArrayIndex(a, key, true);
			if (index < 0) return false;
			
			try {
				a.put(index, value);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			JSONObject o = JSON.get(root, nodePath, JSONObject.class);
			if (o == null) return false;
			
			try {
				o.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Splits off the first segment: the name before the first '.' or '[', then any bracket text up
	 * to the next ']'. An empty name lets a path such as "[0].x" start on an array root. For
	 * example, "a[1].b" on {"a":[{},{"b":5}]} gives name "a", index "1", rest "b", and so 5.
	 */
	private static Object getUni(Object root, String path) {
		if (root == null || path == null || path.length() == 0) {
			return null;
		}
		
		int pi = -1;
		String name = null;
		String index = null;
		String rest = null;
		
		for (int i = 0; i < path.length(); i += 1) {
			char c = path.charAt(i);
			
			if (c == '.' || c == '[') pi = i;
			if (pi >= 0) break;
		}
		if (pi >= 0) {
			name = path.substring(0, pi);
			rest = path.substring(pi + 1);
			if (path.charAt(pi) == '[') {
				pi = rest.indexOf("]");
				index = rest.substring(0, pi);
				rest  = rest.substring(pi + 1);
				if (rest.startsWith(".")) {
					rest = rest.substring(1);
				}
			}
		} else {
			name = path;
		}
		
		if (name.length() > 0) {
			// A non-empty name only applies to an object. If a scalar or array is reached here,
			// null is returned.
			if (!(root instanceof JSONObject)) {
				return null;
			}
			root = ((JSONObject) root).opt(name);
		}
		// Empty brackets "[]" skip the array step and leave root as it is.
		if (index != null && index.length() > 0) {
			if (!(root instanceof JSONArray)) {
				return null;
			}
			JSONArray a = (JSONArray) root;
			root = JSON.extractFromArray(a, index);
		}
		if (rest != null && rest.length() > 0) {
			root = getUni(root, rest);
		}
		
		return root;
	}
	
	public static boolean writeToFile(File file, JSONArray a) {
		if (a == null) {
			return false;
		}
		return FileIo.writeToFile(file, a.toString());
	}

	public static boolean writeToFile(File file, JSONObject o) {
		if (o == null) {
			return false;
		}
		return FileIo.writeToFile(file, o.toString());
	}
	
	/**
	 * Reads the whole file and parses the first JSON value. It returns null if that value is not
	 * of the requested type, or on an I/O or parse error.
	 */
	public static <T> T readFromFile(File file, Class<T> type) {
		if (file != null && file.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				StringBuilder sb = new StringBuilder();
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						if (sb.length() > 0) sb.append('\n');
						sb.append(line);
					}
				} finally {
					FileIo.close(reader);
				}
				JSONTokener t = new JSONTokener(sb.toString());
				Object o = t.nextValue();
				if (o == null || !type.isInstance(o)) {
					return null;
				}
				return type.cast(o);
			} catch (Exception e) {
				UcLog.ex(e);
				return null;
			}
		}
		return null;
	}
	
	public static JSONObject parse(String input) {
		if (input == null) return null;
		
		JSONObject result;
		JSONTokener jt = new JSONTokener(input);
		try {
			// A top-level array or scalar fails this cast, and that failure is caught as null, the
			// same as malformed text.
			result = (JSONObject) jt.nextValue();
		} catch (Exception e) {
			UcLog.ex(e);
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Failures such as a null name are printed, not thrown, and the object is left unchanged, so
	 * chained calls go on.
	 */
	public JSON set(String name, boolean value) {		
		try {
			super.put(name, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
	public JSON set(String name, int value)	{
		try {
			super.put(name, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
	public JSON set(String name, long value)	{
		try {
			super.put(name, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
	public JSON set(String name, double value) {
		try {
			super.put(name, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
	public JSON set(String name, Object value) {
		try {
			// null is stored as JSONObject.NULL so the key stays present, because put with null
			// removes the key.
			super.put(name, value == null ? NULL : value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
	/**
	 * Convert current JSON object to array of bytes using UTF-8 encoding
	 */
	public byte[] toBytes() {
		return JSON.toBytes(this);
	}
	
	public byte[] toBytes(String encoding) {
		return JSON.toBytes(this, encoding);
	}
	
	/**
	 * Convert provided JSON object to array of bytes using UTF-8 encoding
	 */
	public static byte[] toBytes(JSONObject o) {
		return JSON.toBytes(o, "UTF-8");
	}
	
	/**
	 * Returns null if the encoding name is not supported.
	 */
	public static byte[] toBytes(JSONObject o, String encoding) {
		String s;
		byte[] b = null;
		
		s = o.toString();
		try {
			b = s.getBytes(encoding);
		} catch (Exception e) {
			UcLog.ex(e);
			b = null;
		}
		
		return b;
	}
}
