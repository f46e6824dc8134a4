/*
 * ActiveAndroid model for rows of the themes table, where every column is not null. Gson fills
 * these fields when reading JSON but never writes them out. findAll returns every stored row, and
 * zip is the URL that InstallTask downloads.
 */
package com.zenlalio.cocoprin.item_pack.theme;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.util.List;

@Table(name = "themes")
public class Theme extends Model {
	/**
	 * Stored as tid, which is separate from the row id that Model exposes through getId().
	 */
	@Expose(serialize = false, deserialize = true)
	@Column(name = "tid", notNull = true)
	public int id;

	@Expose(serialize = false, deserialize = true)
	@Column(name = "tname", notNull = true)
	public String tname;

	@Expose(serialize = false, deserialize = true)
	@Column(name = "updated", notNull = true)
	public long updated;

	@Expose(serialize = false, deserialize = true)
	@Column(name = "zip", notNull = true)
	public String zip;

	public Theme() {
		super();
	}

	public Theme(int id, String tname, long updated, String zip) {
		super();
		this.id = id;
		this.tname = tname;
		this.updated = updated;
		this.zip = zip;
	}

	public static final List<Theme> findAll() {
		return new Select().from(Theme.class).execute();
	}
}
