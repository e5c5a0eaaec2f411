/*
 * State holder that a Pools.Poolable hands out: the pools call b(false) when the object leaves
 * the pool and b(true) when it comes back.
 */
package pool;

public interface c_2 {
    void b(boolean z);
}
