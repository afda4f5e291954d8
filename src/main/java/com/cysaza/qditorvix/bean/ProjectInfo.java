package com.cysaza.qditorvix.bean;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * One saved project or exported video, as listed on the "My work" screen.
 */
@Getter
@Setter
public class ProjectInfo {
	private String name;
	private String duration;
	private String createTime;
	private ArrayList<String> projectFilePaths;
	private String soundPath;
	private String shPicPath;
	private String wzPicPath;
	private String videoPath;
	private String youtubeId;
}
