/*
 * Serializes an EffectObject into JSON through Gson's streaming JsonWriter, producing a root
 * object with a VideoDesc object, an elements array and an optional resource object. Each effect
 * in elements carries its own actions array, and each action may carry a set of nested config
 * objects, so write walks the tree depth first and opens and closes scopes on one shared writer in
 * strict begin/end order. Most fields are left out when they hold an unset value: an empty string,
 * zero for the video fields, -1 for integer times and flags, -1.0f for action floats, or 1f for
 * playspeed. Only startts, loops and each action's startTime and endTime are written
 * unconditionally.
 */
package com.brinotia.hypnos;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brinotia.hypnos.entity.Effect;
import com.brinotia.hypnos.entity.EffectAction;
import com.brinotia.hypnos.entity.EffectObject;
import com.brinotia.hypnos.entity.VideoInfo;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * When Gson serializes an EffectObject through this adapter, the JSON keys, their order and which
 * ones appear come from the name calls in write, not from the entity classes' field names.
 */
public class TemplateTypedAdapter extends TypeAdapter<EffectObject> {

    /**
     * Holds no fields, so write keeps all its state in the JsonWriter it is handed and a single
     * instance can serve any number of calls.
     */
    public TemplateTypedAdapter(){

    }

    @Override
    public void write(JsonWriter out, EffectObject value) throws IOException {

        // Opens the root object that the final out.endObject() closes; every nested begin made in
        // between must be closed before that call, or the writer throws because its nesting stack
        // does not match.
        out.beginObject();

        // Gson's JsonWriter.name and beginObject return the same writer, so videoWriter,
        // elementsWriter, effectObject and the other local writers below are all aliases of out;
        // their names only mark which nesting level the following calls belong to.
        JsonWriter videoWriter = out.name("VideoDesc");
        // The VideoDesc key and its object are always written: when getVideoDesc() returns null,
        // every field check below fails and the output is simply "VideoDesc":{}.
        videoWriter.beginObject();
        VideoInfo videoInfo = value.getVideoDesc();
        // Zero is the unset value for the four numeric video fields, so only nonzero values are
        // written; a negative width such as -5 passes the != 0 test and appears as "width":-5.
        if (null!= videoInfo && videoInfo.getWidth() != 0 ) {
            videoWriter.name("width").value(videoInfo.getWidth());
        }
        if (null!= videoInfo && videoInfo.getHeight() != 0) {
            videoWriter.name("height").value(videoInfo.getHeight());
        }
        if (null!= videoInfo && videoInfo.getFps() != 0) {
            videoWriter.name("fps").value(videoInfo.getFps());
        }
        if (null!= videoInfo && videoInfo.getDuration() != 0) {
            videoWriter.name("duration").value(videoInfo.getDuration());
        }
        // The two text fields are skipped when empty, but their getters must not return null,
        // because isEmpty() is called on the result directly and would throw a
        // NullPointerException.
        if (null!= videoInfo && !videoInfo.getBgColor().isEmpty()) {
            videoWriter.name("bgColor").value(videoInfo.getBgColor());
        }
        if (null!= videoInfo && !videoInfo.getOutput_location().isEmpty()) {
            videoWriter.name("output_location").value(videoInfo.getOutput_location());
        }
        // VideoDesc has to be closed before the elements key is named; otherwise the name would be
        // attached inside the video object instead of the root.
        videoWriter.endObject();

        // The elements key is always emitted, as [] when the list is empty; getElements() must
        // return a non-null list since isEmpty() is called on it.
        JsonWriter elementsWriter = out.name("elements");
        elementsWriter.beginArray();
        List<Effect> effects = value.getElements();
        if (!effects.isEmpty()) {
            for (Effect item : effects) {
                // Each Effect becomes one object in the array, closed later by
                // elementsWriter.endObject() after its actions array; that works because the
                // writer tracks nesting itself, not which alias made the call.
                JsonWriter effectObject = elementsWriter.beginObject();

                // 这里可以在判断后，省略一部分没有默认值的字段
                if (!item.getAlign().isEmpty()) {
                    effectObject.name("align").value(item.getAlign());
                }
                if (!item.getColor().isEmpty()) {
                    effectObject.name("color").value(item.getColor());
                }
                if (!item.getFonttype().isEmpty()) {
                    effectObject.name("fonttype").value(item.getFonttype());
                }
                // fontsize and imagewide use > 0, so zero and negative sizes are both dropped: a
                // fontsize of 24 is written as "fontsize":24, while 0 or -1 leaves the key out.
                if (item.getFontsize() > 0) {
                    effectObject.name("fontsize").value(item.getFontsize());
                }
                if (!item.getName().isEmpty()) {
                    effectObject.name("name").value(item.getName());
                }
                // name, value, type and alpha follow the same rule as align and color: each is
                // written only when its getter returns a non-empty value, and that getter must not
                // return null.
                if (!item.getValue().isEmpty()) {
                    effectObject.name("value").value(item.getValue());
                }
                if (!item.getType().isEmpty()) {
                    effectObject.name("type").value(item.getType());
                }
                if (!item.getAlpha().isEmpty()) {
                    effectObject.name("alpha").value(item.getAlpha());
                }
                if (item.getImagewide() > 0) {
                    effectObject.name("imagewide").value(item.getImagewide());
                }
                // mask and masktype test length() > 0, which drops exactly the same empty values
                // as the isEmpty() checks used for the other text fields.
                if (item.getMask().length() > 0) {
                    effectObject.name("mask").value(item.getMask());
                }
                // asbgmusic and interval use -1 as the unset value instead of 0, so a zero is
                // still written, for example "interval":0, and only -1 removes the key.
                if (item.getAsbgmusic() != -1) {
                    effectObject.name("asbgmusic").value(item.getAsbgmusic());
                }
                if (item.getInterval() != -1) {
                    effectObject.name("interval").value(item.getInterval());
                }
                if (item.getMasktype().length() > 0) {
                    effectObject.name("masktype").value(item.getMasktype());
                }
                // startts and loops have no unset value and are written for every effect, even
                // when they are zero.
                effectObject.name("startts").value(item.getStartts());
                effectObject.name("loops").value(item.getLoops());
                // Only a playspeed of exactly 1f is dropped, by exact float equality: 1.5 is
                // written as "playspeed":1.5, and 0 or 0.99 are written as well.
                if (item.getPlayspeed() != 1f) {
                    effectObject.name("playspeed").value(item.getPlayspeed());
                }

                // The actions key is written for every effect, as [] when getActions() returns an
                // empty list; that list must be non-null.
                JsonWriter effectActionsWriter = effectObject.name("actions");
                JsonWriter effectActions = effectActionsWriter.beginArray();
                List<EffectAction> actions = item.getActions();
                if (!actions.isEmpty()) {
                    for (EffectAction action : actions) {
                        // One object per EffectAction; it stays open through all the optional
                        // config blocks below and is closed by effectActions.endObject() at the
                        // end of the loop body.
                        JsonWriter actionObject = effectActions.beginObject();
                        if (!action.getType().isEmpty()) {
                            actionObject.name("type").value(action.getType());
                        }
                        // Unlike the nested configs, which drop a time of -1, the action-level
                        // startTime and endTime are always written, so -1 here appears in the
                        // output as "startTime":-1.
                        actionObject.name("startTime").value(action.getStartTime());
                        actionObject.name("endTime").value(action.getEndTime());

                        if (!action.getStartPos().isEmpty()) {
                            actionObject.name("startPos").value(action.getStartPos());
                        }
                        if (!action.getEndPos().isEmpty()) {
                            actionObject.name("endPos").value(action.getEndPos());
                        }

                        if (!action.getAlignPoint().isEmpty()) {
                            actionObject.name("alignPoint").value(action.getAlignPoint());
                        }
                        if (!action.getResizeMode().isEmpty()) {
                            actionObject.name("resizeMode").value(action.getResizeMode());
                        }

                        // The six float fields use -1.0f as the unset value with exact equality:
                        // startScale -1.0f is omitted, while 0.5f is written as "startScale":0.5,
                        // and 0 is kept too.
                        if (action.getStartScale() != -1.0f) {
                            actionObject.name("startScale").value(action.getStartScale());
                        }
                        if (action.getEndScale() != -1.0f) {
                            actionObject.name("endScale").value(action.getEndScale());
                        }
                        if (action.getStartAlpha() != -1.0f) {
                            actionObject.name("startAlpha").value(action.getStartAlpha());
                        }
                        if (action.getEndAlpha() != -1.0f) {
                            actionObject.name("endAlpha").value(action.getEndAlpha());
                        }
                        if (action.getStartAngle() != -1.0f) {
                            actionObject.name("startAngle").value(action.getStartAngle());
                        }
                        if (action.getEndAngle() != -1.0f) {
                            actionObject.name("endAngle").value(action.getEndAngle());
                        }
                        if (!action.getMovespeed().isEmpty()) {
                            actionObject.name("movespeed").value(action.getMovespeed());
                        }

                        if (action.getTimePosList().length() > 0) {
                            actionObject.name("timePosList").value(action.getTimePosList());
                        }

                        // The subactions key appears only when the list has entries; each string
                        // is written as a bare array element, because values inside an array take
                        // no name. The list itself must be non-null.
                        List<String> subactions = action.getSubactions();
                        if (!subactions.isEmpty()) {
                            JsonWriter subactionsArrayWriter = actionObject.name("subactions");
                            subactionsArrayWriter.beginArray();
                            for (String subaction : subactions) {
                                subactionsArrayWriter.value(subaction);
                            }
                            subactionsArrayWriter.endArray();

                        }
                        
                        // Each optional config below follows one pattern: a null config writes
                        // nothing, while a non-null one writes its key and an object that skips
                        // empty strings and -1 times, so a config with every field unset still
                        // yields an empty object such as "polygonConfig":{}.
                        EffectAction.PolygonConfig polygonConfig = action.getPolygonConfig();
                        if (polygonConfig != null) {

                            JsonWriter polygonConfigWriter = actionObject.name("polygonConfig");
                            JsonWriter polygonConfigObject = polygonConfigWriter.beginObject();

                            if (!polygonConfig.getStartPos().isEmpty()) {
                                polygonConfigObject.name("startPos").value(polygonConfig.getStartPos());
                            }
                            if (!polygonConfig.getEndPos().isEmpty()) {
                                polygonConfigObject.name("endPos").value(polygonConfig.getEndPos());
                            }
                            if (polygonConfig.getType().length() > 0) {
                                polygonConfigObject.name("type").value(polygonConfig.getType());
                            }
                            // Config times use -1 as unset, so a startTime of 0 is kept and
                            // written as "startTime":0.
                            if (polygonConfig.getStartTime() != -1) {
                                polygonConfigObject.name("startTime").value(polygonConfig.getStartTime());
                            }
                            if (polygonConfig.getEndTime() != -1) {
                                polygonConfigObject.name("endTime").value(polygonConfig.getEndTime());
                            }
                            // Called through polygonConfigWriter, this closes the polygonConfig
                            // object rather than the action, because that object is the innermost
                            // open scope at this point.
                            polygonConfigWriter.endObject();
                        }

                        // The blur strengths and alpha are text values checked with isEmpty(), so
                        // a non-null BlurConfig must return non-null values from those getters.
                        EffectAction.BlurConfig blurConfig = action.getBlurConfig();
                        if (blurConfig != null) {

                            JsonWriter blurWriter = actionObject.name("blurConfig");
                            JsonWriter blurConfigObject = blurWriter.beginObject();

                            if (!blurConfig.getStartStrength().isEmpty()) {
                                blurConfigObject.name("startStrength").value(blurConfig.getStartStrength());
                            }
                            if (!blurConfig.getEndStrength().isEmpty()) {
                                blurConfigObject.name("endStrength").value(blurConfig.getEndStrength());
                            }
                            if (!blurConfig.getAlpha().isEmpty()) {
                                blurConfigObject.name("alpha").value(blurConfig.getAlpha());
                            }
                            if (blurConfig.getStartTime() != -1) {
                                blurConfigObject.name("startTime").value(blurConfig.getStartTime());
                            }
                            if (blurConfig.getEndTime() != -1) {
                                blurConfigObject.name("endTime").value(blurConfig.getEndTime());
                            }
                            blurWriter.endObject();
                        }

                        // mirrorConfig writes only its type and two times; with an empty type and
                        // both times at -1 it produces "mirrorConfig":{}.
                        EffectAction.MirrorConfig mirrorConfig = action.getMirrorConfig();
                        if (mirrorConfig != null) {

                            JsonWriter mirrorConfigWriter = actionObject.name("mirrorConfig");
                            JsonWriter mirrorConfigObject = mirrorConfigWriter.beginObject();

                            if (!mirrorConfig.getType().isEmpty()) {
                                mirrorConfigObject.name("type").value(mirrorConfig.getType());
                            }
                            if (mirrorConfig.getStartTime() != -1) {
                                mirrorConfigObject.name("startTime").value(mirrorConfig.getStartTime());
                            }
                            if (mirrorConfig.getEndTime() != -1) {
                                mirrorConfigObject.name("endTime").value(mirrorConfig.getEndTime());
                            }
                            mirrorConfigWriter.endObject();
                        }

                        // thinSize and fillcolor are text values dropped when empty, and the times
                        // drop at -1, so hollowConfig may contain any subset of its four keys.
                        EffectAction.HollowConfig hollowConfig = action.getHollowConfig();
                        if (hollowConfig != null) {

                            JsonWriter hollowConfigWriter = actionObject.name("hollowConfig");
                            JsonWriter hollowConfigObject = hollowConfigWriter.beginObject();

                            if (!hollowConfig.getThinSize().isEmpty()) {
                                hollowConfigObject.name("thinSize").value(hollowConfig.getThinSize());
                            }
                            if (!hollowConfig.getFillcolor().isEmpty()) {
                                hollowConfigObject.name("fillcolor").value(hollowConfig.getFillcolor());
                            }
                            if (hollowConfig.getStartTime() != -1) {
                                hollowConfigObject.name("startTime").value(hollowConfig.getStartTime());
                            }
                            if (hollowConfig.getEndTime() != -1) {
                                hollowConfigObject.name("endTime").value(hollowConfig.getEndTime());
                            }
                            hollowConfigWriter.endObject();
                        }
                        
                        // Within shadowConfig the color key follows the two times, so it is the
                        // last member in the output; key order always matches the order of these
                        // name calls.
                        EffectAction.ShadowConfig shadowConfig = action.getShadowConfig();
                        if (shadowConfig != null) {

                            JsonWriter shadowConfigWriter = actionObject.name("shadowConfig");
                            JsonWriter shadowConfigObject = shadowConfigWriter.beginObject();

                            if (!shadowConfig.getOffset().isEmpty()) {
                                shadowConfigObject.name("offset").value(shadowConfig.getOffset());
                            }
                            if (!shadowConfig.getAlpha().isEmpty()) {
                                shadowConfigObject.name("alpha").value(shadowConfig.getAlpha());
                            }
                            if (shadowConfig.getStartTime() != -1) {
                                shadowConfigObject.name("startTime").value(shadowConfig.getStartTime());
                            }
                            if (shadowConfig.getEndTime() != -1) {
                                shadowConfigObject.name("endTime").value(shadowConfig.getEndTime());
                            }
                            if (!shadowConfig.getColor().isEmpty()) {
                                shadowConfigObject.name("color").value(shadowConfig.getColor());
                            }

                            shadowConfigWriter.endObject();
                        }
                        // inverseColorConfig and reflectConfig hold only the two time fields, so a
                        // non-null config whose times are both -1 is written as an empty object.
                        EffectAction.InverseColorConfig inverseColorConfig = action.getInverseColorConfig();
                        if (inverseColorConfig != null) {

                            JsonWriter inverseColorConfigWriter = actionObject.name("inverseColorConfig");
                            JsonWriter inverseColorConfigObject = inverseColorConfigWriter.beginObject();

                            if (inverseColorConfig.getStartTime() != -1) {
                                inverseColorConfigObject.name("startTime").value(inverseColorConfig.getStartTime());
                            }
                            if (inverseColorConfig.getEndTime() != -1) {
                                inverseColorConfigObject.name("endTime").value(inverseColorConfig.getEndTime());
                            }

                            inverseColorConfigWriter.endObject();
                        }
                        
                        EffectAction.ReflectConfig reflectConfig = action.getReflectConfig();
                        if (reflectConfig != null) {

                            JsonWriter reflectConfigWriter = actionObject.name("reflectConfig");
                            JsonWriter reflectConfigObject = reflectConfigWriter.beginObject();

                            if (reflectConfig.getStartTime() != -1) {
                                reflectConfigObject.name("startTime").value(reflectConfig.getStartTime());
                            }
                            if (reflectConfig.getEndTime() != -1) {
                                reflectConfigObject.name("endTime").value(reflectConfig.getEndTime());
                            }

                            reflectConfigWriter.endObject();
                        }
                        // darkcornerConfig adds a range text value after its times, kept only when
                        // non-empty.
                        EffectAction.DarkcornerConfig darkcornerConfig = action.getDarkcornerConfig();
                        if (darkcornerConfig != null) {

                            JsonWriter darkcornerConfigWriter = actionObject.name("darkcornerConfig");
                            JsonWriter darkcornerConfigObject = darkcornerConfigWriter.beginObject();

                            if (darkcornerConfig.getStartTime() != -1) {
                                darkcornerConfigObject.name("startTime").value(darkcornerConfig.getStartTime());
                            }
                            if (darkcornerConfig.getEndTime() != -1) {
                                darkcornerConfigObject.name("endTime").value(darkcornerConfig.getEndTime());
                            }
                            if (!darkcornerConfig.getRange().isEmpty()) {
                                darkcornerConfigObject.name("range").value(darkcornerConfig.getRange());
                            }

                            darkcornerConfigWriter.endObject();
                        }
                        // scaleConfig carries its scales as text values checked with isEmpty(),
                        // while the action-level startScale and endScale above are floats checked
                        // against -1.0f; both sets can appear in the same action object.
                        EffectAction.ScaleConfig scaleConfig = action.getScaleConfig();
                        if (scaleConfig != null) {

                            JsonWriter scaleConfigWriter = actionObject.name("scaleConfig");
                            JsonWriter scaleConfigObject = scaleConfigWriter.beginObject();

                            if (scaleConfig.getStartTime() != -1) {
                                scaleConfigObject.name("startTime").value(scaleConfig.getStartTime());
                            }
                            if (scaleConfig.getEndTime() != -1) {
                                scaleConfigObject.name("endTime").value(scaleConfig.getEndTime());
                            }
                            if (!scaleConfig.getStartScale().isEmpty()) {
                                scaleConfigObject.name("startScale").value(scaleConfig.getStartScale());
                            }
                            if (!scaleConfig.getEndScale().isEmpty()) {
                                scaleConfigObject.name("endScale").value(scaleConfig.getEndScale());
                            }

                            scaleConfigWriter.endObject();
                        }
                        // rotateAxis is written after the two angles, and each of the three is
                        // dropped independently when empty, so a config may name an axis without
                        // any angle.
                        EffectAction.RotateConfig rotateConfig = action.getRotateConfig();
                        if (rotateConfig != null) {

                            JsonWriter rotateConfigWriter = actionObject.name("rotateConfig");
                            JsonWriter rotateConfigObject = rotateConfigWriter.beginObject();

                            if (rotateConfig.getStartTime() != -1) {
                                rotateConfigObject.name("startTime").value(rotateConfig.getStartTime());
                            }
                            if (rotateConfig.getEndTime() != -1) {
                                rotateConfigObject.name("endTime").value(rotateConfig.getEndTime());
                            }
                            if (!rotateConfig.getStartAngle().isEmpty()) {
                                rotateConfigObject.name("startAngle").value(rotateConfig.getStartAngle());
                            }
                            if (!rotateConfig.getEndAngle().isEmpty()) {
                                rotateConfigObject.name("endAngle").value(rotateConfig.getEndAngle());
                            }
                            if (!rotateConfig.getRotateAxis().isEmpty()) {
                                rotateConfigObject.name("rotateAxis").value(rotateConfig.getRotateAxis());
                            }

                            rotateConfigWriter.endObject();
                        }
                        // Opacity start and end alpha are checked separately, so an action can
                        // emit startAlpha inside opacityConfig without endAlpha.
                        EffectAction.OpacityConfig opacityConfig = action.getOpacityConfig();
                        if (opacityConfig != null) {

                            JsonWriter opacityConfigWriter = actionObject.name("opacityConfig");
                            JsonWriter opacityConfigObject = opacityConfigWriter.beginObject();

                            if (opacityConfig.getStartTime() != -1) {
                                opacityConfigObject.name("startTime").value(opacityConfig.getStartTime());
                            }
                            if (opacityConfig.getEndTime() != -1) {
                                opacityConfigObject.name("endTime").value(opacityConfig.getEndTime());
                            }
                            if (!opacityConfig.getStartAlpha().isEmpty()) {
                                opacityConfigObject.name("startAlpha").value(opacityConfig.getStartAlpha());
                            }
                            if (!opacityConfig.getEndAlpha().isEmpty()) {
                                opacityConfigObject.name("endAlpha").value(opacityConfig.getEndAlpha());
                            }


                            opacityConfigWriter.endObject();
                        }
                        
                        // With a non-empty resolution, an empty type and both times at -1, the
                        // output is just {"resolution":...} inside resizeConfig.
                        EffectAction.ResizeConfig resizeConfig = action.getResizeConfig();
                        if (resizeConfig != null) {

                            JsonWriter resizeConfigWriter = actionObject.name("resizeConfig");
                            JsonWriter resizeConfigObject = resizeConfigWriter.beginObject();

                            if (!resizeConfig.getResolution().isEmpty()) {
                                resizeConfigObject.name("resolution").value(resizeConfig.getResolution());
                            }
                            if (resizeConfig.getStartTime() != -1) {
                                resizeConfigObject.name("startTime").value(resizeConfig.getStartTime());
                            }
                            if (resizeConfig.getEndTime() != -1) {
                                resizeConfigObject.name("endTime").value(resizeConfig.getEndTime());
                            }
                            if (!resizeConfig.getType().isEmpty()) {
                                resizeConfigObject.name("type").value(resizeConfig.getType());
                            }

                            resizeConfigWriter.endObject();
                        }
                        
                        // Saturation, hue and intensity come in start/end pairs checked
                        // independently, so a config can emit startHue without endHue; the hue and
                        // startIntensity checks use length() > 0 and the others isEmpty(), which
                        // skip the same empty values.
                        EffectAction.ColorprocessConfig colorprocessConfig = action.getColorprocessConfig();
                        if (colorprocessConfig != null) {

                            JsonWriter colorProcessConfigWriter = actionObject.name("colorprocessConfig");
                            JsonWriter colorProcessConfigObject = colorProcessConfigWriter.beginObject();

                            if (!colorprocessConfig.getStartSaturation().isEmpty()) {
                                colorProcessConfigObject.name("startSaturation").value(colorprocessConfig.getStartSaturation());
                            }
                            if (!colorprocessConfig.getEndSaturation().isEmpty()) {
                                colorProcessConfigObject.name("endSaturation").value(colorprocessConfig.getEndSaturation());
                            }

                            if (colorprocessConfig.getStartHue().length() > 0) {
                                colorProcessConfigObject.name("startHue").value(colorprocessConfig.getStartHue());
                            }
                            if (colorprocessConfig.getEndHue().length() > 0) {
                                colorProcessConfigObject.name("endHue").value(colorprocessConfig.getEndHue());
                            }
                            if (colorprocessConfig.getStartIntensity().length() > 0) {
                                colorProcessConfigObject.name("startIntensity").value(colorprocessConfig.getStartIntensity());
                            }
                            if (!colorprocessConfig.getEndIntensity().isEmpty()) {
                                colorProcessConfigObject.name("endIntensity").value(colorprocessConfig.getEndIntensity());
                            }
                            if (!colorprocessConfig.getAlpha().isEmpty()) {
                                colorProcessConfigObject.name("alpha").value(colorprocessConfig.getAlpha());
                            }
                            if (colorprocessConfig.getStartTime() != -1) {
                                colorProcessConfigObject.name("startTime").value(colorprocessConfig.getStartTime());
                            }
                            if (colorprocessConfig.getEndTime() != -1) {
                                colorProcessConfigObject.name("endTime").value(colorprocessConfig.getEndTime());
                            }

                            colorProcessConfigWriter.endObject();
                        }
                        // colorchangeConfig writes its type and two colors only when non-empty,
                        // then the times unless they are -1.
                        EffectAction.ColorchangeConfig colorchangeConfig = action.getColorchangeConfig();
                        if (colorchangeConfig != null) {

                            JsonWriter colorChangeConfigWriter = actionObject.name("colorchangeConfig");
                            JsonWriter colorChangeConfigObject = colorChangeConfigWriter.beginObject();

                            if (!colorchangeConfig.getType().isEmpty()) {
                                colorChangeConfigObject.name("type").value(colorchangeConfig.getType());
                            }
                            if (!colorchangeConfig.getColor0().isEmpty()) {
                                colorChangeConfigObject.name("color0").value(colorchangeConfig.getColor0());
                            }
                            if (!colorchangeConfig.getColor1().isEmpty()) {
                                colorChangeConfigObject.name("color1").value(colorchangeConfig.getColor1());
                            }
                            if (colorchangeConfig.getStartTime() != -1) {
                                colorChangeConfigObject.name("startTime").value(colorchangeConfig.getStartTime());
                            }
                            if (colorchangeConfig.getEndTime() != -1) {
                                colorChangeConfigObject.name("endTime").value(colorchangeConfig.getEndTime());
                            }

                            colorChangeConfigWriter.endObject();
                        }
                        // colorLut is written after the times and only when non-empty.
                        EffectAction.ColorfilterConfig colorfilterConfig = action.getColorfilterConfig();
                        if (colorfilterConfig != null) {

                            JsonWriter colorfilterConfigWriter = actionObject.name("colorfilterConfig");
                            JsonWriter colorfilterConfigObject = colorfilterConfigWriter.beginObject();

                            if (colorfilterConfig.getStartTime() != -1) {
                                colorfilterConfigObject.name("startTime").value(colorfilterConfig.getStartTime());
                            }
                            if (colorfilterConfig.getEndTime() != -1) {
                                colorfilterConfigObject.name("endTime").value(colorfilterConfig.getEndTime());
                            }
                            if (!colorfilterConfig.getColorLut().isEmpty()) {
                                colorfilterConfigObject.name("colorLut").value(colorfilterConfig.getColorLut());
                            }

                            colorfilterConfigWriter.endObject();
                        }
                        // rippleConfig writes center first and resolution last, each dropped when
                        // empty, with the two times between them.
                        EffectAction.RippleConfig rippleConfig = action.getRippleConfig();
                        if (rippleConfig != null) {

                            JsonWriter rippleConfigWriter = actionObject.name("rippleConfig");
                            JsonWriter rippleConfigObject = rippleConfigWriter.beginObject();

                            if (!rippleConfig.getCenter().isEmpty()) {
                                rippleConfigObject.name("center").value(rippleConfig.getCenter());
                            }
                            if (rippleConfig.getStartTime() != -1) {
                                rippleConfigObject.name("startTime").value(rippleConfig.getStartTime());
                            }
                            if (rippleConfig.getEndTime() != -1) {
                                rippleConfigObject.name("endTime").value(rippleConfig.getEndTime());
                            }
                            if (!rippleConfig.getResolution().isEmpty()) {
                                rippleConfigObject.name("resolution").value(rippleConfig.getResolution());
                            }

                            rippleConfigWriter.endObject();
                        }

                        // transition is the last optional block in an action; its type, value and
                        // next are each omitted when empty, and it has no time fields.
                        EffectAction.Transition transition = action.getTransition();
                        if (transition != null) {

                            JsonWriter transitionConfigWriter = actionObject.name("transition");
                            JsonWriter transitionConfigObject = transitionConfigWriter.beginObject();

                            if (!transition.getType().isEmpty()) {
                                transitionConfigObject.name("type").value(transition.getType());
                            }
                            if (!transition.getValue().isEmpty()) {
                                transitionConfigObject.name("value").value(transition.getValue());
                            }
                            if (!transition.getNext().isEmpty()) {
                                transitionConfigObject.name("next").value(transition.getNext());
                            }

                            transitionConfigWriter.endObject();
                        }

                        // Closes this action's object, leaving the writer back inside the actions
                        // array ready for the next action.
                        effectActions.endObject();
                    }
                }
                // Closes the actions array even when no action was written, so an effect without
                // actions still gets a balanced "actions":[].
                effectActionsWriter.endArray();

                // Although it is called through elementsWriter, this closes the current effect
                // object opened by beginObject() at the top of the loop, since every alias is the
                // same writer.
                elementsWriter.endObject();
            }
        }
        // Closes the elements array, which is written as [] when the effect list was empty.
        elementsWriter.endArray();

        // The resource key is optional: an empty map leaves it out altogether, unlike VideoDesc
        // and elements, which always appear. The map must be non-null since isEmpty() is called on
        // it.
        Map<String, String> resourceMap = value.getResource();
        if (!resourceMap.isEmpty()) {
            JsonWriter resources = out.name("resource");
            JsonWriter resourceObject = resources.beginObject();

            // Entries are written in the map's key iteration order, one string member per key; a
            // Map holds no duplicate keys, so no name repeats within the resource object.
            Iterator<String> it = resourceMap.keySet().iterator();
            while(it.hasNext()){
                String key = it.next();
                resourceObject.name(key).value(resourceMap.get(key));
            }

            // Closes the resource object so that the out.endObject() after it closes the root.
            resources.endObject();
        }
        out.endObject();
    }

    @Override
    public EffectObject read(JsonReader in) throws IOException {
        return null;
    }
}
