/*
 * Streams one worksheet of an .xlsx file through a SAX parser and writes each row as a CSV record
 * to the supplied writer, using the text a DataFormatter produces for each cell. The inner handler
 * gathers a row's values and inserts nulls for the rows and cells that the parser skips. Each row
 * is padded to the column count of the first row written. That count is kept on the outer
 * instance, so it carries over to any later sheet processed by the same object.
 */
package nz.co.raltaro.converter.spreadsheet;

import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XLSXtoCSVSAX {
	private class SheetToSV implements XSSFSheetXMLHandler.SheetContentsHandler {
		private int currentRow = -1;
		private int currentCol = -1;
		private List<String> entries = new ArrayList<>();
    
		/**
		 * Writes the given number of empty rows, each holding minColumns nulls; before the first
		 * row ends minColumns is -1, so leading gaps become records with no fields.
		 */
		private void outputMissingRows(int number) {
			for (int i=0; i<number; i++) {
				for (int j=0; j<minColumns; j++) {
					entries.add(null);
				}
				String[] values = entries.toArray(new String[entries.size()]);
				writer.writeNext(values, false);
				entries.clear();        
			}
		}
    
		/**
		 * A jump from row 2 to row 5 first writes rows 3 and 4 as blank records.
		 */
		public void startRow(int rowNum) {
			// Prepare for this row
			outputMissingRows(rowNum-currentRow-1);
			currentRow = rowNum;
			currentCol = -1;
			entries.clear();
		}
    
		public void endRow(int rowNum) {
			// Ensure the min number of columns
			for (int i=currentCol+1; i<minColumns; i++) {
				entries.add(null);
			}
      
			// This is the first row, so lets work out how many columns we have
			if (minColumns == -1) {
				// Set only once, from the first row's size including any nulls for skipped cells;
				// later rows that are longer are not cut back to it.
				minColumns = entries.size();
				System.out.println("Num Columns: "+minColumns);
			}
  
      // Output and reset
      String[] values = entries.toArray(new String[entries.size()]);
      // The false flag writes the fields without forcing quotes around every one.
      writer.writeNext(values, false);  
      entries.clear();
		}
    
		public void cell(String cellReference, String formattedValue, XSSFComment comment) {
			// no reference given, so build one from the next position
			if (cellReference == null) {
				cellReference = new CellAddress(currentRow, currentCol + 1).formatAsString();
			}
      
			// It's possible for blank cells to not be sent to this method and hence when they occur,
			//  the current column number may not match up
			int thisCol = (new CellReference(cellReference)).getCol();
			// For example, currentCol 0 and reference C5 give column 2, so one null fills column
			// B.
			int missedCols = thisCol - currentCol - 1;
			for (int i=0; i<missedCols; i++) {
				entries.add(null);
			}
			currentCol = thisCol;
      
			entries.add(formattedValue);
		}
    
		public void headerFooter(String text, boolean isHeader, String tagName) {
		}    
	}
  
	private int minColumns = -1;
  private final CSVWriter writer;
   
  public XLSXtoCSVSAX(CSVWriter writer) {
    this.writer = writer;
  }

  public void processSheet(StylesTable styles, ReadOnlySharedStringsTable strings, InputStream sheetInputStream) throws SAXException, IOException {
 
    try {      
			DataFormatter formatter = new DataFormatter();
			InputSource sheetSource = new InputSource(sheetInputStream);
			XSSFSheetXMLHandler.SheetContentsHandler sheetHandler = new SheetToSV();
    	XMLReader sheetParser = SAXHelper.newXMLReader();
		// The null argument leaves out comments, and false makes formula cells report their cached
		// results instead of the formula text.
		ContentHandler handler = new XSSFSheetXMLHandler(styles, null, strings, sheetHandler, formatter, false);

    	sheetParser.setContentHandler(handler);
    	sheetParser.parse(sheetSource);
    } catch(SAXException e) {
      e.printStackTrace();
      throw e;
    } catch (ParserConfigurationException e) {
      System.out.println("SAX parser appears to be broken - " + e.getMessage());
      // Parser setup failures are rethrown as SAXException, so callers only have to handle the two
      // declared exception types.
      throw new SAXException(e);
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
  }  
}
