/*
 * Holds face detection output that Gson reads from detect_result.json in the app's files
 * directory. It has an img string and an array of faces, and each face carries rect, leye, reye,
 * nose and mouth integer arrays.
 */
package com.zenlalio.cocoprin.function.paint.photo;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.zenlalio.cocoprin.util.FileUtility;

import java.io.File;

public class DetectResult {
	@Expose(deserialize = true)
	private String img;
	@Expose(deserialize = true)
	public Face[] faces;

	/**
	 * A faces entry missing from the JSON leaves the array null, which counts as zero faces.
	 */
	public int getFaceCount() {
		return faces == null ? 0 : faces.length;
	}

	/**
	 * Returns null when Gson rejects the JSON syntax; otherwise it returns the parsed object.
	 */
	public static final DetectResult load(Context context) {
		final File jsonFile = new File(context.getFilesDir(), "detect_result.json");
		final DetectResult jsonDetectResult;
		try {
			final String json = FileUtility.readFile(jsonFile);
			jsonDetectResult = new Gson().fromJson(json, DetectResult.class);
		} catch (final JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
		return jsonDetectResult;
	}

	public static class Face {
		@Expose(deserialize = true)
		private int[] rect;
		@Expose(deserialize = true)
		private int[] leye;
		@Expose(deserialize = true)
		private int[] reye;

		/**
		 * Deprecated fields are still exposed for deserialization, so older JSON containing them
		 * still parses.
		 */
		@Deprecated
		@Expose(deserialize = true)
		private int[] nose;
		@Deprecated
		@Expose(deserialize = true)
		private int[] mouth;

	}
}
