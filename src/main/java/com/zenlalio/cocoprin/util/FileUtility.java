/*
 * Static helpers for deleting, copying, moving and reading files. The delete methods walk a tree
 * depth first, children before their parent, so a directory is emptied before its own delete is
 * tried, and each returns how many entries it removed. They differ only in which names they
 * select. moveFile copies first and deletes the source only if the copy succeeds.
 */
package com.zenlalio.cocoprin.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

public class FileUtility {
	/**
	 * フォルダを再帰的に削除します。
	 * @return 削除したファイルの数
	 */
	public static final int deleteRecursively(File path) {
		int count = 0;
		if(path != null) {
			if(path.isDirectory()) {
				for(File f : path.listFiles()) {
					count += deleteRecursively(f);
				}
			}
			// A directory whose children were not all removed fails to delete and is not counted.
			if(path.exists() && path.delete()) count++;
		}
		return count;
	}

	public static final int deleteNamed(File path, String ... names) {
		int count = 0;
		if(path != null) {
			if(path.isDirectory()) {
				for(File f : path.listFiles()) {
					count += deleteNamed(f, names);
				}
			}
			String fileName = path.getName();
			boolean toDelete = false;
			for(String name : names) {
				// Matches names exactly and case-sensitively. With no names nothing is deleted,
				// but the tree is still walked.
				toDelete |= fileName.equals(name);
			}
			if(toDelete && path.exists() && path.delete()) count++;
		}
		return count;
	}

	public static final String getExtension(String fileName, boolean includeDot) {
		String result = null;
		if(fileName != null) {
			int lastIndexOfDot = fileName.lastIndexOf(".");
			// A name with no dot is returned whole. For "a.tar.gz" this gives "gz", or ".gz" when
			// includeDot is true.
			result = (lastIndexOfDot == -1) ? fileName : fileName.substring(
					includeDot ? lastIndexOfDot : lastIndexOfDot + 1);
		}
		return result;
	}
	
	/**
	 * ファイルを移動させます(別のデバイスにでも移動可能)
	 * @param source コピー元
	 * @param target コピー先
	 * @param isDelete ファイル削除の同時にするか否か
	 */
	public static final void moveFile(File source, File target, boolean isDelete) {
		if(copyFile(source, target)) {
			// The source file or tree is removed only after copyFile reports that every file was
			// copied.
			if(isDelete) {
				// コピーのみはfalseで
				boolean deleted = 0 < deleteRecursively(source);
				if(deleted) Log.d("REMOVE", source.toString());
			}
		}
	}

	private static final boolean copyFile(File source, File target) {
		boolean result = false;
		if(source != null && target != null) {
			result = true;
			// A path that is neither a directory nor a file copies nothing and still returns true.
			if(source.isDirectory()) {
				// turn source to children
				for(String name : source.list()) {
					// result stays true only if every child copy succeeds, and a failure does not
					// stop the remaining children.
					result &= copyFile(new File(source, name), new File(target, name));
				}
			} else if(source.isFile()) {
				try {
					// Creates missing parent directories. The log line runs only when mkdirs
					// succeeds.
					if(!target.getParentFile().exists() && target.getParentFile().mkdirs()) {
						Log.d("MKDIR", target.getParent());
					}
					FileInputStream fis = new FileInputStream(source);
					FileChannel fisChannel = fis.getChannel();
					FileOutputStream fos = new FileOutputStream(target);
					FileChannel fosChannel = fos.getChannel();
					long numWritten = 0, numToWrite = fisChannel.size();
					while (numWritten < numToWrite) {
						// transferTo may move fewer bytes than asked, so the loop continues from
						// the count written so far.
						numWritten += fisChannel.transferTo(numWritten, numToWrite, fosChannel);
					}
					fis.close();
					fos.close();
					Log.d("COPY", source + " -> " + target);
				} catch (IOException e) {
					result = false;
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public static final int deleteByPrefix(File path, String ... prefixes) {
		int count = 0;
		if(path != null) {
			if(path.isDirectory()) {
				for(File f : path.listFiles()) {
					count += deleteByPrefix(f, prefixes);
				}
			}
			String fileName = path.getName();
			boolean toDelete = false;
			for(String prefix : prefixes) {
				toDelete |= fileName.startsWith(prefix);
			}
			if(toDelete && path.exists() && path.delete()) count++;
		}
		return count;
	}

	public static final String readFile(File file) {
		String result = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader reader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null) {
				// Each line, including the last, gets a trailing newline.
				sb.append(line + "\n");
			}
			reader.close();
			result = sb.toString();
		} catch(FileNotFoundException e) {
			// A missing file yields an empty string, while other read errors return null.
			Log.e("FileNotFoundException", file.toString() + " is not found!!");
			result = "";
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 指定したファイル名を除いた全てのファイル、フォルダを削除する
	 */
	public static final int deleteExcluding(File rootFolder, String[] fileNames) {
		int count = 0;
		if(rootFolder != null) {
			if(rootFolder.isDirectory()) {
				for(File f : rootFolder.listFiles()) {
					count += deleteExcluding(f, fileNames);
				}
			}
			String fileName = rootFolder.getName();
			// An entry is deleted unless its name equals one of fileNames. The root itself is
			// deleted too unless listed, and a kept directory still has its other contents
			// removed.
			boolean toDelete = true;
			for(String prefix : fileNames) {
				toDelete &= !fileName.equals(prefix); 
			}
			if(toDelete && rootFolder.exists() && rootFolder.delete()) count++;
		}
		return count;
	}
}
