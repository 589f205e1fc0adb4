/*
 * Runs a four-screen wizard on the Swing event thread and turns its Next, Back, Convert, Cancel
 * and Finish commands into screen changes. The list of conversion specs is the state carried
 * between screens. It is read back from the Source or Destination screen on each Next or Back and
 * passed to the next screen's constructor. Next moves on only when the validator finds no errors.
 * Convert gives a copy of the specs to a background thread that runs convertAll.
 */
package com.solralia.fileconverter.wizard.controller;

import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OfflineDataWriter;
import com.solralia.fileconverter.ConversionStatus;
import com.solralia.fileconverter.wizard.gui.FileConverterConversionScreen;
import com.solralia.fileconverter.wizard.gui.FileConverterDestinationScreen;
import com.solralia.fileconverter.wizard.gui.FileConverterFrame;
import com.solralia.fileconverter.wizard.gui.FileConverterSourceScreen;
import com.solralia.fileconverter.wizard.gui.FileConverterWelcomeScreen;
import com.solralia.fileconverter.wizard.gui.OptionDialog;
import com.solralia.fileconverter.wizard.model.FileConversionSpec;
import com.solralia.fileconverter.wizard.util.Constants;
import com.solralia.fileconverter.wizard.validator.FileConverterValidator;
import com.solralia.project.daccess.OfflineDataSet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Drives the File Conversion Wizard: Welcome, Source, Destination, then Conversion, where each
 * file is read with its reader plug-in and written with the chosen writer plug-in. Only one
 * instance exists at a time.
 */
public class FileConverterController implements ActionListener, WindowListener {

    /**
     * The open wizard, or null. startWizard creates one only when this is null and closeWizard
     * clears it, so a later start builds a fresh frame with empty specs.
     */
    private static FileConverterController controllerInstance;

    public enum ScreenType {
        WelcomeScreen, SourceScreen, DestinationScreen, ConversionScreen
    }

    private Constants.COLOR_THEME theme = Constants.COLOR_THEME.WIZARD;
    private ArrayList<FileConversionSpec> specs = new ArrayList<FileConversionSpec>();
    private FileConverterFrame mainFrame;
    private ScreenType currentScreen;
    /**
     * Error messages of the current command. They are reset at the start of each actionPerformed
     * and shown together in one dialog at its end when the list is not empty.
     */
    private List<String> errors;

    /** Starts the wizard as a program of its own. */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                startWizard();
            }
        });
    }

    private FileConverterController() {
        mainFrame = new FileConverterFrame(this, this, theme);
        // currentScreen must be set before setNavigation runs; while it is null, Back would start
        // enabled.
        showWelcomeScreen();
        setNavigation();
        mainFrame.setVisible(true);
    }

    public static void startWizard() {
        if (controllerInstance == null) {
            controllerInstance = new FileConverterController();
        }
        controllerInstance.mainFrame.toFront();
    }

    public static void closeWizard() {
        if (controllerInstance != null) {
            controllerInstance.mainFrame.closeWizard();
        }
        // Cleared even when no wizard was open, so the next startWizard always builds a new
        // controller.
        controllerInstance = null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        errors = null;
        String cmd = e.getActionCommand();
        if (cmd.equalsIgnoreCase("Cancel") || cmd.equalsIgnoreCase("Finish")) {
            closeWizard();
            return;
        } else if (cmd.equalsIgnoreCase("Next")) {
            switch (currentScreen) {
                case WelcomeScreen:
                    showSourceScreen();
                    break;
                case SourceScreen:
                    // Reading the specs back from the screen keeps the user's edits even when
                    // validation fails and the screen stays put.
                    specs = ((FileConverterSourceScreen) mainFrame.getCurrent()).getConversionSpecs();
                    errors = FileConverterValidator.validateSourceScreen(specs);
                    if (errors.isEmpty()) {
                        showDestinationScreen();
                    }
                    break;
                case DestinationScreen:
                    specs = ((FileConverterDestinationScreen) mainFrame.getCurrent()).getConversionSpecs();
                    errors = FileConverterValidator.validateDestinationScreen(specs);
                    if (errors.isEmpty()) {
                        List<String> warnings = FileConverterValidator.getOverwriteWarnings(specs);
                        // When there are warnings, the conversion screen is shown only if the user
                        // confirms. Declining leaves the destination screen current and shows no
                        // error.
                        if (warnings.isEmpty() || OptionDialog.showConfirmDialog(mainFrame, theme, "Confirm Overwrite", getString(warnings))) {
                            showConversionScreen();
                        }
                    }
                    break;
                default:
            }
        } else if (cmd.equalsIgnoreCase("Back")) {
            switch (currentScreen) {
                case SourceScreen:
                    // Specs are saved before going back, so the earlier screen is rebuilt with
                    // what was entered here.
                    specs = ((FileConverterSourceScreen) mainFrame.getCurrent()).getConversionSpecs();
                    showWelcomeScreen();
                    break;
                case DestinationScreen:
                    specs = ((FileConverterDestinationScreen) mainFrame.getCurrent()).getConversionSpecs();
                    showSourceScreen();
                    break;
                case ConversionScreen:
                    showDestinationScreen();
                    break;
                default:
            }
        } else if (cmd.equalsIgnoreCase("Convert")) {
            mainFrame.disableNavigation();
            final ConversionStatus status = ((FileConverterConversionScreen) mainFrame.getCurrent()).getConversionStatus();
            // The worker iterates its own copy, so later changes to the specs list on the event
            // thread cannot disturb its loop.
            final ArrayList<FileConversionSpec> toConvert = new ArrayList<FileConversionSpec>(specs);
            // The conversion runs off the event thread so the window keeps repainting, which means
            // status is called from this worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    convertAll(toConvert, status);
                    // Swing components are changed on the event thread. Re-enabling navigation and
                    // turning the button into Finish is therefore posted there once every file is
                    // done.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            mainFrame.enableNavigation();
                            mainFrame.setNextToFinish();
                        }
                    });
                }
            }, "File Conversion").start();
            // Returns without calling setNavigation, which would re-enable Next and switch the
            // button back to Convert while the conversion runs.
            return;
        }

        if (errors != null && !errors.isEmpty()) {
            OptionDialog.showErrorDialog(mainFrame, theme, "File Conversion Wizard Error", getString(errors));
        }
        setNavigation();
    }

    private void showWelcomeScreen() {
        mainFrame.setCurrent(new FileConverterWelcomeScreen(theme));
        currentScreen = ScreenType.WelcomeScreen;
    }

    private void showSourceScreen() {
        try {
            mainFrame.setCurrent(new FileConverterSourceScreen(mainFrame, theme, specs));
            currentScreen = ScreenType.SourceScreen;
        } catch (Exception ex) {
            errors = new ArrayList<String>();
            errors.add(UserToolkit.getDetailedErrorMessage(ex));
        }
    }

    private void showDestinationScreen() {
        mainFrame.setCurrent(new FileConverterDestinationScreen(mainFrame, theme, specs));
        currentScreen = ScreenType.DestinationScreen;
    }

    private void showConversionScreen() {
        mainFrame.setCurrent(new FileConverterConversionScreen(mainFrame, theme, specs));
        currentScreen = ScreenType.ConversionScreen;
    }

    private void setNavigation() {
        // Back is on for every screen except Welcome. On the conversion screen the button becomes
        // Convert, and elsewhere setFinishToNext resets it, which undoes the Finish set after a
        // conversion when the user goes Back.
        mainFrame.setBackEnabled(currentScreen != ScreenType.WelcomeScreen);
        mainFrame.setNextEnabled(true);
        if (currentScreen == ScreenType.ConversionScreen) {
            mainFrame.setNextToConvert();
        } else {
            mainFrame.setFinishToNext();
        }
    }

    /**
     * Converts each file in turn; a failed file is reported and the others still run.
     */
    static void convertAll(ArrayList<FileConversionSpec> toConvert, ConversionStatus status) {
        int failed = 0;
        for (FileConversionSpec spec : toConvert) {
            status.appendln("Converting " + spec.inFile.getPath());
            try {
                File outFile = convert(spec, status);
                status.appendln("Written " + outFile.getPath());
            } catch (Exception ex) {
                // Each file's exception is caught, so one failure is counted and reported and the
                // loop goes on. For 3 files with 1 failure the summary reads "Converted 2 of 3
                // file(s)".
                failed++;
                status.appendln("Could not convert " + spec.inFile.getPath() + "\n" + UserToolkit.getDetailedErrorMessage(ex));
            }
        }
        status.appendln("Converted " + (toConvert.size() - failed) + " of " + toConvert.size() + " file(s)");
    }

    /**
     * Writes every data point of spec.inFile, read with the reader plug-in spec.readerType, into
     * saveDir/&lt;name without its last extension&gt;.&lt;writer type in lower case&gt; with the
     * writer plug-in spec.writerType.
     */
    static File convert(FileConversionSpec spec, ConversionStatus status) throws Exception {
        OfflineDataReader reader = OfflineDataSet.newInstance(spec.readerType);
        ArrayList<Object> configs = new ArrayList<Object>();
        configs.add(spec.inFile);
        reader.setConfigs(configs);

        String fName = spec.inFile.getName();
        int dot = fName.lastIndexOf(".");
        // Only the last extension is replaced. With writer type "XML", "run.csv" gives "run.xml"
        // and "a.b.dat" gives "a.b.xml". A name with no dot such as "data" gives "data.xml", and
        // ".hidden" gives ".xml".
        fName = (dot < 0 ? fName : fName.substring(0, dot)) + "." + spec.writerType.toLowerCase();
        File outFile = new File(spec.saveDir, fName);
        OfflineDataWriter writer = OfflineDataWriter.newInstance(spec.writerType);
        configs = new ArrayList<Object>();
        configs.add(outFile);
        writer.setConfigs(configs);

        // The writer is described from the open reader: its data description, its streams and its
        // point count.
        reader.open();
        try {
            reader.setSelectedStreams(reader.getDataStreams());
            int numPts = reader.getNumDataPts();
            writer.setDataDescription(reader.getDataDescription());
            writer.setDataStreams(reader.getDataStreams());
            writer.setNumDataPoints(numPts);
            writer.open(false);
            try {
                DataPoint pt;
                int done = 0;
                // Points are copied until the reader returns null, with progress reported after
                // each one. With numPts 200 the bar reads 1 of 200, then 2 of 200, up to 200 of
                // 200.
                while ((pt = reader.getNextDataPoint()) != null) {
                    writer.write(pt);
                    status.setProgress(++done, numPts);
                }
            } finally {
                // The nested finally blocks close the writer before the reader. The reader is
                // still closed when setting up, opening or writing to the writer throws.
                writer.close();
            }
        } finally {
            reader.close();
        }
        return outFile;
    }

    /**
     * Joins the messages into the dialog text, each followed by a newline; an empty list gives "".
     */
    private String getString(List<String> strings) {
        StringBuilder s = new StringBuilder();
        for (String str : strings) {
            s.append(str).append("\n");
        }
        return s.toString();
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // Closing the window through its frame control ends the wizard just as Cancel does; the
        // other window events are ignored.
        closeWizard();
    }

    @Override
    public void windowOpened(WindowEvent e) {}

    @Override
    public void windowClosed(WindowEvent e) {}

    @Override
    public void windowIconified(WindowEvent e) {}

    @Override
    public void windowDeiconified(WindowEvent e) {}

    @Override
    public void windowActivated(WindowEvent e) {}

    @Override
    public void windowDeactivated(WindowEvent e) {}
}
