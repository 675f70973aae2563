package com.calvodex.mdh;

import com.adventnet.db.persistence.SequenceGenerator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The MDH tables' own sequences of the running helpdesk: per name and helpdesk the last reserved
 * id. A new sequence starts at a new block of the helpdesk, and each batch stays in its blocks.
 */
public class SDSequenceGeneratorBean {

	private static final Map<String, Long> LAST_RESERVED = new ConcurrentHashMap<String, Long>();

	public synchronized Long[] getNextBatch(SequenceGenerator gen) {
		MDHSettings settings = MDHSettings.getInstance();
		Long helpdeskId = settings.getCurrentHelpdeskId();
		Long last = LAST_RESERVED.get(gen.getName() + helpdeskId);
		long start = last == null ? settings.getNewStartSequence(helpdeskId, 0L, gen.getName()) : last + 1;
		if (settings.isAllocatedRangeReached(helpdeskId, start - 1, start)) {
			start = settings.getNewStartSequence(helpdeskId, start - 1, gen.getName());
		}
		long blockEnd = (settings.getBlock(start) + 1) * settings.getRangeSize();
		long end = Math.min(start + gen.getBatchSize() - 1, blockEnd);
		LAST_RESERVED.put(gen.getName() + helpdeskId, end);
		return new Long[]{start, end};
	}

	public void setBatchEnd(String name, Long end) {
		LAST_RESERVED.put(name + MDHSettings.getInstance().getCurrentHelpdeskId(), end);
	}

	public void removeSequence(String name, String type) {
		LAST_RESERVED.remove(name + MDHSettings.getInstance().getCurrentHelpdeskId());
	}
}
