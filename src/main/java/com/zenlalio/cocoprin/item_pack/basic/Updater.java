/*
 * Brings the locally installed ‘Basic’ items in line with the server's list. run() does the
 * network and database work: it compares the server's version number with the one saved in
 * preferences, deletes local items the server no longer lists, and drops those already current. It
 * then posts the remaining items to the handler's thread. There startInstall shows a progress
 * dialog, and installNext installs the items one at a time, with each InstallTask's listener
 * starting the next. saveUpdated keeps the saved version as a checkpoint, so the stored value
 * reaches the server version only after the last item installs.
 */
package com.zenlalio.cocoprin.item_pack.basic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.DialogFragmentListener;
import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.item_pack.Callback;
import com.zenlalio.cocoprin.util.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Updater implements Runnable {
	static final String TAG = Updater.class.getSimpleName();
	/**
	 * Shape of the items JSON: a top-level object whose "items" array is read into Item objects.
	 */
	static class Root {
		@Expose(deserialize = true, serialize = false)
		Item[] items;
	}

	ProgressDialogFragment progressDialog;
	Callback callback;
	private final Context context;
	private final FragmentManager fragmentManager;
	/**
	 * Built with the constructing thread's looper, so every post from run() lands on the thread
	 * that created this Updater.
	 */
	private final Handler handler = new Handler();
	private final SharedPreferences prefs;
	private final HttpClient httpClient = new DefaultHttpClient();
	boolean finished = false;
	
	/**
	 * -1 until the first installed item sets it; afterwards it holds the ‘updated’ value of the
	 * group now being installed.
	 */
	private long currentUpdated = -1;
	/**
	 * Set by run(), and -1 when the server couldn't be read; saveUpdated stores it once every item
	 * is in.
	 */
	private long serverVersion;

	public Updater(Context context, FragmentManager fragmentManager) {
		this.context = context;
		this.fragmentManager = fragmentManager;
		this.prefs = context.getSharedPreferences("basic_items_updater", Context.MODE_PRIVATE);
	}

	private String getResString(int id) {
		return context.getString(id);
	}

	/**
	 * Pushes in list order, so the list's last element is on top and is popped first: [a, b, c]
	 * pops c, b, a.
	 */
	private <T> Stack<T> toStack(List<T> it) {
		Stack<T> stack = new Stack<T>();
		for (T item : it) stack.push(item);
		return stack;
	}

	/**
	 * An empty stack means every listed item is current: the server version is stored and the
	 * callback is told at once, without a dialog.
	 */
	private void startInstall(final Stack<Item> items) {
		if (items.empty()) {
			saveUpdated(true, 0);
			if (callback != null) callback.onFinished(true);
			return;
		}
		
		// The maximum equals the item count, and installNext's success path adds 1 per item. A
		// dialog result of 0 reports the current value of finished to the callback; other results
		// are ignored.
		progressDialog = ProgressDialogFragment.newInstance().setTitle(
				getResString(R.string.basic_installing_title)).setMessage(
				getResString(R.string.please_wait)).setMax(items.size())
				.setListener(0, new DialogFragmentListener() {
					@Override
					public void onDialogResult(int request, int result) {
						switch (result) {
						case 0:
							if (callback != null) callback.onFinished(finished);
							break;
						}
					}
				});
		progressDialog.showDialog(fragmentManager);
		
		installNext(items);
	}
	
	/**
	 * Checkpoints progress as items with rising ‘updated’ values install. Example with items
	 * popped as 5, 5, 7, 8: the first 5 sets currentUpdated from -1 and the second matches it.
	 * Then 7 commits 5 and moves on, and 8, the last item, stores serverVersion. An updated value
	 * lower than currentUpdated changes nothing.
	 */
	final void saveUpdated(boolean isFinished, long updated) {
		if (isFinished) {
			prefs.edit().putLong("updated_of_current", serverVersion).commit();
			Log.d(TAG, "Finished installing all!! Current ‘updated’ is " + serverVersion);
		} else if (currentUpdated < 0 || updated == currentUpdated) {
			currentUpdated = updated;
			Log.d(TAG, "Installing items their ‘updated’ are " + currentUpdated);
		} else if (currentUpdated < updated) {
			// current updated's installation is finished.
			prefs.edit().putLong("updated_of_current", currentUpdated).commit();
			Log.d(TAG, "Current ‘updated’ is " + currentUpdated);
			currentUpdated = updated;
		}
	}

	/**
	 * Reads the whole body, joining lines without their breaks, and parses it. A network, I/O or
	 * JSON error, or a body that parses to null, gives an empty list rather than null.
	 */
	private List<Item> fetchItems() {
		Item[] items = null;
		try {
			HttpGet getRequest = new HttpGet(CoCoprinURL.itemsUrl());
			HttpResponse response = httpClient.execute(getRequest);
			final HttpEntity httpEntity = response.getEntity();
			BufferedHttpEntity bhEntity = new BufferedHttpEntity(httpEntity);
			InputStream is = bhEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			StringBuilder json = new StringBuilder();
			String vl = reader.readLine();
			while (vl != null) {
				json.append(vl);
				vl = reader.readLine();
			}
			reader.close();
			vl = json.toString();
			Gson gson = new Gson();
			Root root = gson.fromJson(vl, Root.class);
			if (root != null) items = root.items;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		final List<Item> list = new ArrayList<Item>();
		if (items != null) {
			for (final Item it : items) {
				list.add(it);
			}
		}
		return list;
	}

	/**
	 * Each successful install calls back into this method for the next pop, so only one
	 * InstallTask runs at a time; an empty stack starts nothing.
	 */
	final void installNext(final Stack<Item> stack) {
		// Read before popping, so it reflects only items already done; the dialog listener passes
		// it to the callback.
		finished = progressDialog.isMax();
		if (finished)
			progressDialog.dismiss();
		if (!stack.empty()) {
			final Item it = stack.pop();
			final InstallTask installer = new InstallTask(context, true);
			installer.setQuiet(true);
			installer.setOnFinishedListener(new InstallTask.OnFinishedListener() {
				@Override
				public void onFinished(boolean succeed) {
					if (succeed) {
						saveUpdated(stack.empty(), it.updated);
						progressDialog.incrementProgress(1);
						installNext(stack);
					} else {
						// A failed item stops the chain: the rest stay uninstalled and
						// serverVersion is not saved, so the next run sees a mismatch and tries
						// again.
						progressDialog.dismiss();
						Log.e(TAG, "Error occurred in installing one of ‘Basic’.");
					}
				}
			});
			installer.execute(it);
		}
	}
	
	/**
	 * The body must be a bare decimal number; line breaks are dropped while reading, so "42\n"
	 * gives 42. A network error or a non-numeric body gives -1, which run() treats as failure.
	 */
	private long fetchServerVersion() {
		long result = -1;
		try {
			HttpGet getRequest = new HttpGet(CoCoprinURL.updatedUrl());
            HttpResponse response = httpClient.execute(getRequest);
            final HttpEntity httpEntity = response.getEntity();
            BufferedHttpEntity bhEntity = new BufferedHttpEntity(httpEntity);
            InputStream is = bhEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                            is));
            StringBuilder sbuilder = new StringBuilder();
            String vl = reader.readLine();
            while (vl != null) {
                    sbuilder.append(vl);
                    vl = reader.readLine();
            }
            reader.close();
			vl = sbuilder.toString();
			result = Long.valueOf(vl);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Empties the stack, deleting each item's files and then its database row; the row is deleted
	 * even when its files are missing.
	 */
	private void removeItems(Stack<Item> items) {
		if (items != null) {
			while (!items.isEmpty()) {
				final Item it = items.pop();
				final File file = it.getStorageFile(context);
				if (file != null && file.exists()) {
					final int count = FileUtility.deleteRecursively(file);
					Log.d(TAG, count + " files and directories are removed.");
				} else {
					Log.e(TAG, it.rootName + " not found!! failed to remove..");
				}
				it.delete();
				Log.d(TAG, it.name + " (id:" + it.id + ") was deleted from database.");
			}
		}
	}

	public Updater setCallback(Callback callback) {
		this.callback = callback;
		return this;
	}

	@Override
	public void run() {
		// 0 when nothing has been saved yet.
		final long installed = prefs.getLong("updated_of_current", 0L);
		serverVersion = fetchServerVersion();
		if (serverVersion == -1) {
			Log.e(TAG, "Couldn't get data from server...");
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) callback.onFailure();
				}
			});
		} else if (installed == serverVersion) {
			Log.i(TAG, "All of the installed ‘Basics’ are latest versions!!");
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) callback.onSuccess(installed);
				}
			});
		} else {
			Log.d(TAG, "Needs to Update.");
			final List<Item> data = fetchItems();
			if (data != null) {
				// An empty list, as after a network or JSON error, is told as a failure.
				if (!data.isEmpty()) {
					// Builds a condition matching local rows whose bid is none of the server's
					// ids: ids 3 and 8 give "bid != 3 AND bid != 8".
					StringBuffer whereStrings = null;
					for (final Item it : data) {
						if (whereStrings == null) {
							whereStrings = new StringBuffer();
						} else {
							whereStrings.append(" AND ");
						}
						whereStrings.append("bid != ").append(it.id);
					}
					if (whereStrings != null) {
						List<Item> legacys = new Select().from(Item.class).where(whereStrings.toString()).execute();
						if (!legacys.isEmpty())
							Log.d(TAG, legacys.size() + " legacy items found! they are removed.");
						removeItems(toStack(legacys));
					} else {
						Log.v(TAG, "No legacy item! (-:");
					}
					
					// Walks backwards so that data.remove(i) only shifts entries already checked.
					// An item stays in the list when it is new locally or its local copy has an
					// older ‘updated’ value.
					for (int i = data.size() - 1; i >= 0; i--) {
						final Item item = data.get(i);
						final Item current = new Select().from(Item.class).where("bid = ?", item.id).executeSingle();
						if (current != null) {
							Log.v(TAG, current.name + " has already been installed. comparing updated date...");
							if (current.updated >= item.updated) {
								Log.v(TAG, current.name + ": no need to update.");
								data.remove(i);
							} else {
								Log.d(TAG, "however, " + current.name + " needs updating.");
							}
						}
					}
					
					// startInstall shows a dialog through the FragmentManager and may call the
					// callback, so it runs on the handler's thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							startInstall(toStack(data));
						}
					});
					
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null) callback.onFailure();
						}
					});
				}
			}
		}
	}
}
