// Chat replacement (EaseMob's called members): told when the relay becomes reachable, is lost, or the account logs in elsewhere (-1014).
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int errorCode);
}
