package plugin.projconverter;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.logging.Logger;

/**
 * Wrapper class used for upgrading project files
 *
 * Java classes representing persisted project components are
 * identified by their fully qualified class name.
 * 
 * This reader rewrites the values of class="..." and property="..."
 * attributes in the text of a project file before it is
 * handed to the system's XML conversion process, so that files
 * written with older class and property names can be opened.
 */
public class ProjectUpgradeReader extends Reader {

    private final static Logger log = Logger.getLogger(ProjectUpgradeReader.class.getName());

    /** @pre MARKER_CHARS != null && MARKER_CHARS.length > 0 */
    private static final char[] MARKER_CHARS = {'c','l','a','s','s','=','"'};

    /**
     * Source of all input. Each partial key match is undone by unreading the consumed chars into
     * it, so its buffer must hold up to nine chars at once.
     */
    protected PushbackReader pushbackReader = null;
    /**
     * Null until a class value selects a mapping, and some branches set it back to null. While it
     * is null, resolveClassName passes names through unchanged.
     */
    protected ClassNameResolver tokenResolver = null;
    protected StringBuilder tokenNameBuffer = new StringBuilder();
    /**
     * Holds the full rewritten attribute text still being emitted, or null when nothing is
     * pending. tokenValueIndex is the position of the next char to return from it.
     */
    protected String tokenValue = null;
    protected int tokenValueIndex = 0;
    /**
     * Holds the last class value read. It persists across calls so that each property resolution
     * is passed the most recent class value.
     */
    private transient String className = "";
    private transient String propertyName = "";
    private transient boolean obfuscatedBuild = true;
    /**
     * Once this is true, later class values no longer change tokenResolver.
     */
    private transient boolean tokenResolverSet = false;
    /**
     * At most one of these two flags is true. It is set by the first char of a possible key and
     * cleared on every exit from the match.
     */
    private transient boolean classKeyCharRead = false;
    private transient boolean propertyKeyCharRead = false;

    public ProjectUpgradeReader(Reader source) {
    	super();
        // room for the longest lookahead: the mismatching char plus "=ytrepor"
        pushbackReader = new PushbackReader(source, MARKER_CHARS.length + 2);
        tokenResolver = null;
        tokenResolverSet = false;
        String testClassName = "com.solralia.project.model.Project";
        try {
            Class.forName(testClassName);
            this.obfuscatedBuild = false;
        } catch (ClassNotFoundException cnfe) {
            obfuscatedBuild = true;
        }
    }

    /**
     * Only the single-char and array reads are supported. This method, skip, mark and reset all
     * throw.
     */
    public int read(CharBuffer target) throws IOException {
        throw new RuntimeException("Operation Not Supported");
    }

    /**
     * @pre pushbackReader != null
     *
     * Returns the next character, replacing the value of each class="..." and
     * property="..." attribute with its resolved name. Partially matched keys
     * are pushed back and passed through unchanged.
     */
    public int read() throws IOException {

        // write out value token by token
       if(tokenValue != null) {
            // Pending attribute text is drained one char per call before any new input is read.
            // Once the index reaches the end, the state is reset and reading falls through to the
            // source.
            if(tokenValueIndex < tokenValue.length())
                return tokenValue.charAt(tokenValueIndex++);
            else if(tokenValueIndex == tokenValue.length()){
                tokenValue = null;
                tokenValueIndex = 0;
            }
        }

        int data = pushbackReader.read();

        if(data == 'c') {
            classKeyCharRead = true;
        } else if(data == 'p') {
            propertyKeyCharRead = true;
        } else {
            // Any char other than 'c' or 'p', including -1 at end of stream, is returned as is.
            return data;
        }

        // l | r
        data = pushbackReader.read();
        // On a mismatch, the char just read is unread first and then the matched chars in reverse
        // order, because a PushbackReader returns the last unread char first. Only the key's first
        // char is returned now; the rest is read again by later calls.
        if((classKeyCharRead && data != 'l') || (propertyKeyCharRead && data != 'r')) {
            // At end of stream, -1 is not unread. The chars already matched are returned, and the
            // read after them gives -1.
            if(data != -1) pushbackReader.unread(data);
            if(classKeyCharRead) {
                classKeyCharRead = false;
                return 'c';
            }
            else{
                propertyKeyCharRead = false;
                return 'p';
            }
        }

        // a | o
        data = pushbackReader.read();
        if((classKeyCharRead && data != 'a') || (propertyKeyCharRead && data != 'o')) {
            if(data != -1) pushbackReader.unread(data);
            if(classKeyCharRead) {
                // For example, with input "clx": 'x' is unread and then 'l', so the next two reads
                // give 'l' and then 'x'.
                pushbackReader.unread('l');
                classKeyCharRead = false;
                return 'c';
            }
            else{
                pushbackReader.unread('r');
                propertyKeyCharRead = false;
                return 'p';
            }
        }

        // s | p
        data = pushbackReader.read();
        if((classKeyCharRead && data != 's') || (propertyKeyCharRead && data != 'p')) {
            if(data != -1) pushbackReader.unread(data);
            if(classKeyCharRead) {
                pushbackReader.unread('a');
                pushbackReader.unread('l');
                classKeyCharRead = false;
                return 'c';
            }
            else{
                pushbackReader.unread('o');
                pushbackReader.unread('r');
                propertyKeyCharRead = false;
                return 'p';
            }
        }

        // s | e
        data = pushbackReader.read();
        if((classKeyCharRead && data != 's') || (propertyKeyCharRead && data != 'e')) {
            if(data != -1) pushbackReader.unread(data);
            if(classKeyCharRead) {
                pushbackReader.unread('s');
                pushbackReader.unread('a');
                pushbackReader.unread('l');
                classKeyCharRead = false;
                return 'c';
            }
            else{
                pushbackReader.unread('p');
                pushbackReader.unread('o');
                pushbackReader.unread('r');
                propertyKeyCharRead = false;
                return 'p';
            }
        }

        // = | r
        data = pushbackReader.read();
        // At this step "class" needs '=' while "property" still needs 'r'. The two keys are
        // compared position by position, each against its own chars.
        if((classKeyCharRead && data != '=') || (propertyKeyCharRead && data != 'r')) {
            if(data != -1) pushbackReader.unread(data);
           if(classKeyCharRead) {
                pushbackReader.unread('s');
                pushbackReader.unread('s');
                pushbackReader.unread('a');
                pushbackReader.unread('l');
                classKeyCharRead = false;
                return 'c';
            }
            else{
                pushbackReader.unread('e');
                pushbackReader.unread('p');
                pushbackReader.unread('o');
                pushbackReader.unread('r');
                propertyKeyCharRead = false;
                return 'p';
            }
        }

        // " | t
        data = pushbackReader.read();
        if((classKeyCharRead && data != '"') || (propertyKeyCharRead && data != 't')) {
            if(data != -1) pushbackReader.unread(data);
            if(classKeyCharRead) {
                pushbackReader.unread('=');
                pushbackReader.unread('s');
                pushbackReader.unread('s');
                pushbackReader.unread('a');
                pushbackReader.unread('l');
                classKeyCharRead = false;
                return 'c';
            }
            else{
                pushbackReader.unread('r');
                pushbackReader.unread('e');
                pushbackReader.unread('p');
                pushbackReader.unread('o');
                pushbackReader.unread('r');
                propertyKeyCharRead = false;
                return 'p';
            }
        }

        // Possible leading 'property' string sequence
        if(propertyKeyCharRead) {

            // y
            data = pushbackReader.read();
            // Only the property key has three more chars to match. The deepest unread below pushes
            // back nine chars, which is the full pushback capacity.
            if(data != 'y') {
                if(data != -1) pushbackReader.unread(data);
                pushbackReader.unread('t');
                pushbackReader.unread('r');
                pushbackReader.unread('e');
                pushbackReader.unread('p');
                pushbackReader.unread('o');
                pushbackReader.unread('r');
                propertyKeyCharRead = false;
                return 'p';
            }

            // =
            data = pushbackReader.read();
            if(data != '=') {
                if(data != -1) pushbackReader.unread(data);
                pushbackReader.unread('y');
                pushbackReader.unread('t');
                pushbackReader.unread('r');
                pushbackReader.unread('e');
                pushbackReader.unread('p');
                pushbackReader.unread('o');
                pushbackReader.unread('r');
                propertyKeyCharRead = false;
                return 'p';
            }

            // "
            data = pushbackReader.read();
            if(data != '"') {
                if(data != -1) pushbackReader.unread(data);
                pushbackReader.unread('=');
                pushbackReader.unread('y');
                pushbackReader.unread('t');
                pushbackReader.unread('r');
                pushbackReader.unread('e');
                pushbackReader.unread('p');
                pushbackReader.unread('o');
                pushbackReader.unread('r');
                propertyKeyCharRead = false;
                return 'p';
            }
        }

        // clear the token buffer
        tokenNameBuffer.delete(0, tokenNameBuffer.length());

        // collect the attribute value up to the closing quote or end of stream
        for(data = pushbackReader.read();data != '\"' && data != -1;data = pushbackReader.read()) {
            // A value ends at the first '"' char, which is not stored. End of stream also stops
            // the loop, leaving data at -1, and data later decides whether a closing quote is
            // emitted.
            tokenNameBuffer.append((char)data);
        }

        if(classKeyCharRead) {
            className = tokenNameBuffer.toString();

            // The resolver choice follows the first matching suffix or prefix, checked in this
            // order. A value that matches none leaves both the resolver and the latch unchanged.
            if(!tokenResolverSet) {
                // This branch sets a resolver without latching, so a later class value can still
                // replace it or latch it.
                if(className.endsWith(".project.Project")) {
                    tokenResolver = obfuscatedBuild ? new UnobfType2ObfClassMap() : new UnobfType2UnobfClassMap();
                    log.info(tokenResolver.getClass().getName());
                }
                else if(className.endsWith("project.model.Model")) {
                    tokenResolverSet = true;
                    log.info(tokenResolver == null ? "null" : tokenResolver.getClass().getName());
                }
                else if(className.endsWith(".project.ProjectLibrary")) {
                    tokenResolver = obfuscatedBuild ? new ObfClassMap() : null;
                    log.info(tokenResolver == null ? "null" : tokenResolver.getClass().getName());
                }
                else if(className.endsWith("project.model.Project")) {
                    tokenResolverSet = true;
                    log.info(tokenResolver == null ? "null" : tokenResolver.getClass().getName());
                }
                else if(className.endsWith("model.Model")) {
                    tokenResolver = obfuscatedBuild ? new Type1ObfClassMap() : new Type1UnobfClassMap();
                    tokenResolverSet = true;
                    log.info(tokenResolver.getClass().getName());
                }
                else if(className.startsWith("ss.")) {
                    tokenResolver = obfuscatedBuild ? new ObfType2ObfClassMap() : new ObfType2UnobfClassMap();
                    tokenResolverSet = true;
                    log.info(tokenResolver.getClass().getName());
                }
                else if(className.startsWith("phm.")) {
                    tokenResolver = !obfuscatedBuild ? new UnobfClassMap() : null;
                    tokenResolverSet = true;
                    log.info(tokenResolver == null ? "null" : tokenResolver.getClass().getName());
                }
            }

            // Omit adding the closing '"'
            // if EOF(-1) was detected before it
            tokenValue = resolveClassName(className);
            // resolveClassName returns the name unchanged when no resolver is set. With
            // ObfType2UnobfClassMap, the value "ss.a4" is emitted as
            // class="com.solralia.project.bnet.BNet".
            if(tokenValue == null)
                tokenValue = "class="+ "\"" + className + (data != -1 ? "\"" : "");
             else
                tokenValue = "class="+ "\"" + tokenValue + (data != -1 ? "\"" : "");

            // Clearing the flag lets the next 'c' or 'p' start a fresh match.
            classKeyCharRead = false;
        }
        else {
            propertyName = tokenNameBuffer.toString();
            // For example, property="doTrain" is emitted as property="doCalibrate". Names outside
            // the four renames keep their text.
            tokenValue = resolvePropertyName(propertyName, className);
            if(tokenValue == null)
                tokenValue = "property="+ "\"" + propertyName + (data != -1 ? "\"" : "");
            else
                tokenValue = "property="+ "\"" + tokenValue + (data != -1 ? "\"" : "");

            propertyKeyCharRead = false;
        }


        // tokenValue always starts with the key text, so it is never empty. Index 0 is returned
        // now and the rest by the following calls.
        return tokenValue.charAt(tokenValueIndex++);
    }

    private String resolveClassName(String name) {
        if(tokenResolver != null)
            return tokenResolver.resolveClassName(name);
        return name;
    }

    /**
     * Compares the propertyName field, which read() sets to the same value just before calling.
     * The four renames apply whatever the class is.
     */
    private String resolvePropertyName(String name, String className) {
        if("modelSettings".equals(propertyName))
            return "projectSettings";
        else if("myTrainingDegradationSignals".equals(propertyName))
            return "myCalibrationDegradationSignals";
        else if("doTrain".equals(propertyName))
            return "doCalibrate";
        else if("trained".equals(propertyName))
            return "calibrated";
        return propertyName;
    }

    public int read(char[] cbuf) throws IOException {
        return read(cbuf, 0, cbuf.length);
    }

    /**
     * Fills cbuf one char at a time through read(), so every key rewrite applies here too. The
     * count can fall below len only at end of stream, and -1 is returned when no char was copied.
     */
    public int read(char[] cbuf, int off, int len) throws IOException {
        int nextChar = 0;
        int length = 0;
        for(int j = 0;j < len;j++) {
            nextChar = read();
            if(nextChar == -1)
                break;
            length++;
            cbuf[off+j] = (char)nextChar;
        }
        return (length == 0 ? -1 : length);
    }

    /**
     * Closes the wrapped source through the PushbackReader.
     */
    public void close() throws IOException {
        pushbackReader.close();
    }

    public long skip(long n) throws IOException {
        throw new RuntimeException("Operation Not Supported");
    }

    /**
     * Reports only the wrapped source's readiness, not chars still pending in tokenValue.
     */
    public boolean ready() throws IOException {
        return pushbackReader.ready();
    }

    public boolean markSupported() {
        return false;
    }

    public void mark(int readAheadLimit) throws IOException {
        throw new RuntimeException("Operation Not Supported");
    }

    public void reset() throws IOException {
        throw new RuntimeException("Operation Not Supported");
    }
}
