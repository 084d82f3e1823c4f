// Chat replacement (EaseMob's called members): result callback of login, logout, send and load.
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
