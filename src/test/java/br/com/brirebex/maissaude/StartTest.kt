/*
 * Checks that a fresh launch with no signed-in user moves from the splash screen to MainActivity.
 */
package br.com.brirebex.maissaude

import android.os.Looper
import br.com.brirebex.maissaude.ui.activity.MainActivity
import br.com.brirebex.maissaude.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun signedOutUserLandsOnMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs any task the splash screen posted with a delay of up to three seconds before
        // polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        var next: android.content.Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is captured on the
        // first non-null read.
        waitUntil { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        println("App landed on: ${next?.component?.shortClassName}")
        assertEquals(MainActivity::class.java.name, next?.component?.className)
    }
}
