// Stand-in for ActiveAndroid's From: builds SELECT <columns, or * as ActiveAndroid does> FROM <table> [JOIN ..] [WHERE ..] [ORDER BY ..] and reads the rows into models; where-values are bound as parameters.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.List;

public final class From {
	private final Class<? extends Model> type;
	private final String[] columns;
	private final StringBuilder joins = new StringBuilder();
	private String alias;
	private String where;
	private String orderBy;
	private String[] args;

	From(Class<? extends Model> type, String[] columns) {
		this.type = type;
		this.columns = columns;
	}

	public From as(String alias) {
		this.alias = alias;
		return this;
	}

	public Join join(Class<? extends Model> table) {
		return new Join(this, table);
	}

	From addJoin(String clause) {
		joins.append(' ').append(clause);
		return this;
	}

	public From where(String clause) {
		where = clause;
		return this;
	}

	public From where(String clause, Object... args) {
		where = clause;
		this.args = new String[args.length];
		for (int i = 0; i < args.length; i++) this.args[i] = String.valueOf(args[i]);
		return this;
	}

	public From orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	private String toSql() {
		String table = Cache.tableName(type);
		return "SELECT " + (columns.length > 0 ? String.join(", ", columns) : "*") + " FROM " + table
				+ (alias != null ? " AS " + alias : "") + joins
				+ (where != null ? " WHERE " + where : "")
				+ (orderBy != null ? " ORDER BY " + orderBy : "");
	}

	public <T extends Model> List<T> execute() {
		return Cache.query(type, toSql(), args);
	}

	public <T extends Model> T executeSingle() {
		List<T> list = Cache.query(type, toSql() + " LIMIT 1", args);
		return list.isEmpty() ? null : list.get(0);
	}
}
