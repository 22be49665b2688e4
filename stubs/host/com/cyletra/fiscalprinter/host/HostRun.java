package com.cyletra.fiscalprinter.host;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.cyletra.fiscalprinter.service.CyletraFiscalPrintService;
import com.cyletra.fiscalprinter.service.CyletraFiscalService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host run (see README): Robolectric stands in for the Android device. It attaches the printer
 * stand-in, opens the manifest's launcher screen as the system does, and stays up for the
 * host.seconds setting while the app serves TCP 9100. Every service status and every printed line
 * goes to stdout. Standard input drives it, one command a line:
 * <pre>
 *   tap &lt;button text&gt;      tap that button (or dialog item) on the screen in front
 *   type &lt;hint&gt; &lt;text&gt;     fill the field with that hint (or label)
 *   open &lt;activity&gt;        open a screen of the manifest by its class name
 *   print &lt;file&gt;           queue that file through the print service; prints the job's end
 *   pick [file]             answer the document picker with that file, or cancel it with none
 *   quit
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(HostRun.class).wasSuccessful() ? 0 : 1);
    }

    private final Deque<Activity> screens = new ArrayDeque<>();
    private PrintSpoolerStandIn spooler;
    private String lastShown = "";
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MirivoPrinterStandIn.attach(app, true).printTo(line -> say("PRINTER | " + line));
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                say("STATUS  | " + intent.getStringExtra(CyletraFiscalService.EXTRA_SERVICE_STATUS));
            }
        }, new IntentFilter(CyletraFiscalService.ACTION_SERVICE_STATUS_CHANGED), Context.RECEIVER_NOT_EXPORTED);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        open(app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);

        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line.trim());
            } catch (Exception ignored) {
                // Standard input closed: the host stays up until host.seconds pass.
            }
        }, "host-stdin");
        reader.setDaemon(true);
        reader.start();

        long seconds = Long.getLong("host.seconds", 600);
        long deadline = System.currentTimeMillis() + 1000L * seconds;
        say("HOST    | up for " + seconds + " s; commands: tap, type, open, print, pick, quit");
        while (System.currentTimeMillis() < deadline) {
            AndroidSystemStandIn.idle();
            String command = commands.poll(50, TimeUnit.MILLISECONDS);
            if (command == null || command.isEmpty()) continue;
            if (command.equals("quit")) break;
            try {
                run(command);
            } catch (Exception e) {
                say("HOST    | " + command + ": " + e);
            }
        }
        AndroidSystemStandIn.stopAll();
        say("HOST    | stopped");
    }

    private void run(String command) throws Exception {
        show();
        String verb = command.split(" ", 2)[0];
        String rest = command.substring(verb.length()).trim();
        if (verb.equals("tap")) {
            Screen.tap(screens.peek(), rest);
        } else if (verb.equals("type")) {
            Screen.type(screens.peek(), rest);
        } else if (verb.equals("open")) {
            open(rest);
        } else if (verb.equals("print")) {
            if (spooler == null) spooler = PrintSpoolerStandIn.bind(CyletraFiscalPrintService.class);
            say("HOST    | print job " + spooler.print(rest, Files.readAllBytes(Paths.get(rest))));
        } else if (verb.equals("pick")) {
            // The file is read first, so a wrong path leaves the picker waiting.
            byte[] document = rest.isEmpty() ? null : Files.readAllBytes(Paths.get(rest));
            if (!Screen.pick(screens.peek(), rest, document)) say("HOST    | pick: no document picker is waiting");
        } else {
            say("HOST    | unknown command: " + command);
        }
        AndroidSystemStandIn.idle();
        show();
    }

    /** Says what the screen in front, its dialog and the latest toast show, when that changed. */
    private void show() {
        while (screens.peek() != null && screens.peek().isFinishing()) screens.pop();
        List<String> dialog = Screen.dialogItems();
        String shown = "screen " + screens.peek().getClass().getName() + ": " + Screen.texts(screens.peek())
                + (dialog.isEmpty() ? "" : " dialog: " + dialog);
        if (!shown.equals(lastShown)) say("HOST    | " + (lastShown = shown));
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) say("TOAST   | " + ShadowToast.getTextOfLatestToast());
        lastToast = toast;
    }

    /** Starts the manifest's activity whose class name is, or ends with, the given name. */
    @SuppressWarnings("unchecked")
    private void open(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ActivityInfo activity : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (activity.name.equals(name) || activity.name.endsWith("." + name)) {
                screens.push(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(activity.name)).setup().get());
                show();
                return;
            }
        }
        throw new IllegalArgumentException("No activity " + name + " in the manifest");
    }

    private static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
