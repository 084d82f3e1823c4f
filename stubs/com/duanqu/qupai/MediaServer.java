// Stand-in for the video SDK's media service: binds clients to the project store.
package com.duanqu.qupai;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.duanqu.qupai.project.ProjectManager;

public class MediaServer extends Service {
    private final MediaService binder = new MediaService(new ProjectManager());

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
