/*
 * Tests run the converter end to end: each one builds input files in a temporary folder, runs
 * Convert in a child JVM through convert, then reopens the output with POI, SODS or plain reads
 * and checks cells, styles, text and exit codes. A few call the converter classes directly to
 * check return codes. Most pass -debug so that output stays on the console instead of a log file.
 */
package nz.co.raltaro.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import nz.co.raltaro.converter.spreadsheet.ODS;
import nz.co.raltaro.converter.spreadsheet.SS9597toSV;
import nz.co.raltaro.converter.spreadsheet.SStoSV;
import nz.co.raltaro.converter.spreadsheet.SVtoSS;
import nz.co.raltaro.converter.spreadsheet.SVtoXLSdawsons;
import nz.co.raltaro.converter.spreadsheet.SVtoXLSformatted;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.github.miachm.sods.SpreadSheet;

/**
 * Runs each job as a user does: Convert in a child JVM, since Convert ends with System.exit.
 */
public class ConvertTest
{
	/**
	 * Each test gets a fresh root folder that is deleted afterwards, and every path the helpers
	 * build lives under it, so tests never see each other's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Merged stdout and stderr of the most recent convert call; only
	 * runIsLoggedAndMissingOutputPrintsUsage reads it.
	 */
	private String console;

	private int convert(String... args) throws Exception
	{
		final File out = new File(tmp.getRoot(), "console.txt");
		// The child uses the same java executable and class path as the test, with AWT headless so
		// no display is needed.
		final List<String> command = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
			"-cp", System.getProperty("java.class.path"), Convert.class.getName()));
		command.addAll(Arrays.asList(args));
		// Stderr is merged into stdout and both go to console.txt, which each call overwrites.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		// The exit status is the value Convert passes to System.exit, which the tests compare with
		// 0 or 1.
		final int code = process.waitFor();
		console = read(out);
		return code;
	}

	private File write(String name, String text) throws IOException
	{
		final File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private File path(String name)
	{
		return new File(tmp.getRoot(), name);
	}

	/**
	 * Sheet "Other" first, then "Data": row 1 empty, A2:B2 merged holding "Head", A3 2 and B3 =A3*2.
	 */
	private File workbook(Workbook wb, String name) throws IOException
	{
		// Sheet Other comes first, so selecting Data needs -sheetname and a folder output gets two
		// files.
		wb.createSheet("Other").createRow(0).createCell(0).setCellValue("other");
		final Sheet sheet = wb.createSheet("Data");
		final Row head = sheet.createRow(1);
		head.createCell(0).setCellValue("Head");
		// The empty B2 cell gives the merged region a second cell: with -mergedcellfill it
		// receives Head, without it stays blank.
		head.createCell(1);
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 1));
		final Row row = sheet.createRow(2);
		row.createCell(0).setCellValue(2);
		row.createCell(1).setCellFormula("A3*2");
		// Evaluating stores the formula result 4 in B3, which the expected lines "2,4" and "2\t4"
		// rely on.
		wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
		final File file = path(name);
		final FileOutputStream out = new FileOutputStream(file);
		wb.write(out);
		out.close();
		return file;
	}

	@Test
	public void csvToXlsAndXlsxGivesNumbersAndDateCells() throws Exception
	{
		write("a.csv", "name,qty,when,note\nApple,3,25/12/2020,25/12/2020 noon\n");
		for (String ext : new String[] {"xls", "xlsx"})
		{
			// The when column is parsed with dd/MM/yyyy and written as a date cell formatted
			// yyyy-MM-dd, while "25/12/2020 noon" in the note column stays a string.
			assertEquals(0, convert("-input="+path("a.csv"), "-output="+path("a."+ext), "-sheetname=Fruit",
				"-inputdateformat=dd/MM/yyyy", "-outputdateformat=yyyy-MM-dd", "-debug"));
			final Workbook wb = WorkbookFactory.create(path("a."+ext));
			final Row row = wb.getSheet("Fruit").getRow(1);
			assertEquals("Apple", row.getCell(0).getStringCellValue());
			assertEquals(3.0, row.getCell(1).getNumericCellValue(), 0);
			final Cell date = row.getCell(2);
			assertTrue(DateUtil.isCellDateFormatted(date));
			assertEquals("yyyy-MM-dd", date.getCellStyle().getDataFormatString());
			assertEquals("2020-12-25", new SimpleDateFormat("yyyy-MM-dd").format(date.getDateCellValue()));
			assertEquals("25/12/2020 noon", row.getCell(3).getStringCellValue());
			wb.close();
		}
	}

	@Test
	public void xlsToCsvAndXlsxToTsvKeepLeadingRowsFillMergedCellsAndGiveFormulaValues() throws Exception
	{
		workbook(new HSSFWorkbook(), "in.xls");
		workbook(new XSSFWorkbook(), "in.xlsx");
		assertEquals(0, convert("-input="+path("in.xls"), "-output="+path("out.csv"), "-sheetname=Data", "-mergedcellfill", "-debug"));
		// The empty first row still yields one separator because the sheet is two columns wide,
		// and B3 gives its value rather than its formula.
		assertEquals(",\nHead,Head\n2,4\n", read(path("out.csv")));
		assertEquals(0, convert("-input="+path("in.xlsx"), "-output="+path("out.tsv"), "-sheetname=Data", "-debug"));
		// Without -mergedcellfill only A2 holds Head, so the second line ends in an empty field.
		assertEquals("\t\nHead\t\n2\t4\n", read(path("out.tsv")));
	}

	@Test
	public void xlsxOver10MBIsStreamed() throws Exception
	{
		final SXSSFWorkbook wb = new SXSSFWorkbook();
		final Sheet sheet = wb.createSheet("big");
		final Row first = sheet.createRow(0);
		first.createCell(0).setCellValue(true);
		first.createCell(1).setCellValue("x");
		// random text, so that the zipped file stays over 10 MB
		final Random random = new Random(1);
		// Each cell holds 1500 random bytes, which Base64 turns into 2000 characters, so 2000 rows
		// of 4 cells hold 16,000,000 characters that compress poorly.
		final byte[] bytes = new byte[1500];
		for (int r = 1; r <= 2000; r++)
		{
			final Row row = sheet.createRow(r);
			for (int c = 0; c < 4; c++)
			{
				random.nextBytes(bytes);
				row.createCell(c).setCellValue(Base64.getEncoder().encodeToString(bytes));
			}
		}
		final File big = path("big.xlsx");
		final FileOutputStream out = new FileOutputStream(big);
		wb.write(out);
		out.close();
		wb.dispose();
		assertTrue(big.length() > 10 * 1024 * 1024);

		assertEquals(0, convert("-input="+big, "-output="+path("big.csv"), "-debug"));
		final List<String> lines = Files.readAllLines(path("big.csv").toPath());
		// the streaming reader prints a boolean as TRUE, the workbook reader as true
		assertEquals("TRUE,x", lines.get(0));
		// Row 0 plus rows 1 to 2000 gives 2001 lines.
		assertEquals(2001, lines.size());
		// The streaming path still reports a missing sheet with exit status 1.
		assertEquals(1, convert("-input="+big, "-output="+path("none.csv"), "-sheetname=Nope", "-debug"));
	}

	@Test
	public void excel95ToCsvAndToFolder() throws Exception
	{
		final File xls = path("excel95.xls");
		final InputStream in = getClass().getResourceAsStream("/excel95.xls");
		Files.copy(in, xls.toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
		// "1,234.50" is quoted because it contains the separator.
		final String dates = "date,amount\n25/12/2020,\"1,234.50\"\n01/01/2021,7\n";

		assertEquals(0, convert("-input="+xls, "-output="+path("dates.csv"), "-sheetname=dates", "-debug"));
		assertEquals(dates, read(path("dates.csv")));

		// An existing folder as output gets one file per sheet, named after the sheet with the
		// folder's extension, here csv.
		assertTrue(path("sheets.csv").mkdir());
		assertEquals(0, convert("-input="+xls, "-output="+path("sheets.csv"), "-debug"));
		assertEquals(dates, read(path("sheets.csv/dates.csv")));
		assertEquals("name,qty,price,ok\nApple,3,1.25,true\n\"Pear, green\",10,0.5,false\n", read(path("sheets.csv/fruit.csv")));
	}

	@Test
	public void workbookToFolderGivesOneFilePerSheet() throws Exception
	{
		workbook(new XSSFWorkbook(), "in.xlsx");
		assertTrue(path("sheets").mkdir());
		// An order.txt naming a file no sheet produces must not change the per-sheet files, which
		// are tab separated when the folder has no extension.
		write("sheets/order.txt", "x.tsv\n");
		assertEquals(0, convert("-input="+path("in.xlsx"), "-output="+path("sheets"), "-debug"));
		assertEquals("other\n", read(path("sheets/Other.tsv")));
		assertEquals("\t\nHead\t\n2\t4\n", read(path("sheets/Data.tsv")));
	}

	@Test
	public void folderWithOrderFileGivesSheetsInListedOrder() throws Exception
	{
		// Sheets follow the listed order, b3 before a3, and take the file name without its
		// extension; notes3.csv is not listed and becomes no sheet, hence two sheets.
		write("in/order.txt", "b3.tsv\na3.tsv\n");
		write("in/b3.tsv", "k\tv\n");
		write("in/a3.tsv", "a\t1\n");
		write("in/notes3.csv", "n\n");
		assertEquals(0, convert("-input="+path("in"), "-output="+path("o.xlsx"), "-debug"));
		final Workbook wb = WorkbookFactory.create(path("o.xlsx"));
		assertEquals(2, wb.getNumberOfSheets());
		assertEquals("b3", wb.getSheetName(0));
		assertEquals("a3", wb.getSheetName(1));
		assertEquals(1.0, wb.getSheet("a3").getRow(0).getCell(1).getNumericCellValue(), 0);
		wb.close();
	}

	@Test
	public void formatsStoreThousandsAsNumbersAndWrapLines() throws Exception
	{
		// Row 1 holds a value with a thousands separator and a quoted field with a line break
		// inside.
		write("k.csv", "v,desc\n\"1,234.50\",\"line1\nline2\"\n");
		for (String format : new String[] {"dawsonskpi", "formatted"})
		{
			assertEquals(0, convert("-input="+path("k.csv"), "-output="+path(format+".xls"), "-format="+format, "-debug"));
			final Workbook wb = WorkbookFactory.create(path(format+".xls"));
			final Row row = wb.getSheet("new sheet").getRow(1);
			// "1,234.50" is parsed to 1234.5 and given the #,##0.00 format instead of being stored
			// as text.
			assertEquals(1234.5, row.getCell(0).getNumericCellValue(), 0);
			assertEquals("#,##0.00", row.getCell(0).getCellStyle().getDataFormatString());
			assertTrue(row.getCell(1).getCellStyle().getWrapText());
			wb.close();
		}
		final SVtoSS missing = new SVtoSS(path("missing.csv").getPath(), path("m.xls").getPath(), ',');
		missing.setFormat("formatted");
		// A missing input file returns 2, distinct from the 1 the bad date pattern gives below.
		assertEquals(2, missing.convertSVtoExcel("", "csv"));

		// one style a number format, a text wider than a column may be, and an empty file
		final StringBuilder many = new StringBuilder(new String(new char[300]).replace('\0', 'w')+"\n");
		for (int i = 0; i < 4100; i++)
			many.append(i).append('\n');
		write("many.csv", many.toString());
		write("empty.csv", "");
		for (String csv : new String[] {"many.csv", "empty.csv"})
		{
			// Both converters must return 0 for the long file and for the empty one.
			assertEquals(0, SVtoXLSdawsons.convert(path(csv).getPath(), path("d.xls").getPath()));
			assertEquals(0, new SVtoXLSformatted().convert(path(csv).getPath(), path("f.xls").getPath()));
		}
	}

	@Test
	public void csvToXlsxLeavesNoTemporaryFilesAndBadDatePatternReturns1() throws Exception
	{
		write("a.csv", "a,1\n");
		// POI's temporary folder is compared by file count before and after, so an xlsx conversion
		// that left its streaming files behind fails here.
		final File poifiles = new File(System.getProperty("java.io.tmpdir"), "poifiles");
		final List<String> before = poifiles.exists() ? Arrays.asList(poifiles.list()) : new ArrayList<String>();
		final SVtoSS xlsx = new SVtoSS(path("a.csv").getPath(), path("a.xlsx").getPath(), ',');
		xlsx.setXLSX();
		assertEquals(0, xlsx.convertSVtoExcel("", "csv"));
		assertEquals(before.size(), poifiles.list().length);

		final SVtoSS pattern = new SVtoSS(path("a.csv").getPath(), path("a.xls").getPath(), ',');
		// q is not a SimpleDateFormat pattern letter, and the converter reports that with 1.
		pattern.setInputDateFormat("qq");
		assertEquals(1, pattern.convertSVtoExcel("", "csv"));
	}

	@Test
	public void missingSheetOrUnreadableWorkbookReturns1() throws Exception
	{
		final String out = path("out.csv").getPath();
		workbook(new HSSFWorkbook(), "in.xls");
		assertEquals(1, new SStoSV(path("in.xls").getPath(), out, ',', "csv").convertExceltoSV("Nope", "csv"));
		write("a.csv", "a,1\n");
		// Convert writes a.ods here so the ODS call below has a valid file that lacks a sheet
		// called Nope.
		assertEquals(0, convert("-input="+path("a.csv"), "-output="+path("a.ods"), "-debug"));
		assertEquals(1, ODS.convertODStoSV(path("a.ods").getPath(), out, ',', "Nope"));
		// Plain text in a file named .xlsx cannot be opened as a workbook and gives 1.
		assertEquals(1, new SStoSV(write("bad.xlsx", "text").getPath(), out, ',', "csv").convertExceltoSV("", "csv"));

		final byte[] bytes = Files.readAllBytes(new File(getClass().getResource("/excel95.xls").toURI()).toPath());
		Files.write(path("excel95.xls").toPath(), bytes);
		// The Excel 95 reader also returns 1 for an unknown sheet.
		assertEquals(1, new SS9597toSV(path("excel95.xls").getPath(), out, ',', "csv").convertExceltoSV("Nope", "csv"));
		// the first record of the workbook stream now calls it a worksheet
		bytes[0x206] = 0x10;
		Files.write(path("bad.xls").toPath(), bytes);
		assertEquals(1, new SS9597toSV(path("bad.xls").getPath(), out, ',', "csv").convertExceltoSV("", "csv"));
		// None of the failing calls leaves an output file behind.
		assertFalse(path("out.csv").exists());
	}

	@Test
	public void csvToOdsAndBack() throws Exception
	{
		// qty and price are stored as numbers on the way in and must print back as 3, 2.5, 10 and
		// 0.5, so the text survives unchanged.
		final String text = "name,qty,price\nApple,3,2.5\n\"Pear, green\",10,0.5\n";
		write("a.csv", text);
		assertEquals(0, convert("-input="+path("a.csv"), "-output="+path("a.ods"), "-sheetname=Fruit", "-debug"));
		final Object[][] values = new SpreadSheet(path("a.ods")).getSheet("Fruit").getDataRange().getValues();
		assertEquals("Pear, green", values[2][0]);
		assertEquals(10.0, values[2][1]);
		// No -sheetname here, so the first sheet, Fruit, is read back.
		assertEquals(0, convert("-input="+path("a.ods"), "-output="+path("b.csv"), "-debug"));
		assertEquals(text, read(path("b.csv")));
	}

	@Test
	public void runIsLoggedAndMissingOutputPrintsUsage() throws Exception
	{
		write("a.csv", "a,1\n");
		// Without -debug the console output goes through log4j into a file named after the output
		// with .log added, and none of it reaches the console.
		assertEquals(0, convert("-input="+path("a.csv"), "-output="+path("a.xls")));
		assertTrue(path("a.xls").exists());
		final String log = read(path("a.xls.log"));
		assertTrue(log.contains("INFO - extIn=csv extOut=xls\n"));
		assertTrue(log.contains("INFO - Your xls file has been generated.\n"));
		assertFalse(console.contains("extIn="));

		// Leaving out -output ends with 1 after printing what is missing and the usage text.
		assertEquals(1, convert("-input="+path("a.csv")));
		assertTrue(console.contains("Missing argument output."));
		assertTrue(console.contains("Required arguments:"));
	}
}
