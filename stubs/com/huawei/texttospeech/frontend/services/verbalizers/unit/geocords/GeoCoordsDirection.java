// Stand-in for Huawei TTS frontend's GeoCoordsDirection (not served by any registry here): the four compass directions that the geo-coordinate patterns map symbols to.
package com.huawei.texttospeech.frontend.services.verbalizers.unit.geocords;

public enum GeoCoordsDirection {
    NORTH,
    SOUTH,
    WEST,
    EAST
}
