/*
 * Reads data.json from an unzipped item pack into nested Gson classes, then builds and saves a
 * Contents row for the pack. The constructor parses the file twice: first at version 0 to get
 * format_version, then at that version (at least 1), so fields marked @Since(1) are filled.
 * install checks that the serial isn't stored yet and that theme is set. It then fills Contents
 * from the JSON and from counts and comma lists of files under st, cr and fr, and finally saves
 * the theme and then the contents. The getters read the parsed root, so construction must succeed
 * before any of them is called.
 */
package com.zenlalio.cocoprin.item_pack.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.Since;
import com.zenlalio.cocoprin.item_pack.InstallException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class ThemeSerializer {
	// Fields
	private final Context context;
	/**
	 * Root of the unzipped pack; data.json, icon.png and the st, cr and fr folders are all looked
	 * up under it.
	 */
	private final File itemDir;
	private final JsonRoot jsonRoot;
	private final Theme theme;

	static class JsonRoot {
		@Expose(deserialize = true)
		@Since(0)
		public Meta meta;

		@Expose(deserialize = true)
		@Since(1)
		public Set set;
	}

	static class Meta extends Model {
		@Expose(deserialize = true)
		@Since(0)
		public int format_version;

		@Expose(deserialize = true)
		@Since(1)
		public int my_version;

		@Expose(deserialize = true)
		@Since(1)
		public String serial;

		@Expose(deserialize = true)
		@Since(1)
		public Universal author;

		@Expose(deserialize = true)
		@Since(1)
		public String copyright;
	}

	static class Set {
		@Expose(deserialize = true)
		@Since(1)
		public Universal name;
	}

	static class Universal {
		@Expose(deserialize = true)
		@Since(1)
		public String en;

		@Expose(deserialize = true)
		@Since(1)
		public String zh;

		@Expose(deserialize = true)
		@Since(1)
		public String ja;

		/**
		 * Returns ja or zh only when the code matches exactly and that text exists; any other case
		 * falls back to en, which may itself be null. For example, localize("fr") returns en.
		 */
		public String localize(String langCode) {
			if (ja != null && langCode.equals("ja")) return ja;
			if (zh != null && langCode.equals("zh")) return zh;
			return en;
		}
	}

	// Constructors
	public ThemeSerializer(Context c, File unzippedDir, Theme theme) {
		context = c;
		itemDir = unzippedDir;
		this.theme = theme;

		// reads data.json once with version 0 to get its format_version,
		// then reads it again with that version (0 or none is read as 1).
		final File dataJson = new File(unzippedDir, "data.json");
		// A missing file yields an empty string, which Gson parses to null and the check below
		// rejects; an IOException while reading leaves null.
		final String toRead = readFile(dataJson);
		GsonBuilder gsonBuilder = new GsonBuilder();
		// At version 0 Gson skips every field marked @Since(1), so only meta.format_version is
		// filled here.
		JsonRoot temp = gsonBuilder.setVersion(0).create().fromJson(toRead, JsonRoot.class);
		if (temp == null) throw new JsonSyntaxException("data.json is missing or empty");

		// Example: format_version 0 or absent is read at version 1; format_version 2 is read at
		// version 2, which includes fields with @Since up to 2.
		jsonRoot = gsonBuilder.setVersion(Math.max(1, temp.meta.format_version)).create()
			.fromJson(toRead, JsonRoot.class);
	}

	private String readFile(File f) {
		String json = null;
		try {
			FileInputStream fis = new FileInputStream(f);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String temp = "";
			// temp starts as the empty string, so the first pass appends nothing; readLine drops
			// line breaks, so lines are joined with no separator.
			while (temp != null) {
				sb.append(temp);
				temp = br.readLine();
			}
			br.close();
			json = sb.toString();
		} catch(final FileNotFoundException e) {
			Log.e("FileNotFoundException", f.toString() + " is not found!!");
			json = "";
		} catch (final IOException e) {
			e.printStackTrace();
		}

		return json;
	}

	// Methods
	public Contents install(int location) throws InstallException, ContentsException {
		// Any stored Contents with the same serial aborts the install before anything is written.
		if (!new Select().from(Contents.class).where("serial = ?", this.getSerial()).execute().isEmpty()) {
			throw new InstallException(
				"Same item had already been installed!! If update (overwrite) this "
				+ "item, need to be uninstalled prior.");
		} else if (theme == null) {
			throw new InstallException("“theme” shouldn't be null!!");
		}

		// Language code of the current locale, for example "ja", used to choose author and pack
		// name.
		final String locale = context.getResources().getConfiguration().locale.getLanguage();
		Contents contents = new Contents();
		contents.theme = theme;
		contents.resLocation = location;
		contents.myVersion = jsonRoot.meta.my_version;
		// Values below 1, including an absent field read as 0, are stored as 1.
		if (contents.myVersion < 1) {
			Log.i("install item-pack", "“my_version” must be > 0, it is written as 1.");
			contents.myVersion = 1;
		}
		contents.formatVersion = jsonRoot.meta.format_version;
		if (contents.formatVersion < 1) {
			Log.i("install item-pack", "“format_version” must be > 0, it is written as 1.");
			contents.formatVersion = 1;
		}
		contents.serial = this.getSerial();
		if (contents.serial == null) {
			throw new ContentsException("“serial” must be not null");
		}
		contents.author = this.getAuthor(locale);
		if (contents.author == null) {
			throw new ContentsException("At least, “en” must be not null");
		}
		contents.copyright = this.getCopyright();
		if (contents.copyright == null) {
			throw new ContentsException("“copyright” must be not null");
		}
		contents.packName = this.getPackName(locale);
		if (contents.packName == null) {
			throw new ContentsException("At least, “en” must be not null");
		}
		// getIcon returns null when icon.png can't be decoded; a false result from setIcon aborts
		// the install.
		final boolean succeeded = contents.setIcon(this.getIcon());
		if (!succeeded) {
			throw new ContentsException("“icon.png” is not found");
		}
		contents.numOfStamp = this.countStamps();
		contents.numOfCrcr = this.countCrcrs();
		contents.numOfFrame = this.countFrames();
		contents.stamps = this.listStamps();
		contents.crcrs = this.listCrcrs();
		contents.frames = this.listFrames();
		// The theme is saved once every check has passed, just before the Contents row that
		// refers to it.
		theme.save();
		contents.save();
		Log.i("install item-pack", "Succeed to install " + contents.packName);

		return contents;
	}

	public String getSerial() { return jsonRoot.meta.serial; }
	public String getAuthor(String language) { return jsonRoot.meta.author.localize(language); }
	public String getCopyright() { return jsonRoot.meta.copyright; }
	public String getPackName(String language) { return jsonRoot.set.name.localize(language); }

	public Bitmap getIcon() {
		final File iconFile = new File(itemDir, "icon.png");
		final BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(iconFile.toString(), bfOptions);

		// If the size of Bitmap is too huge, even though a little, then too much
		// memory may be consumed.
		bfOptions.inSampleSize = 1;
		// Doubles inSampleSize until both scaled sides are at most 320. For example, 1000x600
		// gives 500x300 at 2 and 250x150 at 4, so 4 is used. If the bounds pass fails, the sizes
		// are not positive and the loop stops at 1.
		while (bfOptions.outWidth / bfOptions.inSampleSize > 320
			|| bfOptions.outHeight / bfOptions.inSampleSize > 320) {
			bfOptions.inSampleSize *= 2;
		}
		bfOptions.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(iconFile.toString(), bfOptions);
	}

	/**
	 * Counts every entry directly under st, files and folders alike; a missing folder gives 0.
	 */
	private int countStamps() {
		final File dir = new File(itemDir, "st");
		String[] files = dir.list();
		if (files == null) return 0;
		return files.length;
	}

	/**
	 * Counts only the subdirectories of cr.
	 */
	private int countCrcrs() {
		int num = 0;
		final File dir = new File(itemDir, "cr");
		File[] files = dir.listFiles();
		if (files == null) return 0;
		for (File f : files) if (f.isDirectory()) ++num;
		return num;
	}

	/**
	 * Counts the entries one level down in each fr subfolder; listFiles returns null for a plain
	 * file directly under fr, so that file is skipped.
	 */
	private int countFrames() {
		int num = 0;
		final File frameRoot = new File(itemDir, "fr");
		File[] subdirs = frameRoot.listFiles();
		if (subdirs == null) return 0;
		for (File dir : subdirs) {
			File[] files = dir.listFiles();
			if (files == null) continue;
			num += files.length;
		}
		return num;
	}

	/**
	 * Each list ends with a trailing comma; for example, st holding a.png and b.png gives
	 * "st/a.png,st/b.png,". A missing folder gives the empty string.
	 */
	private String listStamps() {
		final File dir = new File(itemDir, "st");
		String[] files = dir.list();
		if (files == null) return "";
		StringBuilder sb = new StringBuilder();
		for (String file : files) sb.append("st/").append(file).append(",");
		return sb.toString();
	}

	/**
	 * Lists every entry under cr, not only folders, so it can hold more items than countCrcrs
	 * counts.
	 */
	private String listCrcrs() {
		final File dir = new File(itemDir, "cr");
		String[] dirs = dir.list();
		if (dirs == null) return "";
		StringBuilder sb = new StringBuilder();
		for (String subdir : dirs) sb.append("cr/").append(subdir).append(",");
		return sb.toString();
	}

	/**
	 * Paths keep the frame folder name; for example, file 1.png in fr/x gives "fr/x/1.png,".
	 */
	private String listFrames() {
		final File frameRoot = new File(itemDir, "fr");
		File[] frameDirs = frameRoot.listFiles();
		if (frameDirs == null) return "";
		StringBuilder sb = new StringBuilder();
		for (File dir : frameDirs) {
			String[] files = dir.list();
			if (files == null) continue;
			for (String file : files) sb.append("fr/").append(dir.getName()).append("/")
				.append(file).append(",");
		}
		return sb.toString();
	}
}
