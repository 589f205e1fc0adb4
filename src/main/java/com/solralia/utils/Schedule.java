package com.solralia.utils;

import com.solralia.core.UserToolkit;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fixed schedule:
 * -- daily: just add 86400000 msec to the start time.
 * -- weekly: just add 7 * 86400000 msec to the start time.
 * Monthly: operation takes place on same day of month. Advance to next month on day specified as start date,
 * or on the last day of the month when that month is shorter.
 * Last day of month: after each run the next operation is set to the last day of the following month.
 */
@SuppressWarnings("serial")
public class Schedule {
    /**
     * DAILY and WEEKLY runs come from a fixed-rate Timer. MONTHLY and LAST_DAY_OF_MONTH use
     * one-shot timers that are re-armed after every run, because month lengths differ.
     */
    public enum RECURRENCE_TYPE {DAILY, WEEKLY, MONTHLY, LAST_DAY_OF_MONTH};
    /**
     * Set by the timer thread and cleared by progressSchedule(), so a poller sees each run once.
     */
    private volatile boolean timeToSchedule = false;
    private long startTime;
    private RECURRENCE_TYPE recurrType;
    private long lastScheduleTime;
    private long nextScheduleTime;

    /**
     * Transient runtime state. The calendar and dayOfMonth are rebuilt lazily by initCalendar()
     * from startTime.
     */
    private transient GregorianCalendar calendar;
    private transient TimerTask task;
    private transient Timer timer;
    private transient boolean stopped;
    /**
     * The target day is kept apart from the calendar, so a clamp to a short month does not stick.
     * For example, the 31st gives Feb 28, then Mar 31 again.
     */
    private transient int dayOfMonth;

    public class   FixedScheduleTask extends TimerTask {
        @Override
        public void run() {
            // The flag is raised before the times are updated.
            setTimeToSchedule(true);
            setLastScheduleTime(System.currentTimeMillis());
            // Monthly types never reach this task, so they have no case here.
            switch (recurrType) {
                case DAILY:
                    setNextScheduleTime(System.currentTimeMillis() +  86400000L);
                    break;
                case WEEKLY:
                    setNextScheduleTime(System.currentTimeMillis() +  7*86400000L);
                    break;
            }
        }
    }

    public class   MonthlyTask extends TimerTask {
        @Override
        public void run() {
            setTimeToSchedule(true);
            setLastScheduleTime(System.currentTimeMillis());
            advanceMonthlySchedule(System.currentTimeMillis());
        }
    }

    static {
                                UserToolkit.fixEnumPersistenceDelegate(RECURRENCE_TYPE.class);
    }

    /**
     * Default no argument constructor; do nothing.
     */
    public Schedule() {

    }

    /**
     * Constructor with all fields supplied as arguments and no time zone supplied; use time argument as supplied. 
     * @param startTimeIn
     * @param recurrTypeIn
     */
    public Schedule(long startTimeIn, RECURRENCE_TYPE recurrTypeIn) {
        startTime = startTimeIn;
        recurrType = recurrTypeIn;
        nextScheduleTime = startTime;
        // Zero means the schedule has not run yet.
        lastScheduleTime = 0L;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTimeIn) {
        startTime = startTimeIn;
    }

    public RECURRENCE_TYPE getRecurrType() {
        return recurrType;
    }

    public void setRecurrType(RECURRENCE_TYPE rType) {
        recurrType = rType;
    }

    public boolean isTimeToSchedule() {
        return timeToSchedule;
    }

    public void setTimeToSchedule(boolean toSchedule) {
        timeToSchedule = toSchedule;
    }

    public long getLastScheduleTime() {
        return lastScheduleTime;
    }

    public void setLastScheduleTime(long time) {
        lastScheduleTime = time;
    }

    public long getNextScheduleTime() {
        return nextScheduleTime;
    }

    public void setNextScheduleTime(long time) {
        nextScheduleTime = time;
    }

    public void progressSchedule() {
        setTimeToSchedule( false );
    }

    /**
     * When regular schedule based on weekly, monthly or day of month, the start time
     * must be checked before the timer is created. Otherwise, the time lines will not
     * match the user recurrence designation, i.e. daily, weekly, last day of month, etc.
     */
    public synchronized void startScheduler() {
        stopped = false;
        // Cancels any earlier timer first, so a restart never leaves two timers firing.
        if (timer != null)
            timer.cancel();
        if (task != null)
            task.cancel();

        // A start in the past is rolled forward by whole periods and keeps its time of day. For
        // example, a daily start Monday 09:00 with now Wednesday 10:00 becomes Thursday 09:00.
        if (startTime < System.currentTimeMillis()) {
            if (calendar == null)
                initCalendar();
            calendar.setTimeInMillis(startTime);
            while (startTime < System.currentTimeMillis()) {
                switch (recurrType) {
                    case DAILY:
                        startTime += 1*86400000L;
                        break;
                    case WEEKLY:
                        startTime += 7*86400000L;
                        break;
                    case MONTHLY:
                    case LAST_DAY_OF_MONTH:
                        calendar.add(Calendar.MONTH, 1);
                        if (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < dayOfMonth)
                            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        else
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Each month is stepped from the calendar, not from startTime, so the
                        // clamped day never carries over.
                        startTime = calendar.getTimeInMillis();
                        break;
                    default:
                        startTime += 1*86400000L;
                }
            }
            nextScheduleTime = startTime;
            lastScheduleTime = 0L;
        } else if (nextScheduleTime < System.currentTimeMillis()) {
            nextScheduleTime = startTime;
        }

       switch (recurrType) {
            case DAILY:
                task = new FixedScheduleTask();
                timer = new Timer("Daily Timer");
                // Fixed rate keeps runs aligned to the first run time instead of drifting by task
                // delay.
                timer.scheduleAtFixedRate(task, getNextScheduleTime() - System.currentTimeMillis(), 86400000L);
                break;
            case WEEKLY:
                task = new FixedScheduleTask();
                timer = new Timer("Weekly Timer");
                timer.scheduleAtFixedRate(task, getNextScheduleTime() - System.currentTimeMillis(), 7*86400000L);
               break;
            case MONTHLY:
            case LAST_DAY_OF_MONTH:
                task = new MonthlyTask();
                timer = new Timer("Monthly task");
                // One shot only. MonthlyTask sets up the next run itself.
                timer.schedule(task, getNextScheduleTime() - System.currentTimeMillis());
                break;
        }
    }

    public synchronized void stopScheduler() {
        stopped = true;
        if (timer != null)
            timer.cancel();
        if (task != null)
            task.cancel();
    }

    /**
     * Computes the next monthly run one month after currTime and re-arms the timer.
     */
    private void advanceMonthlySchedule(long currTime) {
        if (null == calendar)
            initCalendar();
        switch (recurrType) {
            case MONTHLY:
                calendar.setTimeInMillis(currTime);
                calendar.add(Calendar.MONTH, 1);
                // Clamps to the month's last day when dayOfMonth does not exist in that month,
                // such as the 30th in February.
                if (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < dayOfMonth)
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                else
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                setNextScheduleTime(calendar.getTimeInMillis());
                scheduleMonthlyTask();
                break;
            case LAST_DAY_OF_MONTH:
                if (currTime < lastScheduleTime)
                    return;
                calendar.setTimeInMillis(currTime);
                calendar.add(Calendar.MONTH, 1);
                // Month is advanced before taking its maximum, so the run lands on the last day of
                // the following month.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                setNextScheduleTime(calendar.getTimeInMillis());
                scheduleMonthlyTask();
                break;

        }
    }

    private synchronized void scheduleMonthlyTask() {
        if (stopped)
            return;
        // This is called from inside the running MonthlyTask. Timer.cancel() still lets the
        // current task finish.
        if (task != null)
            task.cancel();
        if (timer != null)
            timer.cancel();

        task = new MonthlyTask();
        timer = new Timer("Monthly Schedule Timer");
        // next schedule time is an absolute time, not a delay
        timer.schedule(task, new Date(getNextScheduleTime()));
    }

    private void initCalendar() {
        calendar = new GregorianCalendar();
        calendar.setTime(new Date(startTime));
        // The day of month is fixed from startTime at the moment the calendar is first built.
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    }


 } // end of com.solralia.utils.Schedule class
