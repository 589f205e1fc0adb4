// Stand-in for the monitoring host's management database utility (host API, not served). The
// readers only construct it; there is no management database to prepare here.
package oracle.cha.util;

public class CHAMgmtdbUtil {
}
