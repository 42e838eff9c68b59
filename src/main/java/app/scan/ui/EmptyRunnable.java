/*
 * A Runnable whose constructor and run() both do nothing; the generator argument is not kept.
 */
package app.scan.ui;

import de.zallarex.document.qrcode.scanner.QrCodeGenerator;

/*
 * Runnable EmptyRunnable(QrCodeGenerator qrCodeGenerator) does nothing.
 * */
public class EmptyRunnable implements Runnable {
    public EmptyRunnable(final QrCodeGenerator qrCodeGenerator){}
    @Override public void run() {}}
