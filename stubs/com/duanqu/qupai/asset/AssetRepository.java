// Stand-in for the video SDK's asset store (music, fonts, MV templates): the stand-in recorder offers none.
package com.duanqu.qupai.asset;

public class AssetRepository {
}
