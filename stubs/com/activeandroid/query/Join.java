// Stand-in for ActiveAndroid's Join: a JOIN clause of a From query.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Join {
	private final From from;
	private final Class<? extends Model> type;
	private String alias;

	Join(From from, Class<? extends Model> type) {
		this.from = from;
		this.type = type;
	}

	public Join as(String alias) {
		this.alias = alias;
		return this;
	}

	public From on(String on) {
		Cache.db(type);
		return from.addJoin("JOIN " + Cache.tableName(type) + (alias != null ? " AS " + alias : "") + " ON " + on);
	}
}
