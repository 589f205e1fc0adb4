/*
 * Checks the wizard's list of conversion specs screen by screen and returns user-facing messages;
 * an empty list means the screen may proceed. All three checks report a null or empty list with
 * the same single message. The destination check makes sure each spec has a writer format and a
 * save directory, and the overwrite check then builds each target file name and warns about files
 * already on disk.
 */
package com.solralia.fileconverter.wizard.validator;

import com.solralia.fileconverter.wizard.model.FileConversionSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileConverterValidator {

    /**
     * Only the list's presence is checked here; formats and directories are left to the
     * destination check.
     */
    public static List<String> validateSourceScreen(ArrayList<FileConversionSpec> fconvList) {
        List<String> errorList = new ArrayList<String>();

        if (fconvList == null || fconvList.size() < 1) {
            errorList.add("Please select atleast one file to convert");
        }

        return errorList;
    }

    public static List<String> validateDestinationScreen(ArrayList<FileConversionSpec> fconvList) {
        List<String> errorList = new ArrayList<String>();

        if (fconvList == null || fconvList.size() < 1) {
            errorList.add("Please select atleast one file to convert");
        } else {
            // The else-if means each spec reports at most one problem, the missing format first,
            // so a spec lacking both gets only the format message; each spec's inFile must be
            // non-null because its path goes into the message.
            for (FileConversionSpec fconv : fconvList) {

                if (fconv.writerType == null) {
                    errorList.add("Please select format for " + fconv.inFile.getPath());
                } else if (fconv.saveDir == null) {
                    errorList.add("Please specify directory for converted file for " + fconv.inFile.getPath());
                }
            }
        }

        return errorList;
    }
    
    /**
     * Assumes validateDestinationScreen has passed, since writerType and saveDir are dereferenced.
     * A name without a dot simply gets the new extension appended.
     */
    public static List<String> getOverwriteWarnings (ArrayList<FileConversionSpec> fconvList) {
        List<String> errorList = new ArrayList<String>();

        if (fconvList == null || fconvList.size() < 1) {
            errorList.add("Please select atleast one file to convert");
        } else {
            File f = null;
            for (FileConversionSpec fconv : fconvList) {
                String fName = fconv.inFile.getName();
                // Only the last extension is stripped: report.txt with writer type CSV becomes
                // report.csv, while archive.tar.gz becomes archive.tar.csv.
                fName = fName.lastIndexOf(".") < 0 ? fName : fName.substring(0, fName.lastIndexOf("."));
                fName = fName + "." + fconv.writerType.toLowerCase();
                
                f = new File(fconv.saveDir, fName);
                
                if (f.exists()) {
                    errorList.add(f.getPath() + " will be over written ");
                }
            }
        }

        return errorList;        
    }
}
