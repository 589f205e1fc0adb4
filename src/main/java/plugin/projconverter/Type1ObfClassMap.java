/*
 * Replaces "expmicrosys" with "phm" and "java.util.Vector" with "java.util.ArrayList" in a class
 * name, then resolves the result through an UnobfType2ObfClassMap.
 */
package plugin.projconverter;

public class Type1ObfClassMap implements ClassNameResolver {
    
    UnobfType2ObfClassMap mapper2To3 = new UnobfType2ObfClassMap();
    
    public String resolveClassName(String name) {
        return mapper2To3.resolveClassName(name.replace("expmicrosys", "phm").replace("java.util.Vector", "java.util.ArrayList"));
    }
}
