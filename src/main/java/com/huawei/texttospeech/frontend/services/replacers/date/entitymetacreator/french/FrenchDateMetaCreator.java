package com.huawei.texttospeech.frontend.services.replacers.date.entitymetacreator.french;

import com.huawei.texttospeech.frontend.services.entities.DateEntity;
import com.huawei.texttospeech.frontend.services.replacers.date.entitymetacreator.DateMetaCreator;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.date.CommonDateMeta;
import com.huawei.texttospeech.frontend.services.tokens.french.FrenchMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;

/**
 * Metastructure Creator for Date
 * <p>
 * Metastructure Creator specific for french day, month, year.
 */
public class FrenchDateMetaCreator
        implements DateMetaCreator<DateEntity, FrenchMetaNumber, CommonDateMeta<FrenchMetaNumber>> {
    /**
     * Creates metastructure for day, month and year
     *
     * @param entity french date entity
     * @param defaultMeta french Default meta
     * @return corresponding french date meta.
     */
    @Override
    public CommonDateMeta<FrenchMetaNumber> createDateMeta(DateEntity entity, FrenchMetaNumber defaultMeta) {
        Integer day = entity.getDay();
        FrenchMetaNumber FrenchDayMeta;
        // Month and year share this single meta instance.
        FrenchMetaNumber FrenchMonthYearMeta = new FrenchMetaNumber(GramNumberEuropean.SINGULAR,
                GenderEuropean.MASCULINE, true, true, false, true);
        // The year gets its own meta from the longer constructor, with an empty string and an
        // extra true flag.
        FrenchMetaNumber frenchYearMeta
                = new FrenchMetaNumber(GramNumberEuropean.SINGULAR, GenderEuropean.MASCULINE, true, true, false, true,
                "", true);
        // day meta
        if (day == null || day != 1) {
            FrenchDayMeta = FrenchMonthYearMeta;
        } else {
            // Only day 1 gets a separate meta, which differs from the month meta only in the last
            // flag, false instead of true.
            FrenchDayMeta = new FrenchMetaNumber(GramNumberEuropean.SINGULAR, GenderEuropean.MASCULINE, true, true,
                    false, false);
        }
        // Arguments go in the order day, month, year.
        return new CommonDateMeta<>(FrenchDayMeta, FrenchMonthYearMeta, frenchYearMeta);
    }
}
