/*
 * Checks ContextSelector and ContextCombiner, which are built from an integer kind and then called
 * as functions. The tests cover selector kinds that test coroutine context elements and
 * characters, selector and combiner kinds that read and write data ids on each field model, and
 * combiner kinds used as fold operations over a CoroutineContext.
 */
package app.contacts3

import callbacks.CallbackEvent
import contextstate.ThreadState
import fields.*
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.*
import labels.TypeLabel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ContextKindsTest {
    private val src = ContactSource("7", "3")
    private val t = TypeLabel("custom", "work")
    /**
     * One model of each field kind, all with source data id 7 and raw id 3.
     */
    private val models = listOf(
        Note("n", src), Website("w", t, src), PhoneData("555", type = t, metadata = src),
        Organization("o", null, null, null, null, null, null, src), Email("e@x", null, t, src),
        Relation("r", t, src), Event(null, 1, 2, t, src), ImAccount("i", t, src),
        PostalAddress("p", t, null, null, null, null, null, null, null, src)
    )

    @Test
    fun selectorOtherKinds() {
        // Selector kinds 14, null and 17 map these inputs to Unit, Unit and ?.
        val plain = listOf(ContextSelector(14)(CallbackEvent()), ContextSelector(null)(Result.failure<Unit>(Exception())), ContextSelector(17)("a"))
        assertEquals(listOf(Unit, Unit, "?"), plain)
        val pool = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        // Kind 18 hands back Dispatchers.Unconfined, while kind 19 gives null for it and hands
        // back the pool dispatcher.
        assertSame(Dispatchers.Unconfined, ContextSelector(18)(Dispatchers.Unconfined))
        assertNull(ContextSelector(19)(Dispatchers.Unconfined))
        assertSame(pool, ContextSelector(19)(pool))
        // Kind 18 gives null for a CoroutineName.
        assertNull(ContextSelector(18)(CoroutineName("c")))
        pool.close()
        // Each kind from 20 to 25 keeps the characters of -tT:5x that it accepts; none of them
        // accepts x.
        val accepts = (20..25).map { k -> "-tT:5x".filter { ContextSelector(k)(it) == true } }
        assertEquals(listOf("-", "-", "tT", ":", ":", "5"), accepts)
    }

    @Test
    fun modelKindsReadAndSetDataIds() {
        // writers[i] and readers[i] are the combiner and selector kinds that go with models[i].
        val writers = listOf(6, 7, 8, 1, 2, 4, 5, 3, 0)
        val readers = listOf(0, 1, 2, 4, 5, 7, 11, 12, 13)
        // Writing data id 42 and then reading it back gives 42 for every model.
        models.forEachIndexed { i, m -> assertEquals("42", ContextSelector(readers[i])(ContextCombiner(writers[i])(m, 42L))) }
        // These selector kinds read source id 7 back from the models at the paired indices.
        listOf(6 to 1, 9 to 2, 10 to 0).forEach { (k, m) -> assertEquals("7", ContextSelector(k)(models[m])) }
        assertNull(ContextSelector(0)(Note("n", null)))
        // Writing an id into a note that has no metadata creates metadata with a null raw id.
        assertEquals(ContactSource("42", null), (ContextCombiner(6)(Note("n", null), 42L) as Note).metadata)
        assertEquals("work", ContextSelector(3)(models[4]))
        assertEquals("555", ContextSelector(8)(models[2]))
    }

    @Test
    fun combinerContextKinds() {
        val name = CoroutineName("c")
        val local = ThreadLocal<Int>().asContextElement(1)
        val ctx = name + local
        assertEquals(true, ContextCombiner(9)(true, name))
        assertEquals(ctx, ContextCombiner(10)(name, local))
        // Kind 12 counts the elements, so the two-element context folds to 2.
        assertEquals(2, ctx.fold(0, ContextCombiner(12)::invoke))
        val c13 = ContextCombiner(13)
        // Kind 13 returns the thread-local element for 0, raises 2 to 3 for it, and leaves 2
        // unchanged for the name.
        assertEquals(listOf(local, 3, 2), listOf(c13(0, local), c13(2, local), c13(2, name)))
        assertSame(local, ctx.fold(null, ContextCombiner(14)::invoke))
        ThreadState().let { assertSame(it, ContextCombiner(15)(it, name)) }
        // Kind 16 builds the same comma-joined text that CoroutineContext.toString shows inside
        // brackets.
        assertEquals(ctx.toString(), "[" + ctx.fold("", ContextCombiner(16)::invoke) + "]")
        // Kind 17 rebuilds the context by adding each element to EmptyCoroutineContext.
        assertEquals(ctx, ctx.fold(EmptyCoroutineContext, ContextCombiner(17)::invoke))
    }
}
