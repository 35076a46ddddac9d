/*
 * Reads a headerless vendor color list, one tab-separated color per line, into CEVendorColor
 * objects that each hold a D65 and a D50 CIELAB value. Columns are the name, three D50 Lab values,
 * three D65 Lab values, an optional description, then optional key/value parameter pairs. Reading
 * stops at end of input. A line with fewer than seven tokens closes the reader and throws
 * UcpException.
 */
package com.fendador.ucpsdk;

import com.fendador.xritecolorclasses.CEIlluminantType;
import com.fendador.xritecolorclasses.CELabColor;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class VendorDatabaseUcpParser
{
    /**
     * Token counts: 7 is the required minimum (DESCRIPTION_INDEX doubles as it), 8 adds the
     * description at index 7, and 9 or more lets the pair loop start at index 8.
     */
    private static final int PARAMETER_MINIMUM_LENGTH = 9;
    private static final int DESCRIPTION_INDEX = 7;
    private static final int PARAMETER_INDEX = 8;
    private static final int DESCRIPTION_LENGTH = 8;
    
    public ArrayList<CEVendorColor> parse(BufferedReader bufferedReader) throws IOException, UcpException
    {
        ArrayList<CEVendorColor> vendorColorList = new ArrayList<CEVendorColor>();
        String lineString;

        do{
            lineString = bufferedReader.readLine();
            if (lineString != null){
                // Trailing empty tokens are dropped, and a blank line splits to [""], so a blank
                // line fails the length check and throws.
                String[] tokens = lineString.split("\t");
                String name = tokens[0];
                ArrayList<CELabColor> colors = new ArrayList<CELabColor>();
                // A line needs at least the name and two Lab triplets
                if (tokens.length >= DESCRIPTION_INDEX)
                {
                    // The file gives D50 in tokens 1 to 3 and D65 in tokens 4 to 6. A non-numeric
                    // value throws NumberFormatException.
                    double[] labD50Values = {Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2]), Double.parseDouble(tokens[3])};
                    double[] labD65Values = {Double.parseDouble(tokens[4]), Double.parseDouble(tokens[5]), Double.parseDouble(tokens[6])};
                    // Readers take the D65 value first.
                    colors.add(new CELabColor(labD65Values, CEIlluminantType.D65));
                    colors.add(new CELabColor(labD50Values, CEIlluminantType.D50));
                    CEVendorColor vendorColor = new CEVendorColor(name, colors);
                    if (tokens.length >= DESCRIPTION_LENGTH)
                    {
                        vendorColor.setDescription(tokens[DESCRIPTION_INDEX]);

                        if (tokens.length >= PARAMETER_MINIMUM_LENGTH)
                        {
                            HashMap<String, String> parameters = new HashMap<String, String>();
                            // Pairs are (8, 9), (10, 11) and so on. With 11 tokens, token 10 has
                            // no value and is skipped, and with exactly 9 tokens no pair is added.
                            // A repeated key keeps its last value.
                            for (int i = PARAMETER_INDEX; (i + 1) < tokens.length; i += 2)
                            {
                                if (!tokens[i].isEmpty())
                                {
                                    parameters.put(tokens[i], tokens[i + 1]);
                                }
                            }

                            vendorColor.addParameters(parameters);
                        }
                    }

                    vendorColorList.add(vendorColor);
                }
                else
                {
                    // The reader is closed only on this path. After a normal end of input it is
                    // left open.
                    if (bufferedReader != null)
                    {
                        bufferedReader.close();
                    }
                    
                    throw new UcpException("Unexpected number of values in vendor color list file.", UcpExceptionType.VENDOR_REFERENCE_NOT_ENOUGH_VALUES, Thread.currentThread().getStackTrace());
                }
            }
        } while (lineString != null);

        return vendorColorList;
    }
}
