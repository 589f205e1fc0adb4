/*
 * Builds the HTML summary report for testing mode, marking each instance as a TESTING reporter.
 * The (Project, boolean) constructor picks a base directory: the model's plain testing report
 * path, or a timestamped one when archived. init then appends the data set name as a subdirectory
 * and creates it if needed. It also resets that data set's testing plot link table, which is kept
 * on the model, and opens the report file, writing the HTML opening tag with CSS.
 * getTestReporterInstance wraps that constructor and also sets the model and a time formatter.
 */
package com.solralia.model;

import com.solralia.core.EncodingFormatter;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.model.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;

/**
 * Model summary report for testing mode.
 */
public final class TestHTMLReporter extends HTMLReporter {

	private boolean archived = false;
	private String baseDir = "";

	public TestHTMLReporter(Project modelIn) {
		super(modelIn);
		// Set after the superclass constructor has run, so TESTING is the type that stands once
		// construction ends; the other constructors repeat this.
		reporterType = REPORT_DATASET.TESTING;
	}

	/**
	 * Creates a HTMLReporter for the entire model in a DWindow
	 */
	public TestHTMLReporter(DesignWindow dWindIn, Writer writerIn)
			throws Exception {
		super(dWindIn.getElement(), writerIn);
		reporterType = REPORT_DATASET.TESTING;
	}

	/**
	 * Creates a HTMLReporter for Testing
	 * 
	 */
	public TestHTMLReporter(Project model, boolean arch) {
		this(model);
		archived = arch;
		// Archived reports take the timestamped report path as their base directory, while the
		// others reuse the model's fixed testing report path.
		if (!archived) {
			setBaseDir(getReportPath(model, REPORT_DATASET.TESTING));
		} else {
			setBaseDir(getReportPathWithTimeStamp(model, REPORT_DATASET.TESTING));
		}
	}

	public TestHTMLReporter(DesignWindow dWindIn, Writer writerIn,
			String reportDirPathIn) throws Exception {
		super(dWindIn.getElement(), writerIn, reportDirPathIn);
		reporterType = REPORT_DATASET.TESTING;
	}

	public static TestHTMLReporter getTestReporterInstance(Project model,
			boolean archive) throws Exception {
		TestHTMLReporter reporter = new TestHTMLReporter(model, archive);
		// Testing reports keep their plot links in plotLinkTableTest, which init fills per data
		// set, so the monitoring table is cleared here.
		reporter.plotLinkTableMonitor = null;

		reporter.model = model;

		// The formatter follows the project's GMT date format name; on any Throwable it falls back
		// to "NUMBER", and if that also fails tFormatter keeps whatever value it already had.
		try {
			reporter.tFormatter = EncodingFormatter.newInstance(model
					.getProjectSettings().getGMTDateFormatName());
		} catch (Throwable t) {
			try {
				reporter.tFormatter = EncodingFormatter
						.newInstance("NUMBER");
			} catch (Throwable e) {
			}
		}
		return reporter;
	}

	// /////////////////////////////////////////////////////////////
	// Public getters and setters
	// /////////////////////////////////////////////////////////////

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean b) {
		archived = b;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String dir) {
		baseDir = dir;
	}

	// /////////////////////////////////////////////////////////////
	// Helper methods
	// /////////////////////////////////////////////////////////////

	public void init(DataSet<?> dSet) throws Exception {
		// baseDir is joined without a separator, so it has to end with one. For example,
		// "reports/" and data set "run1" give "reports/run1/", while the default "" gives the
		// relative "run1/".
		reportDirPath = baseDir + dSet.getName() + File.separator;
		File reportFile = new File(reportDirPath);

		if (!reportFile.exists()) {
			reportFile.mkdirs();
		}

		// The model keeps one plot link table per data set in a map keyed by the DataSet object.
		plotLinkTableTest = (HashMap) model
				.getTestingPlotLinkTable().get(dSet);

		// On first use a table is created and stored back in the model, so later lookups for the
		// same data set find this same map.
		if (plotLinkTableTest == null) {
			plotLinkTableTest = new HashMap<>();
			model.getTestingPlotLinkTable().put(dSet, plotLinkTableTest);
		}

		// Cleared on every init so links from an earlier report on the same data set do not carry
		// into this one.
		plotLinkTableTest.clear();
		String fileName = this.getReportFilePath(getTestingFileName(dSet));

		if (fileName != null) {
			// FileOutputStream replaces any existing report file, and reportFileName is set only
			// after the writer is open.
			writer = new PrintWriter(new FileOutputStream(fileName));
			writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
			reportFileName = fileName;
		} else {
			throw new Exception("Unable to write report to file.");
		}
	}
}
