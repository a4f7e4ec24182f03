/*
 * Checks the plugin's call path end to end. A created contact must read back by its id, and
 * unknown methods, missing arguments and unknown ids must each come back as error replies.
 */
package app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsPluginTest {
    private val app = PluginCalls()

    @Test
    fun callGoesThroughTheStartAndRepliesOnTheMainThread() {
        val id = app.ok("createContact", mapOf("contact" to mapOf("name" to mapOf("first" to "Ada"), "displayName" to "Ada")))
        val contact = app.ok("getContact", mapOf("id" to id, "properties" to listOf("name"))) as Map<*, *>
        assertEquals(id, contact["id"])
        assertEquals("Ada", (contact["name"] as Map<*, *>)["first"])
    }

    @Test
    fun failuresBecomeErrorReplies() {
        assertEquals("notImplemented", app.call("noSuchMethod").code)
        val missing = app.call("getContact", mapOf("properties" to listOf("name")))
        // A missing argument is reported with the method name in front of the message.
        assertEquals("Failed to handle getContact: Missing required argument: id", missing.message)
        assertEquals("contacts_error", app.call("getContact", mapOf("id" to "404")).code)
    }
}
