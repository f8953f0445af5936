package nz.co.raltaro.converter.spreadsheet;

import com.opencsv.CSVReader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;

/**
 *
 * This class takes a CSV file and creates an Excel file. It will
 * detect each cells current format (numerical or text)
 *
 **/
public class SVtoXLSformatted
{

    /**
     * Return codes: 0 success, 2 or 3 read failure, 4 or 5 write failure, 7 no output stream.
     */
    public int convert(String fileInputPath, String fileOutputPath)
    {
        HSSFWorkbook hwb = new HSSFWorkbook();
        HSSFSheet sheet = hwb.createSheet("new sheet");

        HSSFCellStyle textCellStyle = hwb.createCellStyle();
        textCellStyle.setWrapText(true);

        CSVReader reader = null;
        int i = 0;
        int p;
        int columns = 0;
        double numbers = 0;
        try {
            reader = new CSVReader(new FileReader(fileInputPath));

            String[] ardata;
            // At most 65535 rows are read, and any further lines are dropped.
            while (((ardata = reader.readNext()) != null) && (i < 65535)) {
                HSSFRow row = sheet.createRow(i);

                if (i == 0)
                    columns = ardata.length;

                // read each cell
                for (p = 0; p < ardata.length; p++) {
                    HSSFCell cell = row.createCell(p);
                    HSSFRichTextString data = new HSSFRichTextString(ardata[p]);
                    String temp = data.getString();
                    // The cell keeps this text value unless the number parse below succeeds.
                    cell.setCellValue(temp);

                    try {
                        // first check if this is a numeric input
                        numbers = Double.parseDouble(temp.replaceAll(",", ""));
                        cell.setCellValue(numbers);
                        //update style with correct decimals
                        cell.setCellStyle(getFormat(hwb, temp.replaceAll(",", "")));
                    } catch (NumberFormatException e) {
                        // it's not a number then it's..
                    }
                }
                i++;
            }

            reader.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 2;
        } catch (IOException e) {
            e.printStackTrace();
            return 3;
        }
        
        
        try {
        	// Sizing failures are logged, and the file is still written with default widths. Only
        	// as many columns as the first row has are sized.
        	for (p = 0; p < columns; p++) {
                        sheet.autoSizeColumn(p, true);
                        // Column width is in 1/256ths of a character, so adding 256 widens each
                        // column by one character, up to the 255 characters a column may have.
                        sheet.setColumnWidth(p, Math.min(sheet.getColumnWidth(p) + 256, 255 * 256));
            }
        } catch (Exception e) {
        	System.out.println("Error with something...");
        	System.out.println("Probably missing a X server or no valid DISPLAY= env var for the auto resize calculations");
        	e.printStackTrace();
        }


        for (int rowIndex = sheet.getFirstRowNum(); rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            HSSFRow row = sheet.getRow(rowIndex);
            if (row == null)
                continue;
            for (int cellnum = row.getFirstCellNum(); cellnum < row.getLastCellNum(); cellnum++) {
                HSSFCell c = row.getCell(cellnum);

                // Only text cells containing a line feed after the first character get the
                // wrapping style. Numeric cells are skipped.
                if (c.getCellTypeEnum() == CellType.STRING && c.getRichStringCellValue().getString().indexOf('\n') > 0) {
                    c.setCellStyle(textCellStyle);
                }
            }
        }

        //write out the new excel file
        FileOutputStream fileOut = null;

        try {
            fileOut = new FileOutputStream(fileOutputPath);

            if (fileOut == null) {
                return 7;
            }

            hwb.write(fileOut);
            fileOut.close();

            System.out.println("Your excel file has been generated");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 4;
        } catch (IOException e) {
            e.printStackTrace();
            return 5;
        } finally {

            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    // ignore an error on closing the stream
                }
            }
        }

        return 0;
    }

    // The following method was written to give the data column the correct number of decimal places.
    private HSSFCellStyle getFormat(HSSFWorkbook hwb, String data)
    {
        // Keeps as many decimal places as the input text has: "12.340" gives "#,##0.000". A point
        // at index 0 gives no decimals.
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
            if (hwb.getCellStyleAt(i).getDataFormat() == dataFormat)
                return hwb.getCellStyleAt(i);
        }
        HSSFCellStyle numberCellStyle;
        numberCellStyle = hwb.createCellStyle();
        numberCellStyle.setDataFormat(dataFormat);

        return numberCellStyle;

    }

} // end of class
