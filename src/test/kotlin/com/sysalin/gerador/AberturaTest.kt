/*
 * Starts MainActivity through Robolectric's full setup and checks the first screen. The footer
 * credit must equal OwnerSeal.credit, and the app card stays hidden until an order is fetched. The
 * last permission request made on opening must be exactly one permission, POST_NOTIFICATIONS.
 */
package com.sysalin.gerador

import android.Manifest
import androidx.core.view.isVisible
import com.sysalin.tv.core.iptv.OwnerSeal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AberturaTest {
    @Test
    fun abreComLayoutTemaECredito() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val credito = activity.findViewById<android.widget.TextView>(R.id.rodapeCredito)
        assertEquals(OwnerSeal.credit, credito.text.toString())
        assertFalse(activity.findViewById<android.view.View>(R.id.cardApp).isVisible)
        val pedido = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), pedido.toList())
    }
}
