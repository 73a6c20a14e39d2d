/*
 * Pools byte arrays for reuse within a byte budget. release files an array in two lists, one
 * sorted by size and one by insertion order, then evicts the oldest arrays until the summed
 * lengths fit. acquire hands out the smallest pooled array that is long enough, or a fresh one.
 * Every method that changes the lists is synchronized on the pool, so both lists and totalSize
 * always change together.
 */
package com.normezo.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class BufferPool implements Comparator<byte[]> {
    /**
     * Keeps track of available byte arrays. Sorted by their size in ascending order
     */
    private List<byte[]> sortedBuffers = new ArrayList<byte[]>(64);

    /**
     * Evicting from the head of this list drops the longest-held arrays first, whatever their
     * size.
     */
    private List<byte[]> insertionOrder = new LinkedList<byte[]>();

    private final int maxSize;

    private int totalSize = 0;

    public BufferPool(int sizeInBytes) {
        this.maxSize = sizeInBytes;
    }

    private synchronized void evict() {

        // Example with maxSize 2048: releasing 1024, 1024 and then 512 gives 2560, so the first
        // 1024 is dropped, leaving 1536.
        while (totalSize > maxSize) {

            byte[] removed = insertionOrder.remove(0);
            sortedBuffers.remove(removed);
            totalSize -= removed.length;

        }

    }

    public int compareBySize(byte[] lhs, byte[] rhs) {
        // Array lengths are never negative, so this subtraction cannot overflow.
        return lhs.length - rhs.length;
    }

    public synchronized void release(byte[] buffer) {

        // An array longer than the whole budget is not pooled at all.
        if (buffer != null && buffer.length <= maxSize) {

            insertionOrder.add(buffer);

            // The search compares by length only, so inserting at the returned index keeps the
            // list in ascending size even when equal lengths exist.
            int insertionPoint = Collections.binarySearch(sortedBuffers, buffer, this);

            if (insertionPoint < 0) {
                // binarySearch returns -(insertion point) - 1 when not found
                insertionPoint = -insertionPoint - 1;
            }

            sortedBuffers.add(insertionPoint, buffer);

            totalSize += buffer.length;

            evict();

        }
    }

    public synchronized byte[] acquire(int minSize) {

        byte[] buffer = null;

        int i = 0;
        // The list is scanned in ascending size, so the smallest fit wins: with 512 and 1024
        // pooled, acquire(600) takes the 1024.
        while (i < sortedBuffers.size()) {

            buffer = sortedBuffers.get(i);

            if (buffer.length >= minSize) {

                totalSize -= buffer.length;

                sortedBuffers.remove(i);

                insertionOrder.remove(buffer);

                return buffer;

            }

            ++i;

        }

        // A new array is not counted in totalSize until it is released back.
        return new byte[minSize];
    }

    @Override
    public int compare(byte[] lhs, byte[] rhs) {

        return compareBySize(lhs, rhs);
    }

}
