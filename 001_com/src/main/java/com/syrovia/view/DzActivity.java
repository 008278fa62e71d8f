/*
 * Base Activity that hands out request codes for permission requests and keeps the caller's
 * callback in a map keyed by that code until the matching result arrives. requestPermissionsFor
 * stores the callback through saveRequest. Both onRequestPermissionsResult and onActivityResult
 * remove the entry for the returned code through takePendingRequest. The counter and the map are
 * read and changed only inside blocks synchronized on the class.
 */
package com.syrovia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import com.syrovia.common.Logger;

import java.util.HashMap;

@SuppressLint({"HandlerLeak", "NewApi", "UseSparseArrays"})
public abstract class DzActivity extends Activity {
    private static Logger Log = Logger.getLogger("DzActivity");

    /**
     * 权限调用结果返回代码回调接口
     */
    public interface PermissionCallback {
    }

    // Returns the current code and advances the counter. Once a code of 9999 or more is handed out
    // the counter restarts at 1000, so codes stay within 1000 to 9999: 9999 is returned and the
    // next call gets 1000. A null request still uses up a code but is not stored.
    private int saveRequest(Object req) {
        synchronized (DzActivity.class) {
            int requestCode = nextRequestCode;
            ++nextRequestCode;
            if (requestCode >= 9999) {
                nextRequestCode = 1000;
            }

            if (req != null) {
                if (pendingRequests == null) {
                    pendingRequests = new HashMap<Integer, Object>();
                }

                pendingRequests.put(requestCode, req);
            }

            return requestCode;
        }
    }

    // Removes and returns the request stored for the code, or null if there is none. The map is
    // dropped once it empties, and saveRequest recreates it when needed.
    private Object takePendingRequest(int requestCode) {
        synchronized (DzActivity.class) {
            Object req = null;

            if (pendingRequests != null) {
                req = pendingRequests.get(requestCode);

                if (req != null) {
                    pendingRequests.remove(requestCode);

                    if (pendingRequests.isEmpty()) {
                        pendingRequests = null;
                    }
                }
            }

            return req;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.isVerbose()) {
            Log.verbosef("%s.onActivityResult(%d, %d, ..)", getClass().getSimpleName(), requestCode, resultCode);
        }

        super.onActivityResult(requestCode, resultCode, data);
        takePendingRequest(requestCode);
    }

    /**
     * 申请权限，弹出申请权限提示
     *
     * @param permissions   申请的权限
     * @param callback      申请结果回调接口
     */
    public final void requestPermissionsFor(String[] permissions, PermissionCallback callback) {
        requestPermissions(permissions, saveRequest(callback));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The stored request is removed; PermissionCallback declares no method to invoke.
        takePendingRequest(requestCode);
    }

    private HashMap<Integer, Object> pendingRequests = null;
    private int nextRequestCode = 1000;
}
