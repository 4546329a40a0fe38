/*
 * Base for German date pattern appliers whose match has a year but no day or month group. It
 * passes its regex group numbers, plus the verbalizer, meta creator, entity creator and context
 * meta creator, to CommonDateEntityPatternApplierWithDateMeta. The day and month groups are always
 * -1. The first constructor uses group 1 for both the whole entity and the year. The second lets a
 * subclass set those two group numbers.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.german.pattern;

import com.huawei.texttospeech.frontend.services.annotators.contextmetacreator.ContextMetaCreator;
import com.huawei.texttospeech.frontend.services.entities.DateEntity;
import com.huawei.texttospeech.frontend.services.replacers.date.CommonDateEntityPatternApplierWithDateMeta;
import com.huawei.texttospeech.frontend.services.replacers.date.entitymetacreator.DateEntityCreator;
import com.huawei.texttospeech.frontend.services.replacers.date.entitymetacreator.DateMetaCreator;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.date.DateMeta;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.number.TokenMetaNumber;
import com.huawei.texttospeech.frontend.services.verbalizers.date.DateVerbalizer;

/**
 * 无日期无月份的日期模式
 *
 * @param <TDateEntity> 日期实体类
 * @param <TGramMeta>   日期元者
 * @param <TDateMeta>   日期元
 */
public abstract class AbstractGermanDateNoDayNoMonthAndYearPatternAppiler<
        TDateEntity extends DateEntity, TGramMeta extends TokenMetaNumber,
        TDateMeta extends DateMeta<TGramMeta>> extends
        CommonDateEntityPatternApplierWithDateMeta<TDateEntity, TGramMeta, TDateMeta> {
    /**
     * Same number as YEAR_GROUP, so with the default constructor the year is the whole first
     * capture group.
     */
    public static final int WHOLE_DATE_ENTITY_GROUP = 1;

    public static final int YEAR_GROUP = 1;

    /**
     * Java regex groups start at 0, so -1 never names a real group; DAY_GROUP and MONTH_GROUP are
     * both passed to the base class with this value.
     */
    public static final int DAY_GROUP = -1;

    public static final int MONTH_GROUP = -1;

    /**
     * 构造函数
     *
     * @param pattern            模式
     * @param verbalizer         核心口语化器
     * @param dateMetaCreator    日期元创建器
     * @param dateEntityCreator  日期实体类创建器
     * @param contextMetaCreator 上下文元
     */
    public AbstractGermanDateNoDayNoMonthAndYearPatternAppiler(String pattern,
                                                               DateVerbalizer<TDateEntity, TGramMeta, TDateMeta>
                                                                       verbalizer,
                                                               DateMetaCreator<TDateEntity, TGramMeta, TDateMeta>
                                                                       dateMetaCreator,
                                                               DateEntityCreator<TDateEntity> dateEntityCreator,
                                                               ContextMetaCreator<TGramMeta> contextMetaCreator) {
        // The base class takes the year group first, then day, month and whole entity, which is
        // not the order the constants are declared in, so keep this order when editing.
        super(pattern, YEAR_GROUP, DAY_GROUP, MONTH_GROUP, WHOLE_DATE_ENTITY_GROUP, verbalizer,
                dateMetaCreator, dateEntityCreator, contextMetaCreator);
    }

    /**
     * 构造函数(可指定wholeGroup和yearGroup)
     *
     * @param pattern            模式
     * @param verbalizer         核心口语化器
     * @param dateMetaCreator    日期元创建器
     * @param dateEntityCreator  日期实体类创建器
     * @param contextMetaCreator 上下文元
     * @param wholeGroup         整组日期组号
     * @param yearGroup          年份组号
     */
    public AbstractGermanDateNoDayNoMonthAndYearPatternAppiler(String pattern,
                                                               DateVerbalizer<TDateEntity, TGramMeta, TDateMeta>
                                                                       verbalizer,
                                                               DateMetaCreator<TDateEntity, TGramMeta, TDateMeta>
                                                                       dateMetaCreator,
                                                               DateEntityCreator<TDateEntity> dateEntityCreator,
                                                               ContextMetaCreator<TGramMeta> contextMetaCreator,
                                                               int wholeGroup, int yearGroup) {
        // Only the whole-entity and year groups can be changed here; day and month stay at -1.
        super(pattern, yearGroup, DAY_GROUP, MONTH_GROUP, wholeGroup, verbalizer, dateMetaCreator, dateEntityCreator,
                contextMetaCreator);
    }
}
