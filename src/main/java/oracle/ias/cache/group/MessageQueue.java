/*
 * Declares a sink that accepts any object through enqueue.
 */
package oracle.ias.cache.group;

public interface MessageQueue {
    void enqueue(Object obj) ;
}
