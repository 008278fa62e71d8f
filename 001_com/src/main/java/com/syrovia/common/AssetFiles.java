/*
 * Extracts a bundled asset into an app-private directory once and returns the copy's absolute
 * path, or null on failure. getAssetPath asks getAssetDir, which takes the application context
 * from AppUtils, maps the mode to a subdirectory and obtains it. cloneAssetFile then reuses an
 * existing file at the destination or copies the asset through a temporary file.
 */
package com.syrovia.common;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class AssetFiles {
    private static Logger logger = Logger.getLogger("DzCommon");


    /**
     * Always goes through the 5601 branch, so the asset is placed in the private fonts
     * subdirectory.
     */
    public static String getAssetPath(String name, int mode) {
        return getAssetDir(null, name, 5601);
    }

    private static String cloneAssetFile(Context ctx, String name, String destFile) {
        if (TextUtils.isEmpty(name)) return null;
        // An existing destination counts as already extracted; its contents are not compared with
        // the asset.
        if (FileUtils.isFile(destFile)) return destFile;
        if (ctx == null && (ctx = AppUtils.getContext()) == null) return null;


        InputStream instream = null;
        // Copying into destFile plus ".tmp" first means a half-written copy never sits at
        // destFile, where the check above would accept it.
        final String tempFile = new StringBuilder().append(destFile).append(".tmp").toString();
        try {
            instream = ctx.getAssets().open(name);
            if (!FileUtils.copyStreamToFile(instream, tempFile)) {
                FileUtils.deleteFile(tempFile);
                return null;
            }

            new File(tempFile).renameTo(new File(destFile));
        } catch (IOException ex) {
            logger.infof("DzAssets.getClonedFile(%s) failed for %s", name, ex.toString());

            FileUtils.deleteFile(tempFile);
            return null;
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return destFile;
    }


    private static String getAssetDir(Context ctx, String name, int mode) {
        if (TextUtils.isEmpty(name)) return null;
        // The context argument is replaced by the application context in every case.
        if ((ctx = AppUtils.getContext()) == null) return null;

        String destDir = null;
        String subDirName = null;
        int createFlag = mode;
        // Mode 0 (MODE_PRIVATE) uses "assets", 5601 uses "fonts" created privately, and any other
        // value uses "assets_pub" with the mode itself passed to getDir.
        switch (mode) {
            case Context.MODE_PRIVATE:
                subDirName = "assets";
                break;
            case 5601:
                subDirName = "fonts";
                createFlag = Context.MODE_PRIVATE;
                break;
            default:
                subDirName = "assets_pub";
        }

        synchronized (AssetFiles.class) {
            try {
                destDir = ctx.getDir(subDirName, createFlag).getAbsolutePath();
            } catch (Exception e) {
                return null;
            }
        }
        destDir = PathUtils.addTrailingSeparator(destDir);
        return cloneAssetFile(ctx, name, new StringBuilder().append(destDir).append(name).toString());
    }

}
