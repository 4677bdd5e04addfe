package com.symelia.ott

import com.symelia.ott.video.VideoPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun loginLoadsPlaylistAndOpensMainScreen() {
        val main = loginAndStartMain()
        assertEquals(4, ResourceKeeper.generalPlaylist[0].size)
        assertNotNull(VideoPresenter.State.currentChannel)
        main.finish()
    }
}
