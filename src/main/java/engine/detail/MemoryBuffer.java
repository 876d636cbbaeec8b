/*
 * MemoryBuffer tracks a size-limited collection of entries, with usedSize kept as the total size
 * of the entries it holds. add inserts an entry and, if usedSize then exceeds maxSize, calls evict
 * to drop evictable entries, scanning from the last index down. Eviction stops once enough space
 * is freed or usage falls below reserveSize. reclaimableSize runs the same scan without removing
 * anything.
 */
package engine.detail;

import common.LinkedDeque;
import engine.EngineException;

public final class MemoryBuffer {

    private int maxSize;
    private int usedSize;
    private int reserveSize;

    private LinkedDeque entries = new LinkedDeque();

    public MemoryBuffer() {
        maxSize = Integer.MAX_VALUE;
        reserveSize = 0;
    }

    public MemoryBuffer(int reserve, int max) {
        reserveSize = reserve;
        maxSize = max;
    }

    /**
     * The size is subtracted before release is called, so usedSize drops even if release throws.
     */
    private void releaseEntry(BufferEntry entry) {
        int size = entry.getSize();
        usedSize = usedSize - size;
        entry.release();
    }

    public int reclaimableSize() {
        int total = 0;
        for (int i = entries.size() - 1; i >= 0; i--) {
            BufferEntry entry = (BufferEntry) entries.get(i);
            if (entry.isEvictable()) {
                total = total + entry.getSize();
                // The entry that takes usage below the reserve is still counted. With used 100,
                // reserve 30 and evictable sizes 40 and 40, this returns 80.
                if (usedSize - total < reserveSize) {
                    break;
                }
            }
        }
        return total;
    }

    public int evict(int wanted) {
        int freed = 0;
        for (int i = entries.size() - 1; i >= 0; i--) {
            BufferEntry entry = (BufferEntry) entries.get(i);
            if (! entry.isEvictable()) continue;
            int size = entry.getSize();
            // Zero-size entries are skipped because removing them frees no space.
            if (size == 0) continue;
            entries.removeAt(i);
            releaseEntry(entry);
            freed = freed + size;
            if ((freed >= wanted) || (usedSize < reserveSize))
                break;
        }
        // System.gc is requested only when more than 1024 * 1024 units were freed.
        if (freed > 1024 * 1024) {
            System.gc();
        }
        return freed;
    }

    public BufferEntry get(Object key) {
        return (BufferEntry) entries.touch(key);
    }

    public void add(BufferEntry entry) {
        entries.addFirst(entry);
        usedSize = usedSize + entry.getSize();
        // If eviction cannot free enough space, the exception below is thrown while the new entry
        // is still held and counted in usedSize.
        if (usedSize > maxSize) {
            evict(usedSize - maxSize);
        }
        if (usedSize > maxSize) {
            String s = "Memory buffer overflow " + usedSize + ":" + maxSize;
            throw new EngineException(4,
                                      s);
        }
    }

    public int getUsedSize() {
        return usedSize;
    }

    public void remove(Object key) {
        BufferEntry entry = (BufferEntry) entries.remove(key);
        if (entry != null)
            releaseEntry(entry);
    }

    public void clear() {
        for (int i = 0; i < entries.size(); i++) {
            BufferEntry entry = (BufferEntry) entries.get(i);
            releaseEntry(entry);
        }
        entries.clear();
    }
}
