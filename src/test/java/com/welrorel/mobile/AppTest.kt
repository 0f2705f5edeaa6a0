/*
 * Checks that Robolectric starts the App class as the application, and that the BleOtaBleLink got
 * from it is the same object LinkManager holds as its link.
 */
package com.welrorel.mobile

import com.welrorel.btota.link.BleOtaBleLink
import com.welrorel.vcilink.vcimanager.LinkManager
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun robolectricStartsAppWhichHandsTheBleLinkToLinkManager() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertSame(BleOtaBleLink.get(app), LinkManager.get().link)
    }
}
