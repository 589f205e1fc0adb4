package plugin.projconverter;

public class ObfType2ObfClassMap extends ObfType2UnobfClassMap {
	
	/**
	 * Second stage, applied to the name the parent mapping returns.
	 */
	ObfClassMap mapper = new ObfClassMap();

	@Override
	public String resolveClassName(String className) {
		/*
		 * Resolve through the parent mapping first.
		 */
		String resolvedName = super.resolveClassName(className);
		/*
		 * Then map the resolved name through the obfuscation map.
		 */
		return mapper.resolveClassName(resolvedName);
	}
}
