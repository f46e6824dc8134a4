/*
 * Builds the fixed web addresses the app loads or opens, with one static method per page or data
 * file. A few of them add the user's language, which currentLanguage picks from the supported
 * list, so those pages are only ever requested in one of the four listed codes. The rest return
 * constant strings. The class keeps no state, so every call reads the user's language again.
 */
package com.zenlalio.cocoprin.function.web;

import com.zenlalio.cocoprin.Global;
import com.zenlalio.cocoprin.function.account.UserInfo;

public final class CoCoprinURL {
	/**
	 * Order matters because the first entry is the fallback language. The codes go unchanged into
	 * file names, fragments, path segments and query values.
	 */
	private static final String[] supportedLanguages = new String[]{
		"en", "ja", "ko", "th",
	};
	private static final String defaultLanguage = supportedLanguages[0];

	public static final String signupUrl() {
		return String.format("http://app.sketchbook.example/ai/ai-signup.php");
	}

	public static final String loginUrl() {
		return String.format("http://app.sketchbook.example/ai/ai-login.php");
	}

	/** 退会 */
	public static final String calloffUrl() {
		return String.format("http://app.sketchbook.example/ai/ai-calloff.php");
	}

	public static final String reinfoUrl() {
		return String.format("http://app.sketchbook.example/ai/ai-reinfo.php");
	}

	public static final String themesUrl() {
		return String.format("http://app.sketchbook.example/ai/ai-themes.php");
	}

	public static final String updatedUrl() {
		return "http://app.sketchbook.example/ai/basic/updated.txt";
	}

	public static final String itemsUrl() {
		// The language selects a per-language JSON file, so a user whose language is "fr" gets the
		// "en" file.
		return String.format("http://app.sketchbook.example/ai/basic/items_%s.json",
			currentLanguage());
	}

	public static final String imageSaveUrl() {
		return "http://app.sketchbook.example/ai/ai-imgsave.php";
	}

	public static final String selectNoteUrl() {
		return String.format("http://app.sketchbook.example/ai/select-note-a.html");
	}

	public static final String firstNoteUrl() {
		return String.format("http://app.sketchbook.example/ai/first-note-a.html");
	}

	public static final String shopUrl() {
		return String.format("http://app.sketchbook.example/ai/shop-a.html");
	}

	public static final String notesUrl() {
		return "http://app.sketchbook.example/ai/notes-a.html";
	}

	@Deprecated
	public static final String recommendItemListUrl() {
		return "http://app.sketchbook.example/ai/recommend/item_list.json";
	}

	public static final String termsUrl() {
		return String.format("http://app.sketchbook.example/ai/terms-a.html#%s",
			currentLanguage());
	}

	public static final String tempPageUrl() {
		return String.format("http://sketchbook.example/%s/temp03.html",
			currentLanguage());
	}

	public static final String chargeUrl() {
		return "http://app.sketchbook.example/ai/ai-charge.php";
	}

	public static final String shopDeleteBannerUrl() {
		// Reuses the shop page and adds a fragment, leaving the shop page to act on it.
		return shopUrl() + "#delBanner";
	}

	/**
	 * Its host, together with siteUrl's host, is what WebContentsActivity.isContentsHost accepts,
	 * so changing either host changes which pages may open and receive session data.
	 */
	public static final String homeUrl() {
		// The language goes in as a lang query value here, while siteUrl and tempPageUrl put it in
		// the path.
		String q = String.format("?lang=%s", currentLanguage());
		return String.format("http://app.sketchbook.example/ai/app_home/top_a.html%s", q);
	}

	public static final String newsUrl() {
		return String.format("http://app.sketchbook.example/ai/news-a.html");
	}

	public static final String siteUrl() {
		return String.format("http://sketchbook.example/%s/", currentLanguage());
	}

	public static String affiliateUrl() {
		return "https://www.affiliate.example/campaign-pc/?id=18630";
	}

	public static String bannerUrl() {
		return "http://app.sketchbook.example/ai/banner/banner.html?os=a&size=320x50";
	}

	public static String htmlUpdatedUrl() {
		return "http://app.sketchbook.example/ai/htmlupdated.txt";
	}

	/** The user's language if supported, otherwise the default language. */
	private static final String currentLanguage() {
		// The language comes from the stored user info for the global context, and a null or
		// unknown value falls through to the default.
		String lang = UserInfo.getLanguage(Global.getContext());
		boolean supported = false;
		// Scans the whole list with OR, so any match sets the flag. For "ja" the flag becomes
		// true; for "fr" or null it stays false and "en" is returned.
		for (String supportedLanguage : supportedLanguages) {
			supported |= supportedLanguage.equals(lang);
		}
		if (!supported)
			lang = defaultLanguage;
		return lang;
	}
}
