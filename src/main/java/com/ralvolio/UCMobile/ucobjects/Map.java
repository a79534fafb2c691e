/*
 * Wraps a string-to-string Hashtable behind a small get/put API; the UC object constructors read
 * their parsed message fields from it by upper-case key.
 */
package com.ralvolio.UCMobile.ucobjects;

import java.util.Hashtable;

public class Map {
	private Hashtable<String, String> hash;
	public Map() {
		hash = new Hashtable<String, String>();
	}
	public String Get(String key) {
		return hash.get(key);
	}
	public void Put(String key, String value) {
		hash.put(key, value);
	}
	public void Clear() {
		hash = new Hashtable<String, String>();
	}
	public boolean Exists(String key) {
		return hash.containsKey(key);
	}
	/**
	 * Returns def only when the key is absent.
	 */
	public String TryGet(String key, String def) {
		if (hash.containsKey(key)) {
			return Get(key);
		}
		return def;
	}
}
