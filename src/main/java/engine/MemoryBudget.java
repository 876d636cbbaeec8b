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

	public static void allocateMemory(int p_size) {
		if (memoryBudget > p_size || memoryBudget < 0) {
			memoryBudget -= p_size;
		} else {
			MemoryBudget.reclaimMemory(p_size, true);
			memoryBudget -= p_size;
		}
	}

	/**
	 * Each round evicts from the buffer offering the most, considering only buffers offering over
	 * 65536, and evicts at most p_size. It stops once the budget exceeds p_size. When no buffer
	 * qualifies, it throws code 4 if p_mustFree is set, and otherwise gives up.
	 */
	private static void reclaimMemory(int p_size, boolean p_mustFree) {
		while (true) {
			MemoryBuffer v_buffer = null;
			int v_size = 65536;
			for (int i = 0; i < reclaimers.size(); ++i) {
				MemoryBuffer v_reclaim = (MemoryBuffer) reclaimers.get(i);
				int v_size1 = v_reclaim.reclaimableSize();
				if (v_size1 > v_size) {
					v_size = v_size1;
					v_buffer = v_reclaim;
				}
			}
			if (v_buffer == null) {
				if (p_mustFree) {
					String v_msg = "System memory overflow " + p_size + ":" + memoryBudget;
					throw new EngineException(4, v_msg);
				}
				break;
			} else {
				int v_amount = Math.min(p_size, v_size);
				v_buffer.evict(v_amount);
			}
			if (memoryBudget > p_size) {
				return;
			}
		}
	}

	/**
	 * A buffer that is already registered is not added again.
	 */
	public static void addReclaimable(MemoryBuffer p_buffer) {
		if (reclaimers.indexOf(p_buffer) < 0) {
			reclaimers.add(p_buffer);
		}
	}

	public static int getMemoryBudget() {
		return memoryBudget;
	}

	/**
	 * Works like the reclaim in allocateMemory, but never throws and charges nothing.
	 */
	public static void tryReclaimMemory(int p_size) {
		if (memoryBudget > p_size || memoryBudget < 0) {
			return;
		}
		MemoryBudget.reclaimMemory(p_size, false);
	}

	public static void returnMemory(int p_size) {
		memoryBudget += p_size;
	}
}
