package com.brinotia.hypnos.viewmodels

import android.graphics.Rect
import android.graphics.RectF
import com.brinotia.hypnos.TestServer
import com.brinotia.hypnos.data.InjectorUtils
import com.brinotia.hypnos.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The editor's rules on designmap_1: the element boxes drawn over the template and the answer
 * of the video factory.
 */
@RunWith(RobolectricTestRunner::class)
class DesignmapEditorModelTest {

    private lateinit var mModel: DesignmapEditorModel

    @Before
    fun setUp() {
        TestServer.url
        this.mModel = InjectorUtils.provideDesignmapEditor(RuntimeEnvironment.getApplication())
            .create(DesignmapEditorModel::class.java)
    }

    private fun rounded(rects: List<RectF>) = rects.map { Rect().apply { it.round(this) } }

    @Test
    fun elementPointsScaleBoxesToTheView() {
        val map = JSONObject(File("stubs/data/files/designmap_1.json").readText())
        // image1 ("stretch"): startPos/endPos are left, top, right, bottom fractions of the view
        val image = this.mModel.getElementPoints(map, "image1", 720, 1280, 360, 640)
        assertEquals(listOf(Rect(36, 128, 324, 448)), rounded(image.first))
        assertEquals(listOf(Rect(0, 64, 360, 512)), rounded(image.second))

        // video1 ("pointalign"): the 480x640 layer of a 720x1280 video, its bottom-left corner
        // (alignPoint 0,1) held on the anchor 0.5,0.5 (then 0.5,0.45)
        map.getJSONArray("actions").getJSONObject(3).put("alignPoint", "0,1")
        val video = this.mModel.getElementPoints(map, "video1", 720, 1280, 360, 640)
        assertEquals(listOf(Rect(180, 0, 420, 320)), rounded(video.first))
        assertEquals(listOf(Rect(180, -32, 420, 288)), rounded(video.second))

        assertTrue(this.mModel.getElementPoints(map, "missing", 720, 1280, 360, 640).first.isEmpty())
    }

    @Test
    fun createVideoReportsTheFactoryRefusal() {
        var message: String? = null
        // the factory answers a non-zero code to a body that is not a design map
        this.mModel.createVideo("{}") { message = it }
        waitFor { message != null }
        assertEquals("请求内容不是设计图", message)
        assertNull(this.mModel.createVideoLiveData.value)
    }
}
