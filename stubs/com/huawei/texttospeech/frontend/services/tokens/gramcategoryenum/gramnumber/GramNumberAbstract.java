// Stand-in for Huawei TTS frontend's GramNumberAbstract (not served by any registry here): the marker type of grammatical-number enums such as GramNumberEuropean.
package com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber;

public interface GramNumberAbstract {
}
