/*
 * Holds shared strings for wizard button labels, the help icon resource path and signal property
 * names, plus COLOR_THEME, a set of ten colors that screens read to paint panels, components,
 * editable fields and selections. GREEN uses fixed colors, while DEFAULT copies its colors from
 * three sample Swing components kept as private static fields.
 */
package com.solralia.wizard.util;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Constants {

    public static final String HELP_IMAGE_PATH =
            "/com/solralia/wizard/gui/images/help_logo.gif";
    /**
     * Labels shown on wizard buttons, from plain navigation to start, stop, pause and resume for
     * each kind of run.
     */
    public static final String NEXT = "Next";
    public static final String CANCEL = "Cancel";
    public static final String BACK = "Back";
    public static final String START_TRAIN = "Start Calibration";
    public static final String STOP_TRAIN = "Stop Calibration";
    public static final String START_TEST = "Start Testing";
    public static final String STOP_TEST = "Stop Testing";
    public static final String PAUSE_TEST = "Pause";
    public static final String STEP_TEST = "Step";
    public static final String RESUME_TEST = "Resume Testing";
    public static final String START_OLM = "Start Monitoring";
    public static final String STOP_OLM = "Stop Monitoring";
    public static final String PAUSE_OLM = "Pause Monitoring";
    public static final String RESUME_OLM = "Resume Monitoring";
    public static final String START_UA = "Start Uncertainty Analysis";
    public static final String STOP_UA = "Stop Uncertainty Analysis";
    public static final String START_CORR = "Start Correlation Analysis";
    public static final String STOP_CORR = "Stop Correlation Analysis";
    public static final String START_STAT = "Start Statistical Analysis";
    public static final String STOP_STAT = "Stop Statistical Analysis";
    public static final String VIEW_REPORT = "View Report";
    /**
     * String values for the signal property names and the default name given to a new signal.
     */
    public static final String OBS_DEG_SIG_PROP = "ObsDegSig";
    public static final String PRED_DEG_SIG_PROP = "PredDegSig";
    public static final String RES_DEG_SIG_PROP = "ResDegSig";
    public static final String FAULT_DEG_SIG_PROP = "FaultDegSig";
    public static final String ELAPSED_TIME_SIG_PROP = "ElapsedTimeSig";
    public static final String NEW_DEG_SIG_NAME = "New Deg Signal";

    public enum COLOR_THEME {

        /**
         * Arguments follow the constructor order: panel background and foreground, their dark
         * variants, component colors, editable field colors, then selection colors; here the panel
         * background is (215, 215, 0) and its dark form (170, 170, 0).
         */
        GREEN(new Color(215, 215, 0),
              Color.BLACK,
              new Color(170, 170, 0),
              Color.BLACK,
              new Color(153, 153, 0),
              Color.BLACK,
              Color.WHITE,
              Color.BLACK,
              new Color(255, 255, 204),
              Color.BLACK),
        /**
         * Each DEFAULT color is read from a sample component when the enum is first initialized,
         * so it reflects the look and feel installed at that moment. The dark panel background
         * uses Color.darker, which scales each channel by 0.7 and truncates: a background of (238,
         * 238, 238) becomes (166, 166, 166).
         */
        DEFAULT(SAMPLE_PANEL.getBackground(),
                SAMPLE_PANEL.getForeground(),
                SAMPLE_PANEL.getBackground().darker(),
                SAMPLE_PANEL.getForeground(),
                SAMPLE_COMPONENT.getBackground(),
                SAMPLE_COMPONENT.getForeground(),
                Color.WHITE,
                SAMPLE_COMPONENT.getForeground(),
                SAMPLE_SEL_COMPONENT.getSelectionColor(),
                SAMPLE_SEL_COMPONENT.getSelectedTextColor());
        
        /**
         * Public and final, set once by the constructor; screens read them directly, for example
         * th.panelBackGround.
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

        private COLOR_THEME(Color panelBackGround,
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
        
    }
    
    /**
     * Read only by DEFAULT, which triggers Constants' static initialization; these components are
     * never added to a container here and serve only as sources of look-and-feel colors.
     */
    private static final JPanel SAMPLE_PANEL = new JPanel();
    private static final JButton SAMPLE_COMPONENT = new JButton();
    private static final JTextField SAMPLE_SEL_COMPONENT = new JTextField();
}
