// Stand-in for the video SDK's observer interface.
package com.duanqu.qupai.utils;

public interface Observer {
    void update(Observable observable, Object data);
}
