// Small replacement for the analytics SDK's queued report work (the SDK can't be had).
package analytics.event;

public abstract class ReportTask implements Runnable {
}
