package com.tcc.browser

import com.tcc.browser.thaythe.MayChuHop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HopTest : CoBan() {

    @Test fun hopQuaRelay() {
        val relay = MayChuHop("k1")
        val hop = Hop(relay.goc, "k1")
        assertEquals(true, hop.song())
        val p = hop.taoPhong("Daily")!!
        assertEquals("Daily", p.getString("title"))
        val dong = hop.dongPhong(p.getString("id"))!!
        assertTrue(dong.getBoolean("closed") && dong.getString("id") == p.getString("id"))
        assertNull(hop.dongPhong("khong-co"))
        assertNull(Hop(relay.goc, "sai").taoPhong("x"))
        assertEquals(relay.goc + "a+b" + "KEY", hop.linkKhach("a b", "KEY"))
        relay.dung()
        assertNull(hop.song())
        assertNull(hop.taoPhong("x"))
    }
}
