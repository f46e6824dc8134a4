// Stand-in for ActiveAndroid's Select: starts a SELECT query over a Model's table, of the columns given or of all (*).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
	private final String[] columns;

	public Select(String... columns) {
		this.columns = columns;
	}

	public From from(Class<? extends Model> table) {
		return new From(table, columns);
	}
}
