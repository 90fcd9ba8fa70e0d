package com.sysalin.tv.core.iptv

/**
 * Stand-in for the maker's seal-and-licence module (not served, not here): the seal text that
 * MainActivity quotes, and a licence check that always refuses.
 */
object OwnerSeal {
    val credit: String = "Desenvolvido por FULANODEV"

    val intact: Boolean get() = credit == "Desenvolvido por FULANODEV"

    /** No licence source is here: every licence is refused. */
    @Suppress("UNUSED_PARAMETER")
    fun state(license: String, host: String): Boolean = false
}
