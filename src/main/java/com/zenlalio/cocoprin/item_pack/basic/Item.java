package com.zenlalio.cocoprin.item_pack.basic;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zenlalio.cocoprin.util.FileUtility;

import java.io.File;
import java.util.List;

/**
 * A basic item row in table "basic_items". Gson fills id, name, updated, category and zip from the
 * server list; InstallTask sets rootName and resLocation. The files live under basic/<rootName>,
 * in internal or external app storage as resLocation says.
 */
@Table(name = "basic_items")
public class Item extends Model {
	@Column(name = "bid", notNull = true)
	public int id;

	@Column(name = "name", notNull = true)
	public String name;

	@Column(name = "updated", notNull = true)
	public long updated;

	/**
	 * "stamp", "crcr", "frame" or "font".
	 */
	@Column(name = "category", notNull = true)
	public String category;

	/**
	 * URL of the item's zip.
	 */
	@Column(name = "zip", notNull = true)
	public String zip;

	/**
	 * The only root entry of the zip: a directory, or the font file.
	 */
	@Column(name = "root_name")
	public String rootName;

	@Column(name = "res_location")
	public int resLocation;

	public Item() {
	}

	private static List<Item> findByCategory(String category) {
		// Tabs map to list positions, so the order must stay stable.
		return new Select().from(Item.class).where("category = ?", category).orderBy("bid ASC").execute();
	}

	public static List<Item> getCrcrItems() {
		return findByCategory("crcr");
	}

	public static List<Item> getStampItems() {
		return findByCategory("stamp");
	}

	public static List<Item> getFrameItems() {
		return findByCategory("frame");
	}

	public static List<Item> getFontItems() {
		return findByCategory("font");
	}

	public static List<Item> getItemsByResLocation(int where) {
		return new Select().from(Item.class).where("res_location = ?", where).execute();
	}

	private File getStorageFile(Context context, int location) {
		return new File(location == 1 ? context.getExternalFilesDir(null) : context.getFilesDir(),
				"basic/" + rootName);
	}

	public File getStorageFile(Context context) {
		return getStorageFile(context, resLocation);
	}

	/**
	 * Returns false only when the item is already external.
	 */
	public boolean moveToExternal(Context context) {
		if (resLocation == 1) return false;
		FileUtility.moveFile(getStorageFile(context, 0), getStorageFile(context, 1), true);
		resLocation = 1;
		save();
		return true;
	}

	/**
	 * Returns true only when a move was made.
	 */
	public boolean moveToInternal(Context context) {
		if (resLocation == 0) return false;
		FileUtility.moveFile(getStorageFile(context, 1), getStorageFile(context, 0), true);
		resLocation = 0;
		save();
		return true;
	}
}
