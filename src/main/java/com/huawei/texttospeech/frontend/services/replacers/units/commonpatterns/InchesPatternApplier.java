/*
 * Replaces a feet-and-inches match with the text of an AbstractInchesEntity. The subclass passes
 * the regex and sets footIndex and inchIndex, which stay 0, the whole match, until set.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns;

import com.huawei.texttospeech.frontend.services.replacers.AbstractPatternApplier;
import com.huawei.texttospeech.frontend.services.utils.Utils;
import com.huawei.texttospeech.frontend.services.verbalizers.Verbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.inches.AbstractInchesEntity;

import java.util.Objects;
import java.util.regex.Matcher;

public abstract class InchesPatternApplier extends AbstractPatternApplier {
  public int footIndex;

  public int inchIndex;

  public InchesPatternApplier(Verbalizer verbalizer, String pattern) {
    super(verbalizer);
    init(pattern);
  }

  public abstract AbstractInchesEntity initializeInchEntity(Integer feet, Integer inches);

  @Override
  public String replace(Matcher matcher, String text) {
    Objects.requireNonNull(matcher);
    int feet = Utils.matcherGetOrDefault(matcher, footIndex, Utils.PARSE_INT, 0);
    // When feet comes out as 0, the inches are read from the group just after inchIndex, so the
    // pattern must provide that extra group. An absent inches group gives null.
    Integer inches = Utils.matcherGetOrDefault(matcher, feet == 0 ? inchIndex + 1 : inchIndex,
        Utils.PARSE_INT, null);
    return initializeInchEntity(feet, inches).verbalize();
  }

  public void setFootIndex(int footIndex) {
    this.footIndex = footIndex;
  }

  public void setInchIndex(int inchIndex) {
    this.inchIndex = inchIndex;
  }
}
