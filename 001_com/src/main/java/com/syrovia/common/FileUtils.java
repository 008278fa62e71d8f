/*
 * Static helpers for file names and for files on disk. Name handling chains getFileName,
 * getExtension and withSuffix, and NameParts builds on them to split a path into a base, a
 * trailing number and a suffix for NameComparator. The disk helpers check for a regular file, copy
 * an InputStream into a file through a 4 KB buffer, and delete files or whole directory trees.
 * Each disk helper catches its exceptions, logs them through the shared "DzCommon" logger and
 * reports failure as false.
 */
package com.syrovia.common;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

public final class FileUtils {
	private static final Logger log = Logger.getLogger("DzCommon");

	private static final Comparator<File> fileComparator = new FileComparator();

	public static final Comparator<String> nameComparator = new NameComparator();

	/**
	 * Splits a path so that names differing only in a trailing number can be ordered numerically.
	 * For "dir/img(12).jpg" it yields baseName "dir/img(", number 12 and suffix ").jpg"; the base
	 * keeps the directory part.
	 */
	public final static class NameParts {
		public final String baseName;
		public final int number;
		public final String suffix;

		public NameParts(String path) {
			// A null or empty path gives an empty base and suffix and number -1, the same as a
			// name without digits.
			if (TextUtils.isEmpty(path)) {
				baseName = "";
				number = -1;
				suffix = "";
				return;
			}

			String suffix = FileUtils.getExtension(path);
			String name = FileUtils.withSuffix(path, null, "");
			if (name.length() > 0) {
				// A closing bracket right after the digits is moved into the suffix, so a name
				// ending in "(12)" still exposes 12.
				char c = name.charAt(name.length() - 1);
				if (c == ')' || c == ']' || c == '}') {
					name = name.substring(0, name.length() - 1);
					suffix = c + suffix;
				}
			}

			int count;
			// At most nine trailing digits are taken, which keeps parseInt within int range
			// (999999999 fits). A longer run leaves its leading digits in the base.
			for (count = 0; count < 9; count++) {
				if (count >= name.length() || !Character.isDigit(name.charAt(name.length() - count - 1))) {
					break;
				}
			}

			if (count > 0) {
				baseName = name.substring(0, name.length() - count);
				number = Integer.parseInt(name.substring(name.length() - count, name.length()));
			} else {
				baseName = name;
				number = -1;
			}
			this.suffix = suffix;
		}
	}

	/**
	 * Returns the last dot and what follows it in the final path segment, e.g. ".gz" for
	 * "a/b.tar.gz". It returns "" when there is no dot and returns null or empty input as given;
	 * dots in directory names are ignored because only the file name is searched.
	 */
	public static String getExtension(String path) {
		String fileName = getFileName(path);
		if (TextUtils.isEmpty(fileName))
			return fileName;
		int pos = fileName.lastIndexOf('.');
		if (pos < 0)
			return "";
		return fileName.substring(pos);
	}

	private static String getFileName(String path) {
		if (TextUtils.isEmpty(path))
			return path;
		int pos = path.lastIndexOf(File.separator);
		if (pos < 0)
			return path;
		return path.substring(pos + 1);
	}

	/**
	 * Rebuilds the path with its extension replaced: the directory is kept, everything from the
	 * last dot of the file name is dropped and suffix is appended, so ("a/b.txt", x, ".bak") gives
	 * "a/b.bak". A null suffix keeps the old extension and "" strips it.
	 */
	public static String withSuffix(String path, String dir, String suffix) {
		if (path == null)
			return null;

		if (TextUtils.isEmpty(path))
			dir = path;
		else {
			int pos = path.lastIndexOf(File.separator);
			if (pos < 0)
				dir = "";
			else
				dir = path.substring(0, pos + 1);
		}

		if (suffix == null) {
			suffix = getExtension(path);
		}

		String name = getFileName(path);
		if (!TextUtils.isEmpty(name)) {
			int dot = name.lastIndexOf('.');
			if (dot >= 0)
				name = name.substring(0, dot);
		}
		return (dir + name + suffix);
	}

	/**
	 * 检查指定文件是否存在。
	 * 
	 * @param path 要检查的完整文件路径
	 * @return 如果文件存在且不是目录返回true，否则返回false
	 */
	public static boolean isFile(String path) {
		if (TextUtils.isEmpty(path))
			return false;

		return checkIsFile(new File(path));
	}

	private static boolean checkIsFile(File f) {
		try {
			if (!f.exists())
				return false;
			return f.isFile() ? true : false;
		} catch (Exception e) {
			log.errorf("DzFile.exists(%s) failed for %s", f.getName(), e.toString());
		}

		return false;
	}

	/**
	 * 复制文件流到文件，目标文件已存在时会被覆盖。
	 * 
	 * @param inputStream 输入流
	 * @param filePath 目标文件路径
	 * @return 复制成功返回true，失败返回false
	 */
	public static boolean copyStreamToFile(InputStream inputStream, String filePath) {
		return writeStreamToFile(inputStream, filePath, true);
	}

	/**
	 * The output stream is closed in finally even when copying fails; the input stream is left
	 * open for the caller.
	 */
	private static boolean writeStreamToFile(InputStream inputStream, String filePath, boolean overwrite) {
		if (inputStream == null)
			return false;
		if (TextUtils.isEmpty(filePath))
			return false;
		boolean result = false;
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(filePath);
			result = copyStream(inputStream, outputStream);
		} catch (FileNotFoundException e) {
			log.errorf("DzFile.copy(.., %s) failed for %s", filePath, e.toString());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private static boolean copyStream(InputStream inputStream, OutputStream outputStream) {
		if (inputStream == null || outputStream == null)
			return false;
		try {
			byte[] buffer = new byte[4096];
			int c;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((c = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, c);
			}
			outputStream.flush();

			return true;
		} catch (IOException e) {
			log.errorf("DzFile.copy(.., ..) failed for %s", e.toString());
		}
		return false;
	}

	/**
	 * 删除文件或文件夹（包括其中的全部内容）。
	 * <p>
	 * 运行过程发生错误时，目录可能只删除了一部分。
	 * 
	 * @param filePath 要删除的路径
	 * @return 删除成功返回true，否则返回false
	 */
	public static boolean deleteFile(String filePath) {
		// A null path makes the File constructor throw; the exception is caught here and reported
		// as false.
		try {
			return deleteSafely(new File(filePath));
		} catch (Exception e) {
			log.errorf("DzFile.delete(%s) failed for %s", filePath, e.toString());
		}
		return false;
	}

	private static boolean deleteSafely(File f) {
		try {
			return deleteRecursive(f, true);
		} catch (Exception e) {
			log.errorf("DzFile.delete(%s) failed for %s", f.getName(), e.toString());
		}

		return false;
	}

	/**
	 * With safety true, a non-empty directory is emptied depth first and then removed; with false,
	 * only files and empty directories are deleted. The walk stops at the first entry that cannot
	 * be deleted, leaves the rest in place and returns false.
	 */
	private static boolean deleteRecursive(File f, boolean safety) {
		try {
			// A missing path counts as failure, so deleting something that is already gone returns
			// false.
			if (!f.exists())
				return false;

			if (f.isFile()) { // 文件
				return f.delete();
			}

			if (!f.isDirectory()) // 非文件夹不处理
				return false;

			File[] pathes = f.listFiles();
			// listFiles returns null when the directory cannot be read; that case is treated like
			// an empty directory and a plain delete is tried.
			if (pathes == null || pathes.length == 0) { // 空文件夹
				return f.delete();
			}

			if (pathes.length > 0 && !safety)
				return false; // 目录非空，但设置了不删除非空文件夹

			for (File p : pathes) {
				if (!deleteRecursive(p, safety)) {
					return false;
				}
			}
			return f.delete();
		} catch (Exception e) {
			log.errorf("DzFile.delete(%s) failed for %s", f.getPath(), e.toString());
		}
		return false;
	}
}
