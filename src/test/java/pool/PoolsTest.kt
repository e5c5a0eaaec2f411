/*
 * Checks the default list pool from Pools, a capacity-one pool built from a factory, and
 * PassThroughUri.INSTANCE. Released items are kept and handed back by the next acquire, so the
 * tests compare identities with assertSame.
 */
package pool

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uri.PassThroughUri

@RunWith(RobolectricTestRunner::class)
class PoolsTest {
  @Test
  fun listPoolClearsReleasedLists() {
    val pool = Pools.createDefaultListPool()
    @Suppress("UNCHECKED_CAST")
    val list = pool.acquire() as MutableList<Any>
    list.add("x")
    // release answers true when the list is taken back, and the same list, now emptied, is handed
    // out next.
    assertTrue(pool.release(list))
    assertSame(list, pool.acquire())
    assertEquals(emptyList<Any>(), list)
  }

  @Test
  fun emptyPoolCreatesAndPoolablesHearTheirState() {
    val states = ArrayList<Boolean>()
    class Item : Pools.Poolable {
      override fun getStateHolder() = c_2 { states.add(it) }
    }
    var created = 0
    // The factory runs only when the pool is empty: once for the first acquire, and not again
    // after the release.
    val pool = Pools.createPool(1) { created++; Item() }
    val item = pool.acquire()
    assertEquals(1, created)
    pool.release(item)
    assertSame(item, pool.acquire())
    assertEquals(1, created)
    assertEquals(listOf(false, true, false), states)
  }

  @Test
  fun passThroughUri() {
    val uri = Uri.parse("content://ring/1")
    assertSame(uri, PassThroughUri.INSTANCE.a(uri, Any()))
    val error = runCatching { PassThroughUri.INSTANCE.a(null, null) }.exceptionOrNull()!!
    assertTrue(error.message, error.message!!.contains("uri"))
  }
}
