/*
 * Builds HTML report text by wrapping caller strings in fixed tags and CSS class names, inserting
 * the content as is with no escaping. Pages start either with getHTML, which links a stylesheet
 * named Report.css, or with getHTML_OPEN_TAG_WITH_CSS, which inlines a CSS file read once when the
 * class loads. getList renders a TreeNode hierarchy as nested unordered lists, pruning empty
 * branches. repairCSSLinks walks a directory tree and rewrites stylesheet link lines in .html and
 * .htm files so they point at a given CSS file by relative path.
 */
package com.solralia.gui.utils;

import com.solralia.core.UserToolkit;
import com.solralia.project.model.ApplicOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.TreeNode;

public class HTMLHelper {
    private final static Logger log = Logger.getLogger(HTMLHelper.class.getName());

    public static final String P_TOC1_TAG_OPEN = "<p class=Toc1>";
    public static final String P_TOC1_TAG_CLOSE = "</p>";

    public static final String P_TOC2_TAG_OPEN = "<p class=Toc2>";
    public static final String P_TOC2_TAG_CLOSE = "</p>";

    public static final String P_TOC3_TAG_OPEN = "<p class=Toc3>";
    public static final String P_TOC3_TAG_CLOSE = "</p>";
	
    /**
     * Its link element starts with the same "<link REL=stylesheet " text that repairCSSLink
     * searches for, so pages built with it can be repointed later.
     */
    public static final String HTML_TAG_OPEN = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\r\n<!-- saved from url=(0014)about:internet -->\r\n<html>\n<head>\n<meta charset=\"utf-8\"> <link REL=stylesheet  HREF=\"Report.css\" TYPE=\"text/css\">\n</head>";
    /**
     * Not final: the static initializer fills it once with the inline-CSS page head.
     */
    public static String HTML_TAG_WITH_CSS = "";
    public static final String HTML_TAG_CLOSE = "</html>";

    public static final String TITLE_TAG_OPEN = "<Title>";
    public static final String TITLE_TAG_CLOSE = "</Title>";

    public static final String BODY_TAG_OPEN = "<Body>";
    public static final String BODY_TAG_CLOSE = "</Body>";

    public static final String H1_TAG_OPEN = "<H1>";
    public static final String H1_TAG_CLOSE = "</H1>";

    public static final String H2_TAG_OPEN = "<H2>";
    public static final String H2_TAG_CLOSE = "</H2>";

    public static final String H3_TAG_OPEN = "<H3>";
    public static final String H3_TAG_CLOSE = "</H3>";

    public static final String TABLE_TAG_OPEN = "<Table class=NormalTable>";
    public static final String TABLE_TAG_CLOSE = "</Table>";

    public static final String CELL_TAG_OPEN = "<td>";
    public static final String CELL_TAG_CLOSE = "</td>";

    public static final String DARK_CELL_TAG_OPEN = "<td class=dark>";
    public static final String DARK_CELL_TAG_CLOSE = "</td>";

    public static final String ROW_TAG_OPEN = "<tr>";
    public static final String ROW_TAG_CLOSE = "</tr>";

    public static final String HEADER_CELL_TAG_OPEN = "<th>";
    public static final String HEADER_CELL_TAG_CLOSE = "</th>";
    public static final String L2_HEADER_CELL_TAG_OPEN = "<th class=Level2>";
    public static final String L2_HEADER_CELL_TAG_CLOSE = "</th>";

    public static final String P_CAPTION_TAG_OPEN = "<p class=Caption>";
    public static final String P_CAPTION_TAG_CLOSE = "</p>";

    public static final String BOX_TAG_OPEN = "<pre class=Box>";
    public static final String BOX_TAG_CLOSE = "</pre>";

    public static final String UNORDERED_LIST_TAG_OPEN = "<ul>";
    public static final String UNORDERED_LIST_TAG_CLOSE = "</ul>";

    public static final String LIST_ELT_TAG_OPEN = "<li>";
    public static final String LIST_ELT_TAG_CLOSE = "</li>";

    /**
     * Placed inside the anchor start tag by getNewWindowHyperLink.
     */
    public static final String LINK_NEW_WINDOW_ATTRIB = "target = \"_blank\"";
	
    /**
     * Both warning and alarm headings are closed with H3_TAG_CLOSE.
     */
    public static final String WARN_H3_TAG_OPEN = "<h3 class=warn>";
    public static final String ALARM_H3_TAG_OPEN = "<h3 class=alarm>";

    public static final String SPAN_CLOSE = "</span>";
	 
    static {
        // Runs once at class load; the CSS file's lines are appended with no line breaks between
        // them.
        StringBuilder buFF = new StringBuilder();
        buFF.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\r\n<!-- saved from url=(0014)about:internet -->\r\n");
        buFF.append("<html>\n<head>\n<meta charset=\"utf-8\"> <STYLE TYPE=\"text/css\">\n<!--");
		
		// find out css info
        try {
            BufferedReader bfr = new BufferedReader(new InputStreamReader(new FileInputStream(ApplicOptions.DEFAULT_CSS_FILE)));
			String line;
            while ((line = bfr.readLine()) != null) {
				buFF.append(line);
			}
			bfr.close();
        } catch (Throwable t) {
            // A missing or unreadable CSS file is logged only at FINE and leaves an empty but
            // still well-formed style block.
            log.log(Level.FINE,"Unable to load css information {0}",UserToolkit.getDetailedErrorMessage(t));
        }
		// Closes the comment, style and head; the body is opened later by
		// getHTML_OPEN_TAG_WITH_CSS.
		buFF.append("--></STYLE></head>\n");
		HTML_TAG_WITH_CSS = buFF.toString();		
	}
	
	/**
	 * Returns only the head plus the opening body tag; callers append content and the closing body
	 * and html tags themselves.
	 */
	public static String getHTML_OPEN_TAG_WITH_CSS() {
		StringBuilder sb = new StringBuilder();
		sb.append(HTML_TAG_WITH_CSS).append(BODY_TAG_OPEN);		
		return sb.toString();
	}
		
	public static String getTOC1(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append(P_TOC1_TAG_OPEN).append(s).append(P_TOC1_TAG_CLOSE);
		return sb.toString();
	}
	
	public static String getTOC2(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append(P_TOC2_TAG_OPEN).append(s).append(P_TOC2_TAG_CLOSE);
		return sb.toString();		
	}
	
	public static String getTOC3(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append(P_TOC3_TAG_OPEN).append(s).append(P_TOC3_TAG_CLOSE);
		return sb.toString();		
	}	
	
	public static String getH1(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append(H1_TAG_OPEN).append(s).append(H1_TAG_CLOSE);
		return sb.toString();
	}
	
	public static String getH2(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append(H2_TAG_OPEN).append(s).append(H2_TAG_CLOSE);
		return sb.toString();		
	}
	
	public static String getH3(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append(H3_TAG_OPEN).append(s).append(H3_TAG_CLOSE);
		return sb.toString();
	}
	
	public static String getWarnH3(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append(WARN_H3_TAG_OPEN).append(s).append(H3_TAG_CLOSE);
		return sb.toString();
	}

	public static String getAlarmH3(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append(ALARM_H3_TAG_OPEN).append(s).append(H3_TAG_CLOSE);
		return sb.toString();
	}	
		
	public static String getHeaderCell(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append(HEADER_CELL_TAG_OPEN).append(s).append(HEADER_CELL_TAG_CLOSE);
		return sb.toString();
	}
	
	/**
	 * The spans are written as numbers after "= ", so rowSpan 2 and colSpan 3 give "<th rowspan= 2
	 * colspan= 3>".
	 */
	public static String getHeaderCell(String s, int rowSpan, int colSpan) {
		StringBuilder sb = new StringBuilder();
		sb.append("<th rowspan= ").append(rowSpan).append(" colspan= ").append(colSpan).
		append(">").append(s).append(HEADER_CELL_TAG_CLOSE);
		return sb.toString();
	}
	
	public static String getHeader2Cell(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append(L2_HEADER_CELL_TAG_OPEN).append(s).append(L2_HEADER_CELL_TAG_CLOSE);
		return sb.toString();
	}
	
	/**
	 * Same format as the spanned header cell, with class=level2 in the start tag.
	 */
	public static String getHeader2Cell(String s, int rowSpan, int colSpan) {
		StringBuilder sb = new StringBuilder();
		sb.append("<th class=level2 rowspan= ").append(rowSpan).append(" colspan= ").append(colSpan).
		append(">").append(s).append(L2_HEADER_CELL_TAG_CLOSE);
		return sb.toString();
	}	
	
	public static String getCell(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append(CELL_TAG_OPEN).append(s).append(CELL_TAG_CLOSE);
		return sb.toString();
	}
	
	public static String getCell(String s, int rowSpan, int colSpan) {
		StringBuilder sb = new StringBuilder();
		sb.append("<td rowspan= ").append(rowSpan).append(" colspan= ").append(colSpan).
		append(">").append(s).append(CELL_TAG_CLOSE);
		return sb.toString();
	}
	
	public static String getDarkCell(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append(DARK_CELL_TAG_OPEN).append(s).append(DARK_CELL_TAG_CLOSE);
		return sb.toString();		
	}
	
	public static String getDarkCell(String s, int rowSpan, int colSpan) {
		StringBuilder sb = new StringBuilder();
		sb.append("<td class=dark rowspan= ").append(rowSpan).append(" colspan= ").append(colSpan).
		append(">").append(s).append(DARK_CELL_TAG_CLOSE);
		return sb.toString();		
	}	
	
	public static String getRow(String s) {
		StringBuilder sb = new StringBuilder();		
		sb.append(ROW_TAG_OPEN).append(s).append(ROW_TAG_CLOSE);
		return sb.toString();
	}
	
	public static String getTable(String s) {
		StringBuilder sb = new StringBuilder();		
		sb.append(TABLE_TAG_OPEN).append(s).append(TABLE_TAG_CLOSE);
		return sb.toString();		
	}
	
	public static String getCaption(String s) {
		StringBuilder sb = new StringBuilder();		
		sb.append(P_CAPTION_TAG_OPEN).append(s).append(P_CAPTION_TAG_CLOSE);		
		return sb.toString();			
	}
	
	public static String getBox(String s) {
		StringBuilder sb = new StringBuilder();		
		sb.append(BOX_TAG_OPEN).append(s).append(BOX_TAG_CLOSE);
		return sb.toString();			
	}	
		
	/**
	 * Produces a complete page with the linked stylesheet, the given title and the body content.
	 */
	public static String getHTML(String title, String s) {
		StringBuilder sb = new StringBuilder();		
		sb.append(HTML_TAG_OPEN).append(TITLE_TAG_OPEN).append(title).append(TITLE_TAG_CLOSE).
		append(BODY_TAG_OPEN).append(s).append(BODY_TAG_CLOSE).append(HTML_TAG_CLOSE);
		return sb.toString();
	}
	
	public static String getHyperLink(String link, String caption) {
		StringBuilder sb = new StringBuilder();
		sb.append("<a HREF=\"").append(link).append("\">").append(caption).append("</a>");
		return sb.toString();
	}
	
	public static String getNewWindowHyperLink(String link, String caption) {
		StringBuilder sb = new StringBuilder();
		sb.append("<a HREF=\"").append(link).append("\" ").append(LINK_NEW_WINDOW_ATTRIB).append(" >").append(caption).append(" </a>");
		return sb.toString();		
	}
	
	/**
	 * Creates a named target; a getHyperLink call whose link is "#" plus the same name jumps to
	 * it.
	 */
	public static String getReference(String link, String caption) {
		StringBuilder sb = new StringBuilder();
		sb.append("<a name=\"").append(link).append("\">").append(caption).append("</a>"); 
		return sb.toString();
	}
	
	/**
	 * The root's own item is wrapped in an outer list; a null or pruned root still yields the
	 * empty list "<ul></ul>".
	 */
	public static String getList(TreeNode tNode) {	
		StringBuilder sb = new StringBuilder();		
		sb.append(UNORDERED_LIST_TAG_OPEN).append(getTreeList(tNode)).append(UNORDERED_LIST_TAG_CLOSE); 		
		return sb.toString();
	}
	
	/**
	 * Recursive: emits the node's text as a list item, then, when it has children, their results
	 * in a nested list placed right after that item. A node with null text or the text "No Element
	 * Defined" is skipped along with its whole subtree.
	 */
	private static String getTreeList(TreeNode tNode) {
		StringBuilder retStrg = new StringBuilder();
		StringBuilder childStrg = new StringBuilder();
        TreeNode child = null;
        boolean emptyLeaf = false;

		if (tNode == null || tNode.toString() == null || tNode.toString().equals("No Element Defined")) {
			return "";
		}
		
		retStrg.append(LIST_ELT_TAG_OPEN);
		retStrg.append(tNode.toString());
		retStrg.append(LIST_ELT_TAG_CLOSE);		

		Enumeration<?> children = tNode.children();

        if (children.hasMoreElements()) {
			retStrg.append(UNORDERED_LIST_TAG_OPEN);
            while (children.hasMoreElements()) {
                child = (TreeNode)children.nextElement();
				childStrg.append(getTreeList(child));
                // childStrg accumulates, so this fires only while every child so far produced
                // nothing. The whole node is dropped only if no later child has content either.
                if (childStrg.toString().equals("") && (child.getChildCount() == 0)) {
					emptyLeaf = true;
				}
			}
			// Example: a node whose only child is a "No Element Defined" leaf disappears entirely;
			// if every empty child has children of its own, the node stays with an empty nested
			// list.
			if (emptyLeaf && childStrg.toString().equals("")) {
				return "";
			}
			retStrg.append(childStrg);
			retStrg.append(UNORDERED_LIST_TAG_CLOSE);
		}	
		return retStrg.toString();
	}
	
    /**
     * Recurses into subdirectories and hands every plain file to repairCSSLink, which ignores
     * non-HTML names; a null directory or one whose listing fails is skipped.
     */
    public static void repairCSSLinks(File srcDir, String cssPath) {
        if (srcDir != null) {
            File[] contents = srcDir.listFiles();
            if (contents != null) {
                for (File file : contents) {
                    // If file/directory, repair the css info for the files
                    if (file.isDirectory()) {                        
                        // call recursive method
                        HTMLHelper.repairCSSLinks(file, cssPath);
                    } else {
                        HTMLHelper.repairCSSLink(file, cssPath);
                    }
                }
            }
        }
    }
    
    private static void repairCSSLink(File f, String cssPath) {
		// make changes, read file
        if (f.getName().endsWith(".html") || f.getName().endsWith(".htm")) {            
            // name of the temporary copy
            String fileName = f.getName();
            // Cutting at the last ".htm" gives "page" for both "page.html" and "page.htm"; the
            // current time in milliseconds keeps the temp name distinct.
            fileName = fileName.substring(0, fileName.lastIndexOf(".htm"));
            File fileCopy = new File(f.getParentFile(), fileName +"_"+ System.currentTimeMillis() + ".tmp");      

            boolean replaced = false;
            try {
                // Canonical form gives the relative-path computation two absolute paths to
                // compare.
                cssPath = new File(
                        cssPath
                ).getCanonicalPath();
                
                // copy file
                UserToolkit.copyFile(
                        f.getAbsolutePath(), fileCopy.getAbsolutePath()
                );

                //delete file
                replaced = true;
                // The flag is set before the delete so any later failure restores the page from
                // the temp copy.
                f.delete();

                // Both reader and writer use the platform default charset, and println rewrites
                // line endings with the platform separator.
                BufferedReader bfr = new BufferedReader( new InputStreamReader( new FileInputStream (fileCopy) ) );
                PrintWriter pwr = new PrintWriter(f);

                String line = "";

                while( (line=bfr.readLine()) != null ){
                    // copy all the file contents from the temp file 
                    // to the file to be repaired 
                    // apply css links fix
                    int linkStart = line.indexOf("<link REL=stylesheet ");
                    // Only the first link on a line is handled; the text before it is kept, but
                    // everything from the link onward is replaced by the new tag.
                    if( linkStart >= 0 ){
                        String linkPrefix = line.substring(0, linkStart);
                        // compute relative path
                        String cssRelPath = getRelativePath(
                                cssPath, fileCopy.getParentFile().getCanonicalPath()
                        );

                        line = "<link REL=stylesheet  HREF=\""+ 
                                cssRelPath + "\" TYPE=\"text/css\">";
                        line = linkPrefix + line;
                    }

                    pwr.println(line);
                }

                bfr.close();
                pwr.close();
                fileCopy.delete();

            } catch (Throwable t) {
                // A failure before the delete leaves the original untouched, so only later
                // failures restore from the copy.
                if (replaced) {
                    try {
                        // put the original page back from the temp copy
                        UserToolkit.copyFile(fileCopy.getAbsolutePath(), f.getAbsolutePath());
                    } catch (Throwable r) {
                        log.log(Level.WARNING, "Unable to restore {0}", f.getAbsolutePath());
                    }
                }
                // Three WARNING entries: a notice, the error detail, and the stack trace.
                if (log.isLoggable(Level.WARNING)) {
                    log.warning("Unable to repair css link");
                    log.warning(UserToolkit.getDetailedErrorMessage(t));
                    log.warning(
                            UserToolkit.getDetailedErrorMessage(
                                t, UserToolkit.ERROR_DETAILS.STACK_TRACE
                            )
                    );
                }
            }
        }
    }
    
    /**
     * If a relative path cannot be computed, the canonical absolute CSS path is used instead.
     */
    private static String getRelativePath(String cssPath, String reportPath){
        String returnValue = "";
        try {
            returnValue = UserToolkit.getRelativePath(
                    cssPath, reportPath,
                    ""
            );
        } catch (Exception ex) {
            returnValue = cssPath;
        }
        return returnValue;
    }
}
