/*
 * Holds ten lists of goods-related entities as one value. They are goods info rows,
 * specifications, practice and ingredient categories and items, and association rows for
 * specifications, practices, ingredients and labels. Equality, hash and text form are all built
 * from the ten lists in field order. Two payloads are therefore equal only when every list holds
 * equal elements in the same order.
 */
package com.selvero.xyxpos.core.data.goods;

import java.util.ArrayList;

/**
 * The class is final and its fields are public and final, so a payload's list references cannot be
 * reassigned after construction.
 */
public final class ParsedSingleGoodsPayload {

    /**
     * Lists are stored as passed and not copied, so a later change made by the caller shows
     * through here and also changes equals and hashCode.
     */
    public final ArrayList<GoodsInfoEntity> goodsInfos;
    public final ArrayList<GoodsSpecificationEntity> goodsSpecifications;
    public final ArrayList<GoodsPracticeCategoryEntity> practiceCategories;
    public final ArrayList<GoodsPracticeEntity> goodsPractices;
    public final ArrayList<GoodsIngredientCategoryEntity> ingredientCategories;
    public final ArrayList<GoodsIngredientEntity> goodsIngredients;
    public final ArrayList<AssGoodsSpecificationEntity> assGoodsSpecifications;
    public final ArrayList<AssGoodsPracticeEntity> assGoodsPractices;
    public final ArrayList<AssGoodsIngredientEntity> assGoodsIngredients;
    public final ArrayList<AssGoodsLabelEntity> assGoodsLabels;

    /**
     * Every list must be non-null, because equals and hashCode call methods on each field
     * directly.
     */
    public ParsedSingleGoodsPayload(ArrayList<GoodsInfoEntity> goodsInfos, ArrayList<GoodsSpecificationEntity> goodsSpecifications, ArrayList<GoodsPracticeCategoryEntity> practiceCategories, ArrayList<GoodsPracticeEntity> goodsPractices, ArrayList<GoodsIngredientCategoryEntity> ingredientCategories, ArrayList<GoodsIngredientEntity> goodsIngredients, ArrayList<AssGoodsSpecificationEntity> assGoodsSpecifications, ArrayList<AssGoodsPracticeEntity> assGoodsPractices, ArrayList<AssGoodsIngredientEntity> assGoodsIngredients, ArrayList<AssGoodsLabelEntity> assGoodsLabels) {
        this.goodsInfos = goodsInfos;
        this.goodsSpecifications = goodsSpecifications;
        this.practiceCategories = practiceCategories;
        this.goodsPractices = goodsPractices;
        this.ingredientCategories = ingredientCategories;
        this.goodsIngredients = goodsIngredients;
        this.assGoodsSpecifications = assGoodsSpecifications;
        this.assGoodsPractices = assGoodsPractices;
        this.assGoodsIngredients = assGoodsIngredients;
        this.assGoodsLabels = assGoodsLabels;
    }

    /**
     * Compares the lists one by one with ArrayList.equals, which depends on order, so [1,2] and
     * [2,1] differ; the && chain stops at the first list that differs.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParsedSingleGoodsPayload)) {
            return false;
        }
        ParsedSingleGoodsPayload other = (ParsedSingleGoodsPayload) obj;
        return goodsInfos.equals(other.goodsInfos) &&
                goodsSpecifications.equals(other.goodsSpecifications) &&
                practiceCategories.equals(other.practiceCategories) &&
                goodsPractices.equals(other.goodsPractices) &&
                ingredientCategories.equals(other.ingredientCategories) &&
                goodsIngredients.equals(other.goodsIngredients) &&
                assGoodsSpecifications.equals(other.assGoodsSpecifications) &&
                assGoodsPractices.equals(other.assGoodsPractices) &&
                assGoodsIngredients.equals(other.assGoodsIngredients) &&
                assGoodsLabels.equals(other.assGoodsLabels);
    }

    public final int hashCode() {
        // Folds the ten list hashes with a multiplier of 31; with hashes a and b for the first two
        // lists the running value is 31*a+b, so swapping two lists changes the result.
        int result = goodsInfos.hashCode();
        result = 31 * result + goodsSpecifications.hashCode();
        result = 31 * result + practiceCategories.hashCode();
        result = 31 * result + goodsPractices.hashCode();
        result = 31 * result + ingredientCategories.hashCode();
        result = 31 * result + goodsIngredients.hashCode();
        result = 31 * result + assGoodsSpecifications.hashCode();
        result = 31 * result + assGoodsPractices.hashCode();
        result = 31 * result + assGoodsIngredients.hashCode();
        return 31 * result + assGoodsLabels.hashCode();
    }

    /**
     * Prints every list through its own toString, so a large payload gives a long string.
     */
    public final String toString() {
        return "ParsedSingleGoodsPayload(goodsInfos=" + goodsInfos + ", goodsSpecifications=" + goodsSpecifications + ", practiceCategories=" + practiceCategories + ", goodsPractices=" + goodsPractices + ", ingredientCategories=" + ingredientCategories + ", goodsIngredients=" + goodsIngredients + ", assGoodsSpecifications=" + assGoodsSpecifications + ", assGoodsPractices=" + assGoodsPractices + ", assGoodsIngredients=" + assGoodsIngredients + ", assGoodsLabels=" + assGoodsLabels + ")";
    }
}
