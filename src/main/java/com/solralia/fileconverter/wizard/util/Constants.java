/*
 * Holds shared constants for the conversion wizard: two color themes, two classpath image paths
 * and the labels of its navigation buttons. Each theme constant passes ten colors, in a fixed
 * order, to the enum constructor, which stores them in public final fields that callers read by
 * name. The WIZARD theme uses one mid-gray for every background except editable components, which
 * are white, with black text throughout.
 */
package com.solralia.fileconverter.wizard.util;

import java.awt.Color;

public class Constants {
    /**
     * Each constant bundles a full palette, so a screen picks a whole set of colors at once rather
     * than setting them one by one.
     */
    public enum COLOR_THEME {

        WIZARD(new Color(205, 205, 205),//panelBackGround
                Color.BLACK,//panelForeGround
                new Color(205, 205, 205),//panelBackGroundDark
                Color.BLACK,//panelForeGroundDark
                new Color(205, 205, 205),//componentBackGround
                Color.BLACK,//componentForeGround
                Color.WHITE,//editableComponentBackGround
                Color.BLACK,//editableComponentForeGround
                new Color(205, 205, 205),//selectionBackGround
                Color.BLACK),//selectionForeGround

        DEFAULT(Color.LIGHT_GRAY,//panelBackGround
                Color.BLACK,//panelForeGround
                Color.DARK_GRAY,//panelBackGroundDark
                Color.BLACK,//panelForeGroundDark
                Color.GRAY,//componentBackGround
                Color.BLACK,//componentForeGround
                Color.WHITE,//editableComponentBackGround
                Color.BLACK,//editableComponentForeGround
                Color.LIGHT_GRAY,//selectionBackGround
                Color.BLACK);//selectionForeGround

        /**
         * Arguments must follow the field order; since every parameter is a Color, swapping two of
         * them still compiles but paints the wrong parts.
         */
        COLOR_THEME(Color panelBackGround,
                Color panelForeGround,
                Color panelBackGroundDark,
                Color panelForeGroundDark,
                Color componentBackGround,
                Color componentForeGround,
                Color editableComponentBackGround,
                Color editableComponentForeGround,
                Color selectionBackGround,
                Color selectionForeGround) {
            this.panelBackGround = panelBackGround;
            this.panelForeGround = panelForeGround;
            this.panelBackGroundDark = panelBackGroundDark;
            this.panelForeGroundDark = panelForeGroundDark;
            this.componentBackGround = componentBackGround;
            this.componentForeGround = componentForeGround;
            this.editableComponentBackGround = editableComponentBackGround;
            this.editableComponentForeGround = editableComponentForeGround;
            this.selectionBackGround = selectionBackGround;
            this.selectionForeGround = selectionForeGround;
        }

        /**
         * Final and assigned once in the constructor, so a theme's colors cannot be reassigned
         * after the enum is loaded.
         */
        public final Color panelBackGround;
        public final Color panelForeGround;
        public final Color panelBackGroundDark;
        public final Color panelForeGroundDark;
        public final Color componentBackGround;
        public final Color componentForeGround;
        public final Color editableComponentBackGround;
        public final Color editableComponentForeGround;
        public final Color selectionBackGround;
        public final Color selectionForeGround;

    }
    
    
    /**
     * The leading slash makes both paths absolute from the classpath root when they are passed to
     * Class.getResource, rather than relative to a class's package.
     */
    public static final String ICON_IMAGE_PATH ="/com/solralia/images/phm.gif";
    public static final String HELP_IMAGE_PATH = "/com/solralia/fileconverter/wizard/gui/images/help_logo.gif";

    // Navigation
    public static final String NEXT = "Next";
    public static final String CONVERT = "Convert";
    public static final String FINISH = "Finish";
    public static final String CANCEL = "Cancel";
    public static final String BACK = "Back";
}
