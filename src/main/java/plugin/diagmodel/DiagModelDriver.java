/*
 * Declares an empty public class with no fields, constructors beyond the default, or methods.
 */
package plugin.diagmodel;

public class DiagModelDriver {
}
