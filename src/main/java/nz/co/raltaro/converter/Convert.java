/*
 * Parses command-line options, checks the input and output paths, sets up logging, then picks a
 * converter by file extension and exits with that converter's return code. A path that is an
 * existing directory switches to multi-file mode, where one side is a folder and the other a
 * single file. A spreadsheet input goes to a separated-values writer (ODS, POI-readable or older
 * Excel). Any other input goes to SVtoSS or the ODS writer. Unless -debug is given, later console
 * output is redirected to a log file next to the output path.
 */
package nz.co.raltaro.converter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import log4j.LoggingOutputStream;

import nz.co.raltaro.converter.spreadsheet.ODS;
import nz.co.raltaro.converter.spreadsheet.SS9597toSV;
import nz.co.raltaro.converter.spreadsheet.SStoSV;
import nz.co.raltaro.converter.spreadsheet.SVtoSS;
import nz.co.raltaro.converter.util.FileUtil;
import nz.co.raltaro.converter.util.POIFormat;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * Entry class to handle commandline args for converter
 */
public class Convert
{
	/**
	 * Used only in the help text, as the suggested java command line.
	 */
	private static final String JAVAOPTS = "-Djava.awt.headless=true -Xms32m -Xmx512m -jar convertss2.jar";
	/**
	 * Method to get command line arguments
	 */
	private static Object getCLIArg(String args[], String argname, Object defaultValue)
	{
		int i=0;
		// Only the leading run of dash-prefixed arguments is scanned; the first argument without a
		// dash ends the search, so options after it are ignored.
		while (i<args.length && args[i].startsWith("-"))
		{
			final String arg = args[i++];
			if (arg.startsWith(argname) || arg.startsWith("-"+argname))
			{
				if (arg.indexOf("=")>0)
				{
					// Drops the first character, taken to be the dash, so "-sheetname=Data" gives
					// the key "sheetname".
					final String key = arg.substring(1,arg.indexOf("="));
					// skip longer options that only share the prefix (e.g. inputdateformat for input)
					if (!key.equalsIgnoreCase(argname))
						continue;
					final String value = arg.substring(arg.indexOf("=")+1);
					// The separator comes back as a Character, which the caller casts; every other
					// value stays a String.
					if (key.equalsIgnoreCase("separator"))
						return value.charAt(0);
					return value;
				}
				else 
				{
					// A bare flag counts only for debug and mergedcellfill; any other bare match
					// is skipped and the scan goes on.
					final String key = arg.substring(arg.indexOf("-")+1);
					if (key.equalsIgnoreCase("debug"))
						return true;
					else if (key.equalsIgnoreCase("mergedcellfill"))
						return true;
				}
			}
		}
		return defaultValue;
	}
	
	/**
	 * Method to print help to console
	 */
	private static void printHelp()
	{
		System.out.println("");
		System.out.println("java "+JAVAOPTS+" options");
		System.out.println("");
		System.out.println("Required arguments:");
		System.out.println("\t-input=filepath \tor if multiple -input=folderpath");
		System.out.println("\t-output=filepath \tor if multiple -output=folderpath");
		System.out.println("Optional arguments:");
		System.out.println("\t-sheetname=title \tignored if multiple");
		System.out.println("\t-separator=t(tab)/,/any other single character");
		System.out.println("\t-mergedcellfill");
		System.out.println("\t-inputdateformat=dd/MM/yyyy");
		System.out.println("\t-outputdateformat=dd/MM/yyyy");
		System.out.println("\t-format=type");
		System.out.println("\t-debug\tDisable logging to file for all messages");
		System.out.println("");
	}
	
	/**
	 * Method start converstion
	 */
	public static void main(String[] args)
	{
		System.out.println("Running SSi convertss.");
		final String fileInputPath = (String)getCLIArg(args,"input","");
		final String fileOutputPath = (String)getCLIArg(args,"output","");

		// Input and output are required; if either is missing, help is printed and the program
		// exits with status 1.
		if (fileInputPath.equalsIgnoreCase(""))
		{
    		System.out.println("Missing argument input.");
			printHelp();
			System.exit(1);
    	}

		if (fileOutputPath.equalsIgnoreCase(""))
		{
    		System.out.println("Missing argument output.");
			printHelp();
			System.exit(1);
    	}

		final String sheetName = (String)getCLIArg(args,"sheetname","");
		// Tab is both the default and the marker that lets the separator be chosen automatically
		// below.
		char separator = (Character)getCLIArg(args,"separator",'\t');
		final boolean mergedcellfill = (Boolean)getCLIArg(args,"mergedcellfill",false);
		final String inputdateformat = (String)getCLIArg(args,"inputdateformat","");
		final String outputdateformat = (String)getCLIArg(args,"outputdateformat","");
		final String format = (String)getCLIArg(args,"format","");
		final boolean debug = (Boolean)getCLIArg(args,"debug",false);

    	final File inputFileFolder = new File(fileInputPath);
		final File outputFileFolder = new File(fileOutputPath);

		final boolean isInputFolder = inputFileFolder.isDirectory();
		final boolean isOutputFolder = outputFileFolder.isDirectory();
		// Multi-file mode applies when either side is an existing directory; both being
		// directories is rejected next.
		final boolean multiple = (isInputFolder || isOutputFolder);

		if (isInputFolder && isOutputFolder)
		{
			System.out.println("The input and output are both folders");
			printHelp();
			System.exit(1);
		}

		if (debug)
		{
			System.out.println("Running in debug mode");
		}
		else
		{
			// The log file is the output path with .log appended, and it is truncated because
			// append is false.
			final String outputLogfile = fileOutputPath+".log";
			try
			{
				System.out.println("Output logged to "+outputLogfile);
				final FileAppender appender = new FileAppender(new SimpleLayout(),outputLogfile,false);
				Logger.getRootLogger().addAppender(appender);
				// From here on, System.out and System.err go through the root logger at INFO and
				// ERROR, so later messages land in the log file; if the appender cannot be
				// created, output stays on the console.
				System.setErr(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(), Level.ERROR), true));
				System.setOut(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(), Level.INFO), true));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

    	if (inputFileFolder.exists())
    	{
    		if (isInputFolder && !inputFileFolder.isDirectory())
    		{
	    		System.out.println("The input is not a folder when one is expected.");
				printHelp();
				System.exit(1);
    		}
		}
    	else
    	{
    		if (multiple)
    			System.out.println("The specified input folder does not exist.");
    		else
    			System.out.println("The specified input file does not exist.");
			printHelp();
			System.exit(1);
    	}

		if (multiple)
		{
			if (isInputFolder)
        		System.out.println("Converting folder "+inputFileFolder.getName()+" to file "+outputFileFolder.getName());
			if (isOutputFolder)
        		System.out.println("Converting file"+inputFileFolder.getName()+" to folder "+outputFileFolder.getName());
		}
		else
    		System.out.println("Converting file "+inputFileFolder.getName()+" to file "+outputFileFolder.getName());

		String extIn = FileUtil.getExtension(inputFileFolder.getName());
		String extOut = FileUtil.getExtension(outputFileFolder.getName());

		// When a spreadsheet is split into a folder, the output extension is taken from the type
		// FileUtil reports for that folder, unless that type is empty or is itself a spreadsheet
		// type.
		if (multiple && FileUtil.isSpreadsheet(extIn))
		{
			final String outputTypeFile = FileUtil.getMultipleFileType(outputFileFolder);
			if (!outputTypeFile.equalsIgnoreCase(""))
			{
				if (FileUtil.isSpreadsheet(outputTypeFile))
					;
				else
					extOut=outputTypeFile;
			}
		}

		// This is the mirror case: separated-values files in a folder merged into one spreadsheet
		// take their extension from the input folder.
		if (multiple && FileUtil.isSpreadsheet(extOut))
		{
			final String inputTypeFile = FileUtil.getMultipleFileType(inputFileFolder);
			if (!inputTypeFile.equalsIgnoreCase(""))
			{
				if (FileUtil.isSpreadsheet(inputTypeFile))
					;
				else
					extIn=inputTypeFile;
			}
		}

		System.out.println("extIn="+extIn+" extOut="+extOut);

		// This runs only while the separator is still tab; csv on either side switches it to a
		// comma, so a.xlsx to a.csv gives ','.
		if (separator == '\t') // for auto set best separator
		{
			if (extIn.equalsIgnoreCase("tsv") || extOut.equalsIgnoreCase("tsv"))
				separator = '\t';
			if (extIn.equalsIgnoreCase("csv") || extOut.equalsIgnoreCase("csv"))
				separator = ',';
		}
		
		// An explicit -separator=t becomes a tab only after the automatic step, so a csv extension
		// cannot override it.
		if (separator=='t') // for the user to set a tab
			separator = '\t';

		if (FileUtil.isSpreadsheet(extIn))
		{
			if (extIn.equalsIgnoreCase("ods"))
				System.exit(ODS.convertODStoSV(fileInputPath, fileOutputPath, separator, sheetName));

			final SStoSV conv = new SStoSV(fileInputPath, fileOutputPath, separator, extOut);
			final SS9597toSV convOld = new SS9597toSV(fileInputPath, fileOutputPath, separator, extOut);
			if (multiple)
			{
				conv.setMultipleOutput();
				convOld.setMultipleOutput();
			}
			if (mergedcellfill)
				conv.setMergedCellsFill();
			if (!outputdateformat.isEmpty())
				conv.setOutputDateFormat(outputdateformat);
			// POI-readable workbooks go through SStoSV. Others fall back to the jxl reader, which
			// receives only the multi-output setting.
			if (POIFormat.isSupportedPOIFormat(fileInputPath))
    			System.exit(conv.convertExceltoSV(sheetName, extOut));
			else
    			System.exit(convOld.convertExceltoSV(sheetName, extOut));
		}
		else
		{
			// For separated-values input, ODS output has its own path; everything else goes
			// through SVtoSS, in xlsx mode when the output extension says so.
			if (extOut.equalsIgnoreCase("ods"))
				System.exit(ODS.convertSVtoODS(fileInputPath, fileOutputPath, separator, sheetName));

			final SVtoSS conv =  new SVtoSS(fileInputPath, fileOutputPath, separator);
			if (multiple)
				conv.setMultipleInput();
			if (extOut.equalsIgnoreCase("xlsx"))
				conv.setXLSX();
			if (!format.isEmpty())
				conv.setFormat(format);
			if (!inputdateformat.isEmpty())
				conv.setInputDateFormat(inputdateformat);
			if (!outputdateformat.isEmpty())
				conv.setOutputDateFormat(outputdateformat);
			System.exit(conv.convertSVtoExcel(sheetName, extIn));
		}
	}
}
