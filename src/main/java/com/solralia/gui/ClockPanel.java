/*
 * A panel that shows elapsed time as hh:mm:ss in three labels. startClock launches a ClockThread
 * that records its start time and feeds the time elapsed since then into setTime, which updates
 * only the labels whose value changed. stopClock asks that thread to stop.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.utils.UserThread;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel to display the elapsed time.
 */
public class ClockPanel extends JPanel{

    /**
     * Null until startClock is called, so stopClock does nothing before that.
     */
    UserThread clockThread = null;
    
    JLabel hhLabel;
    JLabel mmLabel;
    JLabel ssLabel;

    /**
     * Last values shown; setTime compares against them so that unchanged labels are not rewritten.
     */
    int hh;
    int mm;
    int ss;
    
    public ClockPanel(){
        
        setLayout(new FlowLayout(FlowLayout.CENTER));
        
        hhLabel = GUIToolkit.getPrefLabel("00");
        mmLabel = GUIToolkit.getPrefLabel("00");
        ssLabel = GUIToolkit.getPrefLabel("00");
        
        add(hhLabel);
        add(GUIToolkit.getPrefLabel(":"));
        add(mmLabel);
        add(GUIToolkit.getPrefLabel(":"));
        add(ssLabel);
        
        hh = 0;
        mm = 0;
        ss = 0;
        
        setToolTipText("Time elapsed(hh:mm:ss)");
        
        setVisible(true);
    }
    
    /**
     * Values below 10 get a leading zero, so 7 shows as "07"; hours of 100 or more show in full,
     * with three or more digits.
     */
    public void setTime(int hhIn, int mmIn, int ssIn){
        
        if(hh != hhIn){
            
            hh = hhIn;
            hhLabel.setText(hh < 10 ? "0" + hh : hh + "");
        }
        
        if(mm != mmIn){
            
            mm = mmIn;
            mmLabel.setText(mm < 10 ? "0" + mm : mm + "");
        }
        
        if(ss != ssIn){
            
            ss = ssIn;
            ssLabel.setText(ss < 10 ? "0" + ss : ss + "");
        }
        
        repaint();
    }
    
    /**
     * Each call creates a new thread whose start time is the moment of the call, so counting
     * starts again from zero.
     */
    public void startClock(){
        
        clockThread = new ClockThread();
        clockThread.setPriority(Thread.NORM_PRIORITY);
        clockThread.start();
    }
    
    /**
     * Only flags the thread; urun checks isStopping and returns without updating.
     */
    public void stopClock(){
        
        if(clockThread != null){
            
            clockThread.setStopping();
        }
    }
    
    class ClockThread  extends  UserThread {
        
        long startTime = 0;
        
        public ClockThread(){
            
            startTime = System.currentTimeMillis();
        }
        
        @Override
        public void urun(){

            if(isStopping()){
                
                return;
            }
            
            // Example: diff = 3,725,000 ms gives hh = 1, mm = 125,000 / 60,000 = 2 and ss =
            // (3,725,000 − 3,600,000 − 120,000) / 1000 = 5, shown as 01:02:05.
            long diff = System.currentTimeMillis() - startTime;
            
            long hh = (diff/(60*60*1000));
            long mm = (diff%(60*60*1000))/(60*1000);
            long ss = (diff-(60*60*1000*hh)-mm*60*1000)/(1000);
            
            ClockPanel.this.setTime((int) hh, (int) mm, (int)ss);
            
            try{
            
                // After each update the thread sleeps 1 s, so the seconds shown stay current.
                Thread.sleep(1000);
            } catch(InterruptedException e){
                
            }
        }
    }

}
