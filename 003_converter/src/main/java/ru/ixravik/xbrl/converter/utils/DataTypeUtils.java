/*
 * Translates an XBRL item type name, given bare or with the xbrli: prefix, into the converter's
 * DataType category through one static lookup table. getType is the only entry point and falls
 * back to OTHER.
 */
package ru.ixravik.xbrl.converter.utils;

import java.util.HashMap;
import java.util.Map;

import ru.ixravik.xbrl.converter.model.DataType;

public class DataTypeUtils {
	
	/**
	 * Keys must match the type string exactly, case included. The enumeration set type is listed
	 * only with its enum2: prefix, so a bare enumerationSetItemType maps to OTHER.
	 */
	private static Map<String, DataType> types = new HashMap<String, DataType>() {{
		put("monetaryItemType", DataType.MONETARY);
		put("sharesItemType", DataType.SHARES);
		put("pureItemType", DataType.DECIMALS);
		put("decimalItemType", DataType.DECIMALS);
		put("doubleItemType", DataType.DECIMALS);
		put("integerItemType", DataType.INTEGER);
		put("intItemType", DataType.INTEGER);
		put("longItemType", DataType.INTEGER);
		put("shortItemType", DataType.INTEGER);
		put("nonPositiveIntegerItemType", DataType.INTEGER);
		put("negativeIntegerItemType", DataType.INTEGER);
		put("enum2:enumerationSetItemType", DataType.ENUM2);
		
		put("xbrli:monetaryItemType", DataType.MONETARY);
		put("xbrli:sharesItemType", DataType.SHARES);
		put("xbrli:pureItemType", DataType.DECIMALS);
		put("xbrli:decimalItemType", DataType.DECIMALS);
		put("xbrli:doubleItemType", DataType.DECIMALS);
		put("xbrli:integerItemType", DataType.INTEGER);
		put("xbrli:intItemType", DataType.INTEGER);
		put("xbrli:longItemType", DataType.INTEGER);
		put("xbrli:shortItemType", DataType.INTEGER);
		put("xbrli:nonPositiveIntegerItemType", DataType.INTEGER);
		put("xbrli:negativeIntegerItemType", DataType.INTEGER);
	}};
	
	/**
	 * Null and unknown names both give OTHER, so callers never receive null.
	 */
	public static DataType getType(String type) {
		if (type == null) {
			return DataType.OTHER;
		}
		DataType dataType = types.get(type);
		if (dataType == null) {
			return DataType.OTHER;
		}
		return dataType;
	}

}
