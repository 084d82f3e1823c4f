/*
 * Holds mutable static recorder settings that the application's video SDK setup reads, and passes
 * requests for new media file paths on to FileUtils.
 */
package com.cybevik.stats;

import com.cybevik.util.FileUtils;

public class AppConfig {
	public static int outputVideoBitrate = 2000000;
	public static int outputDurationLimit = 15; 

	public static String waterMarkPath = "assets://Qupai/watermark/bg_trans.9.png";
	public static String newVideoFilePath() {
		return FileUtils.newVideoFilePath();
	}

	public static String newImageFilePath() {
		return FileUtils.newImageFilePath();
	}
	
	
}
