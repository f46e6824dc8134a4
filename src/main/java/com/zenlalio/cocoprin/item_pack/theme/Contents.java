/*
 * Database row in table item_packs describing one installed theme pack: its metadata, a Base64 PNG
 * icon, and three comma-separated lists of file names for stamps, frames and crcrs. The file
 * getters split a list, drop empty names, sort them and resolve each name inside the pack's
 * directory. That directory is themes/<serial> under internal or external app storage, as chosen
 * by resLocation. moveToExternal and moveToInternal move the directory and save the new
 * resLocation, so the getters follow the files. Static helpers run ActiveAndroid queries over all
 * rows.
 */
package com.zenlalio.cocoprin.item_pack.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zenlalio.cocoprin.util.FileUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Table(name = "item_packs")
public class Contents extends Model {

	@Column(name = "serial", notNull = true)
	public String serial;

	@Column(name = "Theme", notNull = true)
	public Theme theme;

	@Column(name = "set_name", notNull = true)
	public String packName;

	@Column(name = "author", notNull = true)
	public String author;

	@Column(name = "my_ver", notNull = true)
	public int myVersion;

	@Column(name = "num_stamp", notNull = true)
	public int numOfStamp;

	/**
	 * Comma-separated file names, such as "s1.png,s2.png", resolved relative to getThemeDir.
	 */
	@Column(name = "cs_stamp_files", notNull = true)
	public String stamps;

	@Column(name = "num_frame", notNull = true)
	public int numOfFrame;

	@Column(name = "cs_frame_files", notNull = true)
	public String frames;

	@Column(name = "num_crcr", notNull = true)
	public int numOfCrcr;

	@Column(name = "cs_crcr_files", notNull = true)
	public String crcrs;

	/**
	 * Changed only through setIcon, and holds Base64 text of PNG bytes.
	 */
	@Column(length = -1, name = "base64encoded_icon", notNull = true)
	private String encodedIcon;

	@Column(name = "format_ver", notNull = true)
	public int formatVersion;

	@Column(name = "copyright", notNull = true)
	public String copyright;

	/**
	 * 0 or unset means internal storage and 1 means external; getThemeDir treats any other value
	 * as internal.
	 */
	@Column(name = "res_location")
	public int resLocation;

	public Contents() {
	}

	@Deprecated
	public String[] getStampNames() {
		// A limit of 0 drops trailing empty names: "b,a," gives [a, b]. The one empty name of an
		// empty string is dropped when sorting, so a pack without stamps gives none.
		return sortedArray(stamps.split(",", 0));
	}

	public File[] getStampFiles(final Context context) {
		return resolveFiles(getThemeDir(context), getStampNames());
	}

	@Deprecated
	public String[] getFrameNames() {
		return sortedArray(frames.split(",", 0));
	}

	public File[] getFrameFiles(final Context context) {
		return resolveFiles(getThemeDir(context), getFrameNames());
	}

	@Deprecated
	public String[] getCrcrNames() {
		return sortedArray(crcrs.split(",", 0));
	}

	public File[] getCrcrFiles(final Context context) {
		return resolveFiles(getThemeDir(context), getCrcrNames());
	}

	/**
	 * Returns one File per name, in the same order; an empty names array gives an empty result.
	 */
	private File[] resolveFiles(final File dir, final String[] names) {
		final File[] result = new File[names.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new File(dir, names[i]);
		}
		return result;
	}

	/**
	 * The sort uses String.compareTo, which is case-sensitive and goes character by character:
	 * "s10.png" comes before "s2.png", and "B" before "a".
	 */
	private String[] sortedArray(final String[] from) {
		final List<String> list = new ArrayList<String>();
		for (String s : from) {
			if (!s.isEmpty()) list.add(s);
		}
		Collections.sort(list, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareStrings((String) lhs, (String) rhs);
			}

			private int compareStrings(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
		});
		return list.toArray(new String[0]);
	}

	/**
	 * BitmapFactory returns null when the decoded bytes aren't an image it can read.
	 */
	public Bitmap getIcon() {
		return decodeIcon(this.encodedIcon);
	}

	/**
	 * Returns false and keeps the old icon when icon is null. The new value is not saved to the
	 * database here.
	 */
	public boolean setIcon(final Bitmap icon) {
		boolean success = false;
		if (icon != null) {
			final String encoded = encodeIcon(icon);
			if (encoded != null) {
				this.encodedIcon = encoded;
				success = true;
			}
		}
		return success;
	}

	private String encodeIcon(final Bitmap image) {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		final byte[] byteArray = byteArrayOutputStream.toByteArray();
		final String encodedImage = Base64.encodeToString(byteArray,
				Base64.DEFAULT);
		try {
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return encodedImage;
	}

	private Bitmap decodeIcon(final String encoded) {
		final byte[] decodedByte = Base64.decode(encoded, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}

	public static final List<Contents> getAll() {
		return new Select().from(Contents.class).execute();
	}

	/**
	 * Packs that have frames but no stamps or crcrs are not returned.
	 */
	public static final List<Contents> findWithResources() {
		return new Select().from(Contents.class)
				.where("num_stamp > 0 OR num_crcr > 0")
				.execute();
	}

	/**
	 * Joins each pack to its Theme row by id and orders by that theme's tid; only the pack's own
	 * columns are selected.
	 */
	public static final List<Contents> getAllOrderedByTheme() {
		return new Select("c.*").from(Contents.class).as("c").join(Theme.class).as("t").on("c.Theme = t.Id")
				.orderBy("t.tid ASC").execute();
	}

	public static final List<Contents> findByResLocation(final int where) {
		return new Select().from(Contents.class).where("res_location = ?", where).execute();
	}

	public File getInternalDir(final Context context) {
		return new File(context.getFilesDir(), "themes/" + this.serial);
	}

	public File getExternalDir(final Context context) {
		return new File(context.getExternalFilesDir(null), "themes/" + this.serial);
	}

	public File getThemeDir(final Context context) {
		File dir;
		switch (resLocation) {
		case 1:
			dir = getExternalDir(context);
			break;
		default:
			dir = getInternalDir(context);
			break;
		}
		return dir;
	}

	/**
	 * Returns false only when the pack is already external. Otherwise it moves the files, saves
	 * resLocation = 1 and returns true whatever moveFile did.
	 */
	public boolean moveToExternal(Context context) {
		boolean success = true;
		if (resLocation == 1) {
			// do nothing!
			success = false;
		} else {
			FileUtility.moveFile(getInternalDir(context), getExternalDir(context), true);
			this.resLocation = 1;
			this.save();
		}
		return success;
	}

	/**
	 * Mirrors moveToExternal: returns false only when resLocation is already 0.
	 */
	public boolean moveToInternal(Context context) {
		boolean success = false;
		if (resLocation == 0) {
			// do nothing!
		} else {
			FileUtility.moveFile(getExternalDir(context), getInternalDir(context), true);
			this.resLocation = 0;
			this.save();
			success = true;
		}
		return success;
	}

}
