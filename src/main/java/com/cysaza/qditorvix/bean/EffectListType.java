package com.cysaza.qditorvix.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * One category of the effect store: its name and the URL of its list.
 */
@Getter
@Setter
public class EffectListType {
	private String name;
	private String url;
}
