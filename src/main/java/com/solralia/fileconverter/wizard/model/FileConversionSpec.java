/*
 * Mutable per-file record: input file, reader and writer formats, output directory.
 */
package com.solralia.fileconverter.wizard.model;

import java.io.File;

public class FileConversionSpec {

    public File inFile;
    public String readerType;
    public String writerType;
    public File saveDir;

}
