/*
 * Builds one fixed effect description as JSON text: an "elements" list followed by a "VideoInfo"
 * block. Each element is an audio, video, image or text layer with a name, a value and a list of
 * timed actions. Each action gives a startTime and endTime, paired start and end values for
 * position, scale and alpha, and a resizeMode. VideoInfo sets a 1280 by 720 frame, a duration of
 * 13000 in the same units as the action times, and a background colour. Nothing here parses or
 * checks the JSON, so any edit must keep it valid by hand.
 */
package com.brinotia.hypnos.entity

/**
 * Singleton with no fields, so it keeps no state between calls and needs no setup before
 * getImageJson is called.
 */
object EffectJson{

    /**
     * Returns the whole composition as one String. All layers share one timeline. video1 holds a
     * full-frame position from 0 to 11000 while the images take turns above it: image1 from 4000
     * to 6083, image2 from 6083 to 8083, image3 from 8083 to 10291 and image4 from 10083 to 11958.
     * Captions usually start a little after their image and fade in; for example, text1's alpha
     * goes from 0 to 1 between 4208 and 5514. The last action ends at 11958, which is below the
     * 13000 duration.
     */
    fun getImageJson(image:String):String{
        // The JSON is written as concatenated literal lines, with quotes escaped and a \n escape
        // closing each line. Adding or removing an element therefore means fixing the comma after
        // the neighbouring closing brace by hand. Positions are four comma-separated numbers
        // inside a string, not JSON arrays, and they can leave the 0 to 1 range. For example,
        // text5's first number goes from 1.189 to 0.5 between 8083 and 9083, then to -0.1875 by
        // 10083. Actions within an element are not sorted by time: image4 lists its 10375 action
        // before its 10083 one.
        return "{\n" +
                "  \"elements\": [\n" +
                "    {\n" +
                "      \"type\": \"audio\",\n" +
                "      \"name\": \"bgmusic\",\n" +
                "      \"actions\": [],\n" +
                "      \"value\": \"http://audio.example/vcs/o-51514.aac\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"type\": \"video\",\n" +
                "      \"name\": \"video1\",\n" +
                "      \"value\": \"http://video.example/1000001/9201f6c92bd3b9f957e2603cd29f5db2_1000001.mp4\",\n" +
                "      \"actions\": [\n" +
                "        {\n" +
                "          \"type\": \"videoStay\",\n" +
                "          \"startTime\": 0,\n" +
                "          \"endTime\": 11000,\n" +
                "          \"endPos\": \"0.0,0.0,1.0,1.0\",\n" +
                "          \"startPos\": \"0.0,0.0,1.0,1.0\",\n" +
                "          \"resizeMode\": \"stretch\"\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"type\": \"image\",\n" +
                "      \"value\": \"http://images.example/live/15/1000001/17a970b6b2482efa0d6609b19b56355d_1000001_1280_720.jpg\",\n" +
                "      \"name\": \"image1\",\n" +
                "      \"actions\": [\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"startTime\": 4000,\n" +
                "          \"endTime\": 5375,\n" +
                "          \"startPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"endPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1.2,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        },\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"startTime\": 5375,\n" +
                "          \"endTime\": 5750,\n" +
                "          \"startPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"endPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        },\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"startTime\": 5750,\n" +
                "          \"endTime\": 6083,\n" +
                "          \"startPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"endPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1.0,\n" +
                "          \"endScale\": 0.8,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"type\": \"text\",\n" +
                "      \"name\": \"text1\",\n" +
                "      \"value\": \"一洗陈旧\",\n" +
                "      \"align\": \"center\",\n" +
                "      \"color\": \"#ffffff\",\n" +
                "      \"imagewide\": 712,\n" +
                "      \"fontsize\": 89,\n" +
                "      \"actions\": [\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 5514,\n" +
                "          \"startTime\": 4208,\n" +
                "          \"endPos\": \"0.5,0.39,0.8,0.8\",\n" +
                "          \"startPos\": \"0.5,0.39,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 0,\n" +
                "          \"endAlpha\": 1\n" +
                "        },\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 5750,\n" +
                "          \"startTime\": 5514,\n" +
                "          \"endPos\": \"0.5,0.39,0.8,0.8\",\n" +
                "          \"startPos\": \"0.5,0.39,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        },\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 6083,\n" +
                "          \"startTime\": 5750,\n" +
                "          \"endPos\": \"0.5,0.39,0.8,0.8\",\n" +
                "          \"startPos\": \"0.5,0.39,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 0.8,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 0.7\n" +
                "        }\n" +
                "      ],\n" +
                "      \"fonttype\": \"SIMYOU_0.TTF\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"type\": \"text\",\n" +
                "      \"name\": \"text2\",\n" +
                "      \"value\": \"时尚新款小皮带\",\n" +
                "      \"align\": \"center\",\n" +
                "      \"color\": \"#ffffff\",\n" +
                "      \"imagewide\": 979,\n" +
                "      \"fontsize\": 89,\n" +
                "      \"actions\": [\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 5514,\n" +
                "          \"startTime\": 4208,\n" +
                "          \"endPos\": \"0.5,0.59,0.8,1.00\",\n" +
                "          \"startPos\": \"0.5,0.59,0.8,1.00\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 0,\n" +
                "          \"endAlpha\": 1\n" +
                "        },\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 5750,\n" +
                "          \"startTime\": 5514,\n" +
                "          \"endPos\": \"0.5,0.59,0.8,1.00\",\n" +
                "          \"startPos\": \"0.5,0.59,0.8,1.00\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        },\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 6083,\n" +
                "          \"startTime\": 5750,\n" +
                "          \"endPos\": \"0.5,0.59,0.8,1.00\",\n" +
                "          \"startPos\": \"0.5,0.59,0.8,1.00\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 0.8,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 0.7\n" +
                "        }\n" +
                "      ],\n" +
                "      \"fonttype\": \"SIMYOU_0.TTF\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"type\": \"image\",\n" +
                "      \"value\": \"http://images.example/live/15/1000001/0ce39248aae80621b8ef72e707845950_1000001_1280_720.jpg\",\n" +
                "      \"name\": \"image2\",\n" +
                "      \"actions\": [\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"startTime\": 6083,\n" +
                "          \"endTime\": 6375,\n" +
                "          \"startPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"endPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1.2,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        },\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"startTime\": 6375,\n" +
                "          \"endTime\": 8083,\n" +
                "          \"startPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"endPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1.2,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"type\": \"text\",\n" +
                "      \"name\": \"text3\",\n" +
                "      \"value\": \"极速发货\",\n" +
                "      \"align\": \"center\",\n" +
                "      \"color\": \"#ffffff\",\n" +
                "      \"imagewide\": 624,\n" +
                "      \"fontsize\": 78,\n" +
                "      \"actions\": [\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 8083,\n" +
                "          \"startTime\": 6500,\n" +
                "          \"endPos\": \"0.5,0.415,0.8,0.8\",\n" +
                "          \"startPos\": \"0.5,0.415,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 0,\n" +
                "          \"endAlpha\": 1\n" +
                "        }\n" +
                "      ],\n" +
                "      \"fonttype\": \"SIMYOU_0.TTF\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"type\": \"text\",\n" +
                "      \"name\": \"text4\",\n" +
                "      \"value\": \"独立设计师新款\",\n" +
                "      \"align\": \"center\",\n" +
                "      \"color\": \"#ffffff\",\n" +
                "      \"imagewide\": 1067,\n" +
                "      \"fontsize\": 97,\n" +
                "      \"actions\": [\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 8083,\n" +
                "          \"startTime\": 6500,\n" +
                "          \"endPos\": \"0.5,0.60,0.8,0.98\",\n" +
                "          \"startPos\": \"0.5,0.60,0.8,0.98\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 0,\n" +
                "          \"endAlpha\": 1\n" +
                "        }\n" +
                "      ],\n" +
                "      \"fonttype\": \"SIMYOU_0.TTF\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"type\": \"image\",\n" +
                "      \"value\": \"http://images.example/live/15/1000001/0b2a5b012530108eb833fd63f380737b_1000001_1280_720.jpg\",\n" +
                "      \"name\": \"image3\",\n" +
                "      \"actions\": [\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"startTime\": 8083,\n" +
                "          \"endTime\": 10083,\n" +
                "          \"startPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"endPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1.2,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        },\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"startTime\": 10083,\n" +
                "          \"endTime\": 10291,\n" +
                "          \"startPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"endPos\": \"0.5,-0.072,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1.2,\n" +
                "          \"endScale\": 1.4,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"type\": \"text\",\n" +
                "      \"name\": \"text5\",\n" +
                "      \"value\": \"释放双脚\",\n" +
                "      \"align\": \"center\",\n" +
                "      \"color\": \"#ffffff\",\n" +
                "      \"imagewide\": 928,\n" +
                "      \"fontsize\": 116,\n" +
                "      \"actions\": [\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 9083,\n" +
                "          \"startTime\": 8083,\n" +
                "          \"endPos\": \"0.5,0.3668,2.8,2.8\",\n" +
                "          \"startPos\": \"1.189,0.3668,2.8,2.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        },\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 10083,\n" +
                "          \"startTime\": 9083,\n" +
                "          \"endPos\": \"-0.1875,0.3668,0.8,0.8\",\n" +
                "          \"startPos\": \"0.5,0.3668,2.8,2.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        }\n" +
                "      ],\n" +
                "      \"fonttype\": \"SIMYOU_0.TTF\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"type\": \"text\",\n" +
                "      \"name\": \"text6\",\n" +
                "      \"value\": \"不再单调\",\n" +
                "      \"align\": \"center\",\n" +
                "      \"color\": \"#ffffff\",\n" +
                "      \"imagewide\": 928,\n" +
                "      \"fontsize\": 116,\n" +
                "      \"actions\": [\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 9083,\n" +
                "          \"startTime\": 8083,\n" +
                "          \"endPos\": \"0.5,0.6222,2.8,2.8\",\n" +
                "          \"startPos\": \"-0.1875,0.6222,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        },\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 10830,\n" +
                "          \"startTime\": 9083,\n" +
                "          \"endPos\": \"1.189,0.6222,2.8,2.8\",\n" +
                "          \"startPos\": \"0.5,0.6222,2.8,2.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        }\n" +
                "      ],\n" +
                "      \"fonttype\": \"SIMYOU_0.TTF\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"type\": \"image\",\n" +
                "      \"value\": \"http://images.example/live/15/1000001/9449f454b18482d8bc29b423cb5bac9b_1000001_1280_720.jpg\",\n" +
                "      \"name\": \"image4\",\n" +
                "      \"actions\": [\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"startTime\": 10375,\n" +
                "          \"endTime\": 11958,\n" +
                "          \"startPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"endPos\": \"0.5,0.5,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1.2,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        },\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"startTime\": 10083,\n" +
                "          \"endTime\": 10375,\n" +
                "          \"startPos\": \"0,1,1,2\",\n" +
                "          \"endPos\": \"0,0,1,1\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"stretch\",\n" +
                "          \"startAlpha\": 1,\n" +
                "          \"endAlpha\": 1\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"type\": \"text\",\n" +
                "      \"name\": \"text7\",\n" +
                "      \"value\": \"星禾时尚男鞋\",\n" +
                "      \"align\": \"center\",\n" +
                "      \"color\": \"#ffffff\",\n" +
                "      \"imagewide\": 980,\n" +
                "      \"fontsize\": 98,\n" +
                "      \"actions\": [\n" +
                "        {\n" +
                "          \"type\": \"stickerMove\",\n" +
                "          \"endTime\": 11041,\n" +
                "          \"startTime\": 10375,\n" +
                "          \"endPos\": \"0.5,0.39,0.8,0.8\",\n" +
                "          \"startPos\": \"0.5,0.39,0.8,0.8\",\n" +
                "          \"alignPoint\": \"0.5,0.5\",\n" +
                "          \"startScale\": 1,\n" +
                "          \"endScale\": 1,\n" +
                "          \"resizeMode\": \"pointalign\",\n" +
                "          \"startAlpha\": 0,\n" +
                "          \"endAlpha\": 1\n" +
                "        }\n" +
                "      ],\n" +
                "      \"fonttype\": \"SIMYOU_0.TTF\"\n" +
                "    }\n" +
                "  ],\n" +
                "  \"VideoInfo\": {\n" +
                "    \"fps\": -1,\n" +
                "    \"height\": 720,\n" +
                "    \"width\": 1280,\n" +
                "    \"duration\": 13000,\n" +
                "    \"output_location\": \"*\",\n" +
                "    \"bgColor\": \"RGBA(0,0,0,255)\"\n" +
                "  }\n" +
                "}"
    }
}
