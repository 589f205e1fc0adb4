package plugin.projconverter;

/**
 * This class maps the corresponding unobfuscated type 2 project class names to
 * their unobfuscated type 3 project class names. This is done by chaining
 * the results of the UnobfType2ObfType2ClassMap and the ObfType2UnobfClassMap.
 * 
 * 
 */
public class UnobfType2UnobfClassMap implements ClassNameResolver {

	UnobfType2ObfType2ClassMap mapperType2 = null;
	ObfType2UnobfClassMap mapperType3 = null;

	public UnobfType2UnobfClassMap() {
		mapperType2 = new UnobfType2ObfType2ClassMap();
		mapperType3 = new ObfType2UnobfClassMap();
	}

	@Override
	public String resolveClassName(String className) {
		// Order matters: the second resolver sees this one's output, and a name missing here
		// passes through unchanged to it.
		String rs = mapperType2.resolveClassName(className);
		rs = mapperType3.resolveClassName(rs);
		return rs;
	}

}
