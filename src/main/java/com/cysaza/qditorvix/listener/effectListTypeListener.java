/*
 * Callback through which a caller receives a list of EffectListType entries.
 */
package com.cysaza.qditorvix.listener;

import com.cysaza.qditorvix.bean.EffectListType;

import java.util.List;

public interface effectListTypeListener {
	public void getListType(List<EffectListType> list);
}
