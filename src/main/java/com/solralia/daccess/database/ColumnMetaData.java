/*
 * Holds the table name, column name and Java class name of one result column;
 * Database.getAttributes fills one instance per column through the setters after the empty
 * constructor.
 */
package com.solralia.daccess.database;

public class ColumnMetaData {
    private String tableName;
    private String columnName;
    private String columnClass;

    public ColumnMetaData() {

    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String name) {
        tableName = name;
    }


    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String name) {
        columnName = name;
    }


    public String getColumnClass() {
        return columnClass;
    }

    public void setColumnClass(String className) {
        columnClass = className;
    }

    /**
     * Produces three labelled lines, each ending in a newline, so the text ends with a line break;
     * unset fields print as null.
     */
    @Override
    public String toString() {
        String s = "Table Name is " + tableName;
        s += "\n";
        s += "Column Name is " + columnName;
        s += "\n";
        s += "Coulmn Type is " + columnClass;
        s += "\n";
        return s;
    }
}
