/*
 * Base client that binds to MediaServer, takes the ProjectManager from the returned MediaService
 * binder, and registers itself for state and project-list callbacks, which subclasses override.
 * Each onCreate must be paired with an onDestroy on the same Context.
 */
package com.duanqu.qupai.project;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.duanqu.qupai.MediaServer;
import com.duanqu.qupai.MediaService;

public class AProjectManagerClient implements ServiceConnection, ProjectManager.Client {

    protected ProjectManager _PM;

    public void onCreate(Context context) {
        Intent intent = new Intent(context, MediaServer.class);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy(Context context) {
        if(null != _PM) _PM.removeClient(this);
        context.unbindService(this);
        // The client is removed while _PM is still set. unbindService does not call
        // onServiceDisconnected, so _PM is cleared here by hand.
        if(null != _PM) onServiceDisconnected(null);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        _PM = ((MediaService) service).getProjectManager();
        if (null != _PM) {
            _PM.addClient(this);
            // Pushes the current list once right after registering, so subclasses do not wait for
            // the first change.
            onProjectListChange(_PM);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        _PM = null;
    }

    @Override
    public void onStateChange(ProjectManager pm) {

    }

    @Override
    public void onProjectListChange(ProjectManager pm) {

    }
}
