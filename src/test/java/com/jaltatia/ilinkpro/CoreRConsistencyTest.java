package com.jaltatia.ilinkpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import org.junit.Test;

/** androidx.core's classes read the app's own copy of androidx.core.R: each id there must be the one aapt gave. */
public class CoreRConsistencyTest {
	@Test
	public void shippedCoreRMatchesAaptIds() throws Exception {
		for (Class<?> core : androidx.core.R.class.getDeclaredClasses()) {
			Class<?> app = Class.forName("com.jaltatia.ilinkpro.R$" + core.getSimpleName());
			for (Field f : core.getDeclaredFields()) {
				Object expected = app.getField(f.getName()).get(null);
				if (expected instanceof int[])
					assertArrayEquals(core.getSimpleName() + "." + f.getName(), (int[]) expected, (int[]) f.get(null));
				else
					assertEquals(core.getSimpleName() + "." + f.getName(), expected, f.get(null));
			}
		}
	}
}
