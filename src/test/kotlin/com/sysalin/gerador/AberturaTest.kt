package com.sysalin.gerador

import androidx.core.view.isVisible
import com.sysalin.tv.core.iptv.OwnerSeal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AberturaTest {
    @Test
    fun abreComLayoutTemaECredito() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val credito = activity.findViewById<android.widget.TextView>(R.id.rodapeCredito)
        assertEquals(OwnerSeal.credit, credito.text.toString())
        assertFalse(activity.findViewById<android.view.View>(R.id.cardApp).isVisible)
    }
}
