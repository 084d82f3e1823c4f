/*
 * Runs one update check. callback.onStart fires, a GET goes to request.url, and the reply's
 * version code is compared with the installed one. A newer version leads to offer, whose dialog
 * opens the download url or calls onCancel; any other reply calls onNoUpdate, with a toast unless
 * the request is silent. onFinish comes from the HTTP handler, so it can fire while the dialog is
 * still open.
 */
package com.cybevik.app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.VersionInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Asks the server for the newest version and, when it is newer than this build, offers to open
 * its download url. The answer is the API envelope with the VersionInfo under result.version.
 */
public class UpdateChecker {
    /**
     * The context is not kept; check and offer take their own.
     */
    public UpdateChecker(Context context) {
    }

    /**
     * A lookup failure yields 0, so any positive server version then counts as newer.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public void check(final Context context, final UpdateRequest request, final UpdateCallback callback) {
        callback.onStart();
        new AsyncHttpClient().get(request.url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // version stays null when the envelope code is not 1 or when parsing throws, and
                // null falls through to the no-update branch.
                VersionInfo version = null;
                try {
                    ApiResponse response = new ApiResponse(new JSONObject(new String(body)));
                    if (response.getCode() == 1) {
                        version = BaseModel.gson().fromJson(response.getString("version"), VersionInfo.class);
                    }
                } catch (Exception e) {
                    // no usable answer: treated as no update
                }
                // Example: server code 42 against installed 41 offers the update; 41 against 41,
                // or a missing versionCode, means no update.
                if (version != null && version.getVersionCode() != null
                        && version.getVersionCode() > getVersionCode(context)) {
                    offer(context, version, callback);
                } else {
                    callback.onNoUpdate();
                    if (!request.silent) {
                        Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // A failed request calls neither onNoUpdate nor offer, so the callback hears only
                // onFinish.
                if (!request.silent) {
                    Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }
        });
    }

    private void offer(final Context context, final VersionInfo version, final UpdateCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + (version.versionName != null ? version.versionName : ""))
                .setMessage(version.description)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.url)));
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .show();
    }
}
