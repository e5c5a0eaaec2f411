/*
 * Builds object pools by wrapping an androidx SimplePool of the given size in ResettingPool, which
 * adds creation on demand and a reset step on release. Its acquire() takes an object from the
 * delegate and falls back to the Factory when that yields null. Its release() runs the Resetter and then hands the object to the
 * delegate. Poolable objects get their state holder's b called with false on the way out and true
 * on the way back. createPool leaves released objects as they are, while list pools clear each
 * list.
 */
package pool;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SimplePool;

import java.util.ArrayList;
import java.util.List;

public abstract class Pools {

    // Resetter that leaves released objects untouched
    private static final Resetter noOpResetter = new Resetter() {
        @Override
        public void reset(Object obj) {
        }
    };

    public interface Factory {
        Object create();
    }

    private static final class ResettingPool implements Pool<Object> {
        private final Pool<Object> delegate;
        private final Factory factory;
        private final Resetter resetter;

        @Override
        public Object acquire() {
            Object obj = this.delegate.acquire();
            if (obj == null) {
                obj = this.factory.create();
                // The class of each newly created object is logged only when verbose logging is on
                // for the FactoryPools tag.
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + obj.getClass());
                }
            }
            if (obj instanceof Poolable) {
                ((Poolable) obj).getStateHolder().b(false);
            }
            return obj;
        }

        ResettingPool(Pool<Object> delegate, Factory factory, Resetter resetter) {
            this.delegate = delegate;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public boolean release(Object obj) {
            if (obj instanceof Poolable) {
                ((Poolable) obj).getStateHolder().b(true);
            }
            // The reset runs before the delegate receives the object, so anything the delegate
            // holds has already been reset; the delegate's boolean is returned unchanged.
            this.resetter.reset(obj);
            return this.delegate.release(obj);
        }
    }

    public interface Poolable {
        c_2 getStateHolder();
    }

    public interface Resetter {
        void reset(Object obj);
    }

    private static Resetter getNoOpResetter() {
        return noOpResetter;
    }

    public static Pool<Object> createPool(int maxPoolSize, Factory factory) {
        return withDefaultResetter(new SimplePool<>(maxPoolSize), factory);
    }

    public static Pool<Object> createDefaultListPool() {
        return createListPool(20);
    }

    public static Pool<Object> createListPool(int maxPoolSize) {
        return wrap(new SimplePool<>(maxPoolSize), new Factory() {
            @Override
            public List create() {
                return new ArrayList();
            }
        }, new Resetter() {
            @Override
            public void reset(Object obj) {
                ((List) obj).clear();
            }
        });
    }

    private static Pool<Object> wrap(Pool<Object> pool, Factory factory, Resetter resetter) {
        return new ResettingPool(pool, factory, resetter);
    }

    private static Pool<Object> withDefaultResetter(Pool<Object> pool, Factory factory) {
        return wrap(pool, factory, getNoOpResetter());
    }
}
