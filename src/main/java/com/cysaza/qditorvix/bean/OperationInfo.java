package com.cysaza.qditorvix.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * One cut (mode 2) or crop (mode 1) over the range min..max percent, kept for redo.
 */
@Getter
@Setter
public class OperationInfo {
	private int mode;
	private int min;
	private int max;
}
