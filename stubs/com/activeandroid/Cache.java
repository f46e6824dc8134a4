// Stand-in for ActiveAndroid's Cache: holds the app database and creates each Model's table from its @Table/@Column fields.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Cache {
	private static SQLiteDatabase db;
	private static final Set<Class<?>> created = new HashSet<Class<?>>();

	public static synchronized void open(Context context) {
		db = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
		created.clear();
	}

	/** The database, once the table of type exists. */
	public static synchronized SQLiteDatabase db(Class<?> type) {
		if (created.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
					.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : columns(type)) {
				Column c = f.getAnnotation(Column.class);
				// Every field that is not a String gets an INTEGER column here, whereas
				// ActiveAndroid maps float and double fields to REAL and byte arrays to BLOB.
				sql.append(", ").append(c.name()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
				if (c.notNull()) sql.append(" NOT NULL");
			}
			db.execSQL(sql.append(")").toString());
		}
		return db;
	}

	public static String tableName(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(Column.class)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Model> List<T> query(Class<? extends Model> type, String sql, String[] args) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = db(type).rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				java.lang.reflect.Constructor<? extends Model> ctor = type.getDeclaredConstructor();
				ctor.setAccessible(true);
				Model model = ctor.newInstance();
				model.read(cursor);
				list.add((T) model);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}
}
