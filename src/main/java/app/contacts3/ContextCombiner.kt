/*
 * A two-argument function whose behavior is chosen by the integer kind given at construction.
 * Kinds 0 to 8 return a contact field value with a Long data id attached through withDataId. The
 * other kinds act as fold steps over coroutine context elements: they rebuild a context with plus,
 * count elements, pick a ThreadContextElement or join elements into text. Arguments of the wrong
 * type fail the casts with a ClassCastException.
 */
package app.contacts3

import fields.Email
import fields.Event
import fields.ImAccount
import fields.Note
import fields.Organization
import fields.PhoneData
import fields.PostalAddress
import fields.Relation
import fields.Website
import coroutines.ThreadContextElement
import contextstate.ThreadState
import kotlin.coroutines.CoroutineContext
import kotlin.Function2

class ContextCombiner(val kind: Int) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(a: Any?, b: Any?): Any? {
        return when (kind) {
            // For kinds 0 to 8, b must be a boxed Long; a null b fails the cast.
            0 -> {
                val id = b as Long
                (a as PostalAddress).withDataId(id)
            }
            1 -> {
                val id = b as Long
                (a as Organization).withDataId(id)
            }
            2 -> {
                val id = b as Long
                (a as Email).withDataId(id)
            }
            3 -> {
                val id = b as Long
                (a as ImAccount).withDataId(id)
            }
            4 -> {
                val id = b as Long
                (a as Relation).withDataId(id)
            }
            5 -> {
                val id = b as Long
                (a as Event).withDataId(id)
            }
            6 -> {
                val id = b as Long
                (a as Note).withDataId(id)
            }
            7 -> {
                val id = b as Long
                (a as Website).withDataId(id)
            }
            8 -> {
                val id = b as Long
                (a as PhoneData).withDataId(id)
            }
            // Kind 9 returns the Boolean accumulator unchanged once b is cast to an element.
            9 -> { val a1 = a as Boolean; val b1 = b as CoroutineContext.Element; a1 }
            10 -> (a as CoroutineContext).plus(b as CoroutineContext.Element)
            11 -> (a as CoroutineContext).plus(b as CoroutineContext.Element)
            // Counts elements: starting at 0 and folding over three elements gives 3.
            12 -> { val acc = a as Int; val e = b as CoroutineContext.Element; acc + 1 }
            13 -> {
                val e = b as CoroutineContext.Element
                // For a ThreadContextElement, a non-Int accumulator counts as 1 and an accumulator
                // of 0 yields the element itself; otherwise the count rises by one, so 2 becomes
                // 3. Any other element leaves a unchanged.
                if (e is ThreadContextElement) ((a as? Int) ?: 1).let { cnt -> if (cnt == 0) e else cnt + 1 } else a
            }
            // Once acc is non-null it is kept, so the first ThreadContextElement seen is the
            // result.
            14 -> { val acc = a as ThreadContextElement?; val l = b as CoroutineContext.Element; acc ?: (l as? ThreadContextElement) }
            // Kind 15 returns the ThreadState accumulator unchanged.
            15 -> { val acc = a as ThreadState; val l = b as CoroutineContext.Element; acc }
            // Joins element strings with ", ": starting from an empty string, elements X then Y
            // give "X, Y".
            16 -> { val acc = a as String; val e = b as CoroutineContext.Element; if (acc.isEmpty()) e.toString() else "$acc, $e" }
            else -> (a as CoroutineContext).plus(b as CoroutineContext.Element)
        }
    }
}
