/*
 * Maps XBRL item type names from a taxonomy to the stored DataType, so monetary, share,
 * decimal-like and integer-like types each get a category.
 */
package ru.ixravik.xbrl.core.utils;

import java.util.HashMap;
import java.util.Map;

import ru.ixravik.xbrl.core.model.DataType;

/**
 * Класс для определения типа данных. Сопоставление имени типа из таксономии и типа в БД
 */
public class DataTypeUtils {

    private static Map<String, DataType> types = new HashMap<String, DataType>() {{
        put("monetaryItemType", DataType.MONETARY);
        put("sharesItemType",  DataType.SHARES);
        put("pureItemType",  DataType.DECIMALS);
        put("decimalItemType",  DataType.DECIMALS);
        put("doubleItemType",  DataType.DECIMALS);
        put("integerItemType", DataType.INTEGER);
        put("intItemType", DataType.INTEGER);
        put("longItemType", DataType.INTEGER);
        put("shortItemType", DataType.INTEGER);
        put("nonPositiveIntegerItemType", DataType.INTEGER);
        put("negativeIntegerItemType", DataType.INTEGER);
    }};

    /**
     * The lookup is exact and case-sensitive, and a null or unlisted name gives OTHER:
     * 'pureItemType' yields DECIMALS, while 'stringItemType' yields OTHER.
     */
    public static DataType getType(String type) {
        if(type==null) return DataType.OTHER;
        DataType dataType = types.get(type);
        if(dataType==null) return DataType.OTHER;
        return dataType;
    }

}
