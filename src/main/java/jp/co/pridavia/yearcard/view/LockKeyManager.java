/*
 * Holds a set of integer lock keys; the lock counts as held while any key is present, and adding
 * the same key twice keeps one entry. All methods synchronize on the instance, so keys can be
 * added and checked from different threads.
 */
package jp.co.pridavia.yearcard.view;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LockKeyManager {
	private final Set<Integer> lockKeys = new HashSet<Integer>();

	public synchronized boolean isLocked() {
		if(lockKeys.size() == 0){
			return false;
		}
		Integer[] tmpArray = lockKeys.toArray(new Integer[0]);
		String stringArray = Arrays.toString(tmpArray);
		String lockMessage = "LOCK KEYS= " + stringArray;
		return true;
	}

	/**
	 * Returns true when some held key is absent from list; an empty key set gives false.
	 */
	public synchronized boolean hasKeyMissingFrom(List<Integer> list) {
		for(Integer key : lockKeys){
			if(!list.contains(key)){



				Integer[] tmpArray = lockKeys.toArray(new Integer[0]);
				String stringArray = Arrays.toString(tmpArray);
				String lockMessage = "LOCK KEYS= " + stringArray;
				return true;
			}
		}
		return false;
	}

	public synchronized void addLockKey(Integer integer) {
		lockKeys.add(integer);
	}
	public synchronized void removeLockKey(Integer integer) {
		lockKeys.remove(integer);
	}
}
