package com.fenvovex.data.io;

import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Converts date values between configured formats when values are read and when they are written.
 */
public interface IDateFormatter {

    public void setCustomOutputDateFormats(
	    Map<String, SimpleDateFormat> customAttrFormats);

    /**
     * Changes the map values in place; columns without a configured format are left as they are.
     */
    public void applyOutputFormat(Map<String, String> values);

    // --- input

    public void setCustomInputDateFormats(SimpleDateFormat[] inputDateFormats);

    /**
     * Applies the configured input date formats to the values.
     */
    public void applyInputFormat(String[] values);
}
