// Example of the monitoring host's part (the host program itself is not rebuilt): it loads a
// project saved by the main window, calibrates it, monitors an offline data set and then an
// online data set for a bounded number of observations, printing the report paths and the belief
// events handed to the host's event publisher.
//
// Usage: HostExample <project .svm> <calibration data set> <offline data set> <online data set> [observations]
package oracle.cha.example;

import com.solralia.embedded.process.OLM;
import com.solralia.embedded.process.OfflineMonitoring;
import com.solralia.embedded.process.ProcessControl;
import com.solralia.embedded.process.ProjectCalibration;
import com.solralia.embedded.project.EProject;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.model.ApplicOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.cha.server.EventPublisher;

public class HostExample {

    public static void main(String[] args) throws Throwable {
        run(args).forEach(r -> System.out.println("Report: " + r));
        EventPublisher.getEvents().forEach(e -> System.out.println("Belief event: " + e));
    }

    /** @return the paths of the offline and online monitoring reports */
    public static List<String> run(String[] args) throws Throwable {
        int maxObs = args.length > 4 ? Integer.parseInt(args[4]) : 10;
        AtomicInteger obs = new AtomicInteger();
        ProcessControl ctl = new ProcessControl() {
            public long pause() { return -1; }
            public boolean isHtmlReportReq() { return true; }
            public void started() { }
            public void running() { }
            public void obsReturned() { obs.incrementAndGet(); }
        };
        ProcessStatus st = new ProcessStatus() {
            public void append(String s) { System.out.print(s); }
            public void append(STATUS_MSG_TYPE t, String s) { append(s); }
            public void append(Long id, String s) { append(s); }
            public void append(STATUS_MSG_TYPE t, Long id, String s) { append(s); }
            public void appendln(String s) { System.out.println(s); }
            public void appendln(STATUS_MSG_TYPE t, String s) { appendln(s); }
            public void appendln(Long id, String s) { appendln(s); }
            public void appendln(STATUS_MSG_TYPE t, Long id, String s) { appendln(s); }
            public boolean isProcessRequired() { return obs.get() < maxObs; }
        };

        ApplicOptions.initFromStore(); // the program's folders under ~/FTE 3.7
        EProject proj = EProject.loadProject(new File(args[0]).toURI().toURL());
        if (!new ProjectCalibration().calibrate(ctl, st, proj, List.of(args[1].split(",")), false)) {
            throw new IllegalStateException("calibration failed");
        }
        List<String> reports = new ArrayList<>();
        OfflineMonitoring om = new OfflineMonitoring();
        if (!om.monitor(ctl, st, proj, false, args[2], null)) {
            throw new IllegalStateException("offline monitoring failed");
        }
        reports.add(om.getReportFilePath());
        OLM olm = new OLM();
        olm.monitor(ctl, st, proj, args[3], false, 1000);
        reports.add(olm.getReportFilePath());
        return reports;
    }
}
