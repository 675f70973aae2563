// Stand-in for the persistence framework's sequence store: per sequence name the last reserved id, in memory.
package com.adventnet.db.persistence;

import com.adventnet.persistence.DataAccessException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SequenceGeneratorBean {

	private static final Map<String, Long> LAST_RESERVED = new ConcurrentHashMap<String, Long>();

	public synchronized Long[] getNextBatch(SequenceGenerator gen) {
		Long last = LAST_RESERVED.get(gen.getName());
		long start = (last == null ? (Long) gen.getStartValue() : last) + 1;
		long end = start + gen.getBatchSize() - 1;
		LAST_RESERVED.put(gen.getName(), end);
		return new Long[]{start, end};
	}

	public void setBatchEnd(String name, Long end) {
		LAST_RESERVED.put(name, end);
	}

	public void removeSequence(String name, String type) {
		LAST_RESERVED.remove(name);
	}

	public synchronized void renameSequenceName(String oldName, String newName) throws DataAccessException {
		if (!LAST_RESERVED.containsKey(oldName) || LAST_RESERVED.containsKey(newName)) {
			throw new DataAccessException("Cannot rename sequence " + oldName + " to " + newName, null);
		}
		LAST_RESERVED.put(newName, LAST_RESERVED.remove(oldName));
	}
}
