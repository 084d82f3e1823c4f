// Stand-in for the video SDK's blend modes.
package com.duanqu.qupai.stage.scene;

public enum MaterialBlendMode {
    ADD, ASSOCIATED_ALPHA, UNASSOCIATED_ALPHA
}
