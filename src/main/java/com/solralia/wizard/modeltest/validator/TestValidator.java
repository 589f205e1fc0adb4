/*
 * Checks the model test wizard's inputs, one static method per screen, and returns readable
 * messages; an empty list means the screen may go on. Neither method changes its arguments.
 */
package com.solralia.wizard.modeltest.validator;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.GMTTranslator;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.utils.FailSimulator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TestValidator {

    /**
     * Gives at most one message: an error for an empty list, or for several sets when simFail is
     * true. For example, two sets with simFail false give no message, and two sets with simFail
     * true give the single-set message.
     */
    public static List<String> validateTestDataSetScreen(ArrayList<OfflineDataSet> dSets, boolean simFail)
    {
        List<String> errors = new ArrayList<>();
        if (dSets.isEmpty())
            errors.add("Please select atleast one data set for testing");
        else if (dSets.size() > 1 && simFail)
            errors.add("You can select only one data set for testing, if you want to simulate failures");
        return errors;
    }

    /**
     * Rows are checked in list order, and each row adds at most one message: the first check it
     * fails. A row with neither tag nor magnitude therefore reports only the missing tag. tf must
     * also be a GMTTranslator, because the time bounds are cast to one before they are formatted.
     */
    public static List<String> validateFailSimScreen(ArrayList<FailSimulator> failSims, Number minStartTime, Number maxStartTime, EncodingFormatter tf,
                                                     boolean saveFile, File saveFolder)
    {
        List<String> errors = new ArrayList<>();
        // Row numbers start at 1, as the user sees them.
        int rowCount = 1;
        for (FailSimulator sim : failSims) {
            // The null and NaN checks come before the time comparisons, so a time is only compared
            // once it is known to be non-null. The stop time is also bounded by maxStartTime: with
            // bounds 0 to 100, a row from 20 to 120 fails.
            if (sim.getSource() == null)
                errors.add("Obs Tag not selected at row " + rowCount);
            else if (sim.getFailMode() == null)
                errors.add("Failure type not selected at row " + rowCount);
            else if (Double.isNaN(sim.getMagnitude()))
                errors.add("Magnitude not specified at row " + rowCount);
            else if (sim.getStartTime() == null)
                errors.add("Incorrect start time specified at row " + rowCount);
            else if (sim.getStartTime().doubleValue() < minStartTime.doubleValue())
                errors.add("Start time at row " + rowCount + " should be greater than " + tf.format(((GMTTranslator)tf).toGMT(minStartTime)));
            else if (sim.getStartTime().doubleValue() > maxStartTime.doubleValue())
                errors.add("Start time at row " + rowCount + " should be lesser than " + tf.format(((GMTTranslator)tf).toGMT(maxStartTime)));
            else if (sim.getStopTime() == null)
                errors.add("Incorrect stop time specified at row " + rowCount);
            else if (sim.getStopTime().doubleValue() < sim.getStartTime().doubleValue())
                errors.add("Stop time at row " + rowCount + " should be greater than start time");
            else if (sim.getStopTime().doubleValue() > maxStartTime.doubleValue())
                errors.add("Stop time at row " + rowCount + " should be lesser than " + tf.format(((GMTTranslator)tf).toGMT(maxStartTime)));
            // Counted for every row, including rows that added a message, so each number matches
            // the row's position.
            rowCount++;
        }
        if (saveFile) {
            // The folder is checked only when saving is asked for. A null, missing or
            // non-directory folder gives the invalid message, and writability is tested only after
            // that passes.
            if (saveFolder == null || !saveFolder.exists() || !saveFolder.isDirectory())
                errors.add("Invalid folder specified for saving failure simulation data");
            else if (!saveFolder.canWrite())
                errors.add("Folder specified for saving failure simulation data is not writable");
        }
        return errors;
    }

}
