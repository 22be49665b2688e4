package com.cyletra.fiscalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.cyletra.fiscalprinter.host.AndroidSystemStandIn;
import com.cyletra.fiscalprinter.host.MirivoPrinterStandIn;
import com.cyletra.fiscalprinter.host.Screen;
import com.cyletra.fiscalprinter.service.CyletraFiscalService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        AndroidSystemStandIn.stopAll();
    }

    @Test
    public void launcherStartsTheForegroundServiceThatListensOn9100AndAdvertisesIt() throws Exception {
        MirivoPrinterStandIn.attach(app, true);
        MainActivity activity = AppUnderTest.launch();

        CyletraFiscalService service = AndroidSystemStandIn.running(CyletraFiscalService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_cyletra_notification, notification.getSmallIcon().getResId());
        assertEquals(CyletraFiscalService.CHANNEL_ID, notification.getChannelId());
        NsdServiceInfo advertised = new NsdServiceInfo();
        advertised.setServiceName("MyVirtualPrinter");
        advertised.setServiceType("_pdl-datastream._tcp");
        NsdManager nsd = app.getSystemService(NsdManager.class);
        assertEquals(9100, shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(advertised)).getPort());
        assertEquals("LISTENING:9100", AppUnderTest.awaitStatus(activity, "LISTENING:9100"));
        assertEquals("LISTENING:9100", AppUnderTest.awaitStatus(Robolectric.buildActivity(MainActivity.class).setup().get(), "LISTENING:9100"));
    }

    @Test
    public void eachButtonSendsItsServiceAction() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService().getAction());
        Screen.type(activity, "From date (dd.MM.yyyy) 01.12.2026");
        Screen.type(activity, "To date (dd.MM.yyyy) 17.12.2026");
        List<String> sent = new ArrayList<>();
        for (String button : Arrays.asList("TEST PRINTER", "X REPORT", "Z REPORT", "DATE RANGE REPORT", "DETAILED REPORT",
                "BILL LANGUAGE: English", "BILL LANGUAGE: Albanian", "BILL LANGUAGE: Serbian", "CLEAR ARTICLES / PLU", "FISCAL RECOVERY")) {
            Screen.tap(activity, button);
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals(CyletraFiscalService.class.getName(), intent.getComponent().getClassName());
            sent.add(intent.getAction() + " " + intent.getStringExtra(CyletraFiscalService.EXTRA_REPORT_FROM_DATE)
                    + " " + intent.getStringExtra(CyletraFiscalService.EXTRA_REPORT_TO_DATE)
                    + " " + intent.getStringExtra(CyletraFiscalService.EXTRA_BILL_LANGUAGE));
        }
        assertEquals(Arrays.asList(
                CyletraFiscalService.ACTION_SERVICE_TEST_PRINTER + " null null null",
                CyletraFiscalService.ACTION_SERVICE_X_REPORT + " null null null",
                CyletraFiscalService.ACTION_SERVICE_Z_REPORT + " null null null",
                CyletraFiscalService.ACTION_SERVICE_DATE_RANGE_REPORT + " 01.12.2026 17.12.2026 null",
                CyletraFiscalService.ACTION_SERVICE_DETAILED_REPORT + " 01.12.2026 17.12.2026 null",
                CyletraFiscalService.ACTION_SERVICE_BILL_LANGUAGE + " null null 0",
                CyletraFiscalService.ACTION_SERVICE_BILL_LANGUAGE + " null null 1",
                CyletraFiscalService.ACTION_SERVICE_BILL_LANGUAGE + " null null 2",
                CyletraFiscalService.ACTION_SERVICE_CLEAR_ARTICLES + " null null null",
                CyletraFiscalService.ACTION_SERVICE_RECOVERY + " null null null"), sent);
    }

    @Test
    public void themeAndEveryCommittedResourceIdResolveToTheNamedResource() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.Theme_CyletraFiscalPrinter, app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        assertEquals("CYLETRA Fiscal Printer", activity.getSupportActionBar().getTitle());
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + "/" + field.getName().replace('_', '.'),
                        app.getResources().getResourceTypeName(id) + "/" + app.getResources().getResourceEntryName(id).replace('_', '.'));
            }
        }
    }
}
