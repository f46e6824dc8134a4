/*
 * Holds the user's account data as a Gson-mapped object and keeps it in the private "user_info"
 * shared preferences. parseAndStore turns a server JSON reply into a UserInfo and writes chosen
 * fields to preferences. loadUserInfo reads them back with defaults, and loadUserInfoJson
 * serializes that result. Further static helpers read or write the ad-free flag and the chosen
 * note, and derive a device identifier whose source is remembered in the same preferences.
 */
package com.zenlalio.cocoprin.function.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.zenlalio.cocoprin.item_pack.theme.Theme;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UserInfo {

	private static final String TAG = UserInfo.class.getSimpleName();

	/**
	 * The Expose flags mark which direction each field is meant for. The plain Gson instances here
	 * do not filter on them, so every non-null field is read and written.
	 */
	@Expose(deserialize = true, serialize = true)
	public String uid;
	@Expose(deserialize = true, serialize = false)
	public String nuid;
	@Expose(deserialize = true, serialize = true)
	public String pw;
	@Expose(deserialize = true, serialize = false)
	public String npw;
	@Expose(deserialize = true, serialize = true)
	public String uname;
	@Expose(deserialize = true, serialize = false)
	public String nuname;
	/**
	 * Preset, so every UserInfo serialized by loadUserInfoJson carries the platform value.
	 */
	@Expose(deserialize = false, serialize = true)
	public String platform = "android";
	@Expose(deserialize = false, serialize = true)
	public String lang;
	//新たにかくののID
	@Expose(deserialize = true, serialize = false)
	public Integer noteid;
	//noteidにきめたかくのの名前
	@Expose(deserialize = true, serialize = false)
	public String notename;
	//広告
	@Expose(deserialize = true, serialize = false)
	public Integer banner;
	/**
	 * parseAndStore only logs that themes were received; they are not written to preferences.
	 */
	@Expose(deserialize = true, serialize = false)
	public Theme[] themes;
	//buildVersion
	@Expose(deserialize = false, serialize = true)
	public Integer build;

	/**
	 * Returns null without writing anything when the reply is null, empty, not valid JSON, or
	 * parses to null. Otherwise it writes the fields it finds and returns the parsed object, even
	 * if the commit fails.
	 */
	public static final UserInfo parseAndStore(Context context, String json) {

		if (json == null || json.isEmpty()) {
			Log.e(TAG, "Json is null or empty!!");
			return null;
		}

		UserInfo info = null;
		try {
			info = new Gson().fromJson(json, UserInfo.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}

		if (info == null) {
			Log.e(TAG, "Error");
			return null;
		}

		SharedPreferences pref = getPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		//uid・pw
		if (info.uid == null || info.pw == null) {
			if (info.nuid != null) {
				edit.putString("uid", info.nuid);
				Log.i(TAG, "'uid' is over-written with new uid(" + info.nuid + ")");
			}
			if (info.npw != null) {
				edit.putString("pw", info.npw);
				Log.i(TAG, "'pw' is over-written with new pw.");
			}
		} else if (pref.contains("uid") && pref.contains("pw")) {
			Log.w(TAG, "'uid' and 'pw' have already been stored!!");
		} else {
			edit.putString("uid", info.uid).putString("pw", info.pw);
			Log.i(TAG, "'uid(" + info.uid + ")' and 'pw' are stored.");
		}
		//ネーム（あとで編集可）
		if (info.uname == null) {
			if (info.nuname != null) {
				edit.putString("uname", info.nuname);
				Log.i(TAG, "'uname' is over-written with new uname(" + info.nuname + ")");
			}
		} else if (pref.contains("uname")) {
			Log.w(TAG, "'uname' has already been stored!!");
		} else {
			edit.putString("uname", info.uname);
			Log.i(TAG, "'uname(" + info.uname + ")' is stored.");
		}
		//広告
		if (info.banner != null) {
			// Only banner 1 sets adfree to true; any other number, such as 0 or 2, stores false.
			boolean isAdFree = (info.banner == 1);
			edit.putBoolean("adfree", isAdFree);
			Log.i(TAG, "'adfree(" + isAdFree + ")' is stored.");
		}
		//テーマ
		if (info.themes != null) {
			Log.i(TAG, "'themes' is included.");
		}
		//かくのID
		if (info.noteid != null) {
			//かくの名がnullの場合は空白を代入する
			if (info.notename == null) {
				// A missing name becomes an empty string so it can be decoded and stored. Decoding
				// turns, for example, "a+b%21" into "a b!".
				info.notename = "";
			}
			try {
				//かくの名をデコード
				info.notename = URLDecoder.decode(info.notename, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			edit.putInt("chosen_note_id", info.noteid).putString("chosen_note_name", info.notename);
			Log.i(TAG, "'noteid(" + info.noteid + ")' and 'notename(" + info.notename + ")' are stored.");
		}

		// Nothing is written until this commit, so all the edits above land together.
		if (edit.commit()) {
			Log.i(TAG, "No error occurred while storing user info.");
		}
		return info;
	}

	/**
	 * @return ユーザーの言語
	 */
	public static final String getLanguage(Context context) {
		// Returns the locale's language code, for example "ja" or "en".
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Serializes the object from loadUserInfo, so missing values appear as their defaults rather
	 * than being left out.
	 */
	public static final String loadUserInfoJson(Context context) {
		Gson gson = new Gson();
		return gson.toJson(loadUserInfo(context));
	}

	/**
	 * Never yields null for the fields it reads. Missing strings become "", banner is 1 or 0 from
	 * adfree, noteid is -1 when no note was saved, and build is -1 when the version code cannot be
	 * read.
	 */
	public static final UserInfo loadUserInfo(Context context) {
		SharedPreferences pref = getPreferences(context);
		UserInfo info = new UserInfo();
		info.uid = pref.getString("uid", "");
		info.pw = pref.getString("pw", "");
		info.uname = pref.getString("uname", "");
		info.banner = pref.getBoolean("adfree", false) ? 1 : 0;
		info.lang = getLanguage(context);
		info.noteid = pref.getInt("chosen_note_id", -1);
		info.notename = pref.getString("chosen_note_name", "");
		info.build = getVersionCode(context);
		return info;
	}

	/**
	 * @return ユーザーがサインアップしているかを示す。
	 */
	public static final boolean isLoggedIn(Context context) {
		// Both uid and pw must be non-empty; a stored uid without a stored pw counts as not logged
		// in.
		UserInfo info = UserInfo.loadUserInfo(context);
		return !info.uid.isEmpty() && !info.pw.isEmpty();
	}

	/**
	 * 選んだノートを保存する。
	 */
	public static final boolean saveChosenNote(Context context, int noteId, String noteName) {
		// Returns the commit result, which lets SignUpActivity skip the leave dialog when saving
		// fails.
		if (noteName == null) noteName = "";
		boolean result = getPreferences(context).edit().putInt("chosen_note_id", noteId).
				putString("chosen_note_name", noteName).commit();
		if (result) {
			Log.i(TAG, "'noteid(" + noteId + ")' and 'notename(" + noteName + ")' are stored.");
		}
		return result;
	}

	/**
	 * 広告フリーの状態が変わっていたらTrueを返す。
	 */
	public static final boolean setAdFree(Context context, boolean adfree) {
		// The value is written even when it has not changed. The return value compares with the
		// old value and ignores whether the commit succeeded.
		SharedPreferences pref = getPreferences(context);
		boolean changed = (pref.getBoolean("adfree", false) != adfree);
		pref.edit().putBoolean("adfree", adfree).commit();
		return changed;
	}

	/**
	 * 端末の広告フリーステータスを読み込む。
	 */
	public static boolean isAdFree(Context context) {
		// Defaults to false when nothing has been stored.
		return getPreferences(context).getBoolean("adfree", false);
	}

	/**
	 * 端末固有の番号を取得する。
	 * <p>
	 * 一度でもnull以外の値が得られればそれ以後は常に同じ方法で識別番号を取得する。
	 * どの情報も取得できなかった場合はnullを返す可能性がある。
	 */
	public static String getDeviceIndividual(Context context) {

		// device_individual_type records the source: 0 IMSI, 1 IMEI, 2 Wi-Fi MAC. With -1 all
		// three are tried in that order. IMSI and IMEI count only at exactly 15 characters, while
		// any non-empty MAC counts. Once a type is stored, only that source is tried; for example,
		// with type 1 stored and no device ID available, the method returns null without trying
		// the MAC.
		SharedPreferences pref = getPreferences(context);
		int type = pref.getInt("device_individual_type", -1);
		String result;

		//IMSIが使える場合
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (type == -1 || type == 0) {
			result = manager.getSubscriberId();
			if (result != null && result.length() == 15) {
				pref.edit().putInt("device_individual_type", 0).commit();
				Log.d(TAG, "IMSI(" + result + ") is to be used as the device's individual.");
				return result;
			}
		}
		//次にIMEI
		if (type == -1 || type == 1) {
			result = manager.getDeviceId();
			if (result != null && result.length() == 15) {
				pref.edit().putInt("device_individual_type", 1).commit();
				Log.d(TAG, "IMEI(" + result + ") is to be used as the device's individual.");
				return result;
			}
		}
		//次にMACアドレス
		if (type == -1 || type == 2) {
			result = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
			if (result != null && !result.isEmpty()) {
				pref.edit().putInt("device_individual_type", 2).commit();
				Log.d(TAG, "Wi-Fi MAC address(" + result + ") is to be used as the device's individual.");
				return result;
			}
		}

		Log.w(TAG, "Oops, no string that can be used as device's individual.");
		return null;
	}

	/**
	 * Returns -1 for a null context or when the package lookup fails.
	 */
	private static final int getVersionCode(Context context) {
		int build = -1;
		if (context != null) {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
						PackageManager.GET_ACTIVITIES);
				build = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (build < 0) {
			Log.d(TAG, "failed to get version code");
		}
		return build;
	}

	/**
	 * Every method shares this one preferences file, so keys such as "uid" and "adfree" are common
	 * to all callers.
	 */
	private static final SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}
}
