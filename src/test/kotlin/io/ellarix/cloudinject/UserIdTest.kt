/*
 * Checks that setUserId both stores the id under USER_ID in CloudInjectPrefs and sends it as a
 * USER_ID property of the current session.
 */
package io.ellarix.cloudinject

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserIdTest : ExampleAppTest() {

    @Test
    fun setUserIdIsStoredInSharedPreferencesAndSentAsUserId() {
        val session = newSession()
        CloudInjectSDK.setUserId("user-42")
        await("USER_ID property") { "props:{USER_ID=user-42}" in gateway.contents(session.id) }
        assertEquals("user-42", prefs.getString("USER_ID", null))
    }
}
