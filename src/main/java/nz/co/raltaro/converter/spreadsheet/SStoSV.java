/*
 * Converts a spreadsheet workbook into separated-values text written with the OpenCSV CSVWriter,
 * either one sheet to one file or every sheet to its own file. Options are set with the setters
 * after construction and must be in place before convertExceltoSV, which picks the multiple-sheet
 * or single-sheet path from multipleOutput. Large .xlsx files are streamed sheet by sheet through
 * XLSXtoCSVSAX; all other inputs are loaded whole into the shared wb and evaluator fields by
 * openWB. Each cell becomes text through getCellContent and its formula, number and date
 * fallbacks. The conversion methods return 0 on success and a nonzero code on failure.
 */
package nz.co.raltaro.converter.spreadsheet;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.DuplicateFormatFlagsException;

import nz.co.raltaro.converter.util.FileUtil;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.format.CellNumberFormatter;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.xml.sax.SAXException;

public class SStoSV {
	private String inputFilePath;
	private String outputFilePath;
	/**
	 * Extension given to each per-sheet file when multipleOutput is set.
	 */
	private String multipleExt;
	private char separator;
	private boolean multipleOutput;
	/**
	 * When true, each cell inside a merged region is written with that region's text, not only its
	 * top-left cell.
	 */
	private boolean mergedCellsFill = false;
	/**
	 * Set by openWB and read by the conversion methods; evaluator belongs to this workbook and is
	 * used only when a cached formula value cannot be read.
	 */
	private Workbook wb;
	private FormulaEvaluator evaluator;

	// XLSX files larger than 10MB are processed with the SAX streaming reader
	private final long MAX_XSSF_SIZE = 10 * 1024 * 1024;
	/**
	 * Empty means dates use the default locale's date style; otherwise it is a SimpleDateFormat
	 * pattern.
	 */
	private String outputDateformat = "";

	/**
	 * outputFilePath names the output file in single mode and the output folder in multiple mode.
	 */
	public SStoSV(String inputFilePath, String outputFilePath,
			char separator, String multipleExt) {
		this.inputFilePath = inputFilePath;
		this.outputFilePath = outputFilePath;
		this.separator = separator;
		this.multipleExt = multipleExt;

	}

	public void setMultipleOutput() {
		this.multipleOutput = true;
	}

	public void setMergedCellsFill() {
		this.mergedCellsFill = true;
	}

	public void setOutputDateFormat(String dateformat) {
		this.outputDateformat = dateformat;
	}

	/**
	 * Failures are only printed, so wb keeps its previous value, which is null before any
	 * successful open; callers test wb for null.
	 */
	private void openWB() {
		try {
			wb = WorkbookFactory.create(new File(inputFilePath));
			evaluator = wb.getCreationHelper().createFormulaEvaluator();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (EncryptedDocumentException e) {
			e.printStackTrace();
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * In multiple mode sheetName is ignored and every sheet is written.
	 */
	public int convertExceltoSV(String sheetName, String ext) {
		if (multipleOutput) {
			return convertExceltoSVMultiple();
		} else {
			return convertExceltoSVSingle(sheetName);
		}
	}

	/**
	 * returnCode keeps the last nonzero result, so a later sheet that succeeds does not hide an
	 * earlier failure: sheet A returning 1 and sheet B returning 0 gives 1.
	 */
	private int convertExceltoSVMultiple() {
		File svFile;
		String sheetName;
		int res, returnCode = 0;
		
		openWB();
		if (wb == null)
			return 1;
		File outputfolder = new File(this.outputFilePath);
		for (int i = 0; i < wb.getNumberOfSheets(); i++) {
			Sheet sheet = wb.getSheetAt(i);
			sheetName = sheet.getSheetName();
			// For folder /out, sheet Sales and extension csv the file is /out/Sales.csv.
			svFile = new File(outputfolder.getAbsolutePath() + "/" + sheetName
					+ "." + this.multipleExt);
			System.out.println("extracting sheetName '" + sheetName
					+ "' to file " + svFile.getAbsolutePath());
			// convertXLStoSV calls openWB again, so the workbook is reloaded for every sheet.
			res = convertXLStoSV(sheetName, svFile.getAbsolutePath());
			if (res != 0) {
				System.out.println("An error (" + res
						+ ") occured extracting sheetName '" + sheetName
						+ "' to file " + svFile.getAbsolutePath());
				returnCode = res;
			}
		}
		return returnCode;
	}

	/**
	 * A missing input returns 1 at once. Only an .xlsx larger than MAX_XSSF_SIZE is streamed: a 12
	 * MB .xlsx goes to the SAX path, while a 12 MB .xls or a 2 MB .xlsx is loaded whole.
	 */
	public int convertExceltoSVSingle(String sheetName) {
		boolean useSAX = false;
		File f = new File(this.inputFilePath);
		if (f != null && f.exists()) {
			if (FileUtil.getExtension(this.inputFilePath).equalsIgnoreCase(
					"xlsx")) {
				// The file is xlsx file
				// here we have to decide which method to use
				if (f.length() > MAX_XSSF_SIZE) {
					useSAX = true;
				}
			}

			// Do the conversion
			if (useSAX) {
				// XSSF and large occupance
				return convertXLSXtoSVSAX(sheetName);
			}
		} else {
			return 1;
		}
		return convertXLStoSV(sheetName, this.outputFilePath);
	}

	public int convertXLStoSV(String sheetName, String outputFilePath) {
		openWB();
		if (wb == null)
			return 1;
		CSVWriter writer = null;
		try {
			// An empty sheetName keeps the workbook's active sheet. Any other name selects that
			// sheet, and a name the workbook lacks returns 1.
			Sheet sheet = wb.getSheetAt(wb.getActiveSheetIndex());
			if (sheetName.length() >= 1) {
				if (wb.getSheetIndex(sheetName) < 0) {
					System.out.println("Sheet '" + sheetName + "' was not found in " + this.inputFilePath);
					return 1;
				}
				sheet = wb.getSheetAt(wb.getSheetIndex(sheetName));
			}
			writer = new CSVWriter(new FileWriter(outputFilePath),
					this.separator);
			// First pass: maxCols becomes the widest row, measured as the highest column index
			// plus one, so a row with cells only in columns 0 and 4 counts as 5 wide and all
			// output rows share that width.
			int maxCols = 0;
			for (Row row : sheet) {
				// Determine max number of columns
				int count = 0;
				for (Cell cell : row) {
					count++;
					if (maxCols <= cell.getColumnIndex()) {
						maxCols = cell.getColumnIndex() + 1;
					}
				}
				if (count > maxCols) {
					maxCols = count;
				}
			}
			// Starting at -1 pads the rows above the first stored row: a first row at index 2
			// gives missingRows 2, so two empty rows are written first.
			int lastRow = -1;
			for (Row row : sheet) {
				int missingRows = row.getRowNum() - lastRow - 1;
				for (int i = 0; i < missingRows; i++) {
					System.out.println("Write null row.");
					// A row of maxCols nulls is written as empty fields; false stops quoting of
					// every field.
					writer.writeNext(new String[maxCols],false);
				}
				// Entries are placed by column index, so columns with no stored cell stay null and
				// come out empty.
				String[] entries = new String[maxCols];
				for (Cell cell : row) {
					if (cell != null) {
						if (this.mergedCellsFill) {
							entries[cell.getColumnIndex()] = getMergedCellContent(
								sheet, cell);
						} else {
							entries[cell.getColumnIndex()] = getCellContent(cell);
						}
					}
				}
				
				writer.writeNext(entries,false);
				lastRow = row.getRowNum();
			}
			writer.flush();
			writer.close();
			System.out.println("Your seperated values file has been generated");
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// a writer left open by an error is closed here; a second close does nothing
			IOUtils.closeQuietly(writer);
		}
		// If errors are found, return value 1
		return 1;
	}

	/**
	 * Streams the package read-only, using the shared-strings and styles tables to resolve cell
	 * values. An empty sheetName converts only the first sheet; otherwise every sheet whose name
	 * matches, ignoring case, is processed into the same writer.
	 */
	private int convertXLSXtoSVSAX(String sheetName) {
		OPCPackage xlsxPackage = null;
		CSVWriter writer = null;
		try {
			File fileInputFile = new File(this.inputFilePath);
			xlsxPackage = OPCPackage.open(fileInputFile.getPath(),
					PackageAccess.READ);
			writer = new CSVWriter(new FileWriter(this.outputFilePath),
					this.separator);
			XLSXtoCSVSAX xlsx2csvsax = new XLSXtoCSVSAX(writer);
			ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(
					xlsxPackage);
			XSSFReader xssfReader = new XSSFReader(xlsxPackage);
			StylesTable styles = xssfReader.getStylesTable();
			XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader
					.getSheetsData();
			// With no name asked for, the first sheet counts as found.
			boolean found = sheetName.length() <= 0;

			while (iter.hasNext()) {
				InputStream stream = iter.next();
				String localSheetName = iter.getSheetName();
				if (sheetName.length() <= 0) {
					xlsx2csvsax.processSheet(styles, strings, stream);
					// The close before break is needed because the close below is skipped on that
					// path.
					stream.close();
					break;
				} else if (sheetName.length() > 0
						&& sheetName.equalsIgnoreCase(localSheetName)) {
					xlsx2csvsax.processSheet(styles, strings, stream);
					found = true;
				}

				stream.close();
			}

			writer.flush();
			writer.close();
			xlsxPackage.close();
			// The output file was already created by the FileWriter, so an unknown sheet name
			// still leaves an empty file behind.
			if (!found) {
				System.out.println("Sheet '" + sheetName + "' was not found in " + this.inputFilePath);
				return 1;
			}
			System.out.println("Your seperated values file has been generated");
			return 0;
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (OpenXML4JException e) {
			e.printStackTrace();
		} finally {
			// the writer and the package are closed after an error too
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(xlsxPackage);
		}
		return 1;
	}

	/**
	 * Returns the longest text among the region's cells, scanning row by row; on a tie the first
	 * one wins. Blank cells give null and are skipped, so with "x" in A1 and "abc" in B2 the
	 * result is "abc".
	 */
	private String getCellRegionContents(Sheet sheet, CellRangeAddress region) {
		String value = "";
		for (int r = region.getFirstRow(); r <= region.getLastRow(); r++) {
			for (int c = region.getFirstColumn(); c <= region.getLastColumn(); c++) {
				if (sheet.getRow(r) != null
						&& sheet.getRow(r).getCell(c) != null) {
					String v = getCellContent(sheet.getRow(r).getCell(c));
					if (v != null && v.length() > value.length()) {
						value = v;
					}
				}
			}
		}
		return value;
	}

	/**
	 * Regions are scanned in order; a region whose cells are all empty is passed over, and a cell
	 * in no region falls back to its own content.
	 */
	private String getMergedCellContent(Sheet sheet, Cell cell) {
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress region = sheet.getMergedRegion(i);
			if (region.isInRange(cell.getRowIndex(), cell.getColumnIndex())) {
				String value = getCellRegionContents(sheet, region);
				if (value.length() > 0) {
					return value;
				}
			}
		}
		return getCellContent(cell);
	}

	/**
	 * BLANK gives null, which is written as an empty field, while unhandled types give an empty
	 * string. For XSSF cells the stored error text replaces the FormulaError lookup.
	 */
	private String getCellContent(Cell cell) {
		switch (cell.getCellTypeEnum()) {
			case NUMERIC:
				return getCellNumericValue(cell);
			case STRING:
				return cell.getStringCellValue();
			case FORMULA:
				return getFormulaCellValue(cell);
			case BLANK:
				return null;
			case BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			case ERROR:
				byte error = cell.getErrorCellValue();
				String result = FormulaError.forInt(error).getString();
				if (cell instanceof XSSFCell) {
					result = ((XSSFCell)cell).getErrorCellString();
				}
				return result;
			default:
				// _NONE or any other unhandled type
				return "";
		}
	}

	/**
	 * Tries three sources in turn: the cached value formatted as a number, then a fresh
	 * evaluation, then the formula text itself. evaluateInCell replaces the formula in the loaded
	 * workbook with its result, which getCellContent then reads by its new type.
	 */
	private String getFormulaCellValue(Cell cell) {
		try {
			return getCellNumericValue(cell);
		} catch (Exception e) {
			System.out
				.println("Failed to fetch cached/precalculated formula value of cell: "
						+ cell + " " + e.toString());
		}

		/*
		 * If cached/pre-calculated formula value fetching fails, try to evaluate and
		 * get the getCellContent of the specified cell
		 */
		try {
			Cell evaluatedCell = this.evaluator.evaluateInCell(cell);
			return getCellContent(evaluatedCell);
		} catch (RuntimeException e) {
			if (e instanceof FormulaParseException) {
				System.err
					.println("Parse exception occurred while evaluating cell formula: "
							+ cell + " " + e.toString());
			} else if (e instanceof IllegalArgumentException) {
				System.err
					.println("Illegal formula argument occurred while evaluating cell formula: "
							+ cell + " " + e.toString());
			} else {
				System.err
					.println("Unexpected exception occurred while evaluating cell formula: "
							+ cell + " " + e.toString());
			}
		}

		/*
		 * If we also fail to evaluate the cell, just simply return the formula
		 * expression
		 */
		return cell.getCellFormula();
	}

	/**
	 * An IllegalStateException is logged and formatting goes on with value 0; any other read
	 * failure returns null.
	 */
	private String getCellNumericValue(Cell cell) {
		double value = 0;
		try {
			value = cell.getNumericCellValue();
		} catch (IllegalStateException ise) {
			System.out.println("IllegalStateException on cell: "
					+ cell.getAddress().toString());
			System.out.println(ise.getMessage());
		} catch (Exception e) {
			System.out.println("Couldn't get the numeric value for cell: "
					+ cell.getAddress().toString());
			e.printStackTrace();
			return null;
		}

		String dataFmt = cell.getCellStyle().getDataFormatString();
		if (HSSFDateUtil.isCellDateFormatted(cell)) {
			if (dataFmt.contains(";")) {
				String dataFmt1 = dataFmt.substring(0,
						dataFmt.indexOf(";"));
				if (dataFmt1.length() > 0) {
					dataFmt = dataFmt1;
				}
			}
			// The Excel day-serial value is turned into a Date; a null date or a formatting error
			// makes the method return null.
			Date date = HSSFDateUtil.getJavaDate(value);
			if (date != null) {
				try {
					// With the pattern yyyy-MM-dd the output is a four-digit year, month and day
					// joined by hyphens; the default style carries no time of day.
					if (!this.outputDateformat.isEmpty()) {
						SimpleDateFormat df = new SimpleDateFormat(
								this.outputDateformat);
						return df.format(date);
					} else {
						return SimpleDateFormat.getDateInstance().format(date);
					}
				} catch (Exception e) {
					System.out.println("Date format exception on cell: "
							+ cell.getAddress().toString());
					e.printStackTrace();
				}
			}
			return null;
		}
		try {
			// First tries the cell's own number format string.
			CellNumberFormatter cf = new CellNumberFormatter(dataFmt);
			return cf.format(value);
		} catch (StringIndexOutOfBoundsException ex) {
			System.out.println("Number format exception on cell: "
					+ cell.getAddress().toString() + " using format: "
					+ dataFmt);
		} catch (DuplicateFormatFlagsException ex) {
			System.out.println("DuplicateFormatFlagsException on cell: "
					+ cell.getAddress().toString() + " using format: "
					+ dataFmt + " Message: " + ex.getMessage());
		} catch (Exception ex) {
			System.out.println("Unknown exception on cell: "
					+ cell.getAddress().toString() + " using format: "
					+ dataFmt);
			ex.printStackTrace();
		}

		/*
		 * If dataFmt cell formatting fails, revert to a rough generic number
		 * formatting, and if that fails, try generic data formatting
		 */
		try {
			// Fallback format: a whole value such as 42.0 uses "#" and gives "42"; 3.14159 uses
			// "#.##########", which keeps up to ten decimals and gives "3.14159".
			if (value % 1 == 0) {
				// Integer value
				dataFmt = "#";
			} else {
				// Floating point value
				dataFmt = "#.##########";
			}
			CellNumberFormatter cf = new CellNumberFormatter(dataFmt);
			return cf.format(value);
		} catch (Exception ex) {
			System.out.println("Number format exception on cell: "
					+ cell.getAddress().toString() + " using generic format: "
					+ dataFmt);
			ex.printStackTrace();
		}

		try {
			// Last resort is POI's DataFormatter; if that fails too, an empty string is returned.
			DataFormatter df = new DataFormatter();
			return df.formatCellValue(cell);
		} catch (Exception ex) {
			System.out.println("Data format exception on cell: "
					+ cell.getAddress().toString() + " using format: "
					+ cell.getCellStyle().getDataFormatString());
			ex.printStackTrace();
		}
		System.out.println("Unable to get contents of cell: "
				+ cell.getAddress().toString());
		return "";
	}
}
