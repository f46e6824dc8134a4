// Stand-in for the app's web pages: plain HTML that defines back() and calls the app's bridges.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pages under /ai/ and the site pages. A page that needs the account takes uid and pw from its
 * query; without them its script asks android.getSessionInfo() and loads itself again with them.
 */
final class Pages {
	/** back() of pages shown in WebContentsActivity: page history first, then the app. */
	private static final String HISTORY_BACK = "if (history.length > 1) history.back(); else android.back();";
	private static final String SESSION = "if (window.android && location.search.indexOf('uid=') < 0) {"
		+ " var s = JSON.parse(android.getSessionInfo()); if (s.uid) location.replace(location.pathname + '?uid='"
		+ " + encodeURIComponent(s.uid) + '&pw=' + encodeURIComponent(s.pw) + location.search.replace(/^\\?/, '&') + location.hash); }";

	private Pages() {
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** A JavaScript string literal that is safe inside a single-quoted attribute. */
	static String js(Object o) {
		return StandInServer.GSON.toJson(o);
	}

	static String page(String title, String back, String body) {
		return page(title, back, "", body);
	}

	static String page(String title, String back, String script, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
			+ "<title>" + esc(title) + "</title>\n<script>\nfunction back() { " + back + " }\n" + script + "\n</script></head>\n"
			+ "<body><h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
	}

	static String button(String label, String onclick) {
		return "<button onclick='" + onclick + "'>" + esc(label) + "</button>";
	}

	static String app(String p, StandInServer.Req r) {
		StandInServer.Account a = StandInServer.account(r);
		String session = a == null ? "" : "?uid=" + StandInServer.encode(a.uid) + "&pw=" + StandInServer.encode(a.pw);
		switch (p) {
		case "app_home/top_a.html": return top(r.get("lang"));
		case "news-a.html": return news();
		case "shop-a.html": return shop(a, session, r);
		case "notes-a.html": return notes(a, session, r);
		case "select-note-a.html": return chooseNote(a, "Choose a note");
		case "first-note-a.html": return chooseNote(a, "Choose your first note");
		case "terms-a.html": return terms();
		default: return null;
		}
	}

	/** Links open through the top page's alert("openUrl,...") hook. */
	private static String top(String lang) {
		StringBuilder b = new StringBuilder("<p>Language: " + esc(lang) + "</p>\n<ul>");
		String[][] links = {{"News", "news-a.html"}, {"Shop", "shop-a.html"}, {"My notes", "notes-a.html"}};
		for (String[] link : links) {
			b.append("<li>").append(button(link[0], "alert(" + js("openUrl," + StandInServer.APP + link[1]) + ")")).append("</li>\n");
		}
		for (Map<String, Object> t : Items.themes()) {
			b.append("<li>").append(button("New: " + t.get("tname"),
				"alert(" + js("openUrl," + StandInServer.APP + "shop-a.html#theme" + t.get("id")) + ")")).append("</li>\n");
		}
		return page("CoCoprin", "history.back();", b.append("</ul>").toString());
	}

	/** What the server holds, newest first. */
	private static String news() {
		List<String[]> news = new ArrayList<>();
		for (String[] row : Items.rows("themes/themes.tsv")) {
			news.add(new String[]{row[1], "New theme pack: " + Items.localized(Items.themeData(row[2]), "set", "name", "en")});
		}
		for (String[] row : Items.rows("basic/items.tsv")) news.add(new String[]{row[2], "Basic items updated: " + row[4]});
		news.sort((x, y) -> y[0].compareTo(x[0]));
		StringBuilder b = new StringBuilder("<ul>\n");
		for (String[] n : news) b.append("<li>").append(n[0]).append(": ").append(esc(n[1])).append("</li>\n");
		b.append("</ul>\n").append(button("To the shop", "android.sideTripToShop()")).append(' ')
			.append(button("Our site", "android.openWithBrowser(\"http://sketchbook.example/en/\")"));
		return page("News", HISTORY_BACK, b.toString());
	}

	private static String shop(StandInServer.Account a, String session, StandInServer.Req r) {
		String onload = "";
		String adfree = "";
		if (a != null && r.get("adfree").equals("1")) {
			synchronized (StandInServer.class) {
				if (a.banner == 1) {
					adfree = "<p>Ads are already off.</p>";
				} else if (a.coins < 300) {
					adfree = "<p>Not enough coins.</p>";
				} else {
					a.coins -= 300;
					a.banner = 1;
					onload = "android.deleteBanner();";
					adfree = "<p>Ads are off.</p>";
				}
			}
		}
		StringBuilder b = new StringBuilder("<h2>Theme packs</h2>\n");
		for (Map<String, Object> t : Items.themes()) {
			String root = ((String) t.get("zip")).replaceAll(".*/(.*)\\.zip", "$1");
			Map<String, Object> data = Items.themeData(root);
			b.append("<div id='theme").append(t.get("id")).append("'><img src='").append(StandInServer.APP).append("themes/")
				.append(root).append("/icon.png'> ").append(esc((String) t.get("tname"))).append(" by ")
				.append(esc(Items.localized(data, "meta", "author", "en"))).append(": ")
				.append(Items.count(root, "st", false)).append(" stamps, ").append(Items.count(root, "cr", true))
				.append(" rolling stamps ").append(button("Download", "android.downloadZipItem(" + t.get("id") + ", "
					+ js(t.get("zip")) + ", " + ((Number) t.get("updated")).longValue() + ", " + js(t.get("tname")) + ")"))
				.append("</div>\n");
		}
		b.append("<h2>Coins</h2>\n<p>You have <span id='coins'>").append(a == null ? 0 : a.coins).append("</span> coins.</p>\n")
			.append(button("100 coins", "android.coinCharge(\"coin_100\", \"100 coins\")")).append(' ')
			.append(button("500 coins", "android.coinCharge(\"coin_500\", \"500 coins\")")).append(' ')
			.append(button("Free coins", "android.showCarOfferWall()")).append('\n')
			.append("<p>").append(button("Hide the menu", "android.hideGlobalNavi()")).append(' ')
			.append(button("Show the menu", "android.showGlobalNavi()")).append("</p>\n")
			.append("<h2 id='delBanner'>No more ads</h2>\n").append(adfree).append("<p>300 coins.</p>\n")
			.append(button("Remove ads", "location.replace(" + js(StandInServer.APP + "shop-a.html" + session
				+ (session.isEmpty() ? "?" : "&") + "adfree=1#delBanner") + ")"));
		String script = SESSION + "\nfunction coinChargeEnd(quantity) { var c = document.getElementById('coins');"
			+ " c.textContent = Number(c.textContent) + quantity; }\n"
			+ "window.onload = function() { android.clearCache(" + Items.contentsVersion() + "); " + onload + " };";
		return page("Shop", HISTORY_BACK, script, b.toString());
	}

	private static String notes(StandInServer.Account a, String session, StandInServer.Req r) {
		if (a == null) return page("My notes", HISTORY_BACK, SESSION, "<p>Sign in to see your notes.</p>");
		String onload = "";
		StandInServer.Note renamed = r.get("rename").matches("\\d+") ? StandInServer.note(a, Integer.parseInt(r.get("rename"))) : null;
		if (renamed != null && !r.get("name").isEmpty()) {
			renamed.name = r.get("name");
			onload = "window.onload = function() { android.renameNote(" + renamed.id + ", " + js(renamed.name) + "); };";
		}
		StringBuilder b = new StringBuilder();
		synchronized (StandInServer.class) {
			for (StandInServer.Note n : a.notes) {
				b.append("<h2>").append(esc(n.name)).append("</h2>\n<form action='notes-a.html'>")
					.append("<input type='hidden' name='uid' value='").append(esc(a.uid)).append("'>")
					.append("<input type='hidden' name='pw' value='").append(esc(a.pw)).append("'>")
					.append("<input type='hidden' name='rename' value='").append(n.id).append("'>")
					.append("<input name='name' value='").append(esc(n.name)).append("'><button>Rename</button></form>\n");
				for (int i = 0; i < n.pictures.size(); i++) {
					String url = StandInServer.APP + "notes/" + a.serial + "/" + n.id + "/" + i
						+ (StandInServer.jpeg(n.pictures.get(i)) ? ".jpg" : ".png");
					b.append("<p><img src='").append(url).append("' width='160'> ").append(esc(n.titles.get(i))).append(' ')
						.append(button("Share", "android.share(" + js(url) + ")")).append("</p>\n");
				}
			}
		}
		return page("My notes", HISTORY_BACK, onload, b.toString());
	}

	private static String chooseNote(StandInServer.Account a, String title) {
		if (a == null) return page(title, "android.back();", SESSION, "<p>Sign in to choose a note.</p>");
		StringBuilder b = new StringBuilder("<ul>\n");
		synchronized (StandInServer.class) {
			for (StandInServer.Note n : a.notes) {
				b.append("<li>").append(button(n.name, "android.noteChosen(" + n.id + ", " + js(n.name) + ")")).append("</li>\n");
			}
		}
		b.append("</ul>\n").append(button("Back", "back()"));
		return page(title, "android.back();", b.toString());
	}

	private static String terms() {
		String[][] terms = {
			{"en", "Terms of use", "Prints you upload are kept in your notes. Do not upload pictures of others without their consent."},
			{"ja", "利用規約", "アップロードしたプリはノートに保存されます。他人の写真は本人の同意なしにアップロードしないでください。"},
			{"ko", "이용 약관", "업로드한 사진은 노트에 보관됩니다. 다른 사람의 사진은 동의 없이 올리지 마세요."},
			{"th", "ข้อกำหนดการใช้งาน", "รูปที่อัปโหลดจะเก็บไว้ในสมุดของคุณ ห้ามอัปโหลดรูปผู้อื่นโดยไม่ได้รับความยินยอม"}};
		StringBuilder b = new StringBuilder();
		for (String[] t : terms) {
			b.append("<h2 id='").append(t[0]).append("'>").append(esc(t[1])).append("</h2><p>").append(esc(t[2])).append("</p>\n");
		}
		return page("CoCoprin", "android.back();", b.append(button("Back", "back()")).toString());
	}

	/** http://sketchbook.example/&lt;lang&gt;/ and its temp03.html. */
	static String site(String lang, boolean temp) {
		String body = temp
			? "<p>This page is being prepared.</p>"
			: "<p>CoCoprin: take a photo in a frame, decorate it and share it.</p><p>"
				+ "<a href='" + StandInServer.APP + "terms-a.html#" + esc(lang) + "'>Terms of use</a></p>";
		return page("CoCoprin (" + lang + ")", "android.back();", body + button("Back", "back()"));
	}
}
