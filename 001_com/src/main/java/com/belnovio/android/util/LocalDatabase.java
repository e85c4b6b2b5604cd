/*
 * Contract for a local SQL store: table check, statements, row queries and closing.
 */
package com.belnovio.android.util;

import java.util.HashMap;
import java.util.List;

public interface LocalDatabase {
	boolean tableExists(String table);

	void execSQL(String sql);

	List<HashMap<String, Object>> query(String sql);

	void close();
}
