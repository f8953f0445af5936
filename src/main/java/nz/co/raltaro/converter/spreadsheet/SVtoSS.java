package nz.co.raltaro.converter.spreadsheet;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import nz.co.raltaro.converter.util.FileUtil;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class SVtoSS
{
    private String inputFilePath;
    private String outputFilePath;
    private char separator;
    private boolean isXLSX;
    private String format;
    private boolean multipleInput;
    private Workbook wb;

    private CreationHelper createHelper;
    private CellStyle dateCellStyle;
    private SimpleDateFormat cellDateFormatter, inputDateFormatter;
    private String inputDateformat = "";
    private String outputDateformat = "";
    
    private boolean brokenAutoSize = false;

    /**
     * Only the input path, output path and separator are set here. XLSX output, multiple input,
     * the named format and the date patterns are set through the setters before convertSVtoExcel
     * is called.
     */
    public SVtoSS(String inputFilePath, String outputFilePath, char separator)
    {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.separator = separator;
        
        // work out whether autoSize will be broken in this Java version
        try {
            // get the Java version
            StringTokenizer st1 = new StringTokenizer(System.getProperty("java.version"), ".");
            String majorStr = st1.nextToken();
            String minorStr = st1.nextToken();
            float jreVersion = new Float(majorStr+"."+minorStr);
            
            brokenAutoSize = jreVersion < 1.7;
            
        } catch(NumberFormatException | NoSuchElementException e ) {
            // ignore, just assume that autosize will work
        }
    }
    
    public void setXLSX()
    {
        isXLSX = true;
    }

    public void setMultipleInput()
    {
    	multipleInput = true;
    }

    public void setFormat( String formatted )
    {
    	this.format = formatted;
    }

    /**
     * Creates a new workbook on every call, so each conversion starts with no sheets. The date
     * style belongs to this workbook and has to be rebuilt with it.
     */
    private void openWB()
    {
        if (isXLSX) {
            wb = new SXSSFWorkbook();
        }
        else {
            wb = new HSSFWorkbook();
        }

        createHelper = wb.getCreationHelper();
        dateCellStyle = wb.createCellStyle();
        setupDateFormats();
    }
    
    /**
     * Date formatters are rebuilt on every workbook open, so date pattern setters called before
     * convertSVtoExcel take effect. Any failure is only logged, and dates then fall back to
     * whatever formatter and style were set last. With no input formatter yet, the conversion
     * returns 1.
     */
    private void setupDateFormats()
    {
    	try {
    	    // a custom input date format is used in preference to the default
    	    if (inputDateformat.isEmpty()) {
            inputDateFormatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
    	    }
    	    else {
                    inputDateFormatter = new SimpleDateFormat(inputDateformat);
                    System.out.println("Input date format used = "+inputDateFormatter.toPattern());
    	    }
            Locale locale = Locale.getDefault();
           // also output the locale
            System.out.println("Locale Country = "+locale.getCountry()+" Language = "+locale.getLanguage());

    	    if (outputDateformat.isEmpty()) {
    	        cellDateFormatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
    	    } else {
    	        cellDateFormatter = new SimpleDateFormat(outputDateformat);
    	    }
            
            String fmtStr = cellDateFormatter.toPattern();
            System.out.println("Output date format used = "+fmtStr);
            // The cell style takes the output pattern, so the date is stored as a value and only
            // its display follows that pattern.
            dateCellStyle.setDataFormat(
                createHelper.createDataFormat().getFormat(fmtStr));
        }
        catch (Exception e) {
            System.out.println("Date format problem");
            e.printStackTrace();
        }
    }

    /**
     * In multiple mode, inputFilePath is a folder and sheetName is ignored. Otherwise ext is
     * ignored.
     */
    public int convertSVtoExcel(String sheetName, String ext)
    {
    	if (this.multipleInput) {
    		return convertSVtoExcelMultiple(ext);
    	}
    	else {
    		return convertSVtoExcelSingle(sheetName);
    	}
    }

    /**
     * Each file in the folder with the given extension becomes one sheet, named after the file
     * without its extension ("sales.csv" gives "sales"). All sheets go into one output file.
     */
    private int convertSVtoExcelMultiple( String ext )
    {
    	this.openWB();
    	if (inputDateFormatter == null)
    	    return 1;
        try {
            File folder = new File(this.inputFilePath);
            ArrayList<File> sheetFileList = FileUtil.getMultipleFileList(folder, ext);

            for( File sheetFile : sheetFileList) {
                FileReader sheetInputReader = new FileReader(sheetFile);
	    		String sheetName = sheetFile.getName();
	    		sheetName = sheetName.substring(0, sheetName.lastIndexOf("."));
                System.out.println("adding sheetName '"+sheetName+"' from file "+sheetFile.getAbsolutePath());

                // if a sheet already exists with this name, then remove it
                if (wb.getSheetIndex( sheetName ) >= 0) {
                    wb.removeSheetAt(wb.getSheetIndex( sheetName ));
                }
                Sheet sheet = wb.createSheet( sheetName );
                this.convertSVtoAddSheet(sheetInputReader, sheet, this.separator);
            }

            // switch to the first sheet
            wb.setActiveSheet(0);

			FileOutputStream fileOut = new FileOutputStream(this.outputFilePath);
    		wb.write(fileOut);
    		fileOut.close();

        if (isXLSX) {
            // the streaming workbook keeps its rows in temporary files until it is disposed
            ((SXSSFWorkbook) wb).dispose();
            System.out.println("Your xlsx file has been generated.");
        }
        else {
            System.out.println("Your xls file has been generated.");
        }
        return 0;
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // a file name that is no valid sheet name, or no file to make a sheet from
            e.printStackTrace();
        }
        
        return 1;
    }

    private int convertSVtoExcelSingle( String sheetName )
    {
    	// The "dawsonskpi" and "formatted" formats skip this workbook entirely. They always write
    	// an HSS workbook, whatever setXLSX requested.
    	if ((format!= null)&&(format.contentEquals("dawsonskpi"))) {
    	    return SVtoXLSdawsons.convert(this.inputFilePath, this.outputFilePath);
    	}
    	else if ((format!= null)&&(format.contentEquals("formatted"))) {
    	    return new SVtoXLSformatted().convert(this.inputFilePath, this.outputFilePath);
    	}
    	else {

    	    this.openWB();
    	    if (inputDateFormatter == null)
    	        return 1;

    		try {

                Sheet sheet;
                // An empty sheet name falls back to "sheet".
                if (sheetName.equalsIgnoreCase("")) {
                    sheet = wb.createSheet("sheet");
                } else {
                    sheet = wb.createSheet(sheetName);
                }

    	        FileReader sheetInputReader = new FileReader(this.inputFilePath);
    	        this.convertSVtoAddSheet(sheetInputReader, sheet, this.separator);

    	        FileOutputStream fileOut = new FileOutputStream(this.outputFilePath);
    	        wb.write(fileOut);
    	        fileOut.close();

    	        if (isXLSX) {
        		((SXSSFWorkbook) wb).dispose();
        		System.out.println("Your xlsx file has been generated.");
        	    }
        	    else {
        		System.out.println("Your xls file has been generated.");
        	    }
    	        return 0;
	        }

    		catch (FileNotFoundException e) {
    		      e.printStackTrace();
    		} catch (IOException e) {
    		      e.printStackTrace();
    		} catch (IllegalArgumentException e) {
    		      // a sheet name that Excel does not allow
    		      e.printStackTrace();
    		}

    	return 1;
    	}

    }

    private void convertSVtoAddSheet( FileReader sheetInputReader, Sheet sheet, char separator )
    {

        try {

        	CSVReader reader = new CSVReader( sheetInputReader, separator);
	        String[] ardata;
    		int i = 0;

    		// Streaming sheets keep only a window of rows in memory. Columns must be tracked
    		// before rows are written, or rows flushed to disk are left out of the width
    		// calculation.
    		if( !brokenAutoSize && (sheet instanceof SXSSFSheet)) {
    			((SXSSFSheet)sheet).trackAllColumnsForAutoSizing();
    		}

    		Row row;
			while( ( ardata = reader.readNext() ) != null ) {

				row = sheet.createRow(i++);

				for( int col = 0; col < ardata.length; col++ ) {
					this.createCellValue(row, ardata[col], col);
				}
			}

			reader.close();

    		if( !brokenAutoSize && (sheet instanceof SXSSFSheet)) {
    			SXSSFSheet sxsheet = (SXSSFSheet)sheet;
    	        // All rows are written out first, then the tracked widths are applied.
    	        sxsheet.flushRows();

    			/*
    		     * Autosizing columns
    	         */
    			Set<Integer> columns = sxsheet.getTrackedColumnsForAutoSizing();

    			for( int colNum : columns) {
    				sheet.autoSizeColumn( colNum );
    			}
    		}

			// auto size of columns for HSSF
    		if( sheet instanceof HSSFSheet ) {
				row = sheet.getRow(0);
				if( row == null ) {
		    		return;
				}

				for( int colNum = 0; colNum < row.getLastCellNum(); colNum++ ) {
					sheet.autoSizeColumn( colNum );
				}

    		}

    	} catch (FileNotFoundException e) {
    	      e.printStackTrace();
    	} catch (IOException e) {
    	      e.printStackTrace();
    	}

    }

    /**
     * A cell is tried as a date, then as a number, then as true/false, in that order. Text that
     * fits none of these keeps its untrimmed form. Because dates are tried first, a number that
     * the input date pattern accepts becomes a date. A date followed by more text stays text.
     */
    private void createCellValue( Row row, String valueStr, int col)
    {
    	Cell cell;
        String value = valueStr.trim();

		if ((value.compareToIgnoreCase("") != 0) && (valueStr.compareToIgnoreCase("") != 0)) {
    	        try {
        		Date date;
	    		ParsePosition position = new ParsePosition(0);
	    		date = this.inputDateFormatter.parse(value, position);
	    		if (position.getIndex() < value.length())
	    		    throw new ParseException(value, position.getIndex());
	    		cell = row.createCell(col);
	    		cell.setCellValue(date);
	    		cell.setCellStyle( this.dateCellStyle );	
	            return;
		     }
    	        catch (ParseException e) {
    	    	    }
    		
	        try {
	    		double number = Double.parseDouble(value);
	    		cell = row.createCell(col, CellType.NUMERIC);
	    		cell.setCellValue(number);
	            return;
	        }
	        catch (NumberFormatException numberEx) {
		    	    }

	        if ((value.compareToIgnoreCase("true") == 0)||(value.compareToIgnoreCase("false") == 0)) {
			boolean boolValue = (value.compareToIgnoreCase("true") == 0);
	    		cell = row.createCell(col, CellType.BOOLEAN);
	    		cell.setCellValue(boolValue);
	            return;
		}

		cell = row.createCell(col, CellType.BLANK);
		cell.setCellValue(valueStr);
	    }
	else {
	    cell = row.createCell(col, CellType.BLANK);
	    cell.setCellValue(value); 
	}
    }

    public void setInputDateFormat(String dateformat) 
    {
       this.inputDateformat = dateformat; 
    }
    
    public void setOutputDateFormat(String dateformat) 
    {
       this.outputDateformat = dateformat;
    }

    
} // end class SVtoSS
