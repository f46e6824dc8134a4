// Stand-in for the app's item server: basic items and theme packs read from the data folder.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * data/basic/items.tsv: id, category (stamp, crcr, frame, font), updated, root (folder or font
 * file under data/basic), then the name in en, ja, ko, th. data/themes/themes.tsv: id, updated,
 * root (folder under data/themes holding data.json, icon.png, st/, cr/, fr/).
 */
final class Items {
	private static final List<String> LANGS = List.of("en", "ja", "ko", "th");

	private Items() {
	}

	static List<String[]> rows(String tsv) {
		List<String[]> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(new File(StandInServer.data, tsv).toPath(), StandardCharsets.UTF_8)) {
				if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t"));
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server: no " + tsv + " under " + StandInServer.data.getAbsolutePath(), e);
		}
		return rows;
	}

	static List<Map<String, Object>> basicItems(String lang) {
		List<Map<String, Object>> items = new ArrayList<>();
		for (String[] row : rows("basic/items.tsv")) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", Integer.parseInt(row[0]));
			item.put("name", row[4 + LANGS.indexOf(lang)]);
			item.put("updated", Long.parseLong(row[2]));
			item.put("category", row[1]);
			item.put("zip", StandInServer.APP + "basic/zip/" + row[3] + ".zip");
			items.add(item);
		}
		return items;
	}

	static long basicUpdated() {
		long max = 0;
		for (String[] row : rows("basic/items.tsv")) max = Math.max(max, Long.parseLong(row[2]));
		return max;
	}

	static long contentsVersion() {
		long max = basicUpdated();
		for (String[] row : rows("themes/themes.tsv")) max = Math.max(max, Long.parseLong(row[1]));
		return max;
	}

	static File basicRoot(String root) {
		for (String[] row : rows("basic/items.tsv")) if (row[3].equals(root)) return new File(StandInServer.data, "basic/" + root);
		return null;
	}

	static File themeRoot(String root) {
		for (String[] row : rows("themes/themes.tsv")) if (row[2].equals(root)) return new File(StandInServer.data, "themes/" + root);
		return null;
	}

	/** The pack's data.json as maps. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> themeData(String root) {
		try {
			String json = new String(Files.readAllBytes(new File(themeRoot(root), "data.json").toPath()), StandardCharsets.UTF_8);
			return StandInServer.GSON.fromJson(json, Map.class);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static String localized(Map<String, Object> data, String part, String field, String lang) {
		Map<String, String> names = (Map<String, String>) ((Map<String, Object>) data.get(part)).get(field);
		return names.containsKey(lang) ? names.get(lang) : names.get("en");
	}

	/** The packs as the app's Theme reads them: id, tname, updated, zip. */
	static List<Map<String, Object>> themes() {
		List<Map<String, Object>> themes = new ArrayList<>();
		for (String[] row : rows("themes/themes.tsv")) {
			Map<String, Object> theme = new LinkedHashMap<>();
			theme.put("id", Integer.parseInt(row[0]));
			theme.put("tname", localized(themeData(row[2]), "set", "name", "en"));
			theme.put("updated", Long.parseLong(row[1]));
			theme.put("zip", StandInServer.APP + "themes/" + row[2] + ".zip");
			themes.add(theme);
		}
		return themes;
	}

	/** Every pack, newest first, as an icon linking to its place in the shop. */
	static String recommended() {
		List<String[]> rows = rows("themes/themes.tsv");
		rows.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
		List<Map<String, String>> items = new ArrayList<>();
		for (String[] row : rows) {
			Map<String, String> item = new LinkedHashMap<>();
			item.put("icon_url", StandInServer.APP + "themes/" + row[2] + "/icon.png");
			item.put("link_url", StandInServer.APP + "shop-a.html#theme" + row[0]);
			items.add(item);
		}
		return StandInServer.GSON.toJson(Map.of("recommended_items", items));
	}

	static int count(String root, String sub, boolean dirs) {
		File[] files = new File(themeRoot(root), sub).listFiles();
		int n = 0;
		if (files != null) for (File f : files) if (f.isDirectory() == dirs) n++;
		return n;
	}
}
