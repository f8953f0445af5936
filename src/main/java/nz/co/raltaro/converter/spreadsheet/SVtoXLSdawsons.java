/*
 * Converts a comma-separated file into a single-sheet .xls workbook. Each field is stored as text
 * unless it parses as a number once commas are stripped; a numeric field becomes a number cell
 * with a thousands-separated style that keeps the field's own decimal places. After all rows are
 * read, columns are autosized and widened, and text cells that hold a line break get a wrapping
 * style before the workbook is written to the output path.
 */
package nz.co.raltaro.converter.spreadsheet;

import com.opencsv.CSVReader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;

/**
 *
 * This class takes a CSV file and creates an Excel file.
 *
 **/
public class SVtoXLSdawsons
{
    /**
     * Returns 0 once the workbook is written, and 1 if either file cannot be opened or reading or
     * writing fails.
     */
    public static int convert(String fileInputName, String fileOutputName)
    {

    	HSSFWorkbook hwb = new HSSFWorkbook();
    	HSSFSheet sheet = hwb.createSheet("new sheet");
    	HSSFRow row;
    	HSSFCell cell;
    	HSSFCellStyle textCellStyle;
    	String temp;
    	HSSFRichTextString data;
    	textCellStyle = hwb.createCellStyle();
    	textCellStyle.setWrapText(true);

    	String[] ardata;
    	int columns = 0;
    	double numbers = 0;

    	int i = 0;
    	int p;

    	CSVReader reader = null;

    	try {
    		reader = new CSVReader(new FileReader(fileInputName));

    		// Reading stops after 65535 rows (indices 0 to 65534), and any later lines of the file
    		// are not read.
    		while (((ardata = reader.readNext()) != null) && (i < 65535)) {
                    row = sheet.createRow(i);

                    // Only the first row's field count decides which columns are autosized below,
                    // so extra columns in wider later rows keep their default widths.
                    if (i == 0) columns = ardata.length;

                    for(p=0; p < ardata.length; p++) {
                        cell = row.createCell(p);
                        data = new HSSFRichTextString(ardata[p]);

                        temp = data.getString();
                        // The text value is set first, so a field that fails to parse below stays
                        // a string cell.
                        cell.setCellValue(data);
                        try {
                            // Commas are removed before parsing, so "1,234.5" becomes 1234.5 and
                            // gets the style "#,##0.0".
                            numbers = Double.parseDouble(temp.replaceAll(",",""));
                            cell.setCellValue(numbers);
                            cell.setCellStyle( getFormat( hwb, temp.replaceAll(",","")));
                        }
                        catch(NumberFormatException e) {
                            // it's not a number then it's..
                        }
                    }
                    i++;
    		}
    		for (p=0; p < columns; p++) {
    			sheet.autoSizeColumn(p, true);
    			// Column width is in 1/256ths of a character, so adding 256 widens each column by
    			// one character, up to the 255 characters a column may have.
    			sheet.setColumnWidth(p,Math.min(sheet.getColumnWidth(p) + 256, 255 * 256));
    		}
    		for (int rowIndex = sheet.getFirstRowNum(); rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                row = sheet.getRow(rowIndex);
                if (row == null)
                    continue;
                for (int cellnum = row.getFirstCellNum(); cellnum < row.getLastCellNum(); cellnum++) {
                    HSSFCell c = row.getCell(cellnum);

                    // Only a line break after the first character turns on wrapping; a break at
                    // position 0 does not.
                    if (c.getCellTypeEnum() == CellType.STRING && c.getRichStringCellValue().getString().indexOf('\n') > 0) {
                        c.setCellStyle(textCellStyle);
                    }
                }
                
    		}
           FileOutputStream fileOut = new FileOutputStream(fileOutputName);
            hwb.write(fileOut);
            fileOut.close();
            reader.close();
            
            return 0;

    	} catch (FileNotFoundException e) {
    		  e.printStackTrace();
    	} catch (IOException e) {
    		  e.printStackTrace();
    	}

        return 1;
    }

    // The following method was written to give the data column the correct number of decimal places.
    static HSSFCellStyle getFormat(HSSFWorkbook hwb, String data) {
    	// Digits become '#' only so the decimal point can be found, and each character after the
    	// point adds one '0', so "1234.50" gives "#,##0.00". A point at position 0, as in ".5", is
    	// ignored and gives plain "#,##0".
    	String format = data;

    	format = format.replaceAll("[0-9]", "#");

    	String formatString = "#,##0";

    	if (format.indexOf('.') > 0) {
            formatString += ".";
            for (int i = format.indexOf('.') + 1; i < format.length(); i++)
                formatString += "0";
    	}

    	short dataFormat = hwb.createDataFormat().getFormat(formatString);
    	// a workbook holds at most 4000 styles, so cells with the same format share one
    	for (short i = 0; i < hwb.getNumCellStyles(); i++) {
    	    // Any existing style with this format index is reused, including a style that was
    	    // created elsewhere in the workbook.
    	    if (hwb.getCellStyleAt(i).getDataFormat() == dataFormat)
    	        return hwb.getCellStyleAt(i);
    	}
    	HSSFCellStyle numberCellStyle;
    	numberCellStyle = hwb.createCellStyle();
    	numberCellStyle.setDataFormat(dataFormat);

    	return numberCellStyle;

    }

    /**
     * Formats the value with the pattern "#." plus dp zeros and parses the text back, so 3.14159
     * with dp 2 gives 3.14; DecimalFormat rounds half-even. A dp of 0 or less returns 0 instead of
     * the input.
     */
    static double roundToDP( double d, int dp )
    {
        if (dp > 0) {
            String formatString = "#.";
    	    for (int i=0; i<dp; i++) {
                formatString += "0";
    	    }
            DecimalFormat twoDForm = new DecimalFormat( formatString );
            return Double.valueOf(twoDForm.format(d));
        }
        return 0;
    }

} // end of class
