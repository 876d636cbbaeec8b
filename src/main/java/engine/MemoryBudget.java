package engine;

import common.ObjectList;

import engine.detail.MemoryBuffer;

/**
 * 内存预算管理类，监视引擎的内存占用情况，在引擎内存不足的时候及时移除一些缓存资源。
 */
public class MemoryBudget {

	private static ObjectList reclaimers = new ObjectList();

	/**
	 * A negative value means the budget is not set yet, and allocations are then never limited.
	 */
	private static int memoryBudget = -1;

	public static void initMemoryBudget() {
		// Settings values are in KB: 4096 - 1024 = 3072 KB becomes 3145728.
		memoryBudget = Settings.getInt("TotalMemory") - Settings.getInt("KeepMemory");
		memoryBudget *= 1024;
	}

	public static void allocateMemory(int size) {
		if (memoryBudget > size || memoryBudget < 0) {
			memoryBudget -= size;
		} else {
			MemoryBudget.reclaimMemory(size, true);
			memoryBudget -= size;
		}
	}

	/**
	 * Each round evicts from the buffer offering the most, considering only buffers offering over
	 * 65536, and evicts at most size. It stops once the budget exceeds size. When no buffer
	 * qualifies, it throws code 4 if mustFree is set, and otherwise gives up.
	 */
	private static void reclaimMemory(int size, boolean mustFree) {
		while (true) {
			MemoryBuffer buffer = null;
			int largest = 65536;
			for (int i = 0; i < reclaimers.size(); ++i) {
				MemoryBuffer reclaim = (MemoryBuffer) reclaimers.get(i);
				int offered = reclaim.reclaimableSize();
				if (offered > largest) {
					largest = offered;
					buffer = reclaim;
				}
			}
			if (buffer == null) {
				if (mustFree) {
					throw new EngineException(4, "System memory overflow " + size + ":" + memoryBudget);
				}
				break;
			} else {
				int amount = Math.min(size, largest);
				buffer.evict(amount);
			}
			if (memoryBudget > size) {
				return;
			}
		}
	}

	/**
	 * A buffer that is already registered is not added again.
	 */
	public static void addReclaimable(MemoryBuffer buffer) {
		if (reclaimers.indexOf(buffer) < 0) {
			reclaimers.add(buffer);
		}
	}

	public static int getMemoryBudget() {
		return memoryBudget;
	}

	/**
	 * Works like the reclaim in allocateMemory, but never throws and charges nothing.
	 */
	public static void tryReclaimMemory(int size) {
		if (memoryBudget > size || memoryBudget < 0) {
			return;
		}
		MemoryBudget.reclaimMemory(size, false);
	}

	public static void returnMemory(int size) {
		memoryBudget += size;
	}
}
