/*
 * Declares a pluggable codec that writes a map of values as one delimited record to a Writer and
 * reads one record back as a string array, with configurable separators and escape rules.
 */
package com.fenvovex.data.io;

import java.io.BufferedReader;
import java.io.Writer;
import java.util.Map;

public interface IDelimitedValueIO {
    public void write(Map<String, String> values, Writer target) throws Exception;
    public String[] read(BufferedReader source) throws Exception;
    public void setLineSeparator(String lineSeparator);
    public void setDelimiter(String delimiter);
    public void disableEscapeSequences();
    public void addEscapeSequence(String toFind, String replacement);
    public void disableEscapeOnColumn(String columnName, int columnIndex);
    
}
