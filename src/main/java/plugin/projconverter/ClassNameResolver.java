package plugin.projconverter;

/**
 * Maps class names found in a project file to the names to write in their place.
 */
public interface ClassNameResolver {
	/**
	 * Resolves a class name found in a class attribute of the project file.
	 * @param qualifiedName The class name used in the project file.
	 * @return The class name to use in its place.
	 */
	String resolveClassName(String qualifiedName);
}
