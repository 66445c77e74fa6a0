/*
 * Converts dates between XML text and Date for JAXB: output is the day plus a fixed midnight time
 * and +03:00 suffix, and input keeps only the part before the first 'T'.
 */
package ru.ixravik.xbrl.converter.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateAdapter extends XmlAdapter<String, Date> {

    private static final String CUSTOM_FORMAT_STRING = "yyyy-MM-dd";
    private static final String CUSTOM_FORMAT_STRING_SHORT = "yyyy-MM-dd'T'00:00:00+03:00";

    @Override
    public String marshal(Date v) {
        return new SimpleDateFormat(CUSTOM_FORMAT_STRING_SHORT).format(v);
    }

    @Override
    public Date unmarshal(String v) throws Exception {
        if (v != null) {
            // Any time and offset after 'T' are dropped, so the parsed Date is midnight in the
            // default time zone.
            String[] unmarshalFormatParts = v.split("T");
            String unmarshalFormat = unmarshalFormatParts[0];
            if (unmarshalFormatParts.length > 0) {
                return new SimpleDateFormat(CUSTOM_FORMAT_STRING).parse(unmarshalFormat);
            }
        }
        return null;
    }
}
