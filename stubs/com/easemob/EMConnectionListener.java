// Chat replacement (EaseMob's called members): told when the relay becomes reachable or is lost.
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int errorCode);
}
