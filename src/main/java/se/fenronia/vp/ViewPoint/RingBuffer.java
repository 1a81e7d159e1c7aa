/*
 * Holds byte arrays in arrival order up to maxSize and drops the oldest one when full; every
 * method locks the instance, so threads can add and read at the same time.
 */
package se.fenronia.vp.ViewPoint;

import java.util.LinkedList;

public class RingBuffer {
    LinkedList<byte[]> linkedList = new LinkedList<>();
    int maxSize;
    public RingBuffer (int maxSize){
        this.maxSize = maxSize;
    }
    public synchronized void add(byte[] value){
            if (linkedList.size() < maxSize){
                linkedList.addLast(value);
            }else{
                // When the buffer is full, the head goes first, so with maxSize 3, adding d to
                // [a,b,c] leaves [b,c,d].
                linkedList.pollFirst();
                linkedList.addLast(value);
            }
    }
    public synchronized byte[] get(int i){
        return linkedList.get(i);
    }

    public synchronized void remove(int i){
        linkedList.remove(i);
    }

    public synchronized boolean removeObject(byte[] value){
        // Arrays compare by identity, so only that same array instance is removed.
        return linkedList.remove(value);
    }

    public synchronized boolean isEmpty(){
        return linkedList.isEmpty();
    }
    public synchronized int size(){
        return linkedList.size();
    }

    public synchronized void clear(){
        linkedList.clear();
    }


}
