/*
 * Builds the grammatical metadata that German date verbalization uses. Each date gets three number
 * forms: an ordinal that carries the previous token's article context, an ordinal without an
 * article, and a cardinal without an article. createDateMeta takes case, definiteness, previous
 * word and determiner from the preceding token's meta and always fixes number and gender to
 * singular masculine. It wraps the three forms in a CommonDateMeta decorated with the same article
 * flag and determiner. The static getters return shared constant forms for callers that have no
 * context token.
 */
package com.huawei.texttospeech.frontend.services.replacers.date.entitymetacreator.german;

import com.huawei.texttospeech.frontend.services.entities.DateEntity;
import com.huawei.texttospeech.frontend.services.replacers.date.entitymetacreator.DateMetaCreator;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.contextinfo.CommonDefiniteArticleInfo;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.date.CommonDateMeta;
import com.huawei.texttospeech.frontend.services.tokens.entitymetaenum.date.DateMetaWithContextDetInfo;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumber;
import com.huawei.texttospeech.frontend.services.tokens.german.GermanMetaNumberWithDefiniteness;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gender.GenderEuropean;
import com.huawei.texttospeech.frontend.services.tokens.gramcategoryenum.gramnumber.GramNumberEuropean;
import com.huawei.texttospeech.frontend.services.tokens.metadecorators.DateContextDefinitenessDecorator;

/**
 * 日期meta创建器
 */
public class GermanDateMetaCreator implements
        DateMetaCreator<DateEntity, GermanMetaNumberWithDefiniteness
                , DateMetaWithContextDetInfo<GermanMetaNumberWithDefiniteness>> {
    /**
     * 是否分配定冠词
     */
    public static final boolean HAS_DEFINITE_ARTICLE = true;

    // false: ordinal, true: cardinal
    public static final GermanMetaNumber META_DEFAULT_ORDINAL = new GermanMetaNumber(false);

    public static final GermanMetaNumber META_DEFAULT_CARDINAL = new GermanMetaNumber(true);

    /**
     * Shared context whose definite-article flag is true while its determiner text is the empty
     * string; every "no article" meta in this class uses it.
     */
    public static final CommonDefiniteArticleInfo HAS_EMPTY_ARTICLE_CONTEXT =
            new CommonDefiniteArticleInfo(HAS_DEFINITE_ARTICLE, "");

    public static final GermanMetaNumberWithDefiniteness META_DEFAULT_ORDINAL_NO_ARTICLE =
            new GermanMetaNumberWithDefiniteness(META_DEFAULT_ORDINAL, HAS_EMPTY_ARTICLE_CONTEXT);

    public static final GermanMetaNumberWithDefiniteness META_DEFAULT_CARDINAL_NO_ARTICLE =
            new GermanMetaNumberWithDefiniteness(META_DEFAULT_CARDINAL, HAS_EMPTY_ARTICLE_CONTEXT);

    /**
     * 获取不带冠词的基数型的meta
     *
     * @return meta
     */
    public static GermanMetaNumberWithDefiniteness getDefaultCardinalMeta() {
        // Returns the same shared constant on every call rather than building a new object.
        return META_DEFAULT_CARDINAL_NO_ARTICLE;
    }

    /**
     * 获取不带冠词的序数型的meta
     *
     * @return meta
     */
    public static GermanMetaNumberWithDefiniteness getDefaultOrdinalMeta() {
        return META_DEFAULT_ORDINAL_NO_ARTICLE;
    }

    /**
     * 通过上一个token的信息创建meta
     *
     * @param contextNumberEntity 日期实体
     * @param lastTokenMeta       上一个token的相关信息
     * @return DateMetaWithContextDetInfo<GermanMetaNumberWithDefiniteness> meta
     */
    @Override
    public DateMetaWithContextDetInfo<GermanMetaNumberWithDefiniteness> createDateMeta(DateEntity
                                                                                               contextNumberEntity,
                                                                                       GermanMetaNumberWithDefiniteness lastTokenMeta) {
        // Number and gender are fixed here whatever the entity holds; only case, definiteness,
        // previous word and determiner vary, and all come from lastTokenMeta, which must be
        // non-null because it is dereferenced right away.
        GramNumberEuropean gramNumber = GramNumberEuropean.SINGULAR;
        GenderEuropean gender = GenderEuropean.MASCULINE;
        GermanMetaNumber ordinalNumberMeta = new GermanMetaNumber(false,
                gramNumber, gender, lastTokenMeta.getCase(), lastTokenMeta.getDefiniteness());
        // Same as ordinalNumberMeta except that it also carries the previous word, so only the
        // article-bearing ordinal sees that word.
        GermanMetaNumber ordinalNumberMetaWithDetermine = new GermanMetaNumber(false,
                gramNumber, gender, lastTokenMeta.getCase(),
                lastTokenMeta.getDefiniteness(), lastTokenMeta.getPreviousWord());
        GermanMetaNumber cardinalNumberMeta = new GermanMetaNumber(true,
                gramNumber, gender,
                lastTokenMeta.getCase(), lastTokenMeta.getDefiniteness());
        // Only this ordinal inherits the previous token's real article flag and determiner; the
        // other two forms get the fixed empty-determiner context.
        GermanMetaNumberWithDefiniteness ordinalNumberMetaWithArticleContext =
                new GermanMetaNumberWithDefiniteness(ordinalNumberMetaWithDetermine,
                        new CommonDefiniteArticleInfo(lastTokenMeta.hasDefiniteArticle(),
                                lastTokenMeta.getDeterminer()));
        GermanMetaNumberWithDefiniteness ordinalNumberMetaWithNoArticle = new GermanMetaNumberWithDefiniteness
                (ordinalNumberMeta, HAS_EMPTY_ARTICLE_CONTEXT);
        GermanMetaNumberWithDefiniteness cardinalNumberMetaWithNoArticle = new GermanMetaNumberWithDefiniteness
                (cardinalNumberMeta, HAS_EMPTY_ARTICLE_CONTEXT);
        // Argument order matters to CommonDateMeta: ordinal with article context, then ordinal
        // without article, then cardinal without article.
        CommonDateMeta<GermanMetaNumberWithDefiniteness> commonDateMeta = new CommonDateMeta<>
                (ordinalNumberMetaWithArticleContext, ordinalNumberMetaWithNoArticle,
                        cardinalNumberMetaWithNoArticle);
        // The decorator repeats the article flag and determiner at the date-meta level, copied
        // from the ordinal that carries the article context.
        return new DateContextDefinitenessDecorator<>(commonDateMeta,
                ordinalNumberMetaWithArticleContext.hasDefiniteArticle(),
                ordinalNumberMetaWithArticleContext.getDeterminer());
    }
}
