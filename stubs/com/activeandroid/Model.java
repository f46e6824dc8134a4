// Stand-in for ActiveAndroid's Model: a row of the subclass's table, saved and deleted by its Id.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;

public abstract class Model {
	private transient Long mId;

	public Model() {
	}

	public final Long getId() {
		return mId;
	}

	public final void save() {
		ContentValues values = new ContentValues();
		try {
			for (Field f : Cache.columns(getClass())) {
				Object value = f.get(this);
				if (value instanceof Model) value = ((Model) value).getId();
				String name = f.getAnnotation(Column.class).name();
				if (value == null) values.putNull(name);
				else values.put(name, value.toString());
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		String table = Cache.tableName(getClass());
		if (mId == null) mId = Cache.db(getClass()).insert(table, null, values);
		else Cache.db(getClass()).update(table, values, "Id = ?", new String[] { mId.toString() });
	}

	public final void delete() {
		Cache.db(getClass()).delete(Cache.tableName(getClass()), "Id = ?", new String[] { String.valueOf(mId) });
	}

	@SuppressWarnings("unchecked")
	final void read(Cursor cursor) throws IllegalAccessException {
		mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
		for (Field f : Cache.columns(getClass())) {
			int i = cursor.getColumnIndex(f.getAnnotation(Column.class).name());
			if (i < 0 || cursor.isNull(i)) continue;
			// Only String, int, long and Model fields are filled here; fields of other types keep
			// their defaults, whereas ActiveAndroid also reads boolean, float and double fields.
			Class<?> type = f.getType();
			if (type == String.class) f.set(this, cursor.getString(i));
			else if (type == int.class || type == Integer.class) f.set(this, cursor.getInt(i));
			else if (type == long.class || type == Long.class) f.set(this, cursor.getLong(i));
			else if (Model.class.isAssignableFrom(type))
				f.set(this, new Select().from((Class<? extends Model>) type).where("Id = ?", cursor.getLong(i)).executeSingle());
		}
	}
}
