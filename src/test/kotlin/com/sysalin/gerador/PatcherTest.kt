/*
 * Checks the patcher's package-name rule and its replacement of the brand word in texts.
 */
package com.sysalin.gerador

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The patcher's rules for the package name and for the brand word in texts. */
class PatcherTest {
    @Test
    fun pacoteValidoPedeDuasPartesSemPalavraReservada() {
        assertTrue(SysalinPatcher.pacoteValido("com.minha_tv.app2"))
        assertFalse(SysalinPatcher.pacoteValido("minhatv"))
        // A segment that starts with a digit is refused.
        assertFalse(SysalinPatcher.pacoteValido("com.2tv.app"))
        // A Java reserved word as a segment is refused.
        assertFalse(SysalinPatcher.pacoteValido("com.new.app"))
        // 4 plus 117 gives 121 characters, which is refused.
        assertFalse(SysalinPatcher.pacoteValido("com." + "a".repeat(117)))
    }

    @Test
    fun marcaTrocadaForaDosLinks() {
        assertEquals(
            "Minha TV e Minha TV: https://sysalin.example/SYSALIN ou http://x.example/sysalin.",
            SysalinPatcher.trocarForaDeLinks("SYSALIN e sysalin: https://sysalin.example/SYSALIN ou http://x.example/sysalin.", "Minha TV"),
        )
    }
}
