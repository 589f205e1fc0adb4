/*
 * Replaces "expmicrosys" with "phm" and "java.util.Vector" with "java.util.ArrayList" in a class
 * name, then resolves the result through an UnobfType2UnobfClassMap.
 */
package plugin.projconverter;

public class Type1UnobfClassMap implements ClassNameResolver {
    UnobfType2UnobfClassMap mapper2To3 = new UnobfType2UnobfClassMap();
    public String resolveClassName(String name) {
        return mapper2To3.resolveClassName(name.replace("expmicrosys", "phm").replace("java.util.Vector", "java.util.ArrayList"));
    }
}
