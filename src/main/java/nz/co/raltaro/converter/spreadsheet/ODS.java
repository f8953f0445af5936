/*
 * Two static conversions between an ods spreadsheet and a separated values file, each returning 0
 * or 1 for use as an exit status and sharing no state. Reading goes from one sheet's data range
 * through a CSVWriter. Writing reads every CSV row into memory, builds one sheet and saves it as a
 * new spreadsheet.
 */
package nz.co.raltaro.converter.spreadsheet;

import com.github.miachm.sods.Sheet;
import com.github.miachm.sods.SpreadSheet;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.format.CellNumberFormatter;

/**
 * Converts OpenDocument spreadsheets (ods) to separated values files and back.
 */
public class ODS
{
	/**
	 * An empty sheetName takes the first sheet. Returns 0 on success and 1 on any I/O error or
	 * when the named sheet is missing.
	 */
	public static int convertODStoSV(String inputFilePath, String outputFilePath, char separator, String sheetName)
	{
		try
		{
			final SpreadSheet spread = new SpreadSheet(new File(inputFilePath));
			Sheet sheet = spread.getSheets().get(0);
			// Any non-empty name replaces the first-sheet default, and a name not in the file
			// leaves sheet null, so the method returns 1, as the test with "Nope" expects.
			if (sheetName.length()>=1)
				sheet = spread.getSheet(sheetName);
			if (sheet == null)
			{
				System.out.println("Sheet '"+sheetName+"' was not found in "+inputFilePath);
				return 1;
			}

			final CSVWriter writer = new CSVWriter(new FileWriter(outputFilePath), separator);
			for (Object[] row : sheet.getDataRange().getValues())
			{
				// Empty cells stay null in this array.
				final String[] entries = new String[row.length];
				for (int col=0; col<row.length; col++)
				{
					// Numbers print as a General number in SStoSV: 3.0 gives "3", 2.5 gives "2.5".
					if (row[col] instanceof Double)
					{
						final double value = (Double)row[col];
						// The pattern with ten optional decimals keeps at most ten places, so 1/3
						// prints as 0.3333333333.
						entries[col] = new CellNumberFormatter(value % 1 == 0 ? "#" : "#.##########").format(value);
					}
					else if (row[col] != null)
						entries[col] = row[col].toString();
				}
				// Passing false quotes only fields that need it, so "Pear, green" comes out quoted
				// and plain values stay bare, which the round-trip test relies on.
				writer.writeNext(entries,false);
			}
			writer.flush();
			writer.close();
			System.out.println("Your seperated values file has been generated");
			return 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * Reads the whole file into one sheet, named "sheet" when sheetName is empty. A value that
	 * parses as a double is stored as a number, any other as text.
	 */
	public static int convertSVtoODS(String inputFilePath, String outputFilePath, char separator, String sheetName)
	{
		try
		{
			final CSVReader reader = new CSVReader(new FileReader(inputFilePath), separator);
			final List<String[]> rows = reader.readAll();
			// The whole file is read first because the sheet must be created with its final row
			// and column counts.
			reader.close();

			int maxCols = 0;
			for (String[] row : rows)
				maxCols = Math.max(maxCols, row.length);

			// The width is that of the widest row, so shorter rows leave their trailing cells
			// empty.
			final Sheet sheet = new Sheet(sheetName.isEmpty() ? "sheet" : sheetName, rows.size(), maxCols);
			for (int r=0; r<rows.size(); r++)
			{
				final String[] row = rows.get(r);
				for (int col=0; col<row.length; col++)
				{
					try
					{
						// "3" becomes 3.0 and prints back as "3" through the number format above;
						// Double.parseDouble also accepts forms such as "1e3" or "NaN", which
						// become numbers too.
						sheet.getRange(r, col).setValue(Double.parseDouble(row[col]));
					}
					catch (NumberFormatException e)
					{
						// A value with a thousands separator such as "1,234.50", or an empty
						// field, fails to parse and is kept as text.
						sheet.getRange(r, col).setValue(row[col]);
					}
				}
			}

			final SpreadSheet spread = new SpreadSheet();
			spread.appendSheet(sheet);
			spread.save(new File(outputFilePath));
			System.out.println("Your ods file has been generated.");
			return 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return 1;
	}
}
