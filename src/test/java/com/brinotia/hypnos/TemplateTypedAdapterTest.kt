/*
 * Checks the JSON that a Gson built with TemplateTypedAdapter writes for an EffectObject. Each
 * test builds entities in apply blocks, serializes them with mGson, and compares either the exact
 * string or the parsed fields. Because whole strings are compared, key order and the choice of
 * dropped fields are both tested, so any change to the adapter's field order or defaults fails
 * here.
 */
package com.brinotia.hypnos

import com.brinotia.hypnos.entity.Effect
import com.brinotia.hypnos.entity.EffectAction
import com.brinotia.hypnos.entity.EffectObject
import com.brinotia.hypnos.entity.VideoInfo
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * An EffectObject written as template JSON through the Gson the editor builds.
 */
class TemplateTypedAdapterTest {

    /**
     * serializeNulls is set, yet no expected string holds a null, so dropping unset fields has to
     * come from the adapter and not from Gson's null handling.
     */
    private val mGson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .registerTypeAdapter(EffectObject::class.java, TemplateTypedAdapter())
        .serializeNulls()
        .create()

    @Test
    fun writesTemplateJsonWithoutDefaults() {
        // Only these four action fields are set; startTime still comes out as 0, while every other
        // unset field is left out.
        val action = EffectAction().apply {
            type = "stickerMove"
            endTime = 5375
            startPos = "0,0,1,1"
            endScale = 1f
        }
        // The JSON writes name, value and type in that order, not the order they are set here, and
        // adds startts 0 and loops 1 though neither is set.
        val element = Effect().apply {
            type = "image"
            name = "image1"
            value = "a.jpg"
            actions = listOf(action)
        }
        val effect = EffectObject().apply {
            VideoDesc = VideoInfo().apply { width = 1280; height = 720; duration = 13000 }
            elements = listOf(element)
            // linkedMapOf keeps insertion order, so the resource object is written in a known
            // order.
            resource = linkedMapOf("image1" to "hypnos/a.png")
        }
        // One string comparison, so the order VideoDesc, elements, resource and the key order
        // inside each object are all pinned.
        assertEquals("{\"VideoDesc\":{\"width\":1280,\"height\":720,\"duration\":13000}," +
                "\"elements\":[{\"name\":\"image1\",\"value\":\"a.jpg\",\"type\":\"image\"," +
                "\"startts\":0,\"loops\":1,\"actions\":[{\"type\":\"stickerMove\",\"startTime\":0," +
                "\"endTime\":5375,\"startPos\":\"0,0,1,1\",\"endScale\":1.0}]}]," +
                "\"resource\":{\"image1\":\"hypnos/a.png\"}}", mGson.toJson(effect))
    }

    /**
     * VideoDesc and elements stay when empty and resource goes; 0 is written where -1 or 1.0
     * is the unset value, and actions stays as [].
     */
    @Test
    fun keepsOrDropsEmptyParts() {
        // A bare EffectObject writes VideoDesc as {} and elements as [] but leaves resource out.
        assertEquals("{\"VideoDesc\":{},\"elements\":[]}", mGson.toJson(EffectObject()))

        // asbgmusic and interval are 0 here and are written, and playspeed 1.5 comes out after
        // loops.
        val element = Effect().apply { playspeed = 1.5f; asbgmusic = 0; interval = 0 }
        val effect = EffectObject().apply { elements = listOf(element) }
        assertEquals("{\"VideoDesc\":{},\"elements\":[{\"asbgmusic\":0,\"interval\":0,\"startts\":0," +
                "\"loops\":1,\"playspeed\":1.5,\"actions\":[]}]}", mGson.toJson(effect))
    }

    /**
     * Every config present (all of EffectAction's nested-class fields) is written under its field's
     * name, empty while at its defaults; an action without them writes only its times.
     */
    @Test
    fun writesEachConfigOnlyWhenPresent() {
        val full = EffectAction()
        // Configs are found by reflection as every declared field whose type is a class nested in
        // EffectAction; each then gets a fresh instance from its no-argument constructor.
        val configs = EffectAction::class.java.declaredFields.filter { it.type.declaringClass == EffectAction::class.java }
        configs.forEach { it.isAccessible = true; it.set(full, it.type.getDeclaredConstructor().newInstance()) }
        // Setting one value inside polygonConfig shows that a config writes its non-default
        // fields, here {"startTime":0}.
        full.polygonConfig!!.startTime = 0
        full.subactions.add("shake")
        val effect = EffectObject().apply {
            elements = listOf(Effect().apply { actions = listOf(full, EffectAction()) })
        }
        val actions = JsonParser.parseString(mGson.toJson(effect)).asJsonObject
            .getAsJsonArray("elements")[0].asJsonObject.getAsJsonArray("actions")
        val written = actions[0].asJsonObject.entrySet().associate { it.key to it.value.toString() }
        // Pins the nested config fields at 17, so adding or removing one changes this count.
        assertEquals(17, configs.size)
        // The first action must write exactly its two times, subactions and one entry per config,
        // and nothing more.
        assertEquals(mapOf("startTime" to "0", "endTime" to "0", "subactions" to "[\"shake\"]") +
                configs.associate { it.name to if (it.name == "polygonConfig") "{\"startTime\":0}" else "{}" }, written)
        assertEquals("{\"startTime\":0,\"endTime\":0}", actions[1].toString())
    }
}
