/*
 * Interface for items held by a memory buffer: each reports its size and whether it may be
 * evicted, and can be released.
 */
package engine.detail;

public interface BufferEntry {

    public int getSize();
    public boolean isEvictable();
    public void release();
}
