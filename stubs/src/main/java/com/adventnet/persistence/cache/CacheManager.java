// Stand-in for the persistence framework's cache manager: one in-process cache repository.
package com.adventnet.persistence.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

	private static final Map<Object, Object> REPOSITORY = new ConcurrentHashMap<Object, Object>();

	public static Map<Object, Object> getCacheRepository() {
		return REPOSITORY;
	}
}
