// Stand-in for the video SDK's dubbing module: hands out the project player control.
package com.duanqu.qupai.editor.dubbing;

import com.duanqu.qupai.media.android.ProjectPlayerControl;

public class DubbingModule {
    private final ProjectPlayerControl control = new ProjectPlayerControl();

    public ProjectPlayerControl provideProjectPlayerControl() {
        return control;
    }
}
