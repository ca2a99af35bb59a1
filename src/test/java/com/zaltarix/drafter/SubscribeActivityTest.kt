/*
 * Drives SubscribeActivity: the plan picker that relabels the store button, the store link, and
 * code redemption against the test server, with its messages for empty, unknown, accepted and
 * reused codes.
 */
package com.zaltarix.drafter

import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class SubscribeActivityTest {
    @Test fun plansStoreAndCodes() {
        ApiServer.start()
        val activity = Robolectric.buildActivity(SubscribeActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertEquals("ÜCRETSİZ SÜREN DOLDU", root.text("ÜCRETSİZ SÜREN DOLDU").text)
        // At first only the three-month plan's button shows, so three months is the preselected
        // plan.
        assertEquals(listOf("3 AYLIK KOD AL"), root.texts().filter { it.endsWith("KOD AL") })
        (root.text("6").parent as android.view.View).performClick()
        // Clicking the parent of the "6" text chose the six-month plan, which relabelled this
        // button.
        root.text("6 AYLIK KOD AL").performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://store.example/subscribe", store.dataString)

        val box = root.all().filterIsInstance<EditText>().single()
        val activate = root.text("ETKİNLEŞTİR")
        fun redeem(code: String, says: String) {
            box.setText(code); activate.performClick()
            waitFor { says in root.texts() }
        }
        redeem("", "Satın aldığın kodu yaz")
        redeem("nokod-123", "Kod geçersiz ya da kullanılmış")
        ApiServer.addCode("DRAFT30", 30)
        // The server only knows DRAFT30 and looks codes up exactly, so the typed draft-30 must
        // reach it upper-cased and without the dash.
        redeem("draft-30", "Kod etkinleşti. İyi draftlar!")
        assertEquals("", box.text.toString())
        assertEquals("KALAN SÜRE · 30 GÜN", root.texts().single { it.startsWith("KALAN") })
        // A code is used up once redeemed.
        redeem("DRAFT30", "Kod geçersiz ya da kullanılmış")
    }
}
