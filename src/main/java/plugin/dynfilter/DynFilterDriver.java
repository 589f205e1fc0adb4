/*
 * Declares an empty public class in the dynfilter package, with no fields or methods.
 */
package plugin.dynfilter;

public class DynFilterDriver {
}
