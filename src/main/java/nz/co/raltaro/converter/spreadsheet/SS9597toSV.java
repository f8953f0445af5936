/*
 * Reads an older Excel workbook with jxl and writes one sheet to a separated-values file, or in
 * multi-output mode writes every sheet to its own file in an output folder. setMultipleOutput must
 * be called before convertExceltoSV for the folder mode to be chosen. Each conversion reopens the
 * workbook into the shared wb field, and a failed open yields return code 1.
 */
package nz.co.raltaro.converter.spreadsheet;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

/**
 * Converts older Excel (95/97) workbooks, read with jxl, to separated values files.
 */
public class SS9597toSV
{
	private String inputFilePath;
	private String outputFilePath;
	/**
	 * Extension given to each per-sheet file in multi-output mode.
	 */
	private String multipleExt;
	private char separator;
	private boolean multipleOutput;
	private Workbook wb;

	public SS9597toSV(String inputFilePath, String outputFilePath, char separator, String multipleExt)
	{
		this.inputFilePath = inputFilePath;
		this.outputFilePath = outputFilePath;
		this.separator = separator;
		this.multipleExt = multipleExt;
	}

	public void setMultipleOutput()
	{
		multipleOutput=true;
	}

	/**
	 * Leaves wb unchanged when jxl cannot read the file; callers then test wb for null.
	 */
	private void openWB()
	{
		try
		{
			wb = Workbook.getWorkbook(new File(inputFilePath));
		}
		catch (BiffException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }

	/**
	 * Returns 0 on success and nonzero on failure; ext is unused here, because the constructor's
	 * extension is used instead.
	 */
	public int convertExceltoSV(String sheetName, String ext)
	{
		if (multipleOutput)
			return convertExceltoSVMultiple();
		else
			return convertExceltoSVSingle(sheetName);
	}

	private int convertExceltoSVMultiple()
	{
		int returnCode = 0;
		openWB();
		if (wb == null)
			return 1;
		
		final File outputfolder = new File(outputFilePath);
		for(int sheetIndex=0;sheetIndex<wb.getNumberOfSheets();sheetIndex++)
		{
			final Sheet sheet = wb.getSheet(sheetIndex);
			final String sheetName = sheet.getName();
			// Each sheet gets its own file named after it, so a sheet called Sales with ext csv
			// gives out/Sales.csv.
			final File svFile = new File(outputfolder.getAbsolutePath()+"/"+sheetName+"."+multipleExt);
			// Sheet names come from the workbook, so a name like ../x could resolve outside the
			// folder; such sheets are skipped and the run returns 1.
			if (!isInsideFolder(outputfolder, svFile))
			{
				System.out.println("Sheet name '"+sheetName+"' does not give a file inside the output folder "+outputfolder.getAbsolutePath());
				returnCode = 1;
				continue;
			}
			System.out.println("extracting sheetName '"+sheetName+"' to file "+svFile.getAbsolutePath());

			int res = convertXLStoSV(sheetName, svFile.getAbsolutePath());
			if (res!=0)
			{
				System.out.println("An error ("+res+") occured extracting sheetName '"+sheetName+"' to file "+svFile.getAbsolutePath());
				// The remaining sheets are still converted, and the last failing code is the one
				// returned.
				returnCode = res;
			}
		}

		return returnCode;
	}

	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			final java.nio.file.Path base = folder.getCanonicalFile().toPath();
			final java.nio.file.Path target = file.getCanonicalFile().toPath();
			// Canonical paths resolve .. and links; the folder itself does not count as inside.
			return target.startsWith(base) && !target.equals(base);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public int convertExceltoSVSingle(String sheetName)
	{
		return convertXLStoSV(sheetName, outputFilePath);
	}

	public int convertXLStoSV(String sheetName, String outputFilePath)
	{
		openWB();
		if (wb == null)
			return 1;
		try
		{
			// Defaults to the first sheet; a non-empty name selects that sheet instead, and jxl
			// gives null when no sheet has that name.
			Sheet sheet = wb.getSheets()[0];
			if (sheetName.length()>=1)
				sheet = wb.getSheet(sheetName);
			if (sheet == null)
			{
				System.out.println("Sheet '"+sheetName+"' was not found in "+inputFilePath);
				return 1;
			}

	    	CSVWriter writer = new CSVWriter(new FileWriter(outputFilePath),separator);
			// A first pass finds the widest row so that every output line has the same field
			// count; cells in columns 0 and 3 give maxCols 4.
			int maxCols=0;

			for (int i=0; i < sheet.getRows(); i++)
			{
				final Cell[] row = sheet.getRow(i);
				int count=0;
				for(Cell cell : row )
				{
					count++;
					if (maxCols <= cell.getColumn())
						maxCols = (cell.getColumn()+1);
				}

				if (row.length > maxCols)
					maxCols = row.length;
				if (count > maxCols)
					maxCols = count;
			}
						
			for (int i=0; i < sheet.getRows(); i++)
			{
				final Cell[] row = sheet.getRow(i);
				if (row.length > 0)
				{
					// Cells are placed by column index, so gaps stay null; passing false stops
					// every field from being quoted.
					final String[] entries = new String[maxCols];
					for(Cell cell : row )
						entries[cell.getColumn()]=cell.getContents();

					writer.writeNext(entries,false);
				}
				else
				{
					System.out.println("Write null row.");
					// Empty rows still produce a line of maxCols empty fields, which keeps the row
					// numbering intact.
					writer.writeNext(new String[maxCols],false);
				}
			}

			writer.flush();
	    	writer.close();
	    	System.out.println("Your sperated values file has been generated");
			return 0;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return 1;
    }

}
