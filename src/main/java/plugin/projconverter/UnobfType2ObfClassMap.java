/*
 * Resolves a class name in two steps: first through UnobfType2ObfType2ClassMap, then the result of
 * that through ObfType2ObfClassMap.
 */
package plugin.projconverter;

public class UnobfType2ObfClassMap implements ClassNameResolver {

    UnobfType2ObfType2ClassMap mapperType2 = new UnobfType2ObfType2ClassMap();
    ObfType2ObfClassMap mapperType3 = new ObfType2ObfClassMap();

    public String resolveClassName(String name) {
        String rs = mapperType2.resolveClassName(name);
        rs = mapperType3.resolveClassName(rs);
        return rs;
    }
}
