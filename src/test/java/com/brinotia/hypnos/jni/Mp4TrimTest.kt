package com.brinotia.hypnos.jni

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer

/**
 * Trims an MP4 that the test writes itself: one video track of ten 100 ms samples (timescale 10000,
 * the movie's 1000) in two chunks of five, sync samples 1, 4, 7 and 10, made-up bytes (sample i
 * holds 10 + i bytes of value i).
 */
class Mp4TrimTest {
    @get:Rule
    val mFolder = TemporaryFolder()

    @Test
    fun trimStartsAtTheSyncSampleBeforeStart() {
        val output = File(mFolder.root, "out.mp4")
        val trim = Mp4Trim()
        // 450 ms lies after the sync sample at 300 ms: the samples at 300 to 700 ms are kept
        assertEquals(0L, trim.trim(writeMp4().path, output.path, 450, 800))
        trim.release()

        val mp4 = ByteBuffer.wrap(output.readBytes())
        val stbl = "moov/trak/mdia/minf/stbl"
        assertEquals(5, mp4.getInt(find(mp4, "$stbl/stsz") + 8))
        assertEquals(listOf(1, 5, 1000), (4..12 step 4).map { mp4.getInt(find(mp4, "$stbl/stts") + it) })
        assertEquals(listOf(2, 1, 4), (4..12 step 4).map { mp4.getInt(find(mp4, "$stbl/stss") + it) })
        assertEquals(5000, mp4.getInt(find(mp4, "moov/trak/mdia/mdhd") + 16))
        assertEquals(500, mp4.getInt(find(mp4, "moov/trak/tkhd") + 20))
        assertEquals(500, mp4.getInt(find(mp4, "moov/mvhd") + 16))
        // the first chunk holds the bytes of the sample at 300 ms
        assertEquals(3.toByte(), mp4.get(mp4.getInt(find(mp4, "$stbl/stco") + 8)))
    }

    @Test
    fun missingInputAndEmptySpanFail() {
        val output = File(mFolder.root, "out.mp4").path
        val trim = Mp4Trim()
        assertTrue(trim.trim(File(mFolder.root, "none.mp4").path, output, 0, 1000) < 0)
        assertTrue(trim.trim(writeMp4().path, output, 500, 500) < 0)
        trim.release()
    }

    /** The payload offset of the box at [path] (types separated by '/'), within [from, to). */
    private fun find(mp4: ByteBuffer, path: String, from: Int = 0, to: Int = mp4.limit()): Int {
        val type = path.substringBefore('/')
        var pos = from
        while (pos < to) {
            if (String(ByteArray(4) { mp4.get(pos + 4 + it) }) == type) {
                return if (type == path) pos + 8 else find(mp4, path.substringAfter('/'), pos + 8, pos + mp4.getInt(pos))
            }
            pos += mp4.getInt(pos)
        }
        throw AssertionError("no box $path")
    }

    /** A box of [parts]: Ints as 32-bit big-endian, Strings as four-character codes, ByteArrays as they are. */
    private fun box(type: String, vararg parts: Any): ByteArray {
        val body = ByteArrayOutputStream()
        val out = DataOutputStream(body)
        for (part in parts) {
            when (part) {
                is Int -> out.writeInt(part)
                is String -> out.writeBytes(part)
                is ByteArray -> out.write(part)
            }
        }
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size()).put(type.toByteArray()).put(body.toByteArray()).array()
    }

    private fun writeMp4(): File {
        val samples = (0 until 10).map { i -> ByteArray(10 + i) { i.toByte() } }
        val ftyp = box("ftyp", "isom", 512, "isom")
        fun moov(dataStart: Int) = box("moov",
            box("mvhd", 0, 0, 0, 1000, 1000, ByteArray(80)),
            box("trak",
                box("tkhd", 0, 0, 0, 1, 0, 1000, ByteArray(60)),
                box("mdia",
                    box("mdhd", 0, 0, 0, 10000, 10000, 0),
                    box("hdlr", 0, 0, "vide", 0, 0, 0, ByteArray(1)),
                    box("minf", box("stbl",
                        box("stsd", 0, 0),
                        box("stts", 0, 1, 10, 1000),
                        box("stss", 0, 4, 1, 4, 7, 10),
                        box("stsc", 0, 1, 1, 5, 1),
                        box("stsz", 0, 0, 10, *samples.map { it.size }.toTypedArray()),
                        box("stco", 0, 2, dataStart, dataStart + samples.take(5).sumOf { it.size }))))))
        val file = File(mFolder.root, "in.mp4")
        file.writeBytes(ftyp + moov(ftyp.size + moov(0).size + 8) + box("mdat", *samples.toTypedArray()))
        return file
    }
}
