/*
 * Static helpers for file names and files. They split a path into directory, name and extension
 * using File.separator and the last dot, test for an existing regular file, copy an input stream
 * into a file, and delete files or whole directory trees. File-system and I/O exceptions are
 * caught, logged through log and returned as false. ParsedName builds on getExtension and
 * replaceExtension to split a name into stem, trailing number and extension. nameComparator holds
 * the shared string ordering for names.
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

/**
 * 文件操作工具类
 */
public final class FileUtils {
    /**
     * 定义日志输出类
     */
    private static Logger log = Logger.getLogger("DzCommon");
    /**
     * 名称排序比较器
     */
    public static final Comparator<String> nameComparator;

    static {
        new FileComparator();
        // Assigned once in the static block, so every user shares this one comparator instance.
        nameComparator = new ParsedNameComparator();
    }

    /**
     * 获取文件扩展名
     *
     * @param sFullName 文件全名
     * @return 文件扩展名
     */
    public static String getExtension(String sFullName) {
        // Only the last path segment is searched, so with / as separator "/a.b/readme" gives ""
        // rather than a text that starts inside the directory name.
        String result = getFileName(sFullName);
        if (TextUtils.isEmpty(result)) {
            // null or empty input is returned unchanged.
            return result;
        }

        int index = result.lastIndexOf('.');
        if (index < 0) {
            return "";
        } else {
            // The dot is kept and only the last one counts: "x.tar.gz" gives ".gz".
            return result.substring(index);
        }
    }

    /**
     * 获取文件名称
     *
     * @param sFullName 文件全名
     * @return 文件名称
     */
    private static String getFileName(String sFullName) {
        // null or empty input is returned as it is.
        if (TextUtils.isEmpty(sFullName)) {
            return sFullName;
        }

        // Only File.separator splits the path; any other slash character stays part of the name.
        int index = sFullName.lastIndexOf(File.separator);
        if (index < 0) {
            return sFullName;
        } else {
            return sFullName.substring(index + 1);
        }
    }

    /**
     * 将文件全名的扩展名替换成指定的扩展名
     *
     * @param sFullName 原始文件全名
     * @param sDir      未使用，始终采用原文件全名的目录
     * @param sExt      要替换成的扩展名，如果为null采用原文件的扩展名
     * @return 返回替换后的文件全名
     */
    public static String replaceExtension(String sFullName, String sDir, String sExt) {
        // null gives null. Empty input gives "" plus sExt, because the directory and name are both
        // empty.
        if (sFullName == null) {
            return null;
        }
        if (TextUtils.isEmpty(sFullName)) {
            sDir = sFullName;
        } else {
            int index = sFullName.lastIndexOf(File.separator);
            if (index < 0) {
                sDir = "";
            } else {
                // The directory keeps its trailing separator, so it can be joined directly to the
                // name.
                sDir = sFullName.substring(0, index + 1);
            }
        }
        // null keeps the old extension, while "" drops it. ParsedName relies on "" to get the path
        // without its extension.
        if (sExt == null) {
            sExt = getExtension(sFullName);
        }
        String sName = getFileName(sFullName);
        if (!TextUtils.isEmpty(sName)) {
            // The name is cut at its last dot, so "a.b.txt" becomes "a.b".
            int index = sName.lastIndexOf('.');
            if (index >= 0) {
                sName = sName.substring(0, index);
            }
        }
        // Example: "/d/a.txt" with ".md" gives "/d/" + "a" + ".md" = "/d/a.md".
        return sDir + sName + sExt;
    }

    /**
     * 判断fullName是否是文件
     *
     * @param fullName 文件全名
     * @return 如果fullName是文件, 返回true, 否则返回false
     */
    public static boolean isFilePath(String fullName) {
        // Empty input returns false without touching the file system.
        if (TextUtils.isEmpty(fullName)) {
            return false;
        }

        return isFile(new File(fullName));
    }

    /**
     * 判断file是否是文件
     *
     * @param file 文件对象
     * @return 如果file是文件, 返回true, 否则返回false
     */
    private static boolean isFile(File file) {
        try {
            // A path that exists but is a directory gives false. Exceptions such as a
            // SecurityException are logged and also give false.
            boolean result = file.exists();

            if (result) {
                result = file.isFile();
            }

            return result;
        } catch (Exception e) {
            log.d("DzFile.exists(%s) failed for %s", file.getName(), e.toString());
            return false;
        }
    }

    /**
     * 复制输入流到目标文件
     *
     * @param is       输入流
     * @param filePath 目标文件的文件全路径
     * @return 如果复制成功返回true, 否则返回false
     */
    public static boolean copyToFile(InputStream is, String filePath) {
        // The extra flag is passed as true and has no effect on the copy.
        return copyToFile(is, filePath, true);
    }

    /**
     * 复制输入流到目标文件
     *
     * @param is      输入流
     * @param path    目标文件的文件全路径
     * @param onlyNew 未使用
     * @return 如果复制成功返回true, 否则返回false
     */
    private static boolean copyToFile(InputStream is, String path, boolean onlyNew) {
        // Checked before any file is opened, so these cases leave the target untouched.
        if (is == null) {
            return false;
        }

        if (TextUtils.isEmpty(path)) {
            return false;
        }
        FileOutputStream out = null;
        try {
            // FileOutputStream creates the file, or truncates it if it already exists.
            out = new FileOutputStream(path);
            if (copyStream(is, out)) {
                return true;
            }
        } catch (FileNotFoundException e) {
            log.d("DzFile.copy(.., %s) failed for %s", path, e.toString());
        } finally {
            // out is closed on every path, including after the early return of true. The input
            // stream is never closed here, so the caller still owns it.
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 从输入流复制到输出流
     *
     * @param is 输入流
     * @param os 输出流
     * @return 如果复制成功返回true, 否则返回false
     */
    private static boolean copyStream(InputStream is, OutputStream os) {
        if (is == null || os == null) {
            return false;
        }

        try {
            int nLen;
            // Data is copied in 4096-byte chunks. Only the nLen bytes actually read are written.
            byte[] data = new byte[4096];
            // The loop ends when read returns -1 at the end of the stream.
            while ((nLen = is.read(data)) > 0) {
                os.write(data, 0, nLen);
            }

            // Flushed before success is reported, so buffered bytes reach the stream first.
            os.flush();

            return true;
        } catch (IOException e) {
            log.d("DzFile.copy(.., ..) failed for %s", e.toString());
        }
        return false;
    }

    /**
     * 根据文件路径删除文件
     *
     * @param filePath 文件路径
     * @return 如果删除成功返回true, 否则返回false
     */
    public static boolean deleteFile(String filePath) {
        try {
            // A null path makes new File throw a NullPointerException, which is caught below and
            // reported as false.
            return deleteQuietly(new File(filePath));
        } catch (Exception e) {
            log.d("DzFile.delete(%s) failed for %s", filePath, e.toString());
            return false;
        }
    }

    /**
     * 安静的删除文件，如果是文件夹递归删除
     *
     * @param file 文件
     * @return 如果删除成功返回true, 否则返回false
     */
    private static boolean deleteQuietly(File file) {
        try {
            return deleteRecursive(file, true);
        } catch (Exception e) {
            log.d("DzFile.delete(%s) failed for %s", file.getName(), e.toString());
            return false;
        }
    }

    /**
     * 递归的删除文件
     *
     * @param fileOrDirectory 文件或目录
     * @param deep            递归删除
     * @return 如果删除成功返回true, 否则返回false
     */
    private static boolean deleteRecursive(File fileOrDirectory, boolean deep) {
        try {
            // A path that does not exist is reported as a failed delete, not as success.
            if (!fileOrDirectory.exists()) {
                return false;
            }
            if (fileOrDirectory.isFile()) {
                return fileOrDirectory.delete();
            }
            // Anything that exists but is neither a file nor a directory is refused.
            if (!fileOrDirectory.isDirectory()) {
                return false;
            }

            File[] childs = fileOrDirectory.listFiles();
            // listFiles gives null when the directory can't be read, so both an empty and an
            // unreadable directory go straight to a delete attempt.
            if (childs == null || childs.length == 0) {
                return fileOrDirectory.delete();
            }

            // With deep false, a non-empty directory is refused. The only caller passes true.
            if (childs.length > 0) {
                if (!deep) {
                    return false;
                }
            }

            // Depth-first. It stops at the first child that can't be deleted, and children already
            // removed stay deleted.
            for (File child : childs) {
                if (!deleteRecursive(child, deep)) {
                    return false;
                }
            }

            // The directory is deleted last, because delete on a non-empty directory fails.
            return fileOrDirectory.delete();
        } catch (Exception e) {
            log.d("DzFile.delete(%s) failed for %s", fileOrDirectory.getPath(), e.toString());
            return false;
        }
    }

    /**
     * 解析后的文件名称
     */
    public static final class ParsedName {
        /**
         * 文件名称
         */
        public final String stem;
        /**
         * 文件序号
         */
        public final int number;
        /**
         * 扩展名
         */
        public final String extension;

        /**
         * 构造器
         *
         * @param fullName 全名
         */
        public ParsedName(String fullName) {
            // 文件全名为空，则文件名称、序号和扩展名也为空
            if (TextUtils.isEmpty(fullName)) {
                // -1 marks "no number". Any number that is parsed is 0 or more.
                stem = "";
                number = -1;
                extension = "";
                return;
            }

            // 解析文件扩展名
            String tempExt = getExtension(fullName);
            // "" as the new extension strips it while keeping the directory. For example,
            // "/d/file01.txt" gives the stem "/d/file01" and the extension ".txt".
            String tempStem = replaceExtension(fullName, null, "");

            if (tempStem.length() > 0) {
                // 名称以右括号结尾时，将括号并入扩展名
                char quotedEnd = tempStem.charAt(tempStem.length() - 1);
                // A closing bracket is moved into the extension so digits before it are still
                // found. For example, "file(3).txt" leaves "file(3" and ").txt", and the stem
                // becomes "file(" with number 3.
                if (quotedEnd == ')' || quotedEnd == ']' || quotedEnd == '}') {
                    tempExt = quotedEnd + tempExt;
                    tempStem = tempStem.substring(0, tempStem.length() - 1);
                }
            }

            // 文件名称末尾的数字位数，例如：file01，它的值为2，"01"部分是文件序号，最多9个数字
            int nameLength = 0, maxLength = 9;
            // The limit of 9 digits keeps parseInt within int range, since 999999999 < 2147483647.
            // For "a1234567890" only "234567890" becomes the number and "a1" stays in the stem.
            while (nameLength < maxLength && nameLength < tempStem.length()) {
                char ch = tempStem.charAt(tempStem.length() - nameLength - 1);
                if (!Character.isDigit(ch)) {
                    break;
                }

                ++nameLength;
            }

            if (nameLength > 0) {
                // Leading zeros are dropped by parseInt, so "file001" and "file1" both get stem
                // "file" and number 1.
                stem = tempStem.substring(0, tempStem.length() - nameLength);
                // 解析文件序号示例
                // 如文件[file01.txt]文件名称[file]扩展名[.txt]，这时候截取的是[01]文件序号
                // 文件[file001.txt]文件名称[file]扩展名[.txt]，这时候截取的是[001]文件序号
                number = Integer.parseInt(tempStem.substring(tempStem.length() - nameLength, tempStem.length()));
            } else {
                stem = tempStem;
                number = -1;
            }

            extension = tempExt;
        }
    }
}
