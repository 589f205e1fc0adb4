// Stand-in for the monitoring host's constants (host API, not served): the component types that
// the readers put into their management database queries (operating system, database).
package oracle.cha.config;

public class CHAConstants {

    public static final String COMPSTR_CW = "CW";
    public static final String COMPSTR_DB = "DB";
}
